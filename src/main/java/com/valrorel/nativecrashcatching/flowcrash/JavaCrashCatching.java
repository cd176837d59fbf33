/*
 * Records uncaught Java exceptions for one app id and reads those records back. init installs the
 * shared instance as the default uncaught-exception handler, keeps the previous one and tracks
 * activities through lifecycle callbacks. On a crash it shows a toast, logs Build fields, appends
 * a delimited record with the stack trace and SDK init data to java_<appId>.log, finishes the
 * tracked activities, passes the exception on and kills the process. The file helpers rebuild the
 * same java_ name from an id and need mContext, so init must run first.
 */
package com.valrorel.nativecrashcatching.flowcrash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.valrorel.nativecrashcatching.entity.CrashInitData;
import com.valrorel.nativecrashcatching.manager.CrashCatchingSDK;
import com.valrorel.nativecrashcatching.utils.LogUtil;
import com.valrorel.nativecrashcatching.utils.SDCardUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * java层异常捕捉工具类
 */
public class JavaCrashCatching implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "[JavaCrashCatching]:";
    /**
     * Eagerly created singleton; the handler state below lives on this one object.
     */
    private static JavaCrashCatching INSTANCE = new JavaCrashCatching();
    private Context mContext;
    private String mAppId = "";
    private Thread.UncaughtExceptionHandler mDefaultHandler;// 系统默认的UncaughtException处理类
    /**
     * Filled by collectDeviceInfo with Build field names and values; the entries are logged but
     * never written to the crash file.
     */
    private Map<String, String> infos = new HashMap<String, String>();
    private List<Activity> activityList = new ArrayList<>();
    /**
     * Stamps the Time: line of each record, e.g. five past nine in the morning prints as
     * yyyy-MM-dd 09:05:00.
     */
    private DateFormat timeformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private boolean isCrash = false;

    public static JavaCrashCatching getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the previous default handler before replacing it, so uncaughtException can still pass
     * exceptions to it; a repeated init keeps the one it found first.
     */
    public void init(final Context context, final String appId) {
        // Any failure during setup is only printed, so init never throws.
        try {
            this.mContext = context;
            this.mAppId = appId;
            if (Thread.getDefaultUncaughtExceptionHandler() != this) {
                mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            }
            // 设置该CrashHandler为程序的默认处理器
            Thread.setDefaultUncaughtExceptionHandler(this);
            // Each init call registers a fresh set of lifecycle callbacks on the Application.
            initActivityListener(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * With an Application context every activity is tracked from creation to destruction; with an
     * Activity context only that one is added and nothing removes it; any other context tracks
     * nothing.
     */
    private void initActivityListener(Context context) {
        if (context instanceof Application) {
            Application app = (Application) context;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    LogUtil.d(TAG + "onActivityCreated:" + activity.getClass().toString());
                    // Added on create and removed on destroy, so at crash time the list holds the
                    // activities not yet destroyed.
                    activityList.add(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    LogUtil.d(TAG + "onActivityStarted:" + activity.getClass().toString());
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    LogUtil.d(TAG + "onActivityResumed:" + activity.getClass().toString());
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    LogUtil.d(TAG + "onActivityPaused:" + activity.getClass().toString());
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    LogUtil.d(TAG + "onActivityStopped:" + activity.getClass().toString());
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    LogUtil.d(TAG + "onActivitySaveInstanceState:" + activity.getClass().toString());
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    LogUtil.d(TAG + "onActivityDestroyed:" + activity.getClass().toString());
                    activityList.remove(activity);
                }
            });
        } else if (context instanceof Activity) {
            Activity as = (Activity) context;
            activityList.add(as);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null Throwable, which goes straight to the
        // previous handler; any other reaches it after the crash is saved and the activities finish.
        if (!handleException(ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
            return;
        }

        LogUtil.d(TAG + "准备退出程序");
        try {
            // The one-second pause gives the toast thread and the file write time before
            // activities finish and the process dies; an interrupt only cuts the pause short.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e(TAG, "error : ", e);
            e.printStackTrace();
        }
        removeAllActivity();
        // The previous handler runs only after the record is saved and the activities are
        // finished.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void removeAllActivity() {
        try {
            LogUtil.d(TAG + "准备退出所有Activity");
            // Removal goes through the iterator so the list is not changed under the loop; a
            // Throwable from any finish lands in the catch and the remaining activities are left
            // unfinished.
            if (activityList != null && !activityList.isEmpty()) {
                Iterator<Activity> it = activityList.iterator();
                while (it.hasNext()) {
                    Activity as = it.next();
                    LogUtil.d(TAG + "开始退出所有Activity：" + as.getClass().toString());
                    if (as != null) {
                        as.finish();
                        it.remove();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d(TAG + "退出程序 关闭activity异常：" + Log.getStackTraceString(e));
        }
    }

    /**
     * 收集手机信息，并将错误写入文件中
     *
     * @return true:处理了该异常信息
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        // A Toast needs a Looper thread, so this new thread prepares one and then stays in
        // Looper.loop, which does not return until the looper quits.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(mContext, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }.start();
        // Device info is only logged; the record written next holds the stack trace and init data.
        collectDeviceInfo(mContext);
        saveCrashInfo2File(ex);
        return true;
    }

    /**
     * Builds one record framed by '@#$---' and '---@#$' lines, the markers getJavaCrashArray later
     * matches, and writes it out. Returns the file name, or null if the write throws.
     */
    private String saveCrashInfo2File(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        sb.append("@#$---\n");
        sb.append("Time:").append(timeformatter.format(new Date())).append("\n");
        sb.append(android.util.Log.getStackTraceString(ex));
        // Trims to 2800 characters but keeps the final one, because delete's end index is
        // exclusive: a 3000-character buffer loses indices 2800 to 2998 and ends at 2801
        // characters.
        if (sb.length() > 2800) {
            sb.delete(2800, sb.length() - 1);
        }
        // The inner '@#--' and '--@#' lines enclose the init-data JSON, which is left out when
        // getInitData returns null or building the JSON throws.
        sb.append("\n@#--\n");

        CrashInitData crashData = CrashCatchingSDK.getInstance().getInitData();
        if (crashData != null) {
            try {
                JSONObject jsoninfo = new JSONObject();
                jsoninfo.put("appId", crashData.getAppId());
                jsoninfo.put("bis", crashData.getBis());
                jsoninfo.put("ch", crashData.getCh());
                jsoninfo.put("sdkv", crashData.getSdkv());
                jsoninfo.put("doMain", crashData.getDoMain());
                sb.append(jsoninfo.toString()).append("\n");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        sb.append("--@#\n");
        sb.append("---@#$\n");
        try {
            System.currentTimeMillis();
            formatter.format(new Date());
            // The name depends only on mAppId, so every crash for one app id goes to the same
            // file.
            String fileName = "java_" + mAppId + ".log";
            SDCardUtil.getInstance().writerCrashContent(mContext, fileName, sb.toString(), true);
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "an error occured while writing file...", e);
        }
        return null;
    }

    /**
     * Reads each field declared by Build through reflection into infos, keyed by field name; a
     * field that throws, such as one holding null, is logged and skipped, so the loop reaches
     * every field.
     */
    private void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();

            pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }


        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                infos.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Log.e(TAG, "an error occured when collect crash info", e);
            }
        }
        LogUtil.d(TAG + infos.toString());
    }

    /**
     * Deletes java_<crashId>.log in the app path; the delete result is only logged.
     */
    public void delJavaCrashFile(String crashId) {
        formatter.format(new Date());
        String fileName = "java_" + crashId + ".log";
        File javaCrashFile = new File(SDCardUtil.getInstance().getAppPath(mContext) + "/" + fileName);
        LogUtil.d("delJF:" + SDCardUtil.getInstance().delSDCard(javaCrashFile));
    }

    /**
     * Returns the file's text, or an empty string if reading throws; what a missing file yields is
     * left to getCrashContent.
     */
    public String getJavaCrashFileContent(String crashId) {
        formatter.format(new Date());
        String fileName = "java_" + crashId + ".log";
        File javaCrashFile = new File(SDCardUtil.getInstance().getAppPath(mContext) + "/" + fileName);
        String sdcardJavaCrashContent = "";
        try {
            sdcardJavaCrashContent = SDCardUtil.getInstance().getCrashContent(javaCrashFile);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sdcardJavaCrashContent;
    }

    /**
     * Writes only to an existing file: a missing java_<crashId>.log is logged and nothing is
     * created.
     */
    public void writerJavaCrashContent(String crashId, String content, boolean isAppend) {
        formatter.format(new Date());
        String fileName = "java_" + crashId + ".log";
        File javaCrashFile = new File(SDCardUtil.getInstance().getAppPath(mContext) + "/" + fileName);
        if (!javaCrashFile.exists()) {
            LogUtil.d(TAG + "writerJavaCrashToSDCard ," + javaCrashFile + " is not exists");
            return;
        }
        try {
            SDCardUtil.getInstance().writerCrashContent(javaCrashFile, content, isAppend);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void sendcrachReport() {

    }


    /**
     * Splits the file back into records. The lazy [\s\S]*? stops at the first '---@#$' line, so a
     * file holding two saved crashes yields two strings, each with both markers. A missing or
     * empty file, or a read failure, gives an empty list.
     */
    public ArrayList<String> getJavaCrashArray(String crashId) {
        ArrayList<String> list = new ArrayList<>();
        formatter.format(new Date());
        String fileName = "java_" + crashId + ".log";
        File javaCrashFile = new File(SDCardUtil.getInstance().getAppPath(mContext) + "/" + fileName);
        if (!javaCrashFile.exists()) {
            LogUtil.d(TAG + "javaCrashFile " + javaCrashFile + " not exits");
            return list;
        }
        try {
            String fileContent = SDCardUtil.getInstance().getCrashContent(javaCrashFile);
            if (TextUtils.isEmpty(fileContent)) {
                LogUtil.d(TAG + "getSDCardJavaCrashArray fileContent is Empty");
                return list;
            }
            Pattern p = Pattern.compile("@#\\$---\n[\\s\\S]*?---@#\\$\n");
            Matcher m = p.matcher(fileContent);

            while (m.find()) {
                String errStack = m.group();
                list.add(errStack);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return list;
    }

}

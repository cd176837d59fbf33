/*
 * Starts native crash capture through CrashCatching and manages native_<crashId>.log files in the
 * app path. init stores the context that every file helper uses to build its path, so it must run
 * before them. The helpers match the Java ones: delete a file, read it whole, write to an existing
 * file and split it into records.
 */
package com.valrorel.nativecrashcatching.flowcrash;

import android.content.Context;
import android.text.TextUtils;

import com.valrorel.nativecrashcatching.utils.LogUtil;
import com.valrorel.nativecrashcatching.utils.SDCardUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * c++异常捕捉工具类
 */
public class NativeCrashCatching {

    /**
     * Eagerly created; context stays null until init runs.
     */
    private static NativeCrashCatching instance = new NativeCrashCatching();

    public static NativeCrashCatching getInstance() {
        return instance;
    }

    private Context context;
    private static final String TAG = "[NativeCrashCatching]:";
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    public void init(Context context, String appId, String filePath) {
        this.context = context;
        // filePath goes to the native side as its error path; whether native init runs at all
        // depends on the ABI check in CrashCatching.init.
        CrashCatching.init(appId, filePath);
    }

    /**
     * Delegates to CrashCatching.die, which calls into the native library and logs instead of
     * throwing if the function is missing.
     */
    public void die() {
        CrashCatching.die();
    }


    public void delNativeCrashFile(String crashId) {
        formatter.format(new Date());
        String fileName = "native_" + crashId + ".log";
        // The delete result is only logged, so callers cannot tell whether a file was there.
        File sdcardCrashFile = new File(SDCardUtil.getInstance().getAppPath(context) + "/" + fileName);
        LogUtil.d("delNF:" + SDCardUtil.getInstance().delSDCard(sdcardCrashFile));
    }

    public String getNativeCrashFileContent(String crashId) {
        formatter.format(new Date());
        String fileName = "native_" + crashId + ".log";
        File sdcardCrashFile = new File(SDCardUtil.getInstance().getAppPath(context) + "/" + fileName);
        String sdcardNativeCrashContent = "";
        try {
            sdcardNativeCrashContent = SDCardUtil.getInstance().getCrashContent(sdcardCrashFile);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sdcardNativeCrashContent;
    }

    public void writerNativeCrashContent(String crashId, String content, boolean isAppend) {
        formatter.format(new Date());
        String fileName = "native_" + crashId + ".log";
        File sdcardCrashFile = new File(SDCardUtil.getInstance().getAppPath(context) + "/" + fileName);
        // A missing file is logged and left uncreated, so this only appends to or overwrites a
        // file already on disk.
        if (!sdcardCrashFile.exists()) {
            LogUtil.d(TAG + "writerNativeCrashToSDCard ," + sdcardCrashFile + " is not exists");
            return;
        }
        try {
            SDCardUtil.getInstance().writerCrashContent(sdcardCrashFile,content,isAppend);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    public ArrayList<String> getNativeCrashArray(String crashId) {
        ArrayList<String> list = new ArrayList<>();
        formatter.format(new Date());
        String fileName = "native_" + crashId + ".log";
        File nativeCrashFile = new File(SDCardUtil.getInstance().getAppPath(context) + "/" + fileName);
        if (!nativeCrashFile.exists()) {
            LogUtil.d(TAG + "nativeCrashFile " + nativeCrashFile + " not exits");
            return list;
        }
        try {
            String fileContent = SDCardUtil.getInstance().getCrashContent(nativeCrashFile);
            if (TextUtils.isEmpty(fileContent)) {
                LogUtil.d(TAG + "getSDCardNativeCrashArray  fileContent is Empty");
                return list;
            }
            // Same framing as the Java records: each match runs from an '@#$---' line to the
            // nearest following '---@#$' line, so text outside a complete pair is dropped.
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

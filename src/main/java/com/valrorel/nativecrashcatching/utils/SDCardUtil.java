/*
 * Reads, writes and deletes crash files under the app's external files directory. Each method
 * catches its own errors, printing the stack trace and returning an empty string or false instead
 * of throwing, so callers cannot tell a read failure from an empty file.
 */
package com.valrorel.nativecrashcatching.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

public class SDCardUtil {
    private final static String TAG = "[SDCardUtil]:";
    private static final SDCardUtil instance = new SDCardUtil();

    public static SDCardUtil getInstance() {
        return instance;
    }
    
    /** Application下的SDCard/Android/data/包名/files路径*/
    public String getAppPath(Context context){
    	// Passing "" asks for the base files directory itself rather than a named subdirectory.
    	return context.getExternalFilesDir("").toString();
    }
   
    /**
     * 获取文件内容
     */
    public String getCrashContent(File crashFile) {
        if(!crashFile.exists()) {
            LogUtil.d(TAG+"getSDCardCrashContent " + crashFile + " not exists");
            return "";
        }
        try {
            FileInputStream inputStream = new FileInputStream(crashFile);

            // available() is taken as the whole file size and filled by a single read call, then
            // the bytes are decoded as UTF-8.
            byte buffer[] = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer, StandardCharsets.UTF_8);
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 写入内容
     */
    public void writerCrashContent(Context context,String fileName, String content, boolean isAppend) {
        try {
        	// The path is the app files directory plus fileName; FileWriter creates the file if it
        	// is absent and appends only when isAppend is true.
        	File crashFile = new File(getAppPath(context)+"/" +fileName);
        	LogUtil.d(TAG+"writerVrashContent:"+getAppPath(context)+"/" +fileName);
            try (FileWriter newCrashFileWriter =new FileWriter(crashFile, isAppend)) {//第二个参数：是否把内容添加到原内容之后
                newCrashFileWriter .write(content);
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
    	
    }
    /**
     * 写入内容
     */
    public void writerCrashContent(File crashFile, String content, boolean isAppend) {
    	// A missing file is only logged; FileWriter still creates it and writes the content.
    	if(!crashFile.exists()) {
            LogUtil.d(TAG+"writerCrashContent,file not exists");
        }
        try (FileWriter newCrashFileWriter =new FileWriter(crashFile, isAppend)) {//第二个参数：是否把内容添加到原内容之后
            newCrashFileWriter .write(content);
        }catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除SD卡上的文件（仅当文件非空时）
     */
    public boolean delSDCard(File crashFile) {
        if(!crashFile.exists()) {
            LogUtil.d(TAG+"delSDCard,"+crashFile+" not exists");
            return false;
        }
        try {
            // Zero-length files are left in place and reported as false, the same as missing files
            // or a failed delete.
            if(crashFile.length() != 0) {
            	boolean delType = crashFile.delete();
                LogUtil.d(TAG+"delSDCard,delType:"+delType);
                return delType;
            }
            return false;
        }catch(Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}

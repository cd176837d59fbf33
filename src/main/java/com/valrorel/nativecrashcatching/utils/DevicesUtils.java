/*
 * Reads device and memory details: a display name built from the build manufacturer and model, the
 * CPU ABI, system RAM for an activity, and the heap figures of the current Java runtime. Holds no
 * state, and the single eagerly built instance ignores the context passed to getInstance.
 */
package com.valrorel.nativecrashcatching.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.format.Formatter;

public class DevicesUtils {

	private static DevicesUtils ourInstance = new DevicesUtils();

    public static DevicesUtils getInstance(Context context) {
		return ourInstance;
    }
    
    private DevicesUtils() {		
    }
    
    public String getABI(){
    	return Build.CPU_ABI;
    }
    
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // The prefix test is case-sensitive: manufacturer "abc" with model "abcZ9" gives "AbcZ9",
	    // while model "Z9" gives "Abc Z9".
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	
	/**
	 * Uppercases only the first char, leaves the rest unchanged, and returns "" for null or empty
	 * input.
	 */
	private String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}
	
	private String getMemoryInfo(Activity act) {
		ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		// Integer division truncates to whole MB, e.g. 3,221,225,472 bytes gives 3072MB; Formatter
		// then adds a readable size for each value.
		return "可用RAM:" + memoryInfo.availMem/1024/1024 + "MB,总RAM:" + memoryInfo.totalMem/1024/1024 + "MB\r\n"
				+ Formatter.formatFileSize(act, memoryInfo.availMem) + ","
				+ Formatter.formatFileSize(act, memoryInfo.totalMem);
	}
	
	public static String getAppMemoryInfo() {
		//最大分配内存
        float maxMemory = (float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
        //当前分配的总内存
        float totalMemory = (float) (Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
        //剩余内存
        float freeMemory = (float) (Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));
        System.out.println("maxMemory: " + maxMemory);
        System.out.println("totalMemory: " + totalMemory);
        System.out.println("freeMemory: " + freeMemory);
        return "\n最大分配内存："+maxMemory+"MB\n当前app分配内存："+totalMemory+"MB\n剩余内存："+freeMemory+"MB";
	}
}

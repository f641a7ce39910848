/*
 * Removes the login log file that LogSaveTask writes into a per-app folder on external storage.
 * getInstance lazily creates one shared instance. deleteLogFiles maps the package name to a folder
 * name, then deletes that folder's velveza_login_log.txt if it exists.
 */
package com.velveza.log;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class LogDeleteTask {
	private Context    	context;
	private static volatile LogDeleteTask instance = null;
	
    public static LogDeleteTask getInstance(Context context) {
        if(instance == null) {
            synchronized(LogSaveTask.class) {
                if(instance == null) {
                    instance = new LogDeleteTask(context);
                }
            }
        }
        return instance;
    }
    
    public LogDeleteTask(Context context){
    	this.context = context;
	}
    
    /**
     * The folder name depends on the package name. Later checks would override earlier ones, and
     * the name stays empty when no package matches.
     */
    private String getAppName() {// 存放資料夾名稱
		String appName = "";
		if (context.getPackageName().equalsIgnoreCase("as.arc.aicontrol"))
			appName = "AiMaster";
		if (context.getPackageName().equalsIgnoreCase("aiphoto.init") || context.getPackageName().equalsIgnoreCase("com.velveza.aifoto"))
			appName = "AiFoto";
		if (context.getPackageName().equalsIgnoreCase("com.velveza.aidownload"))
			appName = "AiDownload";
		if (context.getPackageName().equalsIgnoreCase("aimusics.main"))
			appName = "AiMusic";
		if (context.getPackageName().equalsIgnoreCase("com.velveza.aidata.phone"))
			appName = "AiData";
		
		return appName;
	}
    
    public void deleteLogFiles(){
		
		String mAppName = getAppName();
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		// This must match the path that LogSaveTask.getLogFilePathWithTime builds, or the deletion
		// misses the file.
		File file = new File(path + File.separator + mAppName + "/velveza_login_log.txt");
		if(file.exists())
			file.delete();
	}
}

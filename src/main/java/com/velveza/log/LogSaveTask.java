/*
 * Captures the device log into a text file on external storage, as a background task. saveLog
 * starts logcat, which writes timestamped lines to the file itself. It then reads the process
 * output until the stream ends or stopTask sets the cancel flag, and appends what it read.
 * startTask and stopTask share the isCancelled flag and the running process. getInstance and
 * startTask both replace the shared static instance.
 */
package com.velveza.log;

import android.content.Context;
import android.os.Environment;

import com.velveza.library.login.AbstractAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogSaveTask extends AbstractAsyncTask<Void, Void, String> {
	private Context    	context;
	/**
	 * Set by stopTask and checked by the read loop in saveLog. It also tells startTask to build a
	 * fresh task instead of reusing this one.
	 */
	private boolean    	isCancelled = false;
	/**
	 * Volatile so that stopTask, called from another thread, sees the process that saveLog started
	 * and can destroy it, which ends a blocked readLine.
	 */
	private volatile Process process = null;

	private static volatile LogSaveTask instance = null;

    /**
     * Double-checked lazy creation. The context kept is the one from the first caller.
     */
    public static LogSaveTask getInstance(Context context) {
        if(instance == null) {
            synchronized(LogSaveTask.class) {
                if(instance == null) {
                    instance = new LogSaveTask(context);
                }
            }
        }
        return instance;
    }

    public LogSaveTask(Context context){
    	this.context = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Clears any earlier cancel flag so the read loop runs for this execution.
		isCancelled = false;
		saveLog();
		return null;
	}

	/**
	 * Order matters: the flag stops the loop, cancel(true) interrupts the worker thread, and
	 * destroying the process ends a readLine that is still waiting for output.
	 */
	public void stopTask(Context context){
    	this.context = context;
        isCancelled = true;
        cancel(true);
        Process p = process;
        if (p != null)
            p.destroy();
    }

	public void startTask(Context context){
		// Does nothing while the task is running.
		if(this == null || !this.getStatus().equals(Status.RUNNING)){
			// A task that has finished or was cancelled cannot execute again. Callers must fetch
			// getInstance afterwards to reach the new task, for example to stop it.
			if (!this.getStatus().equals(Status.PENDING) || isCancelled) {
				// A task runs only once: start a fresh one and keep it as the shared instance
				LogSaveTask task = new LogSaveTask(context);
				instance = task;
				task.executeOnExecutor(THREAD_POOL_EXECUTOR);
				return;
			}
			// Still pending and never cancelled, so this instance runs itself with the newer
			// context.
			this.context = context;
            executeOnExecutor(THREAD_POOL_EXECUTOR);
		}
	}

	private void saveLog() {
		// The path getter deletes any existing file, so each run starts from an empty log.
		String path = getLogFilePathWithTime();
		File mDebugFile = new File(path);

		// The folder is created before createNewFile, which throws IOException when the parent
		// folder is missing.
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getAppName());
		if (!dir.exists())
			dir.mkdirs();

		BufferedReader bufferedReader_debug = null;
		FileWriter fw_debug = null;
		try {
			mDebugFile.createNewFile();

			// With -v time each line carries a timestamp, and -f makes logcat write to the path
			// directly.
			Process process_debug = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "-f", path });
			process = process_debug;
			bufferedReader_debug = new BufferedReader(new InputStreamReader(process_debug.getInputStream()));

			StringBuilder log_debug = new StringBuilder();
			String line;
			// Exits on cancel or when readLine returns null because the process output ended.
			while (!isCancelled) {
				line = bufferedReader_debug.readLine();
				if (line == null)
					break;
				log_debug.append(line);

				if (isCancelled)
					break;
			}

			// Opened in append mode so logcat's own content in the file is kept and the collected
			// lines follow it.
			fw_debug = new FileWriter(path, true);
			fw_debug.flush();
			fw_debug.append(log_debug);
			fw_debug.close();

			process_debug.destroy();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Destroys whichever process is still recorded and clears the field, so a later
			// stopTask does not act on a finished process.
			Process p = process;
			if (p != null) {
				p.destroy();
				process = null;
			}
			try {
				if (bufferedReader_debug != null)
					bufferedReader_debug.close();
				if (fw_debug != null)
					fw_debug.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Package-to-folder mapping. Two package names map to AiMusic here, and an unmatched package
	 * gives an empty name.
	 */
	private String getAppName() {// 存放資料夾名稱
		String appName = "";
		if (context.getPackageName().equalsIgnoreCase("as.arc.aicontrol"))
			appName = "AiMaster";
		if (context.getPackageName().equalsIgnoreCase("aiphoto.init") || context.getPackageName().equalsIgnoreCase("com.velveza.aifoto"))
			appName = "AiFoto";
		if (context.getPackageName().equalsIgnoreCase("com.velveza.aidownload"))
			appName = "AiDownload";
		if (context.getPackageName().equalsIgnoreCase("aimusics.main") || context.getPackageName().equalsIgnoreCase("com.velveza.aimusics"))
			appName = "AiMusic";
		if (context.getPackageName().equalsIgnoreCase("com.velveza.aidata.phone"))
			appName = "AiData";
		return appName;
	}

	/**
	 * Always returns the same file name for this app, after deleting any file already there.
	 */
	private String getLogFilePathWithTime() {// 取得輸出檔案路徑
		
		String mAppName = getAppName();
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		File file = new File(path + File.separator + mAppName + "/velveza_login_log.txt");
		if(file.exists())
			file.delete();
		
		return path + File.separator + mAppName + "/velveza_login_log.txt";
	}

	
	
	/**
	 * Rotates over five numbered files. It returns the first slot from 1 to 5 whose file does not
	 * exist; otherwise it reuses the least recently modified one.
	 */
	private String getLogFilePath() {// 取得輸出檔案路徑
		String path ="";
		String mAppName = getAppName();
		
		int maxCount=5;
		
		
		String filename = Environment.getExternalStorageDirectory().getAbsolutePath();
		int currentCount = 1; 
		boolean isFind = false;
		do{
			File checkfile = new File(filename + File.separator + mAppName + "/velveza_logcat_debug_"+String.valueOf(currentCount)+".txt");
			if (!checkfile.exists()){
				isFind = true;
				path = filename + File.separator + mAppName + "/velveza_logcat_debug_"+String.valueOf(currentCount)+".txt";
				break;
			}
			else{
				currentCount++;
			}
		}while(!isFind && currentCount <= maxCount );
		
		if(!isFind){
			File file1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mAppName + "/velveza_logcat_debug_1.txt");
			File file2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mAppName + "/velveza_logcat_debug_2.txt");
			File file3 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mAppName + "/velveza_logcat_debug_3.txt");
			File file4 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mAppName + "/velveza_logcat_debug_4.txt");
			File file5 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mAppName + "/velveza_logcat_debug_5.txt");
			
			// All five slots are used: reuse the oldest one
			int index = 0;
			// Example: times {50,20,30,20,40} give index 1, then index 3, because the comparison
			// is <=. A tie therefore goes to the later slot, and file4 is chosen.
			long[] mModifiedTimeArray = new long[]{file1.lastModified(), file2.lastModified(), file3.lastModified(), file4.lastModified(), file5.lastModified()};
			long mModifiedTime = file1.lastModified();
			for(int i=0;i<5;i++){
				if (mModifiedTimeArray[i] <= mModifiedTime){
					mModifiedTime = mModifiedTimeArray[i];
					index = i;
				}
			}
			
			
			path = file1.getAbsolutePath();
			// The chosen file is deleted so the new log does not append to old content.
			switch(index){
			case 0:
				path = file1.getAbsolutePath();
				file1.delete();
				break;
			case 1:
				path = file2.getAbsolutePath();
				file2.delete();
				break;
			case 2:
				path = file3.getAbsolutePath();
				file3.delete();
				break;
			case 3:
				path = file4.getAbsolutePath();
				file4.delete();
				break;
			case 4:
				path = file5.getAbsolutePath();
				file5.delete();
				break;
			}
		}
		return path;
	}
}

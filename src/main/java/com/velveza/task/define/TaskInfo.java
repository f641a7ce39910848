/*
 * Holds one transfer task's display and state values: file name, paths, size, time, progress,
 * error state, owner account and mac, and upload counts. It is Serializable so whole instances can
 * be stored or passed between components. Most values are plain strings, and some are also exposed
 * as public fields.
 */
package com.velveza.task.define;

import java.io.Serializable;

public class TaskInfo implements Serializable{
	/**
	 * Fixed so instances serialized earlier still deserialize. Changing it makes those stored
	 * forms unreadable.
	 */
	private static final long serialVersionUID = -2184908973891008850L;
	private String mSize;
	private String mTime;
	private String mErrorMsg;
	private String mFileName;
	private String mPath;
	private String mTargetPath;
	private String mThumbnail;
	private String mMac;
	private String mAccount;
	private int mProgress;
	private boolean isErrorOccur;
	private boolean isCurrent;
	/**
	 * A task is type "0" until setTaskType is called.
	 */
	private String mTaskType = "0";
	
	/*UPLOAD PROGRESSING*/
	private int countMax;
	private int countComplete;
	
	public int getCountMax() {
		return countMax;
	}
	public void setCountMax(int countMax) {
		this.countMax = countMax;
	}
	public int getCountComplete() {
		return countComplete;
	}
	public void setCountComplete(int countComplete) {
		this.countComplete = countComplete;
	}

	public boolean isErrorOccur() {
		return isErrorOccur;
	}
	public void setErrorOccur(boolean isErrorOccur) {
		this.isErrorOccur = isErrorOccur;
	}
	
	public boolean isCurrent() {
		return isCurrent;
	}
	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}
	public String getErrorMsg() {
		return mErrorMsg;
	}
	public void setErrorMsg(String mErrorMsg) {
		this.mErrorMsg = mErrorMsg;
	}
	
	public String getSize() {
		return mSize;
	}
	public void setSize(String mSize) {
		this.mSize = mSize;
	}
	public void setMTime(String value) {
        this.mTime = value;
    }
    public String getMTime() {
        return this.mTime;
    }
    
    /**
     * Holds "true" or "false" as text. TaskService calls equalsIgnoreCase on it, so it must be set
     * before that service reads the task list.
     */
    public void setIsComplete(String value) {
        this.mComplete = value;
    }
    public String getIsComplete() {
        return this.mComplete;
    }
    
    public void setIsDownload(String value) {
		this.mIsDownload = value;
	}
	public String getIsDownload() {
		return this.mIsDownload;
	}
    
    public void setChildCount(String value) {
		this.mChildCound = value;
	}
	public String getChildCount() {
		return this.mChildCound;
	}
    
    public void setFileName(String value) {
        this.mFileName = value;
    }
    
    public String getFileName() {
        return this.mFileName;
    }

    
    public void setTaskId(String value) {
        this.mTaskId = value;
    }
    public String getTaskId() {
        return this.mTaskId;
    }
    
    public void setPath(String value) {
        this.mPath = value;
    }
    public String getPath() {
        return this.mPath;
    }
    
    public void setTargetPath(String value) {
        this.mTargetPath = value;
    }
    public String getTargetPath() {
        return this.mTargetPath;
    }
    
    /**
     * TaskService shows this as notification progress with a maximum of 100.
     */
    public void setProgress(int value) {
        this.mProgress = value;
    }
    public int getProgress() {
        return this.mProgress;
    }
    
    public void setThumbnail(String value) {
        this.mThumbnail = value;
    }
    public String getThumbnail() {
        return this.mThumbnail;
    }
    
    public void setAccount(String account) {
        this.mAccount = account;
    }
    public String getAccount() {
        return this.mAccount;
    }
    
    public void setMac(String mac) {
        this.mMac = mac;
    }
    public String getMac() {
        return this.mMac;
    }
    

    
    
    /**
     * These are public, so code can read or write them directly without the setters.
     */
    public String mComplete;
    public String mIsDownload;
	public String mChildCound;
    private String mTaskId;
	public String getTaskType() {
		return mTaskType;
	}
	public void setTaskType(String mTaskType) {
		this.mTaskType = mTaskType;
	}
    
}

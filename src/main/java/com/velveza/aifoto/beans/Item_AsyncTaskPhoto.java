/*
 * Pairs an AbstractAsyncTask with a position kept as a String, so a task can be matched to the
 * position it was started for.
 */
package com.velveza.aifoto.beans;

import com.velveza.library.login.AbstractAsyncTask;

public class Item_AsyncTaskPhoto {
	
	AbstractAsyncTask asyncTask;
	String position;
	
	public void setAsyncTask(AbstractAsyncTask asyncTask){
		this.asyncTask = asyncTask;
	}
	
	public AbstractAsyncTask getAsyncTask(){
		return asyncTask;
	}
	
	public void setPosition(String position){
		this.position = position;
	}
	
	public String getPosition(){
		return position;
	}	
}

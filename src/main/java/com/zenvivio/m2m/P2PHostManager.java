/*
 * Opens a host-side tunnel through TunnelAPIs for one SID and rendezvous server, and closes it
 * again. StartConnectHost saves the listener and starts one background task on the shared thread
 * pool. The task calls startConnHost with 10000. If that result is nonzero, it retries once with
 * 6000. The final code goes to the listener through onConnect on the UI thread. StopConnectHost
 * drops the listener, calls stopConnHost and clears the server address. At most one task runs at a
 * time, because the task field is cleared only when a task finishes without being cancelled.
 */
package com.zenvivio.m2m;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;

public class P2PHostManager {
	
	private static final String TAG = "P2PHostManager";
	private static final boolean DEBUG = true;
	
	/**
	 * One TunnelAPIs instance is made with the manager and shared by the connect task and
	 * StopConnectHost.
	 */
	private final TunnelAPIs invoker = new TunnelAPIs();
	private Context mCtx = null;
	public String strSID = null;
	private String strRDZServer = null;
	/**
	 * StopConnectHost nulls this listener, so a task that finishes after a stop reports nothing.
	 */
	public ZenvivioP2PManager.P2PHost_OnEventListener mConnectResultListener = null;
	
	/**
	 * Non-null while a connect is running; a second StartConnectHost only logs until onPostExecute
	 * clears it.
	 */
	private ConnectHostAsyncTask mConnectHostAsyncTask;
	
	public P2PHostManager(Context ctx, String sid, String rdzServerIP)
	{
		Log.v(TAG, "Create P2PHostManager: " + TunnelAPIs.getM2MVersion() + ":" +  sid);
		
		mCtx = ctx;
        strSID = sid;
        strRDZServer = rdzServerIP;
	}
	
	/*
	 * Connect to server(PC/IOT) by SID for control.
	 * 
	 * @param - P2PHost_OnEventListener
	 */
	public void StartConnectHost(ZenvivioP2PManager.P2PHost_OnEventListener listener)
	{
		// The listener is replaced even when a task is already running, so that task reports to
		// the newest listener.
		mConnectResultListener = listener;
		
		// Start the task to do the connect.
		if(mConnectHostAsyncTask != null )
		{
			Log.v(TAG, "StartConnectHost already in progress: " + strSID);
		}else{
			mConnectHostAsyncTask = new ConnectHostAsyncTask();
			mConnectHostAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer)0);
		}
	}
	
	public void StopConnectHost()
	{
		
		mConnectResultListener = null;
		
		if(this.invoker != null)
		{
			int inRet;
			
			inRet = invoker.stopConnHost(strSID);
			if(DEBUG)Log.v(TAG, "StopConnectHost: " + inRet);
			strRDZServer = null;
		}
	}
	
	/*
	 * Start connect task.
	 * 
	 * @param input - 
	 * 		Integer 0 for connect peer as client mode.
	 *
	 * @return true - connect success.
	 *
	 */
	private class ConnectHostAsyncTask extends AsyncTask<Integer, Integer, Boolean>
	{
		private long dtMili;
		/**
		 * Stays -1 unless a startConnHost result is reached, so the invoker-null path reports -1.
		 */
		private int errorcode = -1;
		private boolean mCanceled = false;
		
		public ConnectHostAsyncTask()
		{
			Log.v(TAG, "ConnectHostAsyncTask " + strSID + " " + strRDZServer);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			
			boolean res = false;
			int result = -1;
			
			Log.v(TAG, "doConnectToHost ");
				
			if(invoker == null)
			{
				res = false;

			}else{
				
				if(DEBUG)Log.v(TAG, "#####startConnClient " + strSID + "  10000 " + strRDZServer);
				result = invoker.startConnHost(10000, strSID, strRDZServer);

				// A cancel seen after the blocking call tears the tunnel down again rather than
				// reporting success.
				if(mCanceled)
				{
					invoker.stopConnHost(strSID);
					res = false;

				}else{
					if(result != 0)
					{
						if(true)Log.v(TAG, "#####RetryHost " + strSID + "  6000 " + strRDZServer);
						// Single retry with the shorter value: a nonzero first result followed by
						// 0 here is reported as success with code 0.
						result = invoker.startConnHost(6000, strSID, strRDZServer);
					}
					
					if(result == 0)
					{
						// success
						if(DEBUG)Log.v(TAG, "ConnectHostAsyncTask success. " + strSID);
						errorcode = 0;
	                    res = true;
	                    
					}else{
						
						errorcode = result;						
						if(DEBUG)Log.v(TAG, "ConnectHostAsyncTask fail. #errorCode: " + result);
						res = false;
					}

				}
			}
			
			return res;
		}
		
		@Override
		protected void onCancelled()
		{
			Log.v(TAG, "User canceled.");
			mCanceled = true;
			
	        super.onCancelled();
		}
		
        @Override
        protected void onPostExecute(Boolean result) {			
        	
    		// A cancelled task neither reports nor clears mConnectHostAsyncTask.
    		if(mCanceled == false)
    		{
        		Log.v(TAG, "Take " + (System.currentTimeMillis()-dtMili) + " to init host.");

    			
    	        if(mConnectResultListener != null)
    	        {
    	        	// Receives 0 on success, otherwise the code from the last startConnHost call.
    	        	mConnectResultListener.onConnect(errorcode);
    	        }
    	        
    	        mConnectHostAsyncTask = null;
    		}			
        }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Start time for the duration logged in onPostExecute.
			dtMili = System.currentTimeMillis();
		}					
	}
}

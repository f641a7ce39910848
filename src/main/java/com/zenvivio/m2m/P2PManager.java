/*
 * Opens a peer-to-peer tunnel to a device identified by a SID through a rendezvous server, then
 * maps each requested remote port to a local port. The caller builds the manager with the remote
 * ports and calls StartConnectHost. A background AsyncTask then connects through TunnelAPIs, adds
 * the mappings and reports the filled port map through ConnectResultListener. The map, the tunnel
 * server ID and the invoker are shared between the caller's methods and that task, and
 * StopConnectHost and release tear this state down. ReadJsonFile and WriteJsonFile read and
 * rewrite one setting in the app-private client.json.
 */
package com.zenvivio.m2m;

import static com.zenvivio.liborbwebiot.ZenvivioP2PManager.olog;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PManager {
    
    /**
     * Type 9 gives a 3000 ms first attempt followed by one 10000 ms retry on failure; any other
     * type runs once with config 6 and 10000 ms.
     */
    public static final int P2PTYPE_SPEED_HIGH = 9;
    public static final int P2PTYPE_SPEED_NORMAL = 6;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    public static final int DEFAULT_CONNECTION_TIMEOUT_SHORT = 3000;

	private static final String TAG = "P2PManager";	
	private TunnelAPIs invoker = null;
	private ConnectHostAsyncTask mConnectHostAsyncTask;
	private static final int LOCALPORT_START = 10100;
	public static final String PREFIX_TAG = "pre";
	
	private Context mCtx = null;
	public String clientP2PServerID = null;
	private ConnectResultListener mConnectResultListener = null;
	/**
	 * Shared by every instance, so consecutive connects across managers get different starting
	 * local ports.
	 */
	private static int mPortCount = 0; 
	
	public String PeerIP = null;
	public int peerRealType = -1;
	public String strSID = null;
	private int intP2ptype = -1;
	private String strRDZServer = null;
	public P2P_OnConnectionLostListener mP2P_OnConnectionLostListener = null;

	private JSONObject person = null;
	private String text = null;
	private String tag = "";
	
	/**
	 * Keys are remote ports and values are the local port mapped to each, or -1 while unmapped;
	 * the listener receives this same map.
	 */
	public HashMap<Integer, Integer> mPortMapList = new HashMap<Integer, Integer>();
	
	/**
	 * portlist must not be null; duplicate ports collapse into a single key, and every key starts
	 * unmapped at -1.
	 */
	public P2PManager(Context ctx, String sid, int p2pType, String rdzServerIP, 
			List<Integer> portlist, P2P_OnConnectionLostListener disconnectionListener) {
		olog(TAG, "Create P2PManager: " + TunnelAPIs.getM2MVersion() + ":" +  sid);
        Log.v(TAG, "P2P Version: " + TunnelAPIs.getM2MVersion());

		mCtx = ctx;
        strSID = sid;
        intP2ptype = p2pType;
        strRDZServer = rdzServerIP;
	        
        // Reset all port.
        mPortMapList.clear();
        // Init port map list.
        for(Integer port: portlist){
        	mPortMapList.put(port, -1);
        }

        mP2P_OnConnectionLostListener = disconnectionListener;
	}
	
    /*
     * Stop local connection.
     * 
     * @return boolean - true triggered disconnect. 
     * 					false already end by other side.
     */
	private boolean StopConnect() 
    {
        boolean res = false;
        int inRet = -1;
        
        if (invoker != null && clientP2PServerID != null) 
        {
        	inRet = invoker.stopConnClient(clientP2PServerID);
        	if(inRet == 0)
        	{
    			olog(TAG, "StopConnect success " + clientP2PServerID + " " + intP2ptype);
    			res = true;
    			
        	}else{
        		Log.v(TAG, "StopConnect fail. #errorCode: " + Integer.toString(inRet));
        	}
        	
        	// The invoker is dropped whether or not the stop call returned 0, so later stop and
        	// mapping calls do nothing until a new connect task creates one.
        	invoker = null;
		}

        return res;
    }
    
    /**
     * Removes one local mapping from the current tunnel and returns true only when
     * delClientPortMapping returns 0; unlike StopConnect it keeps the invoker so further mappings
     * can still be removed.
     */
    private boolean StopPortMapping(int localport) 
    {
        boolean res = false;
        int inRet = -1;
        
        if (invoker != null && clientP2PServerID != null) 
        {
        	inRet = invoker.delClientPortMapping(clientP2PServerID, localport);
        	if(inRet == 0)
        	{
    			olog(TAG, "StopPortMapping success " + clientP2PServerID + " " + localport);
    			res = true;
    			
        	}else{
        		Log.v(TAG, "StopPortMapping failed with P2PServerID:" + 
        				clientP2PServerID + ", #errorCode:" + Integer.toString(inRet));
        	}
		}

        return res;
    }

	/**
	 * Returns the first non-loopback IPv4 address on an interface that is up, in the order the
	 * platform enumerates them, or null when there are no interfaces, none qualifies or
	 * enumeration throws.
	 */
	public static synchronized String getActiveIpAddress() {
		try {
			if (NetworkInterface.getNetworkInterfaces() == null) {
				return null;
			}

			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface nif = en.nextElement();
				if (nif.isUp()) {
					for (Enumeration<InetAddress> inet = nif
							.getInetAddresses(); inet.hasMoreElements();) {
						InetAddress iaddr = inet.nextElement();
						if (iaddr.isLoopbackAddress()) {
							continue;
						}
						if (iaddr instanceof Inet4Address) {
							// found IPv4 address
							return iaddr.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}
	
    /*
     * Get local port to start port mapping.
     * 
     * @return next local port, counted up from LOCALPORT_START.
     */
    public static int getLocalPortCount()
    {
    	int port;
    	
    	// The remainder keeps the offset in 0..29999 and abs keeps it non-negative even after the
    	// counter overflows, so ports fall in 10100..40099; e.g. counts 0, 1 and 30000 give 10100,
    	// 10101 and 10100.
    	port = Math.abs(mPortCount%30000);
    	port = port + LOCALPORT_START;
    	
    	mPortCount++;
    	
    	return port;
    }
    
    /**
     * Reads client.json whole, joining lines without separators, takes the P2PProxy value,
     * reparses its string form as an object and returns its P2PConnectionTypeConfig string, or an
     * empty string on any read or parse error. The text and tag fields keep the file content and
     * that value for WriteJsonFile.
     */
    public String ReadJsonFile(){
    	StringBuilder stringBuilder = new StringBuilder();
    	String line;
    	try{
    		FileInputStream inputStream = mCtx.openFileInput("client.json");
    		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
    		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    		while((line = bufferedReader.readLine()) != null){
    			stringBuilder.append(line);
    			Log.e(TAG, "ReadJsonFile:" + line);
    		}
    		bufferedReader.close();
    		inputStreamReader.close();
    		inputStream.close();
    		try{
    			JSONObject p2pType;
    			text = new String(stringBuilder);
    			person = new JSONObject(text);
    			tag = person.get("P2PProxy").toString();
    			p2pType = new JSONObject(tag);
    			tag = p2pType.getString("P2PConnectionTypeConfig");
    			return p2pType.getString("P2PConnectionTypeConfig");
    		}catch(JSONException e){
    			Log.e(TAG, "ErrorMsg JSON format error");
    			return "";
    		}
    	}catch(IOException ioe){
    		Log.e(TAG, "Read JSON FILE IOException:" + ioe.toString());
    		return "";
    	}
    }
    /*
     * Connect to server(PC/IOT) by SID for control.
     * 
     * @param - ConnectResultListener
     */
	public void StartConnectHost(ConnectResultListener ccl) {
		// The listener is replaced even when a task is already running, so the running task
		// reports to the newest listener.
		mConnectResultListener = ccl;
		//the JSON file save config message
		mCtx.deleteFile("client.json");
		// Start the task to do the connect.
		if (mConnectHostAsyncTask != null) {
			olog(TAG, "StartConnectHost already in progress: " + strSID);
		} else {

			mConnectHostAsyncTask = new ConnectHostAsyncTask(this.intP2ptype, this.strSID, this.strRDZServer);
			/*
			 * extend thread pool
			 * AsyncTask.THREAD_POOL_EXECUTOR
			 */
			mConnectHostAsyncTask
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, (Integer) 0);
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
		/**
		 * Set in onPreExecute and used only to log how long the connect took.
		 */
		private long dtMili;
		/**
		 * Stays -1 unless startConnClient reports a non-zero code, so a port-mapping failure
		 * reaches the listener as -1.
		 */
		private int errorcode = -1;
		private boolean mCanceled = false;
		 
		/**
		 * The task declares no type, SID or server fields of its own, so these assignments write
		 * the outer manager's fields, which doInBackground then reads.
		 */
		public ConnectHostAsyncTask(int p2ptype, String sid, String rdzip)
		{
			intP2ptype = p2ptype;
			strSID = sid;
			strRDZServer = rdzip;
			olog(TAG, "ConnectHostAsyncTask " + strSID + " " + strRDZServer);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			
			boolean res = false;
			int startConnClientTimeout = 0;
			String result = "";	
						
			olog(TAG, "doConnectToHost ");
				
			if(invoker != null)
			{
				invoker = null;
			} 
			
			// Each run starts from a new TunnelAPIs instance, so no state from an earlier tunnel
			// is reused.
			invoker= new TunnelAPIs();

			if(intP2ptype == P2PTYPE_SPEED_HIGH){
			    olog(TAG, "startConnClient speedup...");
			    invoker.setConfigType(P2PTYPE_SPEED_HIGH);
			    startConnClientTimeout = DEFAULT_CONNECTION_TIMEOUT_SHORT;
            }else{
            	invoker.setConfigType(P2PTYPE_SPEED_NORMAL);
            	startConnClientTimeout = DEFAULT_CONNECTION_TIMEOUT;
            }

            olog(TAG, "#####startConnClient " + strSID + " " + intP2ptype + " " + startConnClientTimeout  + " " + strRDZServer);
            String rdzIP;
            InetAddress address;
            try{
	    		// Resolves a host name to a dotted address for startConnClient; if the lookup
	    		// fails, the raw string is passed on unchanged.
	    		address = InetAddress.getByName(strRDZServer);
	    		rdzIP = address.getHostAddress();
            	olog(TAG, "RDZ IP " + rdzIP);
            } catch (UnknownHostException e) {
            	rdzIP = strRDZServer;
            	Log.v(TAG, e.toString());
            }
            // Blocks until the attempt ends; the returned text holds the error code, then a comma
            // and, on success, the tunnel server ID.
            result = invoker.startConnClient(startConnClientTimeout, strSID, rdzIP);

			// A cancel from release only takes effect here, after the blocking call returns; the
			// tunnel just opened is then torn down together with its mappings.
			if(isCancelled())
			{
				StopConnectHost(true);									
				res = false;

			}else{
				

				String[] resultArray = result.split(",");
				int errorCode = 0;
				
				errorCode = Integer.parseInt(resultArray[0]);				

				//如果走快速模式的时候失败了，那就用普通超时再尝试一次。
				if(errorCode != 0 && intP2ptype == P2PTYPE_SPEED_HIGH)
				{
					//先把原来的连接中断掉
					invoker.stopConnHost(strSID); 
					int TimeoutNormal = DEFAULT_CONNECTION_TIMEOUT;
					//用普通超时重试
					olog(TAG, "#####RetryConnClient " + strSID + " " + intP2ptype + " " + TimeoutNormal  + " " + rdzIP);
					result = invoker.startConnClient(TimeoutNormal, strSID, rdzIP);
					resultArray = result.split(",");
					errorCode = Integer.parseInt(resultArray[0]);	
				}


				// Only code 0 from the last attempt counts as connected, and any other code is
				// kept in errorcode for the listener.
				if(errorCode == 0)
				{
					// success
					clientP2PServerID = resultArray[1];
				    peerRealType = invoker.GetClientTunnelConnType(clientP2PServerID);
				    olog(TAG, "ConnectHostAsyncTask success. Nat type:" + Integer.toString(peerRealType) + " " + clientP2PServerID);

				    // Get relay IP.
			    	PeerIP = invoker.GetClientTunnelPeerAddress(clientP2PServerID);

			    	// Start port mapping.
			        for (Map.Entry<Integer, Integer> entry : mPortMapList.entrySet()) {
			            int remoteport = entry.getKey();
						// Each remote port gets its own starting local port from the shared
						// counter, and StartPortMapping then probes up to 100 consecutive ports;
						// e.g. a start of 10100 tries 10100 through 10199.
						int assignport = StartPortMapping(clientP2PServerID, remoteport, getLocalPortCount());

						if(assignport > 0)
						{
				        	// Port mapping success.
							entry.setValue(assignport);

				    	}else{
				    		// One failed mapping aborts the whole connect: the mappings already
				    		// made are removed and the tunnel is stopped, so success is never
				    		// reported with a partly filled map.
				    		ConnectResultListener listener = mConnectResultListener;
				    		StopConnectHost(true);
				    		mConnectResultListener = listener; // onPostExecute still reports the failure
				    		return false;
				    	}
			        }
				    
				    res = true;

				}else{
					
					errorcode = errorCode;
					res = false;
				}
			}
			
			return res;
		}
		
		@Override
		protected void onCancelled()
		{
			olog(TAG, "User canceled.");
			mCanceled = true;
			
	        super.onCancelled();
		}
		
        @Override
        protected void onPostExecute(Boolean result) {			
        	
    		if(mCanceled)
    		{
    			mConnectHostAsyncTask = null;
    			
    		}else{

        		Log.v(TAG, "Take " + (System.currentTimeMillis()-dtMili) + " to connect host. " + intP2ptype + " " + errorcode);

    			
    	        if(mConnectResultListener != null)
    	        {
    	        	// The map passed is the manager's live map, which holds the assigned local
    	        	// ports after a successful connect.
    	        	mConnectResultListener.onConnectComplete(result, mPortMapList, (result ? 0 : errorcode));
    	        }
    	        
    	        // Clearing the task lets the next StartConnectHost begin a new attempt.
    	        mConnectHostAsyncTask = null;
    		}			
        }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dtMili = System.currentTimeMillis();
		}					
	}
	
	/**
	 * Tries local ports from startlocalport upward, at most 100 of them, and returns the first one
	 * addClientPortMapping accepts; returns 0 when none is accepted or no connect has created an
	 * invoker.
	 */
	public int StartPortMapping(String cid, int remoteport, int startlocalport)
	{
        int inResult = 0;
        int assignedport = 0;
		
		if(invoker != null)
		{
			for(int i=startlocalport; i<(startlocalport+100); i++){
				inResult = invoker.addClientPortMapping(cid, i, remoteport);
				if(inResult == 0)
				{
					assignedport = i;
					olog(TAG, "Port mapping success " + i + ">" + remoteport);
					break;
					
				}else{
					// Try next.
					Log.v(TAG, "Port mapping error " + inResult + "[" + i + "]");
				}					
		    }
		}
		
		return assignedport;
	}
    
	/**
	 * Maps exactly the given local port in a single attempt and returns it, or 0 on failure or
	 * when there is no invoker.
	 */
	public int StartSpecificPortMapping(String cid, int remoteport, int localport)
	{
        int inResult = 0;
        int assignedport = 0;
		
		if(invoker != null)
		{
			inResult = invoker.addClientPortMapping(cid, localport, remoteport);
			if(inResult == 0)
			{
				assignedport = localport;
				olog(TAG, "Port mapping success " + localport + ">" + remoteport);
			}else{
				Log.v(TAG, "Port mapping error " + inResult + "[" + localport + "]");
			}					
		}
		
		return assignedport;
	}
	
	/**
	 * @param releasePort true to remove the port mappings and stop the client connection.
	 */
	public void StopConnectHost(boolean releasePort )
	{		
		// The listener is dropped first so that a pending task does not report after a stop;
		// callers that still need the report must restore it, as the connect task does.
		mConnectResultListener = null;
		
		if(this.invoker != null)
		{
			olog(TAG, "StopConnectHost: " + releasePort);
			
			// With releasePort false only the server address and tunnel ID are cleared, and the
			// mappings and the tunnel stay open under the invoker.
			if(strSID != null && releasePort)
			{	
				for (Map.Entry<Integer, Integer> entry : mPortMapList.entrySet()) {
				    entry.getKey().intValue();
				    int localport = entry.getValue().intValue();
					if(localport > 0)
					{
						StopPortMapping(localport);
					}
					// Every entry goes back to -1, so isPortMapped turns false and getLocalPort
					// returns -1.
					entry.setValue(-1);
				}
				
				// Mappings are removed before the connection is stopped, because StopPortMapping
				// needs the invoker that StopConnect clears.
				StopConnect();
			}
			
			strRDZServer = null;
			clientP2PServerID = null;
		}
	}
	
	public void WriteJsonFile(String findTag){
		String result;
		// Writes nothing until a successful ReadJsonFile has kept the file text and a non-empty
		// config value.
		if(text != null && tag != null && !tag.equals("")){
			// String.replace swaps every occurrence of the kept value anywhere in the text, not
			// only in the config field; e.g. with a kept value of "2" and findTag "1", each "2" in
			// the text becomes "1".
			result = text.replace(tag, findTag);
			olog(TAG, "WriteJsonFile " + result);
    		try{
    			FileOutputStream outputStream = mCtx.openFileOutput("client.json", Context.MODE_PRIVATE);
    			outputStream.write(result.toString().getBytes());
    			outputStream.close();
    		}catch(IOException e){
    			Log.e(TAG, e.toString());
    		}
		}
	}

	/*** Callbacks*/

	// Callback for the result of a connect attempt.
    public interface ConnectResultListener 
	{
        /**
         * success is true only when the tunnel came up and every port was mapped; errorcode is
         * then 0, otherwise it is the connect code of a failed connect, or -1.
         */
        public void onConnectComplete(boolean success, HashMap<Integer, Integer> portMap, int errorcode);
	} 
	
	public void setConnectResultListener(ConnectResultListener connectResultListener) 
    {
        mConnectResultListener = connectResultListener;
    }
	
	//connect status listener
	public interface P2P_OnConnectionLostListener 
	{
        public void onConnectionLost(String cid, int errorcode);
	} 
		
	/**
	 * Has the same effect as setConnectResultListener.
	 */
	public void setConnectListener(ConnectResultListener connectListener) 
    {
        mConnectResultListener = connectListener;
    }
	
	public int getLocalPort(int remoteport) {
		//When port map not ready, return -1. 
        Integer value = mPortMapList.get(remoteport);
        // -1 covers both a port that was never requested and one that is not mapped yet.
        return ((value == null) ? -1 : value);
	}
	
	public boolean isPortMapped()
	{
		// Starts true, so an empty map counts as fully mapped.
		boolean res = true;
		int localport;
		
        for (Map.Entry<Integer, Integer> entry : mPortMapList.entrySet()) {
		    entry.getKey().intValue();
		    localport = entry.getValue().intValue();
		    if(localport <= 0)
		    {
		    	res = false;
		    	break;
		    }
		}
        
        return res;
	}
	
	public int getCurrentP2PType()
	{
		return intP2ptype;
	}
	
	/**
	 * Only marks the entries as unmapped; unlike StopConnectHost it leaves the tunnel's mappings
	 * in place.
	 */
	public void resetPort()
	{
		for (Map.Entry<Integer, Integer> entry : mPortMapList.entrySet()) {
		    entry.getKey().intValue();
		    entry.getValue().intValue();
		    entry.setValue(-1);
		}
	}
	
	public void release()
	{
        if (mConnectHostAsyncTask != null){

        	// cancel(false) lets the blocking connect finish instead of interrupting it.
        	mConnectHostAsyncTask.cancel(false);
        	mConnectHostAsyncTask = null;
        	return; // the running connect needs the invoker to release its tunnel once it sees the cancel
        }
		
        // With no task running, the invoker is dropped without stopping the tunnel or removing its
        // mappings.
        invoker = null;
	}
}

/*
 * Keeps a process-wide registry of tunnel managers keyed by session ID and drives their setup,
 * lookup, extra port mapping and teardown, plus small device requests run through CgiRequestTask.
 * Tunnels live in two maps split by requested type, type 9 in one and every other type in the
 * other, while host-side managers sit in a third map. CreateP2PManagerFromID reuses a mapped
 * manager or starts one connect per sid-and-type key, parking later callers' listeners until the
 * connect callback fans the result out to all of them. After a type-9 connect whose peer type is
 * not 1, a type-6 tunnel is started for the same sid if none exists. MapPort and MapSpecificPort
 * then add mappings on a connected manager, and the Release methods stop and drop managers.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import com.zenvivio.m2m.P2PHostManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.m2m.TunnelAPIs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Normally reached through getInstance, though the public constructor also allows separate
 * instances, each with its own empty maps.
 */
public class ZenvivioP2PManager {

    private final String TAG = "OrbwebP2PManager";
    /**
     * Static, so setDebug on any instance switches logging for all of them; it gates olog and the
     * inline debug logs.
     */
    public static boolean DEBUG = false;
    private static ZenvivioP2PManager instance = null;

    /**
     * Managers created with type 9, keyed by sid, at most one per sid.
     */
    private HashMap<String, P2PManager> mTunnelListHigh;
    /**
     * Managers created with any type other than 9, keyed by sid; the type-6 follow-up tunnels end
     * up here.
     */
    private HashMap<String, P2PManager> mTunnelListNormal;
    /**
     * Host managers, stored only after their connect reports status 0.
     */
    private HashMap<String, P2PHostManager> mP2PHostManagers;
    /**
     * Listeners waiting on a connect in progress, keyed by sid followed by the manager's current
     * type; a present key means a StartConnectHost for it is still outstanding, and its callback
     * removes the key.
     */
    private HashMap<String, List<P2P_OnConnectionReadyListener>> mOnGoingP2PMamagerList;

    public ZenvivioP2PManager() {
        mTunnelListHigh = new HashMap<String, P2PManager>();
        mTunnelListNormal = new HashMap<String, P2PManager>();
        mOnGoingP2PMamagerList = new HashMap<String, List<P2P_OnConnectionReadyListener>>();
        mP2PHostManagers = new HashMap<>();
    }

    /**
     * Returns false when there is no active network or it is not connected; the create methods use
     * this to fail fast with status -1.
     */
    public static boolean checkNetwork(Context ctx) {
        ConnectivityManager connectivity = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Passing null removes the sid's entry and any other value replaces it; type 9 selects the
     * high map and every other type the normal one.
     */
    private void putP2PManager(String sid, int p2ptype, P2PManager mp2p) {
        if (p2ptype == 9) {
            if (mp2p == null) {
                mTunnelListHigh.remove(sid);
                olog(TAG, "remove "+ sid+" "+p2ptype);
            } else {
                mTunnelListHigh.put(sid, mp2p);
                olog(TAG, "put "+ sid+" "+p2ptype);
            }
        } else {
            if (mp2p == null) {
                mTunnelListNormal.remove(sid);
                olog(TAG, "remove "+ sid+" "+p2ptype);
            } else {
                mTunnelListNormal.put(sid, mp2p);
                olog(TAG, "put "+ sid+" "+p2ptype);
            }
        }
    }

    /**
     * Creates the shared instance lazily on the first call and returns that same object
     * afterwards.
     */
    public static ZenvivioP2PManager getInstance() {
        if (instance == null) {
            instance = new ZenvivioP2PManager();
        }
        return instance;
    }

    /**
     * Joins the version reported by the tunnel library with a fixed suffix for this wrapper.
     */
    public static String getVersion() {
        return "Zenvivio connect : "+ TunnelAPIs.getM2MVersion()+ " - 2.0.0.5";
    }

    /**
     * Logs only while DEBUG is set; callers still build the message string either way.
     */
    public static void olog(String tag, String msg) {
        if(DEBUG)
            Log.v(tag, msg);
    }

    public void setDebug(boolean aIsOn) {
        DEBUG = aIsOn;
    }

    /**
     * Called once the authentication request finishes; status is the reply's STATUS field, or -3
     * when the request itself failed.
     */
    public interface CGI_AuthListener {
        void onAuthDone(boolean done, int status);
    }

    /**
     * Sends request type 1005 to the given local port with path, account and password as task
     * arguments, and reports success only when the reply's STATUS is 0. Examples: a reply of
     * {"STATUS":0} gives onAuthDone(true, 0), {"STATUS":2} gives (false, 2), and a failed request
     * gives (false, -3). The result arrives asynchronously through the task's listener.
     */
    public void CGI_Auth(int port, String path, String account, String password, CGI_AuthListener listener) {
        if(DEBUG)
            Log.v(TAG, "CGI_Auth "+port+" "+path+" "+account);
        CgiRequestParams para = new CgiRequestParams();
        para.requestType = 1005;
        para.port = port;
        para.listener = new CgiRequestTask.ResultListener() {
            @Override
            public void onReqComplete(boolean success, String result) {
                boolean isSuccess = false;
                CGIRtspInfo info = new CGIRtspInfo();
                // Default for a failed request; replaced by STATUS once a reply parses.
                int authStatus = -3;
                if(DEBUG)
                    Log.v(TAG, "CGI_Auth "+success+" "+result);
                if(success) {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        authStatus = jobj.getInt("STATUS");
                        if(authStatus==0) {
                            isSuccess = true;
                        }
                    } catch (JSONException e) {
                        if(listener!=null)
                            listener.onAuthDone(false, -3);
                    }
                }
                if(listener!=null)
                    listener.onAuthDone(isSuccess, authStatus);
            }
        };
        // Uses the shared thread pool, so several requests can run side by side instead of queuing
        // on the serial AsyncTask executor.
        new CgiRequestTask(para).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{path, account, password});
    }

    /**
     * deviceInfo may be partly filled when done is false; jsonString then holds the raw reply or
     * the parse exception text.
     */
    public interface CGI_GetDeviceInfoListener {
        void onDeviceInfoReady(boolean done, CGIDeviceInfo deviceInfo, String jsonString);
    }

    /**
     * Sends request type 1000 with no task arguments and parses the reply into a CGIDeviceInfo.
     */
    public void CGI_GetDeviceInfo(int port, CGI_GetDeviceInfoListener listener) {
        if(DEBUG)
            Log.v(TAG, "CGI_GetDeviceInfo ");
        CgiRequestParams para = new CgiRequestParams();
        para.requestType = 1000;
        para.port = port;
        para.listener = new CgiRequestTask.ResultListener() {
            @Override
            public void onReqComplete(boolean success, String result) {
                if(DEBUG)
                    Log.v(TAG, "onReqComplete "+result);
                CGIDeviceInfo info = new CGIDeviceInfo();
                if(success){
                    try {
                        JSONObject jobj = new JSONObject(result);
                        info.DeviceType = APIResponse.jsongetString("DeviceType", jobj);
                        info.DeviceName = APIResponse.jsongetString("DeviceName", jobj);
                        info.SerialNum = APIResponse.jsongetString("SerialNum", jobj);
                        info.HardwareVersion = APIResponse.jsongetString("HardwareVersion", jobj);
                        info.SoftwareVersion = APIResponse.jsongetString("SoftwareVersion", jobj);

                        // Capability is read by position, not by key: entries 0 to 2 fill the PTZ,
                        // VIDEO_QUALITY and PICTURE_ADJUSTMENT lists and entries 3 to 5 the three
                        // support flags. A shorter array makes get throw JSONException, which is
                        // reported as a failure carrying whatever fields were already read.
                        JSONArray mArray = APIResponse.jsongetJSONArray("Capability", jobj);
                        APIResponse.jsoninsertJSONArray("PTZ", (JSONObject)mArray.get(0), info.PTZ);
                        APIResponse.jsoninsertJSONArray("VIDEO_QUALITY", (JSONObject)mArray.get(1), info.VIDEO_QUALITY);
                        APIResponse.jsoninsertJSONArray("PICTURE_ADJUSTMENT", (JSONObject)mArray.get(2), info.PICTURE_ADJUSTMENT);

                        info.SUPPORT_NOTIFY = APIResponse.jsongetBoolByString("SUPPORT_NOTIFY",(JSONObject)mArray.get(3), "yes");
                        info.SUPPORT_PUSHTOTALK = APIResponse.jsongetBoolByString("SUPPORT_PUSHTOTALK",(JSONObject)mArray.get(4), "yes");
                        info.SUPPORT_FISHEYE = APIResponse.jsongetBoolByString("SUPPORT_FISHEYE",(JSONObject)mArray.get(5), "yes");
                    } catch (JSONException e) {
                        if(listener!=null)
                            listener.onDeviceInfoReady(false, info, e.toString());
                        return;
                    }
                }
                // Reached after a parsed reply or after a failed request; in the failed case info
                // stays empty and success is false.
                if(listener!=null)
                    listener.onDeviceInfoReady(success, info, result);
            }
        };
        new CgiRequestTask(para).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{});
    }

    public interface CGI_GetRtspInfoListener {
        void onRtspInfoReady(boolean done, CGIRtspInfo rtspInfo, String jsonString);
    }

    /**
     * Sends request type 1004 with path and ch as task arguments and collects STATUS, MAX_Channels
     * and the AliveUrl entries into a CGIRtspInfo.
     */
    public void CGI_GetRTSPInfo(int port, String path, String ch, CGI_GetRtspInfoListener listener) {
        CgiRequestParams para = new CgiRequestParams();
        para.requestType = 1004;
        para.port = port;
        para.listener = new CgiRequestTask.ResultListener() {
            @Override
            public void onReqComplete(boolean success, String result) {
                CGIRtspInfo info = new CGIRtspInfo();
                if(DEBUG)
                    Log.v(TAG, "CGI_GetRTSPInfo "+success+" "+result);
                if(success) {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        info.MAX_Channels = APIResponse.jsongetInt("MAX_Channels", jobj);
                        info.STATUS = APIResponse.jsongetInt("STATUS", jobj);

                        JSONArray mArray = APIResponse.jsongetJSONArray("AliveUrl", jobj);
                        // Each entry maps its CHANNEL_ID to its URL, e.g.
                        // [{"CHANNEL_ID":1,"URL":"u1"},{"CHANNEL_ID":2,"URL":"u2"}] puts 1 to u1
                        // and 2 to u2; a null or empty array leaves AliveUrls untouched.
                        if(mArray != null && mArray.length()>0) {
                            for(int i=0;i<mArray.length();i++) {
                                JSONObject rjobj = (JSONObject)mArray.get(i);
                                int cid = APIResponse.jsongetInt("CHANNEL_ID", rjobj);
                                String url = APIResponse.jsongetString("URL", rjobj);
                                info.AliveUrls.put(cid, url);
                            }
                        }
                    } catch (JSONException e) {
                        if(listener!=null)
                            listener.onRtspInfoReady(false, info, e.toString());
                        return;
                    }
                }
                if(listener!=null)
                    listener.onRtspInfoReady(success, info, result);
            }
        };
        new CgiRequestTask(para).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{path, ch});
    }

    /**
     * Events from a host-side connection: the connect result, an incoming client with its type,
     * url and port, and free-form messages.
     */
    public interface P2PHost_OnEventListener {
        void onConnect(int status);
        void onClientInComing(int type, String url, String port);
        void onMsg(String msg);
    }

    /**
     * Reuses the stored host manager for sid or builds one on the application context, then starts
     * it with a wrapper listener. The wrapper records the manager only when onConnect reports 0,
     * so a failed attempt leaves no entry, and it forwards every event, which requires listener to
     * be non-null.
     */
    public synchronized void CreateP2PHostFromID(Context aContext, final String sid, String rs_host, final P2PHost_OnEventListener  listener ){
        P2PHostManager p2hm = mP2PHostManagers.get(sid);
        p2hm = (p2hm == null) ? new P2PHostManager(aContext.getApplicationContext(), sid,rs_host) : p2hm;
        final P2PHostManager hostManager = p2hm ;
        hostManager.StartConnectHost( new P2PHost_OnEventListener() {
            @Override
            public void onConnect(int status) {
                if (status == 0) {
                    mP2PHostManagers.put(sid, hostManager);
                }
                listener.onConnect(status);
            }

            @Override
            public void onClientInComing(int type, String url, String port) {
                listener.onClientInComing( type,  url,  port);
            }

            @Override
            public void onMsg(String msg) {
                listener.onMsg(msg);
            }
        });
    }


    /**
     * status is 0 on success, -1 for no network or bad arguments, otherwise a connect reason or an
     * auth status; p2pManager is null only in the early -1 cases.
     */
    public interface P2P_OnConnectionReadyListener {
        void onConnect(int status, P2PManager p2pManager);
    }

    /**
     * Stops each manager's host connection before releasing it, then empties the map in one step
     * instead of removing entries during iteration.
     */
    private void freeP2PManager(HashMap<String, P2PManager> map) {
        Iterator<Map.Entry<String, P2PManager>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, P2PManager> entry = iter.next();
            String sid = entry.getKey();
            P2PManager value = entry.getValue();
            // clean up data and close connect with P2PServerHost
            value.StopConnectHost(true);
            olog(TAG, "releaseAllP2PManager "+ sid);
            value.release();
        }
        map.clear();
    }

    /**
     * Frees normal tunnels first, then high ones; pending listeners in mOnGoingP2PMamagerList are
     * left in place.
     */
    public synchronized void ReleaseAllP2PManager() {
        olog(TAG, "ReleaseAllP2PManager ");
        freeP2PManager(mTunnelListNormal);
        freeP2PManager(mTunnelListHigh);
    }

    /**
     * Stops every host manager and clears the map; no release call is made on host managers.
     */
    public synchronized void ReleaseAllP2PHostManager() {
        Iterator<Map.Entry<String, P2PHostManager>> iter = mP2PHostManagers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, P2PHostManager> entry = iter.next();
            String sid = entry.getKey();
            P2PHostManager value = entry.getValue();
            value.StopConnectHost();
            olog(TAG, "ReleaseAllP2PHostManager "+ sid);
        }
        mP2PHostManagers.clear();
    }
    /**
     * Does nothing when sid has no host manager.
     */
    public synchronized void ReleaseP2PHostFromID(String sid) {
        P2PHostManager P2PHostMamager = mP2PHostManagers.get(sid);
        if (P2PHostMamager != null) {
            P2PHostMamager.StopConnectHost();
            mP2PHostManagers.remove(sid);
        }
    }

    /**
     * Returns only managers whose connect reported 0, or null; takes no lock.
     */
    public P2PHostManager getP2PHostManager(String sid) {
        olog(TAG, "getP2PHostManager "+sid);
        return mP2PHostManagers.get(sid);
    }
    /**
     * Plain lookup by requested type, 9 reading the high map and anything else the normal map,
     * with no check of connection state.
     */
    public P2PManager getP2PManager(String sid, int p2ptype) {
        P2PManager mp2p = null;
        if (p2ptype == 9) {
            mp2p = mTunnelListHigh.get(sid);
        } else {
            mp2p = mTunnelListNormal.get(sid);
        }
        olog(TAG, "getP2PManager "+ sid+" "+p2ptype+" "+(mp2p!=null));
        return mp2p;
    }

    /**
     * Chooses among the sid's two tunnels by preference: a mapped high tunnel whose peerRealType
     * is 1 (logged as Lan), else a mapped normal tunnel, else any mapped high tunnel (logged as
     * relay), else null. Example: high mapped with peerRealType 2 and normal mapped gives normal;
     * with normal unmapped, the high one is returned.
     */
    public synchronized P2PManager getP2PManagerFromID(String sid) {
        P2PManager p2pManagerHigh = mTunnelListHigh.get(sid);
        P2PManager p2pManagerNormal = mTunnelListNormal.get(sid);
        P2PManager mp2p = null;
        if (p2pManagerHigh != null && p2pManagerHigh.isPortMapped() && p2pManagerHigh.peerRealType == 1) {
            mp2p = p2pManagerHigh;
            olog(TAG, "GO : Lan");
        } else if (p2pManagerNormal != null && p2pManagerNormal.isPortMapped()) {
            mp2p = p2pManagerNormal;
            olog(TAG, "GO : TCP/UDP");
        } else if (p2pManagerHigh != null && p2pManagerHigh.isPortMapped()) {
            mp2p = p2pManagerHigh;
            olog(TAG, "GO : RELAY");
        }
        return mp2p;
    }

    /**
     * Resets ports and releases the manager before dropping it from its map; returns true whether
     * or not a manager existed.
     */
    public synchronized boolean removeP2PManagerByID(String sid, int p2ptype) {
        P2PManager p2pManager = getP2PManager(sid, p2ptype);
        if (p2pManager != null) {
            olog(TAG, "removeP2PManager " + sid + " " + p2ptype);
            p2pManager.resetPort();
            p2pManager.release();
            putP2PManager(sid, p2ptype, null);
        }
        return true;
    }

    /**
     * Drops the sid's tunnel from the map for its type and stops its host connection; unlike
     * removeP2PManagerByID it calls neither resetPort nor release.
     */
    public void freeP2PManager(String sid, int p2ptype) {
        olog(TAG, "freeP2PManager " + p2ptype +" "+sid);
        P2PManager mp2p = null;
        if (p2ptype == 9) {
            mp2p = mTunnelListHigh.get(sid);
            if (mp2p != null) {
                mTunnelListHigh.remove(sid);
            }
        } else {
            mp2p = mTunnelListNormal.get(sid);
            if (mp2p != null) {
                mTunnelListNormal.remove(sid);
            }
        }
        if (mp2p != null) {
            mp2p.StopConnectHost(true);
        }
    }

    /**
     * Single success-or-failure callback for a port mapping request.
     */
    public interface P2P_CommonListener {
        void onDone(boolean ret);
    }


    /**
     * Asynchronous Task
     */
    class AsyncMapPort extends AsyncTask<String, Integer, Boolean> {

        /**
         * Tunnel whose mPortMapList receives the new mapping on success.
         */
        private P2PManager mp2p;
        private int mnewport;
        private int mspecificPort;
        private P2P_CommonListener mlistener;

        /**
         * @param specificPort port which device select when port mapping, 0 is default which tunnel would assign port number
         */
        public AsyncMapPort(P2PManager mp2p, int newport, int specificPort, P2P_CommonListener listener) {
            this.mp2p = mp2p;
            this.mnewport = newport;
            this.mspecificPort = specificPort;
            this.mlistener = listener;
            // Five-second watchdog started at construction: if the task is still RUNNING when it
            // fires, it cancels the task and reports false. A cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so the listener hears one result; a task already finished
            // or not yet started is left alone.
            new CountDownTimer(5000, 5000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    AsyncTask.Status iStatus = getStatus();
                    if (iStatus == AsyncTask.Status.RUNNING) {
                        Log.v(TAG, "Async Timeout ");
                        AsyncMapPort.this.cancel(true);
                        if(mlistener != null)
                            mlistener.onDone(false);
                    }
                }
            }.start();
        }

        /**
         * A positive port from either mapping call counts as success and is stored under mnewport,
         * e.g. newport 8080 with a returned port 50012 stores 8080 to 50012; zero or a negative
         * value means failure.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            int realport = 0;

            // A positive specific port asks for that port; otherwise the mapping call is given
            // P2PManager's local port count.
            if (mspecificPort > 0) {
                realport = mp2p.StartSpecificPortMapping(mp2p.clientP2PServerID, mnewport, mspecificPort);
            } else {
                realport = mp2p.StartPortMapping(mp2p.clientP2PServerID, mnewport, P2PManager.getLocalPortCount());
            }
            if(realport>0) {
                mp2p.mPortMapList.put(mnewport, realport);
                return true;
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.v(TAG, "onCancelled ");
        }

        /**
         * Runs on the main thread after a normal finish and passes the mapping result through
         * unchanged.
         */
        @Override
        protected void onPostExecute(Boolean canConnect) {
            super.onPostExecute(canConnect);
            if(mlistener!=null)
                mlistener.onDone(canConnect);
        }
    }

    /**
     * Only a manager whose base mapping is up may take extra ports; otherwise the listener is
     * answered at once with false on the calling thread, and no task or timer is created.
     */
    public synchronized void MapSpecificPort(P2PManager mp2p, int newport, int specificPort, P2P_CommonListener listener) {
        olog(TAG, "MapSpecificPort  " + newport);
        if (mp2p.isPortMapped() == true) {
            new AsyncMapPort(mp2p, newport, specificPort, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if(listener!=null)
                listener.onDone(false);
        }
    }

    /**
     * Same as MapSpecificPort with specificPort 0, leaving the port choice to the tunnel.
     */
    public synchronized void MapPort(P2PManager mp2p, int newport, P2P_CommonListener listener) {
        olog(TAG, "MapPort  " + newport);
        if (mp2p.isPortMapped() == true) {
            new AsyncMapPort(mp2p, newport, 0, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if(listener!=null)
                listener.onDone(false);
        }
    }

    /**
     * Returns a ready tunnel for sid or starts one, then confirms it with CGI_Auth before telling
     * listeners. Status -1 with a null manager means no network or bad arguments. A call arriving
     * while a connect under the same key is running only joins its listener list, so just the
     * first caller starts StartConnectHost.
     */
    public synchronized void CreateP2PManagerFromID(Context ctx, final String sid, final int p2ptype,
                                                    final String rdzvserv_array, final List<Integer> remoteportList,
                                                    final P2P_OnConnectionReadyListener listener, final P2P_OnConnectionReadyListener listener2,
                                                    final P2PManager.P2P_OnConnectionLostListener connLostListener,
                                                    final String account, final String password) {
        olog(TAG, "CreateP2PManagerFromID "+sid);
        boolean netAvailable = checkNetwork(ctx);
        if (netAvailable == false) {
            if(listener!=null)
                listener.onConnect(-1, null);
            return;
        } else if (sid == null || p2ptype < 0 || rdzvserv_array == null ||
                remoteportList == null || remoteportList.isEmpty()) {
            Log.v(TAG, "CreateP2PManagerFromID Invalid parameters???");
            if(listener!=null)
                listener.onConnect(-1, null);
            return;
        }

        // Appends into the caller's list, which is also the list given to a new P2PManager and to
        // the type-6 follow-up; an unmodifiable list throws UnsupportedOperationException here.
        if (!remoteportList.contains(9001)) {
            Log.v(TAG, "Add 9001 port");
            remoteportList.add(9001);
        }
        // The type-6 tunnel is looked up first whatever type is requested; only a type-9 request
        // falls back to the type-9 tunnel when type 6 is missing or unmapped. Example: a type-9
        // request with a mapped type-6 tunnel returns that tunnel at once, and a type-6 request
        // with an unmapped type-6 tunnel reuses that unmapped manager.
        P2PManager p2pmanagerhigh = getP2PManager(sid, 6);
        if (p2pmanagerhigh == null || p2pmanagerhigh.isPortMapped() == false) {
            if (p2ptype == 9) {
                p2pmanagerhigh = getP2PManager(sid, 9);
            }
        }
        // A new manager is stored right away, before it connects, so later calls find it while the
        // connect is pending.
        if (p2pmanagerhigh == null) {
            olog(TAG, "NEW_P2PManager" + p2ptype + " " + sid);
            p2pmanagerhigh = new P2PManager(ctx.getApplicationContext(), sid, p2ptype,
                    rdzvserv_array, remoteportList, connLostListener);
            putP2PManager(sid, p2ptype, p2pmanagerhigh);
        }
        // Already mapped: the new loss listener replaces the previous one and the caller hears 0
        // synchronously, without authentication.
        if (p2pmanagerhigh.isPortMapped()) {
            olog(TAG, "CreateP2PManagerFromSID connected:" +sid);
            p2pmanagerhigh.mP2P_OnConnectionLostListener = connLostListener;
            if (listener != null) {
                listener.onConnect(0, p2pmanagerhigh);
            }
        } else {
            final P2PManager responseManager = p2pmanagerhigh;
            // Key is sid followed by the manager's current type, e.g. "cam1" with type 9 gives
            // "cam19"; it ties waiting callers to this connect.
            final String OnGoingP2PMamagerListID = sid + String.valueOf(p2pmanagerhigh.getCurrentP2PType());
            olog(TAG, "OnGoingP2PMamagerList.get:"+OnGoingP2PMamagerListID);
            List<P2P_OnConnectionReadyListener> ONController = mOnGoingP2PMamagerList.get(OnGoingP2PMamagerListID);
            // No entry means nobody is connecting under this key, so this call creates the list
            // and starts the connect.
            if (ONController == null) {
                olog(TAG, "CreateP2PManagerFromSID StartConnectHost: " +sid);
                ONController = new ArrayList<P2P_OnConnectionReadyListener>();
                if (listener != null) {
                    ONController.add(listener);
                }
                mOnGoingP2PMamagerList.put(OnGoingP2PMamagerListID, ONController);
                p2pmanagerhigh.StartConnectHost(new P2PManager.ConnectResultListener() {
                    @Override
                    public void onConnectComplete(boolean status, HashMap<Integer, Integer> result, int reason) {
                        olog(TAG, "CreateP2PManagerFromSID onConnectComplete: " +status);
                        if(status) {
                            // Authenticates through getLocalPort(9001) using the server ID as
                            // path; listeners receive the auth status rather than the connect
                            // result, so 0 means both steps passed.
                            CGI_Auth(responseManager.getLocalPort(9001),
                                    responseManager.clientP2PServerID, account, password, new CGI_AuthListener() {
                                        @Override
                                        public void onAuthDone(boolean done, int status) {
                                            olog(TAG, "onAuthDone:" + done + " "+status);
                                            // Every waiting listener is told with the same
                                            // manager, then the key is dropped so the next call
                                            // starts a fresh connect.
                                            List<P2P_OnConnectionReadyListener> ONController = mOnGoingP2PMamagerList.get(OnGoingP2PMamagerListID);
                                            if (ONController != null) {
                                                Iterator<P2P_OnConnectionReadyListener> itr = ONController.iterator();
                                                while (itr.hasNext()) {
                                                    ((P2P_OnConnectionReadyListener) itr.next()).onConnect(status, responseManager);
                                                }
                                                olog(TAG, "OnGoingP2PMamagerList.remove:"+OnGoingP2PMamagerListID);
                                                mOnGoingP2PMamagerList.remove(OnGoingP2PMamagerListID);
                                            }
                                            // Only after a successful auth on a type-9 tunnel
                                            // whose peerRealType is not 1, and only if sid has no
                                            // type-6 tunnel, is a type-6 connect started with
                                            // listener2 as its listener; that call goes through
                                            // the nine-argument overload, which passes a null
                                            // listener2, so the chain stops there.
                                            if(done) {
                                                olog(TAG, "current type:" + responseManager.peerRealType);
                                                if (p2ptype == 9 &&
                                                        responseManager.peerRealType != 1) {
                                                    if (getP2PManager(sid, 6) == null) {
                                                        CreateP2PManagerFromID(ctx, sid, 6, rdzvserv_array,
                                                                remoteportList, listener2, connLostListener, account, password);
                                                    }
                                                }
                                            }
                                        }
                                    });
                        } else {
                            // On connect failure the manager is reset, released and removed from
                            // its map before the waiting listeners receive the reason code with
                            // that manager.
                            removeP2PManagerByID(responseManager.strSID, responseManager.getCurrentP2PType());
                            List<P2P_OnConnectionReadyListener> ONController = mOnGoingP2PMamagerList.get(OnGoingP2PMamagerListID);
                            if (ONController != null) {
                                Iterator<P2P_OnConnectionReadyListener> itr = ONController.iterator();
                                while (itr.hasNext()) {
                                    ((P2P_OnConnectionReadyListener) itr.next()).onConnect((status) ?0 : reason, responseManager);
                                }
                                olog(TAG, "OnGoingP2PMamagerList.remove:"+OnGoingP2PMamagerListID);
                                mOnGoingP2PMamagerList.remove(OnGoingP2PMamagerListID);
                            }
                        }
                    }
                });
            } else {
                // Joins the connect already running under this key; the listener is called when
                // that connect's callback runs, and the put stores the same list again.
                olog(TAG, "CreateP2PManagerFromSID connecting:" +sid);
                if(listener!=null)
                    ONController.add(listener);
                mOnGoingP2PMamagerList.put(OnGoingP2PMamagerListID, ONController);
            }
        }
    }

    /**
     * Same flow as the credential variant but without appending 9001 and without CGI_Auth:
     * listeners get 0 on connect success or the reason code otherwise.
     */
    public synchronized void CreateP2PManagerFromID(Context ctx, final String sid, final int p2ptype,
                                                    final String rdzvserv_array, final List<Integer> remoteportList,
                                                    final P2P_OnConnectionReadyListener listener, final P2P_OnConnectionReadyListener listener2,
                                                    final P2PManager.P2P_OnConnectionLostListener connLostListener) {
        olog(TAG, "CreateP2PManagerFromID "+p2ptype);
        boolean netAvailable = checkNetwork(ctx);
        if (netAvailable == false) {
            if(listener!=null)
                listener.onConnect(-1, null);
            return;
        } else if (sid == null || p2ptype < 0 || rdzvserv_array == null ||
                remoteportList == null || remoteportList.isEmpty()) {
            Log.v(TAG, "CreateP2PManagerFromID Invalid parameters???");
            if(listener!=null)
                listener.onConnect(-1, null);
            return;
        }
        P2PManager p2pmanagerhigh = getP2PManager(sid, 6);
        if (p2pmanagerhigh == null || p2pmanagerhigh.isPortMapped() == false) {
            if (p2ptype == 9) {
                p2pmanagerhigh = getP2PManager(sid, 9);
            }
        }
        if (p2pmanagerhigh == null) {
            olog(TAG, "NEW_P2PManager" + p2ptype + " " + sid);
            p2pmanagerhigh = new P2PManager(ctx.getApplicationContext(), sid, p2ptype,
                    rdzvserv_array, remoteportList, connLostListener);
            putP2PManager(sid, p2ptype, p2pmanagerhigh);
        }
        if (p2pmanagerhigh.isPortMapped()) {
            olog(TAG, "CreateP2PManagerFromSID connected:" + p2pmanagerhigh.peerRealType + " " +sid);
            p2pmanagerhigh.mP2P_OnConnectionLostListener = connLostListener;
            if (listener != null) {
                listener.onConnect(0, p2pmanagerhigh);
            }
        } else {
            final P2PManager responseManager = p2pmanagerhigh;
            final String OnGoingP2PMamagerListID = sid + String.valueOf(p2pmanagerhigh.getCurrentP2PType());
            olog(TAG, "OnGoingP2PMamagerList.get:"+OnGoingP2PMamagerListID);
            List<P2P_OnConnectionReadyListener> ONController = mOnGoingP2PMamagerList.get(OnGoingP2PMamagerListID);
            if (ONController == null) {
                olog(TAG, ">>>CreateP2PManagerFromSID StartConnectHost: " +sid + " " + p2pmanagerhigh.getCurrentP2PType());
                ONController = new ArrayList<P2P_OnConnectionReadyListener>();
                if (listener != null) {
                    ONController.add(listener);
                }
                mOnGoingP2PMamagerList.put(OnGoingP2PMamagerListID, ONController);
                p2pmanagerhigh.StartConnectHost(new P2PManager.ConnectResultListener() {
                    @Override
                    public void onConnectComplete(boolean success, HashMap<Integer, Integer> result, int reason) {
                        olog(TAG, "<<<CreateP2PManagerFromSID onConnectComplete: " +success);
                        if(success) {
                            // Logs the connection type through the shared instance rather than
                            // this one.
                            olog(TAG, "Type: " + getInstance().GetClientTunnelConnType(sid));
                        }

                        // Listeners are notified before a failed manager is removed, the reverse
                        // order of the credential variant.
                        List<P2P_OnConnectionReadyListener> ONController = mOnGoingP2PMamagerList.get(OnGoingP2PMamagerListID);
                        if (ONController != null) {
                            Iterator<P2P_OnConnectionReadyListener> itr = ONController.iterator();
                            while (itr.hasNext()) {
                                ((P2P_OnConnectionReadyListener) itr.next()).onConnect((success) ?0 : reason, responseManager);
                            }
                            olog(TAG, "OnGoingP2PMamagerList.remove:"+OnGoingP2PMamagerListID);
                            mOnGoingP2PMamagerList.remove(OnGoingP2PMamagerListID);
                        }
                        if(!success) {
                            removeP2PManagerByID(responseManager.strSID, responseManager.getCurrentP2PType());
                        }
                        olog(TAG, "current type:" + responseManager.peerRealType);
                        // Type-6 follow-up under the same conditions as the credential variant,
                        // minus auth; it runs through the seven-argument overload, which passes a
                        // null listener2.
                        if (success && p2ptype == 9 &&
                                responseManager.peerRealType != 1) {
                            if (getP2PManager(sid, 6) == null) {
                                CreateP2PManagerFromID(ctx, sid, 6, rdzvserv_array,
                                        remoteportList, listener2, connLostListener);
                            }
                        }
                    }
                });
            } else {
                olog(TAG, "---CreateP2PManagerFromSID connecting:" +sid);
                if(listener!=null)
                    ONController.add(listener);
                mOnGoingP2PMamagerList.put(OnGoingP2PMamagerListID, ONController);
            }
        }
    }
    /**
     * Credential variant with no follow-up listener: a type-6 tunnel started after a type-9
     * connect reports to nobody.
     */
    public synchronized void CreateP2PManagerFromID(Context ctx, final String sid, final int p2ptype,
                                                    final String rdzvserv_array, final List<Integer> remoteportList,
                                                    final P2P_OnConnectionReadyListener listener,
                                                    final P2PManager.P2P_OnConnectionLostListener connLostListener, String account, String password) {
        CreateP2PManagerFromID(ctx, sid, p2ptype, rdzvserv_array, remoteportList, listener, null, connLostListener, account, password);
    }

    /**
     * Variant without credentials and with no follow-up listener, so any type-6 follow-up runs
     * without a caller being told.
     */
    public synchronized void CreateP2PManagerFromID(Context ctx, final String sid, final int p2ptype,
                                                    final String rdzvserv_array, final List<Integer> remoteportList,
                                                    final P2P_OnConnectionReadyListener listener,
                                                    final P2PManager.P2P_OnConnectionLostListener connLostListener) {
        CreateP2PManagerFromID(ctx, sid, p2ptype, rdzvserv_array, remoteportList, listener, null, connLostListener);
    }

    /**
     * Returns the peerRealType of the tunnel getP2PManagerFromID prefers, or -1 when sid has no
     * mapped tunnel.
     */
    public synchronized int GetClientTunnelConnType(String sid) {
        int result = -1;
        P2PManager mp2p = getP2PManagerFromID(sid);
        if(mp2p!=null && mp2p.isPortMapped()) {
            result = mp2p.peerRealType;
        }
        return result;
    }

    /**
     * Peer IP of the preferred mapped tunnel, or null when sid has none.
     */
    public synchronized String GetClientTunnelPeerAddress(String sid) {
        String result = null;
        P2PManager mp2p = getP2PManagerFromID(sid);
        if(mp2p!=null && mp2p.isPortMapped()) {
            result = mp2p.PeerIP;
        }
        return result;
    }

    /**
     * Prefers a mapped type-6 tunnel, then a mapped type-9 one, else null; unlike
     * getP2PManagerFromID it ignores peerRealType and takes no lock.
     */
    public P2PManager getOnLineP2PManager(String clientP2PServerID_LiveVIEW) {
        P2PManager mp2p = null;
        mp2p = getP2PManager(clientP2PServerID_LiveVIEW, 6);
        if (mp2p == null || mp2p.isPortMapped() == false) {
            mp2p = getP2PManager(clientP2PServerID_LiveVIEW, 9);
            if (mp2p == null || mp2p.isPortMapped() == false) {
                mp2p = null;
                olog(TAG, "getOnLineP2PManager: null");
            }
        }
        if (mp2p != null) {
            olog(TAG, "getOnLineP2PManager:" + clientP2PServerID_LiveVIEW+" "+mp2p.getCurrentP2PType());
        }
        return mp2p;
    }
}

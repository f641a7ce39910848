/*
 * Discovers devices on the local Wi-Fi network over multicast DNS with JmDNS, lists them, and on a
 * tap resolves the chosen service and launches a target activity with its address, port and TXT
 * properties. onCreate reads the scan type and target classes from the intent, then startScan
 * shows a blocking progress dialog, starts setUp on a worker thread and schedules notifyUser three
 * seconds later. The first notifyUser call runs checkInitial, which starts a second setUp pass and
 * schedules another notifyUser, so the list appears after about six seconds. JmDNS callbacks
 * arrive on library threads and hand list changes to the main-thread handler, while shared fields
 * such as goResolvedService and service_name link item clicks to later resolve events. Teardown
 * goes through clearJmdnsRun on a background thread.
 */
package com.velveza.ui.autoscan;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velveza.autoscan.BonjourItem;
import com.velveza.autoscan.BonjourItemAdapter;
import com.velveza.library.login.BundleKey;
import com.velveza.library_velveza_ui.R;
import com.hb.views.PinnedSectionListView;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * The lint suppression covers findViews, which inflates the popup layout with a null parent.
 */
@SuppressLint("InflateParams")
public class AutoScanMaterial extends AppCompatActivity {
    BonjourItemAdapter adapter;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper; runnables posted from JmDNS or worker threads therefore run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Built in startScan; it schedules the first notifyUser and starts the first setUp pass.
     */
    Runnable scan;

    /**
     * Acquired in each setUp pass; Wi-Fi multicast delivery must be enabled for mDNS replies to
     * reach the app.
     */
    WifiManager.MulticastLock lock;
    private JmDNS jmdns = null;
    /**
     * Created only in the first setUp pass of the package branch that scans the INIT service type;
     * clicks on flagged entries resolve through it.
     */
    private JmDNS jmdns_initial = null;
    private String mScanType;
    private final String SERVICE_TYPE_ADM = "_VELVEZA_ADM._tcp.local.";
    /**
     * Set by a list item click and cleared just before a resolve launches the target, so resolve
     * events without a click, or after a launch, are ignored.
     */
    private boolean goResolvedService = false;
    /**
     * Set in checkInitial; once true, the next notifyUser builds the list instead of starting
     * another pass.
     */
    private boolean check_uninitial = false;
    /**
     * Set together with check_uninitial; makes the next setUp create jmdns on mScanType instead of
     * jmdns_initial.
     */
    private boolean checkInitialed = false;
    /**
     * Chosen when an item is tapped; selects mInitialTargetClass over mTargetClass in
     * service_listener.serviceResolved.
     */
    private boolean goInitial = false;
    /**
     * Name of the tapped list item; resolve events are matched against it with contains, not
     * equality.
     */
    private String service_name;
    private ProgressDialog loading;
    private Class mTargetClass;
    private Class mInitialTargetClass;
    private TextView tvServerCount;
    private PopupWindow scan_size_window;
    private LinearLayout llShowInfo;
    private PinnedSectionListView itemListView;
    /**
     * Never changed in the shown code, so the two-section list is always displayed once built.
     */
    boolean showList = true;
    /**
     * Changed only on the main thread through serviceAdded; insertion order is the display order
     * for the single-section list.
     */
    ArrayList<BonjourItem> scanList = new ArrayList<>();

    private static final String TAG = "AutoScan";
    /**
     * Collects every event reported for SERVICE_TYPE_ADM so a later resolve of the scanned type
     * can look up the matching entry by name.
     */
    private Set<ServiceEvent> mAdmEventList = new HashSet<>();

    /**
     * Inflates the refresh item; tapping it restarts the scan by relaunching the activity.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_refresh, menu);
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        if(getPackageName().equalsIgnoreCase("as.arc.aivideos")){
            refresh.getIcon().setTint(Color.WHITE);
        }
        refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                goRefresh(null);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autoscan);
        // init must come first because it reads the intent extras everything else depends on;
        // startScan comes last since setUp and notifyUser use the views and extras prepared before
        // it.
        init();
        findViews();
        setToolBar();
        startScan();
    }

    private void setToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(onMenuItemClick);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Assumes the launching intent carries extras; without them getExtras returns null and init
     * fails.
     */
    private void init(){
        scanList = new ArrayList<>();
        mScanType = this.getIntent().getExtras().getString("mScanType");
        mTargetClass = (Class) this.getIntent().getExtras().getSerializable("mTargetClass");
        // The initial target class is read only for this package id, the same branch that scans
        // the INIT service type.
        if(getPackageName().equalsIgnoreCase("as.arc.aicontrol")) {
            mInitialTargetClass = (Class) this.getIntent().getExtras().getSerializable("mInitialTargetClass");
        }
    }

    private void findViews(){
        tvServerCount = (TextView) findViewById(R.id.tvServerCount);
        llShowInfo = (LinearLayout) findViewById(R.id.llShowInfo);
        itemListView = (PinnedSectionListView) findViewById(R.id.itemListView);
        LayoutInflater inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_autoscan_popwindow, null);
        scan_size_window = new PopupWindow(this);
        scan_size_window.setFocusable(true);
        scan_size_window.setOutsideTouchable(true);
        scan_size_window.setContentView(view);
    }

    /**
     * Restarts discovery by starting a fresh instance with the same extras and finishing this one,
     * whose onDestroy then tears down its JmDNS instances; the view argument is unused, so the
     * menu passes null.
     */
    public void goRefresh(View v) {
        Intent intent = new Intent();
        intent.setClass(this, AutoScanMaterial.class);
        // No animation on either side, so the restart appears as an in-place refresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("mScanType",mScanType);
        intent.putExtra("mTargetClass",mTargetClass);
        if (getPackageName().equalsIgnoreCase("as.arc.aicontrol")) {
            intent.putExtra("mInitialTargetClass",mInitialTargetClass);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.do_nothing, R.anim.do_nothing);
    }

    public void goBack(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending notifyUser so it cannot touch the list or dialog after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        // Closing JmDNS does network work, so it runs off the main thread.
        new Thread(clearJmdnsRun).start();
        super.onDestroy();
    }

    private void startScan() {
        loading = new ProgressDialog(this);
        loading.setMessage(getString(R.string.LOADING));
        // Because the dialog is not cancelable, the negative button below is the only way out
        // during scanning.
        loading.setCancelable(false);
        loading.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Guards against a second press; cancelling also removes the scheduled notifyUser,
                // so no list is shown afterwards.
                if (loading.isShowing()) {
                    loading.dismiss();
                    handler.removeCallbacksAndMessages(null);
                    new Thread(clearJmdnsRun).start();
                }
            }
        });
        loading.show();

        scan = new Runnable() {
            @Override
            public void run() {
                // Gives discovery three seconds to collect serviceAdded events before the list is
                // built.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyUser();
                    }
                }, 3000);
                // JmDNS.create opens sockets, which Android forbids on the main thread, so setUp
                // runs on a worker.
                new Thread(setUp).start();
            }
        };
        handler.post(scan);
    }

    Runnable setUp = new Runnable() {
        @Override
        public void run() {
            setUp();
        }
    };

    /**
     * Runs once per pass on a worker thread and picks which JmDNS instance and listeners to create
     * from the package id and checkInitialed.
     */
    private void setUp() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        lock = wifi.createMulticastLock("mylockthereturn");
        lock.setReferenceCounted(true);
        lock.acquire();
        InetAddress addr = null;
        try {
            WifiInfo wifiinfo = wifi.getConnectionInfo();
            int intaddr = wifiinfo.getIpAddress();
            byte[] byteaddr = new byte[] {
                    (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff),
                    (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
            addr = InetAddress.getByAddress(byteaddr);
            Log.i("ADDRESS", "addr:" + addr);
            // The previous instance is closed only after the new one is listening; in the branch
            // whose first pass fills jmdns_initial, jmdns is still null on the second pass and
            // nothing is closed.
            JmDNS old = jmdns;
            if (getPackageName().equalsIgnoreCase("as.arc.aicontrol")){
                // The first pass listens only for the INIT type on jmdns_initial; the second adds
                // jmdns on mScanType, and both share service_listener, so scanList collects
                // devices of both types.
                if (checkInitialed) {
                    jmdns = JmDNS.create(addr);
                    jmdns.addServiceListener(mScanType, service_listener);
                } else {
                    jmdns_initial = JmDNS.create(addr);
                    jmdns_initial.addServiceListener("_VELVEZA_INIT._tcp.local.", service_listener);
                }
            } else if (getPackageName().equalsIgnoreCase("as.arc.aivideos")) {
                jmdns = JmDNS.create(addr);
                jmdns.addServiceListener(mScanType, service_listener);
                jmdns.addServiceListener(SERVICE_TYPE_ADM, mAdmServiceListener);
            } else {
                jmdns = JmDNS.create(addr);
                jmdns.addServiceListener(mScanType, service_listener);
            }
            if (old != null) old.close();
        } catch (Exception e) {
            e.printStackTrace();
            loading.dismiss();
        }

    }

    /**
     * Shows the found-server count in a banner and hides it two seconds later through a handler
     * created on the calling thread.
     */
    private void showPopupHint(int size){
        // Outside the two-section package a count of at least two is reduced by two; for example 5
        // is shown as 3, while 1 stays 1.
        if ((size>=2)&&(!getPackageName().equalsIgnoreCase("as.arc.aicontrol"))){
            size = size-2;
        }
        Typeface tf_medium = Typeface.createFromAsset(getAssets(), "fonts/roboto/Roboto-Medium.ttf");
        llShowInfo.setVisibility(View.VISIBLE);
        tvServerCount.setText(getResources().getString(R.string.FIND_SERVER_MSG, size + ""));
        tvServerCount.setTypeface(tf_medium);
        llShowInfo.setVisibility(View.VISIBLE);
        tvServerCount.setText(getResources().getString(R.string.FIND_SERVER_MSG, size + ""));
        Runnable run = new Runnable() {
            @Override
            public void run() {
                llShowInfo.setVisibility(View.GONE);
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(run, 2000);
    }

    /**
     * Shuts down both JmDNS instances and nulls them. run is synchronized on this single runnable,
     * so overlapping starts from cancel, a resolve and onDestroy run one after another, and a
     * later run finds the fields already null.
     */
    Runnable clearJmdnsRun = new Runnable() {
        @Override
        public synchronized void run() {
            if(jmdns != null){
                // service_listener is nulled after this removal, so the jmdns_initial block below
                // skips its own listener removal when this block has run.
                if(service_listener != null){
                    jmdns.removeServiceListener(mScanType, service_listener);
                    service_listener = null;
                }
                jmdns.unregisterAllServices();
                try {
                    jmdns.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                jmdns = null;
            }
            if(jmdns != null){
                if(jmdns.getName() != null){
                    Log.v("AutoScan", "jmdns is not null" + jmdns.getName());
                }else{
                    Log.v("AutoScan", "jmdns is null");
                }
            }

            if(jmdns_initial != null){
                if(service_listener != null){
                    jmdns_initial.removeServiceListener(mScanType, service_listener);
                    service_listener = null;
                }
                jmdns_initial.unregisterAllServices();
                try {
                    jmdns_initial.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                jmdns_initial = null;
            }
            if(jmdns_initial != null){
                if(jmdns_initial.getName() != null){
                    Log.v("AutoScan", "jmdns_initial is not null" + jmdns_initial.getName());
                }else{
                    Log.v("AutoScan", "jmdns_initial is null");
                }
            }
        }
    };

    /**
     * Listener for SERVICE_TYPE_ADM, registered in only one package branch of setUp; it records
     * added services and completes the launch that service_listener.serviceResolved starts.
     */
    ServiceListener mAdmServiceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent serviceEvent) {
            if(mAdmEventList == null){
                mAdmEventList = new HashSet<>();
            }
            mAdmEventList.add(serviceEvent);
        }

        @Override
        public void serviceRemoved(ServiceEvent serviceEvent) {

        }

        @Override
        public void serviceResolved(ServiceEvent serviceEvent) {
            // Triggered by the requestServiceInfo call in service_listener.serviceResolved; the
            // flag is still true then because that path returns before clearing it.
            if (goResolvedService) {
                // The first character of service_name is dropped, matching the lookup in
                // service_listener.serviceResolved; an item named xNAS matches any event name
                // containing NAS.
                if(serviceEvent.getName().contains(service_name.substring(1))){
                    // Cleared first so further resolve events for the same name do not start a
                    // second activity.
                    goResolvedService = false;
                    Intent intent = new Intent(AutoScanMaterial.this, mTargetClass);
                    Bundle bundle = new Bundle();
                    bundle.putString("loginType", BundleKey.loginType.AUTO.name());
                    // Only the first host address is passed on; TXT properties are copied as
                    // strings and can be null when a device does not publish them.
                    bundle.putString("ip", serviceEvent.getInfo().getHostAddresses()[0]);
                    bundle.putString("port", String.valueOf(serviceEvent.getInfo().getPort()));
                    bundle.putString("name", serviceEvent.getInfo().getName());
                    bundle.putString("showName", serviceEvent.getInfo().getName());
                    bundle.putString("actionType", BundleKey.actionType.AUTO.name());
                    bundle.putString("httpsenabled", serviceEvent.getInfo().getPropertyString("httpsenabled"));
                    bundle.putString("httpenabled", serviceEvent.getInfo().getPropertyString("httpenabled"));
                    bundle.putString("httpport", serviceEvent.getInfo().getPropertyString("httpport"));
                    bundle.putString("httpsport", serviceEvent.getInfo().getPropertyString("httpsport"));
                    bundle.putString("version", serviceEvent.getInfo().getPropertyString("version"));
                    bundle.putString("serialnumber", serviceEvent.getInfo().getPropertyString("serialnumber"));
                    bundle.putString("model", serviceEvent.getInfo().getPropertyString("model"));
                    bundle.putInt("login_type", 2);//自動登入
                    intent.putExtras(bundle);
                    loading.dismiss();//kill loading dialog
                    // This listener is removed directly because clearJmdnsRun removes only
                    // service_listener before closing.
                    jmdns.removeServiceListener(SERVICE_TYPE_ADM, this);
                    //clear jsdns search
                    new Thread(clearJmdnsRun).start();
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    /**
     * Shared by both JmDNS instances and both scan types; serviceAdded builds scanList and
     * serviceResolved turns a tapped item into a launch.
     */
    ServiceListener service_listener = new ServiceListener() {
        @Override
        public void serviceAdded(final ServiceEvent aEvent) {
            // Callbacks arrive on JmDNS threads, so list changes are posted to the main-thread
            // handler, keeping scanList and the adapter on one thread.
            handler.post(new Runnable() {
            @Override
            public void run() {
            boolean isExist = false;
            // No header is kept here; entries are deduplicated by name ignoring case, and a name
            // seen under the INIT type sets the flag on the existing entry, so a device found
            // under both types appears once, flagged.
            if(getPackageName().equalsIgnoreCase("as.arc.aicontrol")) { // AICONTROL
                boolean isInit = false;
                for(int i = 0; i < scanList.size(); i++) { // check device is exist ?
                    BonjourItem item = scanList.get(i);
                    if(item.getName().equalsIgnoreCase(aEvent.getName())){
                        isExist = true;
                        if(aEvent.getType().contains("INIT")){
                            item.setInit(true);
                        }
                        break;
                    }
                }
                if(aEvent.getType().contains("INIT")){
                    isInit = true;
                }
                if(!isExist){
                    BonjourItem b_item = new BonjourItem(aEvent.getName(),"","", isInit);
                    scanList.add(b_item);
                }
                // The adapter is not refreshed in this branch; notifyUser builds the sectioned
                // list from scanList later.
                return;
            }

            // The first device added also inserts a section header at index 0, so in this branch
            // scanList always starts with it.
            if(scanList.size() == 0) {
                BonjourItem header = new BonjourItem();
                header.setName(getString(R.string.SERVER_LIST));
                header.setIsSection(1);
                scanList.add(header);
            }
            for(int i = 0; i < scanList.size(); i++) { // check device is exist ?
                BonjourItem item = scanList.get(i);
                if(item.getName().equalsIgnoreCase(aEvent.getName())){
                    isExist = true; break;
                }
            }
            if(!isExist){
                BonjourItem b_item = new BonjourItem(aEvent.getName(),"","", false);
                scanList.add(b_item);
                // The adapter exists only after notifyUser has run, so devices added later still
                // reach the shown list.
                if(adapter != null) { adapter.setItems(scanList); adapter.notifyDataSetChanged(); }
            }
            }
            });
        }

        @Override
        public void serviceRemoved(ServiceEvent aEvent) {

        }

        @Override
        public void serviceResolved(ServiceEvent ev) {
            // Acts only when a click armed goResolvedService and the event name contains the
            // tapped name.
            if (goResolvedService) {
                if(ev.getName().contains(service_name)){
                    Intent intent = null;
                    boolean fwupdate=false;
                    // This package picks the target from how the tapped entry was flagged; for
                    // other packages intent stays null here and mTargetClass is used below.
                    if(getPackageName().equalsIgnoreCase("as.arc.aicontrol")) {
                        if (goInitial) {
                            intent = new Intent(AutoScanMaterial.this, mInitialTargetClass);
                            intent.putExtra("fwupdate",fwupdate);
                        } else {
                            intent = new Intent(AutoScanMaterial.this, mTargetClass);
                        }
                    }

                    if(getPackageName().equalsIgnoreCase("as.arc.aivideos")) { // find all servers(ADM) then choose special device process
                        // Resolution goes through the ADM entry whose name equals the event name
                        // without its first character; the request made here fires
                        // mAdmServiceListener.serviceResolved, which does the launch, with
                        // goResolvedService still true for it.
                        boolean isFounded = false;
                        for(ServiceEvent event: mAdmEventList){
                            if(event.getName().equalsIgnoreCase(ev.getName().substring(1))){ // skip the leading character
                                isFounded = true;
                                jmdns.requestServiceInfo(SERVICE_TYPE_ADM, event.getName(), 10000); //此步驟才會觸發ADM的serverListener serverResolved事件
                                jmdns.removeServiceListener(mScanType, this);// jmdns排除serverListener
                                break;
                            }
                        }

                        if(!isFounded){// no matching ADM service: just close the dialog
                            if(loading != null && loading.isShowing()) {
                                loading.dismiss();
                            }
                        }
                        // Returns whether or not a match was found, so this package never launches
                        // from the scanned type's resolve.
                        return;
                    }else if (intent == null) {
                        intent = new Intent(AutoScanMaterial.this, mTargetClass);
                    }
                    // Cleared before the launch so repeated resolve events for the same service
                    // are ignored.
                    goResolvedService = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("loginType", BundleKey.loginType.AUTO.name());
                    bundle.putString("ip", ev.getInfo().getHostAddresses()[0]);
                    bundle.putString("port", String.valueOf(ev.getInfo().getPort()));
                    bundle.putString("name", ev.getInfo().getName());
                    bundle.putString("showName", ev.getInfo().getName());
                    bundle.putString("actionType", BundleKey.actionType.AUTO.name());
                    bundle.putString("httpsenabled", ev.getInfo().getPropertyString("httpsenabled"));
                    bundle.putString("httpenabled", ev.getInfo().getPropertyString("httpenabled"));
                    bundle.putString("httpport", ev.getInfo().getPropertyString("httpport"));
                    bundle.putString("httpsport", ev.getInfo().getPropertyString("httpsport"));
                    bundle.putString("version", ev.getInfo().getPropertyString("version"));
                    bundle.putString("serialnumber", ev.getInfo().getPropertyString("serialnumber"));
                    bundle.putString("model", ev.getInfo().getPropertyString("model"));
                    bundle.putInt("login_type", 2);//自動登入
                    intent.putExtras(bundle);
                    loading.dismiss();//kill loading dialog
                    // Stops further callbacks to this listener before the asynchronous teardown
                    // starts.
                    jmdns.removeServiceListener(mScanType, this);// jmdns排除serverListener
                    //clear jmdns search
                    new Thread(clearJmdnsRun).start();
                    startActivity(intent);
                    // Finishing runs onDestroy, which starts clearJmdnsRun again; that run skips
                    // whatever the first one already nulled.
                    finish();
                }
            }
        }
    };

    /**
     * Handles the home id from toolbar menu items; every item is reported as consumed.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()){
                case android.R.id.home:
                    goBack(null);
                    break;
            }
            return true;
        }
    };

    /**
     * Called twice on the main thread: the first call starts the second discovery pass, the second
     * builds and shows the list.
     */
    private void notifyUser(){
        if(!check_uninitial){
            checkInitial();
        }else{
            // From here the dialog is dismissed whether or not any device was found.
            if(loading != null && loading.isShowing()) {
                loading.dismiss();
            }
            if(getPackageName().equalsIgnoreCase("as.arc.aicontrol")){
                // Builds a two-section list: flagged (INIT) devices under the uninitialized
                // header, then the normal header and the remaining devices; scanList keeps its
                // order and only each item's section flag is reset to 0.
                ArrayList<BonjourItem> initialList = new ArrayList<>();
                ArrayList<BonjourItem> unInitialList = new ArrayList<>();
                BonjourItem init_item = new BonjourItem();
                init_item.setName(getString(R.string.FAVORITE_LIST_NORMAL));
                init_item.setIsSection(1);
                BonjourItem unInit_item = new BonjourItem();
                unInit_item.setName(getString(R.string.FAVORITE_LIST_WITHOUT_INITIALIZED));
                unInit_item.setIsSection(1);
                unInitialList.add(unInit_item);
                for(int i=0;i<this.scanList.size();i++) {
                    BonjourItem item_section = new BonjourItem();
                    BonjourItem item = this.scanList.get(i);
                    item.setIsSection(0);
                    if (item.getInit()) {
                        unInitialList.add(item);
                    }else {
                        initialList.add(item);
                    }
                }
                unInitialList.add(init_item);
                unInitialList.addAll(initialList);
                // drop the uninitialized header when no uninitialized device follows it
                if(unInitialList.get(1).getName().equalsIgnoreCase(getString(R.string.FAVORITE_LIST_NORMAL))){
                    unInitialList.remove(0);
                }
                // The adapter wraps unInitialList, and serviceAdded never touches it in this
                // branch, so devices found later do not change the shown list.
                adapter = new BonjourItemAdapter(this, unInitialList);
                if (showList) {
                    // The shown count excludes headers; with 2 flagged and 3 normal devices the
                    // list has 7 entries and the hint shows 5, and with none found only the normal
                    // header remains and the count is 0.
                    int size = unInitialList.size();
                    System.out.println("size : " + size);
                    for (int i = 0; i < unInitialList.size(); i++) {
                        if (unInitialList.get(i).getName().equalsIgnoreCase(getString(R.string.FAVORITE_LIST_NORMAL))) {
                            size--;
                        }
                        if (unInitialList.get(i).getName().equalsIgnoreCase(getString(R.string.FAVORITE_LIST_WITHOUT_INITIALIZED))) {
                            size--;
                        }
                    }
                    showPopupHint(size);
                    System.out.println("size : " + size);
                    itemListView.setAdapter(adapter);
                    itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Header rows are ignored; a device row opens a cancelable loading
                            // dialog and asks JmDNS to resolve the name within 10000 ms, with the
                            // result arriving in service_listener.serviceResolved.
                            if (unInitialList.get(position).getIsSection() != 1){
                                loading = ProgressDialog.show(AutoScanMaterial.this, "", getString(R.string.LOADING));
                                loading.setCancelable(true);
                                // Unflagged devices are resolved on jmdns, flagged ones on
                                // jmdns_initial under the INIT type, and goInitial records which
                                // target class to launch.
                                if(!unInitialList.get(position).getInit()){
                                    goInitial = false;
                                    String type = "_VELVEZA_ADM._tcp.local.";
                                    service_name = unInitialList.get(position).getName();
                                    goResolvedService = true;
                                    jmdns.requestServiceInfo(type, service_name, 10000);
                                }else{
                                    goInitial = true;
                                    String type = "_VELVEZA_INIT._tcp.local.";
                                    service_name = unInitialList.get(position).getName();
                                    goResolvedService = true;
                                    jmdns_initial.requestServiceInfo(type, service_name, 10000);
                                }
                            }
                        }
                    });
                }
            }else{
                // Other packages show scanList itself, header included, so the adapter sees later
                // additions made by serviceAdded.
                adapter = new BonjourItemAdapter(this, scanList);
                itemListView.setAdapter(adapter);
                showPopupHint(scanList.size());
                itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (scanList.get(position).getIsSection() != 1){
                            loading = ProgressDialog.show(AutoScanMaterial.this, "", getString(R.string.LOADING));
                            loading.setCancelable(true);
                            service_name = scanList.get(position).getName();
                            goResolvedService = true;
                            // Resolved under mScanType, the type service_listener was registered
                            // for in this branch.
                            jmdns.requestServiceInfo(mScanType, service_name, 10000);
                        }
                    }
                });
            }
        }
    }

    /**
     * Started on a worker thread by checkInitial, but the delayed notifyUser still runs on the
     * main thread through handler.
     */
    Runnable initialScanRun = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyUser();
                }
            }, 3000);
        }
    };

    /**
     * Starts the second discovery pass. The flags are set before setUp's thread is started, so
     * that pass sees checkInitialed as true and takes its second-pass branch, and the next
     * notifyUser arrives about three seconds later.
     */
    private void checkInitial(){
        new Thread(initialScanRun).start();
        check_uninitial = true;
        checkInitialed = true;
        new Thread(setUp).start();
    }
}

/*
 * Hosts the task screen: a toolbar above a pager of download and upload task fragments, switched
 * by sliding tabs. The activity talks to the task helpers only by broadcast. Clearing tasks, going
 * back and changing pages each send an intent to the download or upload helper action, tagged with
 * this app's package name. A registered "title_update" receiver turns incoming progress into the
 * toolbar title. onCreate must run init before setViewPagePos so the isUpload extra is known
 * before the first page switch.
 */
package com.velveza.ui.tasks.neo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velveza.library_velveza_ui.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.ui.hacks.VelvezaViewPager;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.SlidingTabLayout;

import java.io.File;

public class TaskUIContainer extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private VelvezaViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    /**
     * Whether the clear-tasks menu item is visible; onPrepareOptionsMenu applies it after
     * setShowMenuClear invalidates the menu.
     */
    private boolean showMenuClear = true;
    /**
     * Last selected page, written only by onPageSelected and read by the clear-tasks click
     * handler.
     */
    private int mViewPagePos = 0;
    /**
     * Taken from the "isUpload" intent extra; true makes the screen open on the upload page.
     */
    private boolean isUpload = false;
    private MenuItem mMenuClearTask;
    private BroadcastReceiver mReceiver;
    /**
     * Assigned in findView on every creation; being static, the value is shared by all instances
     * of this activity.
     */
    public static RelativeLayout task_toolbar_container;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens at or below the rotation size threshold are locked to portrait.
        if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_task_container);
        // The order matters: extras first, then views, toolbar and pager, then the receiver, and
        // only then the initial page jump that relies on all of them.
        init();
        findView();
        setToolBar();
        setViewPager();
        setReceiver();
        setViewPagePos();
    }

    private void setViewPagePos() {
        if (isUpload) {
            // Page 1 is the upload page when the pager has two pages.
            mViewPager.setCurrentItem(1);
        }
    }

    private void init() {
        // Without extras isUpload stays false and the pager stays on page 0.
        if (getIntent().getExtras() != null) {
            isUpload = getIntent().getExtras().getBoolean("isUpload");
        }
    }

    private void findView() {
        task_toolbar_container = (RelativeLayout) findViewById(R.id.task_toolbar_container);
        mViewPager = (VelvezaViewPager) findViewById(R.id.task_viewpager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.task_sliding_tabs);
    }

    public Toolbar getToolBar() {
        return toolbar;
    }

    private void setToolBar() {
        toolbar = (Toolbar) findViewById(R.id.task_toolbar);
        toolbar.setTitle(getString(R.string.TASKS));
        // One specific package gets a black title and a rounded background instead of the default
        // toolbar look.
        if (getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.black));
            toolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners));
        }
        setSupportActionBar(toolbar);
        // Menu clicks go through this toolbar listener rather than onOptionsItemSelected.
        toolbar.setOnMenuItemClickListener(onMenuItemClick);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The up arrow shown here is wired above to onBackPressed, so it behaves like the back
        // key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setViewPager() {
        mViewPager.setAdapter(new TaskViewPagerAdapter(this, getFragmentManager()));
        // A limit of 1 keeps the neighbouring page alive, so with two pages both fragments stay
        // created.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.addOnPageChangeListener(this);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setFillViewport(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_clear_task, menu);
        // The item is kept so onPrepareOptionsMenu can toggle its visibility later.
        mMenuClearTask = menu.findItem(R.id.menu_clear_task);
        return true;
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            Intent mIntent;
            // The download helper is chosen only on page 0 in a package other than the uploader
            // one; the uploader package always targets the upload helper, since its single page is
            // the upload list.
            mIntent = mViewPagePos == 0 && !getPackageName().equalsIgnoreCase("com.velveza.aifotouploader") ? new Intent(TaskDefine.DOWNLOAD_HELPER) : new Intent(TaskDefine.UPLOAD_HELPER);
            mIntent.putExtra("package", getPackageName());
            // The package extra lets the helper tell which app sent the clear request.
            mIntent.putExtra(TaskDefine.ACTION, "clear_task");
            sendBroadcast(mIntent);
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        // The uploader package simply closes; other packages do not finish here but re-show the
        // clear item and send a navigation-back broadcast to the helper of the visible page,
        // leaving that helper to handle back.
        if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
            finish();
        } else {
            setShowMenuClear(true);
            Intent in;
            in = mViewPager.getCurrentItem() == 0 ? new Intent(TaskDefine.DOWNLOAD_HELPER) : new Intent(TaskDefine.UPLOAD_HELPER);
            in.putExtra("package", getPackageName());
            in.putExtra(TaskDefine.ACTION, TaskDefine.NAVIGATION_BACK);
            sendBroadcast(in);
        }
    }

    private void setReceiver() {
        // Only broadcasts with the "title_update" action reach this receiver.
        IntentFilter filter = new IntentFilter("title_update");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String title = intent.getStringExtra("title");
                // A missing isDownload flag counts as a download update; missing counts become 0.
                boolean isDownloadTask = intent.getBooleanExtra("isDownload", true);
                int taskTotal = intent.getIntExtra("total", 0);
                int taskComplete = intent.getIntExtra("complete", 0);
                // A null title resets the toolbar to the default tasks title, whatever page is
                // visible.
                if (title == null) {
                    toolbar.setTitle(getString(R.string.TASKS));
                } else if (isDownloadTask) {
                    // Download updates change the title only while page 0 is shown, and upload
                    // updates only while page 1 is shown, so a hidden page cannot overwrite the
                    // visible one.
                    if (mViewPager.getCurrentItem() == 0) {
                        // For example, title "Photos" with complete 3 and total 5 shows "Photos
                        // (3/5)", because File.separator is "/" on Android.
                        toolbar.setTitle(title + " (" + taskComplete + File.separator + taskTotal + ")");
                    }
                } else {
                    if (mViewPager.getCurrentItem() == 1) {
                        toolbar.setTitle(title + " (" + taskComplete + File.separator + taskTotal + ")");
                    }
                }
            }
        };
        // Registered for the whole activity lifetime and unregistered in onDestroy.
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // that error is caught so super.onDestroy still runs.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Kept so the clear-tasks handler knows which helper to target.
        mViewPagePos = position;
        // On each page change, the helper for the newly shown page is asked to update the task
        // title, so the toolbar reflects that page.
        if (position == 0) {
            Intent intent1 = new Intent(TaskDefine.DOWNLOAD_HELPER);
            intent1.putExtra(TaskDefine.ACTION, "update_task_title");
            intent1.putExtra("package", getPackageName());
            sendBroadcast(intent1);
        } else {
            Intent intent1 = new Intent(TaskDefine.UPLOAD_HELPER);
            intent1.putExtra(TaskDefine.ACTION, "update_task_title");
            intent1.putExtra("package", getPackageName());
            sendBroadcast(intent1);
        }
    }

    /**
     * invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which applies the
     * new flag.
     */
    public void setShowMenuClear(boolean showMenuClear) {
        this.showMenuClear = showMenuClear;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mMenuClearTask.setVisible(showMenuClear);
        return true;
    }



    /**
     * Supplies the pager's fragments and tab titles. The number of pages depends on the package
     * name, and the position constants map page 0 to downloads and page 1 to uploads.
     */
    private class TaskViewPagerAdapter extends FragmentPagerAdapter {
        final int POS_DOWNLOAD = 0;
        final int POS_UPLOAD = 1;
        Context context;
        /**
         * Holds the fragments currently attached, by position; instantiateItem fills it and
         * destroyItem clears it.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public TaskViewPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            // In the uploader package every position yields an upload fragment; getCount gives
            // that package only one page.
            if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
                result = new FragmentUploadTask(context);
            } else {
                switch (position) {
                    case POS_DOWNLOAD:
                        result = new FragmentDownloadTask(context);
                        break;
                    case POS_UPLOAD:
                        result = new FragmentUploadTask(context);
                        break;
                }
            }
            return result;
        }

        @Override
        public int getCount() {
            // Three package names get a single page, and every other package gets both the
            // download and upload pages.
            return getPackageName().equalsIgnoreCase("aimusics.main")
                    || getPackageName().equalsIgnoreCase("com.velveza.aimusics")
                    || getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")
                    ? 1 : 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass reuses a fragment already held by the FragmentManager, so the map
            // stores the live instance, not necessarily one just built by getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is dropped before the fragment is detached, so getRegisteredFragment
            // returns null for pages that are not instantiated.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            // Must agree with getItem: the uploader package's single page is titled as uploads.
            if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
                title = getString(R.string.UPLOAD);
            } else {
                switch (position) {
                    case POS_DOWNLOAD:
                        title = getString(R.string.DOWNLOAD);
                        break;
                    case POS_UPLOAD:
                        title = getString(R.string.UPLOAD);
                        break;
                    // Any unexpected position falls back to the download title.
                    default:
                        title = getString(R.string.DOWNLOAD);
                }
            }
            return title;
        }
    }
}

/*
 * Hosts the download and upload task pages in a tabbed ViewPager under a toolbar, and talks to the
 * page fragments only through broadcasts. Menu clicks, back presses and page changes each send an
 * intent to the download or upload helper action chosen by the current page, with the app's
 * package name attached. A "title_update" receiver writes progress counts into the toolbar title.
 * The page is saved in SharedPreferences on back and restored on the next create, and the
 * fragments call setShowMenuClear to toggle the clear-tasks item. Some package names get a single
 * upload page and a plain finish on back.
 */
package com.velveza.ui.tasks;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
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
    Toolbar toolbar;
    private VelvezaViewPager mViewPager;
    private BroadcastReceiver mReceiver;
    private SlidingTabLayout mSlidingTabLayout;
    private MenuItem mMenuClearTask;
    /**
     * Visibility given to the clear-tasks item on each onPrepareOptionsMenu.
     */
    private boolean showMenuClear = true;
    /**
     * Last selected page, set in onPageSelected and read by the menu click handler.
     */
    private int mViewPagePos = 0;
    /**
     * From the launching intent's "isUpload" extra; when true, the upload page opens regardless of
     * the saved page.
     */
    private boolean isUpload = false;
    /**
     * Page saved under "FinalCurrentItem" at the last back press; 0 if it was never saved.
     */
    private int finalCurrentItem;
    private SharedPreferences pref;

    /**
     * Static so the page fragments' scroll listeners can move it directly; set from this
     * activity's layout in findView.
     */
    public static RelativeLayout task_toolbar_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices at or below the rotate size threshold are locked to portrait.
        if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_task_container);
        // init must run before setViewPagePos, which reads the saved page and the isUpload flag;
        // findView must run before the toolbar, pager and receiver setup use its views.
        init();
        findView();
        setToolBar();
        setViewPager();
        setReceiver();
        setViewPagePos();
    }

    private void setViewPagePos() {
        // Restores the saved page; if isUpload is true, page 1 wins. With only one page, ViewPager
        // clamps 1 down to 0.
        mViewPager.setCurrentItem(finalCurrentItem);

        if (isUpload) {
            mViewPager.setCurrentItem(1);
        }
    }

    private void init() {
        if (getIntent().getExtras() != null) {
            isUpload = getIntent().getExtras().getBoolean("isUpload");
        }
        pref = getSharedPreferences("TaskPageInfo", Context.MODE_PRIVATE);
        finalCurrentItem = pref.getInt("FinalCurrentItem", 0);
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

        // One package name gets black title text and a rounded background.
        if (this.getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.black));
            toolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners));
        }
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(onMenuItemClick);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The up arrow calls onBackPressed through the navigation listener, so it acts like the
        // back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setViewPager() {
        mViewPager.setAdapter(new TaskViewPagerAdapter(this, getFragmentManager()));
        // With two pages, a limit of one keeps both fragments created at once.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.addOnPageChangeListener(this);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setFillViewport(true);
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent;
            // Page 0 targets the download helper, except in the upload-only package, whose single
            // page is the upload page; the fragment on that side handles "clear_task".
            if (mViewPagePos == 0 && !getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
                intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
            } else {
                intent = new Intent(TaskDefine.UPLOAD_HELPER);
            }
            intent.putExtra("package", getPackageName());
            intent.putExtra(TaskDefine.ACTION, "clear_task");
            sendBroadcast(intent);
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_clear_task, menu);
        // Kept so onPrepareOptionsMenu can toggle it.
        mMenuClearTask = menu.findItem(R.id.menu_clear_task);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The upload-only package just finishes. Others save the current page, show the clear item
        // and send NAVIGATION_BACK to the visible page's helper, whose fragment either leaves its
        // detail list or finishes this activity.
        if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
            finish();
        } else {
            pref.edit().putInt("FinalCurrentItem", mViewPager.getCurrentItem()).apply();
            setShowMenuClear(true);
            Intent intent;
            if (mViewPager.getCurrentItem() == 0) {
                intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
            } else {
                intent = new Intent(TaskDefine.UPLOAD_HELPER);
            }
            intent.putExtra("package", getPackageName());
            intent.putExtra(TaskDefine.ACTION, TaskDefine.NAVIGATION_BACK);
            sendBroadcast(intent);
        }
    }

    private void setReceiver() {
        IntentFilter filter = new IntentFilter("title_update");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String title = intent.getStringExtra("title");
                // A missing isDownload extra defaults to true, meaning the download page.
                boolean isDownloadTask = intent.getBooleanExtra("isDownload", true);
                int taskTotal = intent.getIntExtra("total", 0);
                int taskComplete = intent.getIntExtra("complete", 0);
                // A broadcast without a title resets the toolbar; with one, the title changes only
                // when the matching page is visible. For example, title "Album" with complete 3
                // and total 5 gives "Album (3/5)", the file separator supplying the slash.
                if (title == null) {
                    toolbar.setTitle(getString(R.string.TASKS));
                } else {
                    if (isDownloadTask) {
                        if (mViewPager.getCurrentItem() == 0) {
                            toolbar.setTitle(title + " (" + taskComplete + File.separator + taskTotal + ")");
                        }
                    } else {
                        if (mViewPager.getCurrentItem() == 1) {
                            toolbar.setTitle(title + " (" + taskComplete + File.separator + taskTotal + ")");
                        }
                    }
                }
            }
        };
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so the error is caught and
        // logged.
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
        // Asks the newly shown page's fragment to refresh the title and the clear-menu state.
        mViewPagePos = position;
        if (position == 0) {
            Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
            intent.putExtra(TaskDefine.ACTION, "update_task_title");
            intent.putExtra("package", getPackageName());
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(TaskDefine.UPLOAD_HELPER);
            intent.putExtra(TaskDefine.ACTION, "update_task_title");
            intent.putExtra("package", getPackageName());
            sendBroadcast(intent);
        }
    }

    private class TaskViewPagerAdapter extends FragmentPagerAdapter {
        Context context;
        final int POS_DOWNLOAD = 0;
        final int POS_UPLOAD = 1;
        /**
         * Maps positions to live fragments; filled in instantiateItem, cleared in destroyItem and
         * read by getRegisteredFragment.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public TaskViewPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            // These three package names show only one page.
            if(TaskUIContainer.this.getPackageName().equalsIgnoreCase("aimusics.main")
               || TaskUIContainer.this.getPackageName().equalsIgnoreCase("com.velveza.aimusics")
               || TaskUIContainer.this.getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
                return 1;
            }else{
                return 2;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }


        @Override
        public Fragment getItem(int position) {
            Fragment result;
            // The upload-only package uses the upload fragment at its only position; any position
            // above 1 gives null.
            if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
                result = new FragmentUploadTask();
            } else {
                switch (position) {
                    case POS_DOWNLOAD:
                        result = new FragmentDownloadTask();
                        break;
                    case POS_UPLOAD:
                        result = new FragmentUploadTask();
                        break;
                    default:
                        result = null;
                }
            }
            return result;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String result;
            // Titles follow the same mapping as getItem, with DOWNLOAD as the fallback.
            if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
                result = getString(R.string.UPLOAD);
            } else {
                switch (position) {
                    case POS_DOWNLOAD:
                        result = getString(R.string.DOWNLOAD);
                        break;
                    case POS_UPLOAD:
                        result = getString(R.string.UPLOAD);
                        break;
                    default:
                        result = getString(R.string.DOWNLOAD);
                }
            }
            return result;
        }
    }

    public void setShowMenuClear(boolean showMenuClear) {
        this.showMenuClear = showMenuClear;
        // invalidateOptionsMenu leads to onPrepareOptionsMenu, which applies the flag.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Relies on onCreateOptionsMenu having set mMenuClearTask first.
        mMenuClearTask.setVisible(showMenuClear);
        return true;
    }
}

/*
 * Base fragment for the search screen's photo views. It builds the same helpers as the main-screen
 * base: image options sized to one grid cell, alerts, database, and rotate and rename utilities.
 * It registers itself with SearchActivity as both the general communicator and the keyword
 * communicator. Unlike FragmentRoot, it stores the context before init runs. Selection flags are
 * static and shared across instances of this class and its subclasses, separately from
 * FragmentRoot's copies. Subclasses must bind the floating action button fields before they call
 * the fab methods.
 */
package com.velveza.aifoto.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velveza.aifoto.R;
import com.velveza.aifoto.SearchActivity;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.aifoto.interfaces.ActivityFragmentInterface;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.aifoto.utilities.UtilImageRename;
import com.velveza.aifoto.utilities.UtilImageRotate;
import com.velveza.ui.login.AlertMessageController;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.CustomFloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FragmentRootSearch extends FragmentRootParent
        implements ActivityFragmentInterface.FragmentCommunicator,
        ActivityFragmentInterface.FragmentCommunicatorKeyword {

    protected Context mContext;
    protected LocalTool mLocalTool;
    protected ActivityFragmentInterface.ActivityCommunicator mActivityCommunicator;
    UITool.AnimateFirstDisplayListener mAnimateFirstDisplayListener;
    ImageLoader mImageLoader;
    DisplayImageOptions mDisplayImageOptions;
    protected DBHelper mDBHelper;
    protected AlertMessageController mAlertMessageController;

    protected CustomFloatingActionButton fab_take_photo;
    protected CustomFloatingActionButton fab_action1, fab_action2, fab_action3;
    protected CustomFloatingActionButton fab_cancel;

    /**
     * Static selection state for every search fragment. setCheckMode also clears mCheckAll.
     */
    public static boolean mCheckMode = false;
    public static boolean mSingleChoiceMode = false;
    public static boolean mCheckAll = false;
    public static int mMenuActionType;
    /**
     * Recreated empty in init each time the view is created.
     */
    protected ArrayList<String> mActionPathQueue;

    protected UtilImageRotate mUtilImageRotate;
    protected UtilImageRename mUtilImageRename;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        // Without an attached activity, message code 28 is sent and no view is built.
        if (context == null) {
            sendMsgToActivity(28);
            return null;
        }
        // Stored before init so that later code in the subclasses can use it. init itself still
        // calls getActivity().
        mContext = context;
        init();
        // The host must be a SearchActivity that implements ActivityCommunicator, or the casts
        // throw ClassCastException. It receives this fragment for both keyword strings and general
        // messages.
        mActivityCommunicator = (ActivityFragmentInterface.ActivityCommunicator) mContext;
        ((SearchActivity) mContext).mFragmentCommunicatorKeyword = this;
        ((SearchActivity) mContext).mFragmentCommunicator = this;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void init() {
        mLocalTool = LocalTool.getInstance(getActivity());

        /* init image loader & options */
        mImageLoader = ImageLoader.getInstance();
        // Square image options with sides of screen width / column count. For example, a 1920 px
        // landscape tablet of 9.5 inches gets 5 columns, so each cell is 384 px.
        mDisplayImageOptions = UITool.setBitmapOptions(getPhotoLayoutWidth(),
                getPhotoLayoutWidth(), true, true,
                R.drawable.status_failed, R.drawable.status_failed, R.drawable.status_loading);
        mAnimateFirstDisplayListener = new UITool.AnimateFirstDisplayListener();
        mAlertMessageController = new AlertMessageController(getActivity());
        mDBHelper = new DBHelper(getActivity());

        mUtilImageRotate = new UtilImageRotate(getActivity());
        mUtilImageRename = UtilImageRename.getInstance(getActivity());
        mActionPathQueue = new ArrayList<>();
    }

    /**
     * Switching check mode always resets check-all, which also sends a broadcast.
     */
    protected void setCheckMode(boolean isCheckMode) {
        mCheckMode = isCheckMode;
        setCheckAll(false);
    }

    protected void setSingleChoiceMode(boolean isSingleChoiceMode) {
        mSingleChoiceMode = isSingleChoiceMode;
    }

    /**
     * Only the action name travels in the intent, so listeners have to read the static mCheckAll
     * field for the value.
     */
    protected void setCheckAll(boolean isCheckAll) {
        mCheckAll = isCheckAll;
        Intent intent = new Intent("action_filter");
        intent.putExtra("action", BroadcastType.ACTION.check_all.name());
        getActivity().sendBroadcast(intent);
    }

    /**
     * Column count with strict thresholds: portrait gives 5, 4 or 3 above 10, 9 or 6 inches, and 2
     * otherwise. Landscape gives 6, 5 or 4, and 3 otherwise. An equal height and width counts as
     * landscape.
     */
    protected int getPhotoLines() {
        int screenHeight = UITool.getScreenHeight(getActivity());
        int screenWidth = UITool.getScreenWidth(getActivity());
        double inch = UITool.getDeviceInch(getActivity());
        int lines = 2;
        if (screenHeight > screenWidth) {
            //portrait
            if (inch > 10) {
                lines = 5;
            } else if (inch > 9) {
                lines = 4;
            } else if (inch > 6) {
                lines = 3;
            }
        } else {
            //landscape
            if (inch > 10) {
                lines = 6;
            } else if (inch > 9) {
                lines = 5;
            } else if (inch > 6) {
                lines = 4;
            } else {
                lines = 3;
            }
        }
        return lines;
    }

    protected int getPhotoLayoutWidth() {
        int screenWidth = UITool.getScreenWidth(getActivity());
        // Integer division, so a 1080 px width with 3 columns yields 360 px.
        return screenWidth / getPhotoLines();
    }

    protected void setTextMarquee(TextView textView) {
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // Repeats the marquee forever. It scrolls only once the view is selected.
        textView.setMarqueeRepeatLimit(-1);
        textView.setSingleLine();
        textView.setSelected(true);
    }

    /**
     * Empty default handlers for ints, keyword strings and ItemFile objects. Subclasses override
     * the ones they need.
     */
    @Override
    public void passDataToFragment(int msg) {

    }

    @Override
    public void passDataToFragment(String msg) {

    }

    @Override
    public void passDataToFragment(ItemFile msg) {

    }

    /**
     * Depends on mActivityCommunicator, which onCreateView sets.
     */
    protected void sendMsgToActivity(int msg) {
        mActivityCommunicator.passDataToActivity(msg);
    }

    /**
     * Types 16 and 17 get no icon assignment, so action1 keeps its previous icon. The visibility
     * switch and the show/hide switch below must list the same cases.
     */
    protected void setFabActionType(int type) {
        switch (type) {
            case 1:
            case 20:
                fab_action1.setIcon(R.drawable.fab_download);
                break;
            case 2:
            case 19:
                fab_action1.setIcon(R.drawable.fab_upload);
                break;
            case 3:
                fab_action1.setIcon(R.drawable.fab_copy);
                break;
            case 4:
                fab_action1.setIcon(R.drawable.fab_move);
                break;
            case 6:
                fab_action1.setIcon(R.drawable.fab_share);
                break;
            case 10:
                fab_action1.setIcon(R.drawable.fab_delete);
                break;
            case 11:
                fab_action1.setIcon(R.drawable.ab_edit);
                break;
            case 12:
                fab_action1.setIcon(R.drawable.fab_edit);
                break;
            case 14:
                fab_action1.setIcon(R.drawable.fab_rename);
                break;
            case 22:
                fab_action1.setIcon(R.drawable.fab_setcover);
                break;
        }

        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 10:
            case 11:
            case 12:
            case 14:
            case 16:
            case 17:
            case 19:
            case 20:
            case 22:
                fab_take_photo.setVisibility(View.GONE);
                fab_action1.setVisibility(View.VISIBLE);
                fab_action2.setVisibility(View.GONE);
                fab_action3.setVisibility(View.GONE);
                fab_cancel.setVisibility(View.VISIBLE);
                fab_cancel.setIcon(R.drawable.fab_cancel);
                break;
            // Type 5 is the rotate mode: action1, action2 and action3 carry the 270, 180 and 90
            // rotate icons, alongside cancel.
            case 5:
                fab_take_photo.setVisibility(View.GONE);
                fab_action1.setVisibility(View.VISIBLE);
                fab_action2.setVisibility(View.VISIBLE);
                fab_action3.setVisibility(View.VISIBLE);
                fab_cancel.setVisibility(View.VISIBLE);

                fab_action1.setIcon(R.drawable.fab_rotate270);
                fab_action2.setVisibility(View.VISIBLE);
                fab_action2.setIcon(R.drawable.fab_rotate180);
                fab_action3.setVisibility(View.VISIBLE);
                fab_action3.setIcon(R.drawable.fab_rotate90);
                fab_cancel.setVisibility(View.VISIBLE);
                fab_cancel.setIcon(R.drawable.fab_cancel);

                break;
            // Any type not listed falls back to the take-photo button alone.
            default:
                fab_take_photo.setVisibility(View.VISIBLE);
                fab_action1.setVisibility(View.GONE);
                fab_action2.setVisibility(View.GONE);
                fab_action3.setVisibility(View.GONE);
                fab_cancel.setVisibility(View.GONE);
        }

        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 10:
            case 11:
            case 12:
            case 14:
            case 16:
            case 17:
            case 19:
            case 20:
            case 22:
                fab_take_photo.hide();
                fab_action1.show();
                fab_action2.hide();
                fab_action3.hide();
                fab_cancel.show();
                break;
            case 5:
                fab_take_photo.hide();
                fab_action1.show();
                fab_action2.show();
                fab_action3.show();
                fab_cancel.show();
                break;
            default:
                fab_take_photo.show();
                fab_action1.hide();
                fab_action2.hide();
                fab_action3.hide();
                fab_cancel.hide();
        }
    }

    /**
     * Ids other than cancel are left for subclasses. Cancel broadcasts a go-back navigation.
     */
    protected void fabAction(int rid) {
        if (rid == R.id.fab_cancel) {
            Intent intent = new Intent("aifoto_navigate");
            intent.putExtra("action", BroadcastType.ACTION.go_back.name());
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Hiding is immediate. Showing is posted to mRootHandler and reveals all five buttons.
     */
    protected void showHideFab(boolean isHiding) {
        if (isHiding == true) {
            hideFab();
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    fab_take_photo.show();
                    fab_action1.show();
                    fab_action2.show();
                    fab_action3.show();
                    fab_cancel.show();
                }
            };
            if (mRootHandler == null) {
                // The no-argument Handler uses the current thread's Looper, so the first show call
                // needs a looper thread.
                mRootHandler = new Handler();
            } else {
                mRootHandler.removeCallbacks(runnable);
            }
            mRootHandler.post(runnable);
        }
    }

    /**
     * Hides all five buttons regardless of the action type.
     */
    private void hideFab() {
        fab_take_photo.hide();
        fab_action1.hide();
        fab_action2.hide();
        fab_action3.hide();
        fab_cancel.hide();
    }
}

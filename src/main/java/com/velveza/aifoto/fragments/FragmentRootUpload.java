/*
 * Base fragment for the upload screen. On view creation it builds its helpers (local tool, image
 * loader options, database helper, alert controller, an empty path queue) and registers itself
 * with the hosting UploadActivity. Values go to the activity through sendMsgToActivity and come
 * back through passDataToFragment. Check mode, single-choice mode and check-all live in static
 * fields shared by every instance. Grid cell width is the screen width divided by a column count
 * chosen from orientation and screen size; that width also sizes the loaded bitmaps. An action
 * type decides which floating action buttons appear.
 */
package com.velveza.aifoto.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velveza.aifoto.R;
import com.velveza.aifoto.UploadActivity;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.database.DBHelper;
import com.velveza.aifoto.interfaces.ActivityFragmentInterface;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.ui.login.AlertMessageController;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.CustomFloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FragmentRootUpload extends FragmentRootParent implements ActivityFragmentInterface.FragmentCommunicatorUpload {
    /**
     * Static, so the selection state is shared across all instances of this class and its
     * subclasses, and it outlives any single fragment view.
     */
    public static boolean mCheckMode = false;
    public static boolean mSingleChoiceMode = false;
    public static boolean mCheckAll = false;
    public static int mMenuActionType;
    protected ActivityFragmentInterface.ActivityCommunicator mActivityCommunicator;
    protected AlertMessageController mAlertMessageController;
    protected DBHelper mDBHelper;
    protected ArrayList<String> mActionPathQueue;
    protected LocalTool mLocalTool;
    UITool.AnimateFirstDisplayListener mAnimateFirstDisplayListener;
    ImageLoader mImageLoader;
    DisplayImageOptions mDisplayImageOptions;
    protected CustomFloatingActionButton fab_take_photo;
    protected CustomFloatingActionButton fab_action1;
    protected CustomFloatingActionButton fab_action2;
    protected CustomFloatingActionButton fab_action3;
    protected CustomFloatingActionButton fab_cancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no host activity, nothing is initialised and no view is returned.
        if (getActivity() == null) {
            sendMsgToActivity(28);
            return null;
        } else {
            // init must run with an attached activity because every helper it builds takes
            // getActivity().
            init();
            // The host must implement ActivityCommunicator and be an UploadActivity; otherwise
            // these casts throw ClassCastException.
            mActivityCommunicator = (ActivityFragmentInterface.ActivityCommunicator) getActivity();
            ((UploadActivity) getActivity()).mFragmentCommunicatorUpload = this;
            return super.onCreateView(inflater, container, savedInstanceState);

        }
    }

    protected void init() {
        mLocalTool = LocalTool.getInstance(getActivity());
        mImageLoader = ImageLoader.getInstance();
        // Bitmaps are requested square, one grid cell wide and one cell high.
        mDisplayImageOptions = UITool.setBitmapOptions(getPhotoLayoutWidth(), getPhotoLayoutWidth(), true, true, R.drawable.status_unknown_press, R.drawable.status_unknown_press, R.drawable.status_loading);
        mAnimateFirstDisplayListener = new UITool.AnimateFirstDisplayListener();
        mAlertMessageController = new AlertMessageController(getActivity());
        mDBHelper = new DBHelper(getActivity());
        mActionPathQueue = new ArrayList<String>();
    }


    /**
     * Empty here; subclasses override it to react to values the activity pushes.
     */
    @Override
    public void passDataToFragment(int value) {

    }

    protected void sendMsgToActivity(int value) {
        mActivityCommunicator.passDataToActivity(value);
    }

    /**
     * Switching check mode on or off always clears check-all, which also sends the check_all
     * broadcast.
     */
    protected void setCheckMode(boolean status) {
        mCheckMode = status;
        setCheckAll(false);
    }

    protected void setSingleChoiceMode(boolean status) {
        mSingleChoiceMode = status;
    }

    /**
     * The broadcast carries only the action name, not the new value, so receivers must read
     * mCheckAll themselves. It needs an attached activity.
     */
    protected void setCheckAll(boolean status) {
        mCheckAll = status;
        Intent intent = new Intent("action_filter");
        intent.putExtra("action", BroadcastType.ACTION.check_all.name());
        getActivity().sendBroadcast(intent);
    }

    /**
     * Column count is 2 to 5 in portrait and 3 to 6 in landscape, with landscape one higher for
     * the same size. For example, a 10.1 inch device in landscape gives 6 and a 5 inch phone in
     * portrait gives 2. The bounds are exclusive, so exactly 10 inches takes the over-9 branch.
     */
    protected int getPhotoLines() {
        int screenH = UITool.getScreenHeight(getActivity());
        int screenW = UITool.getScreenWidth(getActivity());
        double deviceInch = UITool.getDeviceInch(getActivity());
        int lines = 3;
        // A square screen, where height equals width, falls into the landscape branch.
        if (screenH > screenW) {
            //縱向
            if (deviceInch > 10) {
                lines = 5;
            } else if (deviceInch > 9) {
                lines = 4;
            } else if (deviceInch > 6) {
                lines = 3;
            } else {
                lines = 2;
            }
        } else {
            //橫向
            if (deviceInch > 10) {
                lines = 6;
            } else if (deviceInch > 9) {
                lines = 5;
            } else if (deviceInch > 6) {
                lines = 4;
            } else {
                lines = 3;
            }
        }

        return lines;
    }

    /**
     * Integer division drops the remainder. For example, 1080 px wide with 3 columns gives 360 px
     * per cell.
     */
    protected int getPhotoLayoutWidth() {
        return UITool.getScreenWidth(getActivity()) / getPhotoLines();
    }

    protected void setTextMarquee(TextView textView) {
        // A repeat limit of -1 scrolls forever, and the marquee only runs while the view is
        // selected, hence setSelected(true).
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMarqueeRepeatLimit(-1);
        textView.setSingleLine();
        textView.setSelected(true);
    }

    /**
     * Types 2 and 19 show only fab_action1, with the upload icon, and cancel. Any other type shows
     * only the take-photo button. Visibility is set first, then show or hide is called on each
     * button.
     */
    protected void setFabActionType(int type) {
        //For fab_action1 icon
        switch (type) {
            // The icon changes only for these types; for other types fab_action1 keeps its current
            // icon.
            case 2:
            case 19:
                fab_action1.setIcon(R.drawable.fab_upload);
                break;
            default:
                break;
        }

        //For visibility
        switch (type) {
            case 2:
            case 19:
                fab_take_photo.setVisibility(View.GONE);
                fab_action1.setVisibility(View.VISIBLE);
                fab_action2.setVisibility(View.GONE);
                fab_action3.setVisibility(View.GONE);
                fab_cancel.setVisibility(View.VISIBLE);
                fab_cancel.setIcon(R.drawable.fab_cancel);
                break;
            default:
                fab_take_photo.setVisibility(View.VISIBLE);
                fab_action1.setVisibility(View.GONE);
                fab_action2.setVisibility(View.GONE);
                fab_action3.setVisibility(View.GONE);
                fab_cancel.setVisibility(View.GONE);
                break;
        }

        //For shown or hidden
        switch (type) {
            case 2:
            case 19:
                fab_take_photo.hide();
                fab_action1.show();
                fab_action2.hide();
                fab_action3.hide();
                fab_cancel.show();
                break;
            default:
                fab_take_photo.show();
                fab_action1.hide();
                fab_action2.hide();
                fab_action3.hide();
                fab_cancel.hide();
                break;
        }
    }

    /**
     * Only the cancel button is handled here, and it closes the host activity.
     */
    protected void fabAction(int Id) {
        int id = Id;
        if (id == R.id.fab_cancel) {
            getActivity().finish();
        }
    }

    protected void showHideFab(boolean hidden) {
        // Hiding happens at once, while showing all five buttons is posted to the handler and runs
        // on a later pass of the message loop.
        if (hidden) {
            hideFab();
        } else {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // show the FAB buttons
                    fab_take_photo.show();
                    fab_action1.show();
                    fab_action2.show();
                    fab_action3.show();
                    fab_cancel.show();
                }
            };
            // mRootHandler is inherited and is created lazily on the first show.
            if (mRootHandler == null) {
                mRootHandler = new Handler();
            } else {
                mRootHandler.removeCallbacks(run);
            }
            mRootHandler.post(run);
        }
    }

    private void hideFab() {
        fab_take_photo.hide();
        fab_action1.hide();
        fab_action2.hide();
        fab_action3.hide();
        fab_cancel.hide();
    }
}

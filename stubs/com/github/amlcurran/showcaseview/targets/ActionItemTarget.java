package com.github.amlcurran.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/** Stand-in for ShowcaseView's ActionItemTarget (the app uses a private fork): the action bar item with that id. */
public class ActionItemTarget implements Target {
    private final Activity mActivity;
    private final int mItemId;

    public ActionItemTarget(Activity activity, int itemId) {
        mActivity = activity;
        mItemId = itemId;
    }

    @Override
    public Point getPoint() {
        View item = mActivity.findViewById(mItemId);
        return item == null ? NONE.getPoint() : new ViewTarget(item).getPoint();
    }
}

package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

/** Stand-in for ShowcaseView's ViewTarget (the app uses a private fork): the centre of a view. */
public class ViewTarget implements Target {
    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        return new Point(location[0] + mView.getWidth() / 2, location[1] + mView.getHeight() / 2);
    }
}

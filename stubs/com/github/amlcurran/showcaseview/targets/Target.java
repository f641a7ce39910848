package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

/** Stand-in for ShowcaseView's Target (the app uses a private fork): the point, in window coordinates, to showcase. */
public interface Target {
    Target NONE = new Target() {
        @Override
        public Point getPoint() {
            return new Point(1000000, 1000000);
        }
    };

    Point getPoint();
}

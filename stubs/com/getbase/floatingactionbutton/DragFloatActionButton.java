package com.getbase.floatingactionbutton;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Stand-in for the fork's DragFloatActionButton (not in getbase 1.10.1): the real getbase
 * FloatingActionButton that the user can drag around the screen, kept inside the screen below the
 * toolbar (setupParam) and snapped to the nearer side edge when let go; a touch without a drag clicks.
 */
public class DragFloatActionButton extends FloatingActionButton {
    private int mScreenWidth, mScreenHeight, mToolbarHeight;
    private float mDownRawX, mDownRawY, mDownX, mDownY;
    private boolean mDragging;

    public DragFloatActionButton(Context context) {
        super(context);
    }

    public void setupParam(int screenWidth, int screenHeight, int toolbarHeight) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mToolbarHeight = toolbarHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownX = getX();
                mDownY = getY();
                mDragging = false;
                setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX, dy = event.getRawY() - mDownRawY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!mDragging && dx * dx + dy * dy > slop * slop) {
                    mDragging = true;
                    setPressed(false);
                }
                if (mDragging) {
                    setX(Math.max(0, Math.min(mDownX + dx, mScreenWidth - getWidth())));
                    setY(Math.max(mToolbarHeight, Math.min(mDownY + dy, mScreenHeight - getHeight())));
                }
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (mDragging) {
                    float edge = getX() + getWidth() / 2f < mScreenWidth / 2f ? 0 : mScreenWidth - getWidth();
                    animate().x(edge).setDuration(200).start();
                } else {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                return true;
        }
        return super.onTouchEvent(event);
    }
}

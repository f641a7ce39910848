/*
 * A Gallery whose fling moves a single item instead of sliding freely. Each fling first broadcasts
 * a "fullscreen_filter" intent with action 2 through the stored Context. A fling that comes more
 * than 500 ms after the previous one is turned into a left or right D-pad key press. Vertical
 * scroll distance is always dropped.
 */
package com.velveza.aifoto.utilities;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class CustomGallery extends Gallery {
  long lastScroll;
  private String TAG = CustomGallery.class.getName();
  private GestureDetector mGestureDetector;
  Context context;

  public CustomGallery(Context context) {
    super(context);
    this.context = context;
  }

  public CustomGallery(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  /**
   * True when the gesture ended to the right of where it started, which onFling maps to
   * KEYCODE_DPAD_LEFT.
   */
  private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
    return e2.getX() > e1.getX();
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    // Passing 0 for distanceY discards any vertical movement, so only horizontal scrolling reaches
    // the Gallery.
    return super.onScroll(e1, e2, distanceX, 0);
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    Intent intent = new Intent("fullscreen_filter");
    intent.putExtra("action", 2);
    context.sendBroadcast(intent);

    // lastScroll is updated in both branches, so each quick fling restarts the 500 ms window; with
    // lastScroll starting at 0, flings at 1000, 1300, 1700 and 2300 ms step, fling normally, fling
    // normally, then step.
    long thisScroll = System.currentTimeMillis();
    if (thisScroll - lastScroll > 500) {
      lastScroll = thisScroll;
      int keyCode;
      if (isScrollingLeft(e1, e2)) {
        keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
      } else {
        keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
      }
      // A null KeyEvent is passed, so only the key code drives the Gallery's selection change.
      onKeyDown(keyCode, null);
      return true;
    } else {
      lastScroll = thisScroll;
      return super.onFling(e1, e2, velocityX, velocityY);
    }
  }
}

/*
 * Wraps ViewPager touch handling so that an IllegalArgumentException thrown by the superclass
 * during a touch event is printed and treated as an unhandled event instead of propagating out of
 * the view.
 */
package com.velveza.ui.hacks;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that swallows the IllegalArgumentException which touch handling
 * may throw while swiping.
 */
public class VelvezaViewPager  extends ViewPager
{
    public VelvezaViewPager(Context context)
    {
        super(context);
    }

    public VelvezaViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        try
        {
            return super.onTouchEvent(ev);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        // This line is reached only after the exception has been caught, and false tells the
        // caller the event was not consumed.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        try
        {
            return super.onInterceptTouchEvent(ev);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        return false;
    }
}

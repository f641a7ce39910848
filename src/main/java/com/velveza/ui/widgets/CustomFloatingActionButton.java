/*
 * Keeps its own reference to the last icon given through setIcon or setIconDrawable so
 * getIconDrawable can return it. show() animates the scale to 1, and hide() animates it to 0 and
 * sets the view to GONE when the shrink ends.
 */
package com.velveza.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.getbase.floatingactionbutton.FloatingActionButton;

/** The getbase FAB with its icon drawable readable from outside and a scale animation to show and hide it. */
public class CustomFloatingActionButton extends FloatingActionButton {

	private static final int ANIMATION_DURATION = 200;
	private Drawable mIconDrawable;

	public CustomFloatingActionButton(Context context) {
		super(context);
	}

	public CustomFloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomFloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setIcon(int icon) {
		// Routed through setIconDrawable so icons given as resource ids are remembered too.
		setIconDrawable(getResources().getDrawable(icon));
	}

	@Override
	public void setIconDrawable(Drawable iconDrawable) {
		mIconDrawable = iconDrawable;
		super.setIconDrawable(iconDrawable);
	}

	public Drawable getIconDrawable() {
		return mIconDrawable;
	}

	public void show() {
		// A hidden button is set to scale 0 first so it grows from nothing. A visible one grows
		// from whatever scale it already has.
		if (getVisibility() != VISIBLE) {
			setScaleX(0);
			setScaleY(0);
			setVisibility(VISIBLE);
		}
		animate().scaleX(1).scaleY(1).setDuration(ANIMATION_DURATION);
	}

	public void hide() {
		animate().scaleX(0).scaleY(0).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
			public void run() {
				setVisibility(GONE);
			}
		});
	}
}

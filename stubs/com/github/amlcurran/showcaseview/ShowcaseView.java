package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * Stand-in for ShowcaseView 5 as the app's private fork had it (scale multiplier, manual text position):
 * dims the activity except a circle around the target, with a title, a text and a button that hides it
 * (or runs the caller's click listener).
 */
public class ShowcaseView extends RelativeLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout mTextLayout;
    private final TextView mTitle, mText;
    private final Button mButton;
    private final float mRadius;
    private Target mTarget = Target.NONE;
    private float mScaleMultiplier = 1f;
    private boolean mManualPosition;
    private int mY;

    private final OnClickListener mHideOnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hide();
        }
    };

    ShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        mPaint.setColor(0xB3000000);
        mRadius = dp(94);
        mTextLayout = new LinearLayout(context);
        mTextLayout.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mText = new TextView(context);
        mTextLayout.setPadding(dp(24), 0, dp(24), 0);
        mTextLayout.addView(mTitle);
        mTextLayout.addView(mText);
        setTextColor(0xFFFFFFFF);
        addView(mTextLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mButton = new Button(context);
        mButton.setOnClickListener(mHideOnClick);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(ALIGN_PARENT_RIGHT);
        buttonParams.setMargins(dp(12), dp(12), dp(12), dp(12));
        addView(mButton, buttonParams);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void setTextColor(int color) {
        mTitle.setTextColor(color);
        mText.setTextColor(color);
    }

    /** The showcase point in this view's coordinates. */
    private Point showcasePoint() {
        Point point = mTarget.getPoint();
        int[] self = new int[2];
        getLocationInWindow(self);
        return new Point(point.x - self[0], point.y - self[1]);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int top;
        if (mManualPosition) {
            top = mY;
        } else {
            Point p = showcasePoint();
            float radius = mRadius * mScaleMultiplier;
            int height = b - t, textHeight = mTextLayout.getHeight();
            if (p.y > height) top = (height - textHeight) / 2;
            else if (p.y < height / 2) top = (int) (p.y + radius);
            else top = (int) (p.y - radius) - textHeight;
        }
        mTextLayout.offsetTopAndBottom(top - mTextLayout.getTop());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Point p = showcasePoint();
        Path path = new Path();
        path.setFillType(Path.FillType.INVERSE_WINDING);
        path.addCircle(p.x, p.y, mRadius * mScaleMultiplier, Path.Direction.CW);
        canvas.drawPath(path, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setShowcase(Target target, boolean animate) {
        mTarget = target;
        if (animate) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(300).start();
        }
        requestLayout();
        invalidate();
    }

    public void setScaleMultiplier(float scaleMultiplier) {
        mScaleMultiplier = scaleMultiplier;
        invalidate();
    }

    public void setContentTitle(String title) {
        mTitle.setText(title);
    }

    public void setContentText(String text) {
        mText.setText(text);
    }

    public void setButtonText(String text) {
        mButton.setText(text);
    }

    public void overrideButtonClick(OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    public void hide() {
        animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (getParent() != null) ((ViewGroup) getParent()).removeView(ShowcaseView.this);
            }
        }).start();
    }

    public static class Builder {
        private final Activity activity;
        private final ShowcaseView showcaseView;

        public Builder(Activity activity) {
            this.activity = activity;
            showcaseView = new ShowcaseView(activity);
        }

        public Builder setContentTitle(String title) {
            showcaseView.setContentTitle(title);
            return this;
        }

        public Builder setContentText(String text) {
            showcaseView.setContentText(text);
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            showcaseView.mButton.setOnClickListener(listener != null ? listener : showcaseView.mHideOnClick);
            return this;
        }

        public Builder setScaleMultiplier(float scaleMultiplier) {
            showcaseView.mScaleMultiplier = scaleMultiplier;
            return this;
        }

        public Builder setTarget(Target target) {
            showcaseView.mTarget = target;
            return this;
        }

        /** Takes the overlay colour (android:colorBackground) and text colour (android:textColor) from the style. */
        public Builder setStyle(int theme) {
            // ShowcaseView 5 reads its own sv_ style attributes here, such as sv_backgroundColor
            // and sv_titleTextAppearance. So a style written for it changes nothing in this stub
            // unless it also sets these two framework attributes.
            TypedArray a = activity.obtainStyledAttributes(theme,
                    new int[]{android.R.attr.colorBackground, android.R.attr.textColor});
            showcaseView.mPaint.setColor(a.getColor(0, showcaseView.mPaint.getColor()));
            showcaseView.setTextColor(a.getColor(1, 0xFFFFFFFF));
            a.recycle();
            return this;
        }

        public Builder hasManualPosition(boolean manualPosition) {
            showcaseView.mManualPosition = manualPosition;
            return this;
        }

        public Builder xPostion(int x) {
            showcaseView.mTextLayout.setPadding(x, 0, x, 0);
            return this;
        }

        public Builder yPostion(int y) {
            showcaseView.mY = y;
            return this;
        }

        public ShowcaseView build() {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return showcaseView;
        }
    }
}

/*
 * Dims the activity with a translucent mask that has a circular or rectangular hole over the
 * target, places the text card above or below that hole, and records the usage id on dismissal so
 * later show calls return early; the Builder only sets fields before show adds the view to the
 * decor view.
 */
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.prefs.PreferencesManager;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;

/**
 * Stand-in for iammert's MaterialIntroView (library not served): dims the activity except a hole
 * around the target view, shows an info card beside it, and is shown once per usage id.
 */
public class MaterialIntroView extends RelativeLayout {
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PreferencesManager mPreferencesManager;
    private final LinearLayout mInfoCard;
    private final ImageView mIcon;
    private final TextView mInfoText;
    private View mTargetView;
    private ShapeType mShapeType = ShapeType.CIRCLE;
    private Focus mFocusType = Focus.ALL;
    private FocusGravity mFocusGravity = FocusGravity.CENTER;
    private String mUsageId;
    private long mDelayMillis;
    private boolean mFadeAnimation, mDismissOnTouch, mPerformClick, mDotAnimation;

    public MaterialIntroView(Context context) {
        super(context);
        setWillNotDraw(false);
        setVisibility(INVISIBLE);
        mMaskPaint.setColor(0x70000000);
        mDotPaint.setColor(Color.WHITE);
        mPreferencesManager = new PreferencesManager(context);
        mInfoCard = new LinearLayout(context);
        mInfoCard.setBackgroundColor(Color.WHITE);
        mInfoCard.setPadding(dp(12), dp(12), dp(12), dp(12));
        mIcon = new ImageView(context);
        mIcon.setImageResource(android.R.drawable.ic_dialog_info);
        mIcon.setVisibility(GONE);
        mInfoText = new TextView(context);
        mInfoText.setTextColor(Color.BLACK);
        mInfoText.setPadding(dp(8), 0, 0, 0);
        mInfoCard.addView(mIcon);
        mInfoCard.addView(mInfoText);
        mInfoCard.setVisibility(GONE);
        addView(mInfoCard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** The target's bounds in this view's coordinates, narrowed to the focus gravity. */
    private RectF focusRect() {
        int[] target = new int[2], self = new int[2];
        mTargetView.getLocationInWindow(target);
        getLocationInWindow(self);
        float left = target[0] - self[0], top = target[1] - self[1];
        float w = mTargetView.getWidth(), h = mTargetView.getHeight();
        if (mFocusGravity == FocusGravity.LEFT) {
            w = Math.min(w, h);
        } else if (mFocusGravity == FocusGravity.RIGHT) {
            left += w - Math.min(w, h);
            w = Math.min(w, h);
        }
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTargetView == null) return;
        RectF r = focusRect();
        Path path = new Path();
        path.setFillType(Path.FillType.INVERSE_WINDING);
        if (mShapeType == ShapeType.CIRCLE) {
            float min = Math.min(r.width(), r.height()), max = Math.max(r.width(), r.height());
            float radius = mFocusType == Focus.MINIMUM ? min / 2 : mFocusType == Focus.ALL ? max / 2 : (min + max) / 4;
            path.addCircle(r.centerX(), r.centerY(), radius + dp(10), Path.Direction.CW);
        } else {
            path.addRect(r.left - dp(5), r.top - dp(5), r.right + dp(5), r.bottom + dp(5), Path.Direction.CW);
        }
        canvas.drawPath(path, mMaskPaint);
        // The library animates a pulsing dot over the target, while this stub draws a static white
        // dot.
        if (mDotAnimation) canvas.drawCircle(r.centerX(), r.centerY(), dp(8), mDotPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mPerformClick && mTargetView != null && focusRect().contains(event.getX(), event.getY())) {
                mTargetView.performClick();
            }
            if (mDismissOnTouch) dismiss();
        }
        return true;
    }

    public void show(Activity activity) {
        if (mPreferencesManager.isDisplayed(mUsageId)) return;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        postDelayed(new Runnable() {
            @Override
            public void run() {
                placeInfoCard();
                setVisibility(VISIBLE);
                if (mFadeAnimation) {
                    setAlpha(0f);
                    animate().alpha(1f).setDuration(300).start();
                }
            }
        }, mDelayMillis);
    }

    private void placeInfoCard() {
        if (mInfoText.getText().length() == 0 || mTargetView == null) return;
        RectF r = focusRect();
        LayoutParams params = (LayoutParams) mInfoCard.getLayoutParams();
        boolean below = r.centerY() < getHeight() / 2f;
        params.addRule(below ? ALIGN_PARENT_TOP : ALIGN_PARENT_BOTTOM);
        params.topMargin = below ? (int) r.bottom + dp(20) : 0;
        params.bottomMargin = below ? 0 : getHeight() - (int) r.top + dp(20);
        mInfoCard.setLayoutParams(params);
        mInfoCard.setVisibility(VISIBLE);
    }

    private void dismiss() {
        mPreferencesManager.setDisplayed(mUsageId);
        animate().alpha(0f).setDuration(mFadeAnimation ? 300 : 0).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (getParent() != null) ((ViewGroup) getParent()).removeView(MaterialIntroView.this);
            }
        }).start();
    }

    public static class Builder {
        private final MaterialIntroView materialIntroView;
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
            materialIntroView = new MaterialIntroView(activity);
        }

        public Builder enableDotAnimation(boolean enable) {
            materialIntroView.mDotAnimation = enable;
            return this;
        }

        public Builder enableIcon(boolean enable) {
            materialIntroView.mIcon.setVisibility(enable ? VISIBLE : GONE);
            return this;
        }

        public Builder setFocusGravity(FocusGravity focusGravity) {
            materialIntroView.mFocusGravity = focusGravity;
            return this;
        }

        public Builder setFocusType(Focus focusType) {
            materialIntroView.mFocusType = focusType;
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            materialIntroView.mDelayMillis = delayMillis;
            return this;
        }

        public Builder enableFadeAnimation(boolean enable) {
            materialIntroView.mFadeAnimation = enable;
            return this;
        }

        public Builder performClick(boolean performClick) {
            materialIntroView.mPerformClick = performClick;
            return this;
        }

        public Builder setInfoText(String infoText) {
            materialIntroView.mInfoText.setText(infoText);
            return this;
        }

        public Builder setShape(ShapeType shapeType) {
            materialIntroView.mShapeType = shapeType;
            return this;
        }

        public Builder setTarget(View view) {
            materialIntroView.mTargetView = view;
            return this;
        }

        public Builder setUsageId(String usageId) {
            materialIntroView.mUsageId = usageId;
            return this;
        }

        public Builder dismissOnTouch(boolean dismissOnTouch) {
            materialIntroView.mDismissOnTouch = dismissOnTouch;
            return this;
        }

        public MaterialIntroView build() {
            return materialIntroView;
        }

        public MaterialIntroView show() {
            materialIntroView.show(activity);
            return materialIntroView;
        }
    }
}

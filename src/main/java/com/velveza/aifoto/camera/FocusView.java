/*
 * Draws four white corner brackets at the corners of a rectangle. onDraw reads the four bounds of
 * the stored RectF and, at each corner, draws one horizontal and one vertical arm that point
 * inward.
 */
package com.velveza.aifoto.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.velveza.ui.utilities.UITool;

public class FocusView extends View {
    private static final String TAG = FocusView.class.getName();
    RectF rect;
    Context context;
    /**
     * The caller's RectF is kept by reference, so changing that object alters what the next onDraw
     * draws. Its coordinates are in this view's own canvas space.
     */
    public FocusView(Context context,RectF rect) {
        super(context);
        this.rect=rect;
        this.context=context;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        float LeftBound=rect.left;
        float RightBound=rect.right;
        float TopBound=rect.top;
        float BottomBound=rect.bottom;
        // Each arm is 10 dp converted to pixels. With left 100, top 50 and len 30, the top-left
        // corner gets a line from (100,50) to (130,50) and one from (100,50) to (100,80). The
        // right and bottom arms subtract len instead, so they also point inward.
        int len=UITool.convertDpToPixel(10,context);

        // corner brackets: horizontal strokes
        canvas.drawLine(LeftBound, TopBound, LeftBound+len, TopBound, paint);
        canvas.drawLine(LeftBound, BottomBound, LeftBound+len, BottomBound, paint);
        canvas.drawLine(RightBound, TopBound, RightBound-len, TopBound, paint);
        canvas.drawLine(RightBound, BottomBound, RightBound-len, BottomBound, paint);

        // corner brackets: vertical strokes
        canvas.drawLine(LeftBound, TopBound, LeftBound, TopBound+len, paint);
        canvas.drawLine(LeftBound, BottomBound, LeftBound, BottomBound-len, paint);
        canvas.drawLine(RightBound, TopBound, RightBound, TopBound+len, paint);
        canvas.drawLine(RightBound, BottomBound, RightBound, BottomBound-len, paint);
    }
}

/*
 * Draws a white three-by-three grid over the whole view: two vertical and two horizontal lines at
 * one and two thirds of its size.
 */
package com.velveza.aifoto.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class SquareView extends View {
    private static final String TAG = SquareView.class.getName();
    float width,height;
    public SquareView(Context context,float width,float height) {
        super(context);
        this.width=width;
        this.height=height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        float w,h;
        // The grid follows the view's laid-out size from getWidth and getHeight, not the width and
        // height passed to the constructor. A 900 by 1200 view gets lines at x 300 and 600 and at
        // y 400 and 800.
        w = getWidth();
        h = getHeight();
        // rule-of-thirds grid
        canvas.drawLine(w/3,0,w/3,h, paint);
        canvas.drawLine(w*2/3,0,w*2/3,h, paint);

        canvas.drawLine(0,h/3,w,h/3, paint);
        canvas.drawLine(0,h*2/3,w,h*2/3, paint);
    }
}

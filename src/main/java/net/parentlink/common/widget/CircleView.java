/*
 * Draws a circle as wide as the view's shorter side, centred in it, in a grey that setColor can
 * replace.
 */
package net.parentlink.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle of one colour.
 */
public class CircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF757575);
    }

    public void setColor(int color) {
        paint.setColor(color);
        // Forces onDraw to run again with the new colour.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In a 100×60 view the radius is 30, drawn at (50, 30).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}

// Stand-in for the GaugeView of io.sule's gauge library, which no registry serves: a plain dial
// that keeps the value given to setTargetValue and draws it with its number.
package io.sule.gaugelibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GaugeView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float targetValue;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetValue(float value) {
        targetValue = value;
        postInvalidate();
    }

    public float getTargetValue() {
        return targetValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()) - 8;
        RectF dial = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(dial, 135, 270, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 5);
        canvas.drawText(String.valueOf(targetValue), getWidth() / 2f, getHeight() / 2f, paint);
    }
}

// Stand-in for the signalv library's SignalView: draws five rising bars, the first `level` of
// them in the connected colour when connected, the rest (and all when not connected) grey.
package com.duangs.signalv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SignalView extends View {
    private static final int BARS = 5;
    private static final int CONNECTED_COLOR = 0xFF4CAF50;
    private static final int GREY = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean connected;
    private int level;

    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        invalidate();
    }

    /** Levels outside 0..5 (a long ping gives a negative one) are clamped. */
    public void setSignalLevel(int level) {
        this.level = Math.max(0, Math.min(BARS, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float bottom = getPaddingTop() + height;
        float barWidth = width / (BARS * 2 - 1);
        for (int i = 0; i < BARS; i++) {
            float left = getPaddingLeft() + i * 2 * barWidth;
            float top = bottom - height * (i + 1) / BARS;
            paint.setColor(connected && i < level ? CONNECTED_COLOR : GREY);
            canvas.drawRect(left, top, left + barWidth, bottom, paint);
        }
    }
}

package com.basel.ProgressStatusBar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the ProgressStatusBar library, which no registry serves: a thin bar over the top of
 * the activity's window that fills with the progress, with its percentage below it when asked.
 */
public class ProgressStatusBar extends View {
    private final Paint ballsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int progress;
    private boolean showText;

    public ProgressStatusBar(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setBackgroundColor(Color.WHITE);
    }

    public void setProgressTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setBallsColor(int color) {
        ballsPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress, boolean showText) {
        this.progress = progress;
        this.showText = showText;
        if (getParent() == null) {
            ViewGroup window = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
            window.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (20 * density), Gravity.TOP));
        }
        invalidate();
    }

    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * progress / 100f, 4 * density, ballsPaint);
        if (showText) {
            canvas.drawText(progress + "%", getWidth() / 2f, getHeight() - 3 * density, textPaint);
        }
    }
}

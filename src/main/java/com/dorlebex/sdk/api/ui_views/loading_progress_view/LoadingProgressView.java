/*
 * Draws a white 270-degree arc that turns 6 degrees per frame while running. startLoadingAnimation
 * shows the view and starts the redraw loop. stopLoadingAnimation hides it, and onDraw then stops
 * asking for new frames.
 */
package com.dorlebex.sdk.api.ui_views.loading_progress_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A turning arc shown while a page loads; hidden while stopped.
 */
public class LoadingProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean running;
    private float angle;

    public LoadingProgressView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // Hidden from the start until startLoadingAnimation is called.
        setVisibility(GONE);
    }

    public void startLoadingAnimation() {
        running = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void stopLoadingAnimation() {
        running = false;
        setVisibility(GONE);
    }

    /** The stroke is a tenth of the view's size. */
    public void setCircleWidthRelativeToSize(int size) {
        // E.g. a size of 80 gives an 8 px stroke; before this call the stroke keeps Paint's
        // default hairline width.
        paint.setStrokeWidth(size / 10f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the whole stroke inside the view; e.g. an 8 px stroke
        // on a 100 px view is drawn between 4 and 96.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        if (running) {
            // The modulo keeps the angle between 0 and 359, so one full turn takes 60 frames. Each
            // frame asks for the next only while running is true.
            angle = (angle + 6) % 360;
            postInvalidateOnAnimation();
        }
    }
}

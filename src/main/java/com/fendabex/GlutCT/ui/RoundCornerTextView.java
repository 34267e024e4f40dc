/*
 * Draws a text view over a filled, anti-aliased rounded rectangle whose stroke width, color and
 * corner radius come from the `MyCornerTextView` styled attributes. Every constructor chains to
 * the three-argument one, which reads those attributes and builds the shared `Paint`. `onDraw`
 * paints the rectangle first, then lets the text view draw its text on top. The setters change
 * only the radius or the paint used by later draws.
 */
package com.fendabex.GlutCT.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.fendabex.GlutCT.R;

public class RoundCornerTextView extends AppCompatTextView {
    private int strokeWidth = 1;
    private int backgroundColor = 0;
    private Paint paint;
    /**
     * These defaults are used when an attribute is absent, and they are treated as pixels, like
     * the values `getDimension` returns.
     */
    private int radius = 28;

    public RoundCornerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    public RoundCornerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerTextView(Context context) {
        this(context, null);
    }

    @Override
    public boolean removeCallbacks(Runnable action) {
        return super.removeCallbacks(action);
    }

    private void applyAttributes(Context context, AttributeSet attributeSet) {
        TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.MyCornerTextView);
        // The cast drops fractional pixels, e.g. 2.75 px becomes 2.
        strokeWidth = (int) ta.getDimension(R.styleable.MyCornerTextView_cornerStrokeWidth, strokeWidth);
        backgroundColor = ta.getColor(R.styleable.MyCornerTextView_cornerBackgroundColor, backgroundColor);
        radius = (int) ta.getDimension(R.styleable.MyCornerTextView_cornerRadius, radius);
        // The `TypedArray` is recycled only after all three values are read.
        ta.recycle();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(strokeWidth);
        // With `FILL_AND_STROKE`, the stroke widens the filled shape by half the stroke width
        // around the rectangle's edges.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(backgroundColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The size comes from the measured size, and the inset uses integer division. Example:
        // stroke 3 in a 200×80 view gives the rectangle (1, 1, 197, 77).
        RectF roundRect = new RectF(strokeWidth / 2, strokeWidth / 2, getMeasuredWidth() - strokeWidth, getMeasuredHeight() - strokeWidth);
        // The rectangle is drawn before `super.onDraw`, so the text appears above it.
        canvas.drawRoundRect(roundRect, radius, radius, paint);
        super.onDraw(canvas);
    }

    /**
     * Only stores the value, which takes effect on the next draw.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        paint.setColor(backgroundColor);
    }

    /**
     * This is an int overload, separate from `View.setAlpha(float)`, and sets the paint's alpha on
     * a 0–255 scale. A later `setBackgroundColor` replaces it with the alpha of the new color.
     */
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }
}

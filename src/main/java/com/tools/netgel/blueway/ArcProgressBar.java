/*
 * Draws a circular gauge for a progress value. One 270-degree arc is drawn as a faint track, and a
 * second arc over it fills in proportion to the progress, capped at 100. The number and a smaller
 * "%" are centred in the middle. Every setter stores its value and calls invalidate(), so onDraw
 * rebuilds everything from the current fields. The two Paint objects and the bounds rectangle are
 * reused on each draw rather than allocated there.
 */
package com.tools.netgel.blueway;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The main screen's gauge: an open arc that fills with the progress (0 to 100), with the number in
 * its middle followed by a "%" suffix.
 */
public class ArcProgressBar extends View {

    // The arc spans 270 degrees and leaves its gap at the bottom.
    private static final float ARC_ANGLE = 270f;
    /**
     * Canvas angles run clockwise from three o'clock, so 135 is the lower left. The sweep ends at
     * 135 + 270 = 405, which is 45 degrees at the lower right, and that leaves a 90-degree gap
     * centred at the bottom.
     */
    private static final float START_ANGLE = 135f;

    /**
     * The arc paint is shared by the track and the filled arc. Its stroke width, colour and alpha
     * are set again on every draw.
     */
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The text paint is resized twice on every draw, once for the number and once for the suffix.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The bounds are recomputed in onDraw from the current view size, so they follow layout
     * changes without a size callback.
     */
    private final RectF arcBounds = new RectF();
    private int progress = 0;
    private float strokeWidth;
    private float textSize;
    private float suffixTextSize;
    private int textColor = Color.WHITE;

    public ArcProgressBar(Context context) {
        this(context, null);
    }

    public ArcProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Default sizes are a 4dp stroke, 26sp digits and a 10sp suffix. Each can be replaced
        // later through its setter, which takes pixels.
        strokeWidth = MainActivity.dpToPx(context, 4f);
        textSize = spToPx(getResources(), 26f);
        suffixTextSize = spToPx(getResources(), 10f);
        arcPaint.setStyle(Paint.Style.STROKE);
        // Round caps give both ends of each arc a rounded tip. The caps reach past the sweep
        // angles by half the stroke width.
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Converts scale-independent pixels to pixels for the current screen and font scale.
     */
    public static float spToPx(Resources resources, float valueInSp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, valueInSp, resources.getDisplayMetrics());
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setSuffixTextSize(float suffixTextSize) {
        this.suffixTextSize = suffixTextSize;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the oval is inset by half the stroke to keep the
        // outer edge inside the view. For example, with a width of 200 and a stroke of 8, the oval
        // spans 4 to 196.
        float inset = strokeWidth / 2f;
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        arcPaint.setStrokeWidth(strokeWidth);

        // The unfilled track is the text colour at a quarter of its opacity.
        arcPaint.setColor(textColor);
        // The alpha is set after setColor because setColor also replaces the alpha. 64 out of 255
        // overrides whatever alpha the text colour had.
        arcPaint.setAlpha(64);
        canvas.drawArc(arcBounds, START_ANGLE, ARC_ANGLE, false, arcPaint);
        // Full opacity is restored before the filled arc, which would otherwise be as faint as the
        // track.
        arcPaint.setAlpha(255);
        // The sweep is 270 times progress over 100, so 50 gives 135 degrees. Any value above 100
        // is drawn as the full arc.
        canvas.drawArc(arcBounds, START_ANGLE, ARC_ANGLE * Math.min(progress, 100) / 100f, false, arcPaint);

        // The label uses the raw progress, so it can read above 100 while the arc stays full.
        String number = String.valueOf(progress);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        float numberWidth = textPaint.measureText(number);
        textPaint.setTextSize(suffixTextSize);
        // Both widths are measured first, each at its own size, so that the number and suffix
        // together are centred horizontally.
        float x = (getWidth() - numberWidth - textPaint.measureText("%")) / 2f;
        // Adding a third of the digit size lowers the baseline so the digits sit roughly at the
        // vertical middle. The suffix shares this baseline, which aligns the bottom of the "%"
        // with the digits.
        float baseline = getHeight() / 2f + textSize / 3f;
        // The suffix is drawn while the paint still holds the suffix size. The size is then
        // restored for the digits, so swapping these steps would draw both at the wrong size.
        canvas.drawText("%", x + numberWidth, baseline, textPaint);
        textPaint.setTextSize(textSize);
        canvas.drawText(number, x, baseline, textPaint);
    }
}

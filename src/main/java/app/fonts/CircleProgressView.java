/*
 * Draws a circular gauge: a background disc, a filled segment rising from the bottom to a fraction
 * of the diameter, and a border ring on top. PreDrawListener writes the side length and border
 * width into package-private fields and calls updateLayout. updateLayout turns those fields and
 * the fill fraction into a centre, radius, arc path and paints that onDraw only replays.
 * onSizeChanged and setFillPercentage also call updateLayout.
 */
package app.fonts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import app.log.Binding;

public class CircleProgressView extends View
{
    final private static String TAG = CircleProgressView.class.getSimpleName();

    private PointF center = new PointF();
    private RectF arcBounds = new RectF();
    private Path arcPath = new Path();
    private Paint borderPaint = new Paint();
    private Paint emptyPaint = new Paint();
    private Paint fillPaint = new Paint();
    /**
     * Until ready is set, updateLayout only records pendingUpdate, and markReady replays that one
     * deferred call.
     */
    private boolean ready;
    private boolean pendingUpdate;
    private int radius;
    /**
     * Written by PreDrawListener as the smaller measured side of the parent, not by onSizeChanged.
     */
    int width;
    int height;
    /**
     * Zero until PreDrawListener resolves it from sizeProvider; subtracting it from the radius
     * keeps the stroke inside the bounds.
     */
    int borderWidth = 0;
    private int borderColor = Color.BLACK;
    private int emptyColor = Color.TRANSPARENT;
    private float fillPercentage = 0.0f;
    private int fillColor = Color.BLACK;
    Binding sizeProvider;

    public CircleProgressView(Context context, int emptyColor, int fillColor, int borderColor, float fillPercentage,
                              Binding sizeProvider)
    {
        super(context);

        this.sizeProvider = sizeProvider;

        this.borderColor = borderColor;
        this.emptyColor = emptyColor;
        this.fillColor = fillColor;
        this.fillPercentage = clamp(fillPercentage);

        this.markReady();

        this.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(this));
    }

    private void markReady()
    {
        this.ready = true;

        if (this.pendingUpdate)
        {
            this.updateLayout();
            this.pendingUpdate = false;
        }
    }

    /**
     * Limits value to [0, 1]: 1.5 becomes 1.0 and -0.2 becomes 0.0.
     */
    private static float clamp(float value)
    {
        value = Math.min(1.0f, Math.max(0.0f, value));

        return value;
    }

    final void updateLayout()
    {
        if (this.ready == false)
        {
            this.pendingUpdate = true;
            return;
        }

        this.center.x = this.width / 2;
        this.center.y = this.height / 2;

        this.radius = Math.min(this.width, this.height) / 2 - this.borderWidth;

        this.arcBounds.set(
            this.center.x - this.radius,
            this.center.y - this.radius,
            this.center.x + this.radius,
            this.center.y + this.radius);

        this.emptyPaint.setStyle(Paint.Style.FILL);
        this.emptyPaint.setAntiAlias(true);
        this.emptyPaint.setColor(this.emptyColor);

        // The filled part is the circle segment from the bottom up to the fill level
        float endArcY = this.center.y + this.radius;
        // With radius 90, centre y 100 and fill 0.5: spread is 90, offset 89, so the chord lies at
        // y 101, just below the centre.
        int totalSpread = 2 * this.radius;
        float spread = totalSpread * this.fillPercentage;
        float offset = spread - 1;
        float startArcY = endArcY - offset;

        // x of the chord's left end on the circle, about 10.0 in the example.
        float distanceFromCenter = this.center.x - (float)Math
            .sqrt(Math.pow(this.radius, 2) - Math.pow((startArcY - this.center.y), 2));

        // Angle of that point below the horizontal through the centre, within (-90°, 90°); about
        // 0.64° in the example.
        double startAngle = Math.atan((this.center.y - startArcY) / (distanceFromCenter - this.center.x));
        float startAngleDegrees = (float)Math.toDegrees(startAngle);

        float arcAngle = 180 - startAngleDegrees;

        this.arcPath.rewind();
        // With fill 0, or a spread of one pixel or less, offset is at most 0 and the rewound path
        // stays empty.
        if (offset > 0)
        {
            // Arc angles run clockwise from three o'clock, so 180 − θ is the chord's left end
            // (179.36° here); the sweep 2θ − 180 (−178.73°) is negative, running counter-clockwise
            // through the bottom to the right end, and close adds the chord.
            this.arcPath.addArc(this.arcBounds, arcAngle, startAngleDegrees * 2 - 180);
            this.arcPath.close();
        }

        this.fillPaint.setColor(this.fillColor);

        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setColor(this.borderColor);
        this.borderPaint.setStrokeWidth(this.borderWidth);

        this.invalidate();
    }

    public int getBorderColor()
    {
        return this.borderColor;
    }

    public int getBorderWidth()
    {
        return this.borderWidth;
    }

    public int getEmptyColor()
    {
        return this.emptyColor;
    }

    public int getFillColor()
    {
        return this.fillColor;
    }

    public float getFillPercentage()
    {
        return this.fillPercentage;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Disc first, fill over it, border ring on top.
        canvas.drawCircle(center.x, center.y, radius, emptyPaint);
        canvas.drawPath(arcPath, fillPaint);
        canvas.drawCircle(center.x, center.y, radius, borderPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Keep the view square when one side is unconstrained or both are bounded
        if (widthMode == View.MeasureSpec.AT_MOST && heightMode == View.MeasureSpec.UNSPECIFIED)
        {
            // Width AT_MOST 300 with height UNSPECIFIED becomes a 300 bound on both sides.
            heightMeasureSpec = widthMeasureSpec;
        }
        else if (heightMode == View.MeasureSpec.AT_MOST && widthMode == View.MeasureSpec.UNSPECIFIED)
        {
            widthMeasureSpec = heightMeasureSpec;
        }
        else if (widthMode == View.MeasureSpec.AT_MOST && heightMode == View.MeasureSpec.AT_MOST)
        {
            // Both AT_MOST at 300 by 200: the smaller spec replaces the larger; equal sizes and
            // EXACTLY modes pass through unchanged.
            if (widthSize < heightSize)
            {
                heightMeasureSpec = widthMeasureSpec;
            }
            else if (heightSize < widthSize)
            {
                widthMeasureSpec = heightMeasureSpec;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Recomputes from the width and height fields, not from w and h.
        this.updateLayout();
    }

    public void setFillPercentage(float fillPercentage)
    { 
        try
        {
            // Compares the raw argument: passing 2.0 when 1.0 is stored skips this exit, clamps to
            // 1.0 and recomputes anyway.
            if (fillPercentage == this.fillPercentage)
            {
                return;
            }

            fillPercentage = clamp(fillPercentage);

            this.fillPercentage = fillPercentage;

            this.updateLayout();
        }
        catch (AppLifecycle ignored) {}
    }
}

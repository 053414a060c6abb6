package android.support.v7.c.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.appcompat.R;
import android.util.LayoutDirection;

/**
 * Drawable that morphs three stroked bars into an arrow as progress goes from 0 to 1. The path is
 * rebuilt on every draw.
 */
public class DrawerArrowDrawable extends Drawable
{
    private static final float ARROW_HEAD_ANGLE;
    private float arrowHeadLength;
    private float arrowShaftLength;
    private float barLength;
    private int direction = 2;
    private boolean verticalMirror;
    private float barGap;
    private boolean spin;
    private float maxCutForBarSize;
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final int size;
    private float progress;
    
    static {
        // 45 degrees in radians, the angle of the arrowhead strokes when progress is 1.
        ARROW_HEAD_ANGLE = (float)Math.toRadians(45.0);
    }
    
    public DrawerArrowDrawable(final Context context) {
        this.verticalMirror = false;
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.MITER);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setAntiAlias(true);
        // Unset attributes fall back to zero, except spinBars, which defaults to true.
        final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        this.setColor(obtainStyledAttributes.getColor(R.styleable.DrawerArrowToggle_color, 0));
        this.setBarThickness(obtainStyledAttributes.getDimension(R.styleable.DrawerArrowToggle_thickness, 0.0f));
        this.setSpinEnabled(obtainStyledAttributes.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true));
        this.setGapSize(Math.round(obtainStyledAttributes.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        this.size = obtainStyledAttributes.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
        // Bar length and head length are rounded to whole pixels; the shaft length below is kept
        // fractional.
        this.barLength = Math.round(obtainStyledAttributes.getDimension(R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.arrowHeadLength = Math.round(obtainStyledAttributes.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.arrowShaftLength = obtainStyledAttributes.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        obtainStyledAttributes.recycle();
    }
    
    private static float lerp(final float from, final float to, final float fraction) {
        return from + (to - from) * fraction;
    }
    
    public void draw(final Canvas canvas) {
        final Rect bounds = this.getBounds();
        // Whether the arrow is mirrored, from the set direction or else from the layout direction
        boolean mirrored;
        switch (this.direction) {
            default: {
                mirrored = DrawableCompat.getLayoutDirection(this) == LayoutDirection.RTL;
                break;
            }
            case 3: {
                mirrored = DrawableCompat.getLayoutDirection(this) == LayoutDirection.LTR;
                break;
            }
            case 0: {
                mirrored = false;
                break;
            }
            case 1: {
                mirrored = true;
                break;
            }
        }
        // Diagonal of a square with side arrowHeadLength, so at 45 degrees each head stroke spans
        // arrowHeadLength both ways. For example, 10 gives about 14.14, and headDx = headDy = 10.
        final float headDiagonal = (float)Math.sqrt(2.0f * (this.arrowHeadLength * this.arrowHeadLength));
        // progress is the fraction: 0 gives plain bars of length barLength, and 1 gives the arrow shape.
        final float arrowSize = lerp(this.barLength, headDiagonal, this.progress);
        final float shaftLength = lerp(this.barLength, this.arrowShaftLength, this.progress);
        // Pulls the shaft ends in by maxCutForBarSize so its butt ends stay inside the angled head strokes.
        final float shaftInset = Math.round(lerp(0.0f, this.maxCutForBarSize, this.progress));
        final float arrowAngle = lerp(0.0f, ARROW_HEAD_ANGLE, this.progress);
        // When not mirrored, the rotation runs from -180 to 0 degrees. When mirrored, it runs from
        // 0 to 180.
        final float rotation = lerp(mirrored ? 0.0f : -180.0f, mirrored ? 180.0f : 0.0f, this.progress);
        final float headDx = Math.round(arrowSize * Math.cos(arrowAngle));
        final float headDy = Math.round(arrowSize * Math.sin(arrowAngle));
        // rewind empties the path but keeps its storage for reuse on the next frame.
        this.path.rewind();
        // Offset of the outer bars from the middle one: the gap plus the stroke width at 0, and
        // -maxCutForBarSize at 1.
        final float barOffset = lerp(this.barGap + this.paint.getStrokeWidth(), -this.maxCutForBarSize, this.progress);
        final float startX = -shaftLength / 2.0f;
        this.path.moveTo(startX + shaftInset, 0.0f);
        this.path.rLineTo(shaftLength - 2.0f * shaftInset, 0.0f);
        this.path.moveTo(startX, barOffset);
        this.path.rLineTo(headDx, headDy);
        this.path.moveTo(startX, -barOffset);
        this.path.rLineTo(headDx, -headDy);
        this.path.close();
        // save and restore keep the translate and rotate from affecting later drawing on this
        // canvas.
        canvas.save();
        final float strokeWidth = this.paint.getStrokeWidth();
        // The int cast and /4*2 floor the spare height to an even pixel count before centering.
        // For example, height 24, stroke 2 and gap 3 give (24 - 6 - 6) / 4 * 2 = 6, plus 3 + 3, so
        // y = 12.
        canvas.translate(bounds.centerX(), (float)((int)(bounds.height() - 3.0f * strokeWidth - 2.0f * this.barGap) / 4 * 2 + (strokeWidth * 1.5 + this.barGap)));
        if (this.spin) {
            float sign;
            // The spin direction is reversed when mirrored and verticalMirror differ.
            if (mirrored != this.verticalMirror) {
                sign = -1.0f;
            }
            else {
                sign = 1.0f;
            }
            canvas.rotate(rotation * sign);
        }
        else if (mirrored) {
            canvas.rotate(180.0f);
        }
        canvas.drawPath(this.path, this.paint);
        canvas.restore();
    }
    
    /**
     * Width and height both return size, so the drawable is square.
     */
    public int getIntrinsicHeight() {
        return this.size;
    }
    
    public int getIntrinsicWidth() {
        return this.size;
    }
    
    public int getOpacity() {
        // Antialiased strokes leave partly covered pixels.
        return PixelFormat.TRANSLUCENT;
    }
    
    /**
     * Setters invalidate only when the value changes; setColorFilter always does.
     */
    public void setAlpha(final int alpha) {
        if (alpha != this.paint.getAlpha()) {
            this.paint.setAlpha(alpha);
            this.invalidateSelf();
        }
    }
    
    public void setColor(final int color) {
        if (color != this.paint.getColor()) {
            this.paint.setColor(color);
            this.invalidateSelf();
        }
    }
    
    public void setColorFilter(final ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        this.invalidateSelf();
    }
    
    public void setVerticalMirror(final boolean flipped) {
        if (this.verticalMirror != flipped) {
            this.verticalMirror = flipped;
            this.invalidateSelf();
        }
    }
    
    public void setGapSize(final float gap) {
        if (gap != this.barGap) {
            this.barGap = gap;
            this.invalidateSelf();
        }
    }
    
    /**
     * progress is not clamped here, so values outside 0 to 1 extrapolate every interpolated length and
     * angle.
     */
    public void setProgress(final float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            this.invalidateSelf();
        }
    }
    
    public void setSpinEnabled(final boolean spin) {
        if (this.spin != spin) {
            this.spin = spin;
            this.invalidateSelf();
        }
    }
    
    public void setBarThickness(final float thickness) {
        if (this.paint.getStrokeWidth() != thickness) {
            this.paint.setStrokeWidth(thickness);
            // maxCutForBarSize is the horizontal and vertical reach of half a stroke at 45 degrees. For example,
            // thickness 4 gives 2 * 0.7071, about 1.41.
            this.maxCutForBarSize = (float)(thickness / 2.0f * Math.cos(ARROW_HEAD_ANGLE));
            this.invalidateSelf();
        }
    }
}

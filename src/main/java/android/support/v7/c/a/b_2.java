package android.support.v7.c.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable that morphs three stroked bars into an arrow as k_2 goes from 0 to 1. The path is
 * rebuilt on every draw.
 */
public class b_2 extends Drawable
{
    private static final float b;
    private float c;
    private float e;
    private float d;
    private int m = 2;
    private boolean j_3;
    private float f;
    private boolean g;
    private float l;
    private final Paint a = new Paint();
    private final Path h = new Path();
    private final int i;
    private float k_2;
    
    static {
        // 45 degrees in radians, the angle of the arrowhead strokes when k_2 is 1.
        b = (float)Math.toRadians(45.0);
    }
    
    public b_2(final Context context) {
        this.j_3 = false;
        this.a.setStyle(Paint.Style.STROKE);
        this.a.setStrokeJoin(Paint.Join.MITER);
        this.a.setStrokeCap(Paint.Cap.BUTT);
        this.a.setAntiAlias(true);
        // Unset attributes fall back to zero, except spinBars, which defaults to true.
        final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(null, android.support.v7.appcompat.R.styleable.DrawerArrowToggle, android.support.v7.appcompat.R.attr.drawerArrowStyle, android.support.v7.appcompat.R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        this.a(obtainStyledAttributes.getColor(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_color, 0));
        this.b(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_thickness, 0.0f));
        this.a(obtainStyledAttributes.getBoolean(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
        this.c(Math.round(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        this.i = obtainStyledAttributes.getDimensionPixelSize(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
        // Bar length and head length are rounded to whole pixels; the shaft length below is kept
        // fractional.
        this.d = Math.round(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.c = Math.round(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.e = obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        obtainStyledAttributes.recycle();
    }
    
    private static float a(final float from, final float to, final float fraction) {
        return from + (to - from) * fraction;
    }
    
    public void draw(final Canvas canvas) {
        final Rect bounds = this.getBounds();
        // Whether the arrow is mirrored, from the set direction or else from the layout direction
        boolean mirrored;
        switch (this.m) {
            default: {
                mirrored = android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 1;
                break;
            }
            case 3: {
                mirrored = android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 0;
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
        // Diagonal of a square with side c, so at 45 degrees each head stroke spans c both ways.
        // For example, c = 10 gives about 14.14, and headDx = headDy = 10.
        final float headDiagonal = (float)Math.sqrt(2.0f * (this.c * this.c));
        // k_2 is the fraction: 0 gives plain bars of length d, and 1 gives the arrow shape.
        final float arrowSize = a(this.d, headDiagonal, this.k_2);
        final float shaftLength = a(this.d, this.e, this.k_2);
        // Pulls the shaft ends in by l so its butt ends stay inside the angled head strokes.
        final float shaftInset = Math.round(a(0.0f, this.l, this.k_2));
        final float arrowAngle = a(0.0f, b_2.b, this.k_2);
        // When not mirrored, the rotation runs from -180 to 0 degrees. When mirrored, it runs from
        // 0 to 180.
        final float rotation = a(mirrored ? 0.0f : -180.0f, mirrored ? 180.0f : 0.0f, this.k_2);
        final float headDx = Math.round(arrowSize * Math.cos(arrowAngle));
        final float headDy = Math.round(arrowSize * Math.sin(arrowAngle));
        // rewind empties the path but keeps its storage for reuse on the next frame.
        this.path().rewind();
        // Offset of the outer bars from the middle one: the gap plus the stroke width at 0, and -l
        // at 1.
        final float barOffset = a(this.f + this.a.getStrokeWidth(), -this.l, this.k_2);
        final float startX = -shaftLength / 2.0f;
        this.h.moveTo(startX + shaftInset, 0.0f);
        this.h.rLineTo(shaftLength - 2.0f * shaftInset, 0.0f);
        this.h.moveTo(startX, barOffset);
        this.h.rLineTo(headDx, headDy);
        this.h.moveTo(startX, -barOffset);
        this.h.rLineTo(headDx, -headDy);
        this.h.close();
        // save and restore keep the translate and rotate from affecting later drawing on this
        // canvas.
        canvas.save();
        final float strokeWidth = this.a.getStrokeWidth();
        // The int cast and /4*2 floor the spare height to an even pixel count before centering.
        // For example, height 24, stroke 2 and gap 3 give (24 - 6 - 6) / 4 * 2 = 6, plus 3 + 3, so
        // y = 12.
        canvas.translate((float)bounds.centerX(), (float)((float)((int)(bounds.height() - 3.0f * strokeWidth - 2.0f * this.f) / 4 * 2) + (strokeWidth * 1.5 + this.f)));
        if (this.g) {
            float sign;
            // The spin direction is reversed when mirrored and j_3 differ.
            if (mirrored != this.j_3) {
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
        canvas.drawPath(this.h, this.a);
        canvas.restore();
    }
    
    private Path path() {
        return this.h;
    }
    
    /**
     * Width and height both return i, so the drawable is square.
     */
    public int getIntrinsicHeight() {
        return this.i;
    }
    
    public int getIntrinsicWidth() {
        return this.i;
    }
    
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since antialiased strokes leave partly covered pixels.
        return -3;
    }
    
    /**
     * Setters invalidate only when the value changes; setColorFilter always does.
     */
    public void setAlpha(final int alpha) {
        if (alpha != this.a.getAlpha()) {
            this.a.setAlpha(alpha);
            this.invalidateSelf();
        }
    }
    
    public void a(final int color) {
        if (color != this.a.getColor()) {
            this.a.setColor(color);
            this.invalidateSelf();
        }
    }
    
    public void setColorFilter(final ColorFilter colorFilter) {
        this.a.setColorFilter(colorFilter);
        this.invalidateSelf();
    }
    
    public void b(final boolean flipped) {
        if (this.j_3 != flipped) {
            this.j_3 = flipped;
            this.invalidateSelf();
        }
    }
    
    public void c(final float gap) {
        if (gap != this.f) {
            this.f = gap;
            this.invalidateSelf();
        }
    }
    
    /**
     * k_2 is not clamped here, so values outside 0 to 1 extrapolate every interpolated length and
     * angle.
     */
    public void d(final float progress) {
        if (this.k_2 != progress) {
            this.k_2 = progress;
            this.invalidateSelf();
        }
    }
    
    public void a(final boolean spin) {
        if (this.g != spin) {
            this.g = spin;
            this.invalidateSelf();
        }
    }
    
    public void b(final float thickness) {
        if (this.a.getStrokeWidth() != thickness) {
            this.a.setStrokeWidth(thickness);
            // l is the horizontal and vertical reach of half a stroke at 45 degrees. For example,
            // thickness 4 gives 2 * 0.7071, about 1.41.
            this.l = (float)(thickness / 2.0f * Math.cos(b_2.b));
            this.invalidateSelf();
        }
    }
}

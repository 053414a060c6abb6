package com.a.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * Replacement for an outside letter-avatar library that no registry serves, written from its
 * callers (AppHelper.loadContactImage): a_2.a().a().a(width).b(height).b().a(letter, colour) gives
 * a round drawable of that size and colour with the letter drawn on it in white.
 */
public class a_2 extends ShapeDrawable {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String letter;

    private a_2(String letter, int color, int width, int height) {
        super(new OvalShape());
        getPaint().setColor(color);
        setIntrinsicWidth(width);
        setIntrinsicHeight(height);
        this.letter = letter;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static b a() {
        return new b();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(letter, bounds.centerX(), baseline, textPaint);
    }

    /**
     * Builder: a() opens the size settings, a(int) sets the width, b(int) the height, b() closes
     * them and a(String, int) builds the round drawable.
     */
    public static class b {
        private int width = -1;
        private int height = -1;

        public b a() {
            return this;
        }

        public b a(int width) {
            this.width = width;
            return this;
        }

        public b b(int height) {
            this.height = height;
            return this;
        }

        public b b() {
            return this;
        }

        public a_2 a(String letter, int color) {
            return new a_2(letter, color, width, height);
        }
    }
}

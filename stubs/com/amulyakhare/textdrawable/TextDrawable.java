/*
 * The builder only records width and height; buildRound hands them, the letter and the colour to
 * the constructor. draw paints the oval, then the letter at half the shorter side, centred
 * vertically.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * Replacement for an outside letter-avatar library that no registry serves, written from its
 * callers (AppHelper.loadContactImage): builder().beginConfig().width(w).height(h).endConfig()
 * .buildRound(letter, colour) gives a round drawable of that size and colour with the letter drawn
 * on it in white.
 */
public class TextDrawable extends ShapeDrawable {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String letter;

    private TextDrawable(String letter, int color, int width, int height) {
        super(new OvalShape());
        getPaint().setColor(color);
        setIntrinsicWidth(width);
        setIntrinsicHeight(height);
        this.letter = letter;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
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
     * beginConfig() opens the size settings, width and height set them, endConfig() closes them
     * and buildRound builds the round drawable.
     */
    public static class Builder {
        private int width = -1;
        private int height = -1;

        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String letter, int color) {
            return new TextDrawable(letter, color, width, height);
        }
    }
}

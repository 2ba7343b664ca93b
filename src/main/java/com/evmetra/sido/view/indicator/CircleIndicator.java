/*
 * Draws a row of circles, one per item, across the vertical center of the clip. The circle at the
 * selected position is filled with the selected color and the others with the default color, and
 * each one is then outlined with the stroke paint.
 */
package com.evmetra.sido.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class CircleIndicator extends IndicatorBase {

    public CircleIndicator(Context context) {

        super(context);

    }

    public CircleIndicator(Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);

    }

    @Override
    protected IndicatorType getType() {

        return IndicatorType.CIRCLE;

    }

    @Override

    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        Paint defaultPaint = getFillPaint(this.defaultColor);

        Paint selectedPaint = getFillPaint(this.selectedColor);

        Paint strokePaint = getStrokePaint(this.strokeColor);

        float posX;

        float posY;

        if (this.itemCount <= 0) {
            return;
        }

        Rect clip = canvas.getClipBounds();

        // The first center sits one radius plus the stroke width from the left edge, leaving room
        // for the outline.
        posX = this.radius + this.strokeWidth;

        posY = clip.centerY();

        for (int i = 0; i < this.itemCount; ++i) {

            if (i == this.selectPosition) {

                canvas.drawCircle(posX, posY, this.radius, selectedPaint);

            } else {

                canvas.drawCircle(posX, posY, this.radius, defaultPaint);

            }

            canvas.drawCircle(posX, posY, this.radius, strokePaint);

            // Centers are two radii plus the gap apart; for example, radius 5, gap 4 and stroke s
            // put centers at 5+s, 19+s and 33+s.
            posX += this.radius + this.gap + this.radius;

        }

    }

}

/*
 * Draws one horizontal bar per item across the vertical center of the clip, each as thick as
 * lineHeight. The bar at the selected position uses the selected color and the rest use the
 * default color. When strokeWidth is positive, each bar also gets a full-height outline rectangle
 * over the same x range.
 */
package com.evmetra.sido.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class LineIndicator extends IndicatorBase
{
    public LineIndicator(Context context)
    {
        super(context);
    }

    public LineIndicator(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected IndicatorType getType()
    {
        return IndicatorType.LINE;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // 기본 페인트 설정.
        Paint defaultPaint = getStrokePaint(this.defaultColor);
        defaultPaint.setStrokeWidth(this.lineHeight);

        // 선택 페인트 설정.
        Paint selectedPaint = getStrokePaint(this.selectedColor);
        selectedPaint.setStrokeWidth(this.lineHeight);

        // 테두리 페인트 설정.
        Paint strokePaint = getStrokePaint(this.strokeColor);
        strokePaint.setStrokeWidth(this.strokeWidth);

        if (this.itemCount <= 0)
        {
            return;
        }

        // 그림을 그릴 사이즈를 설정.
        Rect clip = canvas.getClipBounds();

        // posX and width hold the start and end x of the current bar; for example, strokeWidth 2,
        // lineWidth 20 and gap 10 give bars 2 to 20, 30 to 50 and 60 to 80.
        float posX = this.strokeWidth;
        float posY = clip.centerY();
        float width = this.lineWidth;

        // 아이템 갯수만큼 반복.
        for (int i = 0; i < this.itemCount; ++i)
        {
            // 선택된 아이템 설정.
            Paint paint = (i == this.selectPosition) ? selectedPaint : defaultPaint;

            // 실제 인디케이터 그리기 막대.
            canvas.drawLine(posX, posY, width, posY, paint);

            if (strokeWidth > 0)
            {
                // 테투리 막대.
                canvas.drawRect(posX, 0, width, getHeight(), strokePaint);
            }

            // 간격 추가해 좌표이동.
            posX = width + this.gap;
            // Each later bar is exactly lineWidth long and starts gap past the previous end.
            width = posX + this.lineWidth;
        }
    }
}

/*
 * Holds what the page indicators share: colours, sizes converted from dp in the constructor, and
 * the page count and selected page taken from a ViewPager. setupWithViewPager keeps selectPosition
 * current through a page listener and invalidates so the subclass redraws. onMeasure sizes the
 * view from getType, so each subclass supplies its type and its drawing.
 */
package com.evmetra.sido.view.indicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the page indicators: the colours and sizes they draw with, and the page count and
 * selected page of the ViewPager they follow.
 */
public abstract class IndicatorBase extends View
{
    protected int defaultColor = Color.LTGRAY;
    protected int selectedColor = Color.DKGRAY;
    protected int strokeColor = Color.TRANSPARENT;
    protected float radius;
    protected float strokeWidth = 0;
    protected float gap;
    protected float lineWidth;
    protected float lineHeight;
    protected int itemCount = 0;
    protected int selectPosition = 0;

    public IndicatorBase(Context context)
    {
        this(context, null);
    }

    public IndicatorBase(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        gap = 8 * density;
        lineWidth = 16 * density;
        lineHeight = 2 * density;
    }

    protected abstract IndicatorType getType();

    protected Paint getFillPaint(int color)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    protected Paint getStrokePaint(int color)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
        paint.setColor(color);
        return paint;
    }

    /**
     * Takes the pager's page count and current page now, and each selected page later.
     */
    public void setupWithViewPager(ViewPager viewPager)
    {
        // The pager must already have an adapter, and a later change to its page count is not
        // picked up. Each call adds one more listener.
        this.itemCount = viewPager.getAdapter().getCount();
        this.selectPosition = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                selectPosition = position;
                invalidate();
            }
        });
        // requestLayout is needed because the measured width depends on itemCount.
        requestLayout();
        invalidate();
    }

    /**
     * Wraps the items as the subclass draws them, so a wrap_content indicator can be centred.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        boolean circle = getType() == IndicatorType.CIRCLE;
        float item = circle ? this.radius * 2 : this.lineWidth;
        // The width is the items with one gap between each pair, plus the stroke on both sides.
        // Three circles at density 1 give 3*(8+8)-8 = 40; no items give 0 through max.
        float width = Math.max(0, this.itemCount * (item + this.gap) - this.gap) + this.strokeWidth * 2;
        float height = (circle ? this.radius * 2 : this.lineHeight) + this.strokeWidth * 2;
        setMeasuredDimension(resolveSize((int) Math.ceil(width), widthMeasureSpec),
                resolveSize((int) Math.ceil(height), heightMeasureSpec));
    }
}

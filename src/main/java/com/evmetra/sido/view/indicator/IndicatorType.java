/*
 * Lists the two indicator shapes that indicator views report through getType.
 */
package com.evmetra.sido.view.indicator;

public enum IndicatorType
{
    LINE,

    CIRCLE
}

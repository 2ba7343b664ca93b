// Stand-in for the modified confetti library: one moving confetto (position and velocity in px, px/s).
package com.github.jinatonic.confetti.confetto;

import android.graphics.Canvas;

public abstract class Confetto {

    public float x, y, velocityX, velocityY;

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void draw(Canvas canvas);
}

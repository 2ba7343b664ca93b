// Stand-in for the modified confetti library: the band confetti are emitted from.
package com.github.jinatonic.confetti;

public class ConfettiSource {

    public final int x0, y0, x1, y1;

    public ConfettiSource(int x0, int y0, int x1, int y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }
}

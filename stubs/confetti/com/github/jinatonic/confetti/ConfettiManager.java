// Stand-in for the modified confetti library: emits confetti from a source over a parent layout.
package com.github.jinatonic.confetti;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.github.jinatonic.confetti.confetto.Confetto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ConfettiManager {

    public interface ConfettiAnimationListener {
        void onAnimationStart(ConfettiManager confettiManager);

        void onAnimationEnd(ConfettiManager confettiManager);

        void onConfettoEnter(Confetto confetto);

        void onConfettoExit(Confetto confetto);
    }

    private final Random random = new Random();
    private final ConfettoGenerator generator;
    private final ConfettiSource source;
    private final ViewGroup parent;
    private final View view;
    private final List<Confetto> confetti = new ArrayList<>();
    private final TimeAnimator animator = new TimeAnimator();
    private ConfettiAnimationListener listener;
    private float velocityX, velocityDeviationX, velocityY, velocityDeviationY;
    private boolean falling = true;
    private int numInitialCount, numEmitted;
    private long emissionDuration;
    private float emissionRate;

    public ConfettiManager(Context context, ConfettoGenerator generator, ConfettiSource source, ViewGroup parent) {
        this.generator = generator;
        this.source = source;
        this.parent = parent;
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                for (Confetto confetto : confetti) {
                    confetto.draw(canvas);
                }
            }
        };
    }

    // Velocities are in px per second; each confetto gets velocity +/- a random part of deviation.
    public ConfettiManager setVelocityX(float velocityX, float velocityDeviationX) {
        this.velocityX = velocityX;
        this.velocityDeviationX = velocityDeviationX;
        return this;
    }

    public ConfettiManager setVelocityY(float velocityY, float velocityDeviationY) {
        this.velocityY = velocityY;
        this.velocityDeviationY = velocityDeviationY;
        return this;
    }

    // Not falling turns the vertical velocity upward.
    public ConfettiManager setFalling(boolean falling) {
        this.falling = falling;
        return this;
    }

    // The drawing view never takes touches.
    public ConfettiManager setTouchEnabled(boolean touchEnabled) {
        // touchEnabled is ignored here, whereas in the public confetti library enabling touch lets
        // the user grab and drag a confetto.
        return this;
    }

    public ConfettiManager setNumInitialCount(int numInitialCount) {
        this.numInitialCount = numInitialCount;
        return this;
    }

    public ConfettiManager setEmissionDuration(long emissionDuration) {
        this.emissionDuration = emissionDuration;
        return this;
    }

    // Confetti per second while the emission lasts.
    public ConfettiManager setEmissionRate(float emissionRate) {
        this.emissionRate = emissionRate;
        return this;
    }

    public ConfettiManager setConfettiAnimationListener(ConfettiAnimationListener listener) {
        this.listener = listener;
        return this;
    }

    public ConfettiManager animate() {
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onAnimationStart(this);
        animator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                update(totalTime, deltaTime);
            }
        });
        animator.start();
        return this;
    }

    // Stops the animation and removes the confetti and their view.
    public void terminate() {
        animator.cancel();
        confetti.clear();
        parent.removeView(view);
        if (listener != null) listener.onAnimationEnd(this);
    }

    private void update(long totalTime, long deltaTime) {
        int due = numInitialCount + (int) (Math.min(totalTime, emissionDuration) / 1000f * emissionRate);
        while (numEmitted < due) {
            Confetto confetto = generator.generateConfetto(random);
            confetto.x = source.x0 + random.nextFloat() * (source.x1 - source.x0);
            confetto.y = source.y0 + random.nextFloat() * (source.y1 - source.y0);
            confetto.velocityX = velocityX + velocityDeviationX * (random.nextFloat() * 2 - 1);
            confetto.velocityY = (velocityY + velocityDeviationY * (random.nextFloat() * 2 - 1)) * (falling ? 1 : -1);
            confetti.add(confetto);
            numEmitted++;
            if (listener != null) listener.onConfettoEnter(confetto);
        }
        for (Iterator<Confetto> it = confetti.iterator(); it.hasNext(); ) {
            Confetto confetto = it.next();
            // Each confetto moves at its constant starting velocity in this stub; the public
            // library's confetto also applies acceleration and can rotate and have a time to live.
            confetto.x += confetto.velocityX * deltaTime / 1000f;
            confetto.y += confetto.velocityY * deltaTime / 1000f;
            if (confetto.x + confetto.getWidth() < 0 || confetto.x > parent.getWidth()
                    || confetto.y + confetto.getHeight() < 0 || confetto.y > parent.getHeight()) {
                it.remove();
                if (listener != null) listener.onConfettoExit(confetto);
            }
        }
        if (confetti.isEmpty() && totalTime >= emissionDuration) {
            terminate();
        } else {
            view.invalidate();
        }
    }
}

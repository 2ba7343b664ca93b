/*
 * Shows a vertical bar whose filled part rises with a temperature position, and emits bitmap
 * particles from near its bottom. The view inflates a layout holding a bar image and an animation
 * layer. setCurrentTemperaturePosition redraws the bar image. The generate methods each build a
 * fresh ConfettiManager on the animation layer, with this view as the particle generator. It also
 * forwards SeekBar callbacks and touch events to listeners set from outside, and counts particles
 * on screen through the animation listener.
 */
package com.github.jinatonic.confetti.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.R;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VerticalCustomTemperatureBar extends FrameLayout implements
        SeekBar.OnSeekBarChangeListener, ConfettoGenerator, ConfettiManager.ConfettiAnimationListener {

    // SeekBar
    private ImageView tempBarImageView;
    /**
     * Receives every SeekBar callback this view gets; when null, they are dropped.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;
    private View.OnTouchListener mSeekBarOnTouchListener;

    private Context context;

    private FrameLayout aniLayout;

    private Bitmap aniBitmap;

    /**
     * Only managers started by generateInfinite(int, long) are kept here, so only those are
     * stopped by clearConfettiManagers.
     */
    private final List<ConfettiManager> activeConfettiManagers = new ArrayList<>();

    /**
     * Counts pieces entered minus pieces exited. Only managers with this view as their animation
     * listener update it, and it resets to 0 when one of them ends.
     */
    private int numConfettiOnScreen;

    /**
     * Vertical speed settings for new managers; init derives them from seekbarHeigth and
     * setVelocityY overrides them.
     */
    int velocityY = 0;
    int velocityDeviationY = 0;

    /**
     * Used only by generateOnce(): 10 pieces with zero emission duration unless the setters change
     * them.
     */
    int numInitialCount = 10;
    long emissionDuration = 0;

    private int aniImageSize = 50;
    /**
     * -1 means no animation bitmap is decoded, so each generate method then does nothing or
     * returns null.
     */
    private int animationImage = -1;

    private int secondBarImageRes = -1; // second bar image
    private int thumbImage = -1;

    private int max = 100;

    private int seekbarHeigth = 0;


    private boolean isCreate = false;
    private boolean isSecondBar = true;

    public VerticalCustomTemperatureBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Each attribute is read through its own obtainStyledAttributes call. If a read throws,
        // the message is logged and the fields not yet read keep their defaults.
        try {

            secondBarImageRes = context.obtainStyledAttributes(
                    attrs, R.styleable.NewAttr).getResourceId(
                    R.styleable.NewAttr_secondBackImage, -1);

            max = context.obtainStyledAttributes(attrs, R.styleable.NewAttr).getInteger(R.styleable.NewAttr_max, 100);

            animationImage = context.obtainStyledAttributes(
                    attrs, R.styleable.NewAttr).getResourceId(
                    R.styleable.NewAttr_animationImage, R.mipmap.ic_launcher);

            aniImageSize = context.obtainStyledAttributes(attrs, R.styleable.NewAttr).getDimensionPixelSize(R.styleable.NewAttr_aniImageSize, 50);

            thumbImage = context.obtainStyledAttributes(
                    attrs, R.styleable.NewAttr).getResourceId(
                    R.styleable.NewAttr_thumbImage, -1);

            seekbarHeigth = context.obtainStyledAttributes(attrs, R.styleable.NewAttr).getDimensionPixelSize(R.styleable.NewAttr_seekbarHeigth, 50);

        }
        catch (Exception e) {

            Log.e("VCTBar", e.getMessage());
        }
        // init runs after the attributes are read because it uses animationImage and
        // seekbarHeigth.
        this.init();
    }

    /**
     * Without attributes, animationImage stays -1 and seekbarHeigth stays 0, so no bitmap is
     * loaded and both velocities are 0.
     */
    public VerticalCustomTemperatureBar(Context context) {
        super(context);
        this.context = context;
        this.init();
    }

    public void init() {

        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) context
                .getSystemService(infService);
        View v = li.inflate(R.layout.view_custom_bar, null);

        addView(v);

        tempBarImageView = (ImageView) v.findViewById(R.id.barBackBoilImageview);
        aniLayout = (FrameLayout) v.findViewById(R.id.barBoilAniLayout);

        if (animationImage != -1) {

            // Decoded once here; every confetto is a scaled copy of this bitmap.
            aniBitmap = BitmapFactory.decodeResource(this.getResources(), animationImage);
        }

        // For example, the default height of 50 px gives a deviation of 16 and a velocity of 8.
        // Calling setSeekbarHeigth after construction does not change these, because init has
        // already run.
        velocityDeviationY = seekbarHeigth/3;
        velocityY = velocityDeviationY/2;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

        super.onWindowFocusChanged(hasWindowFocus);

        if (!isCreate) {
            isCreate = true;

        }
    }

    public void setSeekbarHeigth(int height) {
        seekbarHeigth = height;
    }

    public int getMax() {
        return max;
    }

    /**
     * Positions use a fixed scale of 60 cells regardless of max, and nothing is drawn until the
     * view has a size.
     */
    public void setCurrentTemperaturePosition(int position) {

        secondBarPosition(position);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        mOnSeekBarChangeListener = l;
    }

    public void setSeekBarOnTouchListener(View.OnTouchListener l) {
        mSeekBarOnTouchListener = l;
    }

    /**
     * Passes each touch on to the outside listener and returns false, so the event is not consumed
     * here.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (mSeekBarOnTouchListener != null) {

                mSeekBarOnTouchListener.onTouch(view, motionEvent);
            }

            return false;
        }
    };

    /**
     * Replaces the values init derived; only managers created after this call use them.
     */
    public void setVelocityY (int velocityY, int velocityDeviationY) {

        this.velocityY = velocityY;
        this.velocityDeviationY = velocityDeviationY;
    }

    // 두 번째 바 위치
    private void secondBarPosition(int position) {

        // Before layout the size is 0, so the call is dropped instead of creating a bitmap from a
        // zero size.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // The height is split into 60 cells and the bar covers the bottom position cells; for
        // example, height 600 and position 45 give 10 px cells and a top edge at 150 px.
        float cellHeight = getHeight()/(float)60;
        float offestY = (60-position)*cellHeight;

        Bitmap bt = null;
        if (secondBarImageRes != -1) {

            bt = BitmapFactory.decodeResource(context.getResources(), secondBarImageRes);

            byte[] np = bt.getNinePatchChunk();
            NinePatch.isNinePatchChunk(np);

            // The nine-patch stretches from the computed top edge to the bottom over a full-size
            // transparent bitmap, so the area above it stays empty.
            NinePatchDrawable drawable = new NinePatchDrawable(getResources(), bt, np, new Rect(), null);
            drawable.setBounds(0, (int)offestY, getWidth(), getHeight());

            bt = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bt);
            drawable.draw(canvas);
        }
        else {
            // Without a bar image, the fallback is a black strip one cell tall and the full width.
            bt = Bitmap.createBitmap(getWidth(), (int)cellHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bt);
            canvas.drawColor(Color.BLACK);
        }

        tempBarImageView.setImageBitmap(bt);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        if (mOnSeekBarChangeListener != null)
            mOnSeekBarChangeListener.onProgressChanged(seekBar, progress,
                    fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        if (mOnSeekBarChangeListener != null)
            mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        if (mOnSeekBarChangeListener != null)
            mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);

    }
    /**
     * Builds a new manager on each call. Particles start along a line from the left edge near the
     * bottom to a point inset by the padding dimensions, have no horizontal speed, do not fall and
     * ignore touches.
     */
    private ConfettiManager getConfettiManager() {

        int x = aniLayout.getWidth() - (int) context.getResources().getDimension(R.dimen.default_padding_x1);
        int y = aniLayout.getHeight() - (int) context.getResources().getDimension(R.dimen.default_padding_y0);

        int y1 = aniLayout.getHeight() - (int) context.getResources().getDimension(R.dimen.default_padding_y1);

        ConfettiSource confettiSource = new ConfettiSource(0, y, x, y1);

        return new ConfettiManager(context, this, confettiSource, aniLayout)
                .setVelocityX(0f, 0f)
                .setVelocityY(velocityDeviationY, velocityY)
                .setFalling(false).setTouchEnabled(false);
    }

    /**
     * Each piece is full size, half or a third of aniImageSize with equal chance; for example, 50
     * gives 50, 25 or 16 px. Callers check that aniBitmap is not null before starting a manager.
     */
    @Override
    public Confetto generateConfetto(Random random) {
        int size = aniImageSize;
        int randomDivider = random.nextInt(3);

        if (randomDivider == 1) {
            size = aniImageSize / 2;
        } else if (randomDivider == 2) {
            size = aniImageSize / 3;
        }


        return new BitmapConfetto(Bitmap.createScaledBitmap(aniBitmap, size, size, false));
    }


    /**
     * Uses the count and duration stored by setNumInitialCount and setEmissionDuration.
     */
    public void generateOnce() {

        if (aniBitmap != null) {
            getConfettiManager().setNumInitialCount(numInitialCount)
                    .setEmissionDuration(emissionDuration)
                    .animate();
        }
    }

    public void generateOnce(int count, long duration) {

        if (aniBitmap != null) {
            getConfettiManager().setNumInitialCount(count)
                    .setEmissionDuration(duration)
                    .animate();
        }
    }

    public void generateOnce2() {
    }

    /**
     * Returns null when there is no bitmap to emit.
     */
    public ConfettiManager generateStream() {
        // The returned manager emits at rate 20 for 3000 ms and is not tracked by this view.
        if (aniBitmap == null) return null;
        return getConfettiManager().setNumInitialCount(0)
                .setEmissionDuration(3000)
                .setEmissionRate(20)
                .animate();
    }

    /**
     * Returns null when there is no bitmap to emit.
     */
    public ConfettiManager generateInfinite() {
        // Runs until terminated. The caller owns the returned manager, since it is not added to
        // activeConfettiManagers, and it updates numConfettiOnScreen through this listener.
        if (aniBitmap == null) return null;
        return getConfettiManager().setNumInitialCount(0)
                .setEmissionDuration(Long.MAX_VALUE)
                .setEmissionRate(10)
                .setConfettiAnimationListener(this)
                .animate();
    }

    public void generateInfinite(int count, long emissionRate) {
        if (aniBitmap == null) return;
        // Tracked so clearConfettiManagers can stop it; unlike the no-argument overload, this one
        // returns nothing.
        activeConfettiManagers.add(getConfettiManager().setNumInitialCount(count)
                .setEmissionDuration(Long.MAX_VALUE)
                .setEmissionRate(emissionRate)
                .setConfettiAnimationListener(this)
                .animate());
    }

    public void clearConfettiManagers() {
        // Terminates each tracked manager and empties the list, so a second call does nothing.
        for (ConfettiManager manager : activeConfettiManagers) {
            manager.terminate();
        }
        activeConfettiManagers.clear();
    }

    public void setNumInitialCount(int numInitialCount) {
        this.numInitialCount = numInitialCount;
    }

    public void setEmissionDuration(long emissionDuration) {
        this.emissionDuration = emissionDuration;
    }

    public void setSecondBar(boolean isSecondBar) {
        this.isSecondBar = isSecondBar;
    }

    @Override
    public void onAnimationStart(ConfettiManager confettiManager) {

    }

    @Override
    public void onAnimationEnd(ConfettiManager confettiManager) {
        // Any manager's end resets the count to zero, even while other managers are still running.
        numConfettiOnScreen = 0;
    }

    @Override
    public void onConfettoEnter(Confetto confetto) {
        numConfettiOnScreen++;
    }

    @Override
    public void onConfettoExit(Confetto confetto) {
        numConfettiOnScreen--;
    }
}

/*
 * A vertical slider widget that stacks three children in one FrameLayout: a full-size ImageView
 * showing a filled part of a bar image, a SeekBar with a transparent track rotated 270 degrees,
 * and a layer in which bitmap confetti are animated from a band near the bottom. The constructors
 * read styled attributes and init() builds the image view, the seek bar and the decoded confetto
 * bitmap. The first window focus change adds the animation layer and the seek bar, using the
 * height known by then, and derives the vertical velocities from it. Seek bar and touch events go
 * on to optional outside listeners. The generate methods build a ConfettiManager over the
 * animation layer, with this view acting as both confetto generator and animation listener.
 */
package com.github.jinatonic.confetti.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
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

public class VerticalCustomTemperatureBar2 extends FrameLayout implements SeekBar.OnSeekBarChangeListener,
        ConfettoGenerator, ConfettiManager.ConfettiAnimationListener {


    /**
     * Incremented as each confetto enters and decremented as it exits, and reset to 0 when any
     * manager's animation ends.
     */
    private int numConfettiOnScreen;
    // Array of active confetti managers. See #generateInfinite for more information
    private final List<ConfettiManager> activeConfettiManagers = new ArrayList<>();

    private FrameLayout aniLayout;
    /**
     * Set from the view height in setInitView() unless setVelocityY() is called.
     * getConfettiManager() passes velocityDeviationY as the first argument to
     * ConfettiManager.setVelocityY.
     */
    int velocityY = 0;
    int velocityDeviationY = 0;
    /**
     * Used only by the no-argument generateOnce(), so the default burst is 10 confetti with no
     * emission after them.
     */
    int numInitialCount = 10;
    long emissionDuration = 0;
    private Context context;
    /**
     * Pixel size of the largest confetto. generateConfetto() also makes copies at a half and a
     * third of this size.
     */
    private int aniImageSize = 50;
    /**
     * -1 means no image. The attribute default is the launcher icon, so only the one-argument
     * constructor leaves this at -1; then aniBitmap stays null and no confetti are generated.
     */
    private int animationImage = -1;
    private int secondBarImageRes = -1;
    private ImageView tempBarImageView;
    private Bitmap aniBitmap;
    private int thumbImage = -1;
    private int max = 100;
    private SeekBar seekBar;
    /**
     * Makes sure setInitView() runs once, because a second run would add the seek bar a second
     * time.
     */
    private boolean isCreate = false;
    private boolean isSecondBar = true;

    public VerticalCustomTemperatureBar2(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public VerticalCustomTemperatureBar2(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        try {
            // Each read obtains a fresh TypedArray. If one throws, the error is logged, the
            // attributes read before it keep their values and the rest keep their field defaults.
            secondBarImageRes = context.obtainStyledAttributes(attrs, R.styleable.NewAttr).getResourceId(R.styleable.NewAttr_secondBackImage, -1);
            max = context.obtainStyledAttributes(attrs, R.styleable.NewAttr).getInteger(R.styleable.NewAttr_max, 100);
            animationImage = context.obtainStyledAttributes(attrs, R.styleable.NewAttr).getResourceId(R.styleable.NewAttr_animationImage, R.mipmap.ic_launcher);
            aniImageSize = context.obtainStyledAttributes(attrs, R.styleable.NewAttr).getDimensionPixelSize(R.styleable.NewAttr_aniImageSize, 50);
            thumbImage = context.obtainStyledAttributes(attrs, R.styleable.NewAttr).getResourceId(R.styleable.NewAttr_thumbImage, -1);
        } catch (Exception e) {
            Log.e("VCTBar", e.getMessage());
        }
        init();
    }

    public void init() {
        Log.e("VCTBar", "init()");

        // Added first so that the animation layer and the seek bar, added later, are drawn on top
        // of the bar image.
        tempBarImageView = new ImageView(context);
        tempBarImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tempBarImageView);

        seekBar = new SeekBar(context);

        seekBar.setOnSeekBarChangeListener(this);
        // The max is set before the progress so the start position is the middle of the full
        // range, for example 50 for a max of 100.
        seekBar.setMax(max);
        seekBar.setProgress(max / 2);

        // set background to transparent color
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        // With a transparent track and background, only the thumb shows over the bar image.
        seekBar.setProgressDrawable(colorDrawable);
        seekBar.setBackgroundColor(Color.TRANSPARENT);

        // The wrapper returns false, so the seek bar still handles every touch after the outside
        // listener has seen it.
        seekBar.setOnTouchListener(mOnTouchListener);

        if (thumbImage != -1) {
            Drawable myDrawable = getResources().getDrawable(thumbImage);
            seekBar.setThumb(myDrawable);
        }

        if (animationImage != -1) {
            aniBitmap = BitmapFactory.decodeResource(getResources(), animationImage);
        }

    }

    private void setInitView() {
        aniLayout = new FrameLayout(context);
        aniLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(aniLayout);

        // The seek bar's width is set to the view's height because, once rotated by 270 degrees
        // around its centre, its length runs vertically. Centre gravity keeps the rotated bar on
        // the view's vertical centre line.
        FrameLayout.LayoutParams seekbarParam = new FrameLayout.LayoutParams(getHeight(), LayoutParams.WRAP_CONTENT);
        seekbarParam.gravity = Gravity.CENTER;
        seekBar.setLayoutParams(seekbarParam);
        addView(seekBar);
        seekBar.setRotation(270);
        // These values depend on the laid-out height; for example, a height of 900 gives a
        // deviation of 300 and a velocity of 150.
        velocityDeviationY = (getHeight() / 3);
        velocityY = velocityDeviationY / 2;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.e("VCTBar", "onWindowFocusChanged() isCreate=" + isCreate);
        if (!isCreate) {
            setInitView();
            isCreate = true;
        }
    }

    public int getMax() {
        return max;
    }


    public void setPosition(int position) {
        if (seekBar != null) {
            seekBar.setProgress(position);
        }
    }

    /**
     * Redraws the fill image for the given position. Before the view has a size, the call does
     * nothing.
     */
    public void setCurrentTemperaturePosition(int position) {
        secondBarPosition(position);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener) {
        this.mOnSeekBarChangeListener = mOnSeekBarChangeListener;
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

    public void setSeekBarOnTouchListener(OnTouchListener mSeekBarOnTouchListener) {
        this.mSeekBarOnTouchListener = mSeekBarOnTouchListener;
    }

    private OnTouchListener mSeekBarOnTouchListener;
    /**
     * Installed on the seek bar in init(). Because it reads the field on each touch, the outside
     * listener can be set or replaced at any time.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mSeekBarOnTouchListener != null) {
                mSeekBarOnTouchListener.onTouch(v, event);
            }
            return false;
        }
    };

    public void setVelocityY(int velocityY, int velocityDeviationY) {
        this.velocityY = velocityY;
        this.velocityDeviationY = velocityDeviationY;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    private void secondBarPosition(int pos) {
        if (getWidth() == 0 || getHeight() == 0) return;

        // the bar height is split into 60 sections; the fill starts (60 - pos) sections from the top
        float section = getHeight() / 60f;
        // For example, a height of 600 gives a section of 10, and a position of 45 gives a top of
        // 150, so the fill covers 150 to 600. A position of 0 makes the top equal to the height
        // and leaves nothing filled.
        float top = (60 - pos) * section;

        Bitmap ret_bitmap;
        if (secondBarImageRes != -1) {
            // The resource is decoded again on every call. Its nine-patch chunk lets the drawable
            // stretch to any height without distorting its edges.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), secondBarImageRes);
            byte[] chunk = bitmap.getNinePatchChunk();
            NinePatch.isNinePatchChunk(chunk);
            NinePatchDrawable ninepatch = new NinePatchDrawable(getResources(), bitmap, chunk, new Rect(), null);


            ninepatch.setBounds(0, (int) top, getWidth(), getHeight());

            // The bitmap matches the view size and is transparent above the top, so the filled
            // part appears at the same place it would hold on the view itself.
            ret_bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(ret_bitmap);
            ninepatch.draw(canvas);
        } else {
            // With no second-bar resource, a black strip one section tall is drawn whatever the
            // position.
            ret_bitmap = Bitmap.createBitmap(getWidth(), (int) section, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(ret_bitmap);
            cv.drawColor(Color.BLACK);
        }

        tempBarImageView.setImageBitmap(ret_bitmap);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
        }
    }

    private ConfettiManager getConfettiManager() {

        // The source is a band near the bottom of aniLayout, between the two padding dimensions.
        // aniLayout exists only once setInitView() has run, which the generate methods check.
        int mMinX = (int) context.getResources().getDimension(R.dimen.default_padding_x0);
        // The band runs horizontally between the x padding on each side and vertically between the
        // two y padding offsets, measured up from the bottom of aniLayout.
        int mMaxX = aniLayout.getWidth() - (int) context.getResources().getDimension(R.dimen.default_padding_x0);
        int mMinY = aniLayout.getHeight() - (int) context.getResources().getDimension(R.dimen.default_padding_y0);
        int mMaxY = aniLayout.getHeight() - (int) context.getResources().getDimension(R.dimen.default_padding_y1);

        ConfettiSource source = new ConfettiSource(mMinX, mMinY, mMaxX, mMaxY);
        // Each call builds a new manager with no horizontal velocity, falling off and touch on
        // confetti disabled.
        return new ConfettiManager(context, this, source, aniLayout).setVelocityX(0, 0).setVelocityY(velocityDeviationY, velocityY).setFalling(false).setTouchEnabled(false);
    }

    @Override
    public Confetto generateConfetto(Random random) {
        int size = aniImageSize;
        // nextInt(3) returns 0, 1 or 2, giving full, half or third size; with 50 these are 50, 25
        // and 16 after integer division.
        int randomDivider = random.nextInt(3);

        if (randomDivider == 1) {
            size = aniImageSize / 2;
        } else if (randomDivider == 2) {
            size = aniImageSize / 3;
        }
        // aniBitmap must be decoded here. Every generate method only animates when it is.
        Bitmap b = Bitmap.createScaledBitmap(aniBitmap, size, size, false);

        return new BitmapConfetto(b);
    }

    /**
     * Generates a stream of confetti
     *
     * @return generated ConfettiManager, or null while there is no bitmap or no layer to draw in.
     */
    public ConfettiManager generateStream() {
        // No initial burst, then emission at rate 20 for 3000 ms. The manager is returned but not
        // tracked.
        if (aniBitmap == null || aniLayout == null) return null;
        return getConfettiManager()
                .setNumInitialCount(0)
                .setEmissionDuration(3000)
                .setEmissionRate(20)
                .animate();
    }

    /**
     * Generates a burst of confetti!
     */
    public void generateOnce() {
        // Reads the numInitialCount and emissionDuration fields, so the values set through
        // setNumInitialCount() and setEmissionDuration() apply here.
        if (aniBitmap != null && aniLayout != null)
            getConfettiManager()
                    .setNumInitialCount(numInitialCount)
                    .setEmissionDuration(emissionDuration)
                    .animate();

    }

    /**
     * Takes the same settings as arguments and leaves the fields unchanged.
     */
    public void generateOnce(int numInitialCount, long emissionDuration) {
        if (aniBitmap != null && aniLayout != null)
            getConfettiManager()
                    .setNumInitialCount(numInitialCount)
                    .setEmissionDuration(emissionDuration)
                    .animate();

    }

    public void generateOnce2() {
    }

    /**
     * Generates continuous waves of confetti!
     *
     * @return generated ConfettiManager, or null while there is no bitmap or no layer to draw in.
     */

    public ConfettiManager generateInfinite() {
        // An emission duration of Long.MAX_VALUE keeps emitting until the manager is terminated.
        // This manager is not added to activeConfettiManagers, so clearConfettiManagers() does not
        // stop it and only the returned reference can.
        if (aniBitmap == null || aniLayout == null) return null;
        return getConfettiManager()
                .setNumInitialCount(0)
                .setEmissionDuration(Long.MAX_VALUE)
                .setEmissionRate(10)
                .setConfettiAnimationListener(this)
                .animate();
    }

    /**
     * Generates continuous waves of confetti with the given initial count and emission rate,
     * and keeps the manager so it can be stopped with clearConfettiManagers().
     */
    public void generateInfinite(int numInitialCount, long emissionRate) {
        if (aniBitmap == null || aniLayout == null) return;
        // Tracked so that clearConfettiManagers() can terminate it later.
        activeConfettiManagers.add(getConfettiManager()
                .setNumInitialCount(numInitialCount)
                .setEmissionDuration(Long.MAX_VALUE)
                .setEmissionRate(emissionRate)
                .setConfettiAnimationListener(this)
                .animate());
    }

    /**
     * Terminates the infinite confetti streams started with generateInfinite(int, long).
     */
    public void clearConfettiManagers() {

        for (ConfettiManager confettiManager : activeConfettiManagers) {
            confettiManager.terminate();
        }

        // The list is emptied after terminating, so a second call does not terminate the same
        // managers again.
        activeConfettiManagers.clear();
    }

    @Override
    public void onAnimationStart(ConfettiManager confettiManager) {
    }


    @Override
    public void onAnimationEnd(ConfettiManager confettiManager) {
        // Any manager ending resets the count, including while other managers still have confetti
        // on screen.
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

    public void setNumInitialCount(int numInitialCount) {
        this.numInitialCount = numInitialCount;
    }

    /**
     * Takes effect the next time the no-argument generateOnce() is called.
     */
    public void setEmissionDuration(long emissionDuration) {
        this.emissionDuration = emissionDuration;
    }

    public void setSecondBar(boolean secondBar) {
        isSecondBar = secondBar;
    }
}

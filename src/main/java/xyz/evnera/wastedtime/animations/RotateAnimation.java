/*
 * Spins a view with setRotation, with the angle growing linearly with elapsed seconds from a
 * starting angle. Frames do nothing while the view has no parent, or after cancel until start is
 * called again. setFrameRateRatio makes frames drop at random.
 */
package xyz.evnera.wastedtime.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Random;

import xyz.evnera.wastedtime.helpers.Constants;

public class RotateAnimation extends Animation {
    private final float mRotationSpeed;

    private final View mView;
    private Random mRandom;
    private float mRatio;
    private boolean mStopAnim = false;
    private final float mStartingAngle;

    public RotateAnimation(View view, float rotationSpeed, float startingAngle) {
        this.mRatio = 1f;
        this.mView = view;
        this.mRotationSpeed = rotationSpeed;
        mStartingAngle = startingAngle;
    }

    /**
     * A ratio other than 1 keeps each frame with a chance of about the ratio. This method also
     * creates mRandom, which applyTransformation needs as soon as the ratio differs from 1.
     */
    public void setFrameRateRatio(float ratio) {
        this.mRatio = ratio;
        mRandom = new Random();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (mStopAnim) return;
        if (mView.getParent() != null) {
            // randomly skips frames to lower the effective frame rate
            if (mRatio != 1f && mRatio < mRandom.nextFloat()) return;
            float secs = interpolatedTime * getDuration() / Constants.MILLISECONDS_PER_SECOND;
            // Speed counts full turns per unit of secs: speed 0.5 at secs 2 adds 360 degrees to
            // the starting angle.
            final float angle = (mStartingAngle + secs * 360f * this.mRotationSpeed);
            mView.setRotation(angle);
            mView.requestLayout();
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void cancel() {
        mStopAnim = true;
        super.cancel();
    }

    @Override
    public void start() {
        mStopAnim = false;
        super.start();
    }
}

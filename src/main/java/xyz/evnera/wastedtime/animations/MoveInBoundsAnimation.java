/*
 * Slides a view by rewriting the left and top margins of its RelativeLayout params on each frame
 * and then requesting layout, with the offset growing linearly with elapsed seconds. An axis whose
 * start and end match is left untouched. cancel sets a flag that turns frames into no-ops until
 * start clears it.
 */
package xyz.evnera.wastedtime.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import java.util.Random;

import xyz.evnera.wastedtime.helpers.Constants;

public class MoveInBoundsAnimation extends Animation {

    private final int mStartX;
    private final int mEndX;

    private final int mStartY;
    private final int mEndY;

    private final View mView;
    private final RelativeLayout.LayoutParams mParams;
    private Random mRandom;
    private float mRatio;
    private boolean mStopAnim = false;

    public MoveInBoundsAnimation(View view, int startX, int endX, int startY, int endY) {
        this.mRatio = 1f;
        this.mView = view;
        // The view must already carry RelativeLayout.LayoutParams, or this cast throws; this same
        // params object is mutated on every frame.
        this.mParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        this.mStartX = startX;
        this.mEndX = endX;
        this.mStartY = startY;
        this.mEndY = endY;
    }

    /**
     * Any ratio other than 1 keeps each frame with a chance of about the ratio, so 0.5 applies
     * roughly half of them.
     */
    public void setFrameRateRatio(float ratio) {
        this.mRatio = ratio;
        mRandom = new Random();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (mStopAnim) return;
        // randomly skips frames to lower the effective frame rate
        if (mRatio != 1f && mRatio < mRandom.nextFloat()) return;
        float secs = interpolatedTime * getDuration() / Constants.MILLISECONDS_PER_SECOND;
        if (mStartX != mEndX) {
            // At secs 1 the margin equals the end value, and it keeps moving past it after that:
            // start 0, end 100 and secs 1.5 give 150.
            mParams.leftMargin = (int) (mStartX + (mEndX - mStartX) * secs);
        }
        if (mStartY != mEndY) {
            mParams.topMargin = (int) (mStartY + (mEndY - mStartY) * secs);
        }
        mView.requestLayout();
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

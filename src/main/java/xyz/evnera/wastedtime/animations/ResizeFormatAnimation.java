/*
 * Resizes a view by interpolating its layout params width and height linearly from start sizes to
 * target sizes, then requesting layout; a negative target leaves that dimension unchanged.
 */
package xyz.evnera.wastedtime.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeFormatAnimation extends Animation {

    private final View mView;
    private final int mWidth;
    private final int mHeight;
    private final int mStartHeight;
    private final int mStartWidth;

    public ResizeFormatAnimation(View view, int height, int width) {
        // Start sizes are read from the view at construction, so they are 0 if the view has not
        // been laid out yet.
        this(view, height, width, view.getHeight(), view.getWidth());
    }

    public ResizeFormatAnimation(View view, int height, int width, int fromHeight, int fromWidth) {
        this.mView = view;
        this.mWidth = width;
        this.mHeight = height;
        mStartWidth = fromWidth;
        mStartHeight = fromHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if(this.mWidth >= 0) {
            // For example, going from 100 to 300 at interpolatedTime 0.5 gives 100 + 100 = 200.
            mView.getLayoutParams().width = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
        }
        if(this.mHeight >= 0) {
            mView.getLayoutParams().height = mStartHeight + (int) ((mHeight - mStartHeight) * interpolatedTime);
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
}

/*
 * Counts a TextView's number from a start value to a new one, setting the text on every frame to
 * the prefix, the formatted current value and the suffix.
 */
package xyz.evnera.wastedtime.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.text.DecimalFormat;

import xyz.evnera.wastedtime.helpers.HelperFuns;

public class TextChangeAnimation extends Animation {

    private final TextView mView;
    private final String mAfter;
    private final String mBefore;
    private final double mNewVal;
    private final double mStartVal;
    private final DecimalFormat mFormat;

    public TextChangeAnimation(TextView view, double startVal, double newVal, String before, String after, int decimalPrecision) {
        // The DecimalFormat comes from keepPrecision with the given precision; the five-argument
        // constructor passes 0.
        mFormat = HelperFuns.Companion.keepPrecision(decimalPrecision);
        this.mView = view;
        this.mAfter = after;
        this.mBefore = before;
        this.mNewVal = newVal;
        this.mStartVal = startVal;
    }

    public TextChangeAnimation(TextView view, double startVal, double newVal, String before, String after) {
        this(view, startVal, newVal, before, after, 0);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation: start 0 and new 80 at interpolatedTime 0.25 give 20 before
        // formatting.
        double val = mStartVal + (mNewVal - mStartVal) * interpolatedTime;
        // The whole string is rebuilt on each frame, so the before and after parts stay fixed
        // around the changing number.
        mView.setText(mBefore + mFormat.format(val) + mAfter);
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

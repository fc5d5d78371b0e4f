/*
 * Sizes the children of a RelativeLayout by fractions of the layout's inner size. Each child holds
 * the nested LayoutParams, which carries a PercentLayoutInfo. On every measure pass, onMeasure
 * turns those fractions into pixel sizes and margins, and only then does RelativeLayout measure
 * the children with them. The generateLayoutParams and checkLayoutParams overrides make children
 * hold that subclass, so there is info to apply.
 */
package xyz.evnera.wastedtime.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose children's params may give their width, height, left and top margin as
 * fractions of this layout's own size (0.9f is 90 %), applied each time it measures. A fraction
 * left unset leaves that param as given.
 */
public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base is the spec size minus padding, whatever the spec mode. For example, a 1080 px
        // spec with 20 px padding on each side gives 1040 px, and a widthPercent of 0.5 then gives
        // 520 px.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
            // apply writes into the child's own params, in place, before the parent measures with
            // them. Children whose params are of another type are skipped.
            if (params instanceof LayoutParams) {
                ((LayoutParams) params).getPercentLayoutInfo().apply((LayoutParams) params, width, height);
            }
        }
        // This call must come after the loop, so that RelativeLayout lays out children with the
        // sizes and margins just computed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        // Converting from MarginLayoutParams keeps the margins; other params pass on only width
        // and height.
        return params instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) params) : new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Returning false for other params makes the ViewGroup convert them through
        // generateLayoutParams when a child is added.
        return params instanceof LayoutParams;
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        /**
         * Every params instance has its own info, with all fractions unset until they are set
         * through getPercentLayoutInfo.
         */
        private final PercentLayoutInfo mPercentLayoutInfo = new PercentLayoutInfo();

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public PercentLayoutInfo getPercentLayoutInfo() {
            return mPercentLayoutInfo;
        }
    }

    /**
     * Fractions of the layout's size; a negative one is unset. Margins follow the axis: left from
     * the width, top from the height.
     */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;

        void apply(MarginLayoutParams params, int width, int height) {
            if (widthPercent >= 0) {
                // 0 is a valid fraction and collapses the size to 0 px, while a negative one keeps
                // the value already there.
                params.width = Math.round(width * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = Math.round(height * heightPercent);
            }
            if (leftMarginPercent >= 0) {
                // With a 1040 px base, a leftMarginPercent of 0.1 gives 104 px. Right and bottom
                // margins are never written.
                params.leftMargin = Math.round(width * leftMarginPercent);
            }
            if (topMarginPercent >= 0) {
                params.topMargin = Math.round(height * topMarginPercent);
            }
        }
    }
}

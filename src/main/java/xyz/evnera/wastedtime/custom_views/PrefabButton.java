/*
 * A button with centered text and a drawable background that a touch listener swaps for a darker
 * image. Its text size, top margin, padding and minimum width are fractions of the screen width.
 * Setting text, or layout params with a WRAP_CONTENT height, makes setHeight post a pass that
 * sizes the button to its wrapped text. Extra touch listeners are chained in front of the
 * background listener.
 */
package xyz.evnera.wastedtime.custom_views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import xyz.evnera.wastedtime.R;
import xyz.evnera.wastedtime.helpers.HelperFuns;

public class PrefabButton extends AppCompatButton {

    /**
     * TEXT_BOX_WIDTH_PROPORTIONAL is a fraction of the button width and the others are fractions
     * of the screen width; at 1080 px the text size is 45 px, the top margin 27, the padding 95
     * and the minimum width 270.
     */
    private static final float TEXT_BOX_WIDTH_PROPORTIONAL = 0.824f;

    private static final float MINIMAL_WIDTH = 0.25f;

    private static final float TEXT_SIZE = 0.041666668f;

    public static final float MARGIN_TOP = 0.025f;

    private static final float PADDING = 0.088f;

    private final Drawable mImage;
    private final Drawable mDarkenImage;
    private boolean mResizing = false;
    private boolean mMarginTop = true;

    private View.OnTouchListener mOnTouch;

    public PrefabButton(final Context context) {
        this(context, null);
    }

    public PrefabButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrefabButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Clearing the transformation method shows the text exactly as it was set, with no
        // all-caps transform.
        setTransformationMethod(null);
        setTextAppearance(getContext(), R.style.font_prefabbutton);
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.text_color));
        mImage = context.getResources().getDrawable(R.drawable.button_large_normal);
        mDarkenImage = context.getResources().getDrawable(R.drawable.button_large_selected);
        this.setBackground(mImage);
        mOnTouch = setBackgroundTouchListener();
        this.setOnTouchListener(mOnTouch);
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(HelperFuns.Companion.getScreenWidth(context), HelperFuns.Companion.getScreenWidth(context)) * TEXT_SIZE);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void addOnTouchEvents(View.OnTouchListener onTouch) {
        final View.OnTouchListener first = mOnTouch == null ? setBackgroundTouchListener() : mOnTouch;
        // The new listener runs first, and && short-circuits, so the earlier chain, including the
        // background swap, only runs when it returns true; the event counts as consumed only if
        // both return true.
        mOnTouch = (v, e) -> {
            return onTouch.onTouch(v, e) && first.onTouch(v,e);
        };
        this.setOnTouchListener(mOnTouch);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mOnTouch = l;
        super.setOnTouchListener(l);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (!getText().equals("") && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setHeight();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        setText(text, type, false);
    }

    public void setText(CharSequence text, BufferType type, boolean makeWrapContent) {
        super.setText(text, type);
        if (makeWrapContent && this.getLayoutParams() != null) {
            this.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (text != null && text.length() != 0 && this.getLayoutParams() != null && this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
            setHeight();
    }

    private void setHeight() {
        // mResizing collapses repeated calls into one posted pass until that pass runs; posting
        // makes the measurement use the width from a later layout pass.
        if (mResizing) return;
        mResizing = true;
        final int smallerSide = Math.min(HelperFuns.Companion.getScreenWidth(this.getContext()), HelperFuns.Companion.getScreenWidth(this.getContext()));
        post(() -> {
            mResizing = false;
            // When the top margin is enabled, the params must be MarginLayoutParams or this cast
            // throws.
            if (mMarginTop) {
                ((ViewGroup.MarginLayoutParams) this.getLayoutParams()).topMargin = (int) (MARGIN_TOP * smallerSide);
            }
            final ViewGroup.LayoutParams params = this.getLayoutParams();
            final int textSize = (int) getTextSize();
            final TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            int roomWidth = (int) (getWidth() * TEXT_BOX_WIDTH_PROPORTIONAL);
            if (roomWidth < 0) {
                throw new Error("sth occurred... text room width = " + roomWidth +" must be >= 0");
            }
            StaticLayout textLayout = new StaticLayout(getText(), textPaint, roomWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            // Height is the padding plus the height of the wrapped text, measured in bold at the
            // current text size within 82.4% of the button width.
            params.height = (int) (PADDING * smallerSide) + textLayout.getHeight();
            // A text height under two text sizes means roughly one line, so the wrap width is
            // replaced by a fixed width of at least MINIMAL_WIDTH of the screen.
            if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT && textLayout.getHeight() < textSize * 2) {
                params.width = (int) Math.max(roomWidth, MINIMAL_WIDTH * smallerSide);
            }
            if (this.getParent() != null) {
                // The params are changed in place rather than through setLayoutParams, so the
                // parent has to be asked to lay out again.
                getParent().requestLayout();
            }
        });
    }

    public void removeMarginTop() {
        // The flag also controls later setHeight passes, which reapply the margin only while it is
        // true.
        mMarginTop = false;
        ViewGroup.LayoutParams layout = this.getLayoutParams();
        if (layout != null && layout instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layout).topMargin = 0;
        }
    }

    public void addDefaultMarginTop() {
        mMarginTop = true;
        ViewGroup.LayoutParams layout = this.getLayoutParams();
        if (layout != null && layout instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layout).topMargin = (int) (MARGIN_TOP * Math.min(HelperFuns.Companion.getScreenWidth(getContext()), HelperFuns.Companion.getScreenWidth(getContext())));
        }
    }

    /**
     * Estimates the line count as the single-line text width divided by roomWidth, rounded up: 500
     * px in 200 px gives 3. A roomWidth of 0 gives Integer.MAX_VALUE for text of nonzero width.
     */
    public static int computeNbLines(int textSize, String text, int roomWidth) {

        Rect bounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = bounds.width();
        return (int) Math.ceil((float)textWidth / roomWidth);
    }


    /**
     * Returns a listener from createOnTouchListener, without installing it, whose callbacks set
     * either the normal or the darkened background.
     */
    private View.OnTouchListener setBackgroundTouchListener() {
        return HelperFuns.Companion.createOnTouchListener(
                () -> setBackground(mImage),
                () -> setBackground(mImage),
                () -> setBackground(mDarkenImage), true);
    }

}

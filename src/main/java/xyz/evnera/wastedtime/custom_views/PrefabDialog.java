/*
 * Builds a dialog from a fixed percent-based layout: a main HTML text, extra views stacked below
 * it, then a row holding a left and a right button. Placement hinges on the shared mIdBelow
 * anchor. Each added view or button goes below the current anchor and then becomes the new anchor,
 * while every button reuses the anchor captured when the first button was added, so they share one
 * row. show() widens a lone button to full width and keeps a showing flag that cancel() and
 * dismiss() clear, which lets setUniqueInstance block a second show. setCancelable installs the
 * touch handling that closes the dialog on an outside tap.
 */
package xyz.evnera.wastedtime.custom_views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import xyz.evnera.wastedtime.R;
import xyz.evnera.wastedtime.helpers.HelperFuns;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class PrefabDialog extends Dialog {

    /**
     * Two buttons take 48.75% each, 97.5% together, leaving a 2.5% gap between the left-aligned
     * and right-aligned buttons.
     */
    private final static float HALF_WIDTH = 0.4875f;
    private final static float TOTAL_WIDTH = 1f;
    /**
     * Text size for a short screen side of 360 units; the constructor scales it, e.g. a 1080 px
     * short side gives 1080 * 15 / 360 = 45 px.
     */
    private static final float TEXT_SIZE = 15;
    private final static float TOP_MARGIN = 0.025f;
    private Button mPositiveButton;

    private Button mLastNegativeOrPositiveButton;

    /**
     * Anchor id shared by all buttons; 0 means no button yet, and the first button copies mIdBelow
     * here so later buttons sit on the same row instead of below one another.
     */
    private int mStateButtonBelow = 0;
    /**
     * Next generated id for views without one; it starts at 1 and grows by one per use, so ids
     * come out as 1, 2, 3 in order of addition.
     */
    private int mIDsOnNewViews = 1;
    private int mCountNegativeOrPositive = 0; //if only one, the width is put to 100%

    /**
     * Showing flag: set before super.show(), cleared by cancel(), dismiss() and a failed show(),
     * and read only when mLockIfShowing is on.
     */
    private final boolean[] mIsShowing = new boolean[]{false};

    private boolean mLockIfShowing = false;

    /**
     * Id of the view that the next added view or button is placed below; it starts at the main
     * text and moves to each newly added view.
     */
    private int mIdBelow;

    private PrefabDialog(@NonNull Context context, int themeResID) {

        super(context, themeResID);

        // The content view must be set before setCancelable below, because that override looks up
        // views from this layout.
        this.setContentView(R.layout.prefab_dialog);
        mIdBelow = R.id.main_text;

        this.setCancelable(true);

        TextView tv = findViewById(R.id.main_text);
        // Pixel size = shorter screen side * 15 / 360, so the text scales with the smaller screen
        // dimension.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(HelperFuns.Companion.getScreenWidth(context), HelperFuns.Companion.getScreenHeight(context)) * TEXT_SIZE / 360);
    }

    public PrefabDialog(@NonNull Context context) {

        this(context, R.style.main_dialogs);
    }

    /**
     * Appends a view under the current anchor and makes it the new anchor, so successive calls
     * stack views top to bottom. Existing PercentRelativeLayout params are reused as they are; any
     * other params are replaced by wrap-content ones with the standard top margin.
     */
    public void addViewBottom(View view) {
        PercentRelativeLayout layout = findViewById(R.id.middle_dialog);
        PercentRelativeLayout.LayoutParams rl = null;
        if (view.getLayoutParams() instanceof PercentRelativeLayout.LayoutParams) {
            rl = (PercentRelativeLayout.LayoutParams) view.getLayoutParams();
        }
        if (rl == null) {
            rl = new PercentRelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            rl.getPercentLayoutInfo().topMarginPercent = TOP_MARGIN;
            view.setLayoutParams(rl);
        }
        layout.addView(view);

        // This is the params object attached to the view, so the rule applies to it even though
        // addView ran first.
        rl.addRule(RelativeLayout.BELOW, mIdBelow);

        int idTemp = view.getId();

        // A view without an id gets a generated one, since the next view's BELOW rule needs an id
        // to point at.
        if (idTemp == View.NO_ID) {
            idTemp = mIDsOnNewViews;
            mIDsOnNewViews++;

            view.setId(idTemp);
        }
        mIdBelow = idTemp;
    }

    /**
     * Adds a right-aligned half-width button; null or empty text falls back to the "ok" string.
     * The button becomes the new anchor and is counted for show()'s full-width rule.
     */
    public void setPositiveButton(String text, final View.OnClickListener listener) {


        mPositiveButton = new PrefabButton(getContext());
        PercentRelativeLayout.LayoutParams rl = new PercentRelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rl.getPercentLayoutInfo().topMarginPercent = TOP_MARGIN;
        mPositiveButton.setLayoutParams(rl);

        if (text == null || text.equals("")) {
            mPositiveButton.setText(HelperFuns.Companion.getStringID(getContext(), "ok"));
        } else {
            mPositiveButton.setText(text);
        }


        rl.getPercentLayoutInfo().widthPercent = HALF_WIDTH;

        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // The first button captures the anchor and a later one reuses it, so positive and negative
        // buttons line up on one row.
        if (mStateButtonBelow == 0) {
            mStateButtonBelow = mIdBelow;
            rl.addRule(RelativeLayout.BELOW, mStateButtonBelow);
        } else {
            rl.addRule(RelativeLayout.BELOW, mStateButtonBelow);
        }

        // The listener runs first, while the dialog is still open; cancel() then closes it
        // whatever the listener did.
        mPositiveButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onClick(view);
            }
            cancel();
        });

        ((PercentRelativeLayout) findViewById(R.id.middle_dialog)).addView(mPositiveButton);


        // The button always gets a generated id, so views added afterwards through addViewBottom
        // go below the buttons.
        int ID = mIDsOnNewViews;
        mIDsOnNewViews++;

        mPositiveButton.setId(ID);
        mIdBelow = ID;

        mLastNegativeOrPositiveButton = mPositiveButton;

        mCountNegativeOrPositive++;
    }

    public void setPositiveButton() {
        this.setPositiveButton("", null);
    }

    public void setPositiveButton(String text) {
        this.setPositiveButton(text, null);
    }

    public void setPositiveButton(final View.OnClickListener listener) {
        this.setPositiveButton("", listener);
    }

    /**
     * Left-aligned counterpart of setPositiveButton with "cancel" as fallback text; text is
     * dereferenced directly, so null throws NullPointerException and only the empty string selects
     * the fallback.
     */
    public void setNegativeButton(String text, final View.OnClickListener listener) {

        Button btn = new PrefabButton(getContext());
        PercentRelativeLayout.LayoutParams rl = new PercentRelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rl.getPercentLayoutInfo().topMarginPercent = TOP_MARGIN;
        btn.setLayoutParams(rl);


        if (text.equals("")) {
            btn.setText(HelperFuns.Companion.getStringID(getContext(), "cancel"));
        } else {
            btn.setText(text);
        }


        rl.getPercentLayoutInfo().widthPercent = HALF_WIDTH;
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        if (mStateButtonBelow == 0) {
            mStateButtonBelow = mIdBelow;
            rl.addRule(RelativeLayout.BELOW, mStateButtonBelow);
        } else {
            rl.addRule(RelativeLayout.BELOW, mStateButtonBelow);
        }

        btn.setOnClickListener(view -> {
            if (listener != null) {
                listener.onClick(view);
            }
            cancel();
        });

        ((PercentRelativeLayout) findViewById(R.id.middle_dialog)).addView(btn);


        int ID = mIDsOnNewViews;
        mIDsOnNewViews++;

        btn.setId(ID);
        mIdBelow = ID;

        mLastNegativeOrPositiveButton = btn;

        mCountNegativeOrPositive++;
    }

    public void setNegativeButton() {
        this.setNegativeButton("", null);
    }

    public void setNegativeButton(String text) {
        this.setNegativeButton(text, null);
    }

    public void setNegativeButton(final View.OnClickListener listener) {
        this.setNegativeButton("", listener);
    }

    /**
     * Returns the most recently added positive button, or null if none was added.
     */
    public Button getPositiveButton() {
        return mPositiveButton;
    }

    public void setText(String txt) {
        TextView textview = findViewById(R.id.main_text);

        // Null or empty text hides the main text entirely; otherwise it is rendered as HTML.
        if (txt == null || txt.isEmpty()) {
            textview.setVisibility(View.GONE);
        } else {
            HelperFuns.Companion.setTextHTML(textview, txt);

            // LinkMovementMethod makes links in the HTML respond to taps.
            textview.setClickable(true);
            textview.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void setTextGravity(int gravity) {
        ((TextView) findViewById(R.id.main_text)).setGravity(gravity);
    }

    @Override
    public void show() {
        // With setUniqueInstance(true), a second show() while already showing is ignored.
        if (mLockIfShowing) {
            if (mIsShowing[0]) {
                return;
            }
        }
        // With exactly one button it is widened from 48.75% to full width; with two, each keeps
        // half width.
        if (mCountNegativeOrPositive == 1) {
            ((PercentRelativeLayout.LayoutParams) mLastNegativeOrPositiveButton.getLayoutParams()).getPercentLayoutInfo().widthPercent = TOTAL_WIDTH;
        }
        // The flag is set before super.show() so the catch below can roll it back.
        mIsShowing[0] = true;
        try {
            super.show();
        } catch (Exception e) {
            // The window could not be added (e.g. the activity is finishing), so the dialog is
            // skipped.
            mIsShowing[0] = false;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setCancelable(boolean cancelable) {
        Button b = findViewById(R.id.cancel_button);
        View fantome = findViewById(R.id.fantome_padding);
        PercentRelativeLayout container = findViewById(R.id.container);
        if (cancelable) {

            PrefabDialog current = this;

            // Closes the dialog on a tap that starts and ends outside the content: ACTION_DOWN
            // outside arms it, moving back over the content or ACTION_CANCEL disarms it, and
            // ACTION_UP while armed cancels. Returning true consumes every event on the container.
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                private boolean[] beingClicked = new boolean[]{false};

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Outside here means isChildContained returns false for the container
                            // at the touch point.
                            if (!HelperFuns.Companion.isChildContained(container, (int) motionEvent.getX(), (int) motionEvent.getY())) {
                                beingClicked[0] = true;
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            beingClicked[0] = false;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (beingClicked[0]) {
                                beingClicked[0] = false;
                                current.cancel();
                            }
                            // performClick runs on every ACTION_UP, armed or not, since this
                            // handler consumes the events itself.
                            container.performClick();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (beingClicked[0]) {
                                if (HelperFuns.Companion.isChildContained(container, (int) motionEvent.getX(), (int) motionEvent.getY())) {
                                    beingClicked[0] = false;
                                }
                            }
                    }
                    return true;
                }
            };

            container.setOnTouchListener(touchListener);
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(view -> this.cancel());

            // INVISIBLE hides the padding view but keeps its space, and the main text is anchored
            // below it.
            fantome.setVisibility(View.INVISIBLE);

            PercentRelativeLayout.LayoutParams mainTextParams = (PercentRelativeLayout.LayoutParams) findViewById(R.id.main_text).getLayoutParams();
            mainTextParams.addRule(RelativeLayout.BELOW, R.id.fantome_padding);
        } else {
            container.setOnTouchListener(null);
            b.setVisibility(View.GONE);
            fantome.setVisibility(View.GONE);
            PercentRelativeLayout.LayoutParams mainTextParams = (PercentRelativeLayout.LayoutParams) findViewById(R.id.main_text).getLayoutParams();
            // A BELOW anchor of 0 clears the rule, so the main text no longer follows the padding
            // view that is now gone.
            mainTextParams.addRule(RelativeLayout.BELOW, 0);
        }
        // The framework call comes after the view changes and sets whether back-key cancellation
        // is allowed.
        super.setCancelable(cancelable);
    }

    /**
     * When true, show() does nothing while this dialog is already showing.
     */
    public void setUniqueInstance(boolean unique) {
        mLockIfShowing = unique;
    }


    @Override
    public void dismiss() {
        // IllegalArgumentException from a detached window is swallowed, and the flag is cleared
        // either way.
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // The window was already detached (e.g. its activity was destroyed), so the dialog is
            // closed all the same.
        }
        mIsShowing[0] = false;
    }

    @Override
    public void cancel() {
        super.cancel();
        mIsShowing[0] = false;
    }

    /**
     * Shows a cancelable dialog with fixed error text and one default "ok" button, which show()
     * stretches to full width as the only button.
     */
    public static void displayErrorMessage(Context context) {
        PrefabDialog dlg = new PrefabDialog(context);
        dlg.setText("Error occurred...");
        dlg.setPositiveButton();
        dlg.setCancelable(true);
        dlg.show();
    }
}

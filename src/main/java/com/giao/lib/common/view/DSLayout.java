/*
 * A vertical, centred stack of a message TextView and a retry Button, built in code. setState
 * chooses the text and whether the button shows, and setButtonClick hands the button's clicks to
 * the caller. The tests read the message as child 0 and click child 1, so the addView order
 * matters.
 */
package com.giao.lib.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltebex.downloadggg8.R;

/**
 * The state layer over a list: hidden, the empty view, or the error view with its retry button.
 */
public class DSLayout extends LinearLayout {
    /**
     * setState compares its argument with GONE, so these codes must stay different from 8.
     */
    public static final int STATE_EMPTY = 17;
    public static final int STATE_ERROR = 18;

    private final TextView message;
    private final Button button;

    public DSLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        message = new TextView(context);
        button = new Button(context);
        button.setText(R.string.retry);
        addView(message);
        addView(button);
    }

    /**
     * GONE (8) hides the layer, STATE_EMPTY shows the empty view, STATE_ERROR the error view.
     */
    public void setState(int state) {
        // Any value other than GONE, unknown ones included, makes the layer visible.
        setVisibility(state == GONE ? GONE : VISIBLE);
        // Every non-error state, GONE included, resets the text to no_results, so the text is
        // already set before the layer shows again.
        message.setText(state == STATE_ERROR ? R.string.search_failed : R.string.no_results);
        button.setVisibility(state == STATE_ERROR ? VISIBLE : GONE);
    }

    public void setButtonClick(OnClickListener listener) {
        button.setOnClickListener(listener);
    }
}

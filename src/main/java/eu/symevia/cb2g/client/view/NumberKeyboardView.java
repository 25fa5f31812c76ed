/*
 * Builds a vertical stack of four horizontal rows of buttons from KEYS in the constructor and
 * routes each click to one OnKeyClickListener. Each button carries its key string as its tag, and
 * onClick compares that tag with the backspace key to choose which listener method to call.
 */
package eu.symevia.cb2g.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A keypad with the digits 0 to 9 and a backspace key, in rows of three.
 */
public class NumberKeyboardView extends LinearLayout implements View.OnClickListener {

    /**
     * Interface for the keys' clicks.
     */
    public interface OnKeyClickListener {
        void onValueKeyClick(String value);

        void onBackspaceKeyClick();
    }

    /**
     * The empty string fills the bottom-left slot so that 0 sits in the middle column; its button
     * is made invisible.
     */
    private static final String[][] KEYS = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "\u232B"}};

    private OnKeyClickListener mListener;

    public NumberKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (String[] keys : KEYS) {
            LinearLayout row = new LinearLayout(context);
            for (String key : keys) {
                Button button = new Button(context);
                button.setText(key);
                button.setTag(key);
                button.setOnClickListener(this);
                // INVISIBLE keeps the empty key's space in the row, unlike GONE, so the columns
                // stay aligned.
                button.setVisibility(key.isEmpty() ? INVISIBLE : VISIBLE);
                // Width 0 with weight 1 gives all three buttons of a row equal width.
                row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored.
        if (mListener == null) {
            return;
        }
        String key = (String) v.getTag();
        // KEYS[3][2] is the backspace key; any other tag goes to onValueKeyClick, which in
        // practice means a digit since the empty key cannot be tapped.
        if (key.equals(KEYS[3][2])) {
            mListener.onBackspaceKeyClick();
        } else {
            mListener.onValueKeyClick(key);
        }
    }
}

package widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A card telling that a list is empty, with an optional action. A tap on the card dismisses it
 * until it is cleared for the next result.
 */
public class EmptyStateView extends LinearLayout {
    private final TextView text;
    private final Button action;
    private boolean dismissed;

    public EmptyStateView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        action = new Button(context);
        action.setVisibility(GONE);
        addView(text);
        addView(action);
        setOnClickListener(v -> {
            dismissed = true;
            setVisibility(GONE);
        });
    }

    public TextView getText() {
        return text;
    }

    public Button getAction() {
        return action;
    }

    /** Without a text or an action there is nothing to say: the card stays hidden. */
    @Override
    public void setVisibility(int visibility) {
        boolean empty = TextUtils.isEmpty(text.getText()) && action.getVisibility() != VISIBLE;
        super.setVisibility(visibility == VISIBLE && empty ? GONE : visibility);
    }

    public boolean isDismissed() {
        return dismissed;
    }

    /** Empties text and action and forgets a dismissal. */
    public void clear() {
        dismissed = false;
        text.setText(null);
        action.setText(null);
        action.setOnClickListener(null);
        action.setVisibility(GONE);
    }
}

/*
 * Shows a menu resource as a column of text rows in the bottom end corner. A tap outside the
 * column closes the fragment. A tap on a row closes it and broadcasts the item id locally. The
 * arguments built by newInstance drive the view: the menu resource, the window padding, the
 * fade-in and the ids to hide. To receive the ids, callers subclass MenuItemListener and register
 * it on the LocalBroadcastManager with intentFilter.
 */
package rg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendelix.showcase.framework.BaseModuleFragment;

import appnavigation.MenuBuilder;

/**
 * The map's overflow menu: lists the items of the map menu that are not hidden (the map modes,
 * activities and dialogs groups name the rest). A tap is broadcast to MenuItemListener and closes it.
 */
public class OverflowMenuFragment extends BaseModuleFragment {
    /**
     * The sender in onItemClicked and MenuItemListener both use these constants, so the action and
     * extra key always match.
     */
    private static final String ACTION_MENU_ITEM = "overflow_menu_item_clicked";
    private static final String EXTRA_ITEM_ID = "menu_item_id";

    /** Receives the taps of the overflow menu; register it with intentFilter(). */
    public abstract static class MenuItemListener extends BroadcastReceiver {
        public abstract void onMenuItemClicked(int menuItemId);

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent that lacks the extra yields View.NO_ID.
            onMenuItemClicked(intent.getIntExtra(EXTRA_ITEM_ID, View.NO_ID));
        }

        public static IntentFilter intentFilter() {
            return new IntentFilter(ACTION_MENU_ITEM);
        }
    }

    /**
     * A null menuResId leaves the key out of the arguments, and the fragment then shows an empty
     * list.
     */
    public static OverflowMenuFragment newInstance(boolean animated, @Nullable Integer menuResId, int[] windowPadding,
                                                   int[] hidden, int[] dialogs, int[] mapModes, int[] activities) {
        Bundle args = new Bundle();
        args.putBoolean("animated", animated);
        if (menuResId != null) args.putInt("menu_res", menuResId);
        args.putIntArray("window_padding", windowPadding);
        args.putIntArray("map_modes", mapModes);
        args.putIntArray("activities", activities);
        args.putIntArray("dialogs", dialogs);
        args.putIntArray("hidden", hidden);
        OverflowMenuFragment fragment = new OverflowMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        FrameLayout root = new FrameLayout(requireContext());
        // The root fills the host, so a tap that misses the list lands here and closes the menu.
        root.setOnClickListener(v -> popBackStack());
        int[] padding = args.getIntArray("window_padding");
        // The array must hold four values, in the order left, top, right and bottom.
        if (padding != null) root.setPadding(padding[0], padding[1], padding[2], padding[3]);

        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        // The list wraps its content and is pinned to the bottom end corner, so the menu grows
        // upward from there and the rest of the root stays tappable.
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        if (args.containsKey("menu_res")) {
            Menu menu = new MenuBuilder(requireContext()).withMenu(args.getInt("menu_res")).build();
            // Converts 12 dp to pixels: at density 2.0 this gives 24 px, used both for the icon
            // gap and for all four row paddings.
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            int[] hidden = args.getIntArray("hidden");
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                int id = item.getItemId();
                // A linear scan over the hidden ids for each item; a null array hides nothing.
                if (hidden != null && java.util.Arrays.stream(hidden).anyMatch(h -> h == id)) continue;
                TextView row = new TextView(requireContext());
                row.setText(item.getTitle());
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
                row.setCompoundDrawablePadding(pad);
                row.setPadding(pad, pad, pad, pad);
                // Each lambda captures its own id, so each row reports its own item.
                row.setOnClickListener(v -> onItemClicked(id));
                list.addView(row);
            }
        }
        // Only the list fades in from transparent; the root appears at once.
        if (args.getBoolean("animated")) {
            list.setAlpha(0f);
            list.animate().alpha(1f).start();
        }
        return root;
    }

    /** Closes first, so the item's screen opens from the screen below the menu. */
    private void onItemClicked(int itemId) {
        // The broadcast manager is taken before the pop, while requireContext still returns this
        // fragment's context.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(requireContext());
        popBackStack();
        broadcasts.sendBroadcast(new Intent(ACTION_MENU_ITEM).putExtra(EXTRA_ITEM_ID, itemId));
    }
}

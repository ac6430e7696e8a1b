/*
 * Keeps menu items in an in-memory MenuBuilder and mirrors them as one TextView row per visible
 * item in a vertical layout. Each change path, inflateMenu, setSelectedItemId and invalidate, ends
 * in rebuild, which discards the rows and creates them anew. A click on a row goes to the listener
 * registered at that moment.
 */
package com.zendelix.showcase.framework.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;

import app.display.DisplayUtils;

/** A vertical list of menu entries (used in the drawer header); one entry can be selected. */
public class MenuLayout extends LinearLayout {

    private final MenuBuilder mMenu;
    @Nullable private NavigationView.OnNavigationItemSelectedListener mListener;

    public MenuLayout(Context context) { this(context, null); }

    /**
     * MenuBuilder is a restricted AppCompat API, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    public MenuLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mMenu = new MenuBuilder(context);
    }

    public Menu getMenu() { return mMenu; }

    @SuppressLint("RestrictedApi")
    public void inflateMenu(@MenuRes int menuRes) {
        // Inflating adds to the items already in the menu, so inflating twice lists the entries
        // twice.
        new MenuInflater(getContext()).inflate(menuRes, mMenu);
        rebuild();
    }

    public void setOnNavigationItemSelectedListener(@Nullable NavigationView.OnNavigationItemSelectedListener listener) {
        mListener = listener;
    }

    /** Checks the item with this id (and unchecks the others) without notifying the listener. */
    public void setSelectedItemId(int itemId) {
        // Every item becomes checkable; an id that no item has leaves all of them unchecked.
        for (int i = 0; i < mMenu.size(); i++) {
            MenuItem item = mMenu.getItem(i);
            item.setCheckable(true);
            item.setChecked(item.getItemId() == itemId);
        }
        rebuild();
    }

    @Override
    public void invalidate() {
        // Items changed directly through getMenu() show up only after this or another rebuild.
        rebuild();
        super.invalidate();
    }

    private void rebuild() {
        // rebuild can be reached through the overridden invalidate(), so this covers a call made
        // before the constructor assigns mMenu.
        if (mMenu == null) return;
        removeAllViews();
        int padding = DisplayUtils.dpToPx(getContext(), 16f);
        for (int i = 0; i < mMenu.size(); i++) {
            MenuItem item = mMenu.getItem(i);
            if (!item.isVisible()) continue;
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setGravity(Gravity.CENTER_VERTICAL);
            // 16 dp at the sides and half of that, 8 dp, above and below.
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(padding);
            row.setSelected(item.isChecked());
            // The listener field is read at click time, so a listener set after inflating still
            // takes effect.
            row.setOnClickListener(v -> { if (mListener != null) mListener.onNavigationItemSelected(item); });
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}

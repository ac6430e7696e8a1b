/*
 * Shows the remote menu entries as tappable text rows in a vertical LinearLayout made in code.
 * setMenus may come before or after the view exists: rows are rebuilt from mMenus whenever both
 * are present, and an empty list hides the section. A tap reaches the activity only if it
 * implements Listener at that moment.
 */
package appnavigation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zendelix.sdk.objects.project.menu.Menu;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer section with the project's remote menu entries. A tap on an entry is reported to the
 * {@link Listener}, which is the hosting activity.
 */
public class RemoteMenuFragment extends Fragment {

    public interface Listener {
        void onMenuSelected(RemoteMenuFragment fragment, Menu menuItem);
    }

    private final List<Menu> mMenus = new ArrayList<>();
    private LinearLayout mList;

    public static RemoteMenuFragment newInstance(Listener listener) {
        return new RemoteMenuFragment();
    }

    @Nullable
    private Listener listener() {
        // Looked up per tap, so a tap is dropped when the fragment has no activity or the activity
        // is not a Listener.
        return getActivity() instanceof Listener ? (Listener) getActivity() : null;
    }

    /** Replaces the shown entries. */
    public void setMenus(List<Menu> menus) {
        // Keeps its own list, so later changes to the passed list do not show here.
        mMenus.clear();
        mMenus.addAll(menus);
        // Before onCreateView mList is null; the entries are bound once the view is created.
        if (mList != null) bind();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mList = new LinearLayout(inflater.getContext());
        mList.setOrientation(LinearLayout.VERTICAL);
        bind();
        return mList;
    }

    private void bind() {
        mList.removeAllViews();
        Context context = mList.getContext();
        // 16 dp in pixels, truncated; e.g. 16 × 2.625 gives 42.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        for (Menu menu : mMenus) {
            TextView item = new TextView(context);
            item.setText(menu.getTitle());
            item.setPadding(pad, pad, pad, pad);
            item.setOnClickListener(v -> {
                Listener l = listener();
                if (l != null) l.onMenuSelected(this, menu);
            });
            mList.addView(item);
        }
        mList.setVisibility(mMenus.isEmpty() ? View.GONE : View.VISIBLE);
    }
}

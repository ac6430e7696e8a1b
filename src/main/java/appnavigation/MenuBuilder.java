package appnavigation;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.PopupMenu;
import android.widget.FrameLayout;

/** Builds a detached Menu from menu resources, for menus that are not owned by a view. */
public class MenuBuilder {

    private final Context mContext;
    private final Menu mMenu;

    public MenuBuilder(Context context) {
        mContext = context;
        mMenu = new PopupMenu(context, new FrameLayout(context)).getMenu();
    }

    public MenuBuilder inflate(int menuRes) {
        new MenuInflater(mContext).inflate(menuRes, mMenu);
        return this;
    }

    public MenuBuilder withMenu(int menuRes) {
        return inflate(menuRes);
    }

    public Menu build() {
        return mMenu;
    }
}

package utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class ViewGroupUtils {
    private ViewGroupUtils() {
    }

    /** The direct children of the group, in drawing order. */
    public static List<View> children(ViewGroup group) {
        List<View> children = new ArrayList<>(group.getChildCount());
        for (int i = 0; i < group.getChildCount(); i++) children.add(group.getChildAt(i));
        return children;
    }

    /** True if the laid-out view reaches beyond the bounds of its (indirect) parent container. */
    public static boolean checkOverflow(View view, ViewGroup container) {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        container.offsetDescendantRectToMyCoords(view, rect);
        return rect.right > container.getWidth() - container.getPaddingRight()
                || rect.bottom > container.getHeight() - container.getPaddingBottom();
    }

    /** The activity the view's context belongs to, or null. */
    @Nullable
    public static Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

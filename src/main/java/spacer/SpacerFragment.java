/*
 * Draws a blank block whose settings come from SpacerAttributes, stored as a serializable argument
 * by newInstance. onCreateView reads them through requireArguments, which throws when the
 * arguments are missing, so the fragment has to be created through the factory. The view is a
 * full-width FrameLayout of the given height in dp, with a MaterialDivider placed by the given
 * gravity and dp insets when showDivider is set.
 */
package spacer;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.divider.MaterialDivider;
import com.zendelix.showcase.framework.SpacerAttributes;

/** Empty space between content blocks, optionally with a divider line. */
public class SpacerFragment extends Fragment {
    private static final String ARG_ATTRIBUTES = "spacer_attributes";

    public static SpacerFragment newInstance(SpacerAttributes attributes) {
        SpacerFragment fragment = new SpacerFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the attributes survive recreation of the fragment.
        args.putSerializable(ARG_ATTRIBUTES, attributes);
        fragment.setArguments(args);
        return fragment;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds: at density 2.0, a value of 16 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SpacerAttributes attributes = (SpacerAttributes) requireArguments().getSerializable(ARG_ATTRIBUTES);
        FrameLayout space = new FrameLayout(requireContext());
        // A fixed pixel height, so the spacer keeps its size whatever the content.
        space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(attributes.getHeight())));
        if (attributes.isShowDivider()) {
            MaterialDivider divider = new MaterialDivider(requireContext());
            divider.setDividerInsetStart(dp(attributes.getDividerInsetStart()));
            divider.setDividerInsetEnd(dp(attributes.getDividerInsetEnd()));
            // The divider's gravity places the line inside the space, for example at its top,
            // center or bottom.
            space.addView(divider, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, attributes.getDividerGravity()));
        }
        return space;
    }
}

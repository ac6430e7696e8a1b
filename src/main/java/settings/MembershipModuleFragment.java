/*
 * Builds a small vertical panel in code from the user currently held by AppSettings: a status
 * label that is enabled only for pro members and, for other users when pro is available, a button
 * that opens the paywall. The layout is decided once in onCreateView, so a later membership change
 * appears only after the view is created again.
 */
package settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseModuleFragment;

import app.feature.FeatureChecker;
import app.settings.AppSettings;
import appnavigation.ModuleNavigator;

/** Shows the user's membership and, without pro, the way to the paywall. */
public class MembershipModuleFragment extends BaseModuleFragment {

    public static MembershipModuleFragment newInstance() {
        return new MembershipModuleFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, for example 32 px at density 2.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        User user = AppSettings.Companion.getInstance(requireActivity().getApplication()).getValue();
        // A missing user or a missing membership counts as not pro.
        boolean isPro = user != null && user.getMembership() != null && user.getMembership().isProUser();
        TextView status = new TextView(requireContext());
        status.setText(com.zendelix.navigation.R.string.premium);
        // The same string serves as label and button text; the label's enabled state is the only
        // thing that tells pro and non-pro users apart.
        status.setEnabled(isPro);
        root.addView(status);
        if (!isPro && FeatureChecker.isProAvailable(requireContext())) {
            Button upgrade = new Button(requireContext());
            upgrade.setText(com.zendelix.navigation.R.string.premium);
            upgrade.setOnClickListener(v -> ModuleNavigator.showPaywall(this, "tag_paywall_dialog"));
            root.addView(upgrade);
        }
        registerContentView(root);
        return root;
    }
}

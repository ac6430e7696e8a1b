/*
 * Static helpers that put dialogs and screens over a BaseModuleFragment: sign-in, registration,
 * paywall, the tutorial wizard and single popups, plus the map search fragment with its view
 * modes. Registration, paywall and wizard do nothing when a dialog under the given tag is already
 * showing, and the paywall and wizard calls also accept a null fragment and then do nothing. The
 * dialogs are shown through the fragment's showDialogFragment, and the paywall through Screens.
 */
package appnavigation;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.detail.WizardPage;
import app.ui.MapSearchFragment;
import app.ui.SearchViewMode;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.showcase.framework.BaseModuleFragment;
import com.zendelix.showcase.map.MapBoxFragment;
import detail.DetailAction;
import detail.DetailDialog;
import login.LoginFragment;
import navigation.Screens;

/** Entry points for the screens the activity opens on top of the current module. */
public final class ModuleNavigator {

    /** Pages of the tutorial wizard and popups. */
    public enum Destination {
        WIZARD_MAPS, WIZARD_PAGE2, WIZARD_PAGE3, NAVIGATION_TUTORIAL_PAGE_3, WIZARD_PAGE5, MANUAL
    }

    private ModuleNavigator() {
    }

    /** Shows the sign-in screen over [fragment]; the user stays where they came from, signed in. */
    public static void openLogin(BaseModuleFragment fragment, boolean register, NavSection source) {
        fragment.showDialogFragment(LoginFragment.newInstance(), LoginFragment.TAG);
    }

    public static void showRegistration(BaseModuleFragment fragment, String tag) {
        // The guard checks the caller's tag, while openLogin shows the dialog under
        // LoginFragment.TAG.
        if (!fragment.isDialogShowing(tag)) openLogin(fragment, true, NavSection.COMMUNITY);
    }

    public static void showPaywall(BaseModuleFragment fragment, String tag) {
        showPaywallDialog(fragment, tag, null, false);
    }

    public static void showPaywallDialog(@Nullable BaseModuleFragment fragment, String tag,
                                         @Nullable DetailAction.Target target, boolean fromStartup) {
        if (fragment == null || fragment.isDialogShowing(tag)) return;
        // Without a target the paywall gets an empty Target built from null.
        Screens.showPaywall(fragment, target != null ? target : new DetailAction.Target(null));
    }

    public static void showTutorialWizard(@Nullable BaseModuleFragment fragment, List<WizardPage.Item> items, String tag) {
        // An empty page list opens no wizard.
        if (fragment == null || items.isEmpty() || fragment.isDialogShowing(tag)) return;
        fragment.showDialogFragment(DetailDialog.newInstance(items), tag);
    }

    public static void showPopup(BaseModuleFragment fragment, WizardPage.Item item) {
        // The tag is "popup_" plus the destination name, e.g. "popup_MANUAL"; no showing-dialog
        // check is made here.
        fragment.showDialogFragment(DetailDialog.newInstance(Collections.singletonList(item)), "popup_" + item.getDestination().name());
    }

    public static MapSearchFragment createSearchFragment(MapBoxFragment.MapController mapController, FilterQueryX filterQuery,
                                                         SearchViewMode.Mode[] modes) {
        MapSearchFragment fragment = Screens.newMapSearch(null, filterQuery);
        // Reuses any arguments newMapSearch already set, so they survive the added modes.
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        ArrayList<String> modeNames = new ArrayList<>();
        for (SearchViewMode.Mode mode : modes) modeNames.add(mode.name());
        // Modes are stored by enum name, in the order given.
        args.putStringArrayList("search_view_modes", modeNames);
        fragment.setArguments(args);
        return fragment;
    }
}

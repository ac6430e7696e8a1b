/*
 * Base fragment that gives every screen a way to reach its host activity, to navigate, to show
 * dialogs and to route the back button. The activity is looked up again on each call, and nothing
 * is cached, so a detached fragment gets null hosts and its navigation calls do nothing. The
 * Navigator forwards to the activity's NavigationListener, and the Host interface covers ui
 * updates, the map and startup. When the fragment attaches, attachRetained uses reflection to fill
 * its annotated interface fields from target or parent fragments or the activity. Dialog and child
 * helpers work on the child fragment manager and check isAdded or saved state first.
 */
package com.zendelix.showcase.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;

import java.util.List;

import app.dialog.BaseDialogFragment;
import app.state.UiState;

/** Base of every screen fragment: dialogs, toolbar, insets, lifecycle owners and the route to the host activity. */
public class BaseFragment extends Fragment {

    /** The activity that hosts the fragments and the map. */
    public interface Host {
        /**
         * Read by Navigator.currentFragment, so isDialogShown and replace act on the module this
         * returns.
         */
        BaseModuleFragment getCurrentFragment();
        void showDialog(BaseDialogFragment dialogFragment, String frgTag);
        boolean canGoBack();
        /**
         * Its returned UiState is dropped when it is reached through getUpdater's Updater.
         */
        UiState updateUi();
        void withMapBox(ResultListener<MapBoxFragment.MapController> callback);
        void registerMapListener(MapFragment.MapFragmentListener mapListener);
        void removeMapListener(MapFragment.MapFragmentListener mapListener);
        void onRefresh();
        /**
         * Called only by Navigator.showStartDialogs.
         */
        void onStartup();
        ActionMode beginActionMode(ActionMode.Callback callback);
    }

    /** Opens, pushes and pops module fragments through the activity's {@link BaseModuleFragment.NavigationListener}. */
    public static class Navigator {
        /**
         * The only state a Navigator holds; the activity is read from it on each call, never kept.
         */
        private final BaseFragment mFragment;

        /**
         * Instances come from navigator() and its aliases, each call building a new one.
         */
        Navigator(BaseFragment fragment) { mFragment = fragment; }

        /**
         * Null when the fragment has no activity or the activity does not implement the interface;
         * every caller checks for null, so its call then does nothing.
         */
        private BaseModuleFragment.NavigationListener listener() {
            return mFragment.getActivity() instanceof BaseModuleFragment.NavigationListener
                    ? (BaseModuleFragment.NavigationListener) mFragment.getActivity() : null;
        }

        public void open(BaseModuleFragment fragment, List<Pair<View, String>> sharedElements) {
            BaseModuleFragment.NavigationListener l = listener();
            if (l != null) l.openFragment(fragment, sharedElements);
        }

        /**
         * This alias and the ones below all forward to open with the same arguments.
         */
        public void push(BaseModuleFragment fragment, List<Pair<View, String>> sharedElements) { open(fragment, sharedElements); }

        public void showFragment(BaseModuleFragment fragment, List<Pair<View, String>> sharedElements) { open(fragment, sharedElements); }

        public void showModule(BaseModuleFragment fragment, List<Pair<View, String>> sharedElements) { open(fragment, sharedElements); }

        public void navigateTo(BaseModuleFragment fragment, List<Pair<View, String>> sharedElements) { open(fragment, sharedElements); }

        /** Opens the module's section (the navigation item of the same name); false when the app has none. */
        public boolean openModule(modules.ModuleId moduleId, @Nullable Intent intent) {
            // Matching is by enum name: a ModuleId matches the NavSection whose name() is equal to
            // its own. The first match decides, and the result of openSection is returned as it
            // is.
            BaseModuleFragment.NavigationListener l = listener();
            if (l == null) return false;
            for (appnavigation.NavSection section : appnavigation.NavSection.values()) {
                if (section.name().equals(moduleId.name())) return l.openSection(section, intent);
            }
            return false;
        }

        public void pop() {
            BaseModuleFragment.NavigationListener l = listener();
            if (l != null) l.popBackStack();
        }

        public void popBackStackTo(String frgBackStackTag) {
            BaseModuleFragment.NavigationListener l = listener();
            if (l != null) l.popBackStack(frgBackStackTag);
        }

        /** The module the activity currently shows. */
        @Nullable
        public BaseFragment currentFragment() {
            // The host's BaseModuleFragment is returned under the wider BaseFragment type.
            Host host = mFragment.host();
            return host != null ? host.getCurrentFragment() : null;
        }

        @Nullable
        public BaseFragment getTopFragment() { return currentFragment(); }

        /** Goes to the target's section; false when the app shows no such section. */
        public boolean navigateTo(navigation.NavTarget target, @Nullable Intent intent) {
            BaseModuleFragment.NavigationListener l = listener();
            // The && short-circuit means no section lookup happens without a listener.
            return l != null && l.navigateToSection(target.section, intent);
        }

        /** Whether the current module shows a dialog. */
        public boolean isDialogShown() {
            // Only direct children of the current module count, so a dialog shown through the
            // activity's or a deeper fragment manager is not seen.
            BaseFragment current = currentFragment();
            if (current == null || !current.isAdded()) return false;
            for (Fragment f : current.getChildFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && f.isAdded()) return true;
            }
            return false;
        }

        /** Runs the startup dialog chain (tutorial, survey, onboarding, purchases) of the host. */
        public void showStartDialogs() {
            Host host = mFragment.host();
            if (host != null) host.onStartup();
        }

        @Nullable
        private static appnavigation.NavSection section(fragments.FragmentType type) {
            for (appnavigation.NavSection section : appnavigation.NavSection.values()) {
                if (type.name().equals(section.name()) || type.name().startsWith(section.name() + "_")) return section;
            }
            return null;
        }

        /** Whether the app shows a navigation item for the module type. */
        public boolean hasModule(fragments.FragmentType type) {
            BaseModuleFragment.NavigationListener l = listener();
            appnavigation.NavSection section = section(type);
            // False when there is no listener, when no section matches, or when the matched
            // section is hidden.
            return l != null && section != null && l.hasSectionVisible(section);
        }

        /** Selects the navigation item of the module type. */
        public void switchTo(fragments.FragmentType type) {
            BaseModuleFragment.NavigationListener l = listener();
            appnavigation.NavSection section = section(type);
            // The result of navigateToSection is ignored, so a section that cannot be shown fails
            // silently.
            if (l != null && section != null) l.navigateToSection(section);
        }

        /** Back to the current section's root: the whole back stack is popped. */
        public void reset() {
            if (mFragment.getActivity() == null) return;
            FragmentManager fm = mFragment.requireActivity().getSupportFragmentManager();
            // The check on isStateSaved skips the pop once the activity has saved its state. A
            // null name with POP_BACK_STACK_INCLUSIVE pops every entry of the activity's manager.
            if (!fm.isStateSaved() && fm.getBackStackEntryCount() > 0) fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        /** Side-by-side panes (wide layouts) instead of one pane over the map. */
        public boolean isDualPane() {
            return mFragment.getActivity() != null && ThemeUtils.isWideLayout(mFragment.requireActivity());
        }

        public void add(BaseModuleFragment fragment, String frgBackStackTag, @Nullable Intent intent, @Nullable List<Pair<View, String>> sharedElements) {
            BaseModuleFragment.NavigationListener l = listener();
            // Passes the tag and intent on, unlike open, which passes neither.
            if (l != null) l.openFragment(fragment, frgBackStackTag, intent, sharedElements);
        }

        /** Shows a (non-module) fragment in place of the current module, on the back stack under tag. */
        public void replace(Fragment fragment, String tag) {
            // Dialogs are shown in the navigator's own fragment through showDialogFragment and
            // never take the module's container.
            if (fragment instanceof DialogFragment) {
                mFragment.showDialogFragment((DialogFragment) fragment, tag);
                return;
            }
            BaseFragment current = currentFragment();
            if (current == null || mFragment.getActivity() == null) return;
            // Uses the current module's container id, so the new fragment takes the module's
            // place, and back restores the module. A plain commit throws once state is saved, so
            // this must run before onSaveInstanceState.
            mFragment.requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(current.getId(), fragment, tag).addToBackStack(tag).commit();
        }

        /** Closes the module: pops everything down to the module's root. */
        public void close() {
            // Uses the parent manager of the navigator's fragment. The name of entry 0 is the tag
            // of the first transaction on that stack.
            FragmentManager fm = mFragment.getParentFragmentManager();
            if (fm.getBackStackEntryCount() > 0) popBackStackTo(fm.getBackStackEntryAt(0).getName());
            // Runs after the pop down to the root entry, so it removes one more level, or is the
            // only pop when the stack is empty.
            pop();
        }
    }

    /** Marks a field that holds a listener set by the parent (kept across recreation by the parent). */
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    @java.lang.annotation.Target(java.lang.annotation.ElementType.FIELD)
    public @interface Listener { }

    /** Marks a field that is retained while the fragment is recreated. */
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    @java.lang.annotation.Target(java.lang.annotation.ElementType.FIELD)
    public @interface Retained { }

    /** What a settings host offers its pages. */
    public interface Callbacks {
        void openModule(BaseModuleFragment fragment, @Nullable List<Pair<View, String>> sharedElements);

        /** Rebuilds the host's content (after a sign-out): a host fragment recreates its view. */
        default void resetContent() {
            // Does nothing unless the implementor is a Fragment that is added.
            if (this instanceof Fragment && ((Fragment) this).isAdded()) {
                Fragment host = (Fragment) this;
                // Detaching and then attaching destroys and recreates the host's view. Allowing
                // state loss lets this run even after state is saved.
                host.getParentFragmentManager().beginTransaction().detach(host).attach(host).commitAllowingStateLoss();
            }
        }
    }

    /** Recomputes the activity's ui state (navigation bar, map insets). */
    public interface Updater {
        /**
         * Backed by Host.updateUi through getUpdater.
         */
        void update();
    }

    /** A header view shown above the content. */
    public interface Header {
        boolean isShown();
    }

    public interface ChildFragmentListener {
        void onChildFragmentClosed(BaseFragment fragment);
    }

    public interface CloseRequestListener {
        void onRequestClose(BaseFragment fragment);
    }

    /**
     * True only when onCreate received a saved state bundle.
     */
    private boolean mRecreated;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Runs after super.onAttach, so getActivity is set. Annotated fields are therefore filled
        // before onCreate or any subclass code reads them.
        attachRetained(this);
    }

    /** Fills the empty @Retained and @Listener fields of [fragment] from its target, a parent fragment or the activity. */
    public static void attachRetained(Fragment fragment) {
        // Walks from the concrete class up to the class just below Fragment, so private fields of
        // every intermediate subclass are seen.
        for (Class<?> c = fragment.getClass(); c != null && c != Fragment.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                // Only fields that are annotated and typed by an interface qualify; other
                // annotated fields are left untouched.
                if (!(field.isAnnotationPresent(Retained.class) || field.isAnnotationPresent(Listener.class)) || !field.getType().isInterface()) continue;
                field.setAccessible(true);
                try {
                    // A field that already holds a value is kept, so values set by the parent
                    // before attach win.
                    if (field.get(fragment) != null) continue;
                    // The search starts at the target fragment if one is set, else at the parent,
                    // and climbs through parent fragments. For example, a Callbacks field in a
                    // child whose grandparent implements Callbacks gets the grandparent.
                    for (Object owner = fragment.getTargetFragment() != null ? fragment.getTargetFragment() : fragment.getParentFragment();
                         owner != null; owner = owner instanceof Fragment ? ((Fragment) owner).getParentFragment() : null) {
                        if (field.getType().isInstance(owner)) { field.set(fragment, owner); break; }
                    }
                    // The activity is the last resort, used only if no fragment in the chain
                    // matched.
                    if (field.get(fragment) == null && field.getType().isInstance(fragment.getActivity())) field.set(fragment, fragment.getActivity());
                } catch (IllegalAccessException e) {
                    // Rethrown unchecked so onAttach fails instead of leaving the field null.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets subclasses skip first-start work when the system recreates them.
        mRecreated = savedInstanceState != null;
    }

    public boolean isRecreated() { return mRecreated; }

    /**
     * Cheap because a Navigator holds only this fragment.
     */
    public Navigator navigator() { return new Navigator(this); }

    public Navigator getNavigator() { return navigator(); }

    public Navigator moduleNavigator() { return navigator(); }

    /**
     * Null while the fragment is detached or when the activity does not implement Host.
     */
    @Nullable
    public Host host() { return getActivity() instanceof Host ? (Host) getActivity() : null; }

    /**
     * A new client is made on every call; requireContext throws IllegalStateException when the
     * fragment is not attached.
     */
    public OAX oax() { return new OAX(requireContext()); }

    public OAX getOax() { return oax(); }

    public OAX sdk() { return oax(); }

    public OAX oaClient() { return oax(); }

    // lifecycle owners: the view's while a view exists, else the fragment's own
    public LifecycleOwner getLifecycleOwner() { return getView() != null ? getViewLifecycleOwner() : this; }
    /**
     * Before the view exists this is the fragment itself, so observers added then stay registered
     * across view recreations until the fragment is destroyed.
     */
    public LifecycleOwner getSafeViewLifecycleOwner() { return getLifecycleOwner(); }
    public LifecycleOwner lifecycleOwner() { return getLifecycleOwner(); }
    public LifecycleOwner observerOwner() { return getLifecycleOwner(); }
    public LifecycleOwner observerLifecycleOwner() { return getLifecycleOwner(); }
    public LifecycleOwner moduleLifecycleOwner() { return getLifecycleOwner(); }

    @Nullable
    public Updater getUpdater() {
        Host host = host();
        // The host is captured now, so the Updater keeps calling this activity even if the
        // fragment later moves to another one.
        return host != null ? host::updateUi : null;
    }

    @Nullable
    public Updater uiController() { return getUpdater(); }

    private android.os.Handler mMainHandler;

    /** A handler on the main thread, for work that must run after the current event. */
    public android.os.Handler mainHandler() {
        // Created on first use and reused afterwards.
        if (mMainHandler == null) mMainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        return mMainHandler;
    }

    /**
     * False from the moment removal starts, or while the activity is finishing, even though the
     * fragment may still be added.
     */
    public boolean isActive() { return isAdded() && !isDetached() && !isRemoving() && getActivity() != null && !getActivity().isFinishing(); }

    public boolean isFragmentAlive(Fragment fragment) { return fragment.isAdded() && fragment.getActivity() != null && !fragment.getActivity().isFinishing(); }

    /**
     * Any fragment with the tag counts, not just dialogs.
     */
    public boolean isFragmentShown(String tag) { return isAdded() && getChildFragmentManager().findFragmentByTag(tag) != null; }

    public void showDialogFragment(DialogFragment dialogFragment, String frgTag) {
        // The dialog is dropped silently if the fragment is not added, if state is saved, or if a
        // fragment with the same tag is already present. The last check keeps repeated calls from
        // stacking copies.
        if (!isAdded() || getChildFragmentManager().isStateSaved() || isDialogShowing(frgTag)) return;
        dialogFragment.show(getChildFragmentManager(), frgTag);
    }

    public void showDialog(DialogFragment dialogFragment, String frgTag) { showDialogFragment(dialogFragment, frgTag); }

    public void showFragment(DialogFragment dialogFragment, String frgTag) { showDialogFragment(dialogFragment, frgTag); }

    public boolean hasFragmentShown(String tag) { return isFragmentShown(tag); }

    public boolean isDialogShowing(String frgTag) { return isAdded() && getChildFragmentManager().findFragmentByTag(frgTag) != null; }

    public void dismissDialog(String frgTag) {
        if (!isAdded()) return;
        Fragment f = getChildFragmentManager().findFragmentByTag(frgTag);
        // A fragment under the tag that is not a DialogFragment is left in place.
        if (f instanceof DialogFragment) ((DialogFragment) f).dismissAllowingStateLoss();
    }

    /**
     * Unlike the tag form, this does not check isAdded.
     */
    public void dismissDialog(DialogFragment dialogFragment) { dialogFragment.dismissAllowingStateLoss(); }

    public void hideChildFragment(@Nullable Fragment fragment, String tag) {
        // The given fragment takes precedence; the tag is searched only when it is null.
        Fragment f = fragment != null ? fragment : getChildFragmentManager().findFragmentByTag(tag);
        if (f != null && isAdded()) getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
    }

    public void removeFragment(Fragment fragment, String tag, boolean allowStateLoss) {
        if (!isAdded()) return;
        androidx.fragment.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction().remove(fragment);
        // The caller chooses whether a commit after the state is saved throws or loses state.
        if (allowStateLoss) ft.commitAllowingStateLoss(); else ft.commit();
    }

    public void hideKeyboard() {
        View view = getView();
        // Without a view there is no window token, so the keyboard is left as it is.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** True when the back press may go back within this fragment (children first). */
    public boolean canNavigateBack() { return isAdded() && getChildFragmentManager().getBackStackEntryCount() > 0; }

    public boolean handleBackPressed() {
        if (isAdded()) {
            // Visible BaseFragment children are asked first and recursively, so the deepest
            // visible fragment gets the press first. The first child that handles it ends the
            // search.
            for (Fragment f : getChildFragmentManager().getFragments()) {
                if (f instanceof BaseFragment && f.isVisible() && ((BaseFragment) f).handleBackPressed()) return true;
            }
            // Only if no child took the press is this fragment's own child back stack popped.
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
                return true;
            }
        }
        // False leaves the press to the caller, for example the activity's own back handling.
        return false;
    }


    public void setupToolbar(@Nullable Toolbar toolbar) {
        if (toolbar == null) return;
        // The navigation icon acts like the system back button, so it takes the same
        // handleBackPressed route through the activity.
        toolbar.setNavigationOnClickListener(v -> { if (getActivity() != null) getActivity().onBackPressed(); });
    }
}

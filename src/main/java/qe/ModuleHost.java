package qe;

import com.zendelix.showcase.framework.BaseFragment;

/**
 * Base of the fragment that hosts the module screens over the map; navigation between the
 * modules goes through BaseFragment's navigator.
 */
public abstract class ModuleHost extends BaseFragment {
}

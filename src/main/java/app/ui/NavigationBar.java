package app.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/** The tab bar of a tabbed screen. */
public class NavigationBar {

    /** Which items of the bar are active; the last one activated is the active tab. */
    public static class NavigationState {
        private final Map<String, Boolean> mActive = new LinkedHashMap<>();
        private String mActiveTab;

        public boolean isActive(String item) { return Boolean.TRUE.equals(mActive.get(item)); }

        public void setActive(String item, boolean active) {
            mActive.put(item, active);
            if (active) {
                mActiveTab = item;
            } else if (item.equals(mActiveTab)) {
                mActiveTab = null;
                for (Map.Entry<String, Boolean> e : mActive.entrySet()) {
                    if (e.getValue()) mActiveTab = e.getKey();
                }
            }
        }

        public String getActiveTab() { return mActiveTab; }
    }
}

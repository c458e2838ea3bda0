package us.elririo.preference;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A named on/off setting with named children, kept in the order they were added. A group (built
 * without a state) stays hidden until it is made visible; a setting built with a state is shown.
 */
public class TreePreference<K> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mName;
    private boolean mON;
    private boolean mVisible;
    private final LinkedHashMap<K, TreePreference<?>> mChildren = new LinkedHashMap<K, TreePreference<?>>();

    public TreePreference(String name) {
        mName = name;
    }

    public TreePreference(String name, boolean on) {
        mName = name;
        mON = on;
        mVisible = true;
    }

    public void addPreference(K key, TreePreference<?> child) {
        mChildren.put(key, child);
    }

    public TreePreference<?> getPreference(K key) {
        return mChildren.get(key);
    }

    public Set<Map.Entry<K, TreePreference<?>>> getPreferences() {
        return mChildren.entrySet();
    }

    public String getName() {
        return mName;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setON(boolean on) {
        mON = on;
    }

    public boolean isON() {
        return mON;
    }
}

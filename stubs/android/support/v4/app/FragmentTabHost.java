// Stand-in for the Android support library's FragmentTabHost: a TabHost that shows the current
// tab's fragment in a container through the platform FragmentManager, and still calls the app's own
// OnTabChangeListener.
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private final Map<String, Tab> tabs = new HashMap<>();
    private Context context;
    private FragmentManager manager;
    private int containerId;
    private OnTabChangeListener listener;
    private android.app.Fragment current;

    private static class Tab {
        final Class<?> fragmentClass;
        final Bundle args;
        android.app.Fragment fragment;

        Tab(Class<?> fragmentClass, Bundle args) {
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
        this.context = context;
        this.manager = manager;
        this.containerId = containerId;
        super.setOnTabChangedListener(this);
    }

    public void addTab(TabSpec spec, Class<?> fragmentClass, Bundle args) {
        // The tab's own content is an empty view: the fragment fills the container instead.
        spec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(context);
            }
        });
        tabs.put(spec.getTag(), new Tab(fragmentClass, args));
        addTab(spec);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first tab may have been made current before the app could show it.
        if (current == null) {
            // The support class also runs the manager's pending transactions right after this
            // commit; this stub only commits, so the fragment is added later, when the main thread
            // handles the transaction.
            showTab(getCurrentTabTag());
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        showTab(tabId);
        if (listener != null) {
            listener.onTabChanged(tabId);
        }
    }

    /**
     * When asked for the tab that is already current, the support class does nothing, but this
     * stub detaches and reattaches that fragment.
     */
    private void showTab(String tabId) {
        Tab tab = tabs.get(tabId);
        if (tab != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            if (current != null) {
                transaction.detach(current);
            }
            if (tab.fragment == null) {
                tab.fragment = android.app.Fragment.instantiate(context, tab.fragmentClass.getName(), tab.args);
                transaction.add(containerId, tab.fragment, tabId);
            } else {
                transaction.attach(tab.fragment);
            }
            current = tab.fragment;
            transaction.commit();
        }
    }
}

/*
 * Stand-in for the phone's tabbed screens (TabActivity, TabHost, TabHost.TabSpec). Robolectric's own
 * shadows of these keep the tabs in a detached fake host, so the views a TabActivity inflates into
 * its tab content never reach the window. These shadows replace them and implement nothing, so the
 * framework's real classes run as on a phone. Registered in src/test/resources/robolectric.properties.
 */
package com.CysaRen.cysaren.stubs;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public class Tabs {
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}

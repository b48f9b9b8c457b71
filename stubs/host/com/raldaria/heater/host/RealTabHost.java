// Part of the phone stand-in (the host): Robolectric's own shadow of TabHost keeps tabs in a list
// and never builds the tab bar or switches the tab contents. These empty shadows replace it, so
// the platform's real TabHost and TabSpec run, as on a phone (robolectric.properties names them).
package com.raldaria.heater.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}

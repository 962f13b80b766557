/*
 * Describes one entry of a navigation list: a header, settings, subscription, separator or device
 * item. Non-device cards take a type and an optional debug flag, with deviceType left Unknown.
 * Device cards are typed Device and carry their device type and whether that device is currently
 * active.
 */
package com.soldalor.pss_common_library.objects;

import com.soldalor.perfectscreenshotadfree.MainActivity;

public class NavCard {
    public MainActivity.DeviceType deviceType;
    public boolean isCurrenlyActive;
    public NavCardType navCardType;
    public boolean debugMode;

    /**
     * Private, so every card gets its fields set through one of the public constructors.
     */
    private NavCard() {}
    public NavCard(NavCardType navCardType) {
        this.navCardType = navCardType;
        deviceType = MainActivity.DeviceType.Unknown;
        isCurrenlyActive = false;
        debugMode = false;
    }
    public NavCard(NavCardType navCardType, boolean debugMode) {
        this.navCardType = navCardType;
        deviceType = MainActivity.DeviceType.Unknown;
        isCurrenlyActive = false;
        this.debugMode = debugMode;
    }
    public NavCard(MainActivity.DeviceType deviceType, boolean isCurrenlyActive) {
        navCardType = NavCardType.Device;
        this.deviceType = deviceType;
        this.isCurrenlyActive = isCurrenlyActive;
        debugMode = false;
    }

    public enum NavCardType { Header, Settings, Subscription, Separator, Device }
}

/*
 * Reports whether Wi-Fi is switched on by comparing WifiManager's state with WIFI_STATE_ENABLED,
 * so transitional states such as enabling count as off.
 */
package app.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiUtils {

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }


}

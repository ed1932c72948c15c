package switching;

import android.content.Context;

import app.billing.BillingManager;

/**
 * Switching players is a full-version feature.
 */
public final class PlayerSwitching {
    public static boolean isAllowed(Context context) {
        return BillingManager.isFullVersion(context);
    }
}

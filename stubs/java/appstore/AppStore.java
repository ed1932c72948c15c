// Stand-in for the app store's billing service, which does not run here. It always answers that
// nothing was bought, has no price to offer and runs no purchase; only a test's own call to
// setPurchased makes it answer paid.
package appstore;

import android.app.Activity;
import android.content.Context;

public final class AppStore {
    private static boolean purchased = false;

    /**
     * For tests only.
     */
    public static void setPurchased(boolean isPurchased) {
        purchased = isPurchased;
    }

    public static boolean isPurchased(Context context, String productId) {
        return purchased;
    }

    /**
     * Returns null: this stand-in has no price to offer.
     */
    public static String getPrice(Context context, String productId) {
        return null;
    }

    /**
     * Returns false: this stand-in runs no purchase.
     */
    public static boolean purchase(Activity activity, String productId) {
        return false;
    }
}

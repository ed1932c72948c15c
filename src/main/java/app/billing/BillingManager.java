package app.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import appstore.AppStore;

/**
 * Keeps the full-version state. It asks the app store whether the full version was bought, what it
 * costs and to run the purchase, and tells its listeners each answer.
 */
public class BillingManager {
    public interface Listener {
        void onPurchaseChecked(boolean isFullVersion);

        void onPurchased();

        void onDetailsLoaded();
    }

    private static final String FULL_VERSION_PRODUCT = "full_version";

    private static BillingManager instance;

    private final List<Listener> listeners = new ArrayList<>();
    private boolean fullVersion = false;
    private String price;

    public static void init(Context context) {
        instance = new BillingManager();
        instance.checkPurchases(context);
    }

    public static BillingManager getInstance() {
        return instance;
    }

    /**
     * The state found by the last purchase check.
     */
    public static boolean isFullVersion(Context context) {
        return instance.fullVersion;
    }

    public void checkPurchases(Context context) {
        fullVersion = AppStore.isPurchased(context, FULL_VERSION_PRODUCT);
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onPurchaseChecked(fullVersion);
        }
    }

    /**
     * Listeners hear of the price only when the store offers one.
     */
    public void queryDetails(Context context) {
        price = AppStore.getPrice(context, FULL_VERSION_PRODUCT);
        if (price != null) {
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onDetailsLoaded();
            }
        }
    }

    public String getPrice() {
        return price;
    }

    public void launchPurchaseFlow(Activity activity) {
        if (AppStore.purchase(activity, FULL_VERSION_PRODUCT)) {
            fullVersion = true;
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onPurchased();
            }
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}

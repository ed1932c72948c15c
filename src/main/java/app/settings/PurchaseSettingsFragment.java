/*
 * Serves as the base for settings screens whose lower part depends on the purchase state. The
 * final onCreatePreferences first lets the subclass add its entries through addPreferences. It
 * then appends either the purchase block or, when shouldShowThanks allows, the thanks block, and
 * registers with BillingManager until onDestroy. Later billing callbacks swap the blocks:
 * onPurchaseChecked only when the state differs from the purchased flag, and onPurchased always.
 */
package app.settings;

import android.os.Bundle;

import androidx.preference.Preference;

import app.billing.BillingManager;
import com.jb.widget.music.R;

public abstract class PurchaseSettingsFragment extends BasePreferenceFragment implements BillingManager.Listener {
    /**
     * Static, so the last shown state is shared by every subclass screen.
     */
    private static boolean purchased = false;

    private void showFreeVersion() {
        purchased = false;
        Preference pref = findPreference("pref_category_full_version");
        if (pref != null) {
            // Any full-version category already on screen is removed before the purchase block is
            // added.
            getPreferenceScreen().removePreference(pref);
        }

        addPreferencesFromResource(R.xml.pref_purchase);

        updatePurchasePrice();

        Preference p = findPreference("pref_init_purchase");
        if (p != null) {
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    BillingManager.getInstance().launchPurchaseFlow(getActivity());
                    return true;
                }
            });
        }
    }

    private void showFullVersion() {
        purchased = true;
        Preference pref = findPreference("pref_category_full_version");
        if (pref != null) {
            getPreferenceScreen().removePreference(pref);
        }
        if (shouldShowThanks()) {
            addPreferencesFromResource(R.xml.pref_thanks);
        }
    }

    private void updatePurchasePrice() {
        final Preference preferenceInitPurchase = findPreference("pref_init_purchase");
        if (preferenceInitPurchase == null || getContext() == null) {
            return;
        }

        String price = BillingManager.getInstance().getPrice();
        if (price != null) {
            preferenceInitPurchase.setTitle(String.format(getString(R.string.pref_purchase_title_price), price));
        } else {
            // Without a known price the details are queried, and onDetailsLoaded calls this method
            // again to set the title.
            BillingManager.getInstance().queryDetails(getContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreatePreferences.
        BillingManager.getInstance().removeListener(this);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        addPreferences(savedInstanceState, rootKey);

        if (BillingManager.isFullVersion(getContext())) {
            showFullVersion();
        } else {
            showFreeVersion();
        }

        BillingManager.getInstance().addListener(this);
    }

    public abstract void addPreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onPurchaseChecked(boolean isFullVersion) {
        // Skips the rebuild when the shown state already matches.
        if (purchased == isFullVersion) {
            return;
        }

        if (isFullVersion) {
            showFullVersion();
        } else {
            showFreeVersion();
        }
    }

    protected boolean shouldShowThanks() {
        return  true;
    }

    @Override
    public void onPurchased() {
        showFullVersion();
    }

    @Override
    public void onDetailsLoaded() {
        updatePurchasePrice();
    }
}

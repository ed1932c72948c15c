/*
 * Host activity for settings screens that opens nested screens on demand. When a preference
 * requests a fragment, its key is passed to the subclass's createFragment, and the returned
 * fragment replaces the content view on the back stack. Startup hides the toolbar back button and
 * then applies the theme.
 */
package app.widget;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.actionbar.ActionBarController;
import app.actionbar.ToolbarHost;
import app.actionbar.ThemeApplier;
import app.logging.Logger;

public abstract class FragmentPreferenceActivity extends ToolbarHost implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    protected void setActionBarBackEnabled(boolean actionBarBackEnabled) {
        ActionBarController bar = getActionBarController();
        if (bar != null) {
            bar.setBackButtonEnabled(actionBarBackEnabled);
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        Logger.log("preference start fragment");
        Logger.log(pref.getKey());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = createFragment(pref.getKey());
        if (fragment != null) {
            ft.replace(android.R.id.content, fragment, pref.getKey());
            ft.addToBackStack(pref.getKey());
            ft.commit();
        }
        return true;
    }

    public abstract Fragment createFragment(String key);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarBackEnabled(false);
        ThemeApplier.apply(this);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }
}

package app.widget;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.d_2;

import e.ActionBarController;
import e.ToolbarHost;
import g3.ThemeApplier;
import u3.Logger;

/**
 * Handles preference clicks by putting the fragment for the preference's key in place of the whole
 * content view.
 */
public abstract class FragmentPreferenceActivity extends ToolbarHost implements d_2.e_2 {

    /**
     * Does nothing when there is no action bar controller.
     */
    protected void setActionBarBackEnabled(boolean actionBarBackEnabled) {
        ActionBarController bar = getActionBarController();
        if (bar != null) {
            bar.setBackButtonEnabled(actionBarBackEnabled);
        }
    }

    @Override
    public boolean j(d_2 caller, Preference pref) {
        Logger.log("preference start fragment");
        Logger.log(pref.o());
        FragmentTransaction ft = u().l();
        Fragment fragment = createFragment(pref.o());
        // A null fragment leaves the screen as it is, but the click is still reported as handled.
        if (fragment != null) {
            ft.replace(android.R.id.content, fragment, pref.o());
            // The key names both the fragment tag and the back-stack entry, so Back returns to the
            // previous screen.
            ft.addToBackStack(pref.o());
            ft.h();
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

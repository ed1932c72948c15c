/*
 * Base for settings fragments that sets up the host activity's action bar on resume and pause, can
 * hide list dividers, and routes custom preference dialogs. Subclasses steer it by overriding
 * hasDividers, showsTitle and getTitleRes. onResume applies their choices and onPause applies the
 * inverse. The host activity must implement ToolbarHost.
 */
package app.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.jb.widget.components.SeekBarPreference;
import com.jb.widget.components.TimePreference;

import app.actionbar.ActionBarController;
import app.actionbar.ToolbarHost;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Override with false to get the transparent, zero-height divider set in onViewCreated.
     */
    protected boolean hasDividers() {
        return true;
    }

    /**
     * false, the default, makes onResume hide the title and show the up button; true reverses
     * both.
     */
    protected boolean showsTitle() {
        return false;
    }

    /**
     * A negative value, such as the default -1, leaves the action bar title unchanged; zero or
     * more is passed to setTitle.
     */
    protected int getTitleRes() {
        return -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cast throws ClassCastException if the activity does not implement ToolbarHost. A
        // null controller is allowed and skips all changes.
        ActionBarController actionBarController = ((ToolbarHost) getActivity()).getActionBarController();
        if (actionBarController != null) {
            // Each flag here is the opposite of the one set in onResume, so the two overrides switch the
            // bar between title mode and up-button mode.
            actionBarController.setDisplayShowTitle(!showsTitle());
            actionBarController.setDisplayHomeAsUp(showsTitle());
            actionBarController.setHomeButtonEnabled(showsTitle());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarController actionBarController = ((ToolbarHost) getActivity()).getActionBarController();
        if (actionBarController != null) {
            actionBarController.setDisplayShowTitle(showsTitle());
            actionBarController.setDisplayHomeAsUp(!showsTitle());
            actionBarController.setHomeButtonEnabled(!showsTitle());

            // Only runs when a subclass supplies a title resource.
            if (getTitleRes() >= 0) {
                actionBarController.setTitle(getTitleRes());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Transparent divider without height
        if (!hasDividers()) {
            setDivider(new ColorDrawable(0));
            setDividerHeight(0);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Subclasses overriding this must call super, or home-button clicks never reach
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // A true result from either helper ends handling here; only when both return false does
        // the default dialog handling run.
        if (SeekBarPreference.showSeekBarDialog(this, preference)) {
            return;
        }
        if (TimePreference.showTimeDialog(this, preference)) {
            return;
        }
        super.onDisplayPreferenceDialog(preference);
    }
}

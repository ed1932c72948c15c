package app.actionbar;

import androidx.appcompat.app.ActionBar;

/**
 * Switches the parts of an activity's support action bar.
 */
public class ActionBarController {
    private final ActionBar actionBar;

    public ActionBarController(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setDisplayShowTitle(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayHomeAsUp(boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(int resId) {
        actionBar.setTitle(resId);
    }

    /**
     * The back button is the home button shown as up.
     */
    public void setBackButtonEnabled(boolean enabled) {
        setDisplayHomeAsUp(enabled);
        setHomeButtonEnabled(enabled);
    }
}

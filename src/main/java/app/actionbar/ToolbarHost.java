package app.actionbar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity whose screens switch its action bar through an ActionBarController.
 */
public abstract class ToolbarHost extends AppCompatActivity {
    /**
     * Returns null when the activity has no action bar.
     */
    public ActionBarController getActionBarController() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null ? new ActionBarController(actionBar) : null;
    }
}

/*
 * Hosts MusicWidgetConfigFragment for the widget id from the launch intent, builds its
 * WidgetLayoutConfig, and enables Save from the fragment's change callbacks. Save first requires
 * the notification listener to be granted, then writes the layout, returns RESULT_OK with the same
 * widget id and asks the provider to update that widget. Cancel finishes without setting a result.
 */
package com.jb.widget.music.configuration;

import android.app.ActionBar;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.jb.widget.music.MusicWidgetProvider;
import com.jb.widget.music.NotificationListener;
import com.jb.widget.music.R;

import app.actionbar.ToolbarHost;

/**
 * The configuration screen for the {@link MusicWidgetProvider MusicWidgetProvider} AppWidget.
 */
public class MusicWidgetConfigurationActivity extends ToolbarHost {

    /**
     * Stays 0 when the intent has no extras; becomes INVALID_APPWIDGET_ID when extras lack the id.
     */
    private int appWidgetId;
    /**
     * Set by the config listener when a layout is chosen; read by onPrepareOptionsMenu.
     */
    boolean canSave = false;

    MusicWidgetConfigFragment configFragment = null;
    WidgetLayoutConfig widgetConfig = null;

    private void saveAndFinish() {

        // Without the listener grant, saving stops here with the dialog shown; the user has to
        // press Save again afterwards.
        if (!NotificationListener.ensureEnabled(this)) {
            return;
        }

        if(configFragment != null) {
            configFragment.saveLayout();
        }
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

        // Request an update
        MusicWidgetProvider.requestWidgetUpdate(this, appWidgetId);

        finish();
    }

    protected void updateTitle() {

        // Uses the platform action bar; when it is null the title is left unchanged.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.create_widget);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }


        setContentView(R.layout.activity_music_widget_configuration);

        updateTitle();

        // The config is loaded for this widget id before the fragment exists; the fragment syncs
        // from it once its preferences are created.
        widgetConfig = new WidgetLayoutConfig(appWidgetId, this);
        configFragment = new MusicWidgetConfigFragment();
        configFragment.setConfig(widgetConfig);
        configFragment.setListener(new MusicWidgetConfigFragment.OnConfigChangedListener() {
            @Override
            public void onConfigChanged(WidgetLayoutConfig config) {
                // Any accepted change with a layout set enables Save; invalidateOptionsMenu makes
                // onPrepareOptionsMenu run again.
                canSave = config.layout != null;
                invalidateOptionsMenu();
            }
        });

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_music_widget_configuration, configFragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int itemId = item.getItemId();
        if (itemId == R.id.action_save) {
            saveAndFinish();
            return true;
        }

        if (itemId == R.id.action_cancel) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean res =  super.onPrepareOptionsMenu(menu);

        // Save is enabled when auto layout is on in the working preference or a layout was picked
        // in this session.
        menu.findItem(R.id.action_save).setEnabled(MusicWidgetConfigFragment.isAutoLayoutEnabled(this) || this.canSave);

        return  res;
    }

}

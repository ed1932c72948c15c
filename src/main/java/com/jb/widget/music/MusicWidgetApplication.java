/*
 * Application subclass that exposes itself through a static accessor set in onCreate, starts
 * billing at launch, and holds a PlayerContainer reference set by other code.
 */
package com.jb.widget.music;

import app.billing.BillingManager;

import app.mediaplayer.PlayerContainer;

import app.widget.CustomApplication;

public class MusicWidgetApplication extends CustomApplication {
    /**
     * Null until onCreate has run.
     */
    private static MusicWidgetApplication instance;

    public static MusicWidgetApplication getInstance() {
        return MusicWidgetApplication.instance;
    }
    private PlayerContainer store;

    public PlayerContainer getStore() {
        return store;
    }

    public void setStore(PlayerContainer store) {
        this.store =store;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MusicWidgetApplication.instance = this;

        BillingManager.init(getApplicationContext());
    }

}

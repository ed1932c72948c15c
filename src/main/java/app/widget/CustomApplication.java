/*
 * Application subclass whose startup only runs the default initialization.
 */
package app.widget;

import android.app.Application;

public class CustomApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}

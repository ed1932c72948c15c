/*
 * Debug helper that writes each extra of an Intent to the log as key and value. It logs a fixed
 * message instead when the intent or its extras are null.
 */
package app.util;

import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

import app.logging.Logger;

public class IntentLogger {


    private static void logBundle(Bundle bundle, String prefix) {
        if (bundle == null) {
            Logger.log("Cannot log null bundle");
            return;
        }
        Set<String> keys = bundle.keySet();
        // A failure reading one value logs a no-string line for that key, and the loop continues
        // with the next key.
        for (String key : keys) {
            String value = "";
            try {
                value = bundle.getString(key);
                Logger.log(prefix + key + ": " + value);
            } catch (Exception e) {
                Logger.log(prefix + key + " is no string");
            }
        }
    }

    public static void logIntentExtras(Intent intent) {
        if (intent == null) {
            Logger.log("Cannot log extras for null intent");
            return;
        }
        logBundle(intent.getExtras(), "Intent extra ");
    }
}

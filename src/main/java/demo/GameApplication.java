/*
 * Initialises the TortaFen helper when the application is created, with the key and base URL read
 * from string resources.
 */
package demo;

import android.app.Application;

import com.tortafen.sdk.R;

import tortafen.octomobsdk.TortaFenHelper;

public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TortaFenHelper.init(this, getString(R.string.tortafen_secret_key), getString(R.string.tortafen_base_url));
    }
}

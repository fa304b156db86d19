/*
 * Every static entry point reads the shared static fields mMainActivity and gameInfo, which stay
 * null until assigned elsewhere. Until then each call quietly returns false, an empty string or 0
 * instead of failing. Calls that touch views or the engine are posted to the UI thread with
 * runOnUiThread. Queries are answered on the caller's thread.
 */
package demo;

import org.json.JSONException;
import org.json.JSONObject;

import layaair.game.Market.GameEngine;

/**
 * The game's bridge to the host: the game's script calls these static methods, which hand on to
 * {@link MainActivity}'s public methods. {@link #gameInfo} is the config the game reads.
 */
public class JSBridge {
    public static MainActivity mMainActivity = null;
    public static JSONObject gameInfo = null;

    public static void reloadGame() {
        // Both statics are copied to locals first, so the null check and the posted lambda see the
        // same objects even if the fields change in between.
        final MainActivity activity = mMainActivity;
        final JSONObject info = gameInfo;
        if (activity == null || info == null) return;
        // A missing url key makes optString return the empty string, which reloadGame then
        // receives.
        activity.runOnUiThread(() -> GameEngine.reloadGame(info.optString("url")));
    }

    /** The game has loaded: the splash goes. */
    public static void hideSplash() {
        final MainActivity activity = mMainActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // The splash dialog is checked when the lambda runs on the UI thread, not when it is
            // posted.
            if (MainActivity.mSplashDialog != null) MainActivity.mSplashDialog.dismissSplash();
        });
    }

    public static String getGameInfo() {
        // The JSON is serialised again on each call.
        return gameInfo == null ? "" : gameInfo.toString();
    }

    public static boolean authenticateUser() {
        return mMainActivity != null && mMainActivity.authenticateUser();
    }

    public static boolean changeServer(String serverId) {
        return mMainActivity != null && mMainActivity.changeServer(serverId);
    }

    public static boolean startPayment(String sku, String transitJson) throws JSONException {
        // Null or empty text becomes a null transit object. Any other text must be valid JSON, or
        // a JSONException reaches the caller before the activity is even checked.
        JSONObject transit = transitJson == null || transitJson.isEmpty() ? null : new JSONObject(transitJson);
        return mMainActivity != null && mMainActivity.startPayment(sku, transit);
    }

    public static boolean publishGameEntrance(String launchParams) {
        return mMainActivity != null && mMainActivity.publishGameEntrance(launchParams);
    }

    public static boolean publishGameLevelUp(int level) {
        return mMainActivity != null && mMainActivity.publishGameLevelUp(level);
    }

    public static boolean showActionsMenu() {
        return mMainActivity != null && mMainActivity.showActionsMenu();
    }

    public static boolean showSupportMenu() {
        return mMainActivity != null && mMainActivity.showSupportMenu();
    }

    public static String getPayablePacks() {
        return mMainActivity == null ? "" : mMainActivity.getPayablePacks();
    }

    public static String getLanguage() {
        return mMainActivity == null ? "" : mMainActivity.getTortafenLanguage();
    }

    public static long getUserId() {
        // Returns 0 when no activity is set.
        return mMainActivity == null ? 0 : mMainActivity.getTortafenGameUserId();
    }

    public static String getSignature() {
        return mMainActivity == null ? "" : mMainActivity.getTortafenSignature();
    }

    public static String getServerId() {
        return mMainActivity == null ? "" : mMainActivity.getTortafenServerId();
    }

    public static boolean isOpenNetwork() {
        return mMainActivity != null && mMainActivity.isOpenNetwork(mMainActivity);
    }

    public static void settingNetwork(int requestCode) {
        final MainActivity activity = mMainActivity;
        // The lambda captures requestCode and passes it through unchanged.
        if (activity != null) activity.runOnUiThread(() -> activity.settingNetwork(activity, requestCode));
    }

    public static String md5(String value) {
        // Delegates to MainActivity's static md5, so this works even when no activity is set.
        return MainActivity.md5(value);
    }
}

// Stand-in for the LayaAir game engine (layaair.game.Market.GameEngine), not served by any registry. It runs
// no game: its view shows the game URL it was given, and it logs the options and lifecycle calls it receives.
package layaair.game.Market;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;

public class GameEngine implements IPlugin {
    private static final String TAG = "LayaEngine";
    private static GameEngine current;
    private final Map<String, String> options = new LinkedHashMap<>();
    private final TextView view;
    private IPluginRuntimeProxy proxy;

    public GameEngine(Context context) {
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        current = this;
    }

    /** The engine reloads the running game, now from {@code gameUrl}. */
    public static void reloadGame(String gameUrl) {
        if (current == null) return;
        current.game_plugin_set_option("gameUrl", gameUrl);
        current.show();
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public IPluginRuntimeProxy getRuntimeProxy() {
        return proxy;
    }

    @Override
    public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void game_plugin_set_option(String key, String value) {
        Log.i(TAG, "option " + key + "=" + value);
        options.put(key, value);
    }

    @Override
    public void game_plugin_init(int threadMode) {
        Log.i(TAG, "init, thread mode " + threadMode);
        show();
    }

    private void show() {
        view.setText("Game: " + options.get("gameUrl"));
    }

    @Override
    public View game_plugin_get_view() {
        return view;
    }

    @Override
    public void game_plugin_onPause() {
        Log.i(TAG, "pause");
    }

    @Override
    public void game_plugin_onResume() {
        Log.i(TAG, "resume");
    }

    @Override
    public void game_plugin_onDestory() {
        Log.i(TAG, "destroy");
        if (current == this) current = null;
    }
}

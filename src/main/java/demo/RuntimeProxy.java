package demo;

import android.app.Activity;

import layaair.game.IMarket.IPluginRuntimeProxy;

/** The host side of the engine: the activity the game runs in. */
public class RuntimeProxy implements IPluginRuntimeProxy {
    private final Activity mActivity;

    public RuntimeProxy(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}

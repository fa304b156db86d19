/*
 * Hosts the game: it shows a splash, waits for the SDK to become ready, logs the user in, then
 * posts a signed request for a game config over HTTP and starts the engine plugin with the URL
 * built from it. SDK results arrive through the TortaFenCallBack methods and update shared state:
 * the user id, signature and server id, plus the busy flags isLoginStarted,
 * isServerSelectionStarted and isEngineStarting, which are mostly changed on the UI thread. The
 * public entry points (authenticateUser, changeServer, startPayment, the publish and menu methods)
 * are reachable through the static JSBridge.mMainActivity reference; they return false when the
 * SDK is not ready and otherwise post their work to the UI thread, so true means only that the
 * work was queued. Startup runs in this order: onCreate registers the activity, startLoginRunnable
 * polls the SDK, onUserAuthSuccess calls startGameEngine, which calls getFlashvars, and that
 * request ends in initEngine or in showEngineInitError.
 */
package demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.IOException;
import java.security.MessageDigest;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;
import layaair.game.Market.GameEngine;
import layaair.game.config.config;

import tortafen.octomobsdk.TortaFen;
import tortafen.octomobsdk.TortaFenHelper;
import tortafen.octomobsdk.features.analytics.Analytic;
import tortafen.octomobsdk.features.billing.Pay;
import tortafen.octomobsdk.features.billing.Transaction;
import tortafen.octomobsdk.network.request.billing.BillingTransitData;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements TortaFen.TortaFenCallBack {

    /**
     * Receives the outcome of one changeServer request; a failure always comes with an empty
     * serverId and a message.
     */
    public interface ServerChangeCallback {
        void onComplete(boolean success, String serverId, String message);
    }
	private IPlugin mPlugin = null;
	private IPluginRuntimeProxy mProxy = null;

    public static final int AR_CHECK_UPDATE = 1;
    /**
     * Static and shared, so ensureSplashShown can reuse a dialog that is still visible instead of
     * stacking a second one.
     */
    public static SplashDialog mSplashDialog = null;
    private TortaFen tortaFen;
    /**
     * Bound to the main looper, so startLoginRunnable and its retries always run on the UI thread.
     */
    private final Handler sdkHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = "TortaFen SDK";
    private static final String APP_STATE_PREFS = "tortafen_app_state";
    private static final String INITIAL_ACTIONS_MENU_SHOWN = "initial_actions_menu_shown";
    private static final String EVENT_GAME_ENTRANCE = "game.entrance";
    private static final String EVENT_GAME_LEVEL_UP = "game.levelUp";
	private final OkHttpClient client = new OkHttpClient();
	boolean isLoad = false;
	boolean isExit = false;
    /**
     * 40 attempts spaced 250 ms apart give the SDK about 10 seconds to become ready before the
     * retry dialog appears.
     */
    private static final int SDK_READY_MAX_ATTEMPTS = 40;
    private static final long SDK_READY_RETRY_DELAY_MS = 250L;

    private int sdkReadyAttempts = 0;
    private boolean isLoginStarted = false;
    private boolean isServerSelectionStarted = false;
    private boolean isEngineStarting = false;
    /**
     * The three values are volatile so that writes made on the UI thread are visible to any thread
     * reading them through the getters.
     */
    private volatile long tortafenGameUserId = 0;
    private volatile String tortafenSignature = "";
    private volatile String tortafenServerId = "";
    /**
     * Null means the caller gave no server id, so the user picks from the SDK's list; set by
     * changeServer, read by onServerChanged and the retry dialog.
     */
    private String requestedServerId;
    private ServerChangeCallback serverChangeCallback;

    private final Runnable startLoginRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops once a login is in progress, so a late retry never opens a second login
            // window.
            if (isFinishing() || isDestroyed() || isLoginStarted || tortaFen == null) {
                return;
            }

            // The actions button on the splash appears as soon as the SDK is ready, even while
            // auth is not yet available.
            if (tortaFen.isReadyForUse() && mSplashDialog != null) {
                mSplashDialog.setActionsButtonVisible(true);
            }

            // Re-posts itself until both the SDK and its auth module are available;
            // sdkReadyAttempts counts the tries and is reset only by the Retry button.
            if (!tortaFen.isReadyForUse() || tortaFen.getAuth() == null) {
                if (++sdkReadyAttempts < SDK_READY_MAX_ATTEMPTS) {
                    sdkHandler.postDelayed(this, SDK_READY_RETRY_DELAY_MS);
                } else {
                    showLoginRetryDialog("Tortafen SDK is not ready.");
                }
                return;
            }

            // On the very first launch the flag is only recorded and no login window opens; on
            // every later launch the window opens directly.
            if (!hasShownInitialActionsMenu()) {
                markInitialActionsMenuShown();
                Log.d(TAG, "Initial launch: actions menu skipped");
            } else {
                openAuthenticationWindow();
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A second instance launched on top of an existing task closes itself, so only the root
        // activity runs the game.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // requestFeature has to come before any content view is set, which is why it runs before
        // the splash and the engine view.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        JSBridge.mMainActivity = this;

        ensureSplashShown();
        tortaFen = TortaFenHelper.getInstance();

        // Without the SDK nothing more happens: the splash stays up and no login is attempted.
        if (tortaFen == null) {
            Log.e(TAG, "TortaFen is not initialized. Configure TortaFenHelper.init() in Application.onCreate().");
            return;
        }

        tortaFen.register(this, this);

        // Only the first creation forwards the launch intent, so an activity recreated from saved
        // state does not hand the same intent to the SDK twice.
        if (savedInstanceState == null) {
            tortaFen.onNewIntent(getIntent());
        }

        // Posted rather than run directly, so the first check happens after onCreate has returned.
        sdkHandler.post(startLoginRunnable);
    }

    private boolean hasShownInitialActionsMenu() {
        return getSharedPreferences(APP_STATE_PREFS, MODE_PRIVATE)
                .getBoolean(INITIAL_ACTIONS_MENU_SHOWN, false);
    }

    private void markInitialActionsMenuShown() {
        getSharedPreferences(APP_STATE_PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean(INITIAL_ACTIONS_MENU_SHOWN, true)
                .apply();
    }

    /**
     * Opens the SDK's login window. isLoginStarted blocks both startLoginRunnable and
     * authenticateUser until an auth callback or the Retry button clears it.
     */
    private void openAuthenticationWindow() {
        try {
            // The flag is set before auth() is called, so any trigger arriving meanwhile is
            // refused; if auth() throws, the flag is cleared so a login can be started again.
            isLoginStarted = true;
            tortaFen.getAuth().auth();
        } catch (RuntimeException e) {
            isLoginStarted = false;
        }
    }

    public boolean authenticateUser() {
        // These checks run on the calling thread and are repeated inside the runnable, because
        // isLoginStarted can change before the posted work runs.
        if (!isSdkReady() || tortaFen.getAuth() == null || isLoginStarted) {
            return false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed() && !isLoginStarted) {
                    openAuthenticationWindow();
                }
            }
        });
        return true;
    }

    private void showLoginRetryDialog(String message) {
        // A null or empty message falls back to a generic text, so the dialog never shows a blank
        // body.
        final String detail = (message == null || message.length() == 0) ? "Unknown login error." : message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Login failed")
                        .setMessage(detail)
                        .setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resetting the counter gives the poll a fresh 40 attempts;
                                // clearing isLoginStarted lets startLoginRunnable proceed past its
                                // guard.
                                sdkReadyAttempts = 0;
                                isLoginStarted = false;
                                sdkHandler.post(startLoginRunnable);
                            }
                        })
                        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    public boolean changeServer(final String serverId) {
        return changeServer(serverId, null);
    }

    public boolean changeServer(final String serverId, final ServerChangeCallback callback) {
        // An early false lets the caller know at once; a request that passes here but is refused
        // on the UI thread is reported through the callback instead.
        if (!isSdkReady() || tortaFen.getServer() == null || isServerSelectionStarted) {
            return false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed() || isServerSelectionStarted || tortaFen == null) {
                    if (callback != null) callback.onComplete(false, "", "Server module is unavailable or busy");
                    return;
                }
                // Stored before the call so onServerChanged can compare the answer with it and the
                // error dialog can retry the same id.
                requestedServerId = emptyToNull(serverId);
                serverChangeCallback = callback;
                if (!tortaFen.isReadyForUse() || tortaFen.getServer() == null) {
                    // onServerChangeError clears the busy flag and reports to the stored callback,
                    // or shows the retry dialog when there is none.
                    onServerChangeError(new IllegalStateException("Tortafen server module is not ready."));
                    return;
                }
                try {
                    isServerSelectionStarted = true;
                    Log.d(TAG, "Request server change: " + requestedServerId);
                    tortaFen.getServer().changeServer(requestedServerId);
                } catch (RuntimeException e) {
                    onServerChangeError(e);
                }
            }
        });
        return true;
    }

    public boolean startPayment(final String sku, final JSONObject transitData) {
        if (!isSdkReady() || tortaFen.getPay() == null) {
            return false;
        }
        // Converted on the calling thread; a null transitData is passed on as null.
        final BillingTransitData data = transitData == null ? null : new BillingTransitData(transitData);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;
                Pay pay = tortaFen.getPay();
                if (pay == null) {
                    // -1 marks failures raised here before the SDK is reached; onPayError only
                    // logs them, so the caller is told nothing.
                    onPayError(-1, new IllegalStateException("Tortafen billing module is not ready."));
                    return;
                }
                try {
                    pay.pay(emptyToNull(sku), data);
                } catch (RuntimeException e) {
                    onPayError(-1, e);
                }
            }
        });
        return true;
    }

    public boolean publishGameEntrance(String launchParams) {
        // A null launchParams is sent as an empty string rather than null.
        return publishEvent(EVENT_GAME_ENTRANCE, launchParams == null ? "" : launchParams);
    }

    public boolean publishGameLevelUp(int playerLevel) {
        return publishEvent(EVENT_GAME_LEVEL_UP, playerLevel);
    }

    /**
     * Events are dropped, not queued, when the SDK or its analytics module is not ready; the
     * return value tells the caller whether the event was sent.
     */
    private boolean publishEvent(String eventName, Object data) {
        if (!isSdkReady()) {
            Log.w(TAG, "Skip event " + eventName + ": SDK is not ready");
            return false;
        }
        Analytic analytic = tortaFen.getAnalytic();
        if (analytic == null || !analytic.isAnalyticReady()) {
            Log.w(TAG, "Skip event " + eventName + ": analytic is not ready");
            return false;
        }
        analytic.pubEvent(eventName, data);
        Log.d(TAG, "Published event " + eventName + ", value=" + data);
        return true;
    }

    /**
     * True only means the menu request was queued; it is dropped if the activity is finishing by
     * the time it runs.
     */
    public boolean showActionsMenu() {
        if (!isSdkReady()) {
            return false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    tortaFen.showActionsMenu();
                }
            }
        });
        return true;
    }

    public boolean showSupportMenu() {
        if (!isSdkReady()) {
            return false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    tortaFen.showSupportMenu();
                }
            }
        });
        return true;
    }

    /**
     * Returns "" until the SDK is ready; the same applies to getTortafenLanguage.
     */
    public String getPayablePacks() {
        return isSdkReady() ? tortaFen.getPayablePacks() : "";
    }

    public String getTortafenLanguage() {
        if (!isSdkReady()) {
            return "";
        }
        return tortaFen.getUserLanguage();
    }

    private boolean isSdkReady() {
        return tortaFen != null && tortaFen.isReadyForUse();
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * Creates a new splash only when none is currently showing, so repeated engine starts keep the
     * same dialog.
     */
    private void ensureSplashShown() {
        if (mSplashDialog != null && mSplashDialog.isShowing()) {
            return;
        }
        mSplashDialog = new SplashDialog(MainActivity.this);
        mSplashDialog.showSplash();
    }

    /**
     * accountChanged decides whether an already loaded game restarts: false keeps it running, true
     * fetches a fresh config, which initEngine then applies with JSBridge.reloadGame.
     */
    private void startGameEngine(boolean accountChanged) {
        if (isEngineStarting || isFinishing() || isDestroyed()) {
            return;
        }

        if (isLoad && !accountChanged) {
            Log.d(TAG, "Keep running game: SDK refreshed the current account/server");
            return;
        }

        // Set before the asynchronous request and cleared by initEngine or showEngineInitError, so
        // a second auth callback cannot start a parallel request.
        isEngineStarting = true;
        ensureSplashShown();
        mSplashDialog.setActionsButtonVisible(isSdkReady());

        getFlashvars();
    }

	private void getFlashvars() {
		MediaType JSON = MediaType.get("application/json; charset=utf-8");
		JSONObject jsonObject = new JSONObject();
		String versionName = "";
		try {
			PackageInfo packageInfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
			// If the package lookup fails, versionName stays "" and the request still goes out.
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		String packageName = "com.example.rpg.game";
		String currentTime = String.valueOf(System.currentTimeMillis());
		String signature = tortafenSignature;
		// The sign is the MD5 of signature, package name, version, time and host joined in this
		// order; with signature "s", version "1.0" and time "123" the source is
		// "scom.example.rpg.game1.0123game-api.example". The time makes each request's sign
		// different.
		String signSource = signature + packageName + versionName + currentTime + "game-api.example";
		String sign = md5(signSource);

		System.out.println("getFlashvars>>>>>>package_name:" + packageName + " versionName：" + versionName + " time:"
				+ currentTime + " sign:" + sign);
		try {
			jsonObject.put("package_name", packageName);
			jsonObject.put("package_type", "android");
			jsonObject.put("sign", sign);
			jsonObject.put("signature", signature);
			jsonObject.put("time", currentTime);
			jsonObject.put("version", versionName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
		Request request = new Request.Builder()
				.url("https://game-api.example/common/init")
				.post(body)
				.build();

		// enqueue calls back on an OkHttp worker thread, so every UI change below goes through
		// runOnUiThread or showEngineInitError.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
				showEngineInitError("初始化请求失败");
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Every branch closes the response once it is done with it, and a non-2xx status
				// ends the start with its HTTP code.
				if (response.isSuccessful()) {
					if (response.body() == null) {
						response.close();
						showEngineInitError("初始化响应为空");
						return;
					}
					// The body is read before close(); it can only be read once. A connection lost
					// while reading it ends the start like a failed request.
					String responseBody;
					try {
						responseBody = response.body().string();
					} catch (IOException e) {
						response.close();
						showEngineInitError("初始化请求失败");
						return;
					}
					response.close();
					// initEngine creates views, so it must run on the UI thread; if the activity
					// is gone by then, only the busy flag is cleared.
					runOnUiThread(() -> {
						if (isFinishing() || isDestroyed()) {
							isEngineStarting = false;
							return;
						}
						try {
							initEngine(responseBody);
						} catch (JSONException e) {
							Log.e(TAG, "Invalid game config response", e);
							showEngineInitError("初始化数据无效");
						}
					});
				} else {
					int responseCode = response.code();
					response.close();
					showEngineInitError("初始化请求失败: HTTP " + responseCode);
				}
			}
		});
	}

    /**
     * Clearing isEngineStarting lets a later auth success try again; the message replaces the
     * splash tip so the user sees why the game did not start.
     */
    private void showEngineInitError(final String message) {
        runOnUiThread(() -> {
            isEngineStarting = false;
            if (isFinishing() || isDestroyed()) return;
            SplashDialog splashDialog = mSplashDialog;
            if (splashDialog != null) splashDialog.setTip(message);
        });
    }

	//返回指定字符串的 MD5 十六进制字符串
	public static String md5(String string) {
		byte[] hash;
		try {
			// On any failure the method returns "", so the request is sent with an empty sign.
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			// Bytes are signed in Java, so masking maps them into 0..255 before formatting.
			int i = (b & 0xFF);
			// Padding keeps each byte at two characters, so 0x0A becomes "0a" and the 16-byte
			// digest always gives 32 hex characters.
			if (i < 0x10) {
				hex.append('0');
			}
			hex.append(Integer.toHexString(i));
		}
		return hex.toString();
	}

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the latest intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        if (tortaFen != null) {
            tortaFen.onNewIntent(intent);
        }
    }

    public void initEngine(String initStr) throws JSONException {
        System.out.println("初始化请求完成：" + initStr);
        JSONObject response = new JSONObject(initStr);
        JSONObject gameInfo = response.optJSONObject("data");
        if (gameInfo == null) {
            throw new JSONException("Missing data in game config response");
        }
        String baseUrl = gameInfo.optString("baseurl", "");
        String index = gameInfo.optString("Index", "");
        if (baseUrl.length() == 0 || index.length() == 0) {
            throw new JSONException("Missing baseurl or Index in game config response");
        }
        gameInfo.put("url", baseUrl + index);
        // The id is stored as decimal text; it is "0" when no user has logged in.
        gameInfo.put("username", "" + tortafenGameUserId);
        gameInfo.put("version", gameInfo.getString("Version"));
        JSBridge.gameInfo = gameInfo;

        // Once the engine exists, a new config only reloads the game through JSBridge, so the
        // plugin is created at most once per activity.
        if (isLoad) {
            JSBridge.reloadGame();
            isEngineStarting = false;
            return;
        }
		mProxy = new RuntimeProxy(this);
		mPlugin = new GameEngine(MainActivity.this);
		mPlugin.game_plugin_set_runtime_proxy(mProxy);
		mPlugin.game_plugin_set_option("localize", "false");
		mPlugin.game_plugin_set_option("gameUrl", gameInfo.getString("url"));
		mPlugin.game_plugin_init(3);
		// The engine's view becomes the activity content; isLoad is set only after this succeeds,
		// which the lifecycle methods rely on before touching mPlugin.
		setContentView(mPlugin.game_plugin_get_view());
		isLoad = true;
        isEngineStarting = false;
	}

	/**
	 * Returns true without checking when the engine config disables the network check; otherwise
	 * the active network must be both available and connected.
	 */
	public boolean isOpenNetwork(Context context) {
		if (!config.GetInstance().m_bCheckNetwork) {
			return true;
		}
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isAvailable()
				&& connManager.getActiveNetworkInfo().isConnected()) {
			return true;
		}

		return false;
	}

	/**
	 * mContext must be an Activity, because both buttons cast it to start the settings screen or
	 * to finish.
	 */
	public void settingNetwork(final Context mContext, final int requestCode){
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("连接失败，请检查网络或与开发商联系")
				.setMessage("是否对网络进行设置?");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = null;
				try{
					// Newer API levels open the wireless settings action; older ones target the
					// settings component directly. Any launch error is only printed.
					if (Integer.valueOf(android.os.Build.VERSION.SDK) > 10) {
						intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					} else {
						intent = new Intent();
						ComponentName comp = new ComponentName("com.android.settings",
								"com.android.settings.WirelessSettings");
						intent.setComponent(comp);
						intent.setAction("android.intent.action.VIEW");
					}
					((Activity)mContext).startActivityForResult(intent, requestCode);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}

		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				((Activity)mContext).finish();
			}
		});

		AlertDialog dialog = builder.create();
		// With outside touches ignored, the user has to choose one of the two buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (tortaFen != null) {
            // Forwards every result to the SDK so its own screens, such as login or payment,
            // receive their answers.
            tortaFen.activityResult(requestCode, resultCode, data);
        }
	}

    @Override
    protected void onPause() {
    	super.onPause();

		// mPlugin exists only after initEngine has set isLoad, so the check prevents a null call
		// before the engine starts.
		if (isLoad)
			mPlugin.game_plugin_onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the bars again each time the activity returns, since the system can show them
        // while it is paused.
        hideSystemBars(getWindow());
		if (isLoad)
			mPlugin.game_plugin_onResume();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Only SCREEN_ORIENTATION_LOCKED is replaced, with sensor landscape; every other value
        // passes through unchanged.
        super.setRequestedOrientation(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : requestedOrientation);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars can reappear when dialogs or other windows take focus, so they are hidden again
        // whenever focus comes back.
        if (hasFocus) {
            hideSystemBars(getWindow());
        }
    }

    public static void hideSystemBars(Window window) {
        if (window == null) {
            return;
        }
        // On API 28 and up the window extends into the display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }

        // Drawing behind the system bars, hiding them and allowing a swipe to show them briefly
        // together give a full-screen game that the user can still leave.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());

        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    protected void onDestroy() {
        // Pending login retries are removed so startLoginRunnable cannot run after destruction; a
        // pending server callback is dropped without being called.
        sdkHandler.removeCallbacks(startLoginRunnable);
        serverChangeCallback = null;
        if (tortaFen != null) {
            tortaFen.unRegister();
        }
		if (isLoad)
			mPlugin.game_plugin_onDestory();
		super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPayError(int errorCode, Throwable throwable) {
        if (throwable == null) {
            Log.e(TAG, "Payment error, errorCode=" + errorCode);
        } else {
            Log.e(TAG, "Payment error, errorCode=" + errorCode, throwable);
        }
    }

    @Override
    public void onPurchased(String orderId, Transaction transaction) {
        // Only logs the purchase; nothing here delivers it to the game.
        Log.d(TAG, "Purchase completed, sku=" + orderId + ", transaction=" + transaction);
    }

    @Override
    public void onUserAuthFailure(Throwable throwable) {
        // isLoginStarted is cleared here so the Retry button, or a later authenticateUser call,
        // can open the login window again.
        String detail = throwable == null ? "unknown error" : throwable.getLocalizedMessage();
        isLoginStarted = false;
        Log.e(TAG, "User login failed: " + detail, throwable);
        showLoginRetryDialog(detail);
    }

    @Override
    public void onUserAuthSuccess(final long gameUserId, final String signature) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Compared before the id is overwritten: the id is 0 at start and after logout, so
                // the first login with a nonzero id always counts as a change, while a refresh for
                // the same id keeps a loaded game running.
                boolean accountChanged = tortafenGameUserId != gameUserId;
                isLoginStarted = false;
                tortafenGameUserId = gameUserId;
                // A null signature is stored as "", so the signed request in getFlashvars never
                // concatenates "null".
                tortafenSignature = signature == null ? "" : signature;
                Log.d(TAG, "User auth refreshed, gameUserId=" + gameUserId + ", accountChanged=" + accountChanged);
                startGameEngine(accountChanged);
            }
        });
    }

    @Override
    public void onUserLogOut() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A pending server request is answered with failure and all session values are
                // reset; the loaded game itself is not stopped here.
                ServerChangeCallback callback = serverChangeCallback;
                serverChangeCallback = null;
                isLoginStarted = false;
                isServerSelectionStarted = false;
                tortafenGameUserId = 0;
                tortafenSignature = "";
                tortafenServerId = "";
                if (callback != null) callback.onComplete(false, "", "User logged out");
                Toast.makeText(MainActivity.this, "User logged out", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onServerChanged(final String serverId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty id is handled as a failure, going to the caller's callback or to the
                // retry dialog.
                if (serverId == null || serverId.length() == 0) {
                    onServerChangeError(new IllegalStateException("Empty server id returned by Tortafen."));
                    return;
                }
                isServerSelectionStarted = false;
                tortafenServerId = serverId;
                Log.d(TAG, "Server selected: " + serverId);
                ServerChangeCallback callback = serverChangeCallback;
                serverChangeCallback = null;
                // With a callback the result only goes to the caller and the engine is not
                // started; without one, startGameEngine(false) starts the game only if it is not
                // already loaded.
                if (callback != null) {
                    // requestedServerId is null when the caller passed null or "": the user picked
                    // from the server list, so any server the SDK selected is the one asked for.
                    boolean locked = requestedServerId == null || serverId.equals(requestedServerId);
                    callback.onComplete(locked, locked ? serverId : "", locked ? "" : "SDK returned a different server id");
                } else {
                    startGameEngine(false);
                }
            }
        });
    }

    @Override
    public void onServerChangeError(Throwable throwable) {
        if (throwable == null) {
            Log.e(TAG, "Server change failed");
        } else {
            Log.e(TAG, "Server change failed", throwable);
        }
        // The localized message is shown when present; otherwise a fixed text is used, so the
        // dialog always has a body.
        final String message = throwable == null || throwable.getLocalizedMessage() == null
                ? "Unable to select a game server." : throwable.getLocalizedMessage();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isServerSelectionStarted = false;
                ServerChangeCallback callback = serverChangeCallback;
                serverChangeCallback = null;
                if (callback != null) {
                    callback.onComplete(false, "", message);
                    return;
                }
                // A callback, if present, has already been answered above, so the dialog appears
                // only when no caller is waiting.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Retry goes through changeServer with no callback, so its outcome lands in the
                // else branch of onServerChanged or in this dialog again.
                final String retryServerId = requestedServerId;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Server selection failed")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                changeServer(retryServerId);
                            }
                        })
                        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Reads the values set by onUserAuthSuccess and onServerChanged; they are 0 or "" before login
     * and after logout.
     */
    public long getTortafenGameUserId() {
        return tortafenGameUserId;
    }

    public String getTortafenSignature() {
        return tortafenSignature;
    }

    public String getTortafenServerId() {
        return tortafenServerId;
    }

    @Override
    public void onLanguageChanged(String lang) {
        // Only shows a toast; the new language is not passed to the game here.
        Toast.makeText(this, "Language changed: " + lang, Toast.LENGTH_LONG).show();
    }
}

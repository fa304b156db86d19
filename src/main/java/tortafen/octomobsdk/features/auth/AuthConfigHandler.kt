package tortafen.octomobsdk.features.auth

import com.google.firebase.auth.FirebaseAuth
import java.util.Date
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.initFirebase
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.network.response.auth.AuthDataResponse
import tortafen.octomobsdk.shared.PrefAnalytics

/**
 * The success continuation of the config/data request: caches the auth data, initializes
 * modules/Firebase as configured, and sets up [FirebaseAuth] when a Firebase app exists.
 */
internal class AuthConfigHandler(
    private val auth: Auth,
    private val useFirebase: Boolean
) {

    fun onConfig(response: AuthDataResponse) {
        sendAnalyticEvent("osdk_sdk_config_loaded")

        // Read before response.save(), so the value stored before this response decides whether
        // modules start.
        val useModules = PrefAnalytics.modulesEnabled
        auth.configInProgress = false
        response.save()

        if (useModules) TortaFen.instance.initModules()
        auth.lastConfigRequestTime = Date().time

        if (useFirebase) {
            TortaFen.instance.initFirebase()
            auth.initialize()
        }

        // Without a Firebase app the handler ends here and firebaseAuth keeps its earlier value.
        val app = TortaFen.instance.firebaseApp ?: return
        auth.firebaseAuth = FirebaseAuth.getInstance(app)
    }
}

package tortafen.authsocial

import android.app.Application
import tortafen.authsocial.intenal.model.SocialConfig
import tortafen.authsocial.intenal.model.SocialProvider

/**
 * Collects the provider configs before they go into AuthConfigs.
 */
class SocialLoginConfigBuilder(val application: Application) {
    val providers = mutableMapOf<SocialProvider, SocialConfig>()
}

package tortafen.authsocial

import android.app.Application
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference
import tortafen.authsocial.facebook.FacebookAuthProvider
import tortafen.authsocial.google.GoogleLoginHandler
import tortafen.authsocial.googleplayservices.GooglePlayLoginHandler
import tortafen.authsocial.huawei.HuaweiAuthProvider
import tortafen.authsocial.intenal.exception.AuthException
import tortafen.authsocial.intenal.model.SocialConfig
import tortafen.authsocial.intenal.model.SocialProvider
import tortafen.authsocial.twitch.TwitchAuthProvider
import tortafen.authsocial.vk.VkAuthProvider

/**
 * The configured social sign-ins: one config per provider, and once an activity is bound, one
 * provider object per config.
 */
object AuthConfigs {
    class ApplicationHolder {
        var ref = WeakReference<Application>(null)
    }

    val applicationHolder = ApplicationHolder()
    val configs = mutableMapOf<SocialProvider, SocialConfig>()
    val callbacks = mutableMapOf<SocialProvider, BaseAuthProvider?>()

    fun getConfig(provider: SocialProvider): SocialConfig =
        configs[provider] ?: throw AuthException("${provider.name} auth is not configured")

    /**
     * Binds one provider per config to activity; a provider already bound to it is kept.
     */
    fun bindActivity(activity: FragmentActivity) {
        for (provider in configs.keys) {
            if (callbacks[provider]?.activity === activity) continue
            callbacks[provider] = when (provider) {
                SocialProvider.FACEBOOK -> FacebookAuthProvider(activity)
                SocialProvider.GOOGLE -> GoogleLoginHandler(activity)
                SocialProvider.GOOGLE_PLAY -> GooglePlayLoginHandler(activity)
                SocialProvider.VK -> VkAuthProvider(activity)
                SocialProvider.HUAWEI -> HuaweiAuthProvider(activity)
                SocialProvider.TWITCH -> TwitchAuthProvider(activity)
            }
        }
    }

    /**
     * Starts the sign-in; throws AuthException when the provider is not configured.
     */
    fun enable(provider: SocialProvider) {
        val handler = callbacks[provider] ?: throw AuthException("${provider.name} auth is not configured")
        handler.startSignIn()
    }
}

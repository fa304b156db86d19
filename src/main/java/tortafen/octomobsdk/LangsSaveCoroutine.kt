/*
 * Saves the fetched language data to preferences, clears the loading flag, then runs the optional
 * callback.
 */
package tortafen.octomobsdk

import tortafen.octomobsdk.network.response.locales.LangsResponse
import tortafen.octomobsdk.shared.PrefAnalytics

internal suspend fun langsSave(response: LangsResponse, onLocalised: (() -> Unit)?){
    response.saveToPrefs()
    PrefAnalytics.langsLoading = false
    if(onLocalised != null)
        onLocalised()
}

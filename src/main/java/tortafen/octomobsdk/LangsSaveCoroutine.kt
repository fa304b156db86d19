package tortafen.octomobsdk

import tortafen.octomobsdk.network.response.locales.LangsResponse
import tortafen.octomobsdk.shared.PrefAnalytics

internal suspend fun langsSave(response: LangsResponse, onLocacalised: (() -> Unit)?){
    response.saveToPrefs()
    PrefAnalytics.langsLoading = false
    if(onLocacalised != null)
        onLocacalised()
}

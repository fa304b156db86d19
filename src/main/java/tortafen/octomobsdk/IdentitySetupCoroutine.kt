package tortafen.octomobsdk

import java.util.UUID
import tortafen.octomobsdk.shared.PrefUser

internal suspend fun identitySetup(mob: TortaFen) {
    // Fall back to a zero advertising ID when none is stored
    if(PrefUser.adverstingClientId.isNullOrBlank())
        PrefUser.adverstingClientId = "00000000-0000-0000-0000-000000000000"

    // Generate a client ID if none is stored yet
    if(PrefUser.internalClientId.isNullOrBlank()) {
        PrefUser.internalClientId = UUID.randomUUID().toString()
    }

    mob.initModules()
}

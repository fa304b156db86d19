package tortafen.octomobsdk.exceptions

import java.io.IOException

/**
 * A failed backend call. An IOException, so OkHttp interceptors may throw it. [code] is the HTTP
 * status or the backend's error code, [endpoint] the request path.
 */
class ApiException(message: String?, val code: Int? = null, val endpoint: String? = null) : IOException(message)

/*
 * Holds a success and a failure callback and routes one login outcome to exactly one of them.
 */
package tortafen.authsocial;

import kotlin.jvm.functions.Function1;
import tortafen.authsocial.intenal.exception.AuthException;
import tortafen.authsocial.intenal.model.LoginResult;

public final class AuthListener {
    public final Function1 onSuccess;
    public final Function1 onFailure;

    public AuthListener(Function1 onSuccess, Function1 onFailure) {
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    /**
     * Success fires only when a result is present and no exception is set. Any exception wins even
     * if a result exists. When both are null, a generic AuthException is sent to onFailure.
     */
    public final void onAuthResult(LoginResult result, AuthException exception) {
        if (result != null && exception == null) {
            onSuccess.invoke(result);
        } else if (exception != null) {
            onFailure.invoke(exception);
        } else {
            onFailure.invoke(new AuthException("Unknown error"));
        }
    }
}

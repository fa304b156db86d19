package tortafen.octomobsdk.ui.actions_menu

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/** Wraps a function as a LiveData [Observer]; equal to any adapter around the same function. */
class ObserverFunctionAdapter(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {

    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Comparing by the wrapped function lets removeObserver match a new adapter built around the
     * same function.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter &&
            functionDelegate == other.functionDelegate
    }

    /**
     * Hashes the same function that equals compares.
     */
    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}

/*
 * Turns global layout passes into keyboard shown or hidden events. On each pass it asks
 * KeyboardExtensions whether the keyboard is visible for the observer's activity. It invokes the
 * observer's callback with TRUE or FALSE only when that answer differs from the stored one, then
 * stores the new answer.
 */
package tortafen.common;

import android.view.ViewTreeObserver;

import tortafen.common.extensions.KeyboardExtensions;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final KeyboardVisibilityObserver observer;
    public boolean keyboardVisible;

    public KeyboardVisibilityListener(KeyboardVisibilityObserver keyboardVisibilityObserver) {
        this.observer = keyboardVisibilityObserver;
        // Seeding this from the current state means the first layout pass reports only a real
        // change and never the starting state.
        this.keyboardVisible = KeyboardExtensions.isKeyboardVisible(keyboardVisibilityObserver.activity);
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        boolean isKeyboardVisible = KeyboardExtensions.isKeyboardVisible(this.observer.activity);
        if (isKeyboardVisible == this.keyboardVisible) {
            return;
        }
        if (isKeyboardVisible) {
            this.observer.callback.invoke(Boolean.TRUE);
        } else if (!isKeyboardVisible) {
            this.observer.callback.invoke(Boolean.FALSE);
        }
        this.keyboardVisible = isKeyboardVisible;
    }
}

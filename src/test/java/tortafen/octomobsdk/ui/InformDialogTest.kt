package tortafen.octomobsdk.ui

import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertTrue
import org.junit.Test

class InformDialogTest : UiTest() {

    /** A guest's next launch prompts to log in 5 s after register; Cancel only closes, OK opens the login window. */
    @Test
    fun guestPromptOnNextLaunch() {
        startGame()
        closeActivities()
        startGame()
        shown<DialogFragment>("Auth").dismiss()
        awaitClosed("Auth")
        fastForward(5_000)
        var prompt = shown<DialogFragment>("Inform")
        assertTrue(text(prompt), text(prompt).contains("Hey Guest!"))
        tap(prompt.requireView(), "Cancel")
        awaitClosed("Inform")
        assertTrue(dialog<DialogFragment>(game, "Auth") == null)

        sdk.scheduleGuestPrompt()
        fastForward(5_000)
        prompt = shown("Inform")
        tap(prompt.requireView(), "OK")
        shown<DialogFragment>("Auth")
        awaitClosed("Inform")
    }
}

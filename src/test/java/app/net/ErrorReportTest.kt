/*
 * Unit tests for the version helpers and error reports used by the exception manager, checked
 * through asserted values.
 */
package app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The exception manager's version codes and ranges, sha256 and reports. */
class ErrorReportTest {
    @Test
    fun versionCodesAndRanges() {
        // The asserts fix the encoding: "1.2.3" becomes 1002003, a suffix after the patch is
        // ignored, and fewer than three parts or non-numeric text give -1.
        assertEquals(1002003, "1.2.3".parseVersionCode())
        assertEquals(1002003, "1.2.3-beta".parseVersionCode())
        assertEquals(-1, "1.2".parseVersionCode())
        assertEquals(-1, "abc".parseVersionCode())
        // A range is two full codes joined by "-"; a two-part end or a part too large to parse
        // makes the whole range null.
        assertEquals(1002003 to 4005006, "1.2.3-4.5.6".parseVersionRange())
        assertNull("1.2.3-4.5".parseVersionRange())
        assertNull("1.2.3-4.5.99999999999".parseVersionRange())
        // "3.+" spans every code with major 3, "3.4.+" spans every patch of 3.4, and a string
        // without "+" gives null.
        assertEquals(3000000 to 3999999, "3.+".parseWildcardVersionRange())
        assertEquals(3004000 to 3004999, "3.4.+".parseWildcardVersionRange())
        assertNull("3.4.5".parseWildcardVersionRange())
    }

    @Test
    fun reportOfAnException() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "abc".sha256Hex())
        fun failure(caller: String) = IllegalStateException("boom").apply {
            stackTrace = arrayOf(StackTraceElement("com.appsflyer.internal.Sender", "send", "Sender.kt", 10), StackTraceElement(caller, "run", "Main.kt", 1))
        }
        // The report keeps the exception's class, takes its category from the given context text,
        // and hashes into the action only the message and the com.appsflyer frame.
        val report = failure("app.Main").buildReport("while sending")
        assertEquals("java.lang.IllegalStateException: while sending", report.category)
        assertEquals("java.lang.IllegalStateException: boom\nat com.appsflyer.internal.Sender.send(Sender.kt:10)".sha256Hex(), report.action)
        // The label still carries the full trace, including frames that the action ignores.
        assertTrue(report.label.contains("at app.Main.run(Main.kt:1)"))
        assertEquals(1, report.count)
        // Frames outside com.appsflyer don't change the action: repeats of one failure share it.
        assertEquals(report.action, failure("app.Other").buildReport("again").action)
    }
}

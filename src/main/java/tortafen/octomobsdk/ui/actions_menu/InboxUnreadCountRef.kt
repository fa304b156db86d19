/*
 * Hand-built bound property reference to a PrefInbox's inboxUnreadCount: get reads the receiver's
 * count and set stores any Number as an Int.
 */
package tortafen.octomobsdk.ui.actions_menu

import kotlin.jvm.internal.MutablePropertyReference0Impl
import tortafen.octomobsdk.shared.PrefInbox

/** Bound reference to [PrefInbox.inboxUnreadCount]. */
class InboxUnreadCountRef(prefInbox: PrefInbox) : MutablePropertyReference0Impl(
    prefInbox, PrefInbox::class.java, "inboxUnreadCount", "getInboxUnreadCount()I", 0
) {

    override fun get(): Any? {
        return (receiver as PrefInbox).inboxUnreadCount
    }

    /**
     * Fractions are truncated by toInt, so 2.7 stores 2.
     */
    override fun set(value: Any?) {
        (receiver as PrefInbox).inboxUnreadCount = (value as Number).toInt()
    }
}

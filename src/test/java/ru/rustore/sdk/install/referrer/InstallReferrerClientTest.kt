package ru.rustore.sdk.install.referrer

import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.rustore.sdk.core.exception.RuStoreNotInstalledException
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.install.referrer.internal.ReferrerComponents
import ru.rustore.sdk.install.referrer.internal.presentation.FsaEventSenderJobService
import ru.rustore.sdk.install.referrer.internal.presentation.VkrEventSenderJobService
import ru.rustore.sdk.install.referrer.model.FsaEvent
import ru.rustore.sdk.install.referrer.model.FsaEventType
import ru.rustore.sdk.install.referrer.model.InstallReferrer
import ru.rustore.sdk.install.referrer.model.InstallReferrerException
import ru.rustore.sdk.install.referrer.model.InstallReferrerV2
import ru.rustore.sdk.install.referrer.model.PhoneNumber
import ru.vk.store.sdk.install.referrer.GetInstallReferrerCallback
import ru.vk.store.sdk.install.referrer.InstallReferrerProvider
import testsupport.SdkTest
import java.security.MessageDigest

/** The client as the README's example calls it, against the store-app stand-in and the backend stand-in. */
class InstallReferrerClientTest : SdkTest() {
    private var referrerJson = ""
    /**
     * Application ids the store service was asked about, in call order.
     */
    private val askedFor = mutableListOf<String>()
    /**
     * These are getters, so each access reads the preferences of the current test's app.
     */
    private val fsaQueue get() = app.getSharedPreferences("install_referrer_fsa_sp", Context.MODE_PRIVATE)
    private val vkrStore get() = app.getSharedPreferences("ru.rustore.sdk.install.referrer.vkr_proxy_events", Context.MODE_PRIVATE)

    @Before
    fun forgetComponents() {
        // The components keep the first application context of the process: each test's app is new.
        ReferrerComponents.Provider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Makes the store app look installed: a package, a service answering the provider action, and
     * the stub returned when that service is bound. Without this call the client fails with
     * RuStoreNotInstalledException, as the no-store test shows.
     */
    private fun installStoreApp() {
        val component = ComponentName("ru.vk.store", "ru.vk.store.ReferrerService")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = "ru.vk.store"; applicationInfo = ApplicationInfo().apply { packageName = "ru.vk.store" } })
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter("ru.vk.store.sdk.install.referrer.InstallReferrerProvider"))
        }
        shadowOf(app).setComponentNameAndServiceForBindService(component, object : InstallReferrerProvider.Stub() {
            override fun getInstallReferrer(applicationId: String, callback: GetInstallReferrerCallback) {
                askedFor += applicationId
                callback.onSuccess(referrerJson)
            }

            // This gaid is what the VKR post carries as device_id.
            override fun getAdvInfo(applicationId: String, callback: GetInstallReferrerCallback) = callback.onSuccess("""{"gaid":"gaid-1"}""")
        })
    }

    /**
     * Captures the outcome from either listener and runs the main looper until one has fired, up
     * to the await limit; a failure comes back as a Result and is not thrown.
     */
    private fun <T> resultOf(task: Task<T>): Result<T> {
        var out: Result<T>? = null
        task.addOnSuccessListener { out = Result.success(it) }.addOnFailureListener { out = Result.failure(it) }
        await("the task's result") { out != null }
        return out!!
    }

    private fun pendingJobs() = app.getSystemService(JobScheduler::class.java).allPendingJobs.map { it.service.className }

    /** Runs the job as JobScheduler would; true when it asks to be rescheduled. */
    private fun runJob(type: Class<out JobService>): Boolean {
        val service = Robolectric.buildService(type).create().get()
        // The job parameters are passed as null; the test then waits on the shadow's finished flag
        // and reads whether the job asked for a reschedule.
        service.onStartJob(null)
        await("${type.simpleName} to finish") { shadowOf(service).isJobFinished }
        return shadowOf(service).isRescheduleNeeded
    }

    /**
     * Lowercase hex with two digits per byte, so a byte 0x0a gives "0a" and the whole digest gives
     * 64 characters.
     */
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun readmeExampleReturnsTheStoreAppsReferrerAndTheVkrJobPostsIt() {
        installStoreApp()
        // trimMargin drops the leading whitespace and the bar of the second line, leaving one JSON
        // object.
        referrerJson = """{"packageName":"${app.packageName}","referrerId":"ref-42","receivedTimestamp":1700000123456,
            |"installAppTimestamp":1700000200000,"versionCode":7,"utmSource":"vk","utmCampaign":"spring"}""".trimMargin()

        val referrer = resultOf(InstallReferrerClient(app).getInstallReferrer()).getOrThrow()

        assertEquals(listOf(app.packageName), askedFor)
        assertEquals(
            InstallReferrer(app.packageName, "ref-42", 1700000123456, 1700000200000, 7, "vk", null, "spring", null, null, null, null),
            referrer,
        )
        // The manifest opts in to VKR analytics: the referrer is stored as a proxy event and its job scheduled.
        assertTrue(pendingJobs().contains(VkrEventSenderJobService::class.java.name))
        assertTrue(vkrStore.getString("vkr_event_single", null)!!.contains("ref-42"))

        Backend.failNext("install_referer_event", 503)
        // With the backend failing once with 503, the job asks to run again and keeps the stored
        // event for that retry.
        assertTrue("a failed post is retried", runJob(VkrEventSenderJobService::class.java))
        assertTrue(vkrStore.contains("vkr_event_single"))

        assertFalse(runJob(VkrEventSenderJobService::class.java))
        val posted = Backend.state.referrerEvents.single()
        assertEquals("ref-42", posted.get("view_id").asString)
        assertEquals(app.packageName, posted.get("package_name").asString)
        assertEquals("spring", posted.get("utm_campaign").asString)
        assertEquals("gaid-1", posted.get("device_id").asString)
        assertFalse(vkrStore.contains("vkr_event_single"))
    }

    @Test
    fun v2GivesSecondsAndFallsBackToLocalTimesWithoutServerOnes() {
        installStoreApp()
        val client = InstallReferrerClient(app)
        // Left without its closing brace so the two cases below can end it as they need.
        val local = """{"referrerId":"ref-7","receivedTimestamp":1700000123456,"installAppTimestamp":1700000200999,"isFromRuStore":true"""
        referrerJson = "$local}"
        // Milliseconds become whole seconds by truncation: 1700000200999 ms gives 1700000200, not
        // 1700000201. With no server fields in the JSON, the server times repeat the local ones.
        assertEquals(
            InstallReferrerV2("ref-7", 1700000123, 1700000200, 1700000123, 1700000200, false, true),
            resultOf(client.getInstallReferrerV2()).getOrThrow(),
        )
        // When server seconds are given, they replace the local fallback, while the local times
        // stay as computed.
        referrerJson = """$local,"clickTimestampServerSeconds":1700000100,"installBeginTimestampServerSeconds":1700000190}"""
        assertEquals(
            InstallReferrerV2("ref-7", 1700000123, 1700000200, 1700000100, 1700000190, false, true),
            resultOf(client.getInstallReferrerV2()).getOrThrow(),
        )
    }

    @Test
    fun withoutTheStoreAppTheTaskFailsNotInstalled() {
        val error = resultOf(InstallReferrerClient(app).getInstallReferrer()).exceptionOrNull()
        assertTrue("got $error", error is RuStoreNotInstalledException)
    }

    @Test
    fun fsaEventIsQueuedHashedAndPostedByItsJob() {
        val result = InstallReferrerClient(app)
            .sendFsaEvent(FsaEvent(FsaEventType.Purchase("gems_100"), PhoneNumber("+7 912 345-67-89"), "token-1"))
        assertEquals(Unit, resultOf(result).getOrThrow())

        // The expected hash is of the digits with only the leading plus kept: +7 912 345-67-89
        // becomes +79123456789 before SHA-256.
        val hash = sha256("+79123456789")
        assertTrue(fsaQueue.getString("fsa_events_queue", "")!!.contains(hash))
        assertTrue(pendingJobs().contains(FsaEventSenderJobService::class.java.name))

        Backend.failNext("/fsa/", 500)
        // An HTTP 500 on the /fsa/ path makes the job ask for a reschedule, and the hashed event
        // stays queued.
        assertTrue("an answer >= 400 is retried", runJob(FsaEventSenderJobService::class.java))
        assertTrue(fsaQueue.getString("fsa_events_queue", "")!!.contains(hash))

        assertFalse(runJob(FsaEventSenderJobService::class.java))
        val posted = Backend.state.referrerEvents.single()
        assertEquals(hash, posted.get("phone_sha256").asString)
        assertEquals(app.packageName, posted.get("partner").asString)
        val event = posted.getAsJsonObject("event")
        assertEquals("purchase", event.get("customEventName").asString)
        assertEquals("gems_100", event.getAsJsonObject("customEventParams").get("productId").asString)
        // A sent queue is left as an empty JSON array rather than removed; for the rejected phone
        // below, the key never exists.
        assertEquals("[]", fsaQueue.getString("fsa_events_queue", null))
    }

    @Test
    fun invalidPhoneLengthQueuesNothing() {
        // +7 912 34 has too few digits, so the task fails before anything is written or scheduled.
        val error = resultOf(
            InstallReferrerClient(app).sendFsaEvent(FsaEvent(FsaEventType.Install, PhoneNumber("+7 912 34"), "token-1"))
        ).exceptionOrNull()
        assertTrue("got $error", error is InstallReferrerException.InvalidPhoneNumberException)
        assertNull(fsaQueue.getString("fsa_events_queue", null))
        assertFalse(pendingJobs().contains(FsaEventSenderJobService::class.java.name))
    }
}

package com.example.indoor

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.time.Duration
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Shared by the tests: the stand-in server from stubs/, its operator calls, and the main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestSupport {
    companion object {
        /**
         * Loopback port 1; tests set it as host to get a connection failure.
         */
        const val CLOSED = "http://127.0.0.1:1"

        /** The stand-in, started once per JVM on a free port. */
        val stub: String by lazy {
            // A URL already in the system property is reused, so a value set for the whole JVM
            // wins over starting a new server.
            System.getProperty("indoor.stub") ?: run {
                val process = ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true).apply {
                    // PORT 0 lets the OS pick a free port; the server's first output line reports
                    // it.
                    environment()["PORT"] = "0"
                    environment()["SCREENSHOT_DIR"] = "target/screenshots"
                }.start()
                // Stops the Node process when the JVM exits.
                Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
                val output = process.inputStream.bufferedReader()
                val url = output.readLine().substringAfter("listening on ")
                // Keeps draining the merged stdout and stderr so the server never blocks on a full
                // pipe; as a daemon, the thread does not keep the JVM alive.
                Thread { output.forEachLine {} }.apply { isDaemon = true }.start()
                url.also { System.setProperty("indoor.stub", it) }
            }
        }
        private val http = OkHttpClient()
    }

    val app: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("IndoorPrefs", Context.MODE_PRIVATE)

    @Before
    fun pointAtStandIn() {
        ServerConfig.host = stub
        ServerConfig.fallbackHost = stub
        ShadowSettings.setCanDrawOverlays(true)
        // These flags are static and outlive each test, so they start every test cleared.
        KioskService.kioskEnabled = false
        KioskService.activeActivityCount = 0
        // A WorkManager of this test's own, so none outlives its Application.
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    fun call(method: String, path: String, body: String? = null): String {
        val request = Request.Builder().url(stub + path)
            .method(method, body?.let { RequestBody.create(MediaType.get("application/json"), it) }).build()
        // OkHttp does not throw on error statuses, so the body of a 404 or 500 comes back as text
        // too; use closes the response.
        return http.newCall(request).execute().use { it.body()!!.string() }
    }

    fun device(id: String): JSONObject {
        val devices = JSONObject(call("GET", "/operator/state")).getJSONArray("devices")
        return (0 until devices.length()).map { devices.getJSONObject(it) }.first { it.getString("id") == id }
    }

    fun requests(path: String): Int {
        val all = JSONObject(call("GET", "/operator/state")).getJSONArray("requests")
        return (0 until all.length()).count { all.getString(it) == path }
    }

    fun register(): JSONObject = JSONObject(call("POST", "/api-proxy/devices/register", """{"name":"t","installationId":"i"}"""))

    /** A device registered and paired on the stand-in, stored as the app's own. */
    fun pairedDevice(company: String = "posto-central"): String {
        val device = register()
        call("POST", "/operator/pair", """{"code":"${device.getString("pairingCode")}","companyId":"$company"}""")
        // commit writes synchronously, so the id is stored before the activity under test reads
        // it.
        prefs.edit().putString("id", device.getString("deviceId")).commit()
        return device.getString("deviceId")
    }

    fun emit(deviceId: String, event: String, payload: String = "null") =
        call("POST", "/operator/emit", """{"deviceId":"$deviceId","event":"$event","payload":$payload}""")

    fun waitUntilJoined(deviceId: String) = waitFor("device:join") { device(deviceId).optBoolean("joined") }

    /**
     * done is checked first, so a condition that already holds returns at once. Each round runs
     * the main-looper tasks that are due, then sleeps 10 ms so network threads can progress. Once
     * seconds (15 by default) have passed, the test fails.
     */
    fun waitFor(what: String, seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Moves the looper clock forward, running every task due within that span without waiting;
     * advance(5000) fires a 5 s poll at once.
     */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The id must be in the activity's layout; otherwise findViewById returns null and the call
     * throws.
     */
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.shown(id: Int) = findViewById<View>(id).isShown

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** A scripted server whose certificate the app does not trust. */
    fun untrustedHttpsServer() = MockWebServer().apply {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        // false tells MockWebServer not to act as a tunnel proxy.
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        start()
    }

    fun MockWebServer.host() = url("/").toString().removeSuffix("/")
}

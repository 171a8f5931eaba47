package com.example.indoor

import android.os.Build
import android.provider.Settings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class MainActivityTest : AppTestSupport() {

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Pairing codes are six digits, which error texts such as "ERRO 500" never match.
     */
    private val code = Regex("\\d{6}")

    @Test
    fun grantButtonOpensOverlaySettingsAndPairingShowsOnceGranted() {
        ShadowSettings.setCanDrawOverlays(false)
        val controller = launch()
        val activity = controller.get()
        assertTrue(activity.shown(R.id.btn_grant_permissions))
        assertFalse(activity.shown(R.id.layout_pairing))

        activity.click(R.id.btn_grant_permissions)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming makes the activity check the permission again, as on returning from
        // settings.
        controller.pause().resume()
        assertFalse(activity.shown(R.id.btn_grant_permissions))
        assertTrue(activity.shown(R.id.layout_pairing))
    }

    @Test
    fun registersWithModelAndInstallationIdAndShowsPairingCode() {
        // Set beforehand so the test shows that registration turns kiosk mode off.
        KioskService.kioskEnabled = true
        val activity = launch().get()
        waitFor("pairing code") { activity.text(R.id.tv_pairing_code).matches(code) }

        val device = device(prefs.getString("id", null)!!)
        assertEquals(activity.text(R.id.tv_pairing_code), prefs.getString("pairing_code", null))
        assertEquals(device.getString("pairingCode"), prefs.getString("pairing_code", null))
        assertEquals(Build.MODEL, device.getString("name"))
        assertEquals(prefs.getString("installation_id", null), device.getString("installationId"))
        assertFalse(KioskService.kioskEnabled)
    }

    @Test
    fun waitsWhileUnpairedThenStartsPlayerOncePaired() {
        val activity = launch().get()
        waitFor("pairing code") { activity.text(R.id.tv_pairing_code).matches(code) }
        val shown = activity.text(R.id.tv_pairing_code)
        val sync = "GET /api-proxy/sync/${prefs.getString("id", null)}"

        // 5 s of looper time brings the first sync poll, answered with 403 while the device is
        // unpaired; the code stays and no activity starts.
        advance(5000)
        waitFor("a 403 poll") { requests(sync) == 1 }
        advance(100)
        assertEquals(shown, activity.text(R.id.tv_pairing_code))
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        call("POST", "/operator/pair", """{"code":"$shown","companyId":"posto-central"}""")
        advance(5000)
        waitFor("the player") { activity.isFinishing }
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(KioskService.kioskEnabled)
    }

    @Test
    fun restartedUnpairedDeviceKeepsPollingUntilPaired() {
        val device = register()
        prefs.edit().putString("id", device.getString("deviceId")).commit()
        val activity = launch().get()
        // Two sync requests for the stored id show that polling repeats while the device stays
        // unpaired.
        waitFor("the 403 checks") { requests("GET /api-proxy/sync/${device.getString("deviceId")}") == 2 }
        call("POST", "/operator/pair", """{"code":"${device.getString("pairingCode")}","companyId":"posto-central"}""")
        advance(5000)
        waitFor("the player") { activity.isFinishing }
    }

    @Test
    fun unknownDeviceClearsItsPairingAndRegistersAgain() {
        prefs.edit().putString("id", "gone").putString("pairing_code", "111111").commit()
        val activity = launch().get()
        waitFor("a new code") { activity.text(R.id.tv_pairing_code).let { it.matches(code) && it != "111111" } }
        assertNotEquals("gone", prefs.getString("id", null))
        assertEquals(activity.text(R.id.tv_pairing_code), prefs.getString("pairing_code", null))
    }

    @Test
    fun serverAndConnectionErrorsShowOnThePairingScreen() {
        val server = MockWebServer()
        // The order of the queue matters: 500 answers the registration, and 502 answers the sync
        // poll of the second launch, which has a stored id; each shows its own prefix.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(502))
        ServerConfig.host = server.host()

        val registering = launch().get()
        waitFor("ERRO 500") { registering.text(R.id.tv_pairing_code) == "ERRO 500" }

        prefs.edit().putString("id", "d1").commit()
        val polling = launch().get()
        waitFor("ERR 502") { polling.text(R.id.tv_pairing_code) == "ERR 502" }
        server.shutdown()

        prefs.edit().clear().commit()
        // With preferences cleared and CLOSED as host, registration cannot connect, and the
        // exception message follows "ERR: ".
        ServerConfig.host = CLOSED
        val offline = launch().get()
        waitFor("ERR: message") { offline.text(R.id.tv_pairing_code).startsWith("ERR: ") }
    }

    @Test
    fun certificateFailureRegistersOnTheFallbackHost() {
        val server = untrustedHttpsServer()
        ServerConfig.host = server.host()
        val activity = launch().get()
        waitFor("pairing code") { activity.text(R.id.tv_pairing_code).matches(code) }
        // The TLS handshake fails before any HTTP request reaches the server.
        assertEquals(0, server.requestCount)
        server.shutdown()
    }

    @Test
    fun offlineWithACachedPlaylistStartsThePlayer() {
        // A cached playlist of "[]" is enough, even though it is empty, for an offline start.
        prefs.edit().putString("id", "d1").putString("cached_playlist", "[]").commit()
        ServerConfig.host = CLOSED
        val activity = launch().get()
        waitFor("the player") { activity.isFinishing }
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}

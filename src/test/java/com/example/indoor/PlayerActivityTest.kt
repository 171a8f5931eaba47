/*
 * Drives the player screen under Robolectric against the stub server or a local MockWebServer,
 * checking media sync and looping, offline playback, socket rooms, remote commands, ticket calls
 * and the wayfinding overlay. Each test seeds device state through prefs or a pairing call and
 * launches the activity. It then moves the simulated clock with advance while waitFor polls a view
 * condition. The helpers read on-screen state: whether an image has a drawable, which URI the
 * video player holds and which URL a web view last loaded. Tests that point ServerConfig at their
 * own server shut it down at the end.
 */
package com.example.indoor

import android.app.Activity
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

class PlayerActivityTest : AppTestSupport() {

    /**
     * setup runs the activity through create, start and resume, so its views and timers are live
     * once this returns.
     */
    private fun launch() = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()

    /**
     * Synced media lands in a media folder under the external files dir, so a file existing there
     * is how the tests confirm a download.
     */
    private fun Activity.media(name: String) = File(File(getExternalFilesDir(null), "media"), name)

    /** An image is on screen: the media sync has ended and playback has started. */
    private fun Activity.imageShown() = findViewById<ImageView>(R.id.image_view).let { it.isShown && it.drawable != null }

    /**
     * The non-null assertions make this throw when the player has no current item, so call it only
     * after the video view is shown.
     */
    private fun Activity.videoUri() =
        findViewById<StyledPlayerView>(R.id.player_view).player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    /**
     * The shadow only records the last URL passed to the web view, which is enough to tell which
     * page the player asked for.
     */
    private fun Activity.widgetUrl() = shadowOf(findViewById<WebView>(R.id.web_view)).lastLoadedUrl

    /**
     * Moves the clock 200 ms before each check, so timed changes such as a video ending can fire
     * while waiting.
     */
    private fun playUntil(what: String, done: () -> Boolean) = waitFor(what) { advance(200); done() }

    @Test
    fun syncsDownloadsAndLoopsImageVideoAndWidget() {
        pairedDevice()
        val activity = launch()
        waitFor("the image") { activity.imageShown() }
        assertTrue(activity.media("alertsound.mp3").exists())
        assertEquals("Posto Central", activity.text(R.id.tv_company_name))
        // The stub playlist has three items, and the player keeps a copy in prefs as a JSON array,
        // which the offline test relies on.
        assertEquals(3, JSONArray(prefs.getString("cached_playlist", null)).length())
        assertTrue(activity.media("promo.png").exists() && activity.media("clip.mp4").exists())
        assertEquals(4f, (activity.findViewById<LinearLayout>(R.id.layout_queue).layoutParams as LinearLayout.LayoutParams).weight)

        // Eight simulated seconds carry the loop past the image to the video item.
        advance(8000)
        assertTrue(activity.shown(R.id.player_view))
        assertEquals(android.net.Uri.fromFile(activity.media("clip.mp4")).toString(), activity.videoUri())

        // A video's end depends on playback rather than a fixed duration, so it is polled instead
        // of advanced by a set amount.
        playUntil("the widget after the video ends") { activity.shown(R.id.web_view) }
        assertEquals("$stub/uploads/widget.html", activity.widgetUrl())
        // Once the widget's time is up, the loop wraps round to the image.
        advance(10_000)
        assertTrue(activity.shown(R.id.image_view))
    }

    @Test
    fun offlinePlaysTheStoredPlaylistSkippingMissingFilesThenComesBackOnline() {
        // A real playlist is fetched from the stub first, so the local server can hand it back on
        // later syncs.
        val playlist = call("GET", "/api-proxy/sync/${pairedDevice()}")
        var syncs = 0
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // syncs++ > 0 is false only for the first sync request, which is dropped so the
                // player starts offline. Each later sync gets the playlist, and every other path
                // is disconnected.
                override fun dispatch(request: RecordedRequest) =
                    if (request.path!!.startsWith("/api-proxy/sync/") && syncs++ > 0) MockResponse().setBody(playlist)
                    else MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
            }
        }
        val image = """{"id":"1","mediaName":"a","mediaUrl":"$stub/uploads/promo.png","mediaType":"image","duration":5,"order":1}"""
        val missing = """{"id":"2","mediaName":"b","mediaUrl":"$stub/uploads/none.mp4","mediaType":"video","duration":5,"order":2}"""
        // The cached list holds an image and a video whose file is never written; only promo.png
        // is copied into the media folder.
        prefs.edit().putString("cached_playlist", "[$image,$missing]").commit()
        File(app.getExternalFilesDir(null), "media").apply { mkdirs() }.resolve("promo.png").writeBytes(File("stubs/uploads/promo.png").readBytes())
        // Both hosts point at the same server, so the fallback host fails on the first sync as
        // well.
        ServerConfig.host = server.host()
        ServerConfig.fallbackHost = server.host()

        val activity = launch()
        waitFor("MODO OFFLINE") { activity.text(R.id.tv_status) == "MODO OFFLINE" }
        advance(600)
        waitFor("the stored image") { activity.imageShown() }
        // Once the image's 5 s have passed, the video with no file is skipped and the loop stays
        // on the image.
        advance(5000)
        advance(200)
        assertFalse(activity.shown(R.id.player_view))
        assertTrue(activity.shown(R.id.image_view))

        // Shown until the media sync, which starts in the same callback, puts up its own status.
        val statuses = mutableListOf<String>()
        activity.findViewById<TextView>(R.id.tv_status).doAfterTextChanged { statuses.add(it.toString()) }
        // Gives the player time to sync again, and that request is now answered.
        advance(30_000)
        waitFor("SISTEMA ONLINE") { "SISTEMA ONLINE" in statuses }
        server.shutdown()
    }

    @Test
    fun eachItemKeepsItsDurationPastACutShortVideoAndThePeriodicFetch() {
        var syncs = 0
        // With duration 1 and playFull false, the video is cut after one second, before the clip
        // ends.
        val video = """{"id":"1","mediaName":"a","mediaUrl":"$stub/uploads/clip.mp4","mediaType":"video","duration":1,"playFull":false,"order":1}"""
        val image = """{"id":"2","mediaName":"b","mediaUrl":"$stub/uploads/promo.png","mediaType":"image","duration":40,"order":2}"""
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.path!!.startsWith("/api-proxy/sync/")) MockResponse().setBody("""{"companyName":"S${syncs++}","items":[$video,$image]}""")
                    else MockResponse().setResponseCode(404)
            }
        }
        ServerConfig.host = server.host()
        prefs.edit().putString("id", "d1").commit()
        val activity = launch()
        waitFor("the video") { activity.shown(R.id.player_view) }
        advance(1000)
        waitFor("the image") { activity.imageShown() }
        val start = SystemClock.uptimeMillis()
        val company = activity.text(R.id.tv_company_name)
        // The periodic fetch falls inside the image's 40 s. The test then checks that the next
        // video still comes about 40 s after the image started.
        advance(29_000)
        waitFor("the periodic fetch") { activity.text(R.id.tv_company_name) != company }
        waitFor("its media sync") { !activity.shown(R.id.status_container) }
        playUntil("the video again") { activity.shown(R.id.player_view) }
        // The simulated clock also moves a little outside advance().
        assertEquals(40_000.0, (SystemClock.uptimeMillis() - start).toDouble(), 2_000.0)
        server.shutdown()
    }

    @Test
    fun unpairedDeviceShowsTheBlockedStatus() {
        // The device is registered but never paired, so the server refuses its sync.
        prefs.edit().putString("id", register().getString("deviceId")).commit()
        val activity = launch()
        waitFor("blocked") { activity.text(R.id.tv_status).startsWith("OPS") }
        assertEquals("HTTP 403", activity.text(R.id.tv_debug))
    }

    @Test
    fun joinsItsRoomsAndPings() {
        val id = pairedDevice()
        launch()
        // The stub's device record shows both the ping and the room join.
        waitFor("ping") { device(id).has("lastPing") && device(id).optBoolean("joined") }
        // Emitting to the company room returns how many sockets received it, so at least one means
        // the player joined that room.
        val company = call("POST", "/operator/emit", """{"companyId":"posto-central","event":"queue:sync"}""")
        assertTrue(JSONObject(company).getInt("sockets") >= 1)
    }

    @Test
    fun connectErrorRetriesOnTheFallbackHost() {
        val id = pairedDevice()
        // The main host points at a closed port, so joining can only happen through the fallback
        // host.
        ServerConfig.host = CLOSED
        launch()
        waitUntilJoined(id)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun refreshAndScreenshotCommands() {
        val id = pairedDevice()
        launch()
        waitUntilJoined(id)
        // The sync count before the command is the baseline for detecting the refetch.
        val syncs = requests("GET /api-proxy/sync/$id")

        emit(id, "device:refresh")
        waitFor("a refetch") { requests("GET /api-proxy/sync/$id") > syncs }

        emit(id, "device:screenshot:request")
        waitFor("the screenshot") { device(id).has("screenshot") }
        val jpeg = File(device(id).getString("screenshot")).readBytes()
        // A JPEG file starts with the bytes FF D8, which confirms the uploaded screenshot is a
        // JPEG.
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
    }

    @Test
    fun ticketCallsShowSpeakPlayAlertAndKeepFourInHistory() {
        val sources = mutableListOf<DataSource>()
        // Records every source handed to a media player and reports each one as 1000 ms long.
        ShadowMediaPlayer.setMediaInfoProvider { sources.add(it); ShadowMediaPlayer.MediaInfo(1000, 0) }
        val id = pairedDevice("shopping-norte")
        val activity = launch()
        waitFor("the image and the alert sound") { activity.imageShown() }
        waitUntilJoined(id)
        // The queue panel stays hidden until a queue:sync event arrives.
        assertFalse(activity.shown(R.id.layout_queue))
        emit(id, "queue:sync")
        waitFor("the queue panel") { activity.shown(R.id.layout_queue) }

        // After six calls, the newest, A6, is the current ticket. The four history rows hold A5
        // down to A2, and A1 has been dropped.
        for (n in 1..6) {
            emit(id, "ticket:called", """{"number":"A$n","counterName":"Guichê 1$n","showHistory":true,"soundEnabled":true}""")
            waitFor("A$n") { activity.text(R.id.tv_ticket_number) == "A$n" }
        }
        assertEquals("Guichê 16", activity.text(R.id.tv_ticket_subject))
        assertEquals(
            listOf("A5 - Guichê 15", "A4 - Guichê 14", "A3 - Guichê 13", "A2 - Guichê 12"),
            listOf(R.id.history_1, R.id.history_2, R.id.history_3, R.id.history_4).map { activity.text(it) }
        )
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Checks the exact phrase the player builds and speaks for the latest call.
        assertEquals("Senha A 6. Dirija-se a Guichê hum6.", shadowOf(tts).lastSpokenText)
        // The latest media source is the downloaded alert sound, so the alert was played from
        // local storage.
        assertEquals(DataSource.toDataSource(activity.media("alertsound.mp3").absolutePath), sources.last())
    }

    @Test
    fun wayfindingPromptOpensTheKioskPageUntilIdleForAtLeast30s() {
        pairedDevice("shopping-norte")
        val activity = launch()
        waitFor("the prompt") { activity.text(R.id.tv_drive_prompt) == "TOQUE PARA ENCONTRAR SUA LOJA" }
        val decor = activity.window.decorView as ViewGroup
        // The overlay is taken as the last child added to the decor view.
        val overlay = decor.getChildAt(decor.childCount - 1) as ViewGroup

        activity.click(R.id.layout_drive_prompt)
        assertTrue(overlay.isShown)
        assertEquals("$stub/uploads/wayfinding.html", shadowOf(overlay.getChildAt(0) as WebView).lastLoadedUrl)
        // The overlay is still open after 29 s without input and closes at 30 s, bringing the
        // prompt back.
        advance(29_000)
        assertTrue(overlay.isShown)
        advance(1_000)
        assertFalse(overlay.isShown)
        assertTrue(activity.shown(R.id.layout_drive_prompt))
    }
}

/*
 * Runs the app under Robolectric as a device would, starting from the launcher activity. Every 40
 * ms a loop advances the main looper by the real time that has passed. It then starts the services
 * and activities the app asked for, and prints changes in the watched text views and in what the
 * player is showing. current holds the single activity treated as on screen: launch replaces it,
 * and startRequested releases it once it is finishing. At the end it saves a PNG of the last
 * activity's window.
 */
package com.example.indoor

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings

/**
 * Start driver, not a test (start.sh runs it; the test run leaves it out): plays the host's part
 * of Android for the app for -Dindoor.seconds, with the main looper in real time, and prints what
 * the screen shows as it changes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class AppDriver {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The controller of the activity on screen; null between the finish of one activity and the
     * launch of the next.
     */
    private var current: ActivityController<out Activity>? = null
    /**
     * The last printed playing description, so that report prints only changes.
     */
    private var playing = ""
    /**
     * View id names are resolved at each launch through getIdentifier; any name the activity's
     * layout lacks is skipped.
     */
    private val watched = listOf(
        "tv_pairing_code", "tv_status", "tv_company_name", "tv_ticket_number",
        "history_1", "history_2", "history_3", "history_4", "tv_drive_prompt"
    )

    @Test
    fun run() {
        // The host's sound output: every file plays, 1 s long.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // indoor.seconds defaults to 60; a value of 120 gives a run of 120000 ms of wall time.
        val end = System.currentTimeMillis() + (System.getProperty("indoor.seconds") ?: "60").toLong() * 1000
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(40)
            val now = System.currentTimeMillis()
            // Advancing by the measured gap rather than a fixed 40 ms keeps the app's timers in
            // step with the wall clock when an iteration runs long.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            startRequested()
            // With no activity in front, continue skips the report and the loop keeps idling until
            // one is launched.
            report(current?.get() ?: continue)
        }
        // current!! throws if the run ends while no activity is in front.
        screenshot(current!!.get())
    }

    private fun startRequested() {
        val host = shadowOf(app)
        while (true) {
            // Each requested service is created and given one start command with startId 1; its
            // controller is not kept, so it is never destroyed.
            val intent = host.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            println("[host] service started: ${cls.simpleName}")
        }
        while (true) {
            val intent = host.nextStartedActivity ?: break
            // The overlay settings screen is handled in place: the permission is granted and the
            // current activity goes through pause, stop, restart and resume, as on returning from
            // settings, so it checks the permission again.
            if (intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
                ShadowSettings.setCanDrawOverlays(true)
                println("[host] overlay settings opened: permission granted, back to the app")
                current?.pause()?.stop()?.restart()?.resume()
            } else {
                launch(intent)
            }
        }
        // A finishing activity is taken through pause, stop and destroy and then released, so
        // reports stop until a new activity arrives.
        current?.takeIf { it.get().isFinishing }?.let { it.pause().stop().destroy(); current = null }
    }

    private fun launch(intent: Intent) {
        // The old activity is paused before the new one is set up and stopped afterwards,
        // following Android's order for switching activities.
        val old = current?.pause()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        current = Robolectric.buildActivity(cls, intent).setup()
        println("[host] activity started: ${cls.simpleName}")
        for (name in watched) {
            val view = current!!.get().findViewById<TextView>(app.resources.getIdentifier(name, "id", app.packageName))
            // The listener prints later changes; text that setup has already put in place is
            // printed by the next line.
            view?.doAfterTextChanged { if (!it.isNullOrEmpty()) println("[screen] $name: $it") }
            if (!view?.text.isNullOrEmpty()) println("[screen] $name: ${view!!.text}")
        }
        old?.stop()
        // Only an old activity that is finishing is destroyed; any other stays stopped.
        if (old?.get()?.isFinishing == true) old.destroy()
        val grant = current!!.get().findViewById<View>(R.id.btn_grant_permissions)
        // isShown is true only when the button and all its ancestors are visible; the tap is
        // simulated so the permission flow goes on without anyone at the screen.
        if (grant?.isShown == true) {
            println("[host] the person at the kiosk taps ${(grant as TextView).text}")
            grant.performClick()
        }
    }

    private fun report(activity: Activity) {
        val now = playing(activity)
        if (now != playing && now.isNotEmpty()) println("[screen] playing: $now")
        playing = now
    }

    private fun playing(activity: Activity): String {
        val video = activity.findViewById<StyledPlayerView>(R.id.player_view)
        val web = activity.findViewById<WebView>(R.id.web_view)
        val image = activity.findViewById<ImageView>(R.id.image_view)
        return when {
            // The three views are checked in this order and the first visible one wins; an image
            // view shown without a drawable yet reports nothing.
            video?.isShown == true -> "video ${video.player?.currentMediaItem?.localConfiguration?.uri}"
            web?.isShown == true -> "widget ${shadowOf(web).lastLoadedUrl}"
            image?.isShown == true && image.drawable != null ->
                "image " + image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString()
                    .substringAfter("model=").substringBefore(", ")
            else -> ""
        }
    }

    private fun screenshot(activity: Activity) {
        // jumpDrawablesToCurrentState ends running drawable state animations, so the capture shows
        // their final frames.
        val view = activity.window.decorView.apply { jumpDrawablesToCurrentState() }
        // The decor view must already be laid out; createBitmap throws for a width or height of 0.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Resolved against the working directory and overwritten on every run.
        val file = File("target/screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[host] screenshot of ${activity.javaClass.simpleName}: $file")
    }
}

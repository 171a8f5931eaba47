/*
 * Foreground service that keeps the app in front while kiosk mode is on. onStartCommand promotes
 * the service with a low-importance ongoing notification and schedules checkRunnable on the main
 * looper. Each run relaunches the app's launcher activity when kioskEnabled is true and
 * activeActivityCount is zero or below, then posts itself again. The two companion flags are
 * static state written from outside; @Volatile makes writes from other threads visible to the
 * check. onDestroy removes the pending check, which ends the loop.
 */
package com.example.indoor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

/**
 * Foreground service of the kiosk. While kioskEnabled is on and no activity of the app is visible
 * (activeActivityCount, kept by the activities' onStart and onStop), it brings the app back.
 */
class KioskService : Service() {

    companion object {
        @Volatile var kioskEnabled = false
        @Volatile var activeActivityCount = 0
        private const val CHANNEL_ID = "kiosk"
        /**
         * In milliseconds: once the last activity stops, the next check, at most 3 s later,
         * relaunches the app.
         */
        private const val CHECK_INTERVAL = 3000L
    }

    private val handler = Handler(Looper.getMainLooper())

    private val checkRunnable = object : Runnable {
        override fun run() {
            if (kioskEnabled && activeActivityCount <= 0) {
                // The launch intent carries FLAG_ACTIVITY_NEW_TASK, which a service needs.
                packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
            }
            // Posted again whether or not it relaunched, so checking continues until onDestroy
            // removes it.
            handler.postDelayed(this, CHECK_INTERVAL)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(1, buildNotification())
        // Removing first keeps repeated start commands from stacking up several parallel check
        // loops.
        handler.removeCallbacks(checkRunnable)
        handler.postDelayed(checkRunnable, CHECK_INTERVAL)
        // START_STICKY asks the system to recreate the service after it is killed, which starts
        // the loop again.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(checkRunnable)
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // Notification channels exist only from API 26; creating one again with the same id does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Quiosque", NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Modo quiosque ativo")
            .setOngoing(true)
            .build()
    }
}

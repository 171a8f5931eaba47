/*
 * Follows kiosk mode for a paired device. MainActivity asks for KioskService, which the test
 * builds and starts itself, then checks that the service runs in the foreground. While
 * MainActivity is started and the count is 1, 4 s pass without a relaunch. After it stops and the
 * count drops to 0, the next check relaunches MainActivity, the app's launcher activity.
 */
package com.example.indoor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class KioskServiceTest : AppTestSupport() {

    @Test
    fun foregroundServiceBringsTheAppBackWhenKioskIsOnAndNothingIsVisible() {
        pairedDevice()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Robolectric only records a started service, so the test creates the service and sends
        // the start command itself.
        val started = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(KioskService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(KioskService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        waitFor("the player") { main.get().isFinishing }
        assertEquals(PlayerActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        assertEquals(1, KioskService.activeActivityCount)
        // 4000 ms covers at least one 3000 ms check, with kiosk mode on and one activity counted
        // as visible.
        advance(4000)
        assertNull(shadowOf(main.get()).nextStartedActivity)

        main.pause().stop()
        assertEquals(0, KioskService.activeActivityCount)
        advance(4000)
        val relaunch = shadowOf(main.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
    }
}

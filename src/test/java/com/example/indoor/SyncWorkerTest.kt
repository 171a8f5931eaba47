/*
 * Tests the background sync job both as scheduled by the player screen and run on its own. runOnce
 * enqueues a single request and polls until it has finished or has been queued again after a run.
 * The results test goes through a missing id, an unknown id, two closed hosts and an HTTPS server
 * with the stub as fallback.
 */
package com.example.indoor

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SyncWorkerTest : AppTestSupport() {

    /**
     * The stub's current playlist version is what a successful sync should store.
     */
    private fun version(id: String) = JSONObject(call("GET", "/api-proxy/sync/$id")).getString("playlistVersion")

    private fun runOnce(): WorkInfo {
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java).build()
        val work = WorkManager.getInstance(app)
        work.enqueue(request)
        var info: WorkInfo? = null
        waitFor("the worker") {
            info = work.getWorkInfoById(request.id).get()
            // ENQUEUED with at least one attempt means the worker ran and asked to be retried.
            info!!.state.isFinished || (info!!.state == WorkInfo.State.ENQUEUED && info!!.runAttemptCount > 0)
        }
        return info!!
    }

    @Test
    fun playerStartSchedulesSyncThatStoresThePlaylistVersion() {
        val id = pairedDevice()
        Robolectric.buildActivity(PlayerActivity::class.java).setup()
        waitFor("playlist_version") { prefs.getString("playlist_version", null) == version(id) }
    }

    @Test
    fun resultsFollowTheServersAnswers() {
        // With no id stored the job fails outright.
        assertEquals(WorkInfo.State.FAILED, runOnce().state)

        prefs.edit().putString("id", "gone").commit()
        assertEquals(WorkInfo.State.FAILED, runOnce().state)

        val id = pairedDevice()
        ServerConfig.host = CLOSED
        ServerConfig.fallbackHost = CLOSED
        // When both hosts are closed, the job is retried instead of failing.
        assertEquals(WorkInfo.State.ENQUEUED, runOnce().state)

        val server = untrustedHttpsServer()
        ServerConfig.host = server.host()
        ServerConfig.fallbackHost = stub
        // The job succeeds through the stub fallback and stores the stub's version.
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce().state)
        assertEquals(version(id), prefs.getString("playlist_version", null))
        server.shutdown()
    }
}

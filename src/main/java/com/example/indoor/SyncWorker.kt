/*
 * Runs as a WorkManager task that fetches this device's playlist and stores its version in the
 * IndoorPrefs preferences. Two Retrofit services, one per host, share an OkHttp client that sets
 * the User-Agent header. doWork tries the primary host, falls back on an unsuccessful reply or a
 * certificate error, and maps the outcome to success, retry or failure.
 */
package com.example.indoor

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import javax.net.ssl.SSLHandshakeException
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Shared by both Retrofit instances, so primary and fallback calls carry the same User-Agent.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("User-Agent", "ExampleSignage-Totem/1.11.44")
                .build()
            chain.proceed(request)
        }
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl("${ServerConfig.host}/api-proxy/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val retrofitFallback = Retrofit.Builder()
        .baseUrl("${ServerConfig.fallbackHost}/api-proxy/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val apiService = retrofit.create(ApiService::class.java)
    private val apiServiceFallback = retrofitFallback.create(ApiService::class.java)

    override fun doWork(): Result {
        val sharedPref = applicationContext.getSharedPreferences("IndoorPrefs", Context.MODE_PRIVATE)
        // With no stored device id the work fails outright instead of retrying.
        val deviceId = sharedPref.getString("id", null) ?: return Result.failure()
        // Defaults to "0", so on first run any differing server version gets stored.
        val currentVersion = sharedPref.getString("playlist_version", "0")

        try {
            var response = apiService.getPlaylist(deviceId).execute()
            // An HTTP error gets one try on the fallback; if that fails too, the work ends in
            // failure below.
            if (!response.isSuccessful) {
                val fallbackResponse = apiServiceFallback.getPlaylist(deviceId).execute()
                if (fallbackResponse.isSuccessful) {
                    response = fallbackResponse
                }
            }

            if (response.isSuccessful) {
                response.body()?.let { playlistRes ->
                    if (playlistRes.playlistVersion != currentVersion) {
                        sharedPref.edit().putString("playlist_version", playlistRes.playlistVersion).apply()
                    }
                }
                return Result.success()
            }
        } catch (e: Exception) {
            // Thrown errors retry, unlike HTTP error replies; a certificate error, found by type
            // or message text, first gets one more fallback attempt.
            val isSslError = e is SSLHandshakeException || (e.message?.contains("Chain validation failed", ignoreCase = true) == true)

            // Certificate problems are retried on the fallback host
            if (isSslError) {
                try {
                    val fallbackResponse = apiServiceFallback.getPlaylist(deviceId).execute()
                    if (fallbackResponse.isSuccessful) {
                        fallbackResponse.body()?.let { playlistRes ->
                            if (playlistRes.playlistVersion != currentVersion) {
                                sharedPref.edit().putString("playlist_version", playlistRes.playlistVersion).apply()
                            }
                        }
                        return Result.success()
                    }
                } catch (fallbackEx: Exception) {
                    return Result.retry()
                }
            }
            // Reached for other errors and for an unsuccessful fallback reply.
            return Result.retry()
        }
        return Result.failure()
    }
}

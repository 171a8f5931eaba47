/*
 * Runs the setup screen of a signage device: it checks storage and overlay permissions, registers
 * the device with the server or reuses a stored registration, shows the pairing code, and polls
 * until a playlist is available, then opens PlayerActivity and finishes. Calls go through Retrofit
 * against a primary and a fallback base URL, and a TLS handshake failure or a "Chain validation
 * failed" message on the primary repeats that one call on the fallback. State shared between calls
 * lives in the "IndoorPrefs" preferences (id, pairing_code, installation_id, cached_playlist) and
 * in the deviceId and isRegistering fields, while a main-looper Handler drives polling.
 */
package com.example.indoor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.UUID
import javax.net.ssl.SSLHandshakeException
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : AppCompatActivity() {

    private lateinit var tvPairingCode: TextView
    private lateinit var cbStorage: CheckBox
    private lateinit var cbOverlay: CheckBox
    private lateinit var btnGrant: Button
    private lateinit var layoutPairing: LinearLayout
    /**
     * Loaded from the "id" preference or set from a registration response; while it is null,
     * checkStatusAndStartPlayer does nothing.
     */
    private var deviceId: String? = null
    /**
     * Blocks a second registration while one is in flight; the fallback retry path leaves it set
     * until the retried call answers.
     */
    private var isRegistering = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds between playlist checks.
     */
    private val pollInterval: Long = 5000

    /**
     * Both Retrofit instances share this client, so every request carries the same User-Agent,
     * which header() sets in place of any existing value.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("User-Agent", "SignageApp-Totem/1.11.37")
                .build()
            chain.proceed(request)
        }
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl("${ServerConfig.host}/api-proxy/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Same API as the primary instance, served from ServerConfig.fallbackHost; used only for one
     * retry after a TLS failure.
     */
    private val retrofitFallback = Retrofit.Builder()
        .baseUrl("${ServerConfig.fallbackHost}/api-proxy/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val apiService = retrofit.create(ApiService::class.java)
    private val apiServiceFallback = retrofitFallback.create(ApiService::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvPairingCode = findViewById(R.id.tv_pairing_code)
        cbStorage = findViewById(R.id.cb_storage)
        cbOverlay = findViewById(R.id.cb_overlay)
        btnGrant = findViewById(R.id.btn_grant_permissions)
        layoutPairing = findViewById(R.id.layout_pairing)

        // One missing permission is requested per tap, storage first; onResume then refreshes the
        // checkboxes so the next tap moves on to the overlay.
        btnGrant.setOnClickListener {
            if (!cbStorage.isChecked) requestStoragePermission()
            else if (!cbOverlay.isChecked) requestOverlayPermission()
        }

        // The checkboxes only display permission state and cannot be toggled by the user.
        cbStorage.isClickable = false
        cbOverlay.isClickable = false

        updateChecklist()
        startKioskService()
    }

    private fun startKioskService() {
        val serviceIntent = Intent(this, KioskService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a background start needs startForegroundService, and the service must
            // then call startForeground promptly.
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }
    override fun onStart() {
        super.onStart()
        // Paired with the decrement in onStop, so KioskService sees how many activities are
        // currently started.
        KioskService.activeActivityCount++
    }

    override fun onStop() {
        super.onStop()
        KioskService.activeActivityCount--
    }

    override fun onResume() {
        super.onResume()
        // Runs again after the permission dialog or overlay settings screen closes, so the
        // checklist and pairing view reflect what the user changed there.
        updateChecklist()
    }

    private fun updateChecklist() {
        // From Android R the storage item counts as granted without a runtime check; below R it
        // needs WRITE_EXTERNAL_STORAGE.
        val hasStorage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            true // Scoped Storage ativo
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

        val hasOverlay = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(this)
        } else {
            true
        }

        cbStorage.isChecked = hasStorage
        cbOverlay.isChecked = hasOverlay

        if (hasStorage && hasOverlay) {
            btnGrant.visibility = View.GONE
            layoutPairing.visibility = View.VISIBLE
            
            val prefs = getSharedPreferences("IndoorPrefs", Context.MODE_PRIVATE)
            deviceId = prefs.getString("id", null)
            if (deviceId == null) {
                // Registers only when no request is in flight and the label still shows a
                // placeholder; a label holding an error text from a failed attempt is not a
                // placeholder, so resuming does not retry.
                if (!isRegistering && (tvPairingCode.text == "---" || tvPairingCode.text.isEmpty() || tvPairingCode.text == "...")) {
                    registerNewDevice()
                }
            } else {
                // For a stored device, show the saved code, check once right away, then keep
                // checking every pollInterval.
                tvPairingCode.text = prefs.getString("pairing_code", "---")
                checkStatusAndStartPlayer()
                startPolling()
            }
        } else {
            btnGrant.visibility = View.VISIBLE
            layoutPairing.visibility = View.GONE
        }
    }

    private fun checkPermissions() {
        requestStoragePermission()
        requestOverlayPermission()
    }

    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The dialog pauses this activity, and the result is picked up by updateChecklist
                // when onResume runs.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 101)
            }
        }
    }

    private fun requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            try {
                // Opens the overlay page for this package; if that intent cannot be started, the
                // general overlay settings list is opened instead.
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                startActivity(intent)
            } catch (e: Exception) {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
            }
        }
    }

    private fun registerNewDevice(useFallback: Boolean = false) {
        // A fallback retry passes this guard because the first attempt left isRegistering set.
        if (!useFallback && isRegistering) return
        isRegistering = true
        if (!useFallback) tvPairingCode.text = "..."

        // DISABLE KIOSK WHILE PAIRING
        KioskService.kioskEnabled = false
        
        // Persisted once, so a re-registration after a 404 sends the same installationId.
        val installationId = getInstallationId()
        val body = mapOf("name" to Build.MODEL, "installationId" to installationId)
        val service = if (useFallback) apiServiceFallback else apiService

        service.registerDevice(body).enqueue(object : Callback<RegisterResponse> {
            override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                isRegistering = false
                if (response.isSuccessful) {
                    val res = response.body()
                    // If the body or its fields are missing, deviceId becomes null and polling
                    // runs without effect until the next registration.
                    deviceId = res?.deviceId
                    tvPairingCode.text = res?.pairingCode ?: "---"
                    getSharedPreferences("IndoorPrefs", MODE_PRIVATE).edit()
                        .putString("id", deviceId).putString("pairing_code", res?.pairingCode).apply()
                    startPolling()
                } else {
                    tvPairingCode.text = "ERRO ${response.code()}"
                }
            }
            override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                // Only the primary call retries, so the fallback call cannot chain into further
                // retries.
                if (!useFallback && (t is SSLHandshakeException || (t.message?.contains("Chain validation failed", true) == true))) {
                    registerNewDevice(true)
                    return
                }
                isRegistering = false
                tvPairingCode.text = "ERR: ${t.localizedMessage ?: t.message ?: "Unknown"}"
            }
        })
    }

    private fun startPolling() {
        // Removes any earlier loop (and anything else posted to this handler), so only one polling
        // runnable exists.
        handler.removeCallbacksAndMessages(null)
        val runnable = object : Runnable {
            override fun run() {
                checkStatusAndStartPlayer()
                // Reposts without waiting for the asynchronous check, so checks continue every
                // interval until the callbacks are removed.
                handler.postDelayed(this, pollInterval)
            }
        }
        // The first scheduled check comes one interval later, not immediately.
        handler.postDelayed(runnable, pollInterval)
    }

    private fun checkStatusAndStartPlayer(useFallback: Boolean = false) {
        deviceId?.let { id ->
            val service = if (useFallback) apiServiceFallback else apiService
            service.getPlaylist(id).enqueue(object : Callback<PlaylistResponse> {
                override fun onResponse(call: Call<PlaylistResponse>, response: Response<PlaylistResponse>) {
                    if (response.isSuccessful) {
                        // Polling stops before leaving, so no check fires from a finished
                        // activity.
                        handler.removeCallbacksAndMessages(null)
                        startPlayer()
                    } else if (response.code() == 404) {
                        // Device unknown to the server: clear the stored pairing and register again
                        getSharedPreferences("IndoorPrefs", MODE_PRIVATE).edit()
                            .remove("id")
                            .remove("pairing_code")
                            .apply()
                        
                        deviceId = null
                        tvPairingCode.text = "..."
                        // The old polling loop keeps ticking but does nothing while deviceId is
                        // null; a successful registration restarts it through startPolling.
                        registerNewDevice()
                    } else if (response.code() != 403) {
                        tvPairingCode.text = "ERR ${response.code()}"
                    }
                }
                override fun onFailure(call: Call<PlaylistResponse>, t: Throwable) {
                    if (!useFallback && (t is SSLHandshakeException || (t.message?.contains("Chain validation failed", true) == true))) {
                        checkStatusAndStartPlayer(true)
                        return
                    }
                    // On a network failure the player starts anyway when a cached playlist is
                    // stored; otherwise nothing changes and the next poll tries again.
                    val cache = getSharedPreferences("IndoorPrefs", MODE_PRIVATE).getString("cached_playlist", null)
                    if (cache != null) { handler.removeCallbacksAndMessages(null); startPlayer() }
                }
            })
        }
    }

    private fun startPlayer() {
        // Stops a second start when a later callback arrives after the activity is already
        // finishing.
        if (isFinishing) return
        
        // ENABLE KIOSK ONLY WHEN PLAYER STARTS
        KioskService.kioskEnabled = true
        
        val intent = Intent(this, PlayerActivity::class.java)
        startActivity(intent)
        // Finishing removes the setup screen, so going back does not return to it.
        finish()
    }

    private fun getInstallationId(): String {
        val prefs = getSharedPreferences("IndoorPrefs", MODE_PRIVATE)
        // Generated with a random UUID on first call and stored, so later calls return the same
        // value.
        var id = prefs.getString("installation_id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("installation_id", id).apply()
        }
        return id
    }

    /**
     * Drops pending polls so the runnable cannot run after the activity is destroyed.
     */
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null) }
}

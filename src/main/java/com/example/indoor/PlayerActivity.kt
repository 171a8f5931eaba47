/*
 * Runs a full-screen signage player that loops a server-supplied playlist of videos, images and
 * web widgets beside an optional ticket-queue panel, a drive-store checkout and a wayfinding
 * overlay. A fetch repeated every 30 seconds caches the playlist in shared preferences and passes
 * it to a single-thread executor that downloads missing files. playCurrent then shows each item,
 * and playNext advances on ExoPlayer's STATE_ENDED or on a posted timer. A Socket.IO connection
 * joins device and company rooms, pings every 30 seconds and reacts to server events. Retrofit
 * calls try the primary host and repeat once on the fallback host after HTTP 403.
 */
package com.example.indoor

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.HandlerCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.socket.client.IO

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds every view, player, timer and connection the screen uses. Timed work is posted to the
 * main-looper handler, downloads run on downloadExecutor, and Socket.IO listeners run on the
 * socket's own thread, which is why so many methods wrap their view changes in runOnUiThread.
 */
class PlayerActivity : AppCompatActivity() {
    private lateinit var playerView: StyledPlayerView
    private lateinit var imageView: ImageView
    private lateinit var webView: WebView
    private lateinit var tvCompanyName: TextView
    private lateinit var mediaContainer: FrameLayout
    /**
     * Created in setupPlayer and released in onDestroy; callers use safe calls so a missing player
     * only skips video playback.
     */
    private var exoPlayer: ExoPlayer? = null

    private lateinit var statusContainer: LinearLayout
    private lateinit var tvStatus: TextView
    private lateinit var tvDebug: TextView
    private lateinit var statusProgress: ProgressBar
    private lateinit var layoutDrivePrompt: LinearLayout
    private lateinit var tvDrivePrompt: TextView

    /**
     * Inflated in setupDriveStore and added to the content frame; every store panel is looked up
     * inside this view, so store methods do nothing visible before setup.
     */
    private var driveStoreOverlay: android.view.View? = null
    private var productDetailOverlay: android.view.View? = null
    /**
     * Wraps the same cart list this activity mutates, so changes appear only after updateCartUI
     * calls notifyDataSetChanged.
     */
    private var cartAdapter: CartAdapter? = null
    /**
     * Set when createOrder succeeds, read by the PIX and cash "done" buttons and compared against
     * drive:order_updated events; hideDriveStore clears it so late events for an old order are
     * ignored.
     */
    private var currentOrderId: String? = null
    /**
     * Set from the playlist response. The touch handlers check it before isWayfindingEnabled, so
     * the store wins when both could apply.
     */
    private var isDriveEnabled = false
    /**
     * Only true when the response carries a wayfinding config and the drive store is off, so the
     * two overlays never compete for the prompt.
     */
    private var isWayfindingEnabled = false
    /**
     * Raised by onFailure and lowered by the next successful fetch, which also shows the green
     * "SISTEMA ONLINE" banner for 10 seconds.
     */
    private var isOfflineMode = false
    /**
     * Raised after both hosts answer 403; while it is true hideStatus returns early, so the red
     * blocked banner stays up until a fetch succeeds again.
     */
    private var isPermanentlyBlocked = false
    private lateinit var layoutQueue: LinearLayout
    private lateinit var layoutHistory: LinearLayout
    private lateinit var tvTicketNumber: TextView
    private lateinit var tvTicketSubject: TextView
    private lateinit var history1: TextView
    private lateinit var history2: TextView
    private lateinit var history3: TextView
    private lateinit var history4: TextView
    private lateinit var queueDivider: android.view.View
    private lateinit var rootLayout: LinearLayout

    /**
     * Previously called tickets, newest first, capped at four entries to match the four history
     * text views.
     */
    private val ticketHistory = mutableListOf<String>()
    /**
     * Items the customer has picked; it survives closing the store and is cleared only after an
     * order result or when polling gives up.
     */
    private val cart = mutableListOf<CartItem>()


    private var mediaPlayer: MediaPlayer? = null
    /**
     * Replaced wholesale by each successful fetch or cache load, so currentIndex can point past
     * its end until playCurrent wraps it.
     */
    private var playlist: List<PlaylistItem> = emptyList()
    private var currentIndex = 0
    /**
     * Stops a new primary fetch while one is in flight; fallback retries skip this check because
     * the primary attempt has already cleared it.
     */
    private var isFetching = false

    /**
     * Main-thread handler that carries the fetch loop, heartbeat, item timers, order polling and
     * delayed status hides; onDestroy removes everything queued on it.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Separate handler for the store and wayfinding idle timeouts, so their removeCallbacks calls
     * cannot cancel playback or fetch timers.
     */
    private val storeTimeoutHandler = Handler(Looper.getMainLooper())
    private val storeTimeoutRunnable = Runnable { hideDriveStore() }
    /**
     * The one pending timed advance; it is replaced each time an item starts, and removing it
     * first keeps two timers from skipping an item.
     */
    private var playNextRunnable: Runnable? = null
    /** An image, a widget or a cut-short video is on screen, waiting out its duration. */
    private val isTimedItemShowing get() = playNextRunnable?.let { HandlerCompat.hasCallbacks(handler, it) } == true

    /**
     * Read from the "id" preference in onCreate. While it is null, fetching, the heartbeat,
     * screenshots and product loading all return without doing anything.
     */
    private var deviceId: String? = null
    /**
     * Comes from the playlist response and is needed to join the company socket room, load store
     * products and create orders.
     */
    private var companyId: String? = null
    private var socket: io.socket.client.Socket? = null
    /**
     * Last status text shown, used by updateStatus to skip redrawing the banner with the same
     * message; hideStatus resets it to null.
     */
    private var lastStatusText: String? = null

    private var tts: TextToSpeech? = null

    /**
     * A single worker means media sync and product-image downloads run one at a time, in the order
     * they were submitted, never writing the same file concurrently.
     */
    private val downloadExecutor = Executors.newSingleThreadExecutor()
    
    /**
     * Adds the same User-Agent header to every Retrofit request; tryDownload sets that header by
     * hand because it uses HttpURLConnection and not this client.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("User-Agent", "Signage-Totem/1.11.37")
                .build()
            chain.proceed(request)
        }
        .build()

    /**
     * Primary API client. The path segment ends in a slash because Retrofit rejects a base URL
     * with a path that does not end in one.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl("${ServerConfig.host}/api-proxy/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Same API surface pointed at ServerConfig.fallbackHost, used only for the single retry after
     * an HTTP 403.
     */
    private val retrofitFallback = Retrofit.Builder()
        .baseUrl("${ServerConfig.fallbackHost}/api-proxy/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    internal val apiService = retrofit.create(ApiService::class.java)
    internal val apiServiceFallback = retrofitFallback.create(ApiService::class.java)

    private var wayfindingKioskUrl: String? = null
    /**
     * Idle time in milliseconds before the wayfinding overlay closes; fetchPlaylist overwrites it
     * from the server value in seconds, with a floor of 30 seconds.
     */
    private var wayfindingIdleTimeout: Long = 90000L
    private var wayfindingOverlay: FrameLayout? = null
    private var wayfindingWebView: WebView? = null

    private val wayfindingTimeoutRunnable = Runnable {
        hideWayfinding()
    }

    /**
     * Runs a fetch and reposts itself every 30 seconds for the life of the activity; ticks that
     * land during an in-flight primary fetch are dropped by isFetching.
     */
    private val fetchRunnable = object : Runnable {
        override fun run() {
            fetchPlaylist()
            handler.postDelayed(this, 30000)
        }
    }

    /**
     * Pings the server every 30 seconds once the socket connects; if deviceId is null it returns
     * without reposting, which ends the loop.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            val id = deviceId ?: return
            val data = JSONObject().apply { put("deviceId", id) }
            socket?.emit("device:ping", data)
            handler.postDelayed(this, 30000)
        }
    }

    /**
     * Order matters here: views are bound before anything touches them, the player exists before
     * loadPersistedPlaylist can schedule playCurrent, and deviceId is read before the fetch loop
     * and socket start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.player_view)
        imageView = findViewById(R.id.image_view)
        tvCompanyName = findViewById(R.id.tv_company_name)
        mediaContainer = findViewById(R.id.media_container)
        statusContainer = findViewById(R.id.status_container)
        tvStatus = findViewById(R.id.tv_status)
        tvDebug = findViewById(R.id.tv_debug)
        statusProgress = findViewById(R.id.status_progress)
        layoutDrivePrompt = findViewById(R.id.layout_drive_prompt)
        tvDrivePrompt = findViewById(R.id.tv_drive_prompt)
        // The bottom prompt opens whichever interactive mode the last playlist response enabled,
        // preferring the drive store.
        layoutDrivePrompt.setOnClickListener { 
            if (isDriveEnabled) {
                showDriveStore()
            } else if (isWayfindingEnabled) {
                showWayfinding()
            }
        }
        webView = findViewById(R.id.web_view)
        // JavaScript and DOM storage let web widgets run, and mediaPlaybackRequiresUserGesture off
        // lets their media start without a touch on the kiosk.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        webView.settings.mediaPlaybackRequiresUserGesture = false
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an external browser.
        webView.webViewClient = WebViewClient()

        rootLayout = findViewById(R.id.root_layout)
        layoutQueue = findViewById(R.id.layout_queue)
        layoutHistory = findViewById(R.id.layout_history)
        tvTicketNumber = findViewById(R.id.tv_ticket_number)
        tvTicketSubject = findViewById(R.id.tv_ticket_subject)
        history1 = findViewById(R.id.history_1)
        history2 = findViewById(R.id.history_2)
        history3 = findViewById(R.id.history_3)
        history4 = findViewById(R.id.history_4)
        queueDivider = findViewById(R.id.queue_divider)

        // The same "IndoorPrefs" file also stores the cached playlist, orientation and queue
        // layout flags.
        val prefs = getSharedPreferences("IndoorPrefs", Context.MODE_PRIVATE)
        deviceId = prefs.getString("id", null)

        hideSystemBars()
        setupPlayer()
        KioskService.kioskEnabled = true
        // Restores the cached playlist and orientation so playback can begin before the first
        // network response, or without one at all.
        loadPersistedPlaylist()
        // Raises the status banner above the media views so messages stay visible over playback.
        statusContainer.bringToFront()
        // Posted rather than called, so the first fetch runs right after onCreate returns to the
        // looper.
        handler.post(fetchRunnable)
        // KEEP leaves an already-queued "playlist_sync" job untouched, so relaunching the activity
        // does not reset its schedule; 15 minutes is WorkManager's minimum periodic interval.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("playlist_sync", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES).build())
        // Needs deviceId; on a device with no stored id it returns at once and no socket is
        // opened.
        startHeartbeat()
        setupDriveStore()
        setupWayfindingOverlay()

        // Universal activation listeners for ALL visible and invisible parts of the screen
        val promptHandler = {
            if (isDriveEnabled) {
                showDriveStore()
            } else if (isWayfindingEnabled) {
                showWayfinding()
            }
        }

        // Any tap on the media area opens the enabled interactive mode, the same as tapping the
        // prompt.
        mediaContainer.setOnClickListener { promptHandler() }
        
        // Ensure queue/ticket area is clickable
        tvTicketNumber.setOnClickListener { promptHandler() }
        
        // Touch overlay above the media area
        findViewById<android.view.View>(R.id.media_touch_overlay).setOnClickListener { promptHandler() }

        // Engine setup is asynchronous; the Brazilian Portuguese voice is chosen only when
        // initialization reports SUCCESS.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = java.util.Locale("pt", "BR")
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // Paired with the decrement in onStop so KioskService sees how many activities are
        // currently started.
        KioskService.activeActivityCount++
    }

    override fun onStop() {
        super.onStop()
        KioskService.activeActivityCount--
    }

    /**
     * Stops speech, frees both players, closes the socket and empties the main handler, which ends
     * the fetch, heartbeat, timer and polling loops.
     */
    override fun onDestroy() {
        tts?.stop()
        tts?.shutdown()
        mediaPlayer?.release()
        exoPlayer?.release()
        socket?.disconnect()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Runs when the activity receives the configuration change itself; the queue split and store
     * grid depend on orientation, so both are recomputed from the current visibility flags.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        val showQueue = layoutQueue.visibility == android.view.View.VISIBLE
        val showHistory = layoutHistory.visibility == android.view.View.VISIBLE
        updateLayoutWeights(showQueue, showHistory)
        
        // Update drive store layout span count
        val rv = driveStoreOverlay?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_products)
        (rv?.layoutManager as? androidx.recyclerview.widget.GridLayoutManager)?.let {
            // Two columns in portrait, four in landscape, matching what setupProductsRV uses when
            // it first builds the grid.
            it.spanCount = calculateSpanCount()
        }
    }

    /**
     * Callable from any thread because the view work goes through runOnUiThread. A repeated text
     * is skipped only while the banner is still visible, so "MODO OFFLINE" twice in a row draws
     * once, but shows again after hideStatus has cleared lastStatusText.
     */
    private fun updateStatus(text: String, debug: String = "", showProgress: Boolean = true, colorStr: String = "#CC3B82F6") {
        // Evita reexibir o mesmo status já visível
        if (text == lastStatusText && statusContainer.visibility == android.view.View.VISIBLE) {
            return
        }
        lastStatusText = text
        
        // An unparsable color string falls back to the same default value as the parameter instead
        // of throwing.
        val color = try {
            android.graphics.Color.parseColor(colorStr)
        } catch (e: Exception) {
            0xCC3B82F6.toInt()
        }
        runOnUiThread {
            tvStatus.text = text
            tvDebug.text = debug
            statusProgress.visibility = if (showProgress) android.view.View.VISIBLE else android.view.View.GONE
            statusContainer.backgroundTintList = android.content.res.ColorStateList.valueOf(color)
            statusContainer.visibility = android.view.View.VISIBLE
        }
    }

    /**
     * Does nothing while the device is blocked, so the delayed hides scheduled elsewhere cannot
     * remove the blocked banner.
     */
    private fun hideStatus() {
        if (isPermanentlyBlocked) return
        lastStatusText = null // Permite que a próxima atualização de status seja exibida
        runOnUiThread {
            statusContainer.visibility = android.view.View.GONE
        }
    }

    /**
     * Closes any previous socket before opening a new one, so only one connection and one set of
     * listeners stays active. If the primary host fails to connect it rebuilds once against the
     * fallback host; a failed fallback does not retry further.
     */
    private fun startHeartbeat(useFallback: Boolean = false) {
        val id = deviceId ?: return
        try {
            val url = if (useFallback) ServerConfig.fallbackHost else ServerConfig.host
            socket?.disconnect()
            val options = IO.Options.builder().setPath("/socket.io/").build()
            socket = IO.socket(url, options)
            socket?.connect()
            
            socket?.on(io.socket.client.Socket.EVENT_CONNECT) {
                // Joins the device room and, when companyId is already known, the company room;
                // fetchPlaylist emits company:join again once the first response provides the id.
                socket?.emit("device:join", id)
                companyId?.let { socket?.emit("company:join", it) }
                
                // Remove-then-post restarts the 30-second ping on every reconnect without stacking
                // a second ping loop.
                handler.removeCallbacks(heartbeatRunnable)
                handler.post(heartbeatRunnable)
            }
            socket?.on(io.socket.client.Socket.EVENT_CONNECT_ERROR) {
                if (!useFallback) {
                    // Posted to the main handler so the replacement socket is built outside this
                    // listener, which runs on the socket's thread.
                    handler.post { startHeartbeat(true) }
                }
            }
            socket?.on("device:refresh") {
                runOnUiThread { fetchPlaylist() }
            }
            socket?.on("device:restart") {
                runOnUiThread {
                    // Relaunches the app through its launcher intent, then ends the current
                    // process with System.exit.
                    val i = packageManager.getLaunchIntentForPackage(packageName)
                    i?.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(i)
                    System.exit(0)
                }
            }
            socket?.on("device:screenshot:request") {
                takeScreenshot()
            }
            socket?.on("ticket:called") { args ->
                val data = args[0] as JSONObject
                runOnUiThread { updateTicketUI(data) }
            }
            socket?.on("queue:sync") {
                // Only reveals the queue panel; the ticket content itself changes only on
                // ticket:called.
                runOnUiThread { layoutQueue.visibility = android.view.View.VISIBLE }
            }
            socket?.on("drive:order_updated") { args ->
                if (args.isNotEmpty()) {
                    val data = args[0] as JSONObject
                    val orderId = data.optString("id")
                    val status = data.optString("status")
                    
                    if (orderId == currentOrderId && (status == "PAGO" || status == "CANCELADO")) {
                        runOnUiThread {
                            updateOrderStatusUI(DriveOrderResponse(id = orderId, status = status, total = 0.0))
                        }
                    }
                }
            }
            socket?.on("drive:stock_updated") {
                runOnUiThread {
                    // Reloads the product grid so stock changes show without reopening the store.
                    companyId?.let { fetchDriveProducts(it) }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The bitmap matches the decor view's current size; if the view has not been measured yet,
     * createBitmap throws and the catch block drops the request.
     */
    private fun takeScreenshot() {
        if (deviceId == null) return
        runOnUiThread {
            try {
                val view = window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                
                // On API 26 and later PixelCopy reads the window's rendered pixels, which includes
                // video surfaces that drawing the view tree would miss; the result arrives on the
                // main handler.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Suporte a SurfaceView/WebView via PixelCopy
                    android.view.PixelCopy.request(
                        window,
                        bitmap,
                        { copyResult ->
                            if (copyResult == android.view.PixelCopy.SUCCESS) {
                                sendScreenshot(bitmap)
                            } else {
                                // Fallback simples para drawing tradicional
                                val canvas = Canvas(bitmap)
                                // If the copy fails, the view tree is drawn into the same bitmap,
                                // so a screenshot is still sent, without surface content.
                                view.draw(canvas)
                                sendScreenshot(bitmap)
                            }
                        },
                        handler
                    )
                } else {
                    val canvas = Canvas(bitmap)
                    view.draw(canvas)
                    sendScreenshot(bitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 40, then as Base64 with NO_WRAP so the socket payload
     * is one unbroken string; the bitmap is recycled after the emit because nothing else holds it.
     */
    private fun sendScreenshot(bitmap: Bitmap) {
        val id = deviceId ?: return
        try {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream)
            val bytes = stream.toByteArray()
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            val data = JSONObject().apply { 
                put("deviceId", id)
                put("image", base64)
            }
            socket?.emit("device:screenshot:data", data)
            bitmap.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The player is muted and set to play each item once, so STATE_ENDED fires at the end of every
     * video and drives playNext.
     */
    private fun setupPlayer() {
        exoPlayer = ExoPlayer.Builder(this).build().also {
            it.volume = 0f // Silencia o ExoPlayer globalmente
        }
        playerView.player = exoPlayer
        exoPlayer?.repeatMode = com.google.android.exoplayer2.Player.REPEAT_MODE_OFF
        exoPlayer?.addListener(object : com.google.android.exoplayer2.Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
                    playNext()
                }
            }
        })
    }

    /**
     * Loads the device playlist and applies every setting in the response: drive or wayfinding
     * mode, orientation, company name, queue layout. It then caches the items and starts media
     * sync. A 403 from the primary host retries on the fallback; a second 403 blocks the device,
     * and other errors take the offline path.
     */
    private fun fetchPlaylist(useFallback: Boolean = false) {
        if (!useFallback && isFetching) return
        val id = deviceId ?: return
        isFetching = true
        
        // The "starting" banner appears only on the first primary attempt, while nothing is cached
        // to play.
        if (playlist.isEmpty() && !useFallback) {
            updateStatus("SISTEMA INICIANDO...", "Aguarde a programação")
        }

        val service = if (useFallback) apiServiceFallback else apiService
        service.getPlaylist(id).enqueue(object : Callback<PlaylistResponse> {
            override fun onResponse(call: Call<PlaylistResponse>, response: Response<PlaylistResponse>) {
                // Cleared first so every branch below, including the 403 retry, can start a new
                // request.
                isFetching = false
                if (response.isSuccessful) {
                    val body = response.body()
                    
                    if (isOfflineMode) {
                        isOfflineMode = false
                        updateStatus("SISTEMA ONLINE", "Conexão Restabelecida", false, "#CC10B981")
                        handler.postDelayed({ hideStatus() }, 10000)
                    }
                    
                    if (isPermanentlyBlocked) {
                        isPermanentlyBlocked = false
                        hideStatus()
                    }
                    playlist = body?.items ?: emptyList()
                    companyId = body?.companyId
                    isDriveEnabled = body?.isDrive == true
                    val wf = body?.wayfindingConfig
                    // Example: a response with isDrive true and a wayfindingConfig leaves
                    // wayfinding off, so the prompt opens the store.
                    isWayfindingEnabled = wf != null && !isDriveEnabled
                    wayfindingKioskUrl = wf?.kioskUrl
                    // Server seconds become milliseconds with a 30-second floor: idleTimeout 20
                    // gives 30000, 120 gives 120000, and a missing value gives 90000.
                    wayfindingIdleTimeout = ((wf?.idleTimeout ?: 90) * 1000L).coerceAtLeast(30000L)
                    runOnUiThread {
                        val hasInteractivePrompt = isDriveEnabled || isWayfindingEnabled
                        layoutDrivePrompt.visibility = if (hasInteractivePrompt)
                            android.view.View.VISIBLE else android.view.View.GONE
                        if (isDriveEnabled) {
                            tvDrivePrompt.text = "TOQUE NA TELA PARA ACESSAR A LOJA DA CONVENIÊNCIA"
                            // Selecting the prompt is what lets its text scroll; hideDriveStore
                            // and hideWayfinding flip it off and on again when the prompt returns.
                            tvDrivePrompt.isSelected = true
                        } else if (isWayfindingEnabled) {
                            tvDrivePrompt.text = wf?.welcomeText
                                ?.uppercase() ?: "TOQUE NA TELA PARA ENCONTRAR SEU DESTINO"
                            tvDrivePrompt.isSelected = true
                        }
                    }
                    
                    // Changing requestedOrientation rotates the screen and may recreate the
                    // activity, so the method stops here; caching, media sync and layout run on a
                    // later fetch once the orientation already matches.
                    val orient = body?.orientation ?: "horizontal"
                    val targetOrient = getScreenOrientation(orient)
                    if (requestedOrientation != targetOrient) {
                        requestedOrientation = targetOrient
                        return
                    }

                    // Rejoins the company room now that companyId may be newly known.
                    companyId?.let { socket?.emit("company:join", it) }
                    
                    val cName = body?.companyName ?: "Minha Empresa"
                    runOnUiThread { tvCompanyName.text = cName }

                    if (playlist.isNotEmpty()) {
                        // Only a non-empty playlist overwrites the cache, so an empty response
                        // keeps the last cached list for offline starts.
                        persistPlaylist(playlist, orient)
                        syncMediaFiles()
                    } else {
                        updateStatus("AGUARDANDO PROGRAMAÇÃO", "Vincule uma playlist no Painel", false)
                    }

                    // The queue panel shows only when the response has a queueConfig; history
                    // defaults to shown when that config omits showHistory.
                    val showQueue = body?.queueConfig != null
                    val showHistory = body?.queueConfig?.showHistory ?: true
                    updateLayoutWeights(showQueue, showHistory)

                    // Cached so loadPersistedPlaylist can restore the same queue layout while
                    // offline.
                    val prefs = getSharedPreferences("IndoorPrefs", Context.MODE_PRIVATE)
                    prefs.edit()
                        .putBoolean("cached_show_queue", showQueue)
                        .putBoolean("cached_show_history", showHistory)
                        .apply()
                } else {
                    // 403 from the primary host gets one retry against the fallback host before
                    // anything is shown.
                    if (response.code() == 403 && !useFallback) {
                        fetchPlaylist(true)
                    } else {
                        if (response.code() == 403) {
                            // 403 from both hosts: the blocked banner is pinned and the cached
                            // playlist is reloaded after one second so the screen keeps playing.
                            isPermanentlyBlocked = true
                            updateStatus("OPS, parece que o serviço está fora do ar contate o suporte!", "HTTP 403", false, "#CCEF4444")
                            handler.postDelayed({ loadPersistedPlaylist() }, 1000L)
                        } else {
                            // Any other HTTP error reuses the network-failure handling, with the
                            // status code as the message.
                            onFailure(call, Exception("Erro: ${response.code()}"))
                        }
                    }
                }
            }

            // Marks the device offline so the next success announces recovery. With nothing
            // playing it shows the error and tries the cache after 3 seconds; with a playlist
            // already loaded it only changes the banner.
            override fun onFailure(call: Call<PlaylistResponse>, t: Throwable) {
                isFetching = false
                isOfflineMode = true
                
                if (playlist.isEmpty()) {
                    val errorMsg = t.localizedMessage ?: t.message ?: "Sem resposta"
                    updateStatus("MODO OFFLINE", "Erro: $errorMsg", false, "#CCEF4444")
                    handler.postDelayed({ loadPersistedPlaylist() }, 3000)
                } else {
                    // Se já temos playlist, não fazemos nada drástico, o estado offline já está setado
                    updateStatus("MODO OFFLINE", "Conexão Falhou (Rodando Cache)", false, "#CCEF4444")
                }
            }
        })
    }

    /**
     * Downloads every non-widget item whose file is missing, plus the alert sound, into the app's
     * external "media" directory. The work runs on downloadExecutor, each file tried on the
     * primary host then on the fallback host. Example: a mediaUrl ending in "/uploads/My Clip.mp4"
     * becomes "My%20Clip.mp4" on disk, the same name playCurrent looks for.
     */
    private fun syncMediaFiles() {
        updateStatus("SINCRONIZANDO MÍDIAS...", "Aguarde o download dos arquivos")
        downloadExecutor.execute {
            try {
                val mediaDir = File(getExternalFilesDir(null), "media")
                if (!mediaDir.exists()) mediaDir.mkdirs()

                // Counts widget items too, so the download counter and percentage are relative to
                // the whole playlist.
                val total = playlist.size
                
                // Checar se algum item (que não é widget) ainda não existe localmente
                val needsSync = playlist.any { item ->
                    if (item.mediaType == "widget") false
                    else {
                        val dUrl = item.mediaUrl.replace(" ", "%20")
                        val filename = dUrl.split("/").last()
                        !File(mediaDir, filename).exists()
                    }
                } || !File(mediaDir, "alertsound.mp3").exists()

                // Switches the bar to indeterminate until the first file download sets a real
                // percentage.
                if (needsSync) {
                    runOnUiThread {
                        statusProgress.isIndeterminate = true
                        statusProgress.progress = 0
                        updateStatus("SINCRONIZANDO MÍDIAS...", "Aguarde o download dos arquivos")
                    }
                }

                playlist.forEachIndexed { index, item ->
                    if (item.mediaType == "widget") return@forEachIndexed
                    
                    val dUrl = item.mediaUrl.replace(" ", "%20")
                    val filename = dUrl.split("/").last()
                    val localFile = File(mediaDir, filename)
                    
                    if (!localFile.exists()) {
                        // Integer percentage based on the item's position: item index 2 of 5 gives
                        // (3 × 100) / 5 = 60.
                        val progress = ((index + 1) * 100) / total
                        runOnUiThread {
                            updateStatus("BAIXANDO: ${index + 1} de $total", item.mediaName, true)
                            statusProgress.isIndeterminate = false
                            statusProgress.progress = progress
                        }
                        if (!tryDownload(dUrl, localFile)) {
                            // The fallback URL is made by swapping the host prefix in the string,
                            // so a URL that does not start with ServerConfig.host is tried
                            // unchanged a second time.
                            val fallbackUrl = dUrl.replace(ServerConfig.host, ServerConfig.fallbackHost)
                            tryDownload(fallbackUrl, localFile)
                        }
                    }
                }

                // The alert sound is fetched from a fixed uploads path because updateTicketUI
                // plays it from this directory.
                val alertFile = File(mediaDir, "alertsound.mp3")
                if (!alertFile.exists()) {
                    val originalAlert = "${ServerConfig.host}/uploads/alertsound.mp3"
                    if (!tryDownload(originalAlert, alertFile)) {
                        val fallbackAlert = "${ServerConfig.fallbackHost}/uploads/alertsound.mp3"
                        tryDownload(fallbackAlert, alertFile)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs whether or not downloads failed, so the banner is always taken down and
                // playback gets a chance to start.
                runOnUiThread {
                    statusProgress.isIndeterminate = true
                    hideStatus()
                    // isPlaying is also false while an image or widget is showing, so the
                    // pending-timer check keeps this from restarting the current item.
                    if (exoPlayer?.isPlaying == false && !isTimedItemShowing && playlist.isNotEmpty()) {
                        playCurrent()
                    }
                }
            }
        }
    }

    /**
     * Consecutive items skipped because their file is missing; it resets as soon as any item
     * plays.
     */
    private var offlineRetryCount = 0
    /**
     * Shows the item at currentIndex: a video through ExoPlayer, an image through Glide, or a
     * widget URL in the WebView. Images, widgets and shortened videos post a timer for
     * item.duration seconds that calls playNext; full videos wait for STATE_ENDED instead.
     */
    private fun playCurrent() {
        if (playlist.isEmpty()) return
        // A playlist pode ter encolhido desde a última reprodução
        if (currentIndex >= playlist.size) currentIndex = 0
        val item = playlist[currentIndex]
        val dUrl = item.mediaUrl.replace(" ", "%20")
        
        if (item.mediaType != "widget") {
            val filename = dUrl.split("/").last()
            val localFile = File(File(getExternalFilesDir(null), "media"), filename)
            
            // Missing files are skipped after 100 ms. With 3 items and none downloaded, the first
            // two misses schedule playNext and the third reaches 3, which is not below 3, so the
            // offline banner shows and the loop stops until sync or the cache reload calls
            // playCurrent again.
            if (!localFile.exists()) {
                offlineRetryCount++
                if (offlineRetryCount < playlist.size) {
                    handler.postDelayed({ playNext() }, 100)
                } else {
                    updateStatus("MODO OFFLINE", "Nenhum arquivo local", false, "#CCEF4444")
                }
                return
            }
            offlineRetryCount = 0

            val mediaUri = android.net.Uri.fromFile(localFile)
            // Cancels the previous item's timer so it cannot cut this item short.
            playNextRunnable?.let { handler.removeCallbacks(it) }

            if (item.mediaType == "video") {
                imageView.visibility = android.view.View.GONE
                webView.visibility = android.view.View.GONE
                playerView.visibility = android.view.View.VISIBLE
                
                exoPlayer?.volume = 0f // Garante mudo no playCurrent
                exoPlayer?.setMediaItem(MediaItem.fromUri(mediaUri))
                exoPlayer?.prepare()
                exoPlayer?.play()

                // A video with playFull false is cut at item.duration seconds; otherwise it runs
                // to its natural end.
                if (item.playFull == false) {
                    playNextRunnable = Runnable { playNext() }
                    // item.duration is in seconds; 15 becomes a 15000 ms delay.
                    handler.postDelayed(playNextRunnable!!, item.duration * 1000L)
                }
            } else {
                // Stopping ExoPlayer here keeps a previous video's audio-less playback and its end
                // event from overlapping the image.
                exoPlayer?.stop()
                playerView.visibility = android.view.View.GONE
                webView.visibility = android.view.View.GONE
                imageView.visibility = android.view.View.VISIBLE
                
                Glide.with(this).load(mediaUri).into(imageView)
                playNextRunnable = Runnable { playNext() }
                handler.postDelayed(playNextRunnable!!, item.duration * 1000L)
            }
        } else {
            offlineRetryCount = 0
            playNextRunnable?.let { handler.removeCallbacks(it) }
            exoPlayer?.stop()
            playerView.visibility = android.view.View.GONE
            imageView.visibility = android.view.View.GONE
            webView.visibility = android.view.View.VISIBLE
            
            // Widgets load their remote URL, not a local file; LOAD_CACHE_ELSE_NETWORK uses any
            // cached copy first, which helps them render while offline.
            webView.settings.cacheMode = android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK
            
            webView.webViewClient = object : WebViewClient() {}
            webView.loadUrl(item.mediaUrl)
            
            playNextRunnable = Runnable { playNext() }
            handler.postDelayed(playNextRunnable!!, item.duration * 1000L)
        }
    }



    /**
     * Streams the URL into targetFile and reports success only if the file exists and is
     * non-empty. HTTP error statuses make getInputStream throw, so they return false too. A failed
     * attempt deletes any partial file so the next sync does not mistake it for a complete
     * download.
     */
    private fun tryDownload(urlStr: String, targetFile: File): Boolean {
        var connection: java.net.HttpURLConnection? = null
        return try {
            val url = java.net.URL(urlStr)
            connection = url.openConnection() as java.net.HttpURLConnection
            // 15-second connect and 20-second read limits keep one stalled file from holding the
            // single download thread for long.
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.setRequestProperty("User-Agent", "Signage-Totem/1.11.37")
            
            connection.inputStream.use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            targetFile.exists() && targetFile.length() > 0
        } catch (e: Exception) {
            if (targetFile.exists()) targetFile.delete()
            false
        }
    }

    /**
     * Advances with wrap-around: with 3 items, index 2 moves to 0.
     */
    private fun playNext() {
        if (playlist.isEmpty()) return
        currentIndex = (currentIndex + 1) % playlist.size
        playCurrent()
    }

    /**
     * Shows a called ticket, pushes the previous one into history, and announces it by speech and
     * the alert sound. Example: with "A11" on screen and "A12" called, "A11 - <counter>" becomes
     * the first history entry and older entries shift down, dropping the fifth.
     */
    private fun updateTicketUI(data: JSONObject) {
        val ticket = data.optString("number")
        val subject = data.optString("counterName")
        val showHistory = data.optBoolean("showHistory", true)
        
        layoutHistory.visibility = if (showHistory) android.view.View.VISIBLE else android.view.View.GONE
        
        val currentNum = tvTicketNumber.text.toString()
        // Skips the push when the screen still shows the placeholder "---" or when the same number
        // is called again.
        if (showHistory && currentNum.isNotEmpty() && currentNum != "---" && currentNum != ticket) {
            // Adiciona o atual ao histórico (quem não é mais o atual)
            ticketHistory.add(0, "$currentNum - ${tvTicketSubject.text}")
            // Keeps at most four entries; the fifth one shifts off the end.
            if (ticketHistory.size > 4) ticketHistory.removeAt(4)
            
            // Atualiza os 4 boxes com proteção
            if (ticketHistory.size > 0) history1.text = ticketHistory[0]
            if (ticketHistory.size > 1) history2.text = ticketHistory[1]
            if (ticketHistory.size > 2) history3.text = ticketHistory[2]
            if (ticketHistory.size > 3) history4.text = ticketHistory[3]
        }

        // Atualiza UI principal
        tvTicketNumber.text = ticket
        tvTicketSubject.text = subject
        layoutQueue.visibility = android.view.View.VISIBLE

        // Áudio TTS
        val soundEnabled = data.optBoolean("soundEnabled", true)
        if (soundEnabled) {
            // Splitting on the empty string yields single characters plus empty ends, so "A12"
            // becomes "A 1 2" and the engine reads each character separately.
            val spaceNumbers = ticket.split("").filter { it.isNotEmpty() }.joinToString(" ")
            // Each digit is replaced on its own, so "1" becomes "hum", "0" becomes "zero", and a
            // counter name containing "10" becomes "humzero".
            val spaceSubject = Regex("(\\d)").replace(subject) { matchResult ->
                val num = matchResult.value
                when {
                    num == "1" -> "hum"
                    num == "0" -> "zero"
                    else -> num
                }
            }
            val textToSpeak = "Senha $spaceNumbers. Dirija-se a $spaceSubject."
            
            tts?.setSpeechRate(0.9f)
            tts?.setPitch(1.0f)
            // QUEUE_FLUSH drops any announcement still being spoken, so rapid calls do not queue
            // up.
            tts?.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null, "TicketCall")

            try {
                val mediaDir = File(getExternalFilesDir(null), "media")
                val alertFile = File(mediaDir, "alertsound.mp3")
                if (alertFile.exists()) {
                    // The previous alert player is released before a new one is built, so only one
                    // alert player is held at a time; prepare is synchronous because the file is
                    // local.
                    mediaPlayer?.release()
                    mediaPlayer = MediaPlayer().apply {
                        setDataSource(alertFile.absolutePath)
                        prepare()
                        start()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Pops the number from half size to 110% in 300 ms, then settles to full size in 200 ms.
        tvTicketNumber.scaleX = 0.5f
        tvTicketNumber.scaleY = 0.5f
        tvTicketNumber.animate().scaleX(1.1f).scaleY(1.1f).setDuration(300).withEndAction {
            tvTicketNumber.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
        }.start()
    }

    /**
     * Stores the items as Gson JSON with the orientation string; apply writes in the background.
     */
    private fun persistPlaylist(items: List<PlaylistItem>, orientation: String) {
        val prefs = getSharedPreferences("IndoorPrefs", Context.MODE_PRIVATE)
        val json = Gson().toJson(items)
        prefs.edit()
            .putString("cached_playlist", json)
            .putString("cached_orientation", orientation)
            .apply()
    }

    /**
     * Case-insensitive, with landscape as the default: "Vertical" gives portrait, while
     * "horizontal" or any unknown value gives landscape.
     */
    private fun getScreenOrientation(orient: String): Int {
        return when (orient.lowercase()) {
            "vertical" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "vertical_reverse" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            "horizontal_reverse" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Applies the cached orientation even when no playlist is cached, then restores the playlist
     * and queue layout. Playback starts after 500 ms only if nothing is already showing. It runs
     * at startup, after a 403 block and after an offline failure.
     */
    private fun loadPersistedPlaylist() {
        val prefs = getSharedPreferences("IndoorPrefs", Context.MODE_PRIVATE)
        val json = prefs.getString("cached_playlist", null)
        val orient = prefs.getString("cached_orientation", "horizontal") ?: "horizontal"

        val targetOrient = getScreenOrientation(orient)
        if (requestedOrientation != targetOrient) {
            requestedOrientation = targetOrient
        }

        if (json != null) {
            val type = object : TypeToken<List<PlaylistItem>>() {}.type
            playlist = Gson().fromJson(json, type)

            // Without a cached flag the queue panel stays hidden and history stays shown.
            val showQueue = prefs.getBoolean("cached_show_queue", false)
            val showHistory = prefs.getBoolean("cached_show_history", true)
            updateLayoutWeights(showQueue, showHistory)

            if (playlist.isNotEmpty()) {
                handler.postDelayed({ 
                    // Leaves the offline banner up when the cache is being used because the
                    // network failed.
                    if (!isOfflineMode) hideStatus()
                    if (exoPlayer?.isPlaying == false && !isTimedItemShowing) playCurrent()
                }, 500)
            }
        }
    }

    /**
     * Splits the root layout between media and the queue panel based on the current screen
     * orientation, on the UI thread. Portrait stacks them with weights 6 and 4, a 60/40 split;
     * landscape places them side by side at 7.5 and 2.5, a 75/25 split; with no queue the media
     * takes all space with weight 10.
     */
    private fun updateLayoutWeights(showQueue: Boolean, showHistory: Boolean = true) {
        runOnUiThread {
            val orientation = resources.configuration.orientation
            val isVertical = orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
            
            // Layout Principal muda conforme a rotação do TOTEM
            rootLayout.orientation = if (isVertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL

            // Both casts assume the views sit directly inside a LinearLayout, which is the parent
            // rootLayout provides.
            val mediaParams = mediaContainer.layoutParams as LinearLayout.LayoutParams
            val queueParams = layoutQueue.layoutParams as LinearLayout.LayoutParams
            
            // Visibilidade do histórico de senhas
            layoutHistory.visibility = if (showHistory) android.view.View.VISIBLE else android.view.View.GONE
            
            if (!showQueue) {
                layoutQueue.visibility = android.view.View.GONE
                mediaParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                mediaParams.height = LinearLayout.LayoutParams.MATCH_PARENT
                mediaParams.weight = 10f
            } else {
                layoutQueue.visibility = android.view.View.VISIBLE
                
                if (isVertical) {
                    // Totem em PÉ: Vídeo de Cima (60%), Senhas de Baixo (40%)
                    mediaParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                    // A zero size along the layout's axis lets the weights alone decide the split.
                    mediaParams.height = 0
                    mediaParams.weight = 6f
                    
                    queueParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                    queueParams.height = 0
                    queueParams.weight = 4f
                    
                    // Ajuste de paddings para economizar espaço vertical
                    layoutQueue.setPadding(12, 12, 12, 12)
                    val namePadding = tvCompanyName.layoutParams as LinearLayout.LayoutParams
                    namePadding.bottomMargin = 8
                    tvCompanyName.layoutParams = namePadding
                    val divParams = queueDivider.layoutParams as LinearLayout.LayoutParams
                    divParams.topMargin = 8; divParams.bottomMargin = 8
                    queueDivider.layoutParams = divParams
                } else {
                    // TV Deitada: Vídeo Esquerda (75%), Senhas Direita (25%)
                    mediaParams.width = 0
                    mediaParams.height = LinearLayout.LayoutParams.MATCH_PARENT
                    mediaParams.weight = 7.5f
                    
                    queueParams.width = 0
                    queueParams.height = LinearLayout.LayoutParams.MATCH_PARENT
                    queueParams.weight = 2.5f
                    
                    // Padding horizontal
                    layoutQueue.setPadding(16, 16, 16, 16)
                    val namePadding = tvCompanyName.layoutParams as LinearLayout.LayoutParams
                    namePadding.bottomMargin = 20
                    tvCompanyName.layoutParams = namePadding
                    val divParams = queueDivider.layoutParams as LinearLayout.LayoutParams
                    divParams.topMargin = 20; divParams.bottomMargin = 20
                    queueDivider.layoutParams = divParams
                }
            }
            // Reassigning the params makes the views request a new layout with the changed sizes.
            mediaContainer.layoutParams = mediaParams
            layoutQueue.layoutParams = queueParams
        }
    }

    /**
     * On API 30 and later the window insets controller hides both bars; older versions use the
     * sticky immersive flags so the bars hide again after a swipe reveals them.
     */
    private fun hideSystemBars() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
        } else {
            window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * Adds the store overlay and product-detail overlay, both hidden, on top of the activity
     * content and wires the cart, payment and close buttons. The flow is product grid, product
     * detail, cart panel, payment choice, PIX QR or cash result, then the waiting screen and the
     * result. Any interaction restarts the 90-second idle timer.
     */
    private fun setupDriveStore() {
        val contentFrame = findViewById<FrameLayout>(android.R.id.content)
        
        // Setup Store Overlay
        driveStoreOverlay = layoutInflater.inflate(R.layout.layout_drive_store, contentFrame, false)
        driveStoreOverlay?.visibility = android.view.View.GONE
        contentFrame.addView(driveStoreOverlay)
        
        driveStoreOverlay?.findViewById<android.view.View>(R.id.btn_close_store)?.setOnClickListener {
            hideDriveStore()
        }
        
        driveStoreOverlay?.findViewById<android.view.View>(R.id.btn_view_cart)?.setOnClickListener {
            resetStoreTimeout()
            // Opens the payment panel; updateCartUI then hides the cart button because a checkout
            // panel is visible.
            driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_payment)?.visibility = android.view.View.VISIBLE
            updateCartUI()
        }

        driveStoreOverlay?.findViewById<android.view.View>(R.id.btn_cancel_payment)?.setOnClickListener {
            resetStoreTimeout()
            driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_payment)?.visibility = android.view.View.GONE
            updateCartUI()
        }

        driveStoreOverlay?.findViewById<android.view.View>(R.id.btn_pix_done)?.setOnClickListener {
            // With an order placed, the customer waits while its status is polled; without one,
            // the button just closes the store.
            currentOrderId?.let { id ->
                showWaitingScreen()
                startOrderPolling(id)
            } ?: hideDriveStore()
        }

        driveStoreOverlay?.findViewById<android.view.View>(R.id.btn_cash_done)?.setOnClickListener {
            currentOrderId?.let { id ->
                showWaitingScreen()
                startOrderPolling(id)
            } ?: hideDriveStore()
        }

        val rvCart = driveStoreOverlay?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_cart_items)
        rvCart?.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        // The callback keeps totals and the idle timer current when the adapter changes
        // quantities.
        cartAdapter = CartAdapter(cart) {
            updateCartUI()
            resetStoreTimeout()
        }
        rvCart?.adapter = cartAdapter

        driveStoreOverlay?.findViewById<android.view.View>(R.id.btn_pay_pix)?.setOnClickListener { 
            resetStoreTimeout()
            try {
                if (cart.isNotEmpty()) {
                    // Disabled to block a second order from a double tap; createOrder and the PIX
                    // steps it triggers re-enable it when they finish, whether they succeed or
                    // fail.
                    it.isEnabled = false
                    createOrder("PIX", it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                it.isEnabled = true
            }
        }

        driveStoreOverlay?.findViewById<android.view.View>(R.id.btn_pay_cash)?.setOnClickListener { 
            resetStoreTimeout()
            try {
                if (cart.isNotEmpty()) {
                    it.isEnabled = false
                    createOrder("DINHEIRO", it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                it.isEnabled = true
            }
        }

        // Setup Product Detail Overlay
        productDetailOverlay = layoutInflater.inflate(R.layout.layout_product_detail, contentFrame, false)
        productDetailOverlay?.visibility = android.view.View.GONE
        contentFrame.addView(productDetailOverlay)

        productDetailOverlay?.findViewById<android.view.View>(R.id.btn_close_detail)?.setOnClickListener {
            productDetailOverlay?.visibility = android.view.View.GONE
        }

        // Returning false leaves the touch unconsumed, so resetting the timer never blocks the
        // touch itself.
        driveStoreOverlay?.setOnTouchListener { _, _ ->
            resetStoreTimeout()
            false
        }
        
        productDetailOverlay?.setOnTouchListener { _, _ ->
            resetStoreTimeout()
            false
        }
    }

    /**
     * Recomputes item count and total from cart and refreshes the cart views. Example: two items
     * at 3.50 and one at 5.00 give a count of 3 and a total of 12.00. The cart button shows only
     * when the cart is non-empty and no checkout panel is open.
     */
    private fun updateCartUI() {
        runOnUiThread {
            val count = cart.sumOf { it.quantity }
            val total = cart.sumOf { it.product.price * it.quantity }
            
            val btnViewCart = driveStoreOverlay?.findViewById<android.view.View>(R.id.btn_view_cart)
            val tvCartCount = driveStoreOverlay?.findViewById<TextView>(R.id.tv_cart_count)
            val tvTotalAmount = driveStoreOverlay?.findViewById<TextView>(R.id.tv_total_amount)
            
            val layoutPayment = driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_payment)
            val layoutPix = driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_pix_result)
            val layoutCash = driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_cash_result)
            val layoutWaiting = driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_order_waiting)
            val layoutOrderResult = driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_order_result)
            
            val isStateActive = layoutPayment?.visibility == android.view.View.VISIBLE ||
                                layoutPix?.visibility == android.view.View.VISIBLE ||
                                layoutCash?.visibility == android.view.View.VISIBLE ||
                                layoutWaiting?.visibility == android.view.View.VISIBLE ||
                                layoutOrderResult?.visibility == android.view.View.VISIBLE
            
            if (count > 0 && !isStateActive) {
                btnViewCart?.visibility = android.view.View.VISIBLE
                tvCartCount?.text = count.toString()
            } else {
                btnViewCart?.visibility = android.view.View.GONE
            }
            
            // String.format follows the device's default locale, so the decimal separator can be a
            // comma.
            tvTotalAmount?.text = "R$ ${String.format("%.2f", total)}"
            // A full refresh because the adapter shares the cart list and does not track which
            // entries changed.
            cartAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Restarts the 90-second countdown that closes the store; only the latest call's countdown
     * survives.
     */
    private fun resetStoreTimeout() {
        val timeoutMs = 90_000L
        storeTimeoutHandler.removeCallbacks(storeTimeoutRunnable)
        storeTimeoutHandler.postDelayed(storeTimeoutRunnable, timeoutMs)
    }

    /**
     * Builds a dark full-screen overlay with its own WebView in code and adds it to the decor
     * view, outside the content frame. Its elevation makes it draw above sibling views with lower
     * elevation. It starts hidden until showWayfinding.
     */
    private fun setupWayfindingOverlay() {
        val frameLayout = android.widget.FrameLayout(this)
        frameLayout.layoutParams = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        )
        frameLayout.setBackgroundColor(0xFF0A0B0D.toInt())
        frameLayout.visibility = android.view.View.GONE
        frameLayout.elevation = 20f
        wayfindingOverlay = frameLayout

        val wv = WebView(this)
        wv.layoutParams = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        )
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        // Each touch the WebView receives pushes back the idle close; returning false lets the
        // page still handle the touch.
        wv.setOnTouchListener { _, _ ->
            resetWayfindingTimeout()
            false
        }
        wayfindingWebView = wv

        wayfindingOverlay?.addView(wv)
        (window.decorView as ViewGroup).addView(wayfindingOverlay)
    }

    /**
     * Uses the store's timeout handler but a separate runnable, so the two idle timers never
     * cancel each other.
     */
    private fun resetWayfindingTimeout() {
        storeTimeoutHandler.removeCallbacks(wayfindingTimeoutRunnable)
        storeTimeoutHandler.postDelayed(
            wayfindingTimeoutRunnable, wayfindingIdleTimeout)
    }

    /**
     * Needs both the wayfinding flag and a kiosk URL from the last playlist response; the page is
     * reloaded on every open.
     */
    private fun showWayfinding() {
        if (!isWayfindingEnabled) return
        val url = wayfindingKioskUrl ?: return
        wayfindingOverlay?.visibility = android.view.View.VISIBLE
        layoutDrivePrompt.visibility = android.view.View.GONE
        wayfindingWebView?.loadUrl(url)
        resetWayfindingTimeout()
    }

    private fun hideWayfinding() {
        storeTimeoutHandler.removeCallbacks(wayfindingTimeoutRunnable)
        // Loading a blank page stops the kiosk page's scripts and media while the overlay is
        // hidden and returns it to a fresh state for the next open.
        wayfindingWebView?.loadUrl("about:blank")
        wayfindingOverlay?.visibility = android.view.View.GONE
        if (isWayfindingEnabled) {
            layoutDrivePrompt.visibility = android.view.View.VISIBLE
            // After 300 ms, once the prompt is visible again, selection is turned off and on so
            // the prompt text scrolls again.
            tvDrivePrompt.postDelayed({
                tvDrivePrompt.isSelected = false
                tvDrivePrompt.isSelected = true
            }, 300)
        }
    }

    /**
     * Opens the store only when the drive mode is on and companyId is known. Products are reloaded
     * on each open, and a cart left from an earlier visit reopens straight to the payment panel.
     */
    private fun showDriveStore() {
        if (!isDriveEnabled) return
        val cId = companyId ?: return
        
        driveStoreOverlay?.visibility = android.view.View.VISIBLE
        layoutDrivePrompt.visibility = android.view.View.GONE
        resetStoreTimeout()
        fetchDriveProducts(cId)
        
        // Se houver itens no carrinho, reabre o painel de pagamento
        if (cart.isNotEmpty()) {
            driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_payment)?.visibility = android.view.View.VISIBLE
            updateCartUI()
        }
    }

    /**
     * Stops the idle timer and order polling, forgets the current order and hides every checkout
     * panel, so the next open starts at the product grid; the cart itself is kept.
     */
    private fun hideDriveStore() {
        storeTimeoutHandler.removeCallbacks(storeTimeoutRunnable)
        orderPollingRunnable?.let { handler.removeCallbacks(it) }
        currentOrderId = null
        driveStoreOverlay?.visibility = android.view.View.GONE
        if (isDriveEnabled) {
            layoutDrivePrompt.visibility = android.view.View.VISIBLE
            tvDrivePrompt.postDelayed({
                tvDrivePrompt.isSelected = false
                tvDrivePrompt.isSelected = true
                tvDrivePrompt.requestFocus()
            }, 300)
        }
        driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_payment)?.visibility = android.view.View.GONE
        driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_pix_result)?.visibility = android.view.View.GONE
        driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_cash_result)?.visibility = android.view.View.GONE
        driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_order_waiting)?.visibility = android.view.View.GONE
        driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_order_result)?.visibility = android.view.View.GONE
        
        productDetailOverlay?.visibility = android.view.View.GONE
    }

    /**
     * Swaps the PIX or cash result for the waiting panel and restarts the idle timer; the idle
     * timeout can still close the store while polling runs.
     */
    private fun showWaitingScreen() {
        runOnUiThread {
            driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_pix_result)?.visibility = android.view.View.GONE
            driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_cash_result)?.visibility = android.view.View.GONE
            driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_order_waiting)?.visibility = android.view.View.VISIBLE
            resetStoreTimeout()
        }
    }

    internal var orderPollingRunnable: Runnable? = null

    /**
     * Polls the order's status up to 10 times, 10 seconds apart, stopping at "PAGO" or
     * "CANCELADO". A 403 restarts polling on the fallback host with a fresh count. After the tenth
     * check with no final status, showWaitingConfirmation clears the cart and closes the store.
     */
    internal fun startOrderPolling(orderId: String, useFallback: Boolean = false) {
        orderPollingRunnable?.let { handler.removeCallbacks(it) }
        orderPollingRunnable = object : Runnable {
            // Kept per runnable instance, so each new polling session starts counting from zero.
            private var checks = 0
            override fun run() {
                checks++
                val poller = this
                val service = if (useFallback) apiServiceFallback else apiService
                service.getOrderStatus(orderId).enqueue(object : Callback<DriveOrderResponse> {
                    override fun onResponse(call: Call<DriveOrderResponse>, response: Response<DriveOrderResponse>) {
                        if (response.isSuccessful && response.body() != null) {
                            val order = response.body()!!
                            if (order.status == "PAGO" || order.status == "CANCELADO") {
                                updateOrderStatusUI(order)
                                return
                            }
                        } else if (response.code() == 403 && !useFallback) {
                            startOrderPolling(orderId, true)
                            return
                        }
                        if (checks < 10) handler.postDelayed(poller, 10000)
                        else showWaitingConfirmation() // Fallback after ~100s
                    }

                    override fun onFailure(call: Call<DriveOrderResponse>, t: Throwable) {
                        if (checks < 10) handler.postDelayed(poller, 10000)
                        else showWaitingConfirmation()
                    }
                })
            }
        }
        // The first check runs immediately; later ones are spaced by the reposts in the callbacks.
        handler.post(orderPollingRunnable!!)
    }

    /**
     * Shows the approved or refused result for a final order and, after 5 seconds, clears the cart
     * and closes the store. It is reached from polling or from the drive:order_updated socket
     * event, so it first stops any pending poll.
     */
    internal fun updateOrderStatusUI(order: DriveOrderResponse) {
        runOnUiThread {
            orderPollingRunnable?.let { handler.removeCallbacks(it) }
            
            val layoutWaiting = driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_order_waiting)
            val layoutResult = driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_order_result)
            val ivIcon = driveStoreOverlay?.findViewById<ImageView>(R.id.iv_order_result_icon)
            val tvTitle = driveStoreOverlay?.findViewById<TextView>(R.id.tv_order_result_title)
            val tvMessage = driveStoreOverlay?.findViewById<TextView>(R.id.tv_order_result_message)
            
            layoutWaiting?.visibility = android.view.View.GONE
            layoutResult?.visibility = android.view.View.VISIBLE
            
            if (order.status == "PAGO") {
                ivIcon?.setImageResource(R.drawable.ic_check)
                ivIcon?.imageTintList = android.content.res.ColorStateList.valueOf(0xFF10B981.toInt())
                tvTitle?.text = "PEDIDO APROVADO"
                tvMessage?.text = "Obrigado pela compra! Tenha uma ótima viagem."
            } else {
                ivIcon?.setImageResource(android.R.drawable.ic_delete) // Fallback icon for Cancelado
                ivIcon?.imageTintList = android.content.res.ColorStateList.valueOf(0xFFEF4444.toInt())
                tvTitle?.text = "PEDIDO RECUSADO"
                tvMessage?.text = "O motorista recusou o seu pedido. Caso tenha pago, fale com ele."
            }

            // The 5-second delay leaves the result on screen before the store resets.
            handler.postDelayed({
                cart.clear()
                updateCartUI()
                hideDriveStore()
            }, 5000)
        }
    }

    /**
     * Used when polling runs out; it closes the store with no result screen.
     */
    private fun showWaitingConfirmation() {
        cart.clear()
        updateCartUI()
        hideDriveStore()
    }

    /**
     * Loads the store's products for this company and device, then rebuilds the grid and caches
     * images. A 403 is retried once on the fallback host; network failures are ignored and the
     * previous grid stays.
     */
    private fun fetchDriveProducts(cId: String, useFallback: Boolean = false) {
        val dId = deviceId ?: return
        
        val service = if (useFallback) apiServiceFallback else apiService
        service.getDriveProducts(cId, dId).enqueue(object : Callback<List<DriveProduct>> {
            override fun onResponse(call: Call<List<DriveProduct>>, response: Response<List<DriveProduct>>) {
                if (response.isSuccessful) {
                    val products = response.body() ?: emptyList()
                    setupProductsRV(products)
                    syncProductImages(products)
                } else if (response.code() == 403 && !useFallback) {
                    fetchDriveProducts(cId, true)
                }
            }
            override fun onFailure(call: Call<List<DriveProduct>>, t: Throwable) {
            }
        })
    }

    /**
     * Builds a new grid manager and adapter on every load, so column count follows the current
     * orientation.
     */
    private fun setupProductsRV(products: List<DriveProduct>) {
        val rv = driveStoreOverlay?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_products)
        val spanCount = calculateSpanCount()
        rv?.layoutManager = androidx.recyclerview.widget.GridLayoutManager(this, spanCount)
        rv?.adapter = DriveProductAdapter(products) { product ->
            resetStoreTimeout()
            handleProductClick(product)
        }
    }

    private fun calculateSpanCount(): Int {
        val isVertical = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
        return if (isVertical) 2 else 4
    }

    /**
     * Downloads each product image that is not already in the shared media directory, trying the
     * primary host then the fallback. Example: imageUrl "/img/cola.png" becomes ServerConfig.host
     * + "/uploads/img/cola.png" and is saved as "cola.png", keyed only by the last path segment.
     */
    private fun syncProductImages(products: List<DriveProduct>) {
        downloadExecutor.execute {
            try {
                val mediaDir = File(getExternalFilesDir(null), "media")
                if (!mediaDir.exists()) mediaDir.mkdirs()

                products.forEach { product ->
                    val imgUrl = product.imageUrl ?: return@forEach
                    val fullUrl = if (imgUrl.startsWith("http")) imgUrl else "${ServerConfig.host}/uploads/${imgUrl.removePrefix("/")}"
                    val filename = fullUrl.split("/").last()
                    val localFile = File(mediaDir, filename)

                    if (!localFile.exists()) {
                        if (!tryDownload(fullUrl, localFile)) {
                            val fallbackUrl = fullUrl.replace(ServerConfig.host, ServerConfig.fallbackHost)
                            tryDownload(fallbackUrl, localFile)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Product taps are ignored while the payment or PIX panel is open, so the cart cannot change
     * during checkout.
     */
    private fun handleProductClick(product: DriveProduct) {
        val layoutPayment = driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_payment)
        val layoutPix = driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_pix_result)
        
        if (layoutPayment?.visibility != android.view.View.VISIBLE && layoutPix?.visibility != android.view.View.VISIBLE) {
            resetStoreTimeout()
            showProductDetail(product)
        }
    }

    /**
     * Fills the detail overlay for one product and rebinds its buttons each time. The quantity is
     * a local variable captured by the lambdas, so it restarts at 1 on every open, and old
     * listeners for a previous product are replaced.
     */
    private fun showProductDetail(product: DriveProduct) {
        val overlay = productDetailOverlay ?: return
        overlay.visibility = android.view.View.VISIBLE

        var quantity = 1
        val tvQty = overlay.findViewById<TextView>(R.id.tv_detail_quantity)
        tvQty.text = quantity.toString()

        overlay.findViewById<TextView>(R.id.tv_detail_name).text = product.name
        overlay.findViewById<TextView>(R.id.tv_detail_price).text = "R$ ${String.format("%.2f", product.price)}"
        overlay.findViewById<TextView>(R.id.tv_detail_description).text = product.description ?: "Sem descrição disponível."

        val ivImage = overlay.findViewById<ImageView>(R.id.iv_detail_image)
        product.imageUrl?.let { url ->
            val fullUrl = if (url.startsWith("http")) url else "${ServerConfig.host}/uploads/${url.removePrefix("/")}"
            val fallbackUrl = fullUrl.replace(ServerConfig.host, ServerConfig.fallbackHost)
            
            // If the primary image fails, Glide runs the error request against the same path on
            // the fallback host.
            Glide.with(this)
                .load(fullUrl)
                .error(Glide.with(this).load(fallbackUrl))
                .into(ivImage)
        }

        overlay.findViewById<android.view.View>(R.id.btn_detail_minus).setOnClickListener {
            // The quantity never drops below 1.
            if (quantity > 1) {
                quantity--
                tvQty.text = quantity.toString()
            }
        }

        overlay.findViewById<android.view.View>(R.id.btn_detail_plus).setOnClickListener {
            quantity++
            tvQty.text = quantity.toString()
        }

        overlay.findViewById<android.view.View>(R.id.btn_detail_add_cart).setOnClickListener {
            addToCart(product, quantity)
            overlay.visibility = android.view.View.GONE
        }
    }

    /**
     * Merges by product id: adding 2 of a product already in the cart at 1 leaves one entry with
     * quantity 3.
     */
    private fun addToCart(product: DriveProduct, quantity: Int = 1) {
        val existingItem = cart.find { it.product.id == product.id }
        if (existingItem != null) {
            existingItem.quantity += quantity
        } else {
            cart.add(CartItem(product, quantity))
        }
        updateCartUI()
        showAddedFeedback()
    }

    /**
     * Fades the confirmation in over 300 ms, holds it for 1.5 seconds, fades it out over 300 ms
     * and then hides it.
     */
    private fun showAddedFeedback() {
        val feedbackView = driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_added_confirmation)
        feedbackView?.visibility = android.view.View.VISIBLE
        feedbackView?.alpha = 0f
        feedbackView?.animate()?.alpha(1f)?.setDuration(300)?.start()
        
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            feedbackView?.animate()?.alpha(0f)?.setDuration(300)?.withEndAction {
                feedbackView.visibility = android.view.View.GONE
            }?.start()
        }, 1500)
    }

    /**
     * Sends the cart as an order with the given payment method, then shows either the PIX QR step
     * or the cash result. Every failure path re-enables the pressed button and shows an error in
     * the checkout text and in the status banner, which hides after 3 seconds.
     */
    private fun createOrder(method: String, btn: android.view.View? = null, useFallback: Boolean = false) {
        showCheckoutStatus("INICIANDO...")
        // The empty-cart check follows the first status message, so "INICIANDO..." still appears
        // before returning.
        if (cart.isEmpty()) { btn?.isEnabled = true; return }
        
        val id = deviceId
        val cId = companyId
        if (id == null || cId == null) {
            btn?.isEnabled = true
            val errorMsg = if (id == null) "ID do Dispositivo ausente" else "ID da Empresa ausente"
            showCheckoutStatus("ERRO: $errorMsg", "#EF4444")
            return
        }
        
        showCheckoutStatus("ENVIANDO PEDIDO...", "#3B82F6")
        
        // Prices are taken from the cart snapshot, so the order records what the customer saw when
        // adding items.
        val orderItems = cart.map { 
            DriveOrderItem(it.product.id, it.product.name, it.quantity, it.product.price) 
        }
        val request = DriveOrderRequest(id, cId, orderItems, method)

        val service = if (useFallback) apiServiceFallback else apiService
        service.createDriveOrder(request).enqueue(object : Callback<DriveOrderResponse> {
            override fun onResponse(call: Call<DriveOrderResponse>, response: Response<DriveOrderResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val orderData = response.body()!!
                    // Stored before the payment step so polling and socket updates can match this
                    // order.
                    currentOrderId = orderData.id
                    if (method == "PIX") {
                        fetchPixPayment(orderData.id, btn)
                    } else if (method == "DINHEIRO" || method == "CASH") {
                        val ds = driveStoreOverlay
                        ds?.findViewById<android.view.View>(R.id.layout_payment)?.visibility = android.view.View.GONE
                        ds?.findViewById<android.view.View>(R.id.layout_cash_result)?.visibility = android.view.View.VISIBLE
                        btn?.isEnabled = true
                        updateCartUI()
                        resetStoreTimeout()
                    }
                } else {
                    // One retry on the fallback host, passing the same button so its state is
                    // restored by that attempt.
                    if (response.code() == 403 && !useFallback) {
                        createOrder(method, btn, true)
                    } else {
                        btn?.isEnabled = true
                        showCheckoutStatus("ERRO NO SERVIDOR", "#EF4444")
                        updateStatus("ERRO NO PEDIDO", "Servidor recusou o pedido", false, "#CCEF4444")
                        handler.postDelayed({ hideStatus() }, 3000)
                    }
                }
            }
            override fun onFailure(call: Call<DriveOrderResponse>, t: Throwable) {
                btn?.isEnabled = true
                showCheckoutStatus("ERRO DE CONEXÃO", "#EF4444")
                updateStatus("ERRO DE REDE", "Verifique sua internet", false, "#CCEF4444")
                handler.postDelayed({ hideStatus() }, 3000)
            }
        })
    }

    /**
     * Writes to the checkout status line when the store layout has it, and otherwise shows a short
     * Toast with the same text.
     */
    private fun showCheckoutStatus(text: String, colorStr: String = "#3B82F6") {
        runOnUiThread {
            val tv = driveStoreOverlay?.findViewById<TextView>(R.id.tv_checkout_status)
            if (tv != null) {
                tv.text = text
                tv.setTextColor(android.graphics.Color.parseColor(colorStr))
                tv.visibility = android.view.View.VISIBLE
            } else {
                android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Requests the PIX payment data for a created order and hands the QR image to showPixResult; a
     * 403 retries once on the fallback host.
     */
    private fun fetchPixPayment(orderId: String, btn: android.view.View? = null, useFallback: Boolean = false) {
        showCheckoutStatus("GERANDO PIX...", "#3B82F6")
        val service = if (useFallback) apiServiceFallback else apiService
        service.getOrderPayment(orderId).enqueue(object : Callback<DrivePaymentResponse> {
            override fun onResponse(call: Call<DrivePaymentResponse>, response: Response<DrivePaymentResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val pixData = response.body()!!
                    showPixResult(pixData.qrCode, btn)
                } else {
                    if (response.code() == 403 && !useFallback) {
                        fetchPixPayment(orderId, btn, true)
                    } else {
                        btn?.isEnabled = true
                        showCheckoutStatus("ERRO AO GERAR PIX", "#EF4444")
                        updateStatus("ERRO NO PIX", "Não foi possível gerar o código", false, "#CCEF4444")
                        handler.postDelayed({ hideStatus() }, 3000)
                    }
                }
            }
            override fun onFailure(call: Call<DrivePaymentResponse>, t: Throwable) {
                btn?.isEnabled = true
                showCheckoutStatus("ERRO DE CONEXÃO", "#EF4444")
                updateStatus("ERRO DE REDE", "Não foi possível gerar o PIX", false, "#CCEF4444")
                handler.postDelayed({ hideStatus() }, 3000)
            }
        })
    }

    /**
     * Shows the PIX QR code from a Base64 image string, accepting either plain Base64 or a data
     * URI. Example: "data:image/png;base64,XXXX" is cut to "XXXX", while a string with no comma is
     * decoded whole. Invalid Base64 throws and lands in the catch block with an error banner.
     */
    private fun showPixResult(base64Qr: String?, btn: android.view.View? = null) {
        if (base64Qr.isNullOrBlank()) {
            btn?.isEnabled = true
            showCheckoutStatus("QR CODE INVÁLIDO", "#EF4444")
            updateStatus("ERRO NO PIX", "QR Code inválido", false, "#CCEF4444")
            handler.postDelayed({ hideStatus() }, 3000)
            return
        }
        val layoutPix = driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_pix_result)
        val ivQr = driveStoreOverlay?.findViewById<ImageView>(R.id.iv_pix_qr)
        
        try {
            val cleanBase64 = base64Qr.substringAfter(",")
            val qrBytes = Base64.decode(cleanBase64, Base64.DEFAULT)
            val qrBitmap = android.graphics.BitmapFactory.decodeByteArray(qrBytes, 0, qrBytes.size)
            
            ivQr?.setImageBitmap(qrBitmap)
            driveStoreOverlay?.findViewById<android.view.View>(R.id.layout_payment)?.visibility = android.view.View.GONE
            layoutPix?.visibility = android.view.View.VISIBLE
            // Called after switching panels so the cart button stays hidden while the QR code is
            // shown.
            updateCartUI()
            showCheckoutStatus("PIX GERADO COM SUCESSO!", "#10B981")
            btn?.isEnabled = true
        } catch (e: Exception) {
            e.printStackTrace()
            btn?.isEnabled = true
            showCheckoutStatus("ERRO AO EXIBIR PIX", "#EF4444")
            updateStatus("ERRO AO MOSTRAR PIX", "Tente novamente", false, "#CCEF4444")
            handler.postDelayed({ hideStatus() }, 3000)
        }
    }
}

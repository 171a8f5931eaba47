package com.example.indoor

import android.app.Application
import androidx.work.Configuration

/**
 * Initialises WorkManager on demand, in place of the startup provider that a manifest merger
 * would bring in.
 */
class IndoorApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}

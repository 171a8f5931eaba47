package com.example.indoor

/**
 * The signage server and the host used when it fails, both over HTTPS so that a failure never
 * falls back to cleartext. The JVM system properties indoor.host and indoor.fallbackHost override
 * the defaults.
 */
object ServerConfig {
    var host: String = System.getProperty("indoor.host") ?: "https://signage.example"
    var fallbackHost: String = System.getProperty("indoor.fallbackHost") ?: "https://203.0.113.10"
}

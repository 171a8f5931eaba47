package com.example.indoor

/**
 * The signage server and the plain HTTP host used when it fails. The JVM system properties
 * indoor.host and indoor.fallbackHost override the defaults.
 */
object ServerConfig {
    var host: String = System.getProperty("indoor.host") ?: "https://signage.example"
    var fallbackHost: String = System.getProperty("indoor.fallbackHost") ?: "http://203.0.113.10"
}

package com.example.indoor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiServiceTest : AppTestSupport() {

    @Test
    fun deviceStatusAnswersThroughRetrofit() {
        // The base URL ends in a slash, which Retrofit requires to resolve the endpoints' relative
        // paths.
        val api = Retrofit.Builder().baseUrl("$stub/api-proxy/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
        val device = register()
        val id = device.getString("deviceId")

        val before = api.getDeviceStatus(id).execute().body()!!
        assertEquals(id, before.deviceId)
        assertEquals(device.getString("pairingCode"), before.pairingCode)
        assertFalse(before.isPaired)

        call("POST", "/operator/pair", """{"code":"${before.pairingCode}","companyId":"posto-central"}""")
        assertTrue(api.getDeviceStatus(id).execute().body()!!.isPaired)
    }
}

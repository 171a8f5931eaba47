/*
 * Declares the Retrofit endpoints the app uses: device registration and pairing status, playlist
 * sync, and the drive ordering flow of listing products, placing an order, polling its status and
 * fetching its payment data. Each method returns an unexecuted Call, so the caller decides whether
 * to run it with execute or enqueue.
 */
package com.example.indoor

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @POST("devices/register")
    fun registerDevice(
        @Body body: Map<String, String>
    ): Call<RegisterResponse>

    @GET("devices/{id}/status")
    fun getDeviceStatus(
        @Path("id") deviceId: String
    ): Call<DeviceStatusResponse>

    @GET("sync/{id}")
    fun getPlaylist(
        @Path("id") deviceId: String
    ): Call<PlaylistResponse>


    @POST("drive/order")
    fun createDriveOrder(
        @Body body: DriveOrderRequest
    ): Call<DriveOrderResponse>

    /**
     * The company id goes in the path and the device id in the query, as in
     * drive/products/{companyId}?deviceId=...
     */
    @GET("drive/products/{companyId}")
    fun getDriveProducts(
        @Path("companyId") companyId: String,
        @Query("deviceId") deviceId: String
    ): Call<List<DriveProduct>>

    @GET("drive/order/{id}")
    fun getOrderStatus(
        @Path("id") orderId: String
    ): Call<DriveOrderResponse>

    @GET("drive/order/{orderId}/payment")
    fun getOrderPayment(
        @Path("orderId") orderId: String
    ): Call<DrivePaymentResponse>
}

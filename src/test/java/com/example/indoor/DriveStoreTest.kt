package com.example.indoor

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class DriveStoreTest : AppTestSupport() {

    private fun openStore(products: Int = 3): Activity {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        waitFor("the store prompt") { activity.shown(R.id.layout_drive_prompt) }
        activity.click(R.id.layout_drive_prompt)
        // products is the row count the test expects; the following advance(100) lets the rows lay
        // out so they can be found.
        waitFor("the products") { activity.findViewById<RecyclerView>(R.id.rv_products).adapter?.itemCount == products }
        advance(100)
        return activity
    }

    private fun Activity.row(list: Int, position: Int): View =
        findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView

    private fun Activity.addFirstProduct() {
        row(R.id.rv_products, 0).performClick()
        click(R.id.btn_detail_add_cart)
        click(R.id.btn_view_cart)
        advance(100)
    }

    private fun order(deviceId: String): JSONObject {
        val orders = JSONObject(call("GET", "/operator/state")).getJSONArray("orders")
        return (0 until orders.length()).map { orders.getJSONObject(it) }.last { it.getString("deviceId") == deviceId }
    }

    @Test
    fun storeListsProductsEditsTheCartReloadsOnStockUpdateAndClosesWhenIdle() {
        val id = pairedDevice()
        val activity = openStore()
        assertEquals(2, (activity.findViewById<RecyclerView>(R.id.rv_products).layoutManager as GridLayoutManager).spanCount)

        activity.row(R.id.rv_products, 0).performClick()
        assertEquals("Café expresso", activity.text(R.id.tv_detail_name))
        // Plus raises the quantity from 1 to 2 before the product is added.
        activity.click(R.id.btn_detail_plus)
        assertEquals("2", activity.text(R.id.tv_detail_quantity))
        activity.click(R.id.btn_detail_add_cart)
        // Adding closes the detail panel, and the cart badge counts units, here 2.
        assertFalse(activity.shown(R.id.tv_detail_name))
        assertEquals("2", activity.text(R.id.tv_cart_count))

        activity.click(R.id.btn_view_cart)
        advance(100)
        // Two units at 4.50 make 9.00; the row's plus button makes three, 13.50.
        assertEquals("R$ 9.00", activity.text(R.id.tv_total_amount))
        val line = activity.row(R.id.rv_cart_items, 0)
        line.findViewById<View>(R.id.btnPlus).performClick()
        assertEquals("R$ 13.50", activity.text(R.id.tv_total_amount))
        // Three taps take the quantity from 3 to 0 and remove the line; the fourth lands on the
        // detached row and must change nothing.
        repeat(4) { line.findViewById<View>(R.id.btnMinus).performClick() } // the last on the removed row
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.rv_cart_items).adapter!!.itemCount)
        assertEquals("R$ 0.00", activity.text(R.id.tv_total_amount))

        // The count is taken before the event so that the wait below detects a new fetch, not an
        // earlier one.
        val fetches = requests("GET /api-proxy/drive/products/posto-central")
        emit(id, "drive:stock_updated")
        waitFor("the products again") { requests("GET /api-proxy/drive/products/posto-central") > fetches }

        // 90 s of virtual idle time must close the grid and show the prompt again.
        advance(90_000)
        assertFalse(activity.shown(R.id.rv_products))
        assertTrue(activity.shown(R.id.layout_drive_prompt))
    }

    @Test
    fun pixOrderShowsItsQrAndTheServersApproval() {
        val id = pairedDevice()
        val activity = openStore()
        activity.addFirstProduct()
        activity.click(R.id.btn_pay_pix)
        waitFor("the QR code") { activity.shown(R.id.layout_pix_result) }
        assertTrue((activity.findViewById<ImageView>(R.id.iv_pix_qr).drawable as BitmapDrawable).bitmap.width > 0)
        val order = order(id)
        // One unit of the first product at 4.5 is the whole total.
        assertEquals(4.5, order.getDouble("total"), 0.0)
        assertEquals("PIX", order.getString("paymentMethod"))

        activity.click(R.id.btn_pix_done)
        assertTrue(activity.shown(R.id.layout_order_waiting))
        val titles = mutableListOf<String>()
        // Collects every title the view shows, so a passing refusal would be caught even though
        // the final text is the approval.
        activity.findViewById<TextView>(R.id.tv_order_result_title).doAfterTextChanged { titles.add(it.toString()) }
        // A PENDENTE update must not show up as a refusal; only the change to PAGO brings the
        // approval.
        emit(id, "drive:order_updated", """{"id":"${order.getString("id")}","status":"PENDENTE"}""")
        call("POST", "/operator/orders/${order.getString("id")}/status", """{"status":"PAGO"}""")
        waitFor("the approval") { activity.text(R.id.tv_order_result_title) == "PEDIDO APROVADO" }
        assertFalse("PEDIDO RECUSADO" in titles)
        // Within 5 s of the approval the store closes.
        advance(5000)
        assertFalse(activity.shown(R.id.rv_products))
    }

    @Test
    fun cashOrderIsPolledUntilTheServerCancelsIt() {
        val id = pairedDevice()
        val activity = openStore()
        activity.addFirstProduct()
        activity.click(R.id.btn_pay_cash)
        waitFor("the cash panel") { activity.shown(R.id.layout_cash_result) }
        assertTrue(activity.findViewById<View>(R.id.btn_pay_cash).isEnabled)
        val orderId = order(id).getString("id")
        val polls = "GET /api-proxy/drive/order/$orderId"

        activity.click(R.id.btn_cash_done)
        // The first poll follows the done tap; advancing 10 s must yield exactly one more,
        // bringing the count to 2.
        waitFor("a poll") { requests(polls) == 1 }
        advance(10_000)
        waitFor("another poll") { requests(polls) == 2 }
        call("POST", "/operator/orders/$orderId/status", """{"status":"CANCELADO"}""")
        waitFor("the refusal") { activity.text(R.id.tv_order_result_title) == "PEDIDO RECUSADO" }
    }

    @Test
    fun checkoutShowsServerErrorsAndAnInvalidQr() {
        // Counts order POSTs, so that only the first one fails.
        var orders = 0
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.path!!
                    return when {
                        path.startsWith("/api-proxy/sync/") -> MockResponse().setBody("""{"companyId":"c1","isDrive":true,"items":[]}""")
                        path.startsWith("/api-proxy/drive/products/c1") -> MockResponse().setBody("""[{"id":"p1","name":"X","price":1.0}]""")
                        // orders++ == 0 reads the count and then raises it, and && evaluates it
                        // only for this path, so only the first order request gets 500.
                        path == "/api-proxy/drive/order" && orders++ == 0 -> MockResponse().setResponseCode(500)
                        path == "/api-proxy/drive/order" -> MockResponse().setBody("""{"id":"o1","status":"PENDENTE","total":1.0}""")
                        // A qrCode of a single space must be rejected as an invalid QR.
                        path == "/api-proxy/drive/order/o1/payment" -> MockResponse().setBody("""{"qrCode":" ","paymentMethod":"PIX","amount":1.0}""")
                        else -> MockResponse().setResponseCode(404)
                    }
                }
            }
        }
        ServerConfig.host = server.host()
        ServerConfig.fallbackHost = server.host()
        // With a stored id the app skips registration; the scripted sync reply gives company c1
        // with the drive on.
        prefs.edit().putString("id", "d1").commit()
        // The scripted catalogue has exactly one product.
        val activity = openStore(products = 1)
        activity.addFirstProduct()

        activity.click(R.id.btn_pay_pix)
        waitFor("the server error") { activity.text(R.id.tv_checkout_status) == "ERRO NO SERVIDOR" }
        activity.click(R.id.btn_pay_pix)
        waitFor("the invalid QR") { activity.text(R.id.tv_checkout_status) == "QR CODE INVÁLIDO" }
        // A rejected QR must not open the PIX result panel.
        assertFalse(activity.shown(R.id.layout_pix_result))
        server.shutdown()
    }
}

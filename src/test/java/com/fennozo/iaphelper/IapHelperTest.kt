/*
 * Tests IapHelper.One's purchase results against the billing client class c, whose answers the
 * tests switch through c.paid. The tests fire the helper's billing callbacks by hand. session
 * builds an Activity, initializes the helper on it, and idles so that c's posted initialization
 * runs. Each emitted result is recorded in results as "success productId responseCode", in arrival
 * order.
 */
package com.fennozo.iaphelper

import android.app.Activity
import android.os.Looper
import com.anjlab.android.iab.v3.c
import com.anjlab.android.iab.v3.h
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IapHelperTest {
    private val results = ArrayList<String>()

    /**
     * c posts its initialization and orders to the main looper, so nothing it answers arrives
     * until the looper is idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun session(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also {
        IapHelper.One.initWithActivity(it, "key")
        idle()
    }

    /**
     * Subscribes at once and returns the subscription, so a test can dispose of it.
     */
    private fun buy(sku: String) = IapHelper.One.purchase(sku).subscribe { results.add("${it.success} ${it.productId} ${it.responseCode}") }

    @Test
    fun onlyAnOwnedAndConsumedPurchaseSucceeds() {
        session()
        // c.paid is false here, so after an idle c declines this order with code 1.
        val unpaid = buy("coins")
        // A success callback for a product the store does not own is not taken.
        IapHelper.One.onProductPurchased("coins", h("coins"))
        idle()
        IapHelper.One.onProductPurchased("coins", h("coins"))
        IapHelper.One.onBillingError("coins", 7, null)
        IapHelper.One.onBillingError("", 113, null)
        unpaid.dispose()
        // c.paid is static, so it is set only inside the try, and the finally block resets it for
        // other tests even when the purchase throws.
        c.paid = true
        try {
            buy("coins")
            idle()
        } finally {
            c.paid = false
        }
        // The purchase was consumed, so it is no longer owned.
        IapHelper.One.onBillingError("coins", 7, null)
        // The expected list fixes both which callbacks produce a result and their order. "true
        // null 0" is the only success, from the paid purchase.
        assertEquals(listOf("false Consume failed! 7", "false Code 1", "false Consume Failed. 7", "true null 0",
                "false Consume Failed. 7"), results)
    }

    @Test
    fun aLateTearDownOfAnOlderScreenKeepsTheNewerSession() {
        val older = session()
        session()
        // The older screen is torn down after the newer session started. The later buy still
        // reaches the newer session's client and gets its code 1 decline.
        IapHelper.One.onDestroy(older)
        buy("coins")
        idle()
        assertEquals(listOf("false Code 1"), results)
    }
}

/*
 * Drives GetVipActivity against a local server that serves the default config. The tests cover
 * plan prices, closing, buying a plan, restoring owned subscriptions, and the splash's own VIP
 * check. A purchase succeeds only when its click runs inside paid; outside it the same click
 * fails. The main looper is idled after each click so the work the click posts, including its
 * toast, has run before the asserts.
 */
package com.calrevex.coloring.pixpaint.ui

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.anjlab.android.iab.v3.c
import com.calrevex.coloring.pixpaint.AppTestSupport
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.data.AppConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GetVipActivityTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppTestSupport.startServer(File("src/main/res/raw/default_config.json"), File("stubs/server/pictures"))
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The VIP screen as the app opens it: the config is loaded by then. */
    private fun openVip(): GetVipActivity {
        AppTestSupport.freshState()
        AppConfigManager.getConfig()
        return Robolectric.buildActivity(GetVipActivity::class.java).setup().get().also { idle() }
    }

    private fun <T> paid(block: () -> T): T {
        c.paid = true
        // try/finally turns c.paid off again even if the block throws, so a failing assertion
        // inside it cannot leave later tests with c.paid set.
        try {
            return block()
        } finally {
            c.paid = false
        }
    }

    @Test
    fun showsThePlanPricesAndCloses() {
        val vip = openVip()
        assertEquals("US$4.99", vip.findViewById<TextView>(R.id.one_month_price).text.toString())
        assertEquals("US$29.99", vip.findViewById<TextView>(R.id.one_year_price).text.toString())
        vip.findViewById<View>(R.id.iv_close).performClick()
        assertTrue(vip.isFinishing)
    }

    @Test
    fun subscribingFailsUnpaidAndTurnsVipOnWhenPaid() {
        val vip = openVip()
        vip.findViewById<View>(R.id.one_month).performClick()
        idle()
        assertEquals(vip.getString(R.string.subscribe_fail), ShadowToast.getTextOfLatestToast())
        assertFalse(PixPaintSharedPreference.isVip)
        assertFalse(vip.isFinishing)
        paid {
            vip.findViewById<View>(R.id.one_year).performClick()
            idle()
        }
        assertTrue(PixPaintSharedPreference.isVip)
        assertEquals(vip.getString(R.string.subscribe_success), ShadowToast.getTextOfLatestToast())
        assertTrue(vip.isFinishing)
    }

    @Test
    fun restoreSetsVipFromTheOwnedSubscriptionsOrAsksToRetry() {
        val vip = openVip()
        // VIP is turned on before restoring, to show that restore overwrites it: with nothing
        // owned in this fresh state, it turns VIP off yet still reports success.
        PixPaintSharedPreference.isVip = true
        vip.findViewById<View>(R.id.restore).performClick()
        idle()
        assertFalse(PixPaintSharedPreference.isVip)
        assertEquals("Restore Success.", ShadowToast.getTextOfLatestToast())
        // The billing store can no longer be read: the owned list fails.
        vip.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE).edit().putString("subscriptions", "").commit()
        vip.findViewById<View>(R.id.restore).performClick()
        idle()
        assertEquals("Please try again later.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun splashSetsVipFromTheOwnedSubscriptions() {
        // Buys a monthly plan while paid so that a subscription is owned, then clears VIP, so only
        // the splash's check can set it again.
        paid {
            openVip().findViewById<View>(R.id.one_month).performClick()
            idle()
        }
        PixPaintSharedPreference.isVip = false
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Pumps 800 ms of looper time so the splash's check of owned subscriptions completes
        // before the assert.
        AppTestSupport.pump(800)
        assertTrue(PixPaintSharedPreference.isVip)
    }
}

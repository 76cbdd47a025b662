/*
 * Shows the subscription screen and keeps the VIP flag in shared preferences in step with purchase
 * and restore results. The purchase helper is first set up with the public key from the cached
 * config. The trial, monthly and yearly buttons are then bound to the subscription SKUs chosen by
 * their month length. The helper's result streams are observed on the main thread, so their
 * callbacks can touch views and show toasts. The activity's onActivityResult and onDestroy calls
 * are passed on to the helper.
 */
package com.calrevex.coloring.pixpaint.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.fennozo.iaphelper.IapHelper
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.data.AppConfigManager
import com.calrevex.coloring.pixpaint.setVip
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_get_vip.*

class GetVipActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context) {
            val intent = Intent()
            intent.setClass(context, GetVipActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before any button is wired, so restore and subscribe always find the helper
        // set up; a missing config passes a null key.
        IapHelper.One.initWithActivity(this, AppConfigManager.getCachedConfig()?.iap_config?.publicKey)
        setContentView(R.layout.activity_get_vip)
        iv_close.setOnClickListener {
            onBackPressed()
        }
        restore.setOnClickListener {
            IapHelper.One.getOwnedSubscripTion()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        // An empty list of owned subscriptions clears VIP, and one or more sets
                        // it; an error leaves the flag unchanged.
                        PixPaintSharedPreference.setVip(it.size > 0)
                        ToastUtils.showShort("Restore Success.")
                    }, Consumer {
                        ToastUtils.showShort("Please try again later.")
                    })
        }
        //设置价格
        AppConfigManager.getCachedConfig()?.iap_config?.subscription_sku_iaps?.forEach { config ->
            if (config.month == 0.25f) {
                // Months are matched by exact float equality, so only 0.25, 1 and 12 bind a button
                // and other values are ignored. A later entry with the same month replaces the
                // earlier listener. The trial button shows no price.
                free_trial.setOnClickListener {
                    subscribe(config.offer_id)
                }
            } else if (config.month == 1.0f) {
                // The price is shown as given, so a price of 2.99 reads "US$2.99".
                one_month_price.setText("US$" + config.price)
                one_month.setOnClickListener {
                    subscribe(config.offer_id)
                }
            } else if (config.month == 12f) {
                one_year_price.setText("US$" + config.price)
                one_year.setOnClickListener {
                    subscribe(config.offer_id)
                }
            }
        }
    }

    // A successful result sets VIP and closes the screen, and a failed result clears VIP. A stream
    // error only shows a toast and leaves VIP as it was. Every path hides the loading view.
    private fun subscribe(offerId: String) {
        IapHelper.One.subscribe(offerId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    dialog_loading.visibility = View.GONE
                    if (it.success) {
                        PixPaintSharedPreference.setVip(true)
                        ToastUtils.showLong(getString(R.string.subscribe_success))
                        finish()
                    } else {
                        PixPaintSharedPreference.setVip(false)
                        ToastUtils.showShort(getString(R.string.subscribe_fail))
                    }
                }, Consumer {
                    dialog_loading.visibility = View.GONE
                    ToastUtils.showShort(getString(R.string.subscribe_fail))
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        IapHelper.One.onActivityResult(requestCode, resultCode, data);
    }

    override fun onDestroy() {
        super.onDestroy()
        IapHelper.One.onDestroy(this);
    }

    override fun onResume() {
        super.onResume()
        // The shimmer runs only while the screen is in the foreground; onPause stops it.
        shimmer_layout.startShimmerAnimation()
    }

    override fun onPause() {
        super.onPause()
        shimmer_layout.stopShimmerAnimation()
    }
}

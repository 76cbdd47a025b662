/*
 * Shows the settings screen with a white status bar and a toolbar whose back icon acts as Back.
 * The app version is shown as "V name.code", so name 1.2 with code 5 reads "V 1.2.5". Its rows
 * open the usage guide dialog, send feedback through DeviceInfo, or open the subscription screen.
 */
package com.calrevex.coloring.pixpaint.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.ui.widget.GuideDialog
import com.calrevex.coloring.pixpaint.utils.DeviceInfo
import com.statusbar.tint.StatusBarTint
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : AppCompatActivity() {


    companion object {
        fun start(context: Context) {
            val intent = Intent()
            intent.setClass(context, SettingActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        StatusBarTint.setColor(this, resources.getColor(R.color.white), true);
        setSupportActionBar(my_toolbar)
        setTitle(R.string.settings)
        // 设置导航器图标
        my_toolbar.setNavigationIcon(R.drawable.ic_navigation_back_black)
        // 设置Toolbar的导航器图标的监听事件
        my_toolbar.setNavigationOnClickListener { _ ->
            onBackPressed()
        }
        // 显示版本号
        val version = DeviceInfo.getVersionName(this)
        val code =  DeviceInfo.getVersionCode(this)

        tv_version.setText("V " + version + "." + code)
        //如何用
        setting_item_guide.setOnClickListener {
            // A new guide dialog is built on every tap.
            GuideDialog(this).show()
        }
        // 问题反馈
        setting_item_suggest.setOnClickListener {
            DeviceInfo.shareFeedback(this);
        }
        // 设置订阅
        setting_item_subscription.setOnClickListener {
            GetVipActivity.start(this)
        }
    }
}

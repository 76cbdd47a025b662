/*
 * Builds a centred popup from one inflated layout with an image, a description and up to three
 * action views, and its setters fill those views after construction. Clicks on the action views go
 * to nullable lambda fields that are read at click time, so callbacks can be set before or after
 * the dialog is shown. By default the close icon dismisses the dialog, and bindCloseAction swaps
 * that for the primary callback.
 */
package com.calrevex.coloring.pixpaint.ui.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.utils.findView

class CommonDialog : Dialog {
    lateinit var rootView: View
    /**
     * Read on each click of the primary action area, so a null value makes the tap do nothing.
     */
    var actionCallback: (() -> Unit)? = null
    var action2Callback: (() -> Unit)? = null
    var endActionCallback: (() -> Unit)? = null

    constructor(context: Context?) : super(context) {
        initView(context)
    }

    fun initView(context: Context?) {
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null)
        setContentView(rootView)
        //获得window窗口
        val window = window
        //设置窗口的对齐方式
        window?.setGravity(Gravity.CENTER)
        //获得窗口的属性
        val params = window?.attributes
        // Leaves 27dp of margin on each side, so on a 1080px screen at density 3 the width is 1080
        // - 81*2 = 918px.
        params?.width = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(27f) * 2
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        rootView.findView(R.id.iv_close)?.setOnClickListener {
            dismiss()
        }
        rootView.findView(R.id.rl_action)?.setOnClickListener {
            actionCallback?.invoke()
        }
        rootView.findView(R.id.action2)?.setOnClickListener {
            action2Callback?.invoke()
        }
        rootView.findView(R.id.tv_endAction)?.setOnClickListener {
            endActionCallback?.invoke()
        }
    }

    /**
     * Each setter looks its view up again and uses a safe cast, so a missing id or a view of
     * another type is skipped without an error.
     */
    fun setCenterImageResource(resId: Int) {
        (rootView.findView(R.id.iv_center_image) as? ImageView)?.setImageResource(resId)
    }

    fun setCenterImage(bitmap: Bitmap) {
        (rootView.findView(R.id.iv_center_image) as? ImageView)?.setImageBitmap(bitmap)
    }

    fun setDescription(description: String) {
        (rootView.findView(R.id.tv_description) as? TextView)?.setText(description)
    }

    fun setActionText(actionText: String) {
        (rootView.findView(R.id.tv_action) as? TextView)?.setText(actionText)
    }

    fun setAction2Text(actionText: String) {
        (rootView.findView(R.id.action2) as? TextView)?.setVisibility(View.VISIBLE)
        (rootView.findView(R.id.action2) as? TextView)?.setText(actionText)
    }

    fun setActionDrawableResource(resId: Int) {
        (rootView.findView(R.id.iv_action_drawable) as? ImageView)?.setVisibility(View.VISIBLE)
        (rootView.findView(R.id.iv_action_drawable) as? ImageView)?.setImageResource(resId)
    }

    fun bindCloseAction() {
        // Outside taps no longer cancel the dialog, and the close icon runs actionCallback instead
        // of dismissing, so that callback has to close the dialog itself.
        setCanceledOnTouchOutside(false)
        rootView.findView(R.id.iv_close)?.setOnClickListener {
            actionCallback?.invoke()
        }
    }

    fun setActionDownText(description: String) {
        rootView.findView(R.id.tv_action_down)?.setVisibility(View.VISIBLE)
        (rootView.findView(R.id.tv_action_down) as? TextView)?.setText(description)
    }
}

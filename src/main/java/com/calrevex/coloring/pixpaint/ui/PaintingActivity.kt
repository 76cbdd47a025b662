/*
 * Runs one coloring-by-number screen: it opens the picture file named in the intent, hands it to a
 * PaintSurfaceView that draws and reports progress, and drives the bottom palette, tool buttons,
 * background music and ads around it. Control starts in loadPicture, which creates the paint view
 * and the palette adapter. The view's listener callbacks (onPaintedAll, onSelectionChanged,
 * onFinishAll) then pick the current color group, refresh the palette and show the completion
 * buttons. A transparent libGDX surface layered on top plays tap effects; a tap shows it and
 * onReady hides it again. Shared preferences hold tool counts, the sound choice and per-picture
 * durations, and selectedIndex is the 1-based group shared by the palette, the paint view and the
 * effect controller.
 */
package com.calrevex.coloring.pixpaint.ui

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.crashlytics.android.Crashlytics
import com.debug.log.DebugLogger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.backgroundSound
import com.calrevex.coloring.pixpaint.isVip2
import com.calrevex.coloring.pixpaint.opengl.TapEffectController
import com.calrevex.coloring.pixpaint.opengl.GlAppHost
import com.calrevex.coloring.pixpaint.opengl.PaintResultListener
import com.calrevex.coloring.pixpaint.opengl.PaintViewListener
import com.calrevex.coloring.pixpaint.opengl.ReadyCallback
import com.calrevex.coloring.pixpaint.opengl.TapListener
import com.calrevex.coloring.pixpaint.opengl.PaintSurfaceView
import com.calrevex.coloring.pixpaint.paintLocationCount
import com.calrevex.coloring.pixpaint.paintRegionCount
import com.calrevex.coloring.pixpaint.showTool
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics
import com.calrevex.coloring.pixpaint.data.AppConfigManager
import com.calrevex.coloring.pixpaint.data.WorkStorage
import com.calrevex.coloring.pixpaint.ui.widget.ColorProgress
import com.calrevex.coloring.pixpaint.ui.widget.CommonDialog
import com.calrevex.coloring.pixpaint.utils.findView
import com.calrevex.coloring.pixpaint.video.AdCallback
import com.calrevex.coloring.pixpaint.video.VideoAds

/**
 * Implements ReadyCallback so the TapEffectController created in initGlView can call back into
 * onReady, which hides the GL surface.
 */
class PaintingActivity : AppCompatActivity(), ReadyCallback {

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there;
	 * it carries only the middle-ad timer and is cleared in onDestroy.
	 */
	private val handler = Handler()
	/**
	 * Posted once from onCreate, so at most one middle-ad prompt appears per activity instance.
	 */
	private val timeoutRunnable = Runnable { showMiddleAd() }

	private var colorAdapter: PaintingActivity.ColorAdapter? = null
	private var picPath: String? = null
	private var fileName: String? = null
	/**
	 * Set once completion has been handled, either by finishPainting or when a picture loads
	 * already complete, so zoom-out and time logging never repeat.
	 */
	private var finished = false
	/**
	 * Region-fill mode flag; togglePaintRegion flips it, and prefsListener forces it off when the
	 * region count drops to zero.
	 */
	private var paintRegionOn = false
	private var mediaPlayer: MediaPlayer? = null
	var soundDialog: Dialog? = null
		private set
	private lateinit var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener
	/**
	 * Stays 0 until onPaintedAll runs, so onPause skips saving and onDestroy skips adding a
	 * duration for a picture that never finished loading.
	 */
	var startTime: Long = 0
	/**
	 * Holds the load start time, then onPaintedAll overwrites it with the elapsed load time in
	 * milliseconds.
	 */
	var loadStartTime: Long = 0
	// OpenGL 成员变量
	private var glHost: GlAppHost? = null
	/**
	 * The SurfaceView returned by glHost, stacked over the container; it stays null if GL setup
	 * failed, and showGlView and onReady then return early.
	 */
	private var glView: View? = null
	private var tapEffect: TapEffectController? = null

	private var paintController: PaintSurfaceView? = null
	/**
	 * Group numbers start at 1 because palette position p shows colorSet entry p + 1.
	 */
	private var selectedIndex: Int = 1
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// 五分钟后弹出插播广告提示
		handler.postDelayed(timeoutRunnable, (60 * 5) * 1000L)

		setContentView(R.layout.activity_painting)

		// 加载横幅广告
		findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())

		// The banner is only made visible in onAdLoaded, so a failed load leaves its layout
		// visibility unchanged.
		val adView = findViewById<AdView>(R.id.adView)
		adView.adListener = object : AdListener() {
			override fun onAdLoaded() {
				super.onAdLoaded()
				findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
			}
		}
		// Kept in a field so the same instance stays strongly reachable while registered and can
		// be unregistered in onDestroy.
		prefsListener =
			SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
				if (key == "paintRegionCount") {
					if (PixPaintSharedPreference.paintRegionCount > 0) {
						findViewById<AppCompatTextView>(R.id.tv_paint_region_count).visibility =
							View.VISIBLE
						findViewById<AppCompatTextView>(R.id.tv_paint_region_count).text =
							PixPaintSharedPreference.paintRegionCount.toString()
					} else {
						// When the region count reaches zero, region mode is switched off in the
						// paint view, the flag, the badge and the icon together.
						paintController?.setPaintRegionOpen(false)
						findViewById<AppCompatTextView>(R.id.tv_paint_region_count).visibility =
							View.GONE
						paintRegionOn = false
						findViewById<ImageView>(R.id.iv_paint_region).setImageResource(R.drawable.ic_paint_region_normal)
					}
				}
				if (key == "paintLocationCount") {
					if (PixPaintSharedPreference.paintLocationCount > 0) {
						findViewById<AppCompatTextView>(R.id.tv_location_region_count).visibility =
							View.VISIBLE
						findViewById<AppCompatTextView>(R.id.tv_location_region_count).text =
							PixPaintSharedPreference.paintLocationCount.toString()
					} else {
						findViewById<AppCompatTextView>(R.id.tv_location_region_count).visibility =
							View.GONE
					}
				}
			}
		PixPaintSharedPreference.preferences.registerOnSharedPreferenceChangeListener(prefsListener)

		// The key comes from launch; a missing or nonexistent file calls finish(), which does not
		// return, so the rest of onCreate still runs.
		picPath = intent.getStringExtra(getPicUrlKey())
		if (FileUtils.isFileExists(picPath)) {
			// loadPicture sets fileName synchronously before initGlView runs, so
			// TapEffectController receives the picture's file name; on the missing-file path it
			// receives null.
			loadPicture(picPath!!)
		} else {
			finish()
		}
		initGlView()


		findViewById<ImageView>(R.id.back).setOnClickListener {
			onBackPressed()
		}

		// Both this button and finish_all save the work and open the share screen.
		findViewById<ImageView>(R.id.color_done).setOnClickListener {
			sharePainting()
		}

		findViewById<ImageView>(R.id.finish_all).setOnClickListener {
			sharePainting()
		}

		// Acts when the finger lifts and always returns true, so the whole gesture is consumed;
		// showTool is persisted so the next screen restores this state.
		findViewById<ImageView>(R.id.iv_show_tool).setOnTouchListener { _, event ->
			if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_UP) {
				findViewById<ImageView>(R.id.iv_show_tool).visibility = View.INVISIBLE
				findViewById<RelativeLayout>(R.id.rl_tool).visibility = View.VISIBLE
				findViewById<RelativeLayout>(R.id.rl_show_tool).visibility = View.GONE
				PixPaintSharedPreference.showTool = true
				AppAnalytics.logToggleToolBar("on")
			}
			true
		}

		findViewById<ImageView>(R.id.iv_hide_tool).setOnClickListener {
			findViewById<ImageView>(R.id.iv_show_tool).visibility = View.VISIBLE
			findViewById<RelativeLayout>(R.id.rl_tool).visibility = View.GONE
			findViewById<RelativeLayout>(R.id.rl_show_tool).visibility = View.VISIBLE
			PixPaintSharedPreference.showTool = false
			AppAnalytics.logToggleToolBar("off")
		}

		findViewById<ImageView>(R.id.iv_paint_region).setOnClickListener {
			togglePaintRegion()
		}
		findViewById<ImageView>(R.id.iv_paint_sound).setOnClickListener {
			showSoundDialog()
		}
		findViewById<ImageView>(R.id.iv_locate_region).setOnClickListener {
			// With chances left the button calls resetPaint; with none it offers the reward
			// dialog.
			if (PixPaintSharedPreference.paintLocationCount > 0) {
				// use locate chance
				paintController?.resetPaint()
			} else {
				showLocationRegionDialog()
			}
		}
		// A non-empty backgroundSound means music is on; its value is one of the three sound keys
		// that playSound maps to a track.
		if (!PixPaintSharedPreference.backgroundSound.isNullOrEmpty()) {
			playSound(PixPaintSharedPreference.backgroundSound)
			findViewById<ImageView>(R.id.iv_paint_sound).setImageResource(R.drawable.ic_paint_tool_sound_on)
		} else {
			findViewById<ImageView>(R.id.iv_paint_sound).setImageResource(R.drawable.ic_paint_tool_sound_off)
		}
		// Restores the toolbar state saved by the show and hide handlers above, using the same
		// three visibility settings.
		if (PixPaintSharedPreference.showTool) {
			findViewById<ImageView>(R.id.iv_show_tool).visibility = View.INVISIBLE
			findViewById<RelativeLayout>(R.id.rl_tool).visibility = View.VISIBLE
			findViewById<RelativeLayout>(R.id.rl_show_tool).visibility = View.GONE
		} else {
			findViewById<ImageView>(R.id.iv_show_tool).visibility = View.VISIBLE
			findViewById<RelativeLayout>(R.id.rl_tool).visibility = View.GONE
			findViewById<RelativeLayout>(R.id.rl_show_tool).visibility = View.VISIBLE
		}
		// The initial badges follow the same rules prefsListener applies on later changes.
		if (PixPaintSharedPreference.paintRegionCount > 0) {
			findViewById<AppCompatTextView>(R.id.tv_paint_region_count).visibility =
				View.VISIBLE
			findViewById<AppCompatTextView>(R.id.tv_paint_region_count).text =
				PixPaintSharedPreference.paintRegionCount.toString()
		} else {
			findViewById<AppCompatTextView>(R.id.tv_paint_region_count).visibility =
				View.GONE
		}
		if (PixPaintSharedPreference.paintLocationCount > 0) {
			findViewById<AppCompatTextView>(R.id.tv_location_region_count).visibility =
				View.VISIBLE
			findViewById<AppCompatTextView>(R.id.tv_location_region_count).text =
				PixPaintSharedPreference.paintLocationCount.toString()
		} else {
			findViewById<AppCompatTextView>(R.id.tv_location_region_count).visibility =
				View.GONE
		}
		// 拦截底部面板的触摸事件
		findViewById<LinearLayout>(R.id.rl_root).setOnTouchListener(TouchBlocker)
		// Requested on every onCreate, so each new painting screen may show the start ad.
		showStartPaintingAd()
	}

	/**
	 * Builds the GL host, the effect controller and the transparent surface over the painting. Any
	 * throwable is recorded and both host and controller are nulled, so the screen works without
	 * tap effects, because their callers use safe calls.
	 */
	private fun initGlView() {

		// 已创建过则恢复
		if (glHost != null) {
			// Gdx.app.postRunnable runs the reload on the libGDX render thread, where the GL
			// context lives.
			glHost?.resume()
			// 在 GL 线程重新加载特效
			Gdx.app.postRunnable(Runnable { tapEffect?.loadEffects() })
			return
		}

		try {
			// GL 配置
			val glCfg = AndroidApplicationConfiguration().apply {
				// 8-bit alpha is needed for the transparent surface format set below; depth is 16
				// bits and there is no stencil buffer.
				r = 8; g = 8; b = 8; a = 8; depth = 16; stencil = 0
			}

			glHost = GlAppHost()
			tapEffect = TapEffectController(this, fileName)
			tapEffect!!.setListener(this)

			// setZOrderOnTop places the surface above the window, and the transparent format lets
			// the painting show through wherever no effect is drawn.
			glView = glHost!!.initialize(tapEffect!!, glCfg)
			(glView as SurfaceView).let { sv ->
				sv.holder.setFormat(PixelFormat.TRANSPARENT)
				sv.setZOrderOnTop(true)
			}

			val lp = FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
			findViewById<FrameLayout>(R.id.container).addView(glView, lp)
			// Hides the fresh surface at once; it is shown again only when a tap arrives.
			onReady()
		} catch (th: Throwable) {
			// Crashlytics records the failure as a non-fatal exception.
			Crashlytics.logException(th)
			glHost = null
			tapEffect = null
		}
	}

	/**
	 * Reward dialog for locate chances: watching a video adds addChanceCount chances (remote
	 * config value, default 5) and the second action opens the VIP screen.
	 */
	fun showLocationRegionDialog() {
		var addChanceCount = AppConfigManager.getConfig().ui_params_config?.watchVideoAddLocationChance ?:5
		val dialog = CommonDialog(this).apply {
			setCenterImageResource(R.drawable.ic_loaction_image)
			setActionDrawableResource(R.drawable.ic_watch_video)
			setDescription(getString(R.string.ran_out_free_chance))
			setActionText(getString(R.string.watch_a_video))
			setActionDownText(String.format(getString(R.string.add_three_chance), addChanceCount))
		}
		dialog.actionCallback = {
			VideoAds.showAd(true, object : AdCallback {
				override fun onShowFailed() {
					dialog.dismiss()
					ToastUtils.showShort("try again")
				}

				override fun onClosed() {
					dialog.dismiss()
				}

				override fun onLoadFailed() {
				}

				override fun onRewarded(type: String) {
					PixPaintSharedPreference.paintLocationCount += addChanceCount
					AppAnalytics.logStartWatchVideo("rewardTimeForLocation", type)
				}
			})
		}
		dialog.setAction2Text(getString(R.string.get_vip))
		dialog.action2Callback = {
			GetVipActivity.start(this)
		}
		dialog.show()
	}

	/**
	 * Turning region mode off always works; turning it on needs isVip2 or a positive
	 * paintRegionCount, otherwise a reward dialog opens. For example, a non-VIP user with 0
	 * chances gets the dialog, and after a reward of the default 5 the next tap turns the mode on.
	 */
	fun togglePaintRegion() {
		if (paintRegionOn) {
			findViewById<ImageView>(R.id.iv_paint_region).setImageResource(R.drawable.ic_paint_region_normal)
			paintRegionOn = false
			paintController?.setPaintRegionOpen(false)
		} else {
			if (PixPaintSharedPreference.isVip2 || PixPaintSharedPreference.paintRegionCount > 0) {
				findViewById<ImageView>(R.id.iv_paint_region).setImageResource(R.drawable.ic_paint_region_selected)
				paintRegionOn = true
				paintController?.setPaintRegionOpen(true)
			} else {
				var addChanceCount = AppConfigManager.getConfig().ui_params_config?.watchVideoAddPaintRegionChance
					?:5
				val dialog = CommonDialog(this).apply {
					setCenterImageResource(R.drawable.ic_paint_region_big)
					setActionDrawableResource(R.drawable.ic_watch_video)
					setDescription(getString(R.string.ran_out_free_chance))
					setActionText(getString(R.string.watch_a_video))
					setActionDownText(String.format(getString(R.string.add_three_chance), addChanceCount))
				}
				dialog.actionCallback = {
					VideoAds.showAd(true, object : AdCallback {
						override fun onShowFailed() {
							dialog.dismiss()
							ToastUtils.showShort(getString(R.string.video_is_not_available))
						}

						override fun onClosed() {
							dialog.dismiss()
						}

						override fun onLoadFailed() {
						}

						override fun onRewarded(type: String) {
							// Adds the configured count to the stored chances; the button must be
							// tapped again to turn the mode on.
							PixPaintSharedPreference.paintRegionCount += addChanceCount
							AppAnalytics.logStartWatchVideo("rewardTimeForColorBucket", type)
						}
					})
				}
				dialog.setAction2Text(getString(R.string.get_vip))
				dialog.action2Callback = {
					GetVipActivity.start(this)
				}
				dialog.show()
			}
		}
	}

	/**
	 * Reuses one Dialog but inflates a fresh view on each call and installs it with
	 * setContentView. The local refresh() syncs the check marks and the toolbar sound icon with
	 * backgroundSound: one check shows when the value matches a key and none when it is empty.
	 */
	fun showSoundDialog() {
		if (null == soundDialog) {
			soundDialog = Dialog(this)
		}
		var dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sound_setting, null)

		fun refresh() {
			dialogView.findView(R.id.iv_nature_check)?.visibility = View.GONE
			dialogView.findView(R.id.iv_peaceful_check)?.visibility = View.GONE
			dialogView.findView(R.id.iv_rock_check)?.visibility = View.GONE
			if (!PixPaintSharedPreference.backgroundSound.isNullOrEmpty()) {
				findViewById<ImageView>(R.id.iv_paint_sound).setImageResource(R.drawable.ic_paint_tool_sound_on)
			} else {
				findViewById<ImageView>(R.id.iv_paint_sound).setImageResource(R.drawable.ic_paint_tool_sound_off)
			}
			when (PixPaintSharedPreference.backgroundSound) {
				getPeacefulSoundKey() -> {
					dialogView.findView(R.id.iv_peaceful_check)?.visibility = View.VISIBLE
				}

				getNatureSoundKey() -> {
					dialogView.findView(R.id.iv_nature_check)?.visibility = View.VISIBLE
				}

				getRockSoundKey() -> {
					dialogView.findView(R.id.iv_rock_check)?.visibility = View.VISIBLE
				}
			}
		}

		refresh()
		(dialogView.findView(R.id.switch_sound) as SwitchCompat).isChecked = !PixPaintSharedPreference.backgroundSound.isNullOrEmpty()
		(dialogView.findView(R.id.switch_sound) as SwitchCompat).setOnCheckedChangeListener { buttonView, isChecked ->
			if (PixPaintSharedPreference.backgroundSound.isNullOrEmpty() && isChecked) {
				PixPaintSharedPreference.backgroundSound = getPeacefulSoundKey()
				playSound(getPeacefulSoundKey())
				(dialogView.findView(R.id.switch_sound) as SwitchCompat).isChecked = !PixPaintSharedPreference.backgroundSound.isNullOrEmpty()
				refresh()
				AppAnalytics.logUseMusic("on")
			}
			if (!isChecked) {
				AppAnalytics.logUseMusic("off")
				PixPaintSharedPreference.backgroundSound = ""
				playSound("")
				refresh()
			}
		}
		// Tapping the entry already selected does nothing, so its track is not restarted;
		// otherwise the key is stored, its track starts and the switch is turned on.
		dialogView.findView(R.id.rl_peaceful)?.setOnClickListener {
			if (PixPaintSharedPreference.backgroundSound != getPeacefulSoundKey()) {
				PixPaintSharedPreference.backgroundSound = getPeacefulSoundKey()
				playSound(getPeacefulSoundKey())
				(dialogView.findView(R.id.switch_sound) as SwitchCompat).isChecked = !PixPaintSharedPreference.backgroundSound.isNullOrEmpty()
				refresh()
			}
		}
		dialogView.findView(R.id.rl_nature)?.setOnClickListener {
			if (PixPaintSharedPreference.backgroundSound != getNatureSoundKey()) {
				PixPaintSharedPreference.backgroundSound = getNatureSoundKey()
				playSound(getNatureSoundKey())
				(dialogView.findView(R.id.switch_sound) as SwitchCompat).isChecked = !PixPaintSharedPreference.backgroundSound.isNullOrEmpty()
				refresh()
			}
		}
		dialogView.findView(R.id.rl_rock)?.setOnClickListener {
			if (PixPaintSharedPreference.backgroundSound != getRockSoundKey()) {
				PixPaintSharedPreference.backgroundSound = getRockSoundKey()
				playSound(getRockSoundKey())
				(dialogView.findView(R.id.switch_sound) as SwitchCompat).isChecked = !PixPaintSharedPreference.backgroundSound.isNullOrEmpty()
				refresh()
			}
		}
		dialogView.findView(R.id.iv_close)?.setOnClickListener {
			soundDialog?.dismiss()
		}
		soundDialog?.setContentView(dialogView)
		soundDialog?.window?.apply {
			setGravity(Gravity.CENTER)
			attributes?.let {
				// Leaves 27 dp on each side; for example a 1080 px wide screen at density 3 gives
				// 1080 − 81 × 2 = 918 px.
				it.width = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(27f) * 2
			}
			setBackgroundDrawableResource(android.R.color.transparent)
		}

		soundDialog?.show()
	}

	/**
	 * Always stops and releases the current player first, so at most one track plays; a null or
	 * empty key leaves silence. Each known key maps to one raw resource, and looping keeps it
	 * playing until it is changed or paused.
	 */
	fun playSound(soundKey: String?) {
		try {
			// stop and release can throw when the player is in an unsuitable state, and such
			// errors are ignored here so switching tracks continues.
			mediaPlayer?.stop()
			mediaPlayer?.release()
		} catch (e: Exception) {
		}
		if (soundKey.isNullOrEmpty()) {

		} else {
			if (soundKey == SOUND_PEACEFUL) {
				mediaPlayer = MediaPlayer.create(this, R.raw.lovely_piano_song)
			} else if (soundKey == SOUND_NATURE) {
				mediaPlayer = MediaPlayer.create(this, R.raw.romantic_inspiration)
			} else if (soundKey == SOUND_ROCK) {
				mediaPlayer = MediaPlayer.create(this, R.raw.ukulele_song)
			}
			mediaPlayer?.isLooping = true
			mediaPlayer?.start()
		}
	}

	/**
	 * Resumes ads, restarts any existing music player and resumes the paint view.
	 */
	override fun onResume() {
		VideoAds.resumeAds()
		super.onResume()
		try {
			mediaPlayer?.start()
		} catch (e: Exception) {
		}
		paintController?.onResume()
	}

	/**
	 * Saves the timelapse trace and, once the picture has loaded, asks paintAll(true, true) for
	 * bitmaps and stores the work and progress images under fileName. The request is made before
	 * paintController.onPause.
	 */
	override fun onPause() {
		VideoAds.pauseAds()
		super.onPause()
		saveTimelapseTrace()
		if (startTime > 0) {
			paintController?.paintAll(true, true, PaintResultListener { progressBitmap, workBitmap ->
				workBitmap?.let { WorkStorage.getInstance().saveWork(it, fileName) }
				progressBitmap?.let { WorkStorage.getInstance().saveProgress(it, fileName) }
			})
		}

		paintController?.onPause()
		try {
			mediaPlayer?.pause()
		} catch (e: Exception) {
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// A matching result from ShareActivity closes this screen as well.
		if (requestCode == ShareActivity.requestCode && resultCode == ShareActivity.resultCode) {
			finish()
		}
	}

	override fun onBackPressed() {
		super.onBackPressed()

		showQuitAd()

	}

	/**
	 * Releases the music player, adds this session's time to the stored per-picture duration,
	 * unregisters the preference listener, detaches and destroys the GL surface and host, and
	 * cancels the pending middle-ad timer.
	 */
	override fun onDestroy() {
		super.onDestroy()
		try {
			mediaPlayer?.release()
		} catch (e: Exception) {
		}
		// 图片尚未加载完成时不记录时长
		if (startTime > 0) {
			fileName?.let {
				PixPaintSharedPreference.addPictureDuration(it, System.currentTimeMillis() - startTime)
			}
		}
		PixPaintSharedPreference.preferences.unregisterOnSharedPreferenceChangeListener(prefsListener)
		glView?.let {
			findViewById<FrameLayout>(R.id.container).removeView(it)
		}
		glView = null

		tapEffect = null

		// 销毁 GL 宿主
		glHost?.destroy()
		glHost = null
		handler.removeCallbacksAndMessages(null)
	}

	companion object {
		/**
		 * The extra shared by launch and onCreate; its value is a file path that onCreate checks
		 * with FileUtils.isFileExists.
		 */
		private val EXTRA_PIC_URL = "picUrl"
		fun getPicUrlKey() = EXTRA_PIC_URL
		/**
		 * These keys are what backgroundSound stores and what playSound and the sound dialog
		 * compare against.
		 */
		private const val SOUND_PEACEFUL = "peaceful"
		fun getPeacefulSoundKey() = SOUND_PEACEFUL
		private const val SOUND_NATURE = "nature"
		fun getNatureSoundKey() = SOUND_NATURE
		private const val SOUND_ROCK = "rock"
		fun getRockSoundKey() = SOUND_ROCK

		fun launch(context: Activity, picUrl: String) {
			val intent = Intent()
			intent.putExtra(getPicUrlKey(), picUrl)
			intent.setClass(context, PaintingActivity::class.java)
			context.startActivity(intent)
		}
	}


	/**
	 * Stateless, so one object serves every attach; it is set on rl_root so touches on the bottom
	 * panel do not reach the views beneath.
	 */
	private object TouchBlocker : View.OnTouchListener {
		override fun onTouch(v: View, event: MotionEvent): Boolean {
			// 一直返回 true，表示主动消费掉事件
			return true
		}
	}

	/**
	 * A missing cached config passes null as the ad setting.
	 */
	private fun showStartPaintingAd() {
		VideoAds.showVideoAd(AppConfigManager.getCachedConfig()?.video_config?.ad_startPainting, "startPainting")
	}

	/**
	 * Runs from the five-minute timer and shows the prompt only if an ad is already ready. Tapping
	 * the action starts the video and dismisses the prompt at once; a reward is only logged and
	 * grants no chances.
	 */
	private fun showMiddleAd() {
		DebugLogger.log("timeout show ad: ${VideoAds.hasReadyAd(false)}")
		if (VideoAds.hasReadyAd(false)) {
			val dialog = CommonDialog(this).apply {
				setCenterImageResource(R.drawable.ic_image_ad)
				setDescription(getString(R.string.time_to_ad))
				setActionText(getString(R.string.watch_a_video))
			}
			dialog.actionCallback = {
				VideoAds.showAd(true, object : AdCallback {
					override fun onShowFailed() {
						dialog.dismiss()
						ToastUtils.showShort(getString(R.string.video_is_not_available))
					}

					override fun onClosed() {
						dialog.dismiss()
					}

					override fun onLoadFailed() {
						dialog.dismiss()
					}

					override fun onRewarded(type: String) {
						AppAnalytics.logStartWatchVideo("paintingAd", type)
					}
				})
				dialog.dismiss()
			}
			dialog.setAction2Text(getString(R.string.get_vip))
			dialog.action2Callback = {
				GetVipActivity.start(this)
			}
			dialog.bindCloseAction()
			dialog.show()
		}
	}

	private fun showQuitAd() {
		VideoAds.showVideoAd(AppConfigManager.getCachedConfig()?.video_config?.ad_quitPainting, "quitPainting")
	}

	/**
	 * fileName, taken from the path's file name, is the key for saved work, progress, duration and
	 * timelapse data. The paint view is built in a posted runnable, so it exists only after
	 * onCreate returns; until then the adapter reports 0 items.
	 */
	fun loadPicture(path: String) {
		loadStartTime = System.currentTimeMillis()
		findViewById<RelativeLayout>(R.id.loading_background).postDelayed({
			findViewById<RelativeLayout>(R.id.loading_background).visibility = View.VISIBLE
		}, 500)
		fileName = FileUtils.getFileName(path)
		Handler(Looper.getMainLooper()).post {
			paintController = PaintSurfaceView(this, path, object : PaintViewListener {
				override fun onSelectionChanged() {
					// After a selection changes, the palette moves to the nearest unfinished group
					// once the current one is complete; for example, if group 3 completes and
					// group 2 is unfinished, selectedIndex becomes 2.
					findViewById<LinearLayout>(R.id.rootView).post { // 面板刷新
						if (paintController != null) {
							if (!paintController!!.isComplete) {
								var nextGroup = findNextGroup(selectedIndex)
								if (nextGroup != selectedIndex) {
									selectedIndex = nextGroup
									selectGroup(selectedIndex)
								}
							}
						}
						colorAdapter?.notifyDataSetChanged()
						// On completion the done button is swapped for finish_all and
						// finishPainting runs, which acts only the first time.
						if (paintController!!.isComplete) {
							findViewById<ImageView>(R.id.color_done).visibility = View.GONE
							findViewById<ImageView>(R.id.finish_all).visibility = View.VISIBLE
							finishPainting()
							AppAnalytics.logFinishOneColor()
						} else {
							findViewById<ImageView>(R.id.color_done).visibility = View.VISIBLE
							findViewById<ImageView>(R.id.finish_all).visibility = View.GONE
						}
					}
				}

				override fun onPaintedAll() {
					loadStartTime = System.currentTimeMillis() - loadStartTime
					// The loading background only appears after 500 ms, so a faster load hides the
					// panel at once. A slower one keeps it until about 1500 ms have passed. For
					// example, an elapsed time of 800 waits 700 more; an elapsed time of 2000
					// hides it at once.
					if (loadStartTime >= 500) {
						findViewById<LinearLayout>(R.id.loading).postDelayed({
							findViewById<LinearLayout>(R.id.loading).visibility = View.GONE
						}, maxOf(0L, 500 * 3L - loadStartTime))

					} else {
						findViewById<LinearLayout>(R.id.loading).visibility = View.GONE
					}

					if (paintController != null) {

						if (!paintController!!.isComplete) {
							// 选择第一个未完成的颜色
							var selectedGroup = 1
							while (true) {
								if (paintController!!.isGroupComplete(selectedGroup) && selectedGroup <= paintController!!.colorSet.size) {
									selectedGroup++
									continue
								}
								selectedIndex = selectedGroup
								break
							}
						}
						// On a complete picture the loop is skipped and selectedIndex keeps its
						// current value.
						selectGroup(selectedIndex, true)
					}

					colorAdapter?.notifyDataSetChanged()
					// Slides the bottom panel up from 110 dp below its place to 0.
					findViewById<LinearLayout>(R.id.rootView).post {
						ObjectAnimator.ofFloat(
							findViewById<LinearLayout>(R.id.rl_root),
							"translationY",
							SizeUtils.dp2px(110f).toFloat(),
							0f
						).apply {
							interpolator = LinearInterpolator()
							start()
						}
						if (paintController != null) {
							// Three end states: fully painted hides both buttons, complete shows
							// finish_all and sets finished so finishPainting will not run again,
							// otherwise the done button shows.
							if (paintController!!.isAllPainted) {
								findViewById<ImageView>(R.id.color_done).visibility = View.GONE
								findViewById<ImageView>(R.id.finish_all).visibility = View.GONE
							} else if (paintController!!.isComplete) {
								findViewById<ImageView>(R.id.color_done).visibility = View.GONE
								findViewById<ImageView>(R.id.finish_all).visibility = View.VISIBLE
								finished = true
							} else {
								findViewById<ImageView>(R.id.color_done).visibility = View.VISIBLE
								findViewById<ImageView>(R.id.finish_all).visibility = View.GONE
							}
						}
					}
					// From here startTime is non-zero, which enables saving in onPause and
					// duration tracking in onDestroy.
					startTime = System.currentTimeMillis()
				}

				override fun onReset() {

				}

				override fun onReadyState(ready: Boolean?) {
					// Runs the visibility change on the UI thread, since views may only be touched
					// there.
					runOnUiThread {
						if (ready == true) {
							findViewById<RelativeLayout>(R.id.rl_navigation).visibility = View.VISIBLE
						} else {
							findViewById<RelativeLayout>(R.id.rl_navigation).visibility = View.GONE
						}
					}
				}

				override fun onRegionTouched(rect: RectF?) {

				}

				override fun onFinishAll() {
					runOnUiThread {
						sharePainting()
					}
				}
			}, object : TapListener {
				// Shows the GL surface before emitting the effect at the tap point; onReady later
				// hides it again.
				override fun onTap(p: TapEffectController.Point2) {
					runOnUiThread {
						showGlView()
						tapEffect?.emit(p)
					}
				}
			})
			// Added after initGlView has added the GL surface, but setZOrderOnTop keeps that
			// surface drawn above the painting.
			findViewById<FrameLayout>(R.id.container).addView(paintController)
		}
		colorAdapter = ColorAdapter()
		findViewById<RecyclerView>(R.id.color_rv).adapter = colorAdapter
		findViewById<RecyclerView>(R.id.color_rv).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
	}

	/**
	 * Keeps the current group if it is unfinished. Otherwise it searches outward by growing
	 * distance, checking left before right: left must stay above 0 and right at most colorSet.size
	 * − 1. For example, with size 6 and groups 1, 2, 3, 4 and 5 all complete from 4, it checks 3,
	 * 5, 2, 1 and then returns 4.
	 */
	private fun findNextGroup(selectedIndex: Int): Int {
		// 直接命中，直接返回
		if (!(paintController!!.isGroupComplete(selectedIndex))) {
			return selectedIndex
		}

		// 可选的最大序号
		val maxLeft = ((paintController!!.colorSet.size) - 1)

		// 向左和向右按步数递增范围查找
		var step = 1
		while (true) {
			val right = selectedIndex + step
			// 两侧都越界，返回原来的
			if (right > maxLeft && selectedIndex - step <= 0) {
				return selectedIndex
			}

			// 先向左找
			val left = selectedIndex - step
			if (left > 0) {
				if (!(paintController!!.isGroupComplete(left))) {
					return left
				}
			}

			// 再向右找
			if (right <= maxLeft) {
				if (!(paintController!!.isGroupComplete(right))) {
					return right
				}
			}
			step++
		}
	}

	/**
	 * The finished flag makes zoom-out and time logging happen once per screen.
	 */
	private fun finishPainting() {
		if (!finished) {
			finished = true
			// 恢复视图
			paintController?.zoomOut()
			recordPaintTime()
		}
	}

	/**
	 * Adds this session's elapsed time to the stored duration for logging only; the stored value
	 * is updated in onDestroy. For example, a total of 90,000 logs 90,000 / 30 + 1 = 3001 with
	 * integer division.
	 */
	fun recordPaintTime() {
		val elapsed = System.currentTimeMillis() - startTime
		var savedTime = PixPaintSharedPreference.getPictureDuration(fileName!!) + elapsed
		AppAnalytics.logFinishPictureTime((savedTime / (30)) + 1)
	}

	/**
	 * paintAll(false, true) supplies the bitmaps; only the work image is saved before the trace is
	 * stored and ShareActivity opens for a result, which can close this screen through
	 * onActivityResult.
	 */
	private fun sharePainting() {
		// 保存作品后进入分享页
		paintController?.paintAll(false, true, PaintResultListener { progressBitmap, workBitmap ->
			workBitmap?.let { WorkStorage.getInstance().saveWork(it, fileName) }

			saveTimelapseTrace()
			ShareActivity.startForResult(this@PaintingActivity, fileName!!, picPath!!)
		})
	}

	/**
	 * Writes the trace as JSON under fileName only when it is non-empty, so an empty trace never
	 * overwrites a saved one.
	 */
	fun saveTimelapseTrace() {
		var gson = Gson()
		var timelapseTrace = paintController?.timelapseTrace
		if (timelapseTrace != null && !timelapseTrace.isEmpty()) {
			var json = gson.toJson(paintController?.timelapseTrace)
			PixPaintSharedPreference.putString2(fileName!!, json)
		}
	}

	/**
	 * first selects setFirstSelectedGroup instead of setSelectedGroup; the palette scrolls to
	 * colorIndex − 1 because palette positions are group numbers minus one, and the effect
	 * controller is told the group.
	 */
	private fun selectGroup(colorIndex: Int, first: Boolean = false) {
		if (first) {
			paintController?.setFirstSelectedGroup(colorIndex)
		} else {
			paintController?.setSelectedGroup(colorIndex)
		}
		findViewById<RecyclerView>(R.id.color_rv).scrollToPosition(colorIndex - 1)
		tapEffect?.setGroup(colorIndex)
	}

	fun showGlView() {
		val v = glView ?: return
		if (Looper.myLooper() == Looper.getMainLooper()) {
			v.visibility = View.VISIBLE
		}
		v.visibility = View.VISIBLE
	}

	/**
	 * Returns if the surface is already gone; otherwise it hides the surface at once when called
	 * on the main thread and also posts a hide that rechecks glView, because onDestroy may null it
	 * first.
	 */
	override fun onReady() {
		val v = glView ?: return
		if (v.visibility == View.GONE) {
			return
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			v.visibility = View.GONE
		}
		v.post {
			if (glView == null || (glView!!.visibility == View.GONE)) {
				return@post
			}
			glView!!.visibility = View.GONE
		}
	}

	/**
	 * Shows one item per color group and skips colorSet's first entry; for example, a colorSet of
	 * size 4 gives 3 items for groups 1 to 3.
	 */
	inner class ColorAdapter : RecyclerView.Adapter<ColorViewHolder>() {

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
			val view = LayoutInflater.from(parent.context)
				.inflate(R.layout.item_color, parent, false)
			return ColorViewHolder(view)
		}

		override fun getItemCount(): Int {
			var colorCount = paintController?.colorSet?.size ?: 0
			return if (colorCount != 0) (colorCount - 1) else 0
		}

		override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
			val colorSet = paintController?.colorSet ?: return
			val colorValue: Int = colorSet.toTypedArray()[position + 1]

			// Uses the group's own RGB at alpha 66 of 255 as the progress track.
			holder.progressBar.setTrackColor(
				Color.argb(
					66,
					Color.red(colorValue),
					Color.green(colorValue),
					Color.blue(colorValue)
				)
			)
			holder.progressBar.setPercent(paintController?.getGroupValue(colorValue) ?: 0)

			holder.progressBar.visibility =
				if (selectedIndex == position + 1) View.VISIBLE else View.INVISIBLE

			val drawable = holder.colorView.background as GradientDrawable
			drawable.setColor(colorValue)
			holder.colorView.background = drawable

			// done is null when there is no paint view, and then both the done icon and the number
			// stay hidden.
			val done = paintController?.isGroupComplete(position + 1)
			holder.doneIcon.visibility = if (done == true) View.VISIBLE else View.GONE
			holder.numberText.visibility = if (done == false) View.VISIBLE else View.GONE
			holder.numberText.text = (position + 1).toString()

			// Set number color based on background color brightness
			val textColor = if (isDarkColor(colorValue)) Color.WHITE else Color.BLACK
			holder.numberText.setTextColor(textColor)

			// Selecting a color refreshes every item, so only the new selection shows its progress
			// bar, then zooms the painting in.
			holder.itemView.setOnClickListener {
				selectedIndex = position + 1
				selectGroup(position + 1)
				notifyDataSetChanged()
				paintController?.zoomIn()
			}
		}

		/**
		 * Perceived brightness 0.299R + 0.587G + 0.114B below 192 counts as dark and gets white
		 * text. For example, red (255, 0, 0) gives 76.2 and white text, while yellow (255, 255, 0)
		 * gives 225.9 and black text.
		 */
		fun isDarkColor(color: Int): Boolean {
			val red = Color.red(color)
			val green = Color.green(color)
			val blue = Color.blue(color)
			val brightness = (0.299 * red + 0.587 * green + 0.114 * blue)
			return brightness < 192
		}
	}

	/**
	 * Looks up the four child views once per item view so binding does not search the layout
	 * again.
	 */
	class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val progressBar: ColorProgress = itemView.findView(R.id.progressBar) as ColorProgress
		val colorView: ImageView = itemView.findView(R.id.color) as ImageView
		val doneIcon: ImageView = itemView.findView(R.id.color_done) as ImageView
		val numberText: AppCompatTextView = itemView.findView(R.id.color_number) as AppCompatTextView
	}
}

/*
 * Replays the user's coloured picture and turns it into an MP4 that can be saved to DCIM or passed
 * to another app's share flow. onCreate reads the image id and file path from the intent, restores
 * the painted points from preferences and starts the replay. Every share button goes through
 * shareToPackage, which checks storage permission, encodes the video once through exportVideo and
 * then calls finishSaveOrShare. A share to an installed app can unlock a picture as a daily
 * reward, limited by a count kept in preferences. The reward dialog appears when that picture's
 * download completes or on the next onStart.
 */
package com.calrevex.coloring.pixpaint.ui

import VideoHandle.EpEditor
import VideoHandle.OnEditorListener
import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.os.Environment.DIRECTORY_DCIM
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics
import com.calrevex.coloring.pixpaint.data.AppConfigManager
import com.calrevex.coloring.pixpaint.data.ConfigRepository
import com.calrevex.coloring.pixpaint.data.PictureRepository
import com.calrevex.coloring.pixpaint.data.WorkStorage
import com.calrevex.coloring.pixpaint.getSocialShareCountPerDay2
import com.calrevex.coloring.pixpaint.getShareTime2
import com.calrevex.coloring.pixpaint.model.Vector2DInt
import com.calrevex.coloring.pixpaint.setShareTime
import com.calrevex.coloring.pixpaint.setSocialShareCountPerDay
import com.calrevex.coloring.pixpaint.ui.widget.CommonDialog
import com.calrevex.coloring.pixpaint.ui.widget.InterceptRelativeLayout
import com.calrevex.coloring.pixpaint.utils.ShareUtils
import com.calrevex.coloring.pixpaint.utils.Utils
import com.calrevex.coloring.pixpaint.video.VideoAds
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_share.*
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import pub.devrel.easypermissions.EasyPermissions

class ShareActivity : AppCompatActivity() {

    /**
     * Kept so onDestroy can cancel an export that is still running; each new export replaces the
     * previous reference.
     */
    private var saveDisposable: Disposable? = null
    private var downloadDisposable: Disposable? = null
    private var imageId: String? = null
    /**
     * Never null once loadPaintingData has run; an empty list stands in when nothing was saved.
     */
    private var paintingPoints: ArrayList<Vector2DInt>? = null
    private var fileUrl: String? = null
    /**
     * Pending-reward flag, set by a rewarded share and cleared by showRewardDialog once the dialog
     * is shown, so each reward is shown once. It is separate from the shouldShowShareReward()
     * function, which checks the daily limit.
     */
    private var shouldShowShareReward: Boolean = false
    /**
     * Set true in the encoder's success callback and false on failure; while true, shareToPackage
     * reuses videoGeneratedFile instead of encoding again.
     */
    private var videoReady = false
    /**
     * Image URL of the unlocked reward picture; its file name is the key for the local copy.
     */
    private var shareRewardUrl: String? = ""
    private var shareDialog: CommonDialog? = null

    companion object {
        private const val imageIdExtraKey = "imageID"
        private const val fileUrlExtraKey = "fileUrl"
        private const val shareRequestCode = 100
        private const val shareResultCode = 101

        val imageIdKey get() = imageIdExtraKey
        val fileUrlKey get() = fileUrlExtraKey
        val requestCode get() = shareRequestCode
        val resultCode get() = shareResultCode

        /**
         * Callers match requestCode in onActivityResult; this activity sets resultCode only when
         * the reward dialog's action is tapped.
         */
        fun startForResult(context: Activity, imageID: String, fileUrl: String) {
            val intent = Intent()
            intent.putExtra(imageIdKey, imageID)
            intent.putExtra(fileUrlKey, fileUrl)
            intent.setClass(context, ShareActivity::class.java)
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Assigned in onCreate before any button can use it; every export writes to the same path, so
     * each one overwrites the last.
     */
    lateinit var videoGeneratedFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        imageId = intent.getStringExtra(imageIdKey)
        fileUrl = intent.getStringExtra(fileUrlKey)
        // Resolves to the external storage root followed by /PixPaint/temp.mp4.
        val videoPath = Environment.getExternalStorageDirectory().path + File.separator + "PixPaint" + File.separator + "temp.mp4"
        videoGeneratedFile = File(videoPath)

        val pixpaintTag = findViewById<AppCompatTextView>(R.id.tv_pixpaint_tag)

        // Parsed as HTML so the string resource can carry markup.
        pixpaintTag.text = Html.fromHtml(resources.getString(R.string.tap_pixpaint))
        pixpaintTag.setOnClickListener {
            //复制文本到剪切板
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.primaryClip = ClipData.newPlainText("pixel_caption", "#PixPaint")
            Toast.makeText(this,getString(R.string.copy_to_clipboard),Toast.LENGTH_SHORT).show()
        }
        findViewById<ImageView>(R.id.home).setOnClickListener {
            // The ad setting comes from the cached config and may be null when no config is
            // cached.
            VideoAds.showVideoAd(AppConfigManager.getCachedConfig()?.video_config?.ad_returnHome, "returnHome")
            MainActivity.start(this)
        }
        findViewById<ImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.player).setOnClickListener {
            // Resetting first makes the replay start from the beginning rather than resume.
            imageViewPainting.resetProgress()
            imageViewPainting.startAnimation()
        }
        findViewById<ImageView>(R.id.iv_instagram).setOnClickListener {
            shareToPackage("com.instagram.android")
        }
        findViewById<ImageView>(R.id.iv_facebook).setOnClickListener {
            shareToPackage("com.facebook.katana")
        }
        findViewById<ImageView>(R.id.iv_download).setOnClickListener {
            // An empty package name is fine here: with saveToGallery true, finishSaveOrShare takes
            // the gallery branch and ignores the package.
            shareToPackage("", true)
        }
        findViewById<ImageView>(R.id.iv_more).setOnClickListener {
            shareToPackage(ShareUtils.anyPackage)
        }
        loadPaintingData()
    }

    /**
     * onStart also runs when the user comes back from another app's share screen, so the tips
     * reflect the new count and a pending reward dialog appears.
     */
    override fun onStart() {
        super.onStart()
        updateShareTipsVisibility()
        showRewardDialog()
    }

    override fun onResume() {
        VideoAds.resumeAds()
        super.onResume()
    }

    override fun onPause() {
        VideoAds.pauseAds()
        super.onPause()
    }

    fun showRewardDialog() {
        if (!shouldShowShareReward||shareRewardUrl.isNullOrEmpty()) {
            return
        }
        // Stops a second dialog from stacking on one that is already open.
        if (shareDialog != null && shareDialog!!.isShowing) {
            return
        }
        shareDialog = CommonDialog(this)
        val fileName = FileUtils.getFileName(shareRewardUrl)
        // While the reward file is not yet on disk, decoding fails and this returns before the
        // flag is cleared, so a later call can try again.
        val rewardBitmap = BitmapFactory.decodeFile(PictureRepository.getPictureFilePath(fileName)) ?: return
        // A 150dp square; passing false turns off filtering, which keeps hard pixel edges.
        val scaledRewardBitmap = Bitmap.createScaledBitmap(rewardBitmap, SizeUtils.dp2px(150f), SizeUtils.dp2px(150f), false)
        shareDialog?.setCenterImage(scaledRewardBitmap)
        shareDialog?.setDescription(getString(R.string.share_succeed_description))
        shareDialog?.setActionText(getString(R.string.start_coloring))
        shareDialog?.actionCallback = {
            scaledRewardBitmap?.let { bitmap ->
                shareRewardUrl?.let {
                    // The result is set before finish so the caller receives resultCode, and then
                    // the reward picture opens for colouring.
                    setResult(resultCode)
                    finish()
                    PaintingActivity.launch(this, PictureRepository.getPictureFilePath(fileName))
                }
            }

        }
        shareDialog?.show()
        shouldShowShareReward = false

    }

    private fun loadPaintingData() {
        // Points are stored as JSON under imageId; Gson returns null for a missing string, which
        // is replaced below.
        val jsonString = PixPaintSharedPreference.getString2(imageId!!)
        val gson = Gson()
        paintingPoints = gson.fromJson(jsonString, object : TypeToken<ArrayList<Vector2DInt>>() {}.type)
        if (paintingPoints == null) {
            paintingPoints = ArrayList()
        }

        var stream: FileInputStream? = null
        // An IOException here is only logged.
        try {
            stream = FileInputStream(fileUrl)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val originImg = BitmapFactory.decodeStream(stream)
        stream?.close()
        imageViewPainting.loadOrigin(originImg, paintingPoints!!, imageId!!)
        imageViewPainting.startAnimation()
    }

    fun updateShareTipsVisibility() {
        val rlShareTips = findViewById<RelativeLayout>(R.id.rl_share_tips)

        // The tips banner stays visible while today's reward limit has not been reached.
        rlShareTips.visibility = if (shouldShowShareReward()) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * The limit comes from config and defaults to 1. On the same day with limit 3, a count of 2
     * returns true and a count of 3 returns false. On the first call of a new day it writes the
     * current time and a zero count, so it returns true whenever the limit is above 0.
     */
    fun shouldShowShareReward(): Boolean {
        val isSameDay = Utils.isToday(PixPaintSharedPreference.getShareTime2())
        if (isSameDay) {
            val incomeShareCount = PixPaintSharedPreference.getSocialShareCountPerDay2()
            val maxShareCount = AppConfigManager.getConfig().ui_params_config?.socialSharedRewardPerDay ?: 1
            if (maxShareCount > incomeShareCount) {
                return true
            }
        } else {
            val now = Utils.getTime()
            PixPaintSharedPreference.setShareTime(now)
            PixPaintSharedPreference.setSocialShareCountPerDay(0)
            val maxShareCount = AppConfigManager.getConfig().ui_params_config?.socialSharedRewardPerDay ?: 1
            if (maxShareCount > 0) {
                return true
            }
        }
        return false
    }

    fun shareToPackage(packageName: String, saveToGallery: Boolean = false) {
        // Only write permission is checked, but the request asks for read and write under code 11.
        // This method does not retry the share after the request.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (!videoReady) {
                // The error consumer hides the progress overlay itself; on success,
                // finishSaveOrShare hides it.
                saveDisposable = exportVideo().subscribe(Consumer<Boolean> { finishSaveOrShare(saveToGallery, packageName) },
                        Consumer<Throwable> {
                            val rlProgress = findViewById<InterceptRelativeLayout>(R.id.rl_progress)
                            rlProgress.visibility = View.GONE
                            Toast.makeText(this, getString(R.string.generate_video_failed),Toast.LENGTH_SHORT).show()
                        })
            } else {
                finishSaveOrShare(saveToGallery, packageName)
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_request_for_storage), 11, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun finishSaveOrShare(saveToGallery: Boolean, packageName: String) {
        if (saveToGallery) {
            FileUtils.createOrExistsDir(Environment.getExternalStoragePublicDirectory(DIRECTORY_DCIM).absolutePath)
            // The name is the current millis plus "pixpaint" plus imageId with ".png" replaced by
            // ".mp4". For example, imageId "cat.png" at millis 12345 gives 12345pixpaintcat.mp4.
            val destMp4 = Environment.getExternalStoragePublicDirectory(DIRECTORY_DCIM).absolutePath + File.separator + System.currentTimeMillis() + "pixpaint" + imageId?.replace(".png", ".mp4")
            val destFile = File(destMp4)
            FileUtils.copyFile(videoGeneratedFile, destFile)
            Toast.makeText(this, getString(R.string.save_toast),Toast.LENGTH_SHORT).show()
            AppAnalytics.logShare("download")
        } else {
            AppAnalytics.logShare(packageName)
            ShareUtils.shareVideo(this, "", videoGeneratedFile, packageName, "")
            val availablePicture = PictureRepository.findAvailablePicture()
            // A reward needs three things: today's limit not reached, the target app installed and
            // a locked picture available. The picture is unlocked at once, before its image is
            // downloaded.
            if (shouldShowShareReward() && Utils.isAppInstalled(this, packageName) && availablePicture != null) {
                shareRewardUrl = availablePicture?.imageURL
                PixPaintSharedPreference.addUnlockedItem(availablePicture?.metaId)
                shouldShowShareReward = true
                val fileName = FileUtils.getFileName(shareRewardUrl)
                val destPath = PictureRepository.getPictureFilePath(fileName)
                // If the file already exists nothing is downloaded, and the pending flag makes the
                // dialog appear on the next onStart.
                if (!FileUtils.isFileExists(destPath)) {
                    downloadDisposable = ConfigRepository.downloadImage(shareRewardUrl, destPath)
                            .subscribe(Consumer<String> { showRewardDialog() }, Consumer<Throwable> { })

                }
            }
            // The count rises on every share that is not a gallery save, rewarded or not;
            // shouldShowShareReward compares it with the limit.
            PixPaintSharedPreference.run {
                setSocialShareCountPerDay(getSocialShareCountPerDay2() + 1)
            }
        }
        val rlProgress = findViewById<InterceptRelativeLayout>(R.id.rl_progress)
        rlProgress.visibility = View.GONE
    }

    fun exportVideo(): Observable<Boolean> {
        // Posted to the view's queue so the overlay is changed on the main thread.
        findViewById<InterceptRelativeLayout>(R.id.rl_progress).post {
            val rlProgress = findViewById<InterceptRelativeLayout>(R.id.rl_progress)
            rlProgress.visibility = View.VISIBLE
        }
        // Encoding waits until buildColorCache emits. The frames are then prepared in the
        // timelapse dir and the old temp video is deleted before encoding on the io scheduler.
        return imageViewPainting.buildColorCache()
                .flatMap { Observable.create<Boolean>(ObservableOnSubscribe<Boolean> { emitter ->
                    WorkStorage.getInstance().prepareShare(imageId, this)
                    val dir = WorkStorage.getInstance().getTimelapseDir("shareTempDir")
                    FileUtils.createOrExistsDir(Environment.getExternalStorageDirectory().absolutePath + File.separator + "PixPaint")
                    FileUtils.deleteFile(videoGeneratedFile)
                    // 使用底层的mpeg4编码器，通过文件序列生成视频，注意这里添加了–q:v参数
                    EpEditor.execCmd("-f image2 -start_number 0 -i " + dir + "/" + imageId + "_%09d.png -vf scale=640:640:flags=neighbor -vcodec mpeg4 -q:v 1 " + videoGeneratedFile.absolutePath, 10L,object:OnEditorListener {
                        override fun onSuccess() {
                            // Only onNext is sent; the subscriber's consumer then runs
                            // finishSaveOrShare on the main thread.
                            emitter.onNext(true)
                            videoReady=true
                        }

                        override fun onFailure() {
                            emitter.onError(Throwable("ffmpeg failed"))
                            // Cleared so the next tap encodes again instead of reusing a broken
                            // file.
                            videoReady=false
                        }

                        override fun onProgress(progress: Float) {

                        }

                    })
                }) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops export or download callbacks from touching views after the activity is
        // gone.
        if (saveDisposable?.isDisposed == false)
            saveDisposable?.dispose()
        if (downloadDisposable?.isDisposed==false)
            downloadDisposable?.dispose()
    }

}

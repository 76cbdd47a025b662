/*
 * Plays back a recorded colouring as a timelapse by copying each traced pixel from the finished
 * bitmap into a blank progress bitmap, which is drawn over a faded greyscale copy of the picture.
 * loadOrigin must run before layout, because onSizeChanged scales the greyscale image it loads and
 * onDraw needs that scaled copy. startAnimation advances the trace on a timer, and resetProgress
 * stops the timers and blanks the overlay. buildColorCache replays the same trace off the main
 * thread and saves the frames to storage.
 */
package com.calrevex.coloring.pixpaint.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.calrevex.coloring.pixpaint.data.PictureRepository
import com.calrevex.coloring.pixpaint.data.WorkStorage
import com.calrevex.coloring.pixpaint.model.Vector2DInt
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class PixTimelaspeAnimation : View {
    val FRAME_COUNT = 200


    var originBitmap: Bitmap? = null
    var progressBitmap: Bitmap? = null
    var disposable: Disposable? = null
    var timeDisposable: Disposable? = null

    var mImageWidth: Int = 0
    var mImageHeight: Int = 0
    val originTrace = ArrayList<Vector2DInt>()

    lateinit var greyImage: Bitmap
    lateinit var scaleGreyImage: Bitmap

    val paint = Paint()
    /**
     * Pixels copied per timer tick and per saved frame, and loadOrigin never sets it below 1.
     */
    var stepSize = 1

    var imageId: String = ""

    init {
        paint.isFilterBitmap = false
    }

    constructor(context: Context?) : super(context) {
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }

    fun loadOrigin(bitmap: Bitmap, list: ArrayList<Vector2DInt>, imageId: String) {
        originBitmap = bitmap
        greyImage = BitmapFactory.decodeFile(PictureRepository.toGreyscaleUrl(PictureRepository.getPictureFilePath(imageId)))
        this.imageId = imageId
        progressBitmap = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888
        )
        originTrace.addAll(list)
        // With 1000 trace points this is 1000 / 200 = 5; with 150 points it is 0, which is raised
        // to 1 so playback still moves.
        stepSize = list.size / FRAME_COUNT
        if (stepSize == 0) {
            stepSize = 1
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        progressBitmap?.let {
            // The bitmap is scaled up every frame with filtering off, so each image pixel shows as
            // a sharp block.
            val target = Bitmap.createScaledBitmap(it, mImageWidth, mImageHeight, false)
            // The greyscale image is drawn at alpha 153 of 255, about 60%, under the fully opaque
            // progress.
            paint.alpha = 153
            canvas?.drawBitmap(scaleGreyImage, 0f, 0f, paint)
            paint.alpha = 255
            canvas?.drawBitmap(target, 0f, 0f, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mImageWidth = w
        mImageHeight = h

        scaleGreyImage = Bitmap.createScaledBitmap(greyImage, mImageWidth, mImageHeight, false)
    }

    fun startAnimation() {
        var traceIndex = 0
        // Observable.interval emits on RxJava's computation scheduler, so pixels are written off
        // the main thread and invalidate is posted back to it. With 1000 points and a step of 5,
        // the trace finishes after 200 ticks of 20ms, about 4 seconds.
        timeDisposable = Observable.interval(20, TimeUnit.MILLISECONDS).subscribe {
            if (traceIndex < originTrace.size) {
                for (i in traceIndex until traceIndex + stepSize) {
                    // The last chunk can run past the end when the size isn't a multiple of
                    // stepSize.
                    if (i < originTrace.size) {
                        progressBitmap?.setPixel(
                            originTrace[i].x,
                            originTrace[i].y,
                            originBitmap!!.getPixel(
                                originTrace[i].x,
                                originTrace[i].y
                            )
                        )
                    }
                }
                post {
                    invalidate()
                }
            } else {
                if (timeDisposable != null && !timeDisposable!!.isDisposed) {
                    timeDisposable?.dispose()
                }
            }
            traceIndex += stepSize
        }
    }

    fun resetProgress() {
        if (disposable != null && !disposable!!.isDisposed) {
            disposable?.dispose()
        }
        if (timeDisposable != null && !timeDisposable!!.isDisposed) {
            timeDisposable?.dispose()
        }

        // A new empty bitmap replaces the old one, so the next playback starts from a blank
        // overlay.
        progressBitmap = Bitmap.createBitmap(
            originBitmap!!.width,
            originBitmap!!.height,
            Bitmap.Config.ARGB_8888
        )
    }

    fun buildColorCache(): Observable<Boolean> {
        // Runs on the io scheduler and emits true once all frames have been written.
        return Observable.create<Boolean> {
            val paint = Paint()
            paint.color = Color.WHITE
            val bitmap = Bitmap.createBitmap(
                greyImage.width,
                greyImage.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // A white base with the grey image at alpha 153 on top gives the same faded backdrop
            // the view draws, flattened into an opaque frame.
            canvas.drawRect(Rect(0, 0, bitmap.width, bitmap.height), paint)
            val paint2 = Paint()
            paint2.alpha = 153
            canvas.drawBitmap(
                greyImage, Rect(0, 0, bitmap.width, bitmap.height), Rect(
                    0, 0, bitmap.width,
                    bitmap.height
                ), paint2
            )
            // Old frames for this image are removed first, and then the blank backdrop is saved as
            // the first frame.
            WorkStorage.getInstance().deleteTimelapse(imageId)
            WorkStorage.getInstance().saveTimelapseFrame(bitmap, imageId)
            originTrace.forEachIndexed() { index, vector2DInt ->
                bitmap?.setPixel(
                    vector2DInt.x,
                    vector2DInt.y,
                    originBitmap!!.getPixel(
                        vector2DInt.x,
                        vector2DInt.y
                    )
                )
                // Index 0 counts too. With 1000 points and stepSize 5, frames are saved at 0, 5 …
                // 995 and at the last point 999, which is 201 frames plus the base frame.
                if (index % stepSize == 0 || index == originTrace.size - 1) {
                    WorkStorage.getInstance().saveTimelapseFrame(bitmap, imageId)
                }
            }
            it.onNext(true)
        }.subscribeOn(Schedulers.io())
    }
}

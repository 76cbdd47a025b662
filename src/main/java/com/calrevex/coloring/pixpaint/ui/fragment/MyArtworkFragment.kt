/*
 * Shows the user's saved works from WorkStorage in a two-column grid and opens a bottom action
 * dialog when a cell is tapped. The adapter is built in onViewCreated and reloaded from
 * WorkStorage in onResume, so works saved or removed in other screens appear when the fragment
 * returns. Each cell loads its thumbnail from WorkStorage by file name and scales it to the
 * thumbnail size. The dialog's continue, restart and delete actions clear or rewrite stored
 * progress and preferences for one picture and may launch PaintingActivity. When the list is
 * empty, a button asks the host activity to switch to the library tab.
 */
package com.calrevex.coloring.pixpaint.ui.fragment

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calrevex.coloring.pixpaint.PixPaintApplication
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.data.PictureRepository
import com.calrevex.coloring.pixpaint.data.WorkStorage
import com.calrevex.coloring.pixpaint.ui.MainActivity
import com.calrevex.coloring.pixpaint.ui.PaintingActivity
import com.calrevex.coloring.pixpaint.ui.TabSelectListener
import com.calrevex.coloring.pixpaint.utils.findView
import kotlinx.android.synthetic.main.fragment_picture_category.*
import java.io.File

class MyArtworkFragment : Fragment() {

    /**
     * Created on the first tap and then reused; each showActionDialog call replaces its content.
     */
    private var dialog: Dialog? = null
    /**
     * Assigned in setupAdapter; onResume depends on onViewCreated having run first, which the
     * fragment lifecycle guarantees.
     */
    private lateinit var adapter: BaseQuickAdapter<File, BaseViewHolder>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_picture_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapter()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the file list each time the fragment becomes visible again, so the grid matches
        // storage.
        adapter.setNewData(WorkStorage.getInstance().getFiles())
    }

    fun setupAdapter() {
        val resources = activity?.resources
        // The thumbnail edge in pixels; it falls back to 120dp when the fragment has no activity.
        val size = if (resources != null) {
            resources.getDimensionPixelSize(R.dimen.pic_size)
        } else {
            SizeUtils.dp2px(120f)
        }
        adapter = object : BaseQuickAdapter<File, BaseViewHolder>(R.layout.rv_item_picture) {

            override fun convert(holder: BaseViewHolder?, item: File?) {
                if (holder != null) {
                    holder.setVisible(R.id.iv_new, false)
                    holder.setVisible(R.id.iv_video_ad, false)
                    holder.itemView.setTag(item)
                    // The saved work is looked up by the file's name; when no bitmap comes back,
                    // the image view is not set.
                    var bitmap = WorkStorage.getInstance().loadWork(FileUtils.getFileName(item))
                    // Scales to a square without filtering: with size 300, a 600×400 work becomes
                    // 300×300, stretched.
                    bitmap = bitmap?.let { Bitmap.createScaledBitmap(it, size, size, false) }
                    if (bitmap != null) {
                        holder.setImageBitmap(R.id.simpleDraweeView_picture, bitmap)
                    }
                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // The file name is passed on as the picture id for every dialog
                            // action.
                            if (item != null) {
                                // Show action dialog
                                showActionDialog(item.getName())
                            }
                        }
                    })
                }
            }
        }
        // Shown by the adapter when the list is empty; the click handler casts the activity, so
        // the host must implement TabSelectListener.
        val emptyView = View.inflate(activity, R.layout.fragment_my_artwork_empty_view, null)
        adapter.setEmptyView(emptyView)
        val tvStartColoring = adapter.emptyView.findView(R.id.tv_start_coloring)
        if (tvStartColoring != null) {
            tvStartColoring.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    (activity as TabSelectListener).onTabSelected(MainActivity.getLibraryTabIndex())
                }
            })
        }

        // rv_pictures exists only once the view is inflated, which is why this runs from
        // onViewCreated.
        rv_pictures.setAdapter(adapter)
        // Two columns, matching the odd/even rule in GridSpacingDecoration.
        rv_pictures.setLayoutManager(
            GridLayoutManager(
                activity,
                2,
                GridLayoutManager.VERTICAL,
                false
            )
        )
        rv_pictures.addItemDecoration(
            GridSpacingDecoration(
                this.resources.getDimensionPixelSize(
                    R.dimen.picture_category_padding
                )
            )
        )
        adapter.bindToRecyclerView(rv_pictures)

        // The initial load; onResume loads the list again right after.
        adapter.setNewData(WorkStorage.getInstance().getFiles())
    }

    /**
     * Inflates a fresh layout on each call and wires four buttons, all of which dismiss the
     * dialog.
     */
    fun showActionDialog(imageId: String) {
        if (dialog == null) {
            dialog = Dialog(activity)
        }
        val inflater = LayoutInflater.from(activity)
        val rootView = inflater.inflate(R.layout.dialog_my_artwork_action, null)
        val tvContinue = rootView.findView(R.id.tv_continue)
        val tvRestart = rootView.findView(R.id.tv_restart)
        val tvDelete = rootView.findView(R.id.tv_delete)
        val tvCancel = rootView.findView(R.id.tv_cancel)
        if (tvContinue != null) {
            tvContinue.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (imageId != null) {
                        // Opens the painting screen only when the picture file exists; otherwise
                        // the tap just closes the dialog.
                        val file = PictureRepository.getPictureFilePath(imageId)
                        if (FileUtils.isFileExists(file)) {
                            PaintingActivity.launch(activity as Activity, file)
                        }
                    }
                    dialog?.dismiss()
                }
            })
        }
        if (tvRestart != null) {
            tvRestart.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Restart wipes progress, timelapse, duration and the stored string for this
                    // id.
                    WorkStorage.getInstance().deleteProgress(imageId)
                    WorkStorage.getInstance().deleteTimelapse(imageId)
                    PixPaintSharedPreference.putString2(imageId, "")
                    PixPaintSharedPreference.resetPictureDuration(imageId)
                    // Then it overwrites the saved work with the greyscale picture, so the cell's
                    // thumbnail shows the uncoloured image.
                    var bitmap = BitmapFactory.decodeFile(
                        PictureRepository.toGreyscaleUrl(
                            PictureRepository.getPictureFilePath(
                                imageId
                            )
                        )
                    )
                    WorkStorage.getInstance().saveWork(bitmap, imageId)
                    if (imageId != null) {
                        val file = PictureRepository.getPictureFilePath(imageId)
                        if (FileUtils.isFileExists(file)) {
                            PaintingActivity.launch(activity as Activity, file)
                        }
                    }
                    // Rebinds the visible cells so their thumbnails are reloaded from storage.
                    adapter.notifyDataSetChanged()
                    dialog?.dismiss()
                }
            })
        }
        if (tvDelete != null) {
            tvDelete.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Delete removes the timelapse, the work, the duration and the stored string,
                    // plus a directory named after the id in the app's files directory.
                    WorkStorage.getInstance().deleteTimelapse(imageId)
                    WorkStorage.getInstance().deleteWork(imageId)
                    PixPaintSharedPreference.resetPictureDuration(imageId)
                    PixPaintSharedPreference.putString2(imageId, "")
                    val filesDir = PixPaintApplication.appContext.filesDir
                    FileUtils.deleteDir(filesDir.getAbsolutePath() + File.separator + imageId)
                    // Only rebinds the cells; the adapter's file list itself is re-read from
                    // WorkStorage in setupAdapter and onResume.
                    adapter.notifyDataSetChanged()
                    dialog?.dismiss()
                }
            })
        }
        if (tvCancel != null) {
            tvCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    dialog?.dismiss()
                }
            })
        }
        // The reused dialog takes the newly inflated layout, so earlier listeners are dropped.
        dialog?.setContentView(rootView)
        val window = dialog?.getWindow()
        window?.setGravity(Gravity.BOTTOM)
        if (window != null && window.attributes != null) {
            // Leaves 10dp on each side: on a 1080px-wide screen at density 3 the width is 1080 −
            // 60 = 1020 px.
            window.attributes.width =
                ScreenUtils.getScreenWidth() - SizeUtils.dp2px(10f) * 2
        }
        // A transparent window background lets the layout's own background show.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(): MyArtworkFragment {
            return MyArtworkFragment()
        }
    }

}

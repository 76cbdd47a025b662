/*
 * Shows one category's pictures from PictureRepository in a two-column grid and opens a tapped
 * picture in PaintingActivity, depending on VIP status, whether the picture is free and whether it
 * has been unlocked. newInstance stores the category in the arguments, and onCreate reads it back
 * and registers a preference listener that reloads the list whenever "picturesConfig" changes.
 * initRecyclerView builds the adapter. Its convert picks a thumbnail from saved work, then a
 * greyscale file, then a download. A picture only gets its real click handler once one of these is
 * shown. onResume redraws the cell last opened, and onDestroy unregisters the listener.
 */
package com.calrevex.coloring.pixpaint.ui.fragment

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.crashlytics.android.Crashlytics
import com.calrevex.coloring.pixpaint.PixPaintApplication
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.ViewIds
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics
import com.calrevex.coloring.pixpaint.data.ConfigRepository
import com.calrevex.coloring.pixpaint.data.PictureRepository
import com.calrevex.coloring.pixpaint.data.WorkStorage
import com.calrevex.coloring.pixpaint.getInstalledTime2
import com.calrevex.coloring.pixpaint.model.DataPicture
import com.calrevex.coloring.pixpaint.ui.GetVipActivity
import com.calrevex.coloring.pixpaint.ui.PaintingActivity
import com.calrevex.coloring.pixpaint.ui.widget.CommonDialog
import com.calrevex.coloring.pixpaint.video.AdCallback
import com.calrevex.coloring.pixpaint.video.VideoAds
import java.io.File

class PictureCategoryFragment : android.support.v4.app.Fragment() {
    companion object {
        /**
         * The category travels in the arguments Bundle under "category", which Android restores
         * when it recreates the fragment; onCreate reads it back with the same key.
         */
        fun newInstance(category: String): PictureCategoryFragment {
            val fragment = PictureCategoryFragment()
            val args = Bundle()
            args.putString("category", category)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Key into PictureRepository.getPictureMap(). The value "New" also turns on date sorting and
     * hides the per-item new badge.
     */
    private var category: String? = null
    private var adapter: BaseQuickAdapter<DataPicture, BaseViewHolder>?= null
    /**
     * Set from adapter.data.indexOf after a launch, so it can be -1 when the item is not in the
     * list; starts at 0.
     */
    private var clickedPosition = 0
    /**
     * Backing list for the first setNewData. The preference listener hands the adapter a fresh
     * list instead of refilling this one.
     */
    private val pictures = ArrayList<DataPicture>()
    /**
     * Kept in a field so the same instance can be unregistered in onDestroy; SharedPreferences
     * does not hold its listeners strongly, so this field also keeps it alive.
     */
    private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            category = arguments?.getString("category")
        }

        // Called for every preference change; only the "picturesConfig" key rebuilds the list from
        // the repository map and re-sorts it for "New".
        preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
            if (key == "picturesConfig") {
                val pictureList = ArrayList<DataPicture>()
                PictureRepository.getPictureMap()[category]?.forEach {
                    pictureList.add(it)
                }
                if (category.equals("New")) {
                    sortPicturesByDate(pictureList)
                }
                adapter?.setNewData(pictureList)
            }
        }

        PixPaintSharedPreference.preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    fun sortPicturesByDate(arrayList: ArrayList<DataPicture>) {
        // Threshold is the install time plus 86,400,000, which is one day if the install time is
        // in milliseconds; pictures added after it count as newer than the install.
        val newThreshold = PixPaintSharedPreference.getInstalledTime2() + 1000 * 60 * 60 * 24
        // sortWith is stable, so pictures the comparator ties keep their repository order.
        arrayList.sortWith(DateComparator(newThreshold))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?  = inflater.inflate(R.layout.fragment_picture_category, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Redraws only the last opened cell on return from painting, so its thumbnail picks up the
        // saved work through convert.
        adapter?.notifyItemChanged(clickedPosition)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistered in onDestroy rather than onDestroyView, so a config change between the two
        // still reaches the existing adapter.
        PixPaintSharedPreference.preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }

    fun initRecyclerView() {
        val categoryPadding = resources.getDimensionPixelSize(R.dimen.picture_category_padding)
        // Subtracts the six category paddings that SpacingItemDecoration adds per row (2 left + 2
        // left + 2 right), halves the rest and removes two picture paddings. Example: width 1080,
        // padding 10, picture padding 5 gives (1080 - 60) / 2 - 10 = 500.
        val cellSize = (ScreenUtils.getScreenWidth() - categoryPadding*6) / 2 - resources.getDimensionPixelSize(R.dimen.picture_padding)*2
        adapter = object : BaseQuickAdapter<DataPicture, BaseViewHolder>(R.layout.rv_item_picture) {
            override fun convert(helper: BaseViewHolder?, item: DataPicture?) {
                helper?.let {
                    // Recycled holders would keep the previous item's listener, so each bind first
                    // resets it to a toast; bindItemClick replaces it once an image is available.
                    helper.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            Toast.makeText(activity, getString(R.string.picture_not_initial_now), Toast.LENGTH_SHORT).show()
                        }
                    })
                    helper.setVisible(R.id.iv_new,item?.isNew == true && !category.equals("New"))
                    // Lock badge only for non-VIP users on a picture whose isFree is false and
                    // that has not been unlocked. When item is null the middle test is false and
                    // the badge stays hidden.
                    helper.setVisible(R.id.iv_video_ad,(!PixPaintSharedPreference.isVip && item?.isFree == false) && !PixPaintSharedPreference.isUnlocked(item.metaId))
                    val imageView: ImageView = helper.getView(R.id.simpleDraweeView_picture)
                    val layoutParams = imageView.layoutParams
                    layoutParams.width = cellSize
                    layoutParams.height = cellSize
                    imageView.layoutParams = layoutParams
                    val fileUrl = PixPaintApplication.appContext.filesDir.path + File.separator + "pictures" + File.separator + FileUtils.getFileName(item?.imageURL)
                    val greyfileUrl = PictureRepository.toGreyscaleUrl(fileUrl)
                    // The URL tag lets the asynchronous download callback check whether this
                    // holder has since been rebound to another picture.
                    helper.itemView.tag = item?.imageURL
                    val bitmap = WorkStorage.getInstance().loadWork(FileUtils.getFileName(item?.imageURL));
                    val greybitmap = BitmapFactory.decodeFile(greyfileUrl)
                    // Saved work wins over the greyscale file, so pictures the user has painted
                    // show their progress.
                    if (bitmap != null) {
                        helper.setImageBitmap(R.id.simpleDraweeView_picture, Bitmap.createScaledBitmap(bitmap, cellSize, cellSize, false))
                        bindItemClick(helper.itemView, fileUrl, item!!)
                    } else if (File(greyfileUrl).exists() && greybitmap != null) {
                        helper.setImageBitmap(R.id.simpleDraweeView_picture, Bitmap.createScaledBitmap(greybitmap, cellSize, cellSize, false))
                        bindItemClick(helper.itemView, fileUrl, item!!)
                    } else {
                        // Clears the image so a recycled holder does not show the previous picture
                        // while the download runs.
                        helper.setImageBitmap(R.id.simpleDraweeView_picture,null)
                        // On error only a log entry is written; the holder keeps its toast
                        // listener until a later bind succeeds.
                        ConfigRepository.downloadImage(item?.imageURL, fileUrl)
                                .subscribe(
                                        { t ->
                                            // Only bind if the holder still shows the downloaded picture
                                            if (t == helper.itemView.tag) {
                                                val bitmap = BitmapFactory.decodeFile(greyfileUrl)
                                                helper.setImageBitmap(R.id.simpleDraweeView_picture,Bitmap.createScaledBitmap(bitmap, cellSize, cellSize, false))
                                                bindItemClick(helper.itemView, fileUrl, item!!)
                                            }
                                        },
                                        { e ->
                                            Crashlytics.log(e.message)
                                        })
                    }
                }
            }
        }
        val recyclerView = view?.findViewById<RecyclerView>(ViewIds.IdConstants.rv_pictures)
        recyclerView?.adapter = adapter
        view?.findViewById<RecyclerView>(ViewIds.IdConstants.rv_pictures)?.layoutManager = GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false)
        view?.findViewById<RecyclerView>(ViewIds.IdConstants.rv_pictures)?.addItemDecoration(SpacingItemDecoration(categoryPadding))
        // Cleared first so calling initRecyclerView again does not duplicate entries.
        pictures.clear()
        PictureRepository.getPictureMap()[category]?.forEach {
            pictures.add(it)
        }
        if (category.equals("New")) {
            sortPicturesByDate(pictures)
        }
        // Binds the adapter to the RecyclerView before its data is set.
        adapter?.bindToRecyclerView(view?.findViewById(ViewIds.IdConstants.rv_pictures))
        adapter?.setNewData(pictures)
    }

    fun bindItemClick(itemView: View, fileUrl: String, item: DataPicture) {
        // Replaces the toast listener set in convert with one that can open the picture.
        itemView.setOnClickListener(PictureClickListener(item, fileUrl))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Inner class so it can reach activity, adapter and clickedPosition of the fragment.
     */
    private inner class PictureClickListener(private val item: DataPicture, private val fileUrl: String) : View.OnClickListener {
        override fun onClick(v: View?) {
            if (item?.imageURL != null) {
                // VIP users open any picture directly, but only when its local file exists;
                // otherwise the tap does nothing.
                if (PixPaintSharedPreference.isVip) { //vip
                    if (FileUtils.isFileExists(fileUrl)) {
                        PaintingActivity.launch(activity as Activity, fileUrl)
                        // indexOf returns -1 when the item is not in the adapter's list.
                        clickedPosition = adapter!!.data.indexOf(item)
                        AppAnalytics.logClickOnePicture("vip")
                    }
                } else {
                    // isFree != true treats a null isFree as paid.
                    if (item.isFree != true && !PixPaintSharedPreference.isUnlocked(item.metaId)) {
                        //paid picture
                        AppAnalytics.logClickOnePicture("paid")
                        val dialog = CommonDialog(context)
                        // Dialog preview is decoded from the repository's file path, not from the
                        // thumbnail shown in the grid.
                        val bitmap = BitmapFactory.decodeFile(PictureRepository.getPictureFilePath(FileUtils.getFileName(item.imageURL)))
                        dialog.setCenterImage(Bitmap.createScaledBitmap(bitmap, SizeUtils.dp2px(150f), SizeUtils.dp2px(150f), false))
                        dialog.setDescription(getString(R.string.watching_a_video_unlock))
                        dialog.setActionDrawableResource(R.drawable.ic_watch_video)
                        dialog.setActionText(getString(R.string.unlock_for_free))
                        dialog.actionCallback = {
                            VideoAds.showAd(true, object: AdCallback {
                                override fun onLoadFailed() {
                                    dialog.dismiss()
                                    ToastUtils.showShort(getString(R.string.video_is_not_available))
                                }

                                override fun onShowFailed() {
                                    dialog.dismiss()
                                    ToastUtils.showShort(getString(R.string.video_is_not_available))
                                }

                                // Only records the unlock; the launch happens in onClosed, which
                                // checks isUnlocked. Closing the ad without a reward just
                                // dismisses the dialog.
                                override fun onRewarded(type: String) {
                                    PixPaintSharedPreference.addUnlockedItem(item.metaId)
                                    AppAnalytics.logStartWatchVideo("unlockPremiumResources", type)
                                }

                                override fun onClosed() {
                                    dialog.dismiss()
                                    if (PixPaintSharedPreference.isUnlocked(item.metaId) && FileUtils.isFileExists(fileUrl)) {
                                        PaintingActivity.launch(activity as Activity, fileUrl)
                                        clickedPosition = adapter!!.data.indexOf(item)
                                    }
                                }
                            })
                        }
                        dialog.setAction2Text(getString(R.string.get_vip))
                        // Second dialog action goes to the VIP purchase screen, when the fragment
                        // is still attached to an activity.
                        dialog.action2Callback = {
                            activity?.let {
                                GetVipActivity.start(it)
                            }
                        }
                        dialog.show()
                    } else { //free picture
                        // Free or already unlocked pictures open directly when the file exists.
                        if (FileUtils.isFileExists(fileUrl)) {
                            PaintingActivity.launch(activity as Activity, fileUrl)
                            clickedPosition = adapter!!.data.indexOf(item)
                            AppAnalytics.logClickOnePicture("free")
                        }
                    }
                }
            }
        }
    }

    // Pictures added after the threshold come first (newest first), then fixed-for-new ones, then by date descending
    private class DateComparator(private val newThreshold: Long) : Comparator<DataPicture> {
        /**
         * Example with threshold 100: dates 150 and 120 give 120.compareTo(150) < 0, so 150 sorts
         * first. Dates 150 and 50 give -1, putting 150 first as well.
         */
        override fun compare(o1: DataPicture, o2: DataPicture): Int {
            // Pictures without an addDate come after all dated ones.
            if (o1.addDate != null && o2.addDate != null) {
                // Equal dates return 0. A date exactly equal to the threshold falls through to the
                // isFixedForNew branch.
                return if (o1.addDate!! > newThreshold && o2.addDate!! > newThreshold) {
                    o2.addDate!!.compareTo(o1.addDate!!)
                } else if (o1.addDate!! > newThreshold && o2.addDate!! < newThreshold) {
                    -1
                } else if (o1.addDate!! < newThreshold && o2.addDate!! > newThreshold) {
                    1
                } else {
                    // Reached when neither date is above the threshold, or either equals it:
                    // isFixedForNew pictures go first. Example: 80 fixed against 90 unfixed gives
                    // -1.
                    if (!o1.isFixedForNew && o2.isFixedForNew) {
                        1
                    } else if (o1.isFixedForNew && !o2.isFixedForNew) {
                        -1
                    } else {
                        // Otherwise newest first, because o2's date is compared with o1's.
                        o2.addDate!!.compareTo(o1.addDate!!)
                    }
                }
            } else {
                // false sorts before true, so a dated picture precedes an undated one; two undated
                // pictures tie at 0.
                return compareValues(o1.addDate == null, o2.addDate == null)
            }
        }
    }

    private class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
            super.getItemOffsets(outRect, view, parent, state)
            // Every cell gets 2 * spacing on its left, so both columns are set off from their left
            // neighbour or the edge.
            outRect?.left = spacing * 2
            // Even adapter positions are the left column and get no right offset. Odd positions
            // close the row with 2 * spacing at the screen edge.
            if (parent!!.getChildAdapterPosition(view) % 2 == 0) {
                outRect?.right = 0
            } else {
                outRect?.right = spacing * 2
            }
        }
    }
}

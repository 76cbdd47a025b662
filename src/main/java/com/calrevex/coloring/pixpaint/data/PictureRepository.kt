/*
 * Keeps the picture catalogue in a map from category name to pictures. The map is filled by
 * parsing JSON: the stored picture list when one exists, otherwise a bundled raw resource. The
 * same parse runs when ConfigRepository checks for a newer list. The repository also builds the
 * greyscale and local file paths for pictures, and uses AppConfigManager's category list to pick
 * the first picture that is not free and not yet unlocked.
 */
package com.calrevex.coloring.pixpaint.data

import com.crashlytics.android.Crashlytics
import com.elbissnip.libutilcode.ResourceUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calrevex.coloring.pixpaint.PixPaintApplication
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.getPicturesConfig2
import com.calrevex.coloring.pixpaint.model.DataPicture
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

object PictureRepository {
    /**
     * A picture listed under several categories appears in each category's list as the same
     * object.
     */
    private val pictureMap = ConcurrentHashMap<String, ArrayList<DataPicture>>()

    fun getPictureMap(): ConcurrentHashMap<String, ArrayList<DataPicture>> {
        return pictureMap
    }

    private fun loadPictures(): ConcurrentHashMap<String, ArrayList<DataPicture>> {
        val configContent =
            PixPaintSharedPreference.getPicturesConfig2()
        if (configContent.isNullOrEmpty()) {
            parsePictures(ResourceUtils.readRawResource(PixPaintApplication.appContext, R.raw.default_pictures))
        } else {
            parsePictures(configContent)
        }
        return pictureMap
    }

    /**
     * Synchronized so that the clear and the refill are not interleaved by two parses. Readers
     * outside this method can still see a half-filled map.
     */
    @Synchronized
    fun parsePictures(json: String?): Boolean {
        pictureMap.clear()
        var pictures: List<DataPicture>? = null
        val gson = Gson()
        try {
            pictures = gson.fromJson<List<DataPicture>?>(json, PictureListTypeToken().type)
        } catch (e: Exception) {
            // A parse failure refills the map from the bundled list but still returns false, which
            // tells callers that the given JSON was rejected.
            parsePictures(ResourceUtils.readRawResource(PixPaintApplication.appContext, R.raw.default_pictures))
            Crashlytics.log(e.message)
            return false
        }
        // Pictures with null categories are dropped. Within each category, list order follows the
        // JSON order.
        pictures?.forEach { pic ->
            pic.categories?.forEach { category ->
                val categoryPictures = pictureMap[category] ?: ArrayList()
                if (!pictureMap.containsKey(category)) {
                    pictureMap[category] = categoryPictures
                }
                categoryPictures.add(pic)
            }
        }
        return true
    }

    fun getOrLoadPictures(): ConcurrentHashMap<String, ArrayList<DataPicture>> {
        // An empty map triggers a load, so a list that parses to no pictures is reloaded on every
        // call.
        return if (pictureMap.isEmpty()) {
            loadPictures()
        } else {
            pictureMap
        }
    }

    fun toGreyscaleUrl(fileUrl: String): String {
        // The regex matches only the last dot: "a.b.png" becomes "a.bgrey.png". A name with no dot
        // is returned unchanged.
        return fileUrl.replace(Regex("\\.(?=[^.]*$)"), "grey.")
    }

    // First non-free picture of the configured categories that is not yet unlocked.
    fun findAvailablePicture(): DataPicture? {
        // This reads pictureMap as it stands and does not load it, so it returns null until
        // pictures have been parsed.
        val config = AppConfigManager.getConfig()
        config.ui_params_config?.pictureCategory?.forEach { category ->
            val sourcePictures = pictureMap[category]
            sourcePictures?.forEach { pic ->
                if (false == pic.isFree
                    && !PixPaintSharedPreference.isUnlocked(pic.metaId)
                ) {
                    return pic
                }
            }
        }
        return null
    }

    fun getPictureFilePath(name: String): String {
        val imageFolder =
            PixPaintApplication.appContext.filesDir.path + File.separator + "pictures"
        val path = imageFolder + File.separator + name
        val baseFolder = File(imageFolder).canonicalFile
        val target = File(path).canonicalFile
        // Canonical paths resolve ".." and links before the check. A name like "../x" resolves
        // outside the folder and is rejected, and so is an empty name, because it resolves to the
        // folder itself. The path returned is the uncanonicalised one.
        if (!target.path.startsWith(baseFolder.path + File.separator)) {
            throw IllegalArgumentException("Invalid picture name: $name")
        }
        return path
    }

    open class PictureListTypeToken : TypeToken<List<DataPicture>>()
}

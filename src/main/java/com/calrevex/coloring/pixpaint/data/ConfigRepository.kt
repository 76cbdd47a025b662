/*
 * Performs the app's network work over one shared OkHttp client. It downloads picture images,
 * checks for a newer picture list, and fetches the app config with a signed POST. Each public call
 * wraps an ObservableOnSubscribe whose subscribe runs on the io scheduler and enqueues an OkHttp
 * call. The callbacks emit results that observeOn delivers on the main thread. Results are stored
 * as side effects: picture lists via PictureRepository and shared preferences, configs via
 * AppConfigManager, and images as files with a greyscale twin.
 */
package com.calrevex.coloring.pixpaint.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.blankj.utilcode.util.FileUtils
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference
import com.calrevex.coloring.pixpaint.model.DataAppConfig
import com.calrevex.coloring.pixpaint.model.DataAppConfigParams
import com.calrevex.coloring.pixpaint.setPaintLocationCount
import com.calrevex.coloring.pixpaint.setPaintRegionCount
import com.calrevex.coloring.pixpaint.setPicturesConfig
import com.calrevex.coloring.pixpaint.utils.Utils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

object ConfigRepository {
    private const val EC2_CONFIG_URL =
        "http://203.0.113.10:8010/config?accesskey="
    private const val REMOTE_CONFIG_URL = "https://api.config-service.example/config?accesskey="
    private const val PIX_CONFIG_URL = "http://pictures.example/pictures.json"
    private const val CLIENT_NAME = "Android_PixelPaint"
    private const val CLIENT_VERSION = "1.0"
    private const val CATEGORIES = "ui_params_config,video_config,iap_config"

    /**
     * Shared by all requests: 30 seconds to connect, one minute each for reads and writes.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .writeTimeout(1, TimeUnit.MINUTES)
        .readTimeout(1, TimeUnit.MINUTES)
        .connectTimeout(30, TimeUnit.SECONDS)
        .build()

    // The system properties pixpaint.picturesUrl and pixpaint.configUrl point runs and tests at
    // another server.
    fun getPixConfigUrl(): String {
        return System.getProperty("pixpaint.picturesUrl", PIX_CONFIG_URL)
    }

    fun getRemoteConfigUrl(): String {
        return System.getProperty("pixpaint.configUrl", REMOTE_CONFIG_URL)
    }

    fun getHttpClient(): OkHttpClient {
        return httpClient
    }

    /**
     * The emitted value is the source url and not the file path; the file at fileUrl is written
     * before that value is emitted.
     */
    fun downloadImage(url: String?, fileUrl: String): Observable<String> {
        return Observable.create(ImageDownloadOnSubscribe(fileUrl, url))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    class ImageDownloadOnSubscribe(
        private val fileUrl: String, private val url: String?
    ) : ObservableOnSubscribe<String> {
        override fun subscribe(emitter: ObservableEmitter<String>) {
            // The target file is created or confirmed before any request is sent, so a path that
            // cannot be created fails fast without touching the network.
            if (!FileUtils.createOrExistsFile(fileUrl)) {
                emitter.onError(Throwable("file initial failed"))
                return
            }
            val request = Request.Builder().url(url).build()
            // enqueue returns at once, so the emitter is signalled later from an OkHttp thread,
            // and any error reaches subscribers only through onError.
            getHttpClient().newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException?) {
                    emitter.onError(Throwable(e))
                    Crashlytics.log(e?.localizedMessage)
                }

                override fun onResponse(call: okhttp3.Call, response: Response?) {
                    if (null == response) {
                        emitter.onError(Throwable("response is null"))
                        return
                    }
                    try {
                        // The image and its greyscale copy are both written before onNext. A
                        // failed write or decode turns into onError with only the message kept.
                        saveResponseToFile(response, fileUrl)
                        emitter.onNext(url!!)
                    } catch (e: Exception) {
                        emitter.onError(Throwable(e.message))
                    }
                }
            })
        }
    }

    /**
     * A singleton, so every subscription to checkPixConfigUpdate shares this one instance.
     */
    object ConfigCheckOnSubscribe : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            val request = Request.Builder().url(ConfigRepository.getPixConfigUrl()).build()
            ConfigRepository.getHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException?) {
                    emitter.onError(Throwable(e))
                    Crashlytics.log(e?.localizedMessage)
                }

                override fun onResponse(call: okhttp3.Call, response: Response?) {
                    val body = response?.body()
                    // string() reads and closes the body, so it can be read only once here.
                    val responseContent = body?.string()
                    val parsePictures =
                        PictureRepository.parsePictures(responseContent)
                    // parsePictures runs even when the content is null. It rebuilds the in-memory
                    // map at once, and the text is persisted only when the parse succeeded.
                    if (null != responseContent && parsePictures) {
                        PixPaintSharedPreference.setPicturesConfig(
                            responseContent
                        )
                    }
                    // True is emitted whether or not the new list was accepted, so subscribers
                    // learn only that the check finished.
                    emitter.onNext(true)
                }
            })
        }
    }

    class ConfigFetchOnSubscribe(private val params: DataAppConfigParams) :
        ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            // The four values sent here are the same ones buildSignature hashes into the query
            // string, so the form and the access key describe the same request.
            val formBody = FormBody.Builder()
                .add("client_name", params.client_name)
                .add("client_version", params.client_version)
                .add("timestamp", params.timestamp.toString())
                .add("category", params.category)
                .build()

            val configUrl = getRemoteConfigUrl()
            val request = Request.Builder()
                .header("Content-Type", "application/json")
                .header("Client-Name", params.client_name)
                .header("Client-Version", params.client_version)
                .url(configUrl + buildSignature(params))
                .post(formBody)
                .build()

            getHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException?) {
                    emitter.onError(Throwable(e))
                    Crashlytics.log(e?.localizedMessage)
                }

                // A failure to read or parse the response becomes onNext(false) rather than
                // onError, so subscribers see false instead of an error.
                override fun onResponse(call: okhttp3.Call, response: Response?) {
                    try {
                        val jsonResult = response?.body()?.string()
                        val config = Gson().fromJson<DataAppConfig>(
                            jsonResult,
                            ConfigResponseTypeToken().type
                        )
                        // A null config skips the cache write, but it then throws when its fields
                        // are read below, and the catch emits false.
                        if (null != config) {
                            AppConfigManager.setCachedConfig(config)
                        }

                        // The default region counts are stored only once.
                        if (PixPaintSharedPreference.getInt2(
                                "justForOnce",
                                -100
                            ) == -100
                        ) {
                            // A missing ui_params_config or count stores 0 as the default.
                            PixPaintSharedPreference.setPaintRegionCount(
                                config.ui_params_config?.defaultPaintRegionCount ?: 0
                            )
                            // The marker is set only after the count is written. If the write
                            // throws, the marker stays at -100 and the default is tried again on
                            // the next fetch.
                            PixPaintSharedPreference.putInt2("justForOnce", 100)
                        }

                        if (PixPaintSharedPreference.getInt2(
                                "justForOnceForLocation",
                                -100
                            ) == -100
                        ) {
                            // This second marker works independently of the first, so the location
                            // count can be seeded on a different fetch than the region count.
                            PixPaintSharedPreference.setPaintLocationCount(
                                config.ui_params_config?.defaultLocationRegionCount ?: 0
                            )
                            PixPaintSharedPreference.putInt2("justForOnceForLocation", 100)
                        }

                        emitter.onNext(true)
                    } catch (e: Exception) {
                        emitter.onNext(false)
                        Crashlytics.log(e.message)
                    }
                }
            })
        }

        open class ConfigResponseTypeToken : TypeToken<DataAppConfig>()
    }

    fun checkPixConfigUpdate(): Observable<Boolean> {
        return Observable.create(ConfigCheckOnSubscribe)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A fresh timestamp on each call changes both the form body and the signature, so no two
     * fetches send the same access key.
     */
    fun fetchAppConfig(): Observable<Boolean> {
        val params = DataAppConfigParams()
        params.category = CATEGORIES
        params.client_name = CLIENT_NAME
        params.client_version = CLIENT_VERSION
        params.timestamp = System.currentTimeMillis()

        return Observable.create(ConfigFetchOnSubscribe(params))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    // Access key: MD5 of the JSON-encoded params followed by the MD5 of the salt.
    fun buildSignature(params: DataAppConfigParams): String {
        // LinkedHashMap keeps this insertion order, so the JSON text that is hashed always lists
        // client_name, client_version, timestamp, category.
        val map = LinkedHashMap<String, String?>()
        map["client_name"] = params.client_name
        map["client_version"] = params.client_version
        map["timestamp"] = params.timestamp.toString()
        map["category"] = params.category

        val mapJson = Gson().toJson(map) + Utils.md5("SIGNING_SALT")
        return Utils.md5(mapJson)
    }

    @Throws(IOException::class)
    fun saveResponseToFile(response: Response, fileUrl: String) {
        // The whole body is held in memory before it is written.
        val bytes = response.body()?.bytes()
        FileOutputStream(fileUrl).use {
            it.write(bytes)
        }

        // The greyscale copy is decoded from the file just written, so it sits next to it. For
        // example, ".../cat.png" also gets ".../catgrey.png".
        FileOutputStream(PictureRepository.toGreyscaleUrl(fileUrl)).use {
            val grey =
                Utils.toGreyscale(BitmapFactory.decodeFile(fileUrl))
            grey.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}

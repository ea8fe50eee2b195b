/*
 * Calls a web service for IR codes and remote setup: lookups posted to ircodePath with a
 * function_id, sync posts of a remote's device slots, scenes and timers to devicePath, a login and
 * an image lookup. Most requests pass through buildRequest, which adds customer_code and the
 * Authorization token, and run with a blocking execute() on the OkHttpClient in the companion
 * object, so callers must stay off the Android main thread. Sync posts are rebuilt from the local
 * AppDatabase, which most of them change only after a 200 reply with a body. statusCode holds a
 * non-200 HTTP code, else mostly the server's result code or 1, or a fixed per-method code after
 * an exception.
 */
package com.alrerex.conexumOne.network

import android.content.Context
import android.util.Log
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.firebase.analytics.FirebaseAnalytics
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.Brand
import com.alrerex.conexumOne.model.Category
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.model.DeviceTimer
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.model.Scene
import com.alrerex.conexumOne.model.SceneKey
import com.alrerex.conexumOne.model.CodeInfo
import com.wang.avi.R
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps only the context, used for string resources, the package name and the database; the HTTP
 * client sits in the companion object, so every instance shares it and cancelRequests reaches all
 * their calls.
 */
class ConexumApi(val context: Context) {

    // Read once per client; tests and the start command point them at the local replacement.
    private val baseUrl: String = System.getProperty("conexum.baseUrl", "https://cloud-api.example/")
    /**
     * The image lookup posts here without buildRequest, so it carries neither an Authorization
     * header nor customer_code.
     */
    private val photoLookupUrl: String = System.getProperty("conexum.photoLookupUrl", "https://photo-lookup.example/result.php")
    /**
     * Each path is appended to baseUrl by plain string concatenation, so baseUrl needs its
     * trailing slash; devicePath already carries its own query string.
     */
    private val loginPath = "deviceLogin"
    private val devicePath = "device?version=1"
    private val ircodePath = "ircode"

    init {
        FirebaseAnalytics.getInstance(context)
    }


    /**
     * Turns the sceneList JSON array into Scene objects for macAddress, each with its SceneKey
     * list. Missing fields get defaults: a scene without sceneId takes its 1-based position (the
     * second entry becomes "2"), and a missing lastUpdate takes the current Unix time in seconds.
     * Any exception ends the parse and returns the scenes completed so far; the scene being read
     * is lost, since a scene is added only after all its keys were read.
     */
    private fun parseSceneList(macAddress: String, json: String): ArrayList<Scene> {
        val sceneArrayList = ArrayList<Scene>()
        try {
            val list = JSONArray(json)
            val sceneListSize = list.length()
            for (j in 0 until sceneListSize) {
                val sceneData = list.getJSONObject(j)

                val sceneId = if (sceneData.has("sceneId")) sceneData.get("sceneId").toString() else (j + 1).toString()
                val sceneName = if (sceneData.has("sceneName")) sceneData.get("sceneName").toString() else ""
                val lastUpdate = if (sceneData.has("lastUpdate")) sceneData.get("lastUpdate").toString() else (System.currentTimeMillis() / 1000).toString()
                val sceneControl = Scene(macAddress, sceneId, sceneName, lastUpdate)

                // A scene without sceneControlKeys gets an empty key list instead of failing.
                val sceneControlKeyList = if (sceneData.has("sceneControlKeys")) sceneData.getJSONArray("sceneControlKeys") else JSONArray()
                val keySize = sceneControlKeyList.length()
                for (k in 0 until keySize) {
                    val keyData = sceneControlKeyList.getJSONObject(k)
                    val virtualDeviceId = if (keyData.has("virtualDeviceId")) keyData.getString("virtualDeviceId") else "0"
                    // type may arrive as a number or as numeric text; anything else throws
                    // NumberFormatException, which the catch below turns into an early return.
                    val deviceType = if (keyData.has("type")) keyData.get("type").toString().toInt() else 0
                    val keyId = if (keyData.has("keyId")) keyData.get("keyId").toString() else ""
                    val order = if (keyData.has("order")) keyData.getString("order") else ""
                    // Each key takes the scene's own sceneId, which may be the position-based
                    // default set above.
                    val sceneControlKey = SceneKey(macAddress, virtualDeviceId, deviceType, keyId, order, sceneControl.sceneId)
                    sceneControl.controlKeys.add(sceneControlKey)
                }
                sceneArrayList.add(sceneControl)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return sceneArrayList
    }

    /**
     * Turns the deviceList JSON array into Device objects for macAddress, using the position i+1
     * as virtualDeviceId when none is sent. categoryId prefers deviceTypeId, then deviceType, then
     * "0"; the code number prefers codeNum, then codeNo, then empty text. As in parseSceneList,
     * any exception ends the parse and returns the devices kept so far.
     */
    private fun parseDeviceList(macAddress: String, json: String, hardwareInfo: RemoteProfile): ArrayList<Device> {
        val deviceArrayList = ArrayList<Device>()
        try {
            val list = JSONArray(json)
            val size = list.length()
            for (i in 0 until size) {
                val deviceData = list.getJSONObject(i)
                val virtualDeviceId = if (deviceData.has("virtualDeviceId")) deviceData.get("virtualDeviceId").toString() else (i + 1).toString()
                val userDefinedName = if (deviceData.has("name")) deviceData.get("name").toString() else ""
                val categoryId =
                        if (deviceData.has("deviceTypeId")) {
                            deviceData.get("deviceTypeId").toString()
                        } else if (!deviceData.has("deviceType")) "0" else deviceData.get("deviceType").toString()

                val brandId = if (deviceData.has("brandId")) deviceData.get("brandId").toString() else ""
                val brandName = if (deviceData.has("brandName")) deviceData.get("brandName").toString() else ""
                val region = if (deviceData.has("region")) deviceData.get("region").toString() else ""
                val codeNo = if (deviceData.has("codeNum")) deviceData.get("codeNum").toString() else if (!deviceData.has("codeNo")) "" else deviceData.get("codeNo").toString()
                val dbVersion = if (deviceData.has("IRDBVersion")) deviceData.get("IRDBVersion").toString() else ""
                // codeRank is read with getInt, so a non-numeric value throws and ends the parse
                // like any other error.
                val codeRank = if (deviceData.has("codeRank")) deviceData.getInt("codeRank") else 0
                val device = Device(macAddress, virtualDeviceId, userDefinedName, categoryId, brandId, brandName, region, codeNo, dbVersion, codeRank)
                // Only the first N entries are kept, where N is the number of locations
                // DeviceHelper lists for the model: with 6 locations and 8 entries, entries 7 and
                // 8 are dropped. Empty location strings still count here, unlike in the
                // build*Array methods. A null modelNumber throws on the first entry, so the list
                // comes back empty.
                if (i < DeviceHelper.getDeviceLocations(hardwareInfo.modelNumber!!).size) {
                    deviceArrayList.add(device)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return deviceArrayList
    }


    /**
     * Builds the client on first use and returns the same one afterwards; since httpClient lives
     * in the companion object, all ConexumApi instances share it, and the context of the instance
     * that first gets here supplies the User-Agent.
     */
    private fun getClient(): OkHttpClient {
        if (httpClient == null) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val original = chain.request()

                    // Sets User-Agent, replacing any earlier value, to the app_name string
                    // resource, a fixed run of digits and the package name in parentheses.
                    val requestBuilder = original.newBuilder().header("User-Agent", context.getString(R.string.app_name) + "1" + "." + "1" + "1" + "0" + "0" + "0" + "0" + " (" + context.packageName + ") ")
                    val request = requestBuilder.build()
                    return chain.proceed(request)
                }
            })
            // Reports each call to the Stetho debugging bridge.
            builder.addInterceptor(StethoInterceptor())
            // A connect or read taking over 15 seconds throws an IOException, which every calling
            // method catches and maps to its own error status.
            builder.connectTimeout(15, TimeUnit.SECONDS)
            builder.readTimeout(15, TimeUnit.SECONDS)
            httpClient = builder.build()
        }
        return httpClient!!
    }

    /**
     * Makes a POST with the form when builder is given and otherwise leaves the default GET, which
     * fetchHardwareConfig relies on. customer_code is added to the form here before it is built,
     * and Authorization carries the profile's token as it is stored.
     */
    private fun buildRequest(serviceName: String, builder: FormBody.Builder? = null, hardwareInfo: RemoteProfile? = null): Request {
        val requestBuilder = Request.Builder()
        requestBuilder.url(serviceName)

        if (builder != null) {
            // the customer code depends on the remote's model
            val modelNumber = hardwareInfo?.modelNumber
            // Three listed models get one value, two others a second, and every other model gets
            // the default value, including a null one as in login, where no profile is passed.
            if (modelNumber == "Philips SRP4221B_27" || modelNumber == "Philips SRP9020B_27" || modelNumber == "GE 60339") {
                builder.add("customer_code", "Jasco_lite")
                requestBuilder.post(builder.build())
            } else if (modelNumber == "Philips SRP8221S_27" || modelNumber == "Philips SRP8821S_27") {
                builder.add("customer_code", "Jasco_B8")
                requestBuilder.post(builder.build())
            } else {
                builder.add("customer_code", "Jasco")
                requestBuilder.post(builder.build())
            }
        }

        // login passes no profile, so its request goes out without an Authorization header.
        if (hardwareInfo != null) {
            val auth = hardwareInfo.token
            requestBuilder.addHeader("Authorization", auth)
        }

        return requestBuilder.build()
    }

    /**
     *
     * storage device array with empty JSONObject (to create a empty device list)
     * storage all devices list in db (a normal full device update)
     * storage updated device with deviceId (a edit device action)
     *
     * @return post data
     */
    fun buildPayload(deviceList: JSONArray, hardwareInfo: JSONObject, sceneList: JSONArray, timerList: JSONArray? = null): String {
        // The result always has these three keys; saveDeviceTimer and deleteDeviceTimer add their
        // timers under timerList.
        val json = JSONObject()
        try {
            json.put("deviceList", deviceList)
            json.put("hardwareInfo", hardwareInfo)
            json.put("sceneList", sceneList)
            if (timerList != null) json.put("timerList", timerList)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Every caller sends this string as the one form field named data in a POST to devicePath,
        // so the server receives whole device and scene lists each time rather than a single
        // change.
        return json.toString()
    }

    /**
     * Uploads an image of a remote and returns the matching code numbers and brands
     */
    fun recognizeImage(filePath: String, region: String, categoryId: String): IdListResponse {
        // The file at filePath is read when the request body is written, so a missing file fails
        // inside execute() and comes back as status 1026; the log line only reports whether it
        // exists.
        val imgFile = File(filePath)
        Log.d("TAG", "File...::::" + imgFile + " : " + imgFile.exists())
        // The part is labelled image/jpg whatever the file's real format is.
        val mediaType = "image/jpg".toMediaType()
        // Takes the text after the last slash; a path without one is used whole, since lastIndexOf
        // gives -1.
        val fileName = filePath.substring(filePath.lastIndexOf("/") + 1)
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("image", fileName, RequestBody.create(mediaType, imgFile))
        builder.addFormDataPart("region", region)
        builder.addFormDataPart("database", "CONEXUM")
        builder.addFormDataPart("deviceId", categoryId)
        val body = builder.build()

        val requestBuilder = Request.Builder()
        requestBuilder.url(photoLookupUrl)
        requestBuilder.post(body)
        val request = requestBuilder.build()

        val idListResponse = IdListResponse()
        try {
            val response = getClient().newCall(request).execute()
            idListResponse.statusCode = response.code
            idListResponse.message = response.message
            // A non-200 reply returns the HTTP code and message with all three lists empty.
            if (response.code != 200) {
                return idListResponse
            } else {
                // On a 200 reply a missing body throws here and is reported as 1026.
                val responseBody = response.body!!
                val jsonResponse = JSONObject(responseBody.string())
                Log.d("ImageResponse", "" + jsonResponse.toString())

                // result_data must hold all three arrays; a missing one throws before any list is
                // filled and ends with 1026 and empty lists.
                val resultData = jsonResponse.getJSONObject("result_data")
                val codeNumJson = resultData.getJSONArray("codeNum")
                val brandIdJson = resultData.getJSONArray("brandId")
                val brandNameJson = resultData.getJSONArray("brandName")
                // The three arrays are filtered on their own, each dropping empty strings, so
                // positions line up only when none are blank: codeNum ["", "12"] with brandId
                // ["7", "8"] gives codeNums ["12"] but brandIds ["7", "8"].
                for (i in 0 until codeNumJson.length()) {
                    val key = codeNumJson.getString(i)
                    if (key.length > 0) {
                        idListResponse.codeNums.add(key)
                    }
                }
                for (i in 0 until brandIdJson.length()) {
                    val key = brandIdJson.getString(i)
                    if (key.length > 0) {
                        idListResponse.brandIds.add(key)
                    }
                }
                for (i in 0 until brandNameJson.length()) {
                    val key = brandNameJson.getString(i)
                    if (key.length > 0) {
                        idListResponse.brandName.add(key)
                    }
                }
                return idListResponse
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // 1026 covers every thrown error alike: network failure, timeout, cancellation and
            // malformed JSON.
            idListResponse.statusCode = 1026
            idListResponse.message = e.message.toString()
            return idListResponse
        }
    }

    /**
     * execute api 505
     */
    fun sendConversationAnswer(hardwareInfo: RemoteProfile, conversationId: String, answer: String): JsonResponse {
        // Posts function 505 with a conversation_id, the same field startIrConversation reads into
        // cvId, and the answer text.
        val builder = FormBody.Builder()
        builder.add("function_id", "505")
        builder.add("conversation_id", conversationId)
        builder.add("answer", answer)
        val request = buildRequest(baseUrl + ircodePath, builder, hardwareInfo)

        val response = JsonResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            // Most ircode calls share this shape: a non-200 reply keeps the HTTP status, a 200
            // reply takes result_code and result_des from the body, and 1 means success.
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val responseBody = httpResponse.body
                val responseToJson = JSONObject(responseBody?.string())
                response.statusCode = responseToJson.getInt("result_code")
                response.message = responseToJson.getString("result_des")
                if (response.statusCode == 1) {
                    // result_data is read as text and parsed a second time into its own object,
                    // which is kept only when result_code is 1.
                    response.json = JSONObject(responseToJson.getString("result_data"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // An exception gives 100505, the function id with 100 in front; startIrConversation
            // and getIrCodes follow the same pattern.
            response.statusCode = 100505
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * Posts an empty device list and clears the local devices of the remote
     */
    fun clearAndSyncDevices(hardwareInfo: RemoteProfile, deviceCount: Int, isUpdateDB: Boolean = true): FixSceneResponse {
        val appdb = AppDatabase.getDatabase(context)
        // This runs before the try, so a null database or dao throws to the caller instead of
        // turning into status 1010.
        val deviceList = appdb?.deviceDao?.getDevices(hardwareInfo.macAddress)!!
        for (i in deviceList.indices) {
            val device = deviceList[i]
            device.copyFrom(Device())
        }
        val builder = FormBody.Builder()
        // Sends deviceCount blank device entries and, since buildEmptyArray ignores its argument,
        // an empty scene list, so every slot and scene of the remote is cleared on the server.
        val deviceArray = buildEmptyDeviceArray(deviceCount)
        // Runs before toJson on the next line, so whatever it sets on hardwareInfo is part of the
        // posted hardwareInfo; syncDevicesFromDb skips this call.
        hardwareInfo.resolveRemoteName()
        builder.add("data", buildPayload(deviceArray, hardwareInfo.toJson(), buildEmptyArray(deviceCount)))
        val request = buildRequest(baseUrl + devicePath, builder, hardwareInfo)

        val response = FixSceneResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                // string() reads the whole body; any 200 reply with a body counts as success
                // whatever it contains, and 1010 is set only when the body is missing.
                if (body?.string() != null) {
                    response.statusCode = 1
                } else {
                    response.statusCode = 1010
                    response.message = "clear device no response"
                }
                // Local devices are deleted after any 200 reply, with or without a body, and again
                // in the catch, so only a non-200 reply leaves them in place; isUpdateDB also
                // removes the stored setting of the remote.
                val appDb = AppDatabase.getDatabase(context)
                appDb?.deviceDao?.deleteByKey(hardwareInfo.macAddress)
                if (isUpdateDB) {
                    val appDatabase = AppDatabase.getDatabase(context)
                    appDatabase?.settingDao?.deleteSetting(hardwareInfo)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1010
            response.message = e.message.toString()
            val appDb = AppDatabase.getDatabase(context)
            appDb?.deviceDao?.deleteByKey(hardwareInfo.macAddress)
            if (isUpdateDB) {
                val appDatabase = AppDatabase.getDatabase(context)
                appDatabase?.settingDao?.deleteSetting(hardwareInfo)
            }
        }

        return response
    }

    /**
     * execute api 504
     */
    fun startIrConversation(hardwareInfo: RemoteProfile, device: Device, codeSet: String? = null): CvResponse {
        // Opens the code-matching conversation with function 504 for the device's region, category
        // and brand.
        val builder = FormBody.Builder()
        builder.add("function_id", "504")
        builder.add("region", device.region)
        builder.add("deviceId", device.categoryId)
        builder.add("brandId", device.brandId)

        // preCodeNums is sent only when codeSet is given; null omits the field rather than sending
        // it empty.
        codeSet?.let { builder.add("preCodeNums", it) }
        val request = buildRequest(baseUrl + ircodePath, builder, hardwareInfo)
        val response = CvResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val stringResponse = httpResponse.body
                val responseToJson = JSONObject(stringResponse?.string())
                response.statusCode = responseToJson.getInt("result_code")
                response.message = responseToJson.getString("result_des")
                if (response.statusCode == 1) {
                    val data = JSONObject(responseToJson.getString("result_data"))
                    // cvId is set only on result_code 1; on any other outcome it keeps whatever
                    // CvResponse starts with.
                    response.cvId = data.getString("conversation_id")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 100504
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * ArrayList<Scene> to JsonArray
     */
    fun List<Scene>.toJsonArray(target: Scene? = null, isDelete: Boolean = false): JSONArray {
        // Serializes the scenes in list order, swapping in target for every scene with its
        // sceneId, or leaving those scenes out when isDelete is set; when none matches, target is
        // appended. Example: scenes 1, 2, 3 with target 2 give 1, target, 3; with isDelete they
        // give 1, 3; with target 4 they give 1, 2, 3, target. As a member extension it needs a
        // ConexumApi receiver in scope.
        val jsonArray = JSONArray()
        var exist = false

        this.forEach { scene ->
            if (target != null && target.sceneId == scene.sceneId) {
                exist = true
                if (!isDelete) {
                    jsonArray.put(target.toJson())
                }
            } else {
                jsonArray.put(scene.toJson())
            }
        }

        if (target != null && !exist) {
            jsonArray.put(target.toJson())
        }

        return jsonArray
    }

    /**
     * Posts the stored devices and scenes of the remote
     */
    fun updateDevices(hardwareInfo: RemoteProfile, deviceCount: Int): FixSceneResponse {
        // Loads the stored scenes with their keys so the post repeats them unchanged.
        val sceneList = getScenesWithKeys(hardwareInfo)

        val builder = FormBody.Builder()
        // Sends every stored device with a category set and blank entries for the other kept
        // slots.
        var deviceArray = buildStoredDeviceArray(hardwareInfo, deviceCount)
        builder.add("data", buildPayload(deviceArray, hardwareInfo.toJson(), sceneList.toJsonArray()))
        val request = buildRequest(baseUrl + devicePath, builder, hardwareInfo)

        val response = FixSceneResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                // Nothing is written locally here; 1 only means the server answered with a body,
                // and 1040 covers a missing body and any exception.
                if (body?.string() != null) {
                    response.statusCode = 1
                } else {
                    response.statusCode = 1040
                    response.message = "Update device no response"
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1040
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * Posts the given devices over the stored ones and drops the scene keys of replaced devices
     */
    fun updateDevicesFromMap(devices: HashMap<String, Device>, hardwareInfo: RemoteProfile, deviceCount: Int): FixSceneResponse {
        val appDb = AppDatabase.getDatabase(context)
        // Unlike getScenesWithKeys, only the keys that survive the loop below are added to each
        // scene's controlKeys, and those are what toJsonArray posts.
        val sceneList = appDb!!.historyDao.getHistory(hardwareInfo.macAddress)
        val response = FixSceneResponse()
        // Type-1 keys mark a device. A type-1 key whose virtualDeviceId is a key of devices is
        // dropped, and the other-type keys after it are dropped until the next kept type-1 key.
        // Kept keys are renumbered from 0. Example: [A type 1 replaced, x type 2, B type 1 kept, y
        // type 2] keeps B as order 0 and y as order 1. skipping starts false for each scene, so
        // other-type keys before any type-1 key are kept.
        for (scene in sceneList) {
            val appdb = AppDatabase.getDatabase(context)
            // The dropping depends on the key order getFavorites returns, since a device's
            // other-type keys are tied to the type-1 key before them.
            val favoriteList = appdb!!.favoriteDao.getFavorites(scene.macAddress, scene.sceneId)
            var sort = 0
            var skipping = false
            for (item in favoriteList) {
                if (item.deviceType == 1) {
                    skipping = false
                    // Marks the key for dropping when its virtualDeviceId equals any key of
                    // devices, that is, a slot being replaced.
                    for ((key, _) in devices) {
                        if (key == item.virtualDeviceId) {
                            skipping = true
                        }
                    }
                    if (!skipping) {
                        skipping = false
                        item.order = sort.toString()
                        sort++
                        scene.controlKeys.add(item)
                    } else {
                        // Each affected sceneId is recorded once; the list is filled before the
                        // post, so it is returned even when the post fails.
                        if (!response.fixSceneControlList.contains(item.sceneId)) {
                            response.fixSceneControlList.add(item.sceneId)
                        }
                        skipping = true
                    }
                } else {
                    if (!skipping) {
                        item.order = sort.toString()
                        sort++
                        skipping = false
                        scene.controlKeys.add(item)
                    }
                }
            }
        }
        val builder = FormBody.Builder()
        var deviceArray = buildDeviceArrayWithMap(hardwareInfo, devices, deviceCount)

        builder.add("data", buildPayload(deviceArray, hardwareInfo.toJson(), sceneList.toJsonArray()))
        val request = buildRequest(baseUrl + devicePath, builder, hardwareInfo)
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                // Only after a 200 reply with a body are the local keys rewritten: each scene's
                // stored keys are deleted and the kept ones inserted with their new order. The
                // devices in the map are not stored locally here, and on any other outcome the
                // stored keys stay as they were.
                if (body?.string() != null) {
                    response.statusCode = 1
                    for (scene in sceneList) {
                        AppDatabase.getDatabase(context)?.favoriteDao?.deleteFavorites(hardwareInfo.macAddress, scene.sceneId)
                        for (item in scene.controlKeys) {
                            AppDatabase.getDatabase(context)?.favoriteDao?.insertFavorite(item)
                        }
                    }
                } else {
                    response.statusCode = 1040
                    response.message = "Update device no response"
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1040
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * Posts the edited device and stores it locally
     */
    fun updateDeviceName(device: Device, hardwareInfo: RemoteProfile, deviceCount: Int): FixSceneResponse {
        // Stored scenes are resent unchanged alongside the edited device.
        val sceneList = getScenesWithKeys(hardwareInfo)

        val builder = FormBody.Builder()
        // device replaces the stored slot with the same virtualDeviceId only when its category is
        // set; otherwise the stored devices go out unchanged.
        var deviceArray = buildUpdatedDeviceArray(hardwareInfo, device, deviceCount)
        builder.add("data", buildPayload(deviceArray, hardwareInfo.toJson(), sceneList.toJsonArray()))
        val request = buildRequest(baseUrl + devicePath, builder, hardwareInfo)

        val response = FixSceneResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                if (body?.string() != null) {
                    response.statusCode = 1
                    // Stores the device as an upsert: an existing row for this remote and
                    // virtualDeviceId is updated, otherwise a new row is inserted. Scene keys are
                    // left alone.
                    var existedDevice: Device? = null
                    val appDb = AppDatabase.getDatabase(context)
                    existedDevice = appDb?.deviceDao?.getDevice(hardwareInfo.macAddress, device.virtualDeviceId)
                    if (existedDevice != null) {
                        val appDatabase = AppDatabase.getDatabase(context)
                        appDatabase?.deviceDao?.updateDevices(device)
                    } else {
                        val appDatabase = AppDatabase.getDatabase(context)
                        appDatabase?.deviceDao?.insertDevices(device)
                    }
                } else {
                    // 1020 also covers any exception, and then nothing is stored.
                    response.statusCode = 1020
                    response.message = "Update device name fail"
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1020
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * Posts the stored timers plus the new one and stores it locally
     */
    fun saveDeviceTimer(deviceTimer: DeviceTimer, hardwareInfo: RemoteProfile, deviceCount: Int): FixSceneResponse {
        // Posts the stored devices and scenes and all stored timers plus deviceTimer, then stores
        // deviceTimer locally.
        val builder = FormBody.Builder()
        // Devices and scenes go out as stored; only the timer list differs from the stored state.
        var deviceArray = buildDeviceArrayFromDb(hardwareInfo, deviceCount)
        // buildTimerArray puts deviceTimer after the stored timers without checking for an equal
        // one already stored.
        builder.add("data", buildPayload(deviceArray, hardwareInfo.toJson(), getScenesWithKeys(hardwareInfo).toJsonArray(), buildTimerArray(hardwareInfo.macAddress, deviceTimer)))
        val request = buildRequest(baseUrl + devicePath, builder, hardwareInfo)

        val response = FixSceneResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                if (body?.string() != null) {
                    response.statusCode = 1
                    val appDatabase = AppDatabase.getDatabase(context)
                    // The timer is stored only after a 200 reply with a body; 1050 leaves the
                    // local timers unchanged.
                    appDatabase?.profileDao?.insertProfile(deviceTimer)
                } else {
                    response.statusCode = 1050
                    response.message = "add device timer fail"
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1050
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * Posts the scenes with the given scene added or replaced and stores it locally
     */
    fun updateSceneControl(sceneControl: Scene, hardwareInfo: RemoteProfile, deviceCount: Int): MessageResponse {
        val sceneList = getScenesWithKeys(hardwareInfo)
        // The timestamp is set on the caller's object before serializing, so the posted and the
        // stored scene carry the same Unix seconds; it stays changed even when the post fails.
        sceneControl.lastUpdate = (System.currentTimeMillis() / 1000).toString()

        val builder = FormBody.Builder()
        // Passing a fresh Device() replaces a slot only if that default device has a category set;
        // otherwise the slots are the same ones buildDeviceArrayFromDb sends.
        var deviceArray = buildUpdatedDeviceArray(hardwareInfo, Device(), deviceCount)
        // sceneControl replaces the stored scene with its sceneId, or is appended when its sceneId
        // is new.
        builder.add("data", buildPayload(deviceArray, hardwareInfo.toJson(), sceneList.toJsonArray(sceneControl)))
        val request = buildRequest(baseUrl + devicePath, builder, hardwareInfo)

        val response = MessageResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                if (body?.string() != null) {
                    response.statusCode = 1
                    val appDatabase = AppDatabase.getDatabase(context)
                    // The scene is stored locally only after a 200 reply with a body; failures
                    // return 1060 and store nothing.
                    appDatabase?.historyDao?.insertHistory(sceneControl)
                } else {
                    response.statusCode = 1060
                    response.message = "Update scene control fail"
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1060
            response.message = e.message.toString()
        }
        return response
    }

    fun login(masterKey: String, serialNo: String): TokenResponse? {
        var response: TokenResponse? = null
        val builder = FormBody.Builder()
        builder.add("masterKey", masterKey)
        builder.add("serialNo", serialNo)
        // Goes out without an Authorization header and with the default customer_code, since no
        // profile is passed.
        val request = buildRequest(baseUrl + loginPath, builder)

        try {
            // The HTTP status isn't checked: the body is parsed whatever the status, and
            // statusCode comes from its code field.
            val httpResponse = getClient().newCall(request).execute()
            val body = httpResponse.body
            val responseToJson = JSONObject(body?.string())
            response = TokenResponse()
            response.statusCode = responseToJson.getInt("code")
            if (response.statusCode == 200) {
                // The token is read only when code is 200; any other code returns a TokenResponse
                // without one.
                response.token = responseToJson.getString("token")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A network error, a missing or non-JSON body, or a missing code field all yield null,
            // so callers must tell null apart from a non-200 code.
            return null
        }
        return response
    }

    /**
     * Posts an empty device list and clears the local devices of the remote
     */
    fun syncDevicesFromDb(hardwareInfo: RemoteProfile, deviceCount: Int, isUpdateDB: Boolean = true): FixSceneResponse {
        // Same flow as clearAndSyncDevices, including the throw on a null database and the local
        // deletes on a 200 reply or an exception, except that resolveRemoteName isn't called
        // before hardwareInfo.toJson().
        val appdb = AppDatabase.getDatabase(context)
        val deviceList = appdb?.deviceDao?.getDevices(hardwareInfo.macAddress)!!
        for (i in deviceList.indices) {
            val device = deviceList[i]
            device.copyFrom(Device())
        }
        val builder = FormBody.Builder()
        var deviceArray = buildEmptyDeviceArray(deviceCount)
        builder.add("data", buildPayload(deviceArray, hardwareInfo.toJson(), buildEmptyArray(deviceCount)))
        val request = buildRequest(baseUrl + devicePath, builder, hardwareInfo)

        val response = FixSceneResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                if (body?.string() != null) {
                    response.statusCode = 1
                } else {
                    response.statusCode = 1010
                    response.message = "clear device no response"
                }
                val appDb = AppDatabase.getDatabase(context)
                appDb?.deviceDao?.deleteByKey(hardwareInfo.macAddress)
                if (isUpdateDB) {
                    val appDatabase = AppDatabase.getDatabase(context)
                    appDatabase?.settingDao?.deleteSetting(hardwareInfo)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1010
            response.message = e.message.toString()
            val appDb = AppDatabase.getDatabase(context)
            appDb?.deviceDao?.deleteByKey(hardwareInfo.macAddress)
            if (isUpdateDB) {
                val appDatabase = AppDatabase.getDatabase(context)
                appDatabase?.settingDao?.deleteSetting(hardwareInfo)
            }
        }

        return response
    }

    fun cancelRequests() {
        Log.d("okhttp client", "is null " + (httpClient == null).toString())
        // Nothing can be running before the first request has built the client.
        if (httpClient == null) {
            return
        }
        Log.d("okhttp request queue", "number: " + httpClient!!.dispatcher.runningCalls().size)

        // runningCalls includes calls blocked in execute(); cancelling one makes its execute()
        // throw an IOException, which the calling method reports with its own error status. Calls
        // from every instance are cancelled, since they share the client.
        for (call in httpClient!!.dispatcher.runningCalls()) {
            call.cancel()
        }
    }

    /**
     * Removes the device and the scene keys that use it, remotely and locally
     */
    fun deleteDevice(deviceId: String?, hardwareInfo: RemoteProfile, deviceCount: Int): FixSceneResponse {
        // Only virtualDeviceId is set, which is all buildDeviceArray compares; a null deviceId
        // becomes empty text.
        val device = Device()
        device.virtualDeviceId = deviceId ?: ""
        val response = FixSceneResponse()
        val appDb = AppDatabase.getDatabase(context)
        val sceneList = appDb!!.historyDao.getHistory(hardwareInfo.macAddress)
        for (scene in sceneList) {
            val appdb = AppDatabase.getDatabase(context)
            val favList = appdb!!.favoriteDao.getFavorites(scene.macAddress, scene.sceneId)
            var tempSort = 0
            var delete = false
            // Same dropping and renumbering as in updateDevicesFromMap, for this one deviceId.
            // Example: [x type 2, A type 1 deleted, y type 2] keeps only x, as order 0, because x
            // comes before any type-1 key and y follows the deleted one.
            for (item in favList) {
                if (item.deviceType == 1) {
                    if (item.virtualDeviceId == deviceId) {
                        // Scenes that lost a key are listed once, and the list is returned
                        // whatever the post's outcome.
                        if (!response.fixSceneControlList.contains(item.sceneId)) {
                            response.fixSceneControlList.add(item.sceneId)
                        }
                        delete = true
                    } else {
                        delete = false
                        item.order = tempSort.toString()
                        tempSort++
                        scene.controlKeys.add(item)
                    }
                } else {
                    if (!delete) {
                        item.order = tempSort.toString()
                        tempSort++
                        delete = false
                        scene.controlKeys.add(item)
                    }
                }
            }
        }

        val builder = FormBody.Builder()
        // The slot whose stored device has this virtualDeviceId goes out blank; the others go out
        // as stored.
        var deviceArray = buildDeviceArray(hardwareInfo, device, deviceCount)
        builder.add("data", buildPayload(deviceArray, hardwareInfo.toJson(), sceneList.toJsonArray()))
        val request = buildRequest(baseUrl + devicePath, builder, hardwareInfo)
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                if (body?.string() != null) {
                    response.statusCode = 1
                    val deleteDevice = Device()
                    // A null deviceId throws here after the server has already accepted the post,
                    // so the catch returns 1030 and nothing is deleted locally.
                    deleteDevice.setAddressAndId(hardwareInfo.macAddress, deviceId!!)
                    AppDatabase.getDatabase(context)?.deviceDao?.deleteDevice(deleteDevice)
                    // Each scene's stored keys are replaced by the kept, renumbered ones.
                    for (scene in sceneList) {
                        AppDatabase.getDatabase(context)?.favoriteDao?.deleteFavorites(hardwareInfo.macAddress, scene.sceneId)
                        for (item in scene.controlKeys) {
                            AppDatabase.getDatabase(context)?.favoriteDao?.insertFavorite(item)
                        }
                    }
                } else {
                    response.statusCode = 1030
                    response.message = "delete device no response"
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1030
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * Posts the stored timers without the given one and removes it locally
     */
    fun deleteDeviceTimer(deviceTimer: DeviceTimer, hardwareInfo: RemoteProfile, deviceCount: Int): FixSceneResponse {
        // Posts the stored devices and scenes and every stored timer except deviceTimer, then deletes
        // deviceTimer locally.
        val builder = FormBody.Builder()
        // Devices and scenes go out as stored; only the timer list differs from the stored state.
        var deviceArray = buildDeviceArrayFromDb(hardwareInfo, deviceCount)
        builder.add("data", buildPayload(deviceArray, hardwareInfo.toJson(), getScenesWithKeys(hardwareInfo).toJsonArray(), excludeTimerArray(hardwareInfo.macAddress, deviceTimer)))
        val request = buildRequest(baseUrl + devicePath, builder, hardwareInfo)

        val response = FixSceneResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                if (body?.string() != null) {
                    response.statusCode = 1
                    // The timer is deleted locally only after a 200 reply with a body. Failures
                    // use the same 1050 status and message as saveDeviceTimer.
                    AppDatabase.getDatabase(context)?.profileDao?.deleteProfile(deviceTimer)
                } else {
                    response.statusCode = 1050
                    response.message = "add device timer fail"
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1050
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * Posts the scenes without the given one and removes it locally
     */
    fun deleteSceneControl(sceneId: String, hardwareInfo: RemoteProfile, deviceCount: Int): MessageResponse {
        val sceneList = getScenesWithKeys(hardwareInfo)
        // A blank scene carrying only macAddress and sceneId, enough for toJsonArray to match and
        // leave out the stored scene, and for the local deletes.
        val scene = Scene()
        scene.macAddress = hardwareInfo.macAddress
        scene.sceneId = sceneId

        val builder = FormBody.Builder()
        // Devices go out the same way as in updateSceneControl.
        var deviceArray = buildUpdatedDeviceArray(hardwareInfo, Device(), deviceCount)
        builder.add("data", buildPayload(deviceArray, hardwareInfo.toJson(), sceneList.toJsonArray(scene, true)))
        val request = buildRequest(baseUrl + devicePath, builder, hardwareInfo)
        val response = MessageResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                if (body?.string() != null) {
                    response.statusCode = 1
                    // After a 200 reply with a body, both the scene row and all of its stored keys
                    // are removed; failures return 1070 and change nothing locally.
                    AppDatabase.getDatabase(context)?.historyDao?.deleteHistoryEntry(scene)
                    AppDatabase.getDatabase(context)?.favoriteDao?.deleteFavorites(hardwareInfo.macAddress, scene.sceneId)
                } else {
                    response.statusCode = 1070
                    response.message = "Delete scene control fail"
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1070
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * The stored scenes of the remote with their stored keys, as every post sends them
     */
    private fun getScenesWithKeys(hardwareInfo: RemoteProfile): MutableList<Scene> {
        val appDb = AppDatabase.getDatabase(context)
        // appDb!! throws to the caller when the database is null; every caller runs this before
        // its try.
        val sceneList = appDb!!.historyDao.getHistory(hardwareInfo.macAddress)
        for (scene in sceneList) {
            // Each scene's stored keys are added to its controlKeys, so toJsonArray sends every
            // scene with its keys.
            scene.controlKeys.addAll(appDb.favoriteDao.getFavorites(scene.macAddress, scene.sceneId))
        }
        return sceneList
    }

    /**
     * buildTimer-TimerArray (to get a timer array)
     */
    fun buildTimerArray(macAddress: String, toAddTimer: DeviceTimer): JSONArray {
        val timerArray = JSONArray()
        // Stored timers keep their stored order and toAddTimer goes last; an equal stored timer
        // isn't removed first.
        AppDatabase.getDatabase(context)!!.profileDao.getProfiles(macAddress).forEach {
            timerArray.put(it.toJson())
        }
        timerArray.put(toAddTimer.toJson())
        return timerArray
    }

    /**
     * execute api 3
     */
    fun getBrands(hardwareInfo: RemoteProfile, region: String, categoryId: String): BrandResponse {
        val builder = FormBody.Builder()
        builder.add("function_id", "3")
        builder.add("region", region)
        builder.add("deviceId", categoryId)
        val request = buildRequest(baseUrl + ircodePath, builder, hardwareInfo)

        val response = BrandResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                val responseToJson = JSONObject(body?.string())
                response.statusCode = responseToJson.getInt("result_code")
                response.message = responseToJson.getString("result_des")
                if (response.statusCode == 1) {
                    val data = responseToJson.getJSONObject("result_data")
                    // brandName is an object of id and name pairs; each pair becomes a Brand with
                    // rank 1.
                    val brandNameJson = data.getJSONObject("brandName")
                    val brands = ArrayList<Brand>()
                    for (key in brandNameJson.keys()) {
                        val brandName = brandNameJson.getString(key)
                        val brand = Brand(key, brandName, 1)
                        // logo holds the name with Ö and É folded to O and E, so
                        // BrandNameComparator sorts a name starting with É among the E names.
                        val name = brandName.replace("Ö", "O")
                                .replace("É", "E")
                        brand.logo = name
                        brands.add(brand)
                    }
                    if (brands.size > 1) {
                        brands.sortWith(BrandNameComparator())
                    }
                    response.brandList = brands
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // 1003 covers network errors and missing or malformed fields alike.
            response.statusCode = 1003
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * execute api 2
     */
    fun getDeviceNames(hardwareInfo: RemoteProfile, device: Device): CategoryResponse {
        val builder = FormBody.Builder()
        builder.add("function_id", "2")
        // Function 2 takes only the device's region beyond function_id and customer_code.
        builder.add("region", device.region)
        val request = buildRequest(baseUrl + ircodePath, builder, hardwareInfo)

        val response = CategoryResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                val responseToJson = JSONObject(body?.string())
                response.statusCode = responseToJson.getInt("result_code")
                response.message = responseToJson.getString("result_des")
                if (response.statusCode == 1) {
                    val data = responseToJson.getJSONObject("result_data")
                    // The value isn't kept, but getJSONObject throws when deviceName15 is missing,
                    // so such a reply ends in 1002.
                    data.getJSONObject("deviceName15")
                    // Each key of deviceName30 becomes a Category with that key as id and its
                    // value as name.
                    val deviceNameJson = data.getJSONObject("deviceName30")
                    val categoryList = ArrayList<Category>()
                    for (key in deviceNameJson.keys()) {
                        categoryList.add(Category(key, deviceNameJson.getString(key)))
                    }
                    if (categoryList.size > 1) {
                        // DeviceTypeOrderComparator puts ids later in DeviceHelper.deviceTypeOrder
                        // first and unknown ids last.
                        categoryList.sortWith(DeviceTypeOrderComparator())
                    }
                    response.categoryList = categoryList
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1002
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * Unlike the database-backed builders, this skips no slots, so it yields exactly deviceCount
     * blank entries even for models with empty locations.
     */
    fun buildEmptyDeviceArray(deviceCount: Int): JSONArray {
        val deviceArray = JSONArray()
        for (i in 0 until deviceCount) {
            deviceArray.put(Device().toJson())
        }
        return deviceArray
    }

    /**
     * deviceCount is not used; the result is always an empty array, which the clear posts send as
     * the scene list.
     */
    fun buildEmptyArray(deviceCount: Int): JSONArray {
        val deviceArray = JSONArray()
        return deviceArray
    }

    /**
     * execute api 5
     */
    fun getCodeNumbers(hardwareInfo: RemoteProfile, region: String, deviceId: String, brandId: String): CodeResponse {
        val builder = FormBody.Builder()
        builder.add("function_id", "5")
        builder.add("region", region)
        builder.add("deviceId", deviceId)
        builder.add("brandId", brandId)
        builder.add("showModelNum", "1")
        val request = buildRequest(baseUrl + ircodePath, builder, hardwareInfo)
        // codeNumArray and scoreArray are filled in step, so index i of one belongs to index i of
        // the other.
        val codeNumArray = ArrayList<String>()
        val scoreArray = ArrayList<Int>()
        val response = CodeResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                val responseToJson = JSONObject(body?.string())
                response.statusCode = responseToJson.getInt("result_code")
                response.message = responseToJson.getString("result_des")
                if (response.statusCode == 1) {
                    val responseData = responseToJson.getString("result_data")
                    // result_data is parsed as text twice, once per field; codeNum and rank are
                    // objects keyed alike, and every codeNum key needs a rank holding integer
                    // text, or the call ends in 1006.
                    val codeNumString = JSONObject(responseData).get("codeNum").toString()
                    val rankString = JSONObject(responseData).get("rank").toString()
                    val codeNumData = JSONObject(codeNumString)
                    val codeRankData = JSONObject(rankString)
                    for (key in codeNumData.keys()) {
                        val codeNumValue = codeNumData.get(key).toString()
                        val codeRankValue = codeRankData.get(key).toString()
                        val rankValue = codeRankValue.toInt()
                        codeNumArray.add(codeNumValue)
                        scoreArray.add(rankValue)
                    }
                    if (codeNumArray.size > 0) {
                        // Keeps at most the first four codes in the order keys() yields them: 0..3
                        // is inclusive, so six codes give four entries and two codes give two.
                        for (i in 0..3) {
                            if (i < codeNumArray.size) {
                                response.codeList.add(CodeInfo(codeNumArray[i], scoreArray[i]))
                            }
                        }
                    } else {
                        // A reply with result_code 1 but no codes becomes 10062, with a message
                        // naming the region, device and brand asked for.
                        response.statusCode = 10062
                        response.message = "region:" + region + " device:" + deviceId + " brand" + brandId
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // 1006 covers network errors and missing or malformed fields alike.
            response.statusCode = 1006
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * execute api 9
     */
    fun getDbVersion(hardwareInfo: RemoteProfile): DbVersionResponse {
        val builder = FormBody.Builder()
        // Function 9 sends nothing beyond function_id and customer_code.
        builder.add("function_id", "9")
        val request = buildRequest(baseUrl + ircodePath, builder, hardwareInfo)

        val response = DbVersionResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                val responseToJson = JSONObject(body?.string())
                response.statusCode = responseToJson.getInt("result_code")
                response.message = responseToJson.getString("result_des")
                if (response.statusCode == 1) {
                    val data = responseToJson.getJSONObject("result_data")
                    val dbVersion = data.getString("ver")
                    // Dots become underscores: a version "2.1" is returned as "2_1".
                    response.dbVersion = dbVersion.replace(".", "_")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1009
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * Stored timers of the remote without the one to delete (to get a timer array)
     */
    fun excludeTimerArray(macAddress: String, toDeleteTimer: DeviceTimer): JSONArray {
        var timerArray = JSONArray()
        AppDatabase.getDatabase(context)!!.profileDao.getProfiles(macAddress).forEach {
            // A timer is left out when both virtualDeviceIdList and time equal toDeleteTimer's, so
            // every stored timer matching on both is dropped, not just the first; return@forEach
            // moves on to the next timer.
            if (it.virtualDeviceIdList == toDeleteTimer.virtualDeviceIdList && it.time == toDeleteTimer.time) {
                return@forEach
            }
            timerArray.put(it.toJson())
        }
        return timerArray
    }

    /**
     * execute api 502
     */
    fun getIrCodes(hardwareInfo: RemoteProfile, device: Device): DeviceCodeResponse {
        var deviceRecordList = ArrayList<DeviceRecord>()
        val builder = FormBody.Builder()
        // Function 502 fetches the code data for the device's region, category and code number.
        builder.add("function_id", "502")
        builder.add("region", device.region)
        builder.add("deviceId", device.categoryId)
        builder.add("codeNum", device.codeNum)

        val request = buildRequest(baseUrl + ircodePath, builder, hardwareInfo)

        val response = DeviceCodeResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                val responseToJson = JSONObject(body?.string())
                response.statusCode = responseToJson.getInt("result_code")
                response.message = responseToJson.getString("result_des")
                if (response.statusCode == 1) {
                    val data = JSONObject(responseToJson.getString("result_data"))
                    // AV is read as text and parsed again; irData and keyId inside it are objects
                    // keyed alike, and a key in irData without one in keyId throws and ends in
                    // 100502.
                    val av = JSONObject(data.getString("AV"))
                    val irData = JSONObject(av.get("irData").toString())
                    val keyId = JSONObject(av.get("keyId").toString())
                    for (key in irData.keys()) {
                        // Each key gives one DeviceRecord tying that key's irData and keyId to the
                        // device's remote, slot and code number, with the category stored as
                        // codeType.
                        val deviceRecord = DeviceRecord()
                        deviceRecord.codeNum = device.codeNum
                        deviceRecord.codeType = device.categoryId
                        deviceRecord.virtualDeviceId = device.virtualDeviceId
                        deviceRecord.macAddress = device.macAddress
                        deviceRecord.irData = irData.get(key).toString()
                        deviceRecord.keyId = keyId.get(key).toString()
                        deviceRecordList.add(deviceRecord)
                    }
                    response.deviceCodeList = deviceRecordList
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 100502
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * Device slots of the remote, with the slot of updateDevice emptied
     */
    fun buildDeviceArray(hardwareInfo: RemoteProfile, updateDevice: Device, deviceCount: Int): JSONArray {
        val deviceArray = JSONArray()
        // Slot ids run from 1 to deviceCount, and the four database-backed builders share this
        // skip rule: a slot is skipped when DeviceHelper lists an empty location at its index,
        // while slots past the end of that list are kept. Example: locations "a", "", "b" with
        // deviceCount 4 send slots 1, 3 and 4; ids come from the index, so skipping doesn't
        // renumber the rest.
        for (i in 0 until deviceCount) {
            val locationList = DeviceHelper.getDeviceLocations(hardwareInfo.modelNumber)
            if (i < locationList.size) {
                val location = locationList[i]
                if (location.length == 0) {
                    continue
                }
            }
            val deviceId = (i + 1).toString()

            val existedDevice = AppDatabase.getDatabase(context)?.deviceDao?.getDevice(hardwareInfo.macAddress, deviceId)
            // The slot whose stored device has updateDevice's virtualDeviceId is sent blank, so
            // the post carries that slot as empty.
            if (existedDevice != null && existedDevice.virtualDeviceId == updateDevice.virtualDeviceId) {
                deviceArray.put(Device().toJson())
            } else {
                // A stored device with no category set counts as empty and is sent blank too.
                if (existedDevice != null && !existedDevice.isCategoryUnset()) {
                    deviceArray.put(existedDevice.toJson())
                } else {
                    deviceArray.put(Device().toJson())
                }
            }
        }
        return deviceArray
    }

    /**
     * Fetches the stored devices, scenes and hardware info of the remote
     */
    fun fetchHardwareConfig(hardwareInfo: RemoteProfile): SyncResponse {
        val response = SyncResponse()
        val url = baseUrl + devicePath
        // No form is passed, so buildRequest leaves this as a GET carrying only the Authorization
        // header.
        val request = buildRequest(url, null, hardwareInfo)
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                // statusCode stays the HTTP 200 here, not 1 as in the other calls.
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
                val body = httpResponse.body
                val responseToJson = JSONObject(body?.string())
                var deviceListArray: JSONArray
                var sceneListArray: JSONArray
                if (responseToJson.has("deviceList")) {
                    deviceListArray = responseToJson.getJSONArray("deviceList")
                    // Parse errors inside parseDeviceList and parseSceneList are swallowed and
                    // give partial lists while statusCode stays 200. Devices are cut to the
                    // location count of the model held before the hardwareInfo update below.
                    response.deviceList = parseDeviceList(hardwareInfo.macAddress, deviceListArray.toString(), hardwareInfo)
                } else {
                    response.deviceList = ArrayList()
                }
                if (responseToJson.has("sceneList")) {
                    sceneListArray = responseToJson.getJSONArray("sceneList")
                    response.sceneList = parseSceneList(hardwareInfo.macAddress, sceneListArray.toString())
                } else {
                    response.sceneList = ArrayList()
                }
                if (responseToJson.has("hardwareInfo")) {
                    // response.hardwareInfo is the caller's own profile object, so the fields set
                    // below change the caller's profile too; remoteName is cleared and filled
                    // again only when the reply sends one.
                    response.hardwareInfo = hardwareInfo
                    response.hardwareInfo.remoteName = ""
                    val latestHardwareInfo = responseToJson.getJSONObject("hardwareInfo")
                    if (latestHardwareInfo.has("masterKey")) {
                        hardwareInfo.masterKey = latestHardwareInfo.getString("masterKey")
                    }
                    if (latestHardwareInfo.has("hardwareVersion")) {
                        hardwareInfo.hardwareVersion = latestHardwareInfo.getString("hardwareVersion")
                    }
                    if (latestHardwareInfo.has("modelNumber")) {
                        hardwareInfo.modelNumber = latestHardwareInfo.getString("modelNumber")
                    }
                    if (latestHardwareInfo.has("remoteName")) {
                        hardwareInfo.remoteName = latestHardwareInfo.getString("remoteName")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // 1000 covers network errors and a malformed top-level body; a missing list key only
            // yields an empty list.
            response.statusCode = 1000
            response.message = e.message.toString()
        }
        return response
    }

    /**
     * Same output as buildStoredDeviceArray: each kept slot sends its stored device when that
     * device has a category set, otherwise a blank entry.
     */
    fun buildDeviceArrayFromDb(hardwareInfo: RemoteProfile, deviceCount: Int): JSONArray {
        val deviceArray = JSONArray()
        for (i in 0 until deviceCount) {
            val locationList = DeviceHelper.getDeviceLocations(hardwareInfo.modelNumber)
            if (i < locationList.size) {
                val location = locationList[i]
                if (location.length == 0) {
                    continue
                }
            }

            val deviceId = (i + 1).toString()
            val existedDevice = AppDatabase.getDatabase(context)?.deviceDao?.getDevice(hardwareInfo.macAddress, deviceId)
            if (existedDevice != null && !existedDevice.isCategoryUnset()) {
                deviceArray.put(existedDevice.toJson())
            } else {
                deviceArray.put(Device().toJson())
            }
        }
        return deviceArray
    }

    /**
     * Device slots of the remote, taking the given devices by slot id over the stored ones
     */
    fun buildDeviceArrayWithMap(hardwareInfo: RemoteProfile, deviceList: HashMap<String, Device>, deviceCount: Int): JSONArray {
        val deviceArray = JSONArray()
        for (i in 0 until deviceCount) {
            val locationList = DeviceHelper.getDeviceLocations(hardwareInfo.modelNumber)
            if (i < locationList.size) {
                val location = locationList[i]
                if (location.length == 0) {
                    continue
                }
            }

            val deviceId = (i + 1).toString()

            val existedDevice = AppDatabase.getDatabase(context)?.deviceDao?.getDevice(hardwareInfo.macAddress, deviceId)
            // deviceList is keyed by slot id text such as "1" and "2"; a device from the map is
            // sent even when its category is unset.
            if (deviceList.containsKey(deviceId)) {
                deviceArray.put(deviceList[deviceId]?.toJson())
            } else {
                if (existedDevice != null && !existedDevice.isCategoryUnset()) {
                    deviceArray.put(AppDatabase.getDatabase(context)?.deviceDao?.getDevice(hardwareInfo.macAddress, deviceId)?.toJson())
                } else {
                    deviceArray.put(Device().toJson())
                }
            }
        }
        return deviceArray
    }

    /**
     * Each kept slot sends its stored device when it has a category set, otherwise a blank entry;
     * updateDevices posts this list unchanged.
     */
    fun buildStoredDeviceArray(hardwareInfo: RemoteProfile, deviceCount: Int): JSONArray {
        val deviceArray = JSONArray()
        for (i in 0 until deviceCount) {
            val locationList = DeviceHelper.getDeviceLocations(hardwareInfo.modelNumber)
            if (i < locationList.size) {
                val location = locationList[i]
                if (location.length == 0) {
                    continue
                }
            }

            val deviceId = (i + 1).toString()

            val existedDevice = AppDatabase.getDatabase(context)?.deviceDao?.getDevice(hardwareInfo.macAddress, deviceId)
            if (existedDevice != null && !existedDevice.isCategoryUnset()) {
                deviceArray.put(AppDatabase.getDatabase(context)?.deviceDao?.getDevice(hardwareInfo.macAddress, deviceId)?.toJson())
            } else {
                deviceArray.put(Device().toJson())
            }
        }
        return deviceArray
    }

    /**
     * Device slots of the remote, with the stored device replaced by updateDevice
     */
    fun buildUpdatedDeviceArray(hardwareInfo: RemoteProfile, updateDevice: Device, deviceCount: Int): JSONArray {
        val deviceArray = JSONArray()
        for (i in 0 until deviceCount) {
            val locationList = DeviceHelper.getDeviceLocations(hardwareInfo.modelNumber)
            if (i < locationList.size) {
                val location = locationList[i]
                if (location.length == 0) {
                    continue
                }
            }
            val deviceId = (i + 1).toString()

            val existedDevice = AppDatabase.getDatabase(context)?.deviceDao?.getDevice(hardwareInfo.macAddress, deviceId)
            // updateDevice takes the place of the slot whose stored device has the same
            // virtualDeviceId, but only when updateDevice has a category set and that slot has a
            // stored row; an edit for a slot with no stored row falls to the branches below and
            // sends that slot blank.
            if (existedDevice != null && !updateDevice.isCategoryUnset() && existedDevice.virtualDeviceId == updateDevice.virtualDeviceId) {
                deviceArray.put(updateDevice.toJson())
            } else {
                if (existedDevice != null && !existedDevice.isCategoryUnset()) {
                    deviceArray.put(existedDevice.toJson())
                } else {
                    deviceArray.put(Device().toJson())
                }
            }
        }
        return deviceArray
    }

    /**
     * execute api 4
     */
    fun getBrandsByOrder(hardwareInfo: RemoteProfile, region: String, categoryId: String): BrandResponse {
        val builder = FormBody.Builder()
        // Function 4 with orderOption BYREGION returns brand names plus an order value per brand.
        builder.add("function_id", "4")
        builder.add("region", region)
        builder.add("deviceId", categoryId)
        builder.add("orderOption", "BYREGION")
        val request = buildRequest(baseUrl + ircodePath, builder, hardwareInfo)

        val response = BrandResponse()
        try {
            val httpResponse = getClient().newCall(request).execute()
            if (httpResponse.code != 200) {
                response.statusCode = httpResponse.code
                response.message = httpResponse.message
            } else {
                val body = httpResponse.body
                val responseToJson = JSONObject(body?.string())
                response.statusCode = responseToJson.getInt("result_code")
                response.message = responseToJson.getString("result_des")
                if (response.statusCode == 1) {
                    val data = responseToJson.getJSONObject("result_data")
                    val brandNameJson = data.getJSONObject("brandName")
                    val orderJson = data.getJSONObject("order")
                    val brands = ArrayList<Brand>()
                    val keys = brandNameJson.keys()
                    orderJson.keys()
                    for (key in keys) {
                        // Every brand key needs an integer order entry; a missing or non-numeric
                        // one ends the call with 1004.
                        val order = orderJson.getString(key)
                        val brandName = brandNameJson.getString(key)
                        val rank = order.toInt()
                        brands.add(Brand(key, brandName, rank))
                    }
                    // Brands go in by ascending rank; sortedWith is stable, so equal ranks keep
                    // key order. They are added to whatever brandList holds, where getBrands
                    // replaces the list.
                    response.brandList.addAll(brands.sortedWith(BrandRankComparator()))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.statusCode = 1004
            response.message = e.message.toString()
        }
        return response
    }

    companion object {
        /**
         * One client for the whole process, created by getClient and read by cancelRequests.
         */
        private var httpClient: OkHttpClient? = null
    }
}

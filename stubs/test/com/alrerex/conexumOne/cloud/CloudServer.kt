/*
 * Stand-in for the app's cloud servers, which cannot be had here: the device store (deviceLogin,
 * device?version=1), the IR code service (ircode, function ids 2/3/4/5/9/502/504/505) and the photo
 * brand lookup (result.php). It is an okhttp MockWebServer dispatcher on 127.0.0.1 that computes each
 * answer from the request and the small IR data set in IrDataSet.kt. start() points ConexumApi at it
 * through the system properties conexum.baseUrl and conexum.photoLookupUrl.
 */
package com.alrerex.conexumOne.cloud

import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dispatch is synchronized, so requests are answered one at a time. A login with masterKey,
 * serialNo and customer_code issues a random token bound to "masterKey/serialNo". Every request
 * other than login and the photo lookup must carry that token as its Authorization header, or it
 * gets 401; device data is then stored and read back per remote. A smart search (504) opens a
 * conversation kept by id, and each 505 answer moves that conversation's candidate index and adds
 * to its steps. Tokens, stored data and conversations live only in memory, and nothing removes
 * them.
 */
class CloudServer : Dispatcher() {
    val server = MockWebServer()
    /** Remote (masterKey/serialNo) of each issued token. */
    private val tokens = HashMap<String, String>()
    /** Last posted `data` (deviceList, hardwareInfo, sceneList) of each remote. */
    val stored = HashMap<String, JSONObject>()
    private val conversations = HashMap<String, Conversation>()

    private class Conversation(val region: String, val candidates: List<String>) {
        var index = 0
        val steps = JSONArray()
    }

    fun start(): CloudServer {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("conexum.baseUrl", server.url("/").toString())
        System.setProperty("conexum.photoLookupUrl", server.url("/result.php").toString())
        return this
    }

    fun stop() = server.shutdown()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        if (path == "/result.php" && request.method == "POST") return photoLookup(request)
        val form = if (request.method == "POST") parseForm(request.body.readUtf8()) else emptyMap()
        if (path == "/deviceLogin" && request.method == "POST") return login(form)
        val remote = tokens[request.getHeader("Authorization") ?: ""]
            ?: return MockResponse().setResponseCode(401).setStatus("HTTP/1.1 401 Unauthorized")
        return when {
            path == "/device?version=1" && request.method == "GET" -> json(stored[remote] ?: JSONObject())
            path == "/device?version=1" && request.method == "POST" -> storeDevices(remote, form)
            path == "/ircode" && request.method == "POST" -> ircode(form)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun login(form: Map<String, String>): MockResponse {
        val masterKey = form["masterKey"] ?: ""
        val serialNo = form["serialNo"] ?: ""
        if (masterKey.isEmpty() || serialNo.isEmpty() || form["customer_code"].isNullOrEmpty()) {
            return json(JSONObject().put("code", 400).put("message", "masterKey, serialNo and customer_code are required"))
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = "$masterKey/$serialNo"
        return json(JSONObject().put("code", 200).put("token", token))
    }

    private fun storeDevices(remote: String, form: Map<String, String>): MockResponse {
        val data = JSONObject(form["data"] ?: return MockResponse().setResponseCode(400))
        stored[remote] = data
        return json(JSONObject().put("code", 200).put("message", "stored"))
    }

    private fun ircode(form: Map<String, String>): MockResponse {
        val region = form["region"] ?: ""
        val category = form["deviceId"] ?: ""
        val brand = form["brandId"] ?: ""
        return when (form["function_id"]) {
            "2" -> {
                val short = JSONObject()
                val long = JSONObject()
                IrDataSet.categories.forEach { (id, names) -> short.put(id, names.first); long.put(id, names.second) }
                ok(JSONObject().put("deviceName15", short).put("deviceName30", long))
            }
            "3", "4" -> {
                val brands = IrDataSet.brands[category] ?: return fail("no brands for device $category")
                val names = JSONObject()
                val order = JSONObject()
                brands.forEach { names.put(it.id, it.name); order.put(it.id, it.order.toString()) }
                ok(if (form["function_id"] == "4") JSONObject().put("brandName", names).put("order", order) else JSONObject().put("brandName", names))
            }
            "5" -> {
                val codes = IrDataSet.codes["$category/$brand"] ?: return fail("no codes for device $category brand $brand")
                val codeNum = JSONObject()
                val rank = JSONObject()
                codes.sortedBy { it.second }.forEachIndexed { i, c -> codeNum.put("$i", c.first); rank.put("$i", c.second.toString()) }
                ok(JSONObject().put("codeNum", codeNum.toString()).put("rank", rank.toString()).toString())
            }
            "9" -> ok(JSONObject().put("ver", IrDataSet.VERSION))
            "502" -> {
                val keys = IrDataSet.irData[form["codeNum"]] ?: return fail("no IR data for code ${form["codeNum"]}")
                val irData = JSONObject()
                val keyId = JSONObject()
                keys.forEachIndexed { i, k -> irData.put("$i", k.second); keyId.put("$i", k.first) }
                ok(JSONObject().put("AV", JSONObject().put("irData", irData.toString()).put("keyId", keyId.toString()).toString()).toString())
            }
            "504" -> {
                val candidates = form["preCodeNums"]?.split(",")?.filter { it.isNotEmpty() }
                    ?: IrDataSet.codes["$category/$brand"]?.sortedBy { it.second }?.map { it.first }
                if (candidates.isNullOrEmpty()) return fail("no codes for device $category brand $brand")
                val id = UUID.randomUUID().toString()
                conversations[id] = Conversation(region, candidates)
                ok(JSONObject().put("conversation_id", id).toString())
            }
            "505" -> answer(conversations[form["conversation_id"]] ?: return fail("unknown conversation"), form["answer"] ?: "")
            else -> fail("unknown function ${form["function_id"]}")
        }
    }

    /**
     * STAND starts over at the best-ranked candidate, NO and SKIP move to the next one (none left:
     * "end"), YES ends with the current one and its full key set.
     */
    private fun answer(cv: Conversation, answer: String): MockResponse {
        when (answer) {
            "STAND" -> cv.index = 0
            "NO", "SKIP" -> cv.index++
            "YES" -> {
                val codeNum = cv.candidates[cv.index]
                val keys = IrDataSet.irData[codeNum] ?: emptyList()
                val set = JSONObject().put("irData", JSONArray(keys.map { it.second }).toString()).put("keyId", JSONArray(keys.map { it.first }).toString())
                return ok(JSONObject().put("action", "result").put("codeNum", codeNum).put("region", cv.region)
                    .put("layoutType", "AV").put("AV", set.toString()).toString())
            }
            else -> return fail("unknown answer $answer")
        }
        if (cv.index >= cv.candidates.size) return ok(JSONObject().put("action", "end").toString())
        val codeNum = cv.candidates[cv.index]
        val testKey = IrDataSet.irData[codeNum]?.firstOrNull() ?: ("" to "")
        cv.steps.put(JSONObject().put("codes", (cv.candidates.size - cv.index).toString())
            .put("codeNums", cv.candidates.subList(cv.index, cv.candidates.size).joinToString(","))
            .put("keyName", IrDataSet.keyNames[testKey.first] ?: testKey.first).put("keyId", testKey.first)
            .put("layoutType", "AV").put("irData", testKey.second).put("answer", answer)
            .put("region", cv.region).put("isLast", cv.index == cv.candidates.size - 1))
        return ok(JSONObject().put("action", "continue").put("steps", cv.steps.toString()).toString())
    }

    /** The photo is not looked at: the category's brands, each with its best-ranked code. */
    private fun photoLookup(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "") ?: ""
        val fields = HashMap<String, String>()
        var imageSize = 0L
        val reader = MultipartReader(request.body, boundary)
        while (true) {
            val part = reader.nextPart() ?: break
            val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1) ?: continue
            if (name == "image") imageSize = part.body.readByteString().size.toLong() else fields[name] = part.body.readUtf8()
        }
        if (imageSize == 0L) return MockResponse().setResponseCode(400)
        val codeNum = JSONArray()
        val brandId = JSONArray()
        val brandName = JSONArray()
        val category = fields["deviceId"] ?: ""
        IrDataSet.brands[category]?.sortedBy { it.order }?.forEach { b ->
            val best = IrDataSet.codes["$category/${b.id}"]?.minByOrNull { it.second } ?: return@forEach
            codeNum.put(best.first); brandId.put(b.id); brandName.put(b.name)
        }
        return json(JSONObject().put("result_code", 1).put("result_des", "success")
            .put("result_data", JSONObject().put("codeNum", codeNum).put("brandId", brandId).put("brandName", brandName)))
    }

    private fun parseForm(body: String): Map<String, String> =
        body.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun ok(data: Any) = json(JSONObject().put("result_code", 1).put("result_des", "success").put("result_data", data))

    private fun fail(reason: String) = json(JSONObject().put("result_code", 0).put("result_des", reason))

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
}

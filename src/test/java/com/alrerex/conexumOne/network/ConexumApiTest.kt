/*
 * Exercises ConexumApi against a CloudServer started for each test, with a RemoteProfile that
 * carries the token from a login in setUp. The tests upload a device and a scene, then fetch them
 * back and save them through HardwareSync into the database. They also chain category, brand and
 * code lookups into IR records that KeyMapper turns into key entries, step through a smart-search
 * conversation and a photo lookup, and check how failures come back. tearDown stops the server
 * after every test.
 */
package com.alrerex.conexumOne.network

import com.alrerex.conexumOne.cloud.CloudServer
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.jsetup.KeyMapper
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.model.Scene
import com.alrerex.conexumOne.model.SceneKey
import com.alrerex.conexumOne.sync.HardwareSync
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConexumApiTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val mac = "AA:BB:CC:DD:EE:01"
    private lateinit var cloud: CloudServer
    private lateinit var api: ConexumApi
    private lateinit var remote: RemoteProfile
    /**
     * JUnit builds a new test instance for each test, so changes to tv.codeNum in one test do not
     * carry into another.
     */
    private val tv = Device(mac, "1", "Living TV", "1", "101", "Alto", "US", "", "", 0)

    @Before
    fun setUp() {
        cloud = CloudServer().start()
        api = ConexumApi(ctx)
        // A null login fails setUp here, before any test body runs.
        val login = api.login("MK-1", "SN-1")!!
        assertEquals(200, login.statusCode)
        remote = RemoteProfile(mac, "BW8492", "V39", login.token, "SN-1", "Den", "MK-1")
    }

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun devicesAndScenesGoToTheCloudAndComeBackIntoTheDatabase() {
        val db = AppDatabase.getDatabase(ctx)!!
        tv.codeNum = "1011"
        db.deviceDao.insertDevices(tv)
        val scene = Scene(mac, "1", "Movie", "")
        scene.controlKeys.add(SceneKey(mac, "1", 1, "13", "0", "1"))
        // The device is stored locally first, then the scene is uploaded with the number 6.
        assertTrue(api.updateSceneControl(scene, remote, 6).isSuccess)

        // The local rows are deleted, so the checks below can only pass from data that came back
        // from the cloud.
        db.deviceDao.deleteByKey(mac)
        db.historyDao.deleteHistory(mac)
        // The version and the names are left null; the fetch fills masterKey and hardwareVersion
        // from the cloud, as the next checks show.
        val fresh = RemoteProfile(mac, "BW8492", null, remote.token, "SN-1", null, null)
        val result = api.fetchHardwareConfig(fresh)
        assertTrue(result.isSuccess)
        assertEquals("MK-1", fresh.masterKey)
        assertEquals("V39", fresh.hardwareVersion)
        HardwareSync.saveHardwareSync(result.hardwareInfo, ctx, result.deviceList, result.sceneList)

        assertEquals(listOf("Living TV" to "1011"), db.deviceDao.getDevices(mac).map { it.name to it.codeNum })
        assertEquals(listOf("Movie"), db.historyDao.getHistory(mac).map { it.sceneName })
        assertEquals(listOf("13"), db.favoriteDao.getFavorites(mac, "1").map { it.keyId })
    }

    @Test
    fun codeListsLeadToIrDataMappedByKeyMapper() {
        assertEquals(listOf("1", "6", "10"), api.getDeviceNames(remote, tv).categoryList.map { it.id })
        // getBrandsByOrder keeps the server's order, while getBrands below comes back sorted.
        assertEquals(listOf("Brisa", "Alto", "Éclat", "Fjord"), api.getBrandsByOrder(remote, "US", "1").brandList.map { it.name })
        // Sorted with accents folded: Éclat among the E names.
        assertEquals(listOf("Alto", "Brisa", "Éclat", "Fjord"), api.getBrands(remote, "US", "1").brandList.map { it.name })
        val codes = api.getCodeNumbers(remote, "US", "1", "101").codeList
        // Each code comes back with a rank, 1 to 3 in the order listed.
        assertEquals(listOf("1011" to 1, "1012" to 2, "1013" to 3), codes.map { it.codeNum to it.codeRank })

        tv.codeNum = codes[0].codeNum
        val records = api.getIrCodes(remote, tv).deviceCodeList
        // Only primary entries are compared, and as a set, so their order does not matter.
        val entries = KeyMapper(remote.modelNumber, records, tv.region, tv.categoryId).buildEntries(remote, tv)
        assertEquals(setOf("11EE08F7", "11EE40BF", "11EEC03F", "11EE20DF"), entries.filter { it.primary }.map { it.irData }.toSet())
    }

    @Test
    fun smartSearchStepsThroughCodesToAResult() {
        val cv = api.startIrConversation(remote, tv)
        assertTrue(cv.isSuccess)
        // Each answer is sent with the conversation id from the start; "STAND" lets the search
        // continue.
        var reply = api.sendConversationAnswer(remote, cv.cvId, "STAND").json
        assertEquals("continue", reply["action"])
        reply = api.sendConversationAnswer(remote, cv.cvId, "NO").json
        // steps is parsed again from its text, so it works whether the reply holds a JSON array or
        // a string.
        val steps = JSONArray(reply["steps"].toString())
        assertEquals(2, steps.length())
        // The second step carries the IR data of code 1012, the code that YES then returns.
        assertEquals("12ED08F7", steps.getJSONObject(1).getString("irData"))
        reply = api.sendConversationAnswer(remote, cv.cvId, "YES").json
        assertEquals("result" to "1012", reply["action"] to reply["codeNum"])
    }

    @Test
    fun photoLookupAnswersWithTheCategoryBrands() {
        // Three bytes are enough for the lookup to run; the answer depends on region "US" and
        // category "6".
        val photo = File.createTempFile("remote", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val found = api.recognizeImage(photo.path, "US", "6")
        assertEquals(200, found.statusCode)
        assertEquals(listOf("6011", "6021"), found.codeNums)
        assertEquals(listOf("Cinema", "Disca"), found.brandName)
    }

    @Test
    fun failuresComeBackInTheResponse() {
        remote.setToken("stale")
        // A stale token gives 401 in the response instead of an exception.
        assertEquals(401, api.fetchHardwareConfig(remote).statusCode)
        remote.setToken(api.login("MK-1", "SN-1")!!.token)
        val none = api.getCodeNumbers(remote, "US", "1", "999")
        // An unknown brand gives status 0 and an empty code list.
        assertEquals(0 to 0, none.statusCode to none.codeList.size)
        cloud.stop()
        // With the server stopped, 1003 is not an HTTP status, so it comes from the client when no
        // server answers.
        assertEquals(1003, api.getBrands(remote, "US", "1").statusCode)
    }
}

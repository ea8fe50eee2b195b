package com.alrerex.conexumOne.jsetup

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.AsyncTask
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.LocalPrefs
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.connectionFailDialogBuilder
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.getCurrentRegion
import com.alrerex.conexumOne.model.Brand
import com.alrerex.conexumOne.model.Category
import com.alrerex.conexumOne.model.CodeInfo
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.network.AnalyticsLogger
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.view.LoadingDialog

/**
 * Host of the device-setup wizard. Extras: "mode" (101 first setup, 102 add device, 103/104 set up
 * the given "device" again, 107 smart search; the fragments switch to 108 for troubleshooting) and
 * "device". A flow is a list of stage ids; each stage shows its fragment, and the stages without
 * one (code sets) load from the cloud and move on.
 */
class JAddDeviceActivity : AppCompatActivity() {

    companion object {
        const val stageDebug = 0
        const val stageSlot = 1
        const val stageCategory = 2
        const val stageBrand = 3
        const val stageName = 4
        const val stageNumber = 5
        const val stageCodes = 6
        const val stageAnother = 7
        const val stageDownload = 8
        const val stageTest = 9
        const val stageTroubleshoot = 10
        const val stageCongratulation = 11
        const val stageHowTo = 12
        const val stageSmartSearch = 13
        const val stageRetry = 14
        const val stageSelectDevice = 22

        // Modes 101 and 102; "another device?" starts the flow again for the next slot.
        val flowAddDevice = arrayListOf(stageDebug, stageSlot, stageCategory, stageBrand, stageName, stageNumber, stageCodes,
            stageAnother, stageDownload, stageTest, stageTroubleshoot, stageCongratulation)
        // The add flow once every slot of the remote is taken.
        val flowWithDevice = arrayListOf(stageSlot, stageCategory, stageBrand, stageName, stageNumber, stageCodes,
            stageDownload, stageTest, stageTroubleshoot, stageCongratulation)
        // Mode 107: the codes come from the smart search.
        val flowSearchCodes = arrayListOf(stageSlot, stageCategory, stageBrand, stageSmartSearch, stageName,
            stageDownload, stageTest, stageTroubleshoot, stageCongratulation)
        // A device ran out of code sets while troubleshooting.
        val flowDeleteDevice = arrayListOf(stageHowTo)
        // A device picked for a retry has no code set left.
        val noCodeFlow = arrayListOf(stageHowTo)
        // Modes 103, 104 and no mode: the given device keeps its slot and name.
        private val flowEditDevice = arrayListOf(stageCategory, stageBrand, stageNumber, stageCodes,
            stageDownload, stageTest, stageTroubleshoot, stageCongratulation)
        // Mode 108: the picked devices take their next code set.
        private val flowTroubleshoot = arrayListOf(stageSelectDevice, stageCodes, stageDownload, stageTest,
            stageRetry, stageCongratulation)
        // Remotes whose slots are picked on the bank click map.
        private val bankModels = listOf("Philips SRP8821S_27", "Philips SRP8221S_27", "Philips SRP4221B_27",
            "Philips SRP2017B", "GE 42192", "GE 60339", "Philips SRP9020B_27")
    }

    var mode = 0
    var flowStages: ArrayList<Int> = flowAddDevice
    var currentStageIndex = -1
        private set
    private var currentStage = -1
    var isAddFlow = false
        private set
    private var startedAt = 0L
    private var pausedAt = 0L
    var paused = false
        set(value) {
            if (value && !field) pausedAt = SystemClock.elapsedRealtime()
            field = value
        }
    /** Seconds spent in the wizard, up to the pause. */
    val stageTickCount: Int
        get() = (((if (paused) pausedAt else SystemClock.elapsedRealtime()) - startedAt) / 1000).toInt()
    private var restartingFlow = false
    private var smartSearch = false
    private var showOtherCategory = false
    var showOtherBrand = false

    var currentDevice = Device()
    val allDevices = HashMap<String, Device>()
    val tempDeviceList = ArrayList<Device>()
    private val codeSetsByDevice = HashMap<String, ArrayList<CodeInfo>>()
    private val selectedCodes = ArrayList<CodeInfo>()
    private val deviceCodesByKey = HashMap<String, ArrayList<DeviceRecord>>()
    private var deviceCodes = ArrayList<DeviceRecord>()
    /** Setting the codes of the current device also queues the device and its codes for download. */
    var currentDeviceCodes: ArrayList<DeviceRecord>
        get() = deviceCodes
        set(value) {
            deviceCodes = value
            allDevices[currentDevice.virtualDeviceId] = currentDevice
            if (value.isNotEmpty()) deviceCodesByKey[currentDevice.virtualDeviceId] = value
        }
    private var currentKey = ""
    private var defaultDeviceKey = ""

    private val categories = ArrayList<Category>()
    val brands = ArrayList<Brand>()
    val majorBrands = ArrayList<Brand>()

    var connectionService: DeviceConnectionService? = null
        private set
    var analyticsLogger: AnalyticsLogger? = null
        private set
    private var loadingDialog: LoadingDialog? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {}

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            connectionService = (service as DeviceConnectionService.ConnectionBinder).getService()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        startedAt = SystemClock.elapsedRealtime()
        analyticsLogger = AnalyticsLogger(this, getCurrentHardwareInfo(this))
        bindService(Intent(this, DeviceConnectionService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)

        mode = intent.getIntExtra("mode", 0)
        isAddFlow = mode == 101
        newDevice()
        (intent.getSerializableExtra("device") as Device?)?.let {
            currentDevice = it
            defaultDeviceKey = it.virtualDeviceId
        }
        initFlow()
        goToStage(0)
    }

    override fun onDestroy() {
        showLoading(false)
        try {
            unbindService(serviceConnection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    private fun newDevice() {
        currentDevice = Device()
        currentDevice.macAddress = getCurrentHardwareInfo(this).macAddress
        currentDevice.region = getCurrentRegion()
        deviceCodes = ArrayList()
    }

    /** Takes the flow of the current mode; the next advanceStage goes on after the current stage. */
    fun initFlow() {
        flowStages = when (mode) {
            101, 102 -> flowAddDevice
            107 -> flowSearchCodes
            108 -> flowTroubleshoot
            else -> flowEditDevice
        }
        // A smart search started from the help screen keeps the device's slot, category and brand.
        if (smartSearch) {
            smartSearch = false
            currentStage = stageBrand
        }
    }

    /** Moves to the stage after the current one in the flow, or to the flow's first stage. */
    fun advanceStage() {
        if (currentStage == stageAnother && restartingFlow) {
            restartFlow()
            return
        }
        if (currentStage == stageDownload) saveDevices()
        goToStage(flowStages.indexOf(currentStage) + 1)
    }

    /** Shows the stage at the index of the flow; an index outside the flow ends the wizard. */
    fun goToStage(index: Int) {
        if (index < 0 || index >= flowStages.size) {
            finish()
            return
        }
        currentStageIndex = index
        currentStage = flowStages[index]
        showOtherCategory = false
        showOtherBrand = false
        when (currentStage) {
            stageDebug -> if (LocalPrefs(this).isDebugMode) replaceFragment(DebugDescFragment()) else advanceStage()
            stageCategory -> load(index, { fetchCategories() }) { replaceFragment(fragmentFor(stageCategory)) }
            stageBrand -> load(index, { fetchBrands() }) {
                // Only the photo search names a code with the brand.
                currentDevice.codeNum = ""
                replaceFragment(fragmentFor(stageBrand))
            }
            stageCodes -> load(index, { fetchCodes() }) { advanceStage() }
            stageCongratulation -> if (isAddFlow) {
                startActivity(Intent(this, JCongratulationActivity::class.java))
                finish()
            } else replaceFragment(CongratulationFragment())
            else -> replaceFragment(fragmentFor(currentStage))
        }
    }

    fun isDifferentStage(stageIndex: Int) = stageIndex != currentStageIndex

    fun restartFlow() {
        restartingFlow = false
        newDevice()
        goToStage(0)
    }

    fun setRestartingFlow(restart: Boolean) {
        restartingFlow = restart
    }

    fun setSmartSearch(smart: Boolean) {
        smartSearch = smart
    }

    fun setShowOtherCategory(show: Boolean) {
        showOtherCategory = show
    }

    /** Leaves the "other" list first, then goes to the previous stage that has a screen. */
    fun handleBackNavigation() {
        if (showOtherCategory || showOtherBrand) {
            goToStage(currentStageIndex)
            return
        }
        var i = flowStages.indexOf(currentStage) - 1
        while (i >= 0 && (flowStages[i] == stageCodes || flowStages[i] == stageDebug)) i--
        if (i < 0) finish() else goToStage(i)
    }

    override fun onBackPressed() {
        handleBackNavigation()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            handleBackNavigation()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun fragmentFor(stage: Int): Fragment {
        val bankModel = bankModels.contains(getCurrentHardwareInfo(this).modelNumber)
        return when (stage) {
            stageSlot -> if (bankModel) BankSelectFragment() else DeviceLocationFragment()
            stageCategory -> if (bankModel) BankCategoryFragment() else CategoryFragment()
            stageBrand -> if (bankModel) BrandSearchFragment() else BrandFragment()
            stageName -> if (bankModel) BankDeviceNameFragment() else DeviceNameFragment()
            stageNumber -> SetupNumberFragment()
            stageAnother -> AnotherDeviceFragment()
            stageDownload -> DownloadFragment()
            stageTest -> JTestKeyFragment()
            stageTroubleshoot -> JTroubleshootingFragment()
            stageRetry -> TroubleshootingFragment()
            stageSmartSearch -> SmartSearchFragment()
            stageSelectDevice -> SelectDeviceFragment()
            else -> HowToFragment()
        }
    }

    fun replaceFragment(fragment: Fragment) {
        fragment.setHasOptionsMenu(true)
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }

    fun replaceHistory(fragment: Fragment) = replaceFragment(fragment)

    fun showLoading(show: Boolean) {
        loadingDialog?.dismiss()
        loadingDialog = if (show) LoadingDialog(this).show() else null
    }

    /** The end of a setup: the master volume is offered before the congratulation screen. */
    fun showMasterVolumeHelp() {
        startActivity(Intent(this, SelectMasterVolDeviceActivity::class.java).putExtra("isSetup", true))
        finish()
    }

    /** Runs the cloud request in the background; on failure offers a retry of the stage. */
    private fun load(stageIndex: Int, request: () -> Pair<Int, String>?, then: () -> Unit) {
        showLoading(true)
        AsyncTask.execute {
            val failure = request()
            runOnUiThread {
                showLoading(false)
                if (isFinishing || isDifferentStage(stageIndex)) return@runOnUiThread
                if (failure == null) then()
                else connectionFailDialogBuilder(this, failure.first, failure.second)
                    .setPositiveButton(R.string.Retry) { _, _ -> goToStage(stageIndex) }
                    .create().show()
            }
        }
    }

    private fun fetchCategories(): Pair<Int, String>? {
        if (categories.isNotEmpty()) return null
        val res = ConexumApi(this).getDeviceNames(getCurrentHardwareInfo(this), currentDevice)
        if (!res.isSuccess()) return Pair(res.statusCode, res.message)
        categories.addAll(res.categoryList)
        return null
    }

    private fun fetchBrands(): Pair<Int, String>? {
        val api = ConexumApi(this)
        val hw = getCurrentHardwareInfo(this)
        val all = api.getBrands(hw, currentDevice.region, currentDevice.categoryId)
        if (!all.isSuccess()) return Pair(all.statusCode, all.message)
        val major = api.getBrandsByOrder(hw, currentDevice.region, currentDevice.categoryId)
        if (!major.isSuccess()) return Pair(major.statusCode, major.message)
        brands.clear()
        brands.addAll(all.brandList)
        majorBrands.clear()
        majorBrands.addAll(major.brandList)
        return null
    }

    /**
     * Outside troubleshooting the current device takes the first of its brand's code sets (the
     * one the photo search named first); then every device waiting for codes gets the IR codes of
     * its code set, mapped to the remote's keys.
     */
    private fun fetchCodes(): Pair<Int, String>? {
        val api = ConexumApi(this)
        val hw = getCurrentHardwareInfo(this)
        if (mode != 108) {
            val d = currentDevice
            val res = api.getCodeNumbers(hw, d.region, d.categoryId, d.brandId)
            if (!res.isSuccess()) return Pair(res.statusCode, res.message)
            val codeSets = res.codeList
            if (d.codeNum.isNotEmpty()) {
                codeSets.removeAll { it.codeNum == d.codeNum }
                codeSets.add(0, CodeInfo(d.codeNum, 0))
            }
            val first = codeSets.removeAt(0)
            d.codeNum = first.codeNum
            d.codeRank = first.codeRank
            codeSetsByDevice[d.virtualDeviceId] = codeSets
            selectedCodes.add(first)
            tempDeviceList.add(d)
            currentKey = d.virtualDeviceId
        }
        for (d in if (mode == 108) ArrayList(tempDeviceList) else arrayListOf(currentDevice)) {
            val res = api.getIrCodes(hw, d)
            if (!res.isSuccess) return Pair(res.statusCode, res.message)
            currentDevice = d
            currentDeviceCodes = KeyMapper(hw.modelNumber!!, res.deviceCodeList, d.region, d.categoryId).buildEntries(hw, d)
        }
        return null
    }

    /** After the download: the devices and their codes are stored, then posted to the cloud. */
    private fun saveDevices() {
        val hw = getCurrentHardwareInfo(this)
        val db = AppDatabase.getDatabase(this)!!
        val devices = HashMap(allDevices)
        for ((id, d) in devices) {
            db.deviceDao.insertDevices(d)
            db.codeDao.deleteCodes(hw.macAddress, id)
            deviceCodesByKey[id]?.forEach { db.codeDao.insertCodes(it) }
            analyticsLogger?.logConfigurations(d)
        }
        AsyncTask.execute {
            ConexumApi(this).updateDevicesFromMap(devices, hw, DeviceHelper.getDeviceLocations(hw.modelNumber).size)
        }
    }

    fun getCategories() = categories
    fun getCodeSetsByDevice() = codeSetsByDevice
    fun getSelectedCodes() = selectedCodes
    fun getDeviceCodesByKey() = deviceCodesByKey
    fun getCurrentKey() = currentKey
    fun setCurrentKey(key: String) {
        currentKey = key
    }
    fun getDefaultDeviceKey() = defaultDeviceKey
}

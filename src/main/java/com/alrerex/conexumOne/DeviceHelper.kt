package com.alrerex.conexumOne

import android.content.Context
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.model.Option
import com.alrerex.conexumOne.model.StartPairStep

/**
 * The app's knowledge of the remote models it supports, of the device categories and of the IR key
 * ids. Model numbers are the strings the remote reports ("Philips SRP4221B_27", "GE 60339", ...);
 * an unknown or null model is treated like the six-button remotes. Reached both as
 * `DeviceHelper.x` and as `DeviceHelper.instance.x`.
 */
object DeviceHelper {
    val instance: DeviceHelper get() = this

    private val eightButtonModels = listOf("Philips SRP8821S_27", "Philips SRP8221S_27")
    private val fourButtonModels = listOf("Philips SRP4221B_27", "GE 60339", "Philips SRP9020B_27")
    // Models whose keys KeyMapper maps by its model rules; they have their own app and info keys.
    private val pageKeyModels = listOf("Philips SRP8821S_27", "Philips SRP4221B_27", "Philips SRP2017B",
        "GE 42192", "GE 60339", "Philips SRP9020B_27", "Philips SRP8221S_27")

    private fun buttonCount(model: String?) = when (model) {
        in eightButtonModels -> 8
        in fourButtonModels -> 4
        else -> 6
    }

    /**
     * The device locations (slots) of the remote, in slot order: entry i is virtual device id
     * i + 1. An empty entry is a slot the model does not have; four-button models end with two, so
     * every list holds at least the six names the timer screen shows.
     */
    fun getDeviceLocations(model: String?): ArrayList<String> {
        val names = arrayListOf("TV", "Cable/SAT", "DVD/Blu-ray", "Audio", "Streaming", "Aux", "Game", "Other")
        return when (buttonCount(model)) {
            4 -> ArrayList(names.take(4) + listOf("", ""))
            else -> ArrayList(names.take(buttonCount(model)))
        }
    }

    /**
     * Firmware shipped in the assets for each model (see OTAUpdateActivity.loadFirmwareBytes); an
     * unlisted model gets the default image's version.
     */
    fun getLatestVersion(model: String?): String = when (model) {
        "BW8611" -> "1.1.0.44"
        "Philips SRP8221S_27", "Philips SRP8821S_27" -> "V42"
        "GE 42192", "Philips SRP4221B_27", "Philips SRP9020B_27", "GE 60339", "Philips SRP2017B" -> "V40"
        else -> "V39"
    }

    /**
     * True when the model's shipped firmware is newer than the version the remote reports. The
     * numbers in each version are compared in turn ("V39" < "V40", "1.1.0.9" < "1.1.0.44"); an
     * unknown (null or empty) version never asks for an update.
     */
    fun isUpdateAvailable(currentVersion: String?, model: String?): Boolean {
        if (currentVersion.isNullOrEmpty()) return false
        val current = versionNumbers(currentVersion)
        val latest = versionNumbers(getLatestVersion(model))
        for (i in 0 until maxOf(current.size, latest.size)) {
            val c = current.getOrElse(i) { 0 }
            val l = latest.getOrElse(i) { 0 }
            if (c != l) return l > c
        }
        return false
    }

    private fun versionNumbers(version: String) =
        Regex("\\d+").findAll(version).map { it.value.toLong() }.toList()

    // Category ids of the code service, with their names and icons.
    private val categories = linkedMapOf(
        "1" to (R.string.category_tv to R.drawable.ic_category_tv),
        "2" to (R.string.category_cable to R.drawable.ic_category_cable),
        "5" to (R.string.category_satellite to R.drawable.ic_category_satellite),
        "36" to (R.string.category_streaming to R.drawable.ic_category_streaming),
        "6" to (R.string.category_dvd to R.drawable.ic_category_dvd),
        "8" to (R.string.category_bluray to R.drawable.ic_category_bluray),
        "10" to (R.string.category_audio to R.drawable.ic_category_audio),
        "11" to (R.string.category_soundbar to R.drawable.ic_category_soundbar),
        "12" to (R.string.category_projector to R.drawable.ic_category_projector),
        "14" to (R.string.category_game to R.drawable.ic_category_game),
        "16" to (R.string.category_dvr to R.drawable.ic_category_dvr),
        "88" to (R.string.category_other to R.drawable.ic_category_other)
    )

    /** An unknown id (such as the grid's placeholder "") has an empty name. */
    fun getCategoryName(ctx: Context, id: String?): String =
        categories[id ?: ""]?.let { ctx.getString(it.first) } ?: ""

    /** Icon of the category in the given style (1: list icon); 0 for an unknown id. */
    fun getCategoryIcon(style: Int, id: String?): Int = categories[id ?: ""]?.second ?: 0

    /** The categories shown first, in this order. */
    fun getMainCategoryIds() = listOf("1", "2", "5", "36", "6", "8")

    /** The categories behind "Other", in this order. */
    fun getOtherCategoryIds() = listOf("10", "11", "12", "14", "16", "88")

    /** Categories that can hold the master volume. */
    fun getMasterVolumeCategories() = listOf("1", "10", "11")

    /** Every device type the model can set up. */
    fun getDeviceTypes(model: String?) = getMainCategoryIds() + getOtherCategoryIds()

    /** Category order for sorting the code service's list: later ids sort first. */
    val deviceTypeOrder: Array<String> get() = getDeviceTypes(null).reversed().toTypedArray()

    /**
     * Remote images of the model's banks, page 1 first; the bank count is the size.
     */
    fun pagesFor(model: String?): List<Int> = when (buttonCount(model)) {
        4 -> listOf(R.drawable.ge_remote_4_page1, R.drawable.ge_remote_4_page2,
            R.drawable.ge_remote_4_page3, R.drawable.ge_remote_4_page4)
        8 -> listOf(R.drawable.ge_remote_8_page1, R.drawable.ge_remote_8_page2,
            R.drawable.ge_remote_8_page3, R.drawable.ge_remote_8_page4, R.drawable.ge_remote_8_page5,
            R.drawable.ge_remote_8_page6, R.drawable.ge_remote_8_page7, R.drawable.ge_remote_8_page8)
        else -> listOf(R.drawable.ge_remote_6_page1, R.drawable.ge_remote_6_page2,
            R.drawable.ge_remote_6_page3, R.drawable.ge_remote_6_page4, R.drawable.ge_remote_6_page5,
            R.drawable.ge_remote_6_page6)
    }

    /** Image of the model's remote with the given 1-based page shown. */
    fun getButtonImage(model: String?, page: Int): Int = pagesFor(model)[page - 1]

    // Colors of the click maps' bank areas (red, green, blue), page 1 first.
    private val pageColors = listOf(
        Triple(255, 0, 0), Triple(0, 255, 0), Triple(0, 0, 255), Triple(255, 255, 0),
        Triple(255, 0, 255), Triple(0, 255, 255), Triple(128, 0, 0), Triple(0, 128, 0)
    )

    /** The 1-based page whose click-map color this is, or 0 for none. */
    fun findPageIndex(r: Int, g: Int, b: Int): Int = pageColors.indexOf(Triple(r, g, b)) + 1

    /** Picture of the remote's buzzer level (1 low, 2 medium, 3 high). */
    fun getVolumeImage(model: String?, level: Int): Int = when (level) {
        3 -> R.drawable.ic_buzzer_high
        2 -> R.drawable.ic_buzzer_med
        else -> R.drawable.ic_buzzer_low
    }

    /** Animation (an animation-list) of how a scene is triggered on the remote. */
    fun getSetupImage(model: String?, scene: Int): Int = R.drawable.anim_scene_trigger

    /** Animation (an animation-list) of setting the master volume on the remote. */
    fun getAnimationRes(model: String?): Int = R.drawable.anim_master_volume

    // IR key ids of the code service.
    fun keyDigit1() = "1"
    fun keyDigit2() = "2"
    fun keyDigit3() = "3"
    fun keyDigit4() = "4"
    fun keyDigit5() = "5"
    fun keyDigit6() = "6"
    fun keyDigit7() = "7"
    fun keyDigit8() = "8"
    fun keyDigit9() = "9"
    fun keyDigit0() = "10"
    fun keyEnter() = "11"
    fun keyDash() = "12"
    fun keyPlay() = "41"
    fun keyPause() = "42"
    fun keyStop() = "43"
    fun keyFastForward() = "44"
    fun keyRecord() = "45"
    fun keyMenu() = "46"

    object brandCatalog {
        fun powerKey() = "13"
        fun inputKey() = "14"
        fun muteKey() = "15"
        fun volumeUpKey() = "16"
        fun volumeDownKey() = "17"
        fun channelUpKey() = "18"
        fun channelDownKey() = "19"
        fun menuKey() = "20"
        fun homeKey() = "21"
        fun exitKey() = "22"
        fun infoKey() = "23"
        fun lastChannelKey() = "25"
        fun sleepKey() = "26"
        fun upKey() = "27"
        fun downKey() = "28"
        fun leftKey() = "29"
        fun rightKey() = "30"
        fun okKey() = "31"
        fun ejectKey() = "32"
        fun ejectAltKey() = "33"
        fun exitAltKey() = "34"
        fun app1Key() = "35"

        /** The app key of the models KeyMapper maps by page keys; the common one otherwise. */
        fun app1KeyFor(model: String?) = if (model in pageKeyModels) "101" else app1Key()

        /** The info key of the models KeyMapper maps by page keys; the common one otherwise. */
        fun infoKeyFor(model: String?) = if (model in pageKeyModels) "69" else infoKey()
    }

    private val keyLabels = mapOf(
        "11" to R.string.key_enter, "12" to R.string.key_dash,
        "13" to R.string.key_power, "14" to R.string.key_input, "15" to R.string.key_mute,
        "16" to R.string.key_volume_up, "17" to R.string.key_volume_down,
        "18" to R.string.key_channel_up, "19" to R.string.key_channel_down,
        "20" to R.string.key_menu, "21" to R.string.key_home, "22" to R.string.key_exit,
        "23" to R.string.key_info, "25" to R.string.key_last_channel, "26" to R.string.key_sleep,
        "27" to R.string.key_up, "28" to R.string.key_down, "29" to R.string.key_left,
        "30" to R.string.key_right, "31" to R.string.key_ok, "32" to R.string.key_eject,
        "33" to R.string.key_eject, "34" to R.string.key_back, "35" to R.string.key_app,
        "41" to R.string.key_play, "42" to R.string.key_pause, "43" to R.string.key_stop,
        "44" to R.string.key_fast_forward, "45" to R.string.key_record, "46" to R.string.key_menu,
        "69" to R.string.key_info, "101" to R.string.key_app
    )

    /** The keys a new device is tested with, in the order they are shown. */
    fun getBrandKeys(device: String?) = listOf(brandCatalog.powerKey(), brandCatalog.volumeUpKey(),
        brandCatalog.volumeDownKey(), brandCatalog.muteKey(), brandCatalog.channelUpKey(),
        brandCatalog.channelDownKey(), brandCatalog.inputKey(), brandCatalog.menuKey(), brandCatalog.okKey())

    /** Label of a key id; digits 1..9 and 0 are shown as themselves, an unknown id as the id. */
    fun getBrandLabel(ctx: Context, device: String?, keyId: String?): String = when (keyId) {
        keyDigit0() -> "0"
        in (1..9).map { it.toString() } -> keyId!!
        else -> keyLabels[keyId ?: ""]?.let { ctx.getString(it) } ?: keyId ?: ""
    }

    /** The slot a code is sent to while it is searched for: the one after the model's last slot. */
    fun parseCodeNumber(model: String) = getDeviceLocations(model).size + 1

    /** The dashboard grid; OptionActivity dispatches on the ids. */
    fun getMenuOptions(): ArrayList<Option> = arrayListOf(
        Option("Switch Remote", R.drawable.ic_option_switch_remote).apply { id = 1 },
        Option("Device Setting", R.drawable.ic_option_device).apply { id = 2 },
        Option("Extender Mode", R.drawable.ic_option_extender).apply { id = 3 },
        Option("Scenes", R.drawable.ic_option_scene).apply { id = 7 },
        Option("Timer", R.drawable.ic_option_timer).apply { id = 9 },
        Option("Find My Remote", R.drawable.ic_option_find_remote).apply { id = 5 },
        Option("Firmware Update", R.drawable.ic_option_firmware).apply { id = 6 },
        Option("Contact Us", R.drawable.ic_option_contact).apply { id = 4 }
    )

    /** Pages of the pairing guide: id 1 the batteries, id 2 the OK key. */
    fun getPairSteps(): ArrayList<StartPairStep> = arrayListOf(
        StartPairStep(1, "Insert the batteries into the remote.", R.drawable.img_start_pair_battery),
        StartPairStep(2, "Press and hold OK on the remote until its light blinks.", R.drawable.anim_ge_black_ok_f)
    )
}

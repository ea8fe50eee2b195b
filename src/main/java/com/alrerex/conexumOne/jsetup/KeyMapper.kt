/*
 * Builds a device's key records by giving each wanted key id a value taken from the given records,
 * sometimes borrowed from another key id. The constructor copies each record's key id and value
 * into parallel JSON arrays. It then picks one of three rule sets by exact model number: a fixed
 * set of models gets page and device-type rules, one model gets region-dependent rules, and every
 * other model gets the default rules. Each rule set fills the selected id/value arrays through
 * helpers that differ in whether they skip duplicates and whether they consume the source key. The
 * default and region sets then move leftover keys to the unmatched arrays, which buildEntries
 * reads after construction.
 */
package com.alrerex.conexumOne.jsetup

import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.model.RemoteProfile
import org.json.JSONArray

class KeyMapper(
    modelNumber: String,
    records: ArrayList<DeviceRecord>,
    region: String,
    deviceType: String
) {
    private val keyIds = JSONArray()       // key ids of the given records
    private val keyValues = JSONArray()    // values paired with keyIds
    /**
     * selectedIds and selectedValues are appended together, so index i of one always pairs with
     * index i of the other; buildEntries relies on this.
     */
    private val selectedIds = JSONArray()       // mapped keys
    private val selectedValues = JSONArray()    // values of the mapped keys
    private val unmatchedIds = JSONArray()      // keys left unmapped
    private val unmatchedValues = JSONArray()   // values of the unmapped keys
    private val primaryKeys: ArrayList<String>
    private val secondaryKeys: ArrayList<String>
    private val fallbackKeys: ArrayList<String>
    private val volumeKeys: ArrayList<String>
    private val euVolumeKeys: ArrayList<String>
    private val defaultVolumeKeys: ArrayList<String>
    private val modeKeys: ArrayList<String>
    private val inputKeys: ArrayList<String>
    private val sourceKeys: ArrayList<String>
    private val channelKeys: ArrayList<String>
    /**
     * These are var because the rule sets replace them and mapFirstMatch and mapCustomKey shrink
     * them, so their state carries from one call to the next.
     */
    private var alternateKeysA: ArrayList<String>
    private var alternateKeysB: ArrayList<String>
    private var extendedKeys: ArrayList<String>
    private val allKeys: ArrayList<String>
    private val standardKeys: ArrayList<String>
    private val pageKeysA: ArrayList<String>
    private val pageKeysB: ArrayList<String>
    /**
     * applyBwMapping reads this, so init assigns it before any mapping runs.
     */
    private val region: String
    private val deviceType: String

    // Map the first available key, removing it from the source when it is the list's first entry
    private fun mapRemoveFirst(selectedId: String, list: ArrayList<String>) {
        for (id in list) {
            var index = indexOfKey(keyIds, id)
            if (index == -1) continue
            try {
                if (indexOfKey(selectedIds, selectedId) == -1) { // not duplicate
                    selectedIds.put(selectedId)
                    selectedValues.put(keyValues[index])
                    // remove the first key if it is on the list
                    if (list.indexOf(id) == 0) {
                        // Only the list's first id is dropped from keyIds, so the later pass
                        // cannot map it again or list it as unmatched. A fallback id stays.
                        // Example: mapRemoveFirst("41", ["41","55"]) with only 55 present selects
                        // 41 with 55's value, and 55 remains for the later pass.
                        keyIds.remove(index)
                        keyValues.remove(index)
                    }
                }
                // The loop stops at the first id present even when selectedId was already taken,
                // so later ids are never tried.
                break
            } catch (e: Exception) {
                // A failed read is printed and the loop moves on to the next id.
                e.printStackTrace()
            }
        }
    }

    // Map first alternate found, remove from alternates list
    private fun mapFirstMatch(selectedId: String, list: ArrayList<String>) {
        // Unlike mapRemoveFirst, this leaves keyIds whole. Whatever list was passed, it drops the
        // used id from the alternateKeysB field, so a later mapMatch over alternateKeysB picks a
        // different source. Example: with only 88 and 90 present, 89 takes 88's value, 88 leaves
        // alternateKeysB, and 91 then takes 90's value.
        for (id in list) {
            var index = indexOfKey(keyIds, id)
            if (index == -1) continue
            try {
                if (indexOfKey(selectedIds, selectedId) == -1) { // not duplicate
                    selectedIds.put(selectedId)
                    selectedValues.put(keyValues[index])
                    // remove from alternates to avoid duplication
                    if (alternateKeysB != null) alternateKeysB.remove(id)
                }
                break
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Remove the selected key itself first, then map like mapRemoveFirst
    private fun remapKey(selectedId: String, list: ArrayList<String>) {
        // Dropping selectedId's own record first means it can only come back through the list. If
        // no list id is present, the key appears in neither the mapped nor the unmatched output;
        // for example, remapKey("24", ["63"]) without a 63 record drops 24 entirely.
        val index = indexOfKey(keyIds, selectedId)
        if (index != -1) {
            keyIds.remove(index)
            keyValues.remove(index) //Remove existing selected key
        }
        for (id in list) {
            var index = indexOfKey(keyIds, id)
            if (index == -1) continue
            try {
                if (indexOfKey(selectedIds, selectedId) == -1) { // not duplicate
                    selectedIds.put(selectedId)
                    selectedValues.put(keyValues[index])
                    // remove the first key if it is on the list
                    if (list.indexOf(id) == 0) {
                        // A fallback further down the list stays in keyIds. For instance, 67 used
                        // for 35 stays and, not being in allKeys, ends up unmatched.
                        keyIds.remove(index)
                        keyValues.remove(index)
                    }
                }
                break
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Map simple value, priority on orders taken first from the list
    private fun mapMatch(selectedId: String, list: ArrayList<String>) {
        // Neither keyIds nor any list is changed, so the source id can still be mapped later under
        // its own id.
        for (id in list) {
            var index = indexOfKey(keyIds, id)
            if (index == -1) continue
            try {
                if (indexOfKey(selectedIds, selectedId) == -1) { // not duplicate
                    selectedIds.put(selectedId)
                    selectedValues.put(keyValues[index])
                }
                break
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Map the first available key without checking for duplicates
    private fun mapForced(selectedId: String, list: ArrayList<String>) {
        for (id in list) {
            var index = indexOfKey(keyIds, id)
            if (index == -1) continue
            try {
                // This appends even when selectedId is already selected, so one id can yield
                // several records; if no list id is present, nothing is added.
                selectedIds.put(selectedId)
                selectedValues.put(keyValues[index])
                break
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Order matters: the borrowing calls run before the standard pass, so keys they consumed are
     * not picked up again. Example: with 76 but no 23, 23 takes 76's value and leaves it, then 76
     * is mapped as itself and removed.
     */
    private fun applyDefaultMapping() {
        mapRemoveFirst("41", modeKeys)
        mapRemoveFirst("24", primaryKeys)
        // These replace the lists set in init, so on this path the init values of both alternate
        // lists go unused.
        alternateKeysA = listOf("89", "88", "90", "93", "94", "95", "96", "36", "26")
        alternateKeysB = listOf("91", "88", "90", "93", "94", "95", "96", "36", "26")
        mapRemoveFirst("23", sourceKeys)
        mapRemoveFirst("76", channelKeys)
        mapFirstMatch("89", alternateKeysA)
        mapMatch("91", alternateKeysB)

        // Loop for priority keys
        for (key in standardKeys) {
            // Only the first occurrence of each key is handled here.
            val index = indexOfKey(keyIds, key)
            if (index != -1) {
                try {
                    // A key already selected as a target has its own record dropped rather than
                    // being added a second time.
                    if (indexOfKey(selectedIds, key) != -1) {
                        keyIds.remove(index)
                        keyValues.remove(index)
                    } else {
                        selectedIds.put(keyIds[index])
                        selectedValues.put(keyValues[index])
                        keyIds.remove(index)
                        keyValues.remove(index)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Unmatched keys and their values
        for (i in 0 until keyIds.length()) {
            // Whatever remains and is not already selected becomes unmatched. Ids outside
            // standardKeys land here, and later duplicates of selected ids are skipped.
            try {
                if (indexOfKey(selectedIds, keyIds[i].toString()) == -1) {
                    unmatchedIds.put(keyIds[i])
                    unmatchedValues.put(keyValues[i])
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * This has the same shape as applyDefaultMapping but uses region-dependent targets and allKeys
     * for the pass. Only alternateKeysB is replaced, so alternateKeysA keeps its init value, which
     * starts with 36.
     */
    private fun applyBwMapping() {
        alternateKeysB = listOf("88", "26", "96", "89", "90", "92", "93", "93", "95")
        // US takes 24 from its own record or from 45; EU replaces 24 with 63; any other region
        // tries 24 first, then 63.
        when (region) {
            "US" -> mapRemoveFirst("24", primaryKeys)
            "EU" -> remapKey("24", secondaryKeys)
            else -> mapRemoveFirst("24", fallbackKeys)
        }
        mapRemoveFirst("41", modeKeys)
        // EU and other regions drop the 35 record and borrow from their volume lists; US keeps 35
        // only from its own record.
        if (region == "US") {
            mapRemoveFirst("35", volumeKeys)
        } else if (region == "EU") {
            remapKey("35", euVolumeKeys)
        } else {
            remapKey("35", defaultVolumeKeys)
        }
        mapRemoveFirst("49", inputKeys)
        // 36 takes the first present id of alternateKeysA, and that id leaves alternateKeysB
        // before 88 is chosen.
        mapFirstMatch("36", alternateKeysA)
        mapMatch("88", alternateKeysB)

        // Loop for keys
        for (key in allKeys) {
            // allKeys holds 36 and 88 in place of 89 and 91, so the records of this path's targets
            // are dropped here once selected.
            val index = indexOfKey(keyIds, key)
            if (index != -1) {
                try {
                    if (indexOfKey(selectedIds, key) != -1) {
                        keyIds.remove(index)
                        keyValues.remove(index)
                    } else {
                        selectedIds.put(keyIds[index])
                        selectedValues.put(keyValues[index])
                        keyIds.remove(index)
                        keyValues.remove(index)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Unmatched keys and their values
        for (i in 0 until keyIds.length()) {
            try {
                if (indexOfKey(selectedIds, keyIds[i].toString()) == -1) {
                    unmatchedIds.put(keyIds[i])
                    unmatchedValues.put(keyValues[i])
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Mapping rules for the listed Philips and GE models
    private fun applyModelRules() {
        // Device type 36 uses the shorter page list.
        val selectedPage = if (deviceType == "36") pageKeysB else pageKeysA
        // Page keys are selected as themselves, unchecked for duplicates, and stay in keyIds; no
        // unmatched list is built, so these models yield only primary records.
        for (i in 0 until keyIds.length()) {
            if (selectedPage.contains(keyIds[i])) {
                selectedIds.put(keyIds[i])
                selectedValues.put(keyValues[i])
            }
        }
        // Calls here never check for duplicates, so a target gets one entry per call that finds a
        // source; for device type 36, 27 is mapped both here and below.
        mapForced("101", listOf("21", "70101"))
        mapForced("9", listOf("9", "90996"))
        mapForced("14", listOf("14", "90996"))
        mapForced("27", listOf("27", "90226"))
        // None of the three when blocks has an else branch, so a device type outside their groups
        // gets no 45, 38 or 69 entry.
        when (deviceType) {
            "2", "5", "6", "8", "10", "11", "12", "13", "16", "17", "18", "19", "36", "56" ->
                mapForced("45", listOf("45", "90043"))
            "1", "14", "15", "22", "72", "88" ->
                mapForced("45", listOf("45"))
        }
        // For type 36, 38 falls back to the 45 record when neither 38 nor 90030 exists.
        when (deviceType) {
            "6", "8" -> mapForced("38", listOf("38", "90030"))
            "36" -> mapForced("38", listOf("38", "90030", "45"))
            "2", "5", "10", "11", "12", "13", "14", "15", "22", "56", "72", "88" ->
                mapForced("38", listOf("38", "90030", "90424"))
            "1", "16", "17", "18", "19" ->
                mapForced("38", listOf("38", "90030", "90424", "90072"))
        }

        when (deviceType) {
            "36" -> mapForced("69", listOf("69", "91382", "91383", "91384","90855","90998",
                "90999","91001","91195","90730","91016","91021","91022","90849","71350"))
            "1", "10", "11", "12", "13", "16", "17", "18", "19" ->
                mapForced("69", listOf("69", "91382", "91383", "91384","90855","90998",
                    "90999","91001","91195","90730","91016","91021","91022","90849"))
            "2", "5", "6", "8", "14", "15", "22", "56", "72", "88" -> mapForced("69", listOf("69"))
        }

        if (deviceType == "36") {
            mapForced("21", listOf("21", "70100"))
            mapForced("6", listOf("6", "70342"))
            mapForced("13", listOf("13", "70343"))
            mapForced("52", listOf("52", "70062"))
            // 30 and 31 can both take 70982's value, since mapForced never consumes its source.
            mapForced("30", listOf("70980", "70982"))
            mapForced("60", listOf("60", "70978"))
            mapForced("31", listOf("70981", "70982"))
            mapForced("27", listOf("27", "90226"))
            mapForced("4", listOf("4", "71342"))
            // map each key to the next available extended key, otherwise to the key itself
            val customKeys = arrayListOf("3", "15", "23", "7", "12", "24", "8", "16", "32", "20")
            // The order of customKeys decides which extended key each one gets, because each call
            // consumes extendedKeys from the front.
            for (item in customKeys) {
                mapCustomKey(item)
            }
            // 56 prefers 90226 over its own record.
            mapForced("56", listOf("90226", "56", "71355"))
        } else {
            mapForced("56", listOf("90226", "56"))
        }
    }

    // Map to the next available extended key, consuming the tried ones; falls back to the key itself
    private fun mapCustomKey(selectedId: String) {
        // extendedKeys is shared across calls, and every key tried is removed, found or not.
        // Example: if the first two entries are absent and the third exists, the call for 3
        // consumes all three and takes the third's value; the call for 15 then starts at the
        // fourth.
        if (extendedKeys.isEmpty()) {
            mapForced(selectedId, arrayListOf(selectedId))
            return
        }
        // A copy is iterated because the loop removes from extendedKeys.
        var tempList = ArrayList<String>()
        tempList.addAll(extendedKeys)
        for (id in tempList) {
            val index = indexOfKey(keyIds, id)
            extendedKeys.remove(id)
            if (index == -1) {
                // The fallback runs only when the last extended key was missing. mapForced then
                // adds selectedId with its own value if a record for it exists.
                if (extendedKeys.isEmpty()) {
                    mapForced(selectedId, arrayListOf(selectedId))
                }
                continue
            }
            try {
                if (indexOfKey(selectedIds, selectedId) == -1) { // not duplicate
                    selectedIds.put(selectedId)
                    selectedValues.put(keyValues[index])
                }
                break
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Search for item in array
    private fun indexOfKey(array: JSONArray?, str: String): Int {
        // This is a linear scan that returns the first index whose element equals str, or -1.
        // Every caller passes one of the non-null array fields.
        for (i in 0 until array!!.length()) {
            try {
                if (array[i] == str) {
                    return i
                }
            } catch (e: Exception) {
                // An element that throws on read is printed and skipped.
                e.printStackTrace()
            }
        }
        return -1
    }

    /**
     * Mapped entries become primary records and unmatched ones not. Each key id goes to keyId and
     * its value to irData; codeNum comes from the device's code number and codeType is deviceType.
     * Creates new records on every call without changing the mapper's state.
     */
    fun buildEntries(profile: RemoteProfile?, device: Device): ArrayList<DeviceRecord> {
        var key: String
        var value: String
        var completeList = ArrayList<DeviceRecord>()
        // Mapped keys
        for(i in 0 until selectedIds.length()){
            var keyValueRecord = DeviceRecord()
            key = selectedIds[i].toString()
            value = selectedValues[i].toString()
            keyValueRecord.setCodeNum(device.getCodeNum())
            keyValueRecord.setCodeType(deviceType)
            keyValueRecord.setPrimary(true)
            keyValueRecord.setVirtualDeviceId(device.getVirtualDeviceId())
            keyValueRecord.setMacAddress(device.getMacAddress())
            keyValueRecord.setKeyId(key)
            keyValueRecord.setIrData(value)
            completeList.add(keyValueRecord)
        }
        // Unmatched keys
        for(i in 0 until unmatchedIds.length()){
            var keyValueRecord = DeviceRecord()
            key = unmatchedIds[i].toString()
            value = unmatchedValues[i].toString()
            keyValueRecord.setCodeNum(device.getCodeNum())
            keyValueRecord.setCodeType(deviceType)
            keyValueRecord.setPrimary(false)
            keyValueRecord.setVirtualDeviceId(device.getVirtualDeviceId())
            keyValueRecord.setMacAddress(device.getMacAddress())
            keyValueRecord.setKeyId(key)
            keyValueRecord.setIrData(value)
            completeList.add(keyValueRecord)
        }
        return completeList
    }

    // List helper to create a list of items
    private fun listOf(vararg elements: String): ArrayList<String> {
        return ArrayList(elements.asList())
    }

    /**
     * This runs after the JSON array fields above are created. The key lists, region and
     * deviceType are set before the records are copied and the rule set runs, because the mapping
     * methods read them.
     */
    init {
        primaryKeys = listOf("24", "45")
        secondaryKeys = listOf("63")
        fallbackKeys = listOf("24", "63")
        volumeKeys = listOf("35")
        euVolumeKeys = listOf("70", "67", "64")
        defaultVolumeKeys = listOf("70")
        modeKeys = listOf("41", "55")
        listOf("85")
        inputKeys = listOf("49", "71")
        sourceKeys = listOf("23", "76")
        channelKeys = listOf("76", "30")
        alternateKeysA = listOf("36", "91", "26", "96", "89", "90", "92", "93", "93", "95")
        alternateKeysB = listOf("88", "26", "96", "89", "90", "92", "93", "93", "95")
        extendedKeys = listOf("70856", "70857", "70858", "70859", "70860", "70861",
            "70164", "71312", "71320", "71313", "71321", "71373",
            "70348", "70136", "71326","71327",
            "70170", "71308", "71309","71318", "71314", "71315", "71316","71317",
            "70141", "71329",
            "70126", "70127", "70128", "70129", "70130")
        allKeys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
            "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "27", "30", "33", "34",
            "35", "41", "42", "43", "44", "45", "46", "49", "51", "52", "53", "54", "55",
            "76", "36", "88")
        standardKeys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
            "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "27", "30", "33", "34",
            "35", "41", "42", "43", "44", "45", "46", "49", "51", "52", "53", "54", "55",
            "76", "89", "91")
        pageKeysA = listOf("21", "18", "6", "13", "2", "10", "52", "11", "26", "30", "44", "36", "60",
            "48", "40", "19", "31", "22", "64", "3", "15", "23", "7",
            "12", "24", "8", "16", "32", "4", "20", "28")
        pageKeysB = listOf("18", "2", "10", "11", "26", "44", "36", "48", "40", "19", "22", "64", "28")
        // get values
        this.region = region
        this.deviceType = deviceType
        // Ids come from each record's keyId and values from its irData, parallel by index.
        // Duplicate ids are kept, but indexOfKey only finds the first.
        for (record in records) {
            keyIds.put(record.getKeyId())
            keyValues.put(record.getIrData())
        }
        // Matching is exact, and any model not listed falls to applyDefaultMapping, as the
        // explicit default entry does.
        when (modelNumber) {
            "Philips SRP8821S_27" -> applyModelRules()
            "Philips SRP4221B_27" -> applyModelRules()
            "Philips SRP2017B" -> applyModelRules()
            "GE 42192" -> applyModelRules()
            "GE 60339" -> applyModelRules()
            "Philips SRP9020B_27" -> applyModelRules()
            "Philips SRP8221S_27" -> applyModelRules()
            "Conexum_8650_k45" -> applyDefaultMapping()
            "BW8611" -> applyBwMapping()
            else -> applyDefaultMapping()
        }
    }
}

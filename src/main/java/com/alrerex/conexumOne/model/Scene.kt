package com.alrerex.conexumOne.model

import androidx.room.Entity
import androidx.room.Ignore
import org.json.JSONArray
import org.json.JSONObject

/**
 * A scene of a remote, stored in the SceneControl table. Its keys are stored apart (SceneKey), so
 * controlKeys is filled by whoever loads or builds the scene. A blank Scene() is the "add" row.
 */
@Entity(tableName = "SceneControl", primaryKeys = ["macAddress", "sceneId"])
class Scene(
    var macAddress: String = "",
    var sceneId: String = "",
    var sceneName: String = "",
    var lastUpdate: String = ""
) {
    @Ignore
    var controlKeys: ArrayList<SceneKey> = ArrayList()

    val isAddItem: Boolean
        get() = sceneId.isEmpty()

    /** The scene as the cloud's scene list holds it (the names ConexumApi parses). */
    fun toJson(): JSONObject {
        val keys = JSONArray()
        controlKeys.forEach { keys.put(it.toJson()) }
        val json = JSONObject()
        json.put("sceneId", sceneId)
        json.put("sceneName", sceneName)
        json.put("lastUpdate", lastUpdate)
        json.put("sceneControlKeys", keys)
        return json
    }
}

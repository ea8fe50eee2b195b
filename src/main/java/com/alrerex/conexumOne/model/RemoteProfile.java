/*
 * Holds one paired remote's identity and credentials as a Room row keyed by its MAC address, read
 * and written through plain getters and setters. The version field is reached through two accessor
 * pairs, so a write through either is seen by both. toJson builds the cloud's hardware-info object
 * from five of the seven fields and leaves token and remoteId out. Because org.json drops a key
 * whose value is null, callers that need remoteName in that object call resolveRemoteName first.
 */
package com.alrerex.conexumOne.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One paired remote, stored in the HardwareInfo table. hardwareVersion is another name of version.
 */
@Entity(tableName = "HardwareInfo")
public class RemoteProfile {
    /**
     * The key starts as "" so a profile built by the no-arg constructor still has a non-null
     * primary key.
     */
    @PrimaryKey
    @NonNull
    private String macAddress = "";
    /**
     * These fields may stay null; toJson then leaves their keys out of its output.
     */
    private String modelNumber;
    private String version;
    /**
     * token and remoteId are stored locally but never written by toJson.
     */
    private String token;
    private String remoteId;
    private String remoteName;
    private String masterKey;

    public RemoteProfile() {
    }

    /**
     * AppRun in the tests passes the address without its colons as remoteId.
     */
    public RemoteProfile(String macAddress, String modelNumber, String version, String token, String remoteId, String remoteName, String masterKey) {
        this.macAddress = macAddress;
        this.modelNumber = modelNumber;
        this.version = version;
        this.token = token;
        this.remoteId = remoteId;
        this.remoteName = remoteName;
        this.masterKey = masterKey;
    }

    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public String getModelNumber() { return modelNumber; }
    public void setModelNumber(String modelNumber) { this.modelNumber = modelNumber; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getRemoteId() { return remoteId; }
    public void setRemoteId(String remoteId) { this.remoteId = remoteId; }
    public String getRemoteName() { return remoteName; }
    public void setRemoteName(String remoteName) { this.remoteName = remoteName; }
    public String getMasterKey() { return masterKey; }
    public void setMasterKey(String masterKey) { this.masterKey = masterKey; }

    /**
     * Reads and writes the same field as getVersion and setVersion.
     */
    public String getHardwareVersion() { return version; }
    public void setHardwareVersion(String version) { this.version = version; }

    /** The remote's name, or "" when it has none. */
    public String getDisplayName() {
        return remoteName == null ? "" : remoteName;
    }

    /** Gives a remote with no name the empty name, so that toJson always carries remoteName. */
    public void resolveRemoteName() {
        remoteName = getDisplayName();
    }

    public boolean isMacAddressEmpty() {
        // Null counts as empty because setMacAddress accepts null even though the field is
        // annotated @NonNull.
        return macAddress == null || macAddress.isEmpty();
    }

    /** The hardware info the cloud stores, under the names its reply uses. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("macAddress", macAddress);
            json.put("modelNumber", modelNumber);
            json.put("hardwareVersion", version);
            json.put("masterKey", masterKey);
            // put with a null value removes the key rather than storing a JSON null.
            json.put("remoteName", remoteName);
        } catch (JSONException e) {
            // On failure the error is only printed, and the object holds whatever was put before
            // it.
            e.printStackTrace();
        }
        return json;
    }
}

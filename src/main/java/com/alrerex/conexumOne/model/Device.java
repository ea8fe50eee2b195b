package com.alrerex.conexumOne.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A device set up on one location (virtualDeviceId) of a remote (macAddress), stored in the Device
 * table. A new Device is an empty location: no name, brand or code and category "0".
 */
@Entity(tableName = "Device", primaryKeys = {"macAddress", "virtualDeviceId"})
public class Device implements Serializable {
    @NonNull
    private String macAddress = "";
    @NonNull
    private String virtualDeviceId = "";
    @NonNull
    private String name = "";
    @NonNull
    private String categoryId = "0";
    @NonNull
    private String brandId = "";
    @NonNull
    private String brandName = "";
    @NonNull
    private String region = "";
    @NonNull
    private String codeNum = "";
    @NonNull
    private String dbVersion = "";
    private int codeRank;

    public Device() {
    }

    public Device(String macAddress, String virtualDeviceId, String name, String categoryId, String brandId, String brandName, String region, String codeNum, String dbVersion, int codeRank) {
        this.macAddress = macAddress;
        this.virtualDeviceId = virtualDeviceId;
        this.name = name;
        this.categoryId = categoryId;
        this.brandId = brandId;
        this.brandName = brandName;
        this.region = region;
        this.codeNum = codeNum;
        this.dbVersion = dbVersion;
        this.codeRank = codeRank;
    }

    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public String getVirtualDeviceId() { return virtualDeviceId; }
    public void setVirtualDeviceId(String virtualDeviceId) { this.virtualDeviceId = virtualDeviceId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCategoryId() { return categoryId; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }
    public String getBrandId() { return brandId; }
    public void setBrandId(String brandId) { this.brandId = brandId; }
    public String getBrandName() { return brandName; }
    public void setBrandName(String brandName) { this.brandName = brandName; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public String getCodeNum() { return codeNum; }
    public void setCodeNum(String codeNum) { this.codeNum = codeNum; }
    public String getDbVersion() { return dbVersion; }
    public void setDbVersion(String dbVersion) { this.dbVersion = dbVersion; }
    public int getCodeRank() { return codeRank; }
    public void setCodeRank(int codeRank) { this.codeRank = codeRank; }

    // The setup wizard names the location of the device on the remote its bank number.
    public String getBankNumber() { return virtualDeviceId; }
    public void setBankNumber(String bankNumber) { this.virtualDeviceId = bankNumber; }

    /** The device's own name, or its brand's name when it has none. */
    public String getDisplayName() {
        return name.isEmpty() ? brandName : name;
    }

    public Brand getBrand() {
        return new Brand(brandId, brandName, 0);
    }

    public void setBrand(Brand brand) {
        this.brandId = brand.getId();
        this.brandName = brand.getName();
    }

    public void setCategory(Category category) {
        this.categoryId = category.getId();
    }

    public void setAddressAndId(String macAddress, String virtualDeviceId) {
        this.macAddress = macAddress;
        this.virtualDeviceId = virtualDeviceId;
    }

    /** Takes every value of another device except the remote and the location it sits on. */
    public void copyFrom(Device other) {
        this.name = other.name;
        this.categoryId = other.categoryId;
        this.brandId = other.brandId;
        this.brandName = other.brandName;
        this.region = other.region;
        this.codeNum = other.codeNum;
        this.dbVersion = other.dbVersion;
        this.codeRank = other.codeRank;
    }

    /** Empties the device, keeping its remote and location. */
    public void reset() {
        copyFrom(new Device());
    }

    /** No category ("" or the cloud's "0") means the location holds no device. */
    public boolean isCategoryUnset() {
        return categoryId == null || categoryId.isEmpty() || categoryId.equals("0");
    }

    /** The device as the cloud's device list holds it (the names ConexumApi parses). */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("virtualDeviceId", virtualDeviceId);
            json.put("name", name);
            json.put("deviceTypeId", categoryId);
            json.put("brandId", brandId);
            json.put("brandName", brandName);
            json.put("region", region);
            json.put("codeNum", codeNum);
            json.put("IRDBVersion", dbVersion);
            json.put("codeRank", codeRank);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}

package com.alrerex.conexumOne.model;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.PrimaryKey;

/**
 * One IR key code of a device, stored in the DeviceCode table and removed with its Device. The
 * fields are named apart from their columns: each field's column is given beside it.
 */
@Entity(tableName = "DeviceCode", foreignKeys = @ForeignKey(entity = Device.class,
        parentColumns = {"macAddress", "virtualDeviceId"}, childColumns = {"macAddress", "virtualDeviceId"},
        onDelete = ForeignKey.CASCADE))
public class DeviceRecord {
    @NonNull
    private String macAddress = "";
    @NonNull
    private String virtualDeviceId = "";
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "codeId")
    private long timestamp;
    @ColumnInfo(name = "codeNum")
    private String name;
    @ColumnInfo(name = "codeType")
    private String brandId;
    @ColumnInfo(name = "keyId")
    private String brandName;
    @ColumnInfo(name = "irData")
    private String region;
    @ColumnInfo(name = "stPower")
    private String codeNum;
    @ColumnInfo(name = "stMode")
    private String dbVersion;
    @ColumnInfo(name = "stFan")
    private String lastSeen;
    @ColumnInfo(name = "stTemp")
    private String createdAt;
    @ColumnInfo(name = "stSwing")
    private String updatedAt;
    @ColumnInfo(name = "isPrimary")
    private Boolean online;

    public DeviceRecord() {
    }

    public DeviceRecord(String macAddress, String virtualDeviceId, long timestamp, String name, String brandId, String brandName, String region, String codeNum, String dbVersion, String lastSeen, String createdAt, String updatedAt, Boolean online) {
        this.macAddress = macAddress;
        this.virtualDeviceId = virtualDeviceId;
        this.timestamp = timestamp;
        this.name = name;
        this.brandId = brandId;
        this.brandName = brandName;
        this.region = region;
        this.codeNum = codeNum;
        this.dbVersion = dbVersion;
        this.lastSeen = lastSeen;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.online = online;
    }

    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public String getVirtualDeviceId() { return virtualDeviceId; }
    public void setVirtualDeviceId(String virtualDeviceId) { this.virtualDeviceId = virtualDeviceId; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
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
    public String getLastSeen() { return lastSeen; }
    public void setLastSeen(String lastSeen) { this.lastSeen = lastSeen; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
    public Boolean getOnline() { return online; }
    public void setOnline(Boolean online) { this.online = online; }
}

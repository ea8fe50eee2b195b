/*
 * Holds one row of the DeviceCode table: one IR key code of the device named by the pair
 * macAddress and virtualDeviceId. Because of the foreign key, that pair must match a stored Device
 * row, and Room deletes these rows along with that Device. The setup wizard builds lists of these
 * through KeyMapper for each device. After the download stage it deletes the device's old rows and
 * inserts the new ones.
 */
package com.alrerex.conexumOne.model;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.PrimaryKey;

/**
 * One IR key code of a device, stored in the DeviceCode table and removed with its Device.
 */
@Entity(tableName = "DeviceCode", foreignKeys = @ForeignKey(entity = Device.class,
        parentColumns = {"macAddress", "virtualDeviceId"}, childColumns = {"macAddress", "virtualDeviceId"},
        onDelete = ForeignKey.CASCADE))
public class DeviceRecord {
    // Together with virtualDeviceId, this must name a Device row that already exists, or the
    // insert breaks the foreign key and fails.
    @NonNull
    private String macAddress = "";
    @NonNull
    private String virtualDeviceId = "";
    // Left at 0, Room generates the next id on insert. A nonzero value is stored as given, so
    // reusing one conflicts with the existing row.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "codeId")
    private long codeId;
    @ColumnInfo(name = "codeNum")
    private String codeNum;
    @ColumnInfo(name = "codeType")
    private String codeType;
    @ColumnInfo(name = "keyId")
    private String keyId;
    @ColumnInfo(name = "irData")
    private String irData;
    @ColumnInfo(name = "stPower")
    private String stPower;
    @ColumnInfo(name = "stMode")
    private String stMode;
    @ColumnInfo(name = "stFan")
    private String stFan;
    @ColumnInfo(name = "stTemp")
    private String stTemp;
    @ColumnInfo(name = "stSwing")
    private String stSwing;
    // The field is called primary but its column is isPrimary. Being a Boolean, it can hold null
    // as well as true or false.
    @ColumnInfo(name = "isPrimary")
    private Boolean primary;

    public DeviceRecord() {
    }

    // This constructor takes codeId too. Passing 0 still lets the database assign the id when the
    // record is inserted.
    public DeviceRecord(String macAddress, String virtualDeviceId, long codeId, String codeNum, String codeType, String keyId, String irData, String stPower, String stMode, String stFan, String stTemp, String stSwing, Boolean primary) {
        this.macAddress = macAddress;
        this.virtualDeviceId = virtualDeviceId;
        this.codeId = codeId;
        this.codeNum = codeNum;
        this.codeType = codeType;
        this.keyId = keyId;
        this.irData = irData;
        this.stPower = stPower;
        this.stMode = stMode;
        this.stFan = stFan;
        this.stTemp = stTemp;
        this.stSwing = stSwing;
        this.primary = primary;
    }

    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public String getVirtualDeviceId() { return virtualDeviceId; }
    public void setVirtualDeviceId(String virtualDeviceId) { this.virtualDeviceId = virtualDeviceId; }
    public long getCodeId() { return codeId; }
    public void setCodeId(long codeId) { this.codeId = codeId; }
    public String getCodeNum() { return codeNum; }
    public void setCodeNum(String codeNum) { this.codeNum = codeNum; }
    public String getCodeType() { return codeType; }
    public void setCodeType(String codeType) { this.codeType = codeType; }
    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public String getIrData() { return irData; }
    public void setIrData(String irData) { this.irData = irData; }
    public String getStPower() { return stPower; }
    public void setStPower(String stPower) { this.stPower = stPower; }
    public String getStMode() { return stMode; }
    public void setStMode(String stMode) { this.stMode = stMode; }
    public String getStFan() { return stFan; }
    public void setStFan(String stFan) { this.stFan = stFan; }
    public String getStTemp() { return stTemp; }
    public void setStTemp(String stTemp) { this.stTemp = stTemp; }
    public String getStSwing() { return stSwing; }
    public void setStSwing(String stSwing) { this.stSwing = stSwing; }
    // Room reaches the primary field through this getter and setter pair, so renaming them means
    // renaming the field too.
    public Boolean getPrimary() { return primary; }
    public void setPrimary(Boolean primary) { this.primary = primary; }
}

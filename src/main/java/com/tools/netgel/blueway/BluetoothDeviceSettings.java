/*
 * Holds one Bluetooth device's stored settings: an activity id, a name and an address, plus
 * switches for the A2DP, headset and health profiles and a flag for whether the device has been
 * configured. The package-private constructor builds each instance whole, and afterwards only the
 * flags change, through their setters.
 */
package com.tools.netgel.blueway;

import java.io.Serializable;

/**
 * Serializable so that it can be passed in an Intent or a Bundle. Only the four flags can change
 * after construction; activityId, name and address stay fixed.
 */
public class BluetoothDeviceSettings implements Serializable {
    private Integer activityId;
    private String name;
    private String address;
    private boolean a2dpActive;
    private boolean headsetActive;
    private boolean healthActive;
    private boolean configured;

    /**
     * Stores the arguments as given with no checks, so a null activityId, name or address is kept
     * and returned by the getters.
     */
    BluetoothDeviceSettings(Integer activityId, String name, String address, boolean a2dpActive, boolean headsetActive, boolean healthActive, boolean configured)
    {
        this.activityId = activityId;
        this.name = name;
        this.address = address;
        this.a2dpActive = a2dpActive;
        this.headsetActive = headsetActive;
        this.healthActive = healthActive;
        this.configured = configured;
    }

    Integer getActivityId() {
        return activityId;
    }

    void setA2dpActive(boolean a2dpActive) {
        this.a2dpActive = a2dpActive;
    }

    public String getName() {
        return name;
    }

    void setHeadsetActive(boolean headsetActive) {
        this.headsetActive = headsetActive;
    }

    String getAddress() {
        return address;
    }

    void setHealthActive(boolean healthActive) {
        this.healthActive = healthActive;
    }

    void setConfigured(boolean configured) {
        this.configured = configured;
    }

    boolean isA2dpActive() {
        return a2dpActive;
    }

    boolean isHeadsetActive() {
        return headsetActive;
    }

    boolean isHealthActive() {
        return healthActive;
    }

    boolean isConfigured() {
        return configured;
    }
}

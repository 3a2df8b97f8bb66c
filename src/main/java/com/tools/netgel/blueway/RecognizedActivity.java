package com.tools.netgel.blueway;

import java.io.Serializable;
import java.util.Map;

/**
 * This class is used to save the operations of an activity performed by Smart Bluetooth.
 */
public class RecognizedActivity implements Serializable {

    private Integer activityType;
    /**
     * Kept as an integer flag: 0 means disabled and any other value means enabled.
     */
    private Integer enabled;
    /**
     * Stores a code that ActivityFragment converts with BluetoothStatus.fromCode.
     */
    private Integer bluetoothState;
    /**
     * Read as a percentage; the fragment's seek bar shows it shifted down by 30.
     */
    private Integer probability;
    /**
     * May be null, and the fragment then shows no devices. Map values are filtered by their configured
     * flag.
     */
    private Map<String, BluetoothDeviceSettings> devices;
    private AppInfo appInfo;

    /**
     * Creates a new RecognizedActivity object.
     *
     * @param activityType Activity type
     * @param enabled Smart Bluetooth status for this activity (0 = Disabled, otherwise Enabled)
     * @param bluetoothState Bluetooth state for this activity (Enabled, ConnectedNoForce, ConnectedForce, DisabledNoForce, DisabledForce)
     * @param probability Probability for triggering Bluetooth actions
     * @param devices Devices associated to the activity
     * @param appInfo App information
     */
    RecognizedActivity(Integer activityType, Integer enabled, Integer bluetoothState, Integer probability, Map<String, BluetoothDeviceSettings> devices, AppInfo appInfo) {
        this.activityType = activityType;
        this.enabled = enabled;
        this.bluetoothState = bluetoothState;
        this.devices = devices;
        this.probability = probability;
        this.appInfo = appInfo;
    }

    /**
     * Returns the activity type
     *
     * @return Activity type
     */
    public Integer getActivityType() {
        return activityType;
    }

    /**
     * Returns the Smart Bluetooth status for this activity
     *
     * @return Smart Bluetooth status for this activity
     */
    Integer getEnabled() {
        return enabled;
    }

    /**
     * Returns the Bluetooth state for this activity
     *
     * @return Bluetooth state
     */
    Integer getBluetoothState() {
        return bluetoothState;
    }

    /**
     * Returns the probability for executing a Bluetooth action
     *
     * @return Probability
     */
    public Integer getProbability() {
        return probability;
    }

    /**
     * Returns the devices associated with the activity
     *
     * @return a map with the devices associated with the activity
     */
    Map<String, BluetoothDeviceSettings> getDevices() {
        return devices;
    }

    /**
     * Returns the app information
     *
     * @return App information
     */
    AppInfo getAppInfo() {
        return appInfo;
    }
}

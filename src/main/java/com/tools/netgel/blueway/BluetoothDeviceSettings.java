package com.tools.netgel.blueway;

import java.io.Serializable;

/**
 * Serializable so that it can be passed in an Intent or a Bundle. Only selected, enabled, visible
 * and locked can change after construction; code, label and address stay fixed.
 */
public class BluetoothDeviceSettings implements Serializable {
    private Integer code;
    private String label;
    private String address;
    private boolean selected;
    private boolean enabled;
    private boolean visible;
    private boolean locked;

    /**
     * The constructor is package-private, so only classes in this package can create instances.
     */
    BluetoothDeviceSettings(Integer code, String label, String address, boolean selected, boolean enabled, boolean visible, boolean locked)
    {
        this.code = code;
        this.label = label;
        this.address = address;
        this.selected = selected;
        this.enabled = enabled;
        this.visible = visible;
        this.locked = locked;
    }

    Integer getCode() {
        return code;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    String getAddress() {
        return address;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    boolean isSelected() {
        return selected;
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean isVisible() {
        return visible;
    }

    boolean isLocked() {
        return locked;
    }
}

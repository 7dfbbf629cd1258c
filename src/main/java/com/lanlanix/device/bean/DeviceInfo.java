/*
 * An immutable holder for a receiver's model name, such as BDP-1600.
 */
package com.lanlanix.device.bean;

public class DeviceInfo {

    private final String model;

    public DeviceInfo(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }
}

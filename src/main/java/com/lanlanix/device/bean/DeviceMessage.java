/*
 * An immutable pair of a numeric message type and its bytes; getMessage returns the stored array
 * itself, not a copy.
 */
package com.lanlanix.device.bean;

/**
 * 来自接收机的消息，类型 1-NMEA
 */
public class DeviceMessage {

    private final int type;
    private final byte[] message;

    public DeviceMessage(int type, byte[] message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public byte[] getMessage() {
        return message;
    }
}

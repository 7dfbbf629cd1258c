/*
 * Callback told whether USB permission for the receiver was granted.
 */
package com.lanlanix.device.listener;

public interface OnUSBPermissionListener {

    void onPermissionReceiver(boolean havePermission);
}

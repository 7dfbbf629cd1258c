/*
 * Callback through which apps receive fixes parsed from GGA sentences.
 */
package com.lanlanix.device.listener;

import com.lanlanix.device.bean.WLocation;

public interface LocationListener {

    void onLocationChanged(WLocation location);
}

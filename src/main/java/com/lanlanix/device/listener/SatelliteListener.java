/*
 * Callback getting all satellites in view as one array per GSV cycle.
 */
package com.lanlanix.device.listener;

import com.lanlanix.device.bean.Satellite;

public interface SatelliteListener {

    void onSatelliteListener(Satellite[] satellites);
}

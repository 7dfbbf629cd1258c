/*
 * Callback for NMEA sentences, each once and without its line ending.
 */
package com.lanlanix.device.listener;

public interface NMEAListener {

    void onNMEAReceiver(String nmea);
}

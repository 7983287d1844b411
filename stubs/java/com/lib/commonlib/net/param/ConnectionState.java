// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.net.param;

/**
 * A transport's state: 0 connected, 2 connect failed, 5 connection lost, 8 send failed.
 */
public class ConnectionState {

    public int connectionState;

    public ConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }
}

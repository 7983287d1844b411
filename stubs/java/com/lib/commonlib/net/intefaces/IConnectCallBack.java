// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.net.intefaces;

import com.lib.commonlib.net.param.ConnectionState;

/**
 * What a transport reports: state changes, the result of each send and what it received.
 */
public interface IConnectCallBack {
    void onConnectionStatus(ConnectionState state);

    void onSend(boolean success, Object message);

    void onReceive(Object message);
}

/*
 * Stand-in for the Siemens phone API (com.siemens.mp.io.ConnectionListener): receives the data
 * of SMS and internal messages.
 */
package com.siemens.mp.io;

public interface ConnectionListener {

    void receiveData(byte[] data);
}

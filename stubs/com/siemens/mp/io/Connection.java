/*
 * Stand-in for the Siemens phone API (com.siemens.mp.io.Connection), the phone's SMS and internal
 * messages. send prints the address and the bytes, then hands them once to each listener
 * registered in this process, standing in for a phone that runs this game.
 */
package com.siemens.mp.io;

import java.util.Vector;

public class Connection {

    private static Vector listeners = new Vector();

    private String address;

    public Connection(String address) {
        this.address = address;
    }

    public void setListener(ConnectionListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }

    public void send(byte[] data) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            hex.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1));
        }
        System.out.println("Connection " + address + ": send " + hex);
        Vector copy;
        synchronized (listeners) {
            copy = (Vector) listeners.clone();
        }
        for (int i = 0; i < copy.size(); i++) {
            ((ConnectionListener) copy.elementAt(i)).receiveData(data);
        }
    }
}

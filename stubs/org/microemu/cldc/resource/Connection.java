/*
 * Stand-in for the Siemens phone's "resource:" connections, which MicroEmulator lacks: it serves
 * the named file from the MIDlet's resources, whole, so that one read() takes all of it.
 */
package org.microemu.cldc.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements InputConnection, ConnectionImplementation {

    private String path;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        path = name.substring(name.indexOf(':') + 1);
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return this;
    }

    public InputStream openInputStream() throws IOException {
        InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(path);
        if (in == null) {
            throw new ConnectionNotFoundException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new ByteArrayInputStream(out.toByteArray());
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}

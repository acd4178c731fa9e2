/*
 * Stand-in for the Siemens phone API (com.siemens.mp.io.File): files of the phone's file system,
 * here in the working folder.
 */
package com.siemens.mp.io;

import java.io.IOException;

public class File {

    /** Above 0 when the file is there, 0 otherwise. */
    public static int exists(String name) {
        return new java.io.File(name).exists() ? 1 : 0;
    }

    /** Opens the file, creating it when it is not there. */
    public void open(String name) throws IOException {
        new java.io.File(name).createNewFile();
    }
}

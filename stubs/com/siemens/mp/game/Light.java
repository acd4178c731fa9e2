/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.Light): the backlight. It prints on
 * standard output only when the light changes.
 */
package com.siemens.mp.game;

public class Light {

    private static Boolean on = null;

    public static void setLightOn() {
        set(Boolean.TRUE);
    }

    public static void setLightOff() {
        set(Boolean.FALSE);
    }

    private static synchronized void set(Boolean value) {
        if (!value.equals(on)) {
            on = value;
            System.out.println("Light: " + (value.booleanValue() ? "on" : "off"));
        }
    }
}

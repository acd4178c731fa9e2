/*
 * Stand-in for the Siemens billing service (com.siemens.mp.billing.Payment). Nothing is bought
 * here: every purchase is answered unpaid, unless a test's own call to setPaidForTest says so.
 */
package com.siemens.mp.billing;

import javax.microedition.midlet.MIDlet;

public class Payment {

    private static boolean paid = false;

    public Payment(MIDlet midlet) {
    }

    /** For tests only. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    public boolean buyCredit(int type) {
        System.out.println("Payment: credit " + type + (paid ? " paid" : " unpaid"));
        return paid;
    }

    public boolean buyCredit(int type, String key) {
        System.out.println("Payment: credit " + type + " with a key of " + key.length() + " chars" + (paid ? " paid" : " unpaid"));
        return paid;
    }
}

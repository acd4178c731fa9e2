/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.Melody): a device stand-in that keeps
 * what plays and prints on standard output what the phone would play.
 */
package com.siemens.mp.game;

public class Melody {

    private static Melody playing = null;

    int[] notes;
    int tempo;

    Melody(int[] notes, int tempo) {
        this.notes = notes;
        this.tempo = tempo;
    }

    public void play() {
        playing = this;
        System.out.println("Melody: play " + notes.length / 2 + " notes at tempo " + tempo);
    }

    public static void stop() {
        if (playing != null) {
            playing = null;
            System.out.println("Melody: stop");
        }
    }
}

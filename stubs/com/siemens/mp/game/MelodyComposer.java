/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.MelodyComposer): builds a Melody from
 * note bytes and a tempo.
 */
package com.siemens.mp.game;

public class MelodyComposer {

    private Melody melody;

    public MelodyComposer(int[] notes, int tempo) {
        melody = new Melody(notes, tempo);
    }

    public Melody getMelody() {
        return melody;
    }
}

/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.Sprite): frames of one bit a pixel,
 * stacked one under another, drawn through a mask (mask bit 1 draws the pixel).
 */
package com.siemens.mp.game;

public class Sprite {

    byte[] pixels;
    int pixelOffset;
    byte[] mask;
    int maskOffset;
    int width;
    int height;
    int frames;
    int frame;
    int x;
    int y;
    boolean visible = true;

    public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int frames) {
        this.pixels = pixels;
        this.pixelOffset = pixelOffset;
        this.width = width;
        this.height = height;
        this.mask = mask;
        this.maskOffset = maskOffset;
        this.frames = frames;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }
}

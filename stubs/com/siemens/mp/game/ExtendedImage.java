/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.ExtendedImage): an off-screen image
 * with one bit a pixel (1 black, 0 white) that is put on the phone screen with blitToScreen.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.ui.EventDispatcher;

public class ExtendedImage {

    private Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    /** Sets a w x h block at (x, y) from pixels, one bit a pixel, rows of w bits, high bit first. */
    public void setPixels(byte[] pixels, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = bit(pixels, 0, i) ? 0xFF000000 : 0xFFFFFFFF;
        }
        image.getGraphics().drawRGB(rgb, 0, w, x, y, w, h, false);
    }

    /** Fills the whole image: color 0 is white, any other value black. */
    public void clear(byte color) {
        Graphics g = image.getGraphics();
        g.setColor(color == 0 ? 0xFFFFFF : 0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    /** Draws the image on the phone screen at (x, y) of the current Canvas and shows it. */
    public void blitToScreen(int x, int y) {
        DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
        int dx = 0, dy = 0;
        if (display instanceof J2SEDeviceDisplay) {
            Rectangle paintable = ((J2SEDeviceDisplay) display).getDisplayPaintable();
            dx = paintable.x;
            dy = paintable.y;
        }
        display.getDisplayImage().getGraphics().drawImage(image, dx + x, dy + y, Graphics.TOP | Graphics.LEFT);
        // Inside a Canvas paint (the event thread) the screen is shown when that paint ends; a
        // repaint request from there would paint the Canvas again.
        if (!EventDispatcher.EVENT_DISPATCHER_NAME.equals(Thread.currentThread().getName())) {
            display.repaint(x, y, image.getWidth(), image.getHeight());
        }
    }

    static boolean bit(byte[] data, int offset, int index) {
        return (data[offset + index / 8] & (0x80 >> (index % 8))) != 0;
    }
}

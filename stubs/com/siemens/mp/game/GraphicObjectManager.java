/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.GraphicObjectManager): draws the visible
 * sprites' current frames through their masks, in the order they were added.
 */
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GraphicObjectManager {

    private Vector objects = new Vector();

    public void addObject(Sprite sprite) {
        objects.addElement(sprite);
    }

    public void deleteObject(Sprite sprite) {
        objects.removeElement(sprite);
    }

    public void paint(ExtendedImage image, int x, int y) {
        for (int i = 0; i < objects.size(); i++) {
            Sprite s = (Sprite) objects.elementAt(i);
            if (!s.visible) {
                continue;
            }
            // only the part that lies on the image is drawn
            int left = Math.max(0, -(x + s.x));
            int top = Math.max(0, -(y + s.y));
            int w = Math.min(s.width, image.getImage().getWidth() - (x + s.x)) - left;
            int h = Math.min(s.height, image.getImage().getHeight() - (y + s.y)) - top;
            if (w <= 0 || h <= 0) {
                continue;
            }
            Graphics g = image.getImage().getGraphics();
            for (int row = 0; row < h; row++) {
                int base = (s.frame * s.height + top + row) * s.width + left;
                // runs of drawn pixels of one colour become one rectangle
                for (int col = 0; col < w;) {
                    if (!ExtendedImage.bit(s.mask, s.maskOffset, base + col)) {
                        col++;
                        continue;
                    }
                    boolean black = ExtendedImage.bit(s.pixels, s.pixelOffset, base + col);
                    int end = col + 1;
                    while (end < w && ExtendedImage.bit(s.mask, s.maskOffset, base + end)
                            && ExtendedImage.bit(s.pixels, s.pixelOffset, base + end) == black) {
                        end++;
                    }
                    g.setColor(black ? 0 : 0xFFFFFF);
                    g.fillRect(x + s.x + left + col, y + s.y + top + row, end - col, 1);
                    col = end;
                }
            }
        }
    }
}

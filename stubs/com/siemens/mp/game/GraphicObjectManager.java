/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.GraphicObjectManager): draws the visible
 * sprites' current frames through their masks, in the order they were added.
 */
package com.siemens.mp.game;

import java.util.Vector;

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
            int size = s.width * s.height;
            int[] rgb = new int[size];
            for (int p = 0; p < size; p++) {
                int index = s.frame * size + p;
                if (ExtendedImage.bit(s.mask, s.maskOffset, index)) {
                    rgb[p] = ExtendedImage.bit(s.pixels, s.pixelOffset, index) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            image.getImage().getGraphics().drawRGB(rgb, 0, s.width, x + s.x, y + s.y, s.width, s.height, true);
        }
    }
}

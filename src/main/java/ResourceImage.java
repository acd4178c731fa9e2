/*
 * Holds a monochrome bitmap as width, height and a byte array of width * height / 8 bytes. The
 * array is either allocated empty for a given size or read from a resource file through Connector.
 * The getters supply the image bytes and sizes to the Sprite constructors in the game.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;

public class ResourceImage {

    private int width;

    private int height;

    private byte[] data;

    public ResourceImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.data = new byte[width * height / 8];
    }

    public ResourceImage(String fileName) throws Exception {
        load(fileName);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    private void load(String fileName) throws Exception {
        InputStream is = Connector.openInputStream(new StringBuffer().append("resource:")
                .append(fileName).toString());
        // header: 1 byte width, 2 bytes height (big endian), then 1 bit per pixel
        byte[] header = new byte[3];
        is.read(header);
        // (b + 256) % 256 reads a signed byte as 0 to 255, so -128 becomes 128.
        this.width = ((header[0] + 256) % 256);
        // Header bytes 0x01 and 0x20 give a height of 288.
        this.height = ((header[1] + 256) % 256 << 8 | (header[2] + 256) % 256);
        System.gc();
        // A 16x16 image needs 32 bytes.
        this.data = new byte[this.width * this.height / 8];
        is.read(this.data, 0, this.width * this.height / 8);
        is.close();
    }
}

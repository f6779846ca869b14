/*
 * Loads resources from the "/x/" folder: images through Image.createImage, and raw bytes by
 * reading the resource stream in 100-byte chunks into a growing buffer. Both return null when the
 * resource cannot be read, and only image failures are printed. The instance is created lazily on
 * first use and then reused.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    // Loads an image from the "/x/" resource folder; null if missing
    public static Image loadImage(String filename) {
        try {
            return Image.createImage("/x/" + filename);
        } catch (IOException e) {
            System.out.println("Image:" + filename + "  找不到");
            e.printStackTrace();
            return null;
        }
    }

    public final byte[] loadBytes(String filename) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(
                    getClass().getResourceAsStream("/x/" + filename));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[100];
            int n;
            // read returns -1 at end of stream and may fill fewer than 100 bytes, so only n bytes
            // are copied each time.
            while ((n = dis.read(buf)) != -1) {
                baos.write(buf, 0, n);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            // A missing resource gives a stream over null, whose close throws.
            try { dis.close(); } catch (Exception e) { }
        }
    }
}

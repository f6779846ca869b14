package app.game;

import javax.microedition.lcdui.Image;

/**
 * Starts MicroEmulator's J2SE device once, without a window and with a memory record store, so
 * that Image, Graphics, Font and RecordStore work inside a test.
 */
final class Host {
    private static boolean started;

    /**
     * synchronized with the flag, so the device starts only once per JVM however many test classes
     * call this.
     */
    static synchronized void start() {
        if (!started) {
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320"});
            started = true;
        }
    }

    /** The ARGB colour of one pixel of an image. */
    static int pixel(Image image, int x, int y) {
        // Reads a 1x1 region into a one-element array.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    private Host() {
    }
}

package app.game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Singleton music player: holds loaded tracks and plays one in a loop
public final class Engine {

    private static Engine instance;
    private static Player player;
    private static byte[][] musicData;
    private static String[] musicMimeTypes;
    private static int currentId;

    private Engine() {
        // Seven slots, so valid ids are 0..6.
        musicData = new byte[7][];
        musicMimeTypes = new String[7];
        currentId = -1;
    }

    public static Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    // ===== Music playback =====
    public final void play(int id) {
        if (id < 0 || id >= 7) {
            System.out.println("错误的音乐id " + id);
            return;
        }
        // Asking for the track already playing does nothing.
        if (id == currentId && player != null && player.getState() == Player.STARTED) {
            return;
        }
        // The current track stops even when the requested slot is empty, which leaves silence.
        stop();
        ByteArrayInputStream is = null;
        if (musicData[id] == null) return;
        try {
            is = new ByteArrayInputStream(musicData[id]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            player = Manager.createPlayer(is, musicMimeTypes[id]);
            player.realize();
            // A loop count of -1 repeats the track indefinitely.
            player.setLoopCount(-1);
            player.start();
            currentId = id;
        } catch (Exception e) {
            // stop has already reset currentId to -1, so a failed start leaves no track marked as
            // current. A player that was created is closed to free its media resources.
            if (player != null) {
                player.close();
            }
            player = null;
            e.printStackTrace();
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        player = null;
        currentId = -1;
    }

    // Drops the loaded tracks; the next getInstance() starts with empty slots.
    public static void freeResources() {
        musicData = null;
        musicMimeTypes = null;
        instance = null;
    }

    public static void load(String filename, int slot) {
        // The filename must contain a dot; ext keeps it, e.g. ".mid".
        String ext = filename.substring(filename.lastIndexOf('.')).toLowerCase();
        // ".mid" maps to "audio/midi", others to "audio/" plus the extension, e.g. "audio/wav".
        // Only wav, amr and mid get data, so other slots play nothing.
        musicMimeTypes[slot] = ext.equals(".mid") ? "audio/midi" : "audio/" + ext.substring(1);
        if (ext.equals(".wav") || ext.equals(".amr") || ext.equals(".mid")) {
            musicData[slot] = ResourceLoader.getInstance().loadBytes(filename);
        }
    }
}

/*
 * Static helpers shared by the game: a clock relative to startTime, a random source seeded from
 * it, a switchable logger, and storage that keeps one encrypted record per RecordStore. saveRecord
 * turns a ByteArrayOutputStream into bytes, pads and encrypts them in 8-byte blocks with teaKey,
 * and replaces the store's contents. readRecord opens an existing store, decrypts its first record
 * and returns an in-memory DataInputStream. Both directions go through teaBlock, so reading back
 * data requires the same key it was saved with.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtil {

    // Start time for currentTime()
    public static long startTime = 0L;

    // Log output control
    public static boolean debugLog = true;

    // Record encryption key (4 ints)
    public static int[] teaKey = new int[] {
        0, 0, 0, 0
    };

    public static boolean soundOn = false;

    /**
     * Seeded once when the class loads; startTime is already 0 at that point, so the seed is the
     * plain system clock in milliseconds.
     */
    public static Random random = new Random(GameUtil.currentTime());

    // ===== 1. 获取当前时间（毫秒） =====
    public static long currentTime() {
        try {
            // Returns milliseconds since startTime; changing startTime shifts every later reading,
            // including the expiry timers in TimedSprite.
            return System.currentTimeMillis() - startTime;
        } catch (Exception ex) {
            return 0L;
        }
    }

    // ===== 2. 获取索引：row * 4 + column =====
    public static int keyOf(BaseActor actor) {
        // Example: action 2 with facing 1 gives 9; keys stay distinct only while facing is within
        // 0 to 3.
        return actor.action * 4 + actor.facing;
    }

    // ===== 3. 保存记录 =====
    // Returns false when the record could not be written.
    public static boolean saveRecord(String recordName, ByteArrayOutputStream data) {
        byte[] bytes = data.toByteArray();
        boolean saved = writeRecord(recordName, bytes);
        // The caller's stream is closed after the write, whether or not the write succeeded.
        try { data.close(); } catch (IOException e) { e.printStackTrace(); }
        return saved;
    }

    // ===== 4. 写入RecordStore (XTEA加密) =====
    private static boolean writeRecord(String recordName, byte[] data) {
        // Keeps at most one record per store: every existing record is deleted before the new one
        // is added. A failure is logged and returns false; it can leave the store empty.
        RecordStore store = null;
        try {
            // open or create
            store = RecordStore.openRecordStore(recordName, true);
            // delete all existing records
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                store.deleteRecord(id);
            }
            // encrypt
            byte[] encrypted = encrypt(data);
            store.addRecord(encrypted, 0, encrypted.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            log("\u4fdd\u5b58\u6570\u636e:" + recordName + "\u51fa\u9519:" + e.getMessage());
            try { if (store != null) store.closeRecordStore(); } catch (Exception ex) { ex.printStackTrace(); }
            return false;
        }
    }

    // ===== 5. 读取RecordStore (XTEA解密) =====
    public static DataInputStream readRecord(String recordName) {
        RecordStore store = null;
        try {
            // Passing false means a missing store throws instead of being created, so the method
            // returns null.
            store = RecordStore.openRecordStore(recordName, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            // Only the first enumerated record is read; an empty store makes nextRecord throw,
            // which also gives null.
            byte[] record = enumeration.nextRecord();
            byte[] decrypted = decrypt(record);
            ByteArrayInputStream bais = new ByteArrayInputStream(decrypted);
            DataInputStream dis = new DataInputStream(bais);
            // Closing the store is fine here because the returned stream reads from a byte array
            // in memory; it ends with any zero padding added by encrypt.
            store.closeRecordStore();
            return dis;
        } catch (Exception e) {
            try { if (store != null) store.closeRecordStore(); } catch (Exception ex) { ex.printStackTrace(); }
            return null;
        }
    }

    // ===== 6. XTEA加密 =====
    private static byte[] encrypt(byte[] data) {
        int blocks = data.length / 8;
        // Example: 13 bytes give 1 block plus a remainder of 5, so 2 blocks and 16 bytes, the last
        // 3 of them zero; empty data gives an empty result.
        if (data.length % 8 > 0) blocks++; // 向上取整
        byte[] padded = new byte[blocks * 8];
        byte[] result = new byte[padded.length];
        System.arraycopy(data, 0, padded, 0, data.length);
        for (int i = 0; i < blocks; i++) {
            byte[] block = teaBlock(padded, i * 8, false); // forward
            System.arraycopy(block, 0, result, i * 8, 8);
        }
        return result;
    }

    // ===== 7. XTEA 64位分组密码 =====
    // XTEA-style: 64-bit data block, 128-bit key, 32 rounds
    private static byte[] teaBlock(byte[] data, int offset, boolean decrypt) {
        // Pack 8 bytes into 2 int32 (little-endian)
        int v0 = (data[offset++] & 0xFF)
               | ((data[offset++] & 0xFF) << 8)
               | ((data[offset++] & 0xFF) << 16)
               | (data[offset++] << 24);
        // The top byte is not masked because shifting it left 24 discards its sign-extended bits.
        int v1 = (data[offset++] & 0xFF)
               | ((data[offset++] & 0xFF) << 8)
               | ((data[offset++] & 0xFF) << 16)
               | (data[offset] << 24);

        int sum;
        int rounds = 32;

        if (!decrypt) {
            // Encrypt: 32 rounds
            sum = 0;
            while (rounds-- > 0) {
                // In Java + binds tighter than ^, so this is (mix + v1) XOR (sum + key word); the
                // decrypt lines depend on exactly the same grouping.
                v0 += ((v1 << 4) ^ (v1 >> 5)) + v1 ^ sum + teaKey[sum & 3];
                sum -= 1640531527;
                v1 += ((v0 << 4) ^ (v0 >> 5)) + v0 ^ sum + teaKey[(sum >> 11) & 3];
            }
        } else {
            // Decrypt: start from final sum
            sum = -957401312;
            while (rounds-- > 0) {
                // Undoes the encrypt steps in reverse order, v1 before v0 and the sum stepped
                // back, so any change to the encrypt round must be mirrored here.
                v1 -= ((v0 << 4) ^ (v0 >> 5)) + v0 ^ sum + teaKey[(sum >> 11) & 3];
                sum += 1640531527;
                v0 -= ((v1 << 4) ^ (v1 >> 5)) + v1 ^ sum + teaKey[sum & 3];
            }
        }

        // Unpack 2 int32 into 8 bytes
        byte[] result = new byte[8];
        // The unsigned shifts and byte casts write the words back little-endian, matching how they
        // were packed.
        result[0] = (byte) v0;
        result[1] = (byte) (v0 >>> 8);
        result[2] = (byte) (v0 >>> 16);
        result[3] = (byte) (v0 >>> 24);
        result[4] = (byte) v1;
        result[5] = (byte) (v1 >>> 8);
        result[6] = (byte) (v1 >>> 16);
        result[7] = (byte) (v1 >>> 24);
        return result;
    }

    // ===== 9. XTEA解密（逆轮） =====
    private static byte[] decrypt(byte[] data) {
        byte[] result = new byte[data.length];
        // Any trailing bytes short of a full 8-byte block are not decrypted and stay zero; records
        // written by encrypt always contain whole blocks.
        int blocks = data.length / 8;
        for (int i = 0; i < blocks; i++) {
            byte[] block = teaBlock(data, i * 8, true);
            System.arraycopy(block, 0, result, i * 8, 8);
        }
        return result;
    }

    // ===== 10. 日志输出 =====
    public static void log(String message) {
        // When debugLog is false, messages are dropped.
        if (debugLog) {
            System.out.println(message);
        }
    }

    // ===== 11. 随机整数 [min, max] =====
    public static int randomInt(int min, int max) {
        // Bounds may come in either order: randomInt(5, 3) acts like randomInt(3, 5), taking a
        // value from 0 to 2 and adding 3 to give 3, 4 or 5.
        if (max < min) { int t = min; min = max; max = t; }
        int rng = Math.abs(GameUtil.random.nextInt()) % (max - min + 1);
        return rng + min;
    }
}

package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.microedition.io.Connection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * SMS purchases as the game opens them: in play the left soft key opens the list (state 4), fire
 * opens SmsPaymentScreen on the chosen entry, fire there sends. On MicroEmulator no SMS connection
 * opens, so the purchase fails; only a test's own "sms" handler makes a send succeed.
 */
public class SmsPaymentTest {
    private Play play;
    private GameCore game;

    @Before
    public void newGameWithNothingBought() throws Exception {
        // These are statics, so a purchase made by an earlier test would stay set. Reaching play
        // also writes them to "savefee".
        Arrays.fill(GameCore.unlockFlags, false);
        Arrays.fill(GameCore.savedCounts, 0);
        Play.resetStatics();
        play = new Play().newGame().toPlay();
        game = play.game();
        assertEquals(0, game.state);
        // Each return to play writes "savefee"; start from none, as a phone that never bought.
        try {
            // This runs after newGame rather than before it, because reaching play has already
            // written the record again.
            RecordStore.deleteRecordStore("savefee");
        } catch (Exception none) {
        }
    }

    private static int screenState() throws Exception {
        // state is a private static field, so it is read by reflection with a null instance.
        Field state = SmsPaymentScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        return state.getInt(null);
    }

    /** Confirms on the screen, after scrolling its text to the end as the key needs. */
    private void confirm() {
        // At most 20 scroll presses. If scrollMax is never reached, FIRE is pressed anyway.
        for (int i = 0; i < 20 && MainCanvas.helpScroll < MainCanvas.scrollMax; i++)
            play.press(Play.DOWN);
        play.press(Play.FIRE);
    }

    /** Confirms and waits for the sender (it starts a second after the screen's last change). */
    private void confirmAndWait() throws Exception {
        confirm();
        // State 0 means the send is pending and the sender has not run yet.
        assertEquals(0, screenState());
        // The sender waits for real time to pass, so this loop sleeps between frames. After 3 s it
        // gives up, with the state still 0, for the caller to assert on.
        long end = System.currentTimeMillis() + 3000;
        while (screenState() == 0 && System.currentTimeMillis() < end) {
            play.frames(1);
            Thread.sleep(20);
        }
    }

    /** The "savefee" record: six ints (savedCounts), then six booleans (unlockFlags). */
    private static String savefee() throws IOException {
        // readRecord gives null when there is no record (the first test asserts this). Here the
        // record was written by the last return to play.
        DataInputStream in = GameUtil.readRecord("savefee");
        int[] counts = new int[6];
        boolean[] flags = new boolean[6];
        for (int i = 0; i < 6; i++)
            counts[i] = in.readInt();
        for (int i = 0; i < 6; i++)
            flags[i] = in.readBoolean();
        return Arrays.toString(counts) + Arrays.toString(flags);
    }

    @Test
    public void purchaseFailsOnTheHostAndGrantsNothing() throws Exception {
        assertNull(GameUtil.readRecord("savefee"));
        play.press(Play.LEFT_SOFT);
        assertEquals(4, game.state);
        assertEquals(0, GameCore.globalFrames);       // "双倍经验"
        play.press(Play.FIRE);
        assertTrue(GameCore.nextScene instanceof SmsPaymentScreen);
        assertEquals(3, screenState());               // no record: not bought, so it asks to send

        confirmAndWait();
        assertEquals(4, screenState());               // "发送短信失败"
        assertFalse(GameCore.unlockFlags[0]);
        // A completed purchase of entry 0 sets this count to 3, as the sending test shows.
        assertNotEquals(3, GameCore.savedCounts[0]);

        play.press(Play.RIGHT_SOFT);
        assertNull(GameCore.nextScene);
        assertEquals(0, game.state);
        String record = savefee();
        assertTrue(record, record.endsWith("[false, false, false, false, false, false]"));
        // Same check on the saved record: its first count must not be 3.
        assertFalse(record, record.startsWith("[3"));
    }

    @Test
    public void purchaseWithASendingHostGrantsTheItemAndSavesIt() throws Exception {
        final List<String> sent = new ArrayList<String>();
        ConnectorAdapter sms = new ConnectorAdapter() {
            public Connection open(final String name, int mode, boolean timeouts) {
                return new SentBox(name, sent);
            }
        };
        ImplFactory.registerGCF("sms", sms);
        try {
            play.press(Play.LEFT_SOFT);
            play.press(Play.FIRE);
            confirmAndWait();
            assertEquals(5, screenState());           // "发送短信成功"
            // The address is PaymentCodes.primaryCode and the text is backupCode, both built by
            // the stub from GameCore's arguments.
            assertEquals(Arrays.asList("sms://143 00100000"), sent);
            assertTrue(GameCore.unlockFlags[0]);

            play.press(Play.FIRE);
            assertNull(GameCore.nextScene);
            assertEquals(0, game.state);
            assertEquals("[3, 0, 0, 0, 0, 0][true, false, false, false, false, false]", savefee());

            // The record, read back when the list opens, keeps the item bought: no second send.
            GameCore.unlockFlags[0] = false;
            play.press(Play.LEFT_SOFT);
            assertTrue(GameCore.unlockFlags[0]);
            play.press(Play.FIRE);
            confirm();
            assertEquals(6, screenState());           // "您已购买过此项业务"
            // Still one message, so the second confirm sent nothing.
            assertEquals(1, sent.size());
        } finally {
            // Unregistered in finally, so the other tests see no "sms" handler and their sends
            // fail even if this test fails.
            ImplFactory.unregistedGCF("sms", sms);
        }
    }

    @Test
    public void storyUnlockAtTask10IsNotGrantedWithoutASend() throws Exception {
        game.gameData.pendingTaskId = 10;             // the script waits for task 10 ...
        int step = game.gameData.actionIndex;
        game.activeScene = 0;                         // ... at the end of a scene (skipped here)
        play.press(Play.RIGHT_SOFT);
        assertTrue(GameCore.nextScene instanceof SmsPaymentScreen);
        assertEquals(4, GameCore.globalFrames);

        confirmAndWait();
        assertEquals(4, screenState());
        assertFalse(GameCore.unlockFlags[4]);
        // actionIndex is unchanged, so the script did not step past the unpaid unlock.
        assertEquals(step, game.gameData.actionIndex);

        play.press(Play.RIGHT_SOFT);                  // unpaid: back to the title
        assertEquals(MainCanvas.MENU, MainCanvas.screenState);
        assertFalse(GameCore.unlockFlags[4]);

        // Entry 0 is a new game. The name form is then answered as newGame does.
        play.canvas.menuCursor = 0;                   // a new game reaches level 1, not the old screen
        play.press(Play.FIRE);
        play.newGameFormOk();
        assertNull(GameCore.nextScene);
        assertEquals(1, play.game().mapInfo.levelIndex);
        assertFalse(GameCore.unlockFlags[4]);
    }

    /** A message connection that records "address payload" for each message sent. */
    private static final class SentBox implements MessageConnection {
        private final String address;
        private final List<String> sent;

        SentBox(String address, List<String> sent) {
            this.address = address;
            this.sent = sent;
        }

        /**
         * Uses the address the connection was opened with.
         */
        public Message newMessage(String type) {
            return new Text(address);
        }

        /**
         * This parameter shadows the field, so the message gets the given address, not the
         * connection's.
         */
        public Message newMessage(String type, String address) {
            return new Text(address);
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("send only");
        }

        /**
         * A message that is not a TextMessage fails the cast here.
         */
        public void send(Message message) {
            sent.add(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    private static final class Text implements TextMessage {
        private String address;
        private String payload;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        /**
         * Null, since these messages are only built to be sent.
         */
        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String payload) {
            this.payload = payload;
        }
    }
}

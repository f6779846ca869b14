package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A skill set on a hot slot in the skills tab is cast by its key in play. */
public class SkillCastTest {
    /**
     * The character code of '7', the same value as MIDP's Canvas.KEY_NUM7.
     */
    private static final int KEY_7 = 55;

    @Test
    public void aSkillOnHotKey7StartsItsActionAndPaysMpButNotWithoutMp() throws Exception {
        Play.resetStatics();
        Play play = new Play().newGame().toPlay();
        GameCore game = play.game();
        PlayerActor player = game.player;
        play.press(Play.RIGHT_SOFT);      // menu, skills tab
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        play.press(Play.FIRE);            // skill 0 -> "设置" -> slot 0 (key 7)
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(0, game.skillKeys[0]);
        play.press(Play.RIGHT_SOFT);
        play.press(Play.RIGHT_SOFT);
        assertEquals(0, game.state);

        // Read before the cast. The test only checks that MP drops, not by how much.
        int mp = player.stats[2];
        play.press(KEY_7);
        assertEquals(36, player.action);
        assertTrue(player.stats[2] < mp);

        // Moves the game's start time back 5000 ms, so the cast can end within two frames without
        // a real wait.
        GameUtil.startTime -= 5000;       // the cast animation ends and its effect flies
        play.frames(2);
        assertEquals(0, player.action);
        boolean flies = false;
        // Passes if any sprite is a Mover in mode 1.
        for (int i = 0; i < game.spriteCount; i++)
            flies |= game.sprites[i] instanceof Mover && ((Mover) game.sprites[i]).mode == 1;
        assertTrue(flies);
        player.stats[2] = 0;              // too little MP: nothing starts
        play.press(KEY_7);
        assertEquals(0, player.action);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 17 and 18: a boss fought to its end, and level 8's second phase and final text. */
public class BossTest {

    @Test
    public void theWaterCurtainBossFallsToPitsAndTheLevelIsCleared() throws Exception {
        GameView fought = null;
        // the boss's shots may fell the monkey while it waits for a clear shot: a player then tries again
        for (int run = 0; run < 5 && (fought == null || fought.state.lifeState == 0); run++)
            fought = fightTheWaterCurtainBoss();
        GameView v = fought;
        GameState s = v.state;
        assertEquals("the boss is beaten", 0, s.bossState);
        assertTrue(Phone.waitFor(() -> v.levelDone && Phone.dialogOpen(), 20));
        assertSame(s.bossReply, v.textPages);
        Phone.closeDialog();
        // Beating the level 2 boss moves play on to level 3.
        assertTrue(Phone.waitFor(() -> v.level == 3 && v.inGameScreen && !v.isLoading, 100));
        // levelTimes is indexed from zero, so index 1 holds level 2's time.
        assertTrue("the clear time is saved", v.levelTimes[1] > 0);
    }

    private static GameView fightTheWaterCurtainBoss() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(2);
        GameState s = v.state;
        Phone.openTheStoneDoor();
        Phone.walkTo(792);
        Phone.tap(Phone.UP);
        assertTrue("the monkey lands on the lift", Phone.waitFor(() -> s.playerY == 162, 20));
        Phone.walkTo(822);
        assertTrue("the lift carries the monkey up the cliff", Phone.waitFor(() -> s.playerY == 108, 60));
        Phone.walkTo(870);
        Phone.walkTo(984);
        assertTrue(v.inArena);
        assertSame(s.bossDialog, v.textPages);
        Phone.closeDialog();
        // This stands six pixels inside the arena's left edge and then faces right, so pits fly
        // toward the boss.
        Phone.walkTo(v.arenaLeft + 6);
        Phone.tap(Phone.RIGHT);
        Phone.paint();
        int health = s.bossHealth;
        // The fight ends when the boss leaves state 1, the pits run out or the monkey dies, and
        // never runs past 1000 rounds.
        for (int i = 0; i < 1000 && s.bossState == 1 && s.pitCount > 0 && s.lifeState > 0; i++) {
            if (inReach(s)) {
                Phone.tap(Phone.FIRE);
                // Eight frames cover the pit's flight of about ten frames, less the frames the tap
                // itself waits.
                Phone.frames(8);
                assertTrue("the boss's health only falls", s.bossHealth <= health);
                health = s.bossHealth;
            } else {
                Phone.frames(1);
            }
        }
        return v;
    }

    // a pit leaves at playerY - 15 and flies 80 px: it is last tested against the boss at playerX + 80,
    // about ten frames after FIRE, and the boss wanders 4 px a frame, so aim 20 px inside that
    private static boolean inReach(GameState s) {
        int y = s.playerY - 15;
        // For example, with playerX 100 the boss must start at or before x 160 and end after x
        // 114.
        return s.bossY <= y && y <= s.bossY + s.bossHeight && s.bossX <= s.playerX + 60 && s.bossX + s.bossWidth > s.playerX + 14;
    }

    @Test
    public void levelEightGoesOnToTheBuddhaThenTheFinalTextAndTheMenu() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(8);
        GameState s = v.state;
        assertEquals(100, s.bossHealth);
        int firstY = s.bossY;
        // Zeroing bossState stands in for a won fight, and inArena lets the game react to it.
        s.bossState = 0;
        v.inArena = true;
        assertTrue("如来 comes", Phone.waitFor(Phone::dialogOpen, 20));
        assertSame(s.buddhaDialog, v.textPages);
        assertTrue(s.bossDefeated);
        assertEquals(150, s.bossHealth);
        assertEquals(firstY - 50, s.bossY);
        Phone.paint();
        Phone.closeDialog();
        // A second zero, this time after the Buddha's text, leads to the final text instead.
        s.bossState = 0;
        assertTrue(Phone.waitFor(Phone::dialogOpen, 20));
        assertSame(s.endDialog, v.textPages);
        Phone.closeDialog();
        assertTrue("the menu", Phone.waitFor(() -> v.inMenu && !v.inGameScreen && !v.isLoading, 60));
        assertTrue("level 8's time is saved", v.levelTimes[7] > 0);
    }
}

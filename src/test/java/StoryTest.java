/*
 * Drives the game end to end through the Phone helper: each test starts a GameView, feeds it key
 * taps and presses, paints, then polls with waitFor until the view's flags and its GameState reach
 * the expected values. The tests also read and write view fields directly, such as level,
 * levelDone and levelTimes. The last test saves, starts a second view with false, and checks that
 * the second view sees what the first saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3, 9, 18 and 22: a new game, the stone of level 1, the level end and the saved progress. */
public class StoryTest {

    @Test
    public void startGameLoadsLevelOneWithTheStone() throws Exception {
        GameView v = Phone.start(true);
        Phone.tap(Phone.FIRE);
        // The loading flag must already be set right after the tap, before any paint happens.
        assertTrue(v.isLoading);
        Phone.paint();
        assertTrue(Phone.waitFor(() -> v.inGameScreen && !v.isLoading, 100));
        assertEquals(1, v.level);
        assertEquals("m1 is loaded", 40, v.mapCols);
        assertEquals("the stone", 0, v.state.monkeyForm);
        assertTrue("falls to the floor", Phone.waitFor(() -> v.state.playerY == 180, 60));
        Phone.paint();
    }

    @Test
    public void theStoneRollsUpTheSlopeIsStruckAndTheLevelEnds() throws Exception {
        GameView v = Phone.start(true);
        Phone.newGame();
        GameState s = v.state;
        Phone.walkTo(230);
        // 162 is the ledge height; the slope jump test measures its jumps against this same value.
        assertEquals("on the ledge past the slope", 162, s.playerY);
        Phone.walkTo(550);
        assertTrue("the trigger was passed", v.inArena);
        assertTrue("the lightning frees the monkey", Phone.waitFor(() -> s.monkeyForm == 1, 100));
        Phone.paint();
        assertTrue(Phone.waitFor(() -> v.levelDone && Phone.dialogOpen(), 60));
        assertSame(s.monkeyDialog, v.textPages);
        Phone.paint();
        Phone.closeDialog();
        assertTrue("level 2 follows", Phone.waitFor(() -> v.level == 2 && v.inGameScreen && !v.isLoading, 100));
        // levelTimes counts from zero, so level 1's clear time sits at index 0.
        assertTrue("the clear time is saved", v.levelTimes[0] > 0);
        assertEquals(59, v.mapCols);
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> v.inMenu && !v.isLoading, 40));
        // Two RIGHT steps and FIRE open level select; DOWN then moves the choice, which must land
        // on level 2.
        Phone.menuKey(Phone.RIGHT);
        Phone.menuKey(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.DOWN);
        assertEquals("level select reaches the level just unlocked", 2, v.selectedLevel);
    }

    @Test
    public void upOnTheSlopeJumpsHigherThanTheLedge() throws Exception {
        GameView v = Phone.start(true);
        Phone.newGame();
        GameState s = v.state;
        int top = 180;
        // the jump takes the speed the stone has as it reaches the slope: a player may need a second run
        for (int run = 0; run < 5 && top >= 162 - 18; run++) {
            Phone.walkTo(150);
            Phone.press(Phone.RIGHT);
            assertTrue(Phone.waitFor(() -> s.moveState == 4, 40));
            Phone.release(Phone.RIGHT);
            Phone.tap(Phone.UP);
            for (int i = 0; i < 12; i++) {
                // Sampling twelve frames keeps the smallest y, which is the peak of the jump.
                top = Math.min(top, s.playerY);
                Phone.frames(1);
            }
            Phone.waitFor(() -> s.moveState == 0, 40);
        }
        assertTrue("rose to y=" + top, top < 162 - 18);
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        GameView v = Phone.start(true);
        v.level = 3;
        v.levelDone = true;
        v.state.elapsedSeconds = 61;
        // After the second save with level 1, the restart still shows 61 at indexes 0 and 2. It
        // resumes at level 2, the first without a time.
        v.saveProgress(0);
        v.level = 1;
        v.saveProgress(0);
        GameView w = Phone.start(false);
        assertEquals("the first level without a time", 2, w.level);
        assertEquals(2, w.selectedLevel);
        assertEquals(61, w.levelTimes[0]);
        assertEquals(61, w.levelTimes[2]);
        Phone.menuKey(Phone.RIGHT);
        Phone.menuKey(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> w.inGameScreen && !w.isLoading, 100));
        // 59 columns is the width of the level 2 map, the same value the level end test checks.
        assertEquals("level select resumes at it", 59, w.mapCols);
    }
}

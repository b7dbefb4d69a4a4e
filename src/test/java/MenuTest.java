/*
 * Checks the intro and each main-menu entry by tapping keys into a running game through Phone,
 * then reading the view's menu fields. FIRE opens the highlighted entry, and the tests show which
 * menuState each index leads to: 1 opens help (2), 2 level select (1), 3 records (3) and 4 about
 * (4), while 5 exits. Tests that need stored progress write record 9 with saveRecord, then start
 * again without wiping the store, so the second view reads it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1, 2, 4, 5, 6, 7 and 8: the intro and the main menu's entries. */
public class MenuTest {

    @Test
    public void startPlaysTheIntroThenShowsTheMenu() throws Exception {
        GameView v = Phone.start(true);
        assertEquals(0, v.menuState);
        assertEquals(0, v.menuSelection);
        // replay the intro's frames: each must draw
        v.inMenu = false;
        // With inMenu off and menuPhase back at 0 the view draws the intro again, and the wait
        // below shows that it then returns to the menu by itself.
        v.menuPhase = 0;
        // Steps of 3 give 34 timer values, 0 to 99, all within a byte.
        for (int t = 0; t < 102; t += 3) {
            v.introTimer = (byte) t;
            Phone.paint();
        }
        assertTrue(Phone.waitFor(() -> v.menuPhase == 2 && v.inMenu, 200));
        Phone.paint();
    }

    @Test
    public void arrowsSlideThroughTheSixEntries() throws Exception {
        GameView v = Phone.start(true);
        // RIGHT and DOWN both move one entry on, UP and LEFT one back; menuKey waits out the slide
        // before and after, so each tap counts once.
        Phone.menuKey(Phone.RIGHT);
        assertEquals(1, v.menuSelection);
        Phone.menuKey(Phone.DOWN);
        assertEquals(2, v.menuSelection);
        Phone.menuKey(Phone.UP);
        Phone.menuKey(Phone.LEFT);
        assertEquals(0, v.menuSelection);
        Phone.menuKey(Phone.LEFT);
        assertEquals("wraps to 退出游戏", 5, v.menuSelection);
        Phone.menuKey(Phone.RIGHT);
        assertEquals(0, v.menuSelection);
        Phone.paint();
    }

    @Test
    public void helpHasThreePagesAndTheRightSoftKeyGoesBack() throws Exception {
        GameView v = Phone.start(true);
        Phone.menuKey(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        assertEquals(2, v.menuState);
        for (int page = 1; page <= 3; page++) {
            Phone.paint();
            // The third DOWN finds page 2 already the last, so paging stops there instead of
            // wrapping.
            Phone.tap(Phone.DOWN);
        }
        assertEquals(2, v.menuPage);
        Phone.tap(Phone.UP);
        assertEquals(1, v.menuPage);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, v.menuState);
    }

    @Test
    public void aboutHasFivePages() throws Exception {
        GameView v = Phone.start(true);
        for (int i = 0; i < 4; i++)
            Phone.menuKey(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        assertEquals(4, v.menuState);
        // Six taps over five pages: the last tap stays on page 4.
        for (int page = 1; page <= 6; page++) {
            Phone.paint();
            Phone.tap(Phone.DOWN);
        }
        assertEquals(4, v.menuPage);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, v.menuState);
    }

    @Test
    public void levelSelectChoosesAndLoadsALevel() throws Exception {
        GameView v = Phone.start(true);
        Phone.menuKey(Phone.RIGHT);
        Phone.menuKey(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        assertEquals(1, v.menuState);
        assertEquals(1, v.selectedLevel);
        Phone.paint();
        // With a fresh store only level 1 is unlocked, so both directions leave it selected.
        Phone.tap(Phone.UP);
        assertEquals("level 8 is not reachable upwards before it is unlocked", 1, v.selectedLevel);
        Phone.tap(Phone.DOWN);
        assertEquals("nor level 2 downwards", 1, v.selectedLevel);
        // The record holds eight level times, then a level number, then two more fields; here
        // level 1 took 75 seconds and the level field is 2.
        v.saveRecord(9, "75/0/0/0/0/0/0/0/2/0/0/");
        GameView w = Phone.start(false);
        Phone.menuKey(Phone.RIGHT);
        Phone.menuKey(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        assertEquals(2, w.selectedLevel);
        Phone.tap(Phone.DOWN);
        assertEquals("down past the last unlocked level wraps to the first", 1, w.selectedLevel);
        // From 1, DOWN goes back to 2, the level that LEFT_SOFT then starts.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> w.inGameScreen && !w.isLoading, 100));
        assertEquals(2, w.level);
        assertEquals("m2 is loaded", 59, w.mapCols);
        Phone.paint();
    }

    @Test
    public void recordsShowTheStoredTimes() throws Exception {
        GameView v = Phone.start(true);
        v.saveRecord(9, "75/0/0/0/0/0/0/0/2/0/0/");
        GameView w = Phone.start(false);
        for (int i = 0; i < 3; i++)
            Phone.menuKey(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        assertEquals(3, w.menuState);
        Phone.paint();
        assertEquals(75, w.levelTimes[0]);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, w.menuState);
    }

    @Test
    public void exitSavesProgressAndEndsTheMidlet() throws Exception {
        GameView v = Phone.start(true);
        Phone.menuKey(Phone.LEFT);
        assertEquals(5, v.menuSelection);
        // A press alone, with no release, is enough: the loop has stopped and the state is gone as
        // soon as keyPressed returns.
        Phone.press(Phone.FIRE);
        assertFalse(v.running);
        assertEquals(null, v.state);
        GameView w = Phone.start(false);
        // Exiting wrote a fresh game's progress: no times and level 1.
        assertEquals("0/0/0/0/0/0/0/0/1/0/0/", w.saveData);
    }
}

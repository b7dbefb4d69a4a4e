/*
 * Plays inside levels the way a player would, holding and tapping keys through Phone while the
 * game thread moves the monkey, and checks the results in GameState, the view and the map grid.
 * All but one test start from level select with Phone.playLevel, which marks the earlier levels
 * cleared; the sign test uses a new game on level 1 instead. Waits count loop frames rather than
 * time, so the same presses give the same moves on a slow machine. Map cells are read as
 * mapGrid[row][column].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 10 to 16 and 19 to 21: what a player does inside a level. */
public class PlayTest {

    @Test
    public void theMonkeyRunsJumpsCrouchesAndTheCameraFollows() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(2);
        GameState s = v.state;
        Phone.walkTo(120);
        Phone.tap(Phone.UP);
        // UP starts the jump at once: moveState is 3 by the time tap's three frames are over, and
        // playerY 180 is the floor the monkey lands back on.
        assertEquals(3, s.moveState);
        assertTrue("rises", Phone.waitFor(() -> s.playerY < 170, 10));
        assertTrue("lands", Phone.waitFor(() -> s.playerY == 180 && s.moveState == 0, 40));
        // While standing, DOWN and UP toggle crouching between 1 and 0.
        Phone.tap(Phone.DOWN);
        assertEquals("crouches", 1, s.crouching);
        Phone.paint();
        Phone.tap(Phone.UP);
        assertEquals("stands up", 0, s.crouching);
        Phone.walkTo(300);
        assertTrue("the camera follows", v.cameraOffsetX > 0);
    }

    @Test
    public void signsOpenTheirTextAndPageThrough() throws Exception {
        GameView v = Phone.start(true);
        Phone.newGame();
        GameState s = v.state;
        Phone.press(Phone.RIGHT);
        // Holding RIGHT from the level's start walks the monkey on until the first sign's dialog
        // opens with levelText.
        assertTrue(Phone.waitFor(Phone::dialogOpen, 40));
        Phone.release(Phone.RIGHT);
        assertSame(s.levelText, v.textPages);
        Phone.paint();
        // On a page longer than three lines DOWN first scrolls by one line; the next DOWN closes
        // this dialog.
        Phone.tap(Phone.DOWN);
        assertEquals("the next three lines of a long page", 1, v.scrollPos);
        Phone.tap(Phone.DOWN);
        assertTrue(Phone.waitFor(() -> !Phone.dialogOpen(), 20));
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor(Phone::dialogOpen, 100));
        Phone.release(Phone.RIGHT);
        assertSame(s.hintText, v.textPages);
        // scrollPos is reset when the second sign opens, and pageIndex is back at 0 once that
        // dialog is closed.
        assertEquals("a new dialog starts at its first line", 0, v.scrollPos);
        Phone.paint();
        Phone.closeDialog();
        assertEquals(0, v.pageIndex);
    }

    @Test
    public void peachesHealAndGivePitsThatFireSpits() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(2);
        GameState s = v.state;
        // With pitCount 0, FIRE spits nothing and the first pit slot stays unused (0).
        Phone.tap(Phone.FIRE);
        Phone.frames(4);
        assertEquals("no pit, nothing spat", 0, s.pitCount);
        assertEquals(0, s.pits[0][0]);
        // Health below the maximum lets the peaches' healing show: after the walk it ends at 98,
        // with pitCount at 8.
        s.health = 90;
        Phone.walkTo(74);
        assertTrue("x=" + s.playerX + ": only the monkey's front is over the first peach", s.playerX < 82);
        assertEquals("and eats it", 0, v.mapGrid[9][5]);
        Phone.walkTo(240);
        assertEquals(8, s.pitCount);
        assertEquals(98, s.health);
        assertEquals(0, s.peachesLeft);
        assertEquals(0, v.mapGrid[9][5]);
        Phone.tap(Phone.FIRE);
        // A spent pit flies in slot 0, whose first field is 1 while it is in the air.
        assertTrue(Phone.waitFor(() -> s.pitCount == 7, 10));
        assertEquals("the pit flies", 1, s.pits[0][0]);
        Phone.paint();
    }

    @Test
    public void fireAtTheLeverOpensTheStoneDoor() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(2);
        GameState s = v.state;
        Phone.walkTo(364);
        // Tile 17 at row 9, column 20 is the lever the monkey stands at after walkTo(364); FIRE
        // there clears both door cells in column 23 and opens the message.
        assertEquals(17, v.mapGrid[9][20]);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitFor(Phone::dialogOpen, 10));
        assertEquals("\u77f3\u95e8\u5df2\u88ab\u6253\u5f00!", v.textPages[0]);
        assertEquals(0, v.mapGrid[8][23]);
        assertEquals(0, v.mapGrid[9][23]);
        assertTrue(s.doorOpened);
        Phone.paint();
        Phone.closeDialog();
        // Walking on to 440 proves the doorway passable, since walkTo fails if the monkey stops
        // short.
        Phone.walkTo(440);
    }

    @Test
    public void levelSixLeverWaitsForEveryPeach() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(6);
        GameState s = v.state;
        // Walks to x 80, 240 and 400, and from each runs three frames and then jumps for ten, so
        // the peaches under those jumps stay uneaten.
        for (int x = 80; x < 500; x += 160) {
            // jumping along the row of peaches passes over some of them
            Phone.walkTo(x);
            // (any key's release stops the run, so UP is held until the landing)
            Phone.press(Phone.RIGHT);
            Phone.frames(3);
            Phone.press(Phone.UP);
            Phone.frames(10);
            Phone.release(Phone.UP);
            Phone.release(Phone.RIGHT);
        }
        Phone.walkTo(690);
        assertTrue("peaches are left behind", s.peachesLeft > 0);
        // With peaches left, FIRE at the lever only opens a refusal, and door tile 16 at row 9,
        // column 41 stays.
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitFor(Phone::dialogOpen, 10));
        assertEquals("\u673a\u5173\u4e0d\u80fd\u6253\u5f00,\u8fd8\u6709\u87e0\u6843\u8fd8\u6ca1\u5403\u5230!", v.textPages[0]);
        assertEquals("the door stays", 16, v.mapGrid[9][41]);
        Phone.closeDialog();
        // Walking back to 80 and then to 690 on the floor passes every peach skipped before.
        Phone.walkTo(80);
        Phone.walkTo(690);
        assertEquals(0, s.peachesLeft);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitFor(Phone::dialogOpen, 10));
        assertEquals("\u77f3\u95e8\u5df2\u88ab\u6253\u5f00!", v.textPages[0]);
        assertEquals(0, v.mapGrid[9][41]);
    }

    @Test
    public void cloudsVanishAndLiftsCarryTheMonkey() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(3);
        GameState s = v.state;
        Phone.walkTo(104);
        // moveState 5 is the ride on the pink lift, which must carry the monkey at least 54 pixels
        // past the point where it stepped on.
        assertTrue("the pink lift starts", Phone.waitFor(() -> s.moveState == 5, 30));
        assertTrue("and carries it over the gap", Phone.waitFor(() -> s.playerX >= 104 + 54, 30));
        Phone.paint();
        Phone.walkTo(200);
        Phone.walkTo(500);
        // Tile 19 at row 10, column 28 is a cloud on the way to 500; it turns to 0 after being
        // stood on and later returns to 19.
        assertEquals(19, v.mapGrid[10][28]);
        assertTrue("a cloud stood on vanishes", Phone.waitFor(() -> v.mapGrid[10][28] == 0, 40));
        assertTrue("and comes back", Phone.waitFor(() -> v.mapGrid[10][28] == 19, 40));
    }

    @Test
    public void enemiesWalkHurtOnTouchAndDieOfPits() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(2);
        GameState s = v.state;
        Phone.openTheStoneDoor();
        // Field 2 of a monster row is its x; field 0 is 1 while it lives and 0 once it is dead.
        int start = s.monsters[0][2];
        assertTrue("enemies walk", Phone.waitFor(() -> s.monsters[0][2] != start, 20));
        Phone.walkTo(470);
        // A one-element array lets the lambda hand back the index that walkerAhead found.
        int[] ahead = new int[1];
        assertTrue(Phone.waitFor(() -> (ahead[0] = walkerAhead(s)) >= 0, 200));
        int pits = s.pitCount;
        Phone.tap(Phone.FIRE);
        assertTrue("a pit kills the walker", Phone.waitFor(() -> s.monsters[ahead[0]][0] == 0, 20));
        assertEquals(pits - 1, s.pitCount);
        int health = s.health;
        // Standing still after the shot, the monkey is reached by a walker within 400 frames, and
        // a touch costs exactly 10 health.
        assertTrue("a walker's touch costs health", Phone.waitFor(() -> s.health < health, 400));
        assertEquals(health - 10, s.health);
    }

    private static int walkerAhead(GameState s) {
        // Returns the first live monster (field 0 is 1) whose x is more than 20 and less than 70
        // pixels right of the monkey, or -1 if there is none.
        for (int n = 0; n < s.monsterCount; n++)
            if (s.monsters[n][0] == 1 && s.monsters[n][2] - s.playerX > 20 && s.monsters[n][2] - s.playerX < 70)
                return n;
        return -1;
    }

    @Test
    public void theCrownGivesTheStaffAndTheFireDragon() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(4);
        GameState s = v.state;
        Phone.walkTo(96);
        // Walking to 96 picks up the crown, which sets health to 200.
        assertEquals(1, s.crownWorn);
        assertEquals(200, s.health);
        Phone.tap(Phone.FIRE);
        // tap holds FIRE for only one frame, which counts as a short press and swings the staff
        // (attackMove 3); a held FIRE fills fireCharge instead, and its release launches the
        // dragon with power of at least 2.
        assertTrue("a short press swings the staff", Phone.waitFor(() -> s.attackMove == 3, 10));
        Phone.waitFor(() -> s.attackMove == 0, 20);
        Phone.press(Phone.FIRE);
        assertTrue("held, the charge bar fills", Phone.waitFor(() -> v.fireCharge > 19, 40));
        Phone.release(Phone.FIRE);
        assertTrue("the fire dragon flies (or has struck)", Phone.waitFor(() -> s.dragonState > 0, 10));
        assertTrue(s.dragonPower >= 2);
        Phone.paint();
    }

    @Test
    public void fallingOnDeadlyGroundKillsAndReturnsToTheMenu() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(3);
        GameState s = v.state;
        Phone.walkTo(60);
        // Held RIGHT carries the monkey from x 60 onto deadly ground; lifeState 0 is death.
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> s.lifeState == 0, 100));
        Phone.release(Phone.RIGHT);
        // deathTicks reaching 3 shows the death animation running before the game goes back to the
        // main menu (menuState 0).
        assertTrue("the death animation runs", Phone.waitFor(() -> s.deathTicks == 3, 20));
        Phone.paint();
        assertTrue("then the menu", Phone.waitFor(() -> v.inMenu && !v.inGameScreen && !v.isLoading, 60));
        assertEquals(0, v.menuState);
        Phone.paint();
    }

    @Test
    public void leftSoftKeyWaitsInTheMenuAndRightSoftKeyResumes() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(2);
        GameState s = v.state;
        Phone.walkTo(100);
        int x = s.playerX;
        // 25 frames let elapsedSeconds tick before the pause, so the check below compares against
        // a clock that was running.
        Phone.frames(25);
        int clock = s.elapsedSeconds;
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> v.inMenu && !v.isLoading, 40));
        assertEquals("the main menu, not the level list", 0, v.menuState);
        Phone.paint();
        Phone.frames(50);
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> v.inGameScreen && !v.isLoading, 40));
        Phone.frames(5);
        assertEquals(x, s.playerX);
        // The fifty frames in the menu must not count; the 2 seconds allowed cover the taps and
        // the five frames of play around the wait.
        assertTrue("the clock leaves out the wait", s.elapsedSeconds <= clock + 2);
    }

    @Test
    public void hideNotifyPausesUntilFire() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(2);
        GameState s = v.state;
        // hideNotify pauses the game: a held RIGHT moves nothing, and FIRE alone resumes it.
        v.hideNotify();
        assertTrue(v.paused);
        int x = s.playerX;
        Phone.press(Phone.RIGHT);
        Phone.frames(10);
        Phone.release(Phone.RIGHT);
        assertEquals("frozen", x, s.playerX);
        Phone.paint();
        Phone.tap(Phone.FIRE);
        assertFalse(v.paused);
        Phone.walkTo(x + 30);
    }

    @Test
    public void theHostsPauseAndResumeKeepTheGameWhereItWas() throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(2);
        Phone.walkTo(100);
        int x = v.state.playerX;
        game midlet = (game) MIDletBridge.getCurrentMIDlet();
        // Calls the MIDlet's pauseApp and then startApp as the emulator would; the same GameView
        // must be shown again with the level and x unchanged.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Phone.frames(5);
        assertSame(v, Display.getDisplay(midlet).getCurrent());
        assertEquals(2, v.level);
        assertEquals(x, v.state.playerX);
    }
}

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet {@code game} in MicroEmulator's headless context, as its players start it,
 * and plays it through GameView.keyPressed/keyReleased while the game's own thread runs.
 */
class Phone {
    /**
     * These negative codes are the game and soft key codes that the tests pass to keyPressed and
     * keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameView view;

    /** Starts the MIDlet and waits for the main menu; a fresh phone has an empty record store. */
    static GameView start(boolean freshStore) throws Exception {
        // Stopping the old view's loop keeps two game threads from stepping at once.
        GameView old = view;
        if (old != null)
            old.running = false;
        if (freshStore)
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "game"});
        view = null;
        // This waits at most 400 × 25 ms, about 10 s, for the MIDlet to show its canvas.
        for (int i = 0; i < 400 && view == null; i++) {
            Thread.sleep(25);
            game midlet = (game) MIDletBridge.getCurrentMIDlet();
            Displayable shown = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            // The check skips the previous MIDlet's canvas until the new one replaces it.
            if (shown instanceof GameView && shown != old)
                view = (GameView) shown;
        }
        if (view == null)
            throw new AssertionError("the MIDlet showed no GameView");
        if (!waitFor(() -> view.menuPhase == 2 && view.inMenu, 300))
            throw new AssertionError("the main menu did not come up");
        return view;
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null)
            for (File c : in)
                delete(c);
        f.delete();
    }

    /** Waits until the game's own loop has stepped n times. */
    static void frames(int n) throws InterruptedException {
        // The condition never holds, so this returns after n loop steps or n × 250 ms, whichever
        // comes first.
        waitFor(() -> false, n);
    }

    /** Waits for the condition for at most maxFrames steps of the game's loop, which steps animTick
     *  once a loop and wraps it after 100, so that a busy machine takes the same path as an idle one;
     *  a stopped or paused game gives up after 250 ms a frame. */
    static boolean waitFor(BooleanSupplier condition, int maxFrames) throws InterruptedException {
        // The wall-clock limit ends the wait when the loop has stopped or is paused and animTick
        // no longer moves.
        long end = System.currentTimeMillis() + 250L * maxFrames;
        int steps = 0, last = view.animTick;
        while (steps < maxFrames && System.currentTimeMillis() < end) {
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(5);
            int now = view.animTick;
            // animTick takes 101 values from 0 to 100, so for example last 99 and now 2 counts (2
            // − 99 + 101) % 101 = 4 steps.
            steps += (now - last + 101) % 101;
            last = now;
        }
        return condition.getAsBoolean();
    }

    static void press(int key) {
        view.keyPressed(key);
    }

    static void release(int key) {
        view.keyReleased(key);
    }

    /**
     * Holding for one frame lets the loop see the press, and the two frames after let it act on
     * the release.
     */
    static void tap(int key) throws InterruptedException {
        press(key);
        frames(1);
        release(key);
        frames(2);
    }

    /** Taps a key in the menu and waits out its slide. */
    static void menuKey(int key) throws InterruptedException {
        // Waiting before the tap keeps the key from landing mid-slide, and waiting after lets the
        // selection settle.
        waitFor(() -> view.menuSlide == 0 && view.menuSlideTicks == 0, 20);
        tap(key);
        waitFor(() -> view.menuSlide == 0 && view.menuSlideTicks == 0, 20);
    }

    static boolean dialogOpen() {
        // A dialog still opening counts as open, so callers do not move or tap under it.
        return view.dialogShown || view.dialogOpening > 0;
    }

    /** Pages through the open dialog with DOWN until it closes. */
    static void closeDialog() throws InterruptedException {
        // At most 100 pages are turned before the wait gives up.
        for (int i = 0; i < 100 && dialogOpen(); i++) {
            tap(DOWN);
            frames(1);
        }
        if (dialogOpen())
            throw new AssertionError("the dialog did not close");
    }

    /** Holds LEFT or RIGHT until the player reaches x, reading any dialog that opens on the way. */
    static void walkTo(int x) throws InterruptedException {
        GameState s = view.state;
        boolean right = x > s.playerX;
        int key = right ? RIGHT : LEFT;
        press(key);
        int last = -1;
        for (int i = 0; i < 600 && (right ? s.playerX < x : s.playerX > x); i++) {
            frames(1);
            if (dialogOpen()) {
                // The key is released before paging so DOWN is not mixed with movement, then
                // pressed again to go on walking.
                release(key);
                frames(4);
                closeDialog();
                press(key);
            } else if (i % 5 == 4) {
                // If the player has not moved in five frames, the key is released and pressed
                // again, which restarts the run.
                if (s.playerX == last) {
                    release(key);
                    frames(1);
                    press(key);
                }
                last = s.playerX;
            }
        }
        release(key);
        frames(3);
        if (right ? s.playerX < x : s.playerX > x)
            throw new AssertionError("the player stopped at x=" + s.playerX + " short of " + x);
    }

    /** Starts a new game from the menu's first entry and waits until the stone lies on the floor. */
    static void newGame() throws InterruptedException {
        tap(FIRE);
        waitFor(() -> view.inGameScreen && !view.isLoading, 100);
        // playerY 180 is where the monkey stands on the floor.
        waitFor(() -> view.state.playerY == 180 && view.state.moveState == 0, 100);
    }

    /** Picks a level in 关卡选择, unlocked as by a saved game that cleared the levels before it,
     *  and waits until it is loaded and the player stands on the floor. */
    static void playLevel(int level) throws InterruptedException {
        String times = "";
        // For example, level 3 gives "60/60/0/0/0/0/0/0/3/0/0/", with the levels before it cleared
        // and level 3 unlocked.
        for (int i = 1; i <= 8; i++)
            times += (i < level ? 60 : 0) + "/";
        view.parseProgress(times + level + "/0/0/");
        for (int i = 0; i < 2; i++)
            menuKey(RIGHT);
        tap(FIRE);
        waitFor(() -> view.menuState == 1, 20);
        // DOWN raises selectedLevel only up to the unlocked level, which parseProgress above has
        // set to level.
        while (view.selectedLevel < level)
            tap(DOWN);
        tap(FIRE);
        waitFor(() -> view.inGameScreen && !view.isLoading, 100);
        waitFor(() -> view.state.playerY == 180 && view.state.moveState == 0, 100);
        // This closes the text that opens when the level starts.
        closeDialog();
    }

    /** In level 2: walks to the lever, pulls it with FIRE and reads the door's message. */
    static void openTheStoneDoor() throws InterruptedException {
        walkTo(364);
        tap(FIRE);
        waitFor(Phone::dialogOpen, 10);
        closeDialog();
    }

    /** Draws the current screen as the emulator would, once its own paint has loaded the images;
     *  any exception fails the caller. */
    static void paint() throws InterruptedException {
        // Two frames let the emulator's own paint load the images first, and 176×208 is the screen
        // drawn here.
        frames(2);
        view.paint(Image.createImage(176, 208).getGraphics());
    }
}

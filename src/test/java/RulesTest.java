/*
 * Checks the rules the play tests rely on by calling GameView and GameLoop methods directly on a
 * level whose game thread has been stopped, so each value follows only from the test's own calls.
 * It covers the map files' layout, the progress string, damage and the crown, boss hits, and the
 * fire wall of levels 6 to 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The rules the jobs rest on, checked on a loaded game whose loop is stopped. */
public class RulesTest {

    private static GameView stopped(int level) throws Exception {
        GameView v = Phone.start(true);
        Phone.playLevel(level);
        // Clearing running stops the loop; frames(3) then waits up to 750 ms, since a stopped
        // game's waits give up after 250 ms a frame.
        v.running = false;
        Phone.frames(3);
        return v;
    }

    @Test
    public void everyMapLoadsItsTilesObjectsAndArena() throws Exception {
        GameView v = stopped(2);
        GameState s = v.state;
        int[] widths = {40, 59, 52, 49, 50, 59, 67, 88};
        for (int level = 1; level <= 8; level++) {
            // A map file is an 11-byte header, a 40-byte block and a grid of 12 rows of width
            // bytes, so m1 is 11 + 40 + 480 = 531 bytes.
            byte[] file = new byte[11 + 40 + 12 * widths[level - 1]];
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m" + level));
            in.readFully(file);
            // read() returning -1 shows that the file ends right after the grid.
            assertEquals("m" + level + " has nothing after its grid", -1, in.read());
            v.level = (byte) level;
            v.loadLevel("m" + level);
            assertEquals(12, v.mapRows);
            assertEquals(widths[level - 1], v.mapCols);
            int switches = 0, enemies = 0;
            for (int i = 0; i < 12 * v.mapCols; i++) {
                byte t = file[51 + i];
                // Cells 16 to 23, 30 and 31 are counted as tile objects and 24 to 29 as monsters;
                // each cell loads as its file byte except 18 and 31, which load as 99.
                if (t >= 16 && t <= 23 || t == 30 || t == 31)
                    switches++;
                else if (t >= 24 && t <= 29)
                    enemies++;
                byte loaded = v.mapGrid[i / v.mapCols][i % v.mapCols];
                assertEquals("m" + level + " cell " + i, t == 18 || t == 31 ? 99 : t, loaded);
            }
            assertEquals(switches, s.tileObjectCount);
            assertEquals(enemies, s.monsterCount);
            // Bytes 34 and 35 of the 40-byte block, at file offsets 45 and 46, times 18 give the
            // boss's pixel position; bytes 38 and 39 give the arena's left column less one and its
            // bottom row plus one, also times 18.
            assertEquals(file[51 - 40 + 34] * 18, s.bossX);
            assertEquals(file[51 - 40 + 35] * 18, s.bossY);
            assertEquals((file[51 - 40 + 38] - 1) * 18, v.arenaLeft);
            assertEquals((file[51 - 40 + 39] + 1) * 18, v.arenaBottom);
            assertTrue("m" + level + ": the player walks below the arena's floor line", 180 < v.arenaBottom);
            // Level 1 is left out of the fit check, which allows the boss 36 pixels of width, 30
            // of height and 36 pixels of room past the arena's left edge.
            if (level > 1)
                assertTrue("m" + level + ": the boss fits the arena", s.bossX >= v.arenaLeft + 36
                        && s.bossX + 36 <= v.mapPixelWidth && s.bossY + 30 <= v.arenaBottom);
        }
    }

    @Test
    public void progressIsSavedAsTimesThenLevelAndParsedBack() throws Exception {
        GameView v = stopped(2);
        // Fields 0 to 7 are level times in seconds, field 8 a level and field 9 the pit count;
        // this string gives level 3, the first without a time, and 3 unlocked levels.
        v.parseProgress("10/20/0/5/0/0/0/0/3/0/0/");
        assertEquals(20, v.levelTimes[1]);
        assertEquals(5, v.levelTimes[3]);
        assertEquals("the first level without a time", 3, v.level);
        assertEquals(3, v.unlockedLevels);
        v.parseProgress("1/2/3/4/5/6/7/8/8/0/0/");
        assertEquals("all cleared stays on the last level", 8, v.level);

        v.parseProgress("0/0/0/0/0/0/0/0/1/0/0/");
        // saveProgress stores elapsedSeconds as level 2's time only when levelDone is set and the
        // time beats the stored one, then writes record 9 with the current level and pitCount.
        v.level = 2;
        v.state.elapsedSeconds = 50;
        v.levelDone = false;
        v.saveProgress(0);
        assertEquals("a level not cleared keeps no time", 0, v.levelTimes[1]);
        v.levelDone = true;
        v.saveProgress(0);
        assertEquals(50, v.levelTimes[1]);
        v.state.elapsedSeconds = 70;
        v.saveProgress(0);
        assertEquals("a slower clear keeps the best time", 50, v.levelTimes[1]);
        v.state.elapsedSeconds = 40;
        v.state.pitCount = 7;
        v.saveProgress(0);
        assertEquals("0/40/0/0/0/0/0/0/2/7/0/", v.readRecord(9));
    }

    @Test
    public void damageHurtsThenKillsAndALostCrownWaitsFurtherOn() throws Exception {
        GameView v = stopped(4);
        GameState s = v.state;
        GameLoop loop = v.gameThread;
        s.crownWorn = 1;
        s.health = 200;
        s.healthLimit = 200;
        s.nextCrown = 0;
        s.playerX = 200;
        // consumeEnergy(25) takes 200 to 175 and marks the monkey hurt (lifeState 3); two
        // updateTimers steps bring it back to 1.
        loop.consumeEnergy(25);
        assertEquals(175, s.health);
        assertEquals("hurt", 3, s.lifeState);
        loop.updateTimers();
        loop.updateTimers();
        assertEquals("recovers", 1, s.lifeState);
        // 90 more leaves 85, and the next updateTimers drops the crown: the limit returns to 100
        // and nextCrown points at spot 2.
        loop.consumeEnergy(90);
        loop.updateTimers();
        assertEquals("the crown falls below 100", 0, s.crownWorn);
        assertEquals(100, s.healthLimit);
        assertEquals("the next crown spot is the one past the player", 2, s.nextCrown);
        loop.consumeEnergy(85);
        assertEquals(0, s.health);
        assertEquals("dead", 0, s.lifeState);
        // Ten timer steps after death start a load with nextState 3, which ends in the menu.
        for (int i = 0; i < 10; i++)
            loop.updateTimers();
        assertTrue("the death ends in the menu", v.isLoading && v.nextState == 3);
    }

    @Test
    public void theBossLosesHealthByPowerAndIsBeatenAtZero() throws Exception {
        GameView v = stopped(3);
        GameState s = v.state;
        GameLoop loop = v.gameThread;
        assertEquals(50, s.bossHealth);
        int y = s.bossY + 5;
        int x = s.bossX + 5;
        // tryHit takes y, then x, then power: power 1 costs 20 (50 to 30), power 2 takes the
        // remaining 30 and sets bossState to 0, and power 3 costs 50 (60 to 10).
        loop.tryHit(y, x, 1);
        assertEquals(30, s.bossHealth);
        assertEquals(1, s.bossState);
        loop.tryHit(y, x, 2);
        assertEquals("beaten", 0, s.bossState);
        assertEquals(0, s.bossHealth);
        s.bossState = 1;
        s.bossHealth = 60;
        loop.tryHit(y, x, 3);
        assertEquals(10, s.bossHealth);
        assertEquals(1, s.bossState);
        // tryHit returns true when the point misses the boss.
        assertTrue("a miss leaves the boss", loop.tryHit(s.bossY - 40, x, 1));
        // A flying pit in slot 0, placed on the boss, takes its last 10 health when updatePit
        // runs.
        s.pits[0][0] = 1;
        s.pits[0][1] = x;
        s.pits[0][2] = y;
        s.pits[0][4] = 1;
        loop.updatePit(0);
        assertEquals("a last pit beats the boss", 0, s.bossState);
        assertEquals("and leaves no health bar", 0, s.bossHealth);
    }

    @Test
    public void fromLevelSixAFireWallStopsTheBossAndItsShotsButNotTheMonkeysAttacks() throws Exception {
        GameView v = stopped(6);
        GameState s = v.state;
        GameLoop loop = v.gameThread;
        for (int level = 6; level <= 8; level++) {
            v.level = (byte) level;
            v.loadLevel("m" + level);
            v.inArena = true;
            // The wall stands four columns past object 19's column, at 18 pixels a column.
            int wallX = (v.objectPositions[19][0] + 4) * 18;
            for (int y = 0; y < 180; y += 18)
                assertFalse("m" + level + ": the boss cannot step into the wall at y " + y, loop.isWalkable(y, wallX + 5));
            s.bossState = 1;
            s.lifeState = 1;
            s.health = 200;
            // With the monkey 30 pixels left of the wall and the boss 40 pixels right of it, one
            // shot stepped 30 times must leave health at 200.
            s.playerX = wallX - 30;
            s.playerY = 180;
            s.bossX = wallX + 40;
            s.bossY = 150;
            loop.shotsPerBurst = 1;
            loop.spawnBossShot();
            for (int i = 0; i < 30; i++)
                loop.updateBossShots();
            assertEquals("m" + level + ": the shot dies in the wall", 200, s.health);
            s.pits[0][0] = 1;
            s.pits[0][1] = wallX + 4;
            s.pits[0][2] = 163;
            s.pits[0][4] = 1;
            loop.updatePit(0);
            assertEquals("m" + level + ": a pit flies on through the wall", 1, s.pits[0][0]);
            int health = s.bossHealth;
            // tryHit at the wall returns true, the miss result, so the wall does not stop the
            // dragon, and the hit on the boss then costs 50.
            assertTrue(loop.tryHit(165, wallX + 9, 3));
            loop.tryHit(165, s.bossX + 5, 3);
            assertEquals("m" + level + ": the dragon passes the wall and hits", health - 50, s.bossHealth);
        }
    }
}

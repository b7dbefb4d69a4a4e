/*
 * Runs the game's per-frame simulation on its own thread. Every 50 ms the run loop advances menu
 * and intro counters and the level-loading state machine. Then, only while a level is on screen,
 * unpaused and free of dialogs, it updates player movement, tile events, attacks, monsters,
 * projectiles, lifts and the boss, and finally requests a repaint. Nearly all data lives in the
 * shared GameView (map grid, camera, menu and dialog flags) and GameState (player, monsters,
 * shots, tile objects, boss), which this thread reads and writes directly. Positions are pixel
 * coordinates; dividing by the tile size indexes canvas.mapGrid, whose byte codes decide what
 * blocks, slopes, carries or triggers the player.
 */
import java.util.Random;

/**
 * Extends Thread so start() runs the loop in run(), which keeps going until canvas.running turns
 * false.
 */
public class GameLoop extends Thread {
    // 游戏主循环策略（动作/地图/剧情/敌人等状态更新）
    GameView canvas;
    /**
     * Shared model whose int arrays (monsters, monsterShots, pits, tileObjects, bossShots) use
     * fixed column meanings explained at the methods that read them.
     */
    GameState state;
    Random random;
    byte phase;
    byte subPhase;
    /**
     * Frames spent moving since the last speed step; updateSpeed resets it on every step up and
     * whenever the player stops moving.
     */
    byte speedTicks;
    /**
     * Cycles 0, 1, 2 in moveBoss; a new random walk direction is drawn each time it is 0, so the
     * boss keeps one direction for three frames.
     */
    int bossWalkTicks;
    byte idleTicks;
    byte bossFireRate;
    byte bossTicks;
    /**
     * Number of bursts one pending trigger may start; updateBurst counts burstCount up to this
     * value before clearing burstPending.
     */
    byte burstLimit;
    /**
     * Bursts started for the current trigger; zeroed by loadLevelConfig for levels 2 to 9 and
     * again by updateBurst once burstLimit is reached.
     */
    byte burstCount;
    /**
     * Shots in one burst; spawnBossShot ends the burst after this many shots, and
     * setBossShotVelocity uses it to choose the spread pattern.
     */
    byte shotsPerBurst;
    byte shotCount;
    /**
     * Set by moveBoss when the boss decides to fire, and by rollRandom on a lucky roll; cleared by
     * updateBurst after burstLimit bursts.
     */
    boolean burstPending;
    /**
     * True while a burst is in progress; spawnBossShot clears it after shotsPerBurst shots so
     * updateBurst can start the next one.
     */
    boolean burstActive;

    /**
     * Pauses the calling thread; any exception from the sleep is swallowed so the loop continues
     * with its normal pacing instead of ending.
     */
    protected void sleepFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignore) {
        }
    }

    /**
     * Burst counters start at 1 here, but loadLevelConfig sets them to 0 for levels 2 to 9 when
     * those levels load.
     */
    public GameLoop(GameView canvas, GameState state) {
        phase = 0;
        subPhase = 0;
        speedTicks = 0;
        bossWalkTicks = 0;
        idleTicks = 0;
        bossFireRate = 0;
        bossTicks = 0;
        burstLimit = 1;
        burstCount = 1;
        shotsPerBurst = 1;
        shotCount = 1;
        burstPending = false;
        burstActive = false;
        this.state = state;
        this.canvas = canvas;
        // Seeded from the clock, so monster shot chances and boss moves differ from run to run.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * One iteration per frame: a 50 ms sleep plus the frame's own work. Menu counters, loading and
     * menu slides run every frame; gameplay runs only inside the large gated block, in a fixed
     * order where input counters come before movement, movement before collisions, and the
     * elapsed-time update comes last.
     */
    public void run() {
        while (canvas.running) {
            // animTick counts 0 to 100 and wraps; while it counts, bobOffset flips between 0 and 1
            // every frame, and on the wrap frame it holds its value.
            if (canvas.animTick < 100) {
                canvas.animTick++;
                if (canvas.bobOffset == 1)
                    canvas.bobOffset = 0;
                else
                    canvas.bobOffset = 1;
            } else {
                canvas.animTick = 0;
            }
            // While flagB is set, lastKey counts up to 12 frames; then the flag clears and either
            // the final-level menu flag is raised (when trickFlag is at most 1) or the HUD is
            // shown.
            if (canvas.flagB)
                if (canvas.lastKey < 12) {
                    canvas.lastKey++;
                } else {
                    canvas.flagB = false;
                    if (canvas.level >= canvas.levelMax) {
                        if (canvas.trickFlag <= 1) {
                            canvas.hasLevelFlag = true;
                            canvas.menuPage = 0;
                        }
                    } else if (canvas.level == 1) {
                        canvas.hudVisible = true;
                    } else {
                        canvas.hudVisible = true;
                    }
                }
            // Before the game screen is shown and while menuPhase is 0, introTimer counts up; on
            // reaching 102 the menu opens in phase 2 and the timer is set back to 100.
            if (!canvas.inGameScreen && canvas.menuPhase == 0) {
                canvas.introTimer++;
                if (canvas.introTimer == 102) {
                    canvas.menuPhase = 2;
                    canvas.inMenu = true;
                    canvas.introTimer = 100;
                }
            }
            // In phase 2 the timer cycles 101 to 106 and wraps to 100; the reset to exactly 100
            // above does not enter this branch, because it requires a value above 100.
            if (canvas.introTimer > 100 && canvas.menuPhase == 2) {
                canvas.introTimer++;
                if (canvas.introTimer > 106)
                    canvas.introTimer = 100;
            }
            // altCharacter is turned off whenever a menu is showing, or the game screen is not
            // showing, while menuPhase is 1 or 2.
            if ((canvas.inMenu || !canvas.inGameScreen) && canvas.altCharacter)
                if (canvas.menuPhase == 1 || canvas.menuPhase == 2)
                    canvas.altCharacter = false;
            // Runs before the gameplay gate so level loading and menu slide animations keep
            // advancing outside gameplay.
            updateGameState();
            updateMenuSlide();
            // Gameplay only advances on the game screen with no menu, intro, camera scroll or
            // pause, and with the HUD visible.
            if (canvas.inGameScreen && !canvas.inMenu && !canvas.introMode && canvas.hudVisible && !canvas.cameraScrolling
                    && !canvas.paused) {
                if (state.bossBlink)
                    updateBlinkTimer();
                // A dialog that is shown or still opening freezes the world; the else branch then
                // only animates the dialog and the visitor.
                if (!canvas.dialogShown && canvas.dialogOpening <= 0) {
                    // levelDone is raised by updateArenaDialogs together with an opening dialog,
                    // so this transition fires only after that dialog has finished and dialogShown
                    // is false again.
                    if (canvas.inArena && canvas.levelDone) {
                        canvas.isLoading = true;
                        // Below level 8, progress is saved, a level load (nextState 2) is queued
                        // for the next level, and unlockedLevels is raised if the new level
                        // exceeds it; from level 8 the game saves, returns level to 1 and goes
                        // back to the menu.
                        if (canvas.level < 8) {
                            canvas.saveProgress(0);
                            canvas.levelDone = false;
                            canvas.nextState = 2;
                            canvas.level++;
                            if (canvas.unlockedLevels < canvas.level)
                                canvas.unlockedLevels = canvas.level;
                        } else {
                            if (canvas.level >= 8) {
                                canvas.saveProgress(0);
                                canvas.level = 1;
                            }
                            canvas.levelDone = false;
                            canvas.inMenu = true;
                        }
                    }
                    // Fire charge and key-hold counters advance first, so the attack and walk code
                    // below see this frame's values.
                    updateFireCharge();
                    updateKeyHold();
                    // walkFrame cycles 0 to 3 every frame while walking, skidding, holding a
                    // direction key for 3 or more frames, jumping, or on a slope.
                    if (state.moveState == 2 || state.skidTicks > 0 ||
                            canvas.keyHoldTicks >= 3 || state.moveState == 3 || state.moveState == 4) {
                        state.walkFrame++;
                        if (state.walkFrame == 4)
                            state.walkFrame = 0;
                    }
                    // slowFrame cycles 0 to 3 at one third of the frame rate, advancing on frames
                    // where animTick is a multiple of 3.
                    if (canvas.animTick % 3 == 0) {
                        state.slowFrame++;
                        if (state.slowFrame == 4)
                            state.slowFrame = 0;
                    }
                    // moveState 3 is the jump arc handled by updateJump; states 0 to 2 get ground
                    // checks from updateFall only while lifeState is 1.
                    if (state.moveState == 3)
                        updateJump();
                    if (state.moveState < 3 && state.lifeState == 1)
                        updateFall();
                    updateAnimations();
                    // Horizontal walking is skipped during a flash, during the first frames after
                    // a level starts (startTicks up to 3), and in states 0, 1 and 5.
                    if (state.flashTimer == 0 && (!state.levelStarted || state.startTicks > 3)
                            && state.moveState != 1 && state.moveState != 5 && state.moveState > 0)
                        updateWalk();
                    checkPlayerDamage();
                    updateSlope();
                    updateSpeed();
                    updateAttack();
                    updateDragon();
                    checkTileEvents();
                    updateTimers();
                    // Monsters stay frozen for the same start-up frames as walking, so the player
                    // is not hit while the level settles.
                    if (!state.levelStarted || state.startTicks > 3)
                        updateMonsters();
                    updateProjectiles();
                    updateMonsterTimers();
                    updateClouds();
                    // Boss death, movement, bursts and boss shots run only from level 2 onward.
                    if (canvas.level > 1) {
                        updateBossDeath();
                        updateBoss();
                        updateBurst();
                        updateBossShots();
                    }
                    // While a level transition is loading, arena dialogs are skipped so the
                    // completion dialog is not reopened in the frame that starts the transition.
                    if (!canvas.isLoading)
                        updateArenaDialogs();
                    // spitting is set by updateAttack; spitPit then runs its short animation and
                    // releases the pit on its third tick.
                    if (state.spitting == 1)
                        spitPit();
                    // Elapsed play time is wall time since startTime minus paused seconds; for
                    // example, 125,400 ms since start with 20 paused seconds gives 125 - 20 = 105.
                    state.currentTime = System.currentTimeMillis();
                    state.elapsedSeconds = (int) ((state.currentTime - state.startTime) / 1000L) - state.pausedSeconds;
                } else {
                    updateDialog();
                    if (state.visitorShown)
                        updateVisitor();
                }
            }
            // Repaint runs every frame, including menus and loading, so the screen shows the
            // counters updated above.
            canvas.repaint();
            canvas.serviceRepaints();
            sleepFor(50L);
        }
    }

    /**
     * visitorStep moves 2 per frame: arriving goes 0, 2, ..., 12 and stops once above 10; leaving
     * counts down while it is at least 0, ending at -2.
     */
    public void updateVisitor() {
        if (state.visitorLeaving == 0) {
            if (state.visitorStep <= 10)
                state.visitorStep += 2;
        } else if (state.visitorLeaving == 1 && state.visitorStep >= 0) {
            state.visitorStep -= 2;
        }
    }

    /**
     * blinkTicks counts from 0 to 21, then the blink ends and the counter resets, so one blink
     * lasts 22 frames.
     */
    public void updateBlinkTimer() {
        if (state.bossBlink)
            if (state.blinkTicks <= 20) {
                state.blinkTicks++;
            } else {
                state.blinkTicks = 0;
                state.bossBlink = false;
            }
    }

    /**
     * Decides whether the player stands, falls or slides down a slope by sampling the row at the
     * feet (tileRow) at three columns: 3 px inside the left edge, 8 px in, and 3 px inside the
     * right edge. A player exactly on a row boundary uses all three samples; a player between rows
     * uses only the middle one and snaps up to the row top when it is solid or special.
     */
    public void updateFall() {
        int x = state.playerX;
        int y = state.playerY;
        // The middle sample uses a fixed 8 px offset, not half of playerWidth.
        int midCol = (state.playerX + 8) / canvas.tileWidth;
        int row = state.tileRow;
        int leftCol = (state.playerX + 3) / canvas.tileWidth;
        int rightCol = (state.playerX + state.playerWidth - 3) / canvas.tileWidth;
        int midType = tileTypeAt(row, midCol);
        int leftType = tileTypeAt(row, leftCol);
        int rightType = tileTypeAt(row, rightCol);
        // rowOffset 0 means the feet are exactly on a row boundary, so the row below the feet is
        // tested for support.
        if (state.rowOffset == 0) {
            // Both edge samples empty means no support: the player enters falling state 1, unless
            // riding a lift (state 5).
            if (leftType == 0 && rightType == 0 && state.moveState != 5) {
                state.falling = true;
                state.moveState = 1;
                state.moveTicks = 0;
            } else if (midType > 1 && midType != 18 && midType != 19 && midType != 31 && midType != 99) {
                state.slopeDir = 2;
                state.slopeType = (byte) midType;
                state.moveState = 4;
                state.moveTicks = 0;
                state.falling = false;
            } else if (leftType != 18 && leftType != 31 && leftType != 99 && rightType != 18 && rightType != 31
                    && rightType != 99) {
                if (leftType != 19 && rightType != 19) {
                    if (midType != 18 || midType != 19 || midType != 31) {
                        if (state.moveState == 1) {
                            state.moveState = 0;
                            state.moveTicks = 0;
                        }
                        state.falling = false;
                    }
                } else {
                    // Standing on cloud or lift cells (19, 18, 31, 99) counts cloudTicks, which
                    // updateClouds uses to crumble clouds and board lifts.
                    if (y >= row * canvas.tileHeight) {
                        state.cloudTicks++;
                        if (state.moveState == 1) {
                            state.moveState = 0;
                            state.moveTicks = 0;
                        }
                    }
                    state.falling = false;
                }
            } else {
                if (y >= row * canvas.tileHeight) {
                    state.cloudTicks++;
                    if (state.moveState == 1) {
                        state.moveState = 0;
                        state.moveTicks = 0;
                    }
                }
                state.falling = false;
            }
        } else if (state.rowOffset > 0) {
            if (midType == 0 && state.moveState != 5) {
                state.falling = true;
                state.moveState = 1;
                state.moveTicks = 0;
            } else if (midType == 1) {
                setPlayerPosition(state.playerY - state.playerY % canvas.tileHeight, x);
                if (state.moveState == 1) {
                    state.moveState = 0;
                    state.moveTicks = 0;
                }
                state.falling = false;
            } else if (midType > 1 && midType != 18 && midType != 19 && midType != 31 && midType != 99) {
                state.slopeDir = 2;
                state.slopeType = (byte) midType;
                state.moveState = 4;
                state.moveTicks = 0;
                state.falling = false;
            } else if (midType == 18 || midType == 19 || midType == 31 || midType == 99) {
                setPlayerPosition(state.playerY - state.playerY % canvas.tileHeight, x);
                if (state.moveState == 1) {
                    state.moveState = 0;
                    state.moveTicks = 0;
                }
                state.falling = false;
            }
        }
        // A falling player drops 6 px per frame. If only one side lands over a solid or slope cell
        // (types 1 to 3), the player is pushed 3 px away from that side, so a player over a ledge
        // corner slides off it while falling.
        if (state.falling) {
            int nextY = state.playerY + 6;
            int leftBelow = tileTypeAt(nextY / canvas.tileHeight, x / canvas.tileWidth);
            int rightBelow = tileTypeAt(nextY / canvas.tileHeight, (x + state.playerWidth) / canvas.tileWidth);
            if (leftBelow > 0 && leftBelow <= 3 && (rightBelow <= 0 || rightBelow > 3))
                x = state.playerX + 3;
            if ((leftBelow <= 0 || leftBelow > 3) && rightBelow > 0 && rightBelow <= 3)
                x = state.playerX - 3;
            setPlayerPosition(nextY, x);
        }
    }

    // 地块分类：1 实心，2/3 斜坡，18/19/31/99 特殊地块，其余为 0
    int tileTypeAt(int row, int col) {
        // Maps raw tile codes to movement classes: 1 to 9 and 16 become 1, 10 to 12 become 2, 13
        // to 15 become 3, the special codes keep their value, and every other code, including 0
        // and 17, becomes 0.
        int type = 0;
        // Coordinates outside the grid return 0, the same as open air, so callers near the map
        // edge see empty space.
        if (row < canvas.mapRows && col < canvas.mapCols && row >= 0 && col >= 0) {
            byte tile = canvas.mapGrid[row][col];
            if (tile > 0 && tile < 10 || tile == 16)
                type = 1;
            else if (tile >= 10 && tile <= 12)
                type = 2;
            else if (tile >= 13 && tile <= 15)
                type = 3;
            else if (tile > 16 && tile != 18 && tile != 19 && tile != 31 && tile != 99)
                type = 0;
            else if (tile == 18)
                type = 18;
            else if (tile == 19)
                type = 19;
            else if (tile == 31)
                type = 31;
            else if (tile == 99)
                type = 99;
            return type;
        }
        return 0;
    }

    /**
     * Each frame moves the player 6 px diagonally in the facing direction: up while jumpTicks is
     * at most jumpHeight, then down. The jump ends when jumpTicks reaches twice jumpHeight; with
     * jumpHeight 7 the player rises 42 px over 7 frames, falls 42 px over 7 more, and switches to
     * state 1 on tick 14.
     */
    public void updateJump() {
        int y = state.playerY;
        int x = state.playerX;
        state.jumpTicks++;
        if (state.facing == 1 && state.jumpTicks <= state.jumpHeight) {
            y -= 6;
            x -= 6;
        } else if (state.facing == 1 && state.jumpTicks > state.jumpHeight) {
            y += 6;
            x -= 6;
        }
        if (state.facing == 2 && state.jumpTicks <= state.jumpHeight) {
            y -= 6;
            x += 6;
        } else if (state.facing == 2 && state.jumpTicks > state.jumpHeight) {
            y += 6;
            x += 6;
        }
        boolean active = true;
        // jumpHeight 0 is a hop: on the first tick the player moves 6 px down and 10 px forward in
        // total, then falls in state 1.
        if (state.facing == 1 && state.jumpHeight == 0 && active) {
            x -= 4;
            active = false;
            state.jumpTicks = 0;
            state.moveState = 1;
            state.moveTicks = 0;
            state.jumpHeight = 0;
        } else if (state.facing == 2 && state.jumpHeight == 0 && active) {
            x += 4;
            active = false;
            state.jumpTicks = 0;
            state.moveState = 1;
            state.moveTicks = 0;
            state.jumpHeight = 0;
        }
        // A full arc ends here and hands control to updateFall via state 1; the position for this
        // tick is still applied below.
        if (state.jumpTicks == state.jumpHeight * 2 && active) {
            state.jumpTicks = 0;
            state.moveState = 1;
            state.moveTicks = 0;
            state.jumpHeight = 0;
        }
        canJumpTo(y, x);
        // A blocked destination ends the jump at the current position: counters are cleared and
        // the player falls in state 1 from where it is.
        if (canJumpTo(y, x)) {
            setPlayerPosition(y, x);
        } else {
            state.jumpTicks = 0;
            state.moveState = 1;
            state.moveTicks = 0;
            state.jumpHeight = 0;
            state.walkFrame = 0;
        }
    }

    /**
     * Tests the leading edge of the target position, which is the left edge when facing 1 and x +
     * playerWidth when facing 2, at head, middle and foot height. Head and middle cells 1 to 16
     * block; foot cells 1 to 9 and 16 block, but slope cells do not. Points outside the grid count
     * as free. Every false result also sets moveState 1.
     */
    public boolean canJumpTo(int y, int x) {
        int top = y - 1;
        // The target must lie inside the map's pixel area with top above 0; otherwise the jump is
        // refused and the player falls.
        if (top > 0 && top < canvas.mapPixelHeight && x >= 0 && x < canvas.mapPixelWidth) {
            if (state.facing == 1) {
                int col = x / canvas.tileWidth;
                int row = (top - state.playerHeight) / canvas.tileHeight;
                if (row >= canvas.mapRows || col >= canvas.mapCols || row < 0 || col < 0)
                    return true;
                byte headTile = canvas.mapGrid[row][col];
                // Any solid or slope code 1 to 16 at head height stops the jump.
                if (headTile > 0 && headTile <= 16) {
                    state.moveState = 1;
                    return false;
                }
                col = x / canvas.tileWidth;
                row = (top - state.playerHeight / 2) / canvas.tileHeight;
                if (row >= canvas.mapRows || col >= canvas.mapCols || row < 0 || col < 0)
                    return true;
                byte midTile = canvas.mapGrid[row][col];
                if (midTile > 0 && midTile <= 16) {
                    state.moveState = 1;
                    return false;
                }
                col = x / canvas.tileWidth;
                row = top / canvas.tileHeight;
                if (row >= canvas.mapRows || col >= canvas.mapCols || row < 0 || col < 0)
                    return true;
                byte footTile = canvas.mapGrid[row][col];
                // At the feet only solid codes 1 to 9 and 16 block, so slopes 10 to 15 can be
                // crossed mid-jump.
                if (footTile > 0 && footTile <= 9 || footTile == 16) {
                    state.moveState = 1;
                    return false;
                }
                // When the feet sink into a cloud or lift cell (19, 18, 31, 99), the player is
                // placed on that row's top edge and the jump ends, turning the cell into a landing
                // platform.
                if (top > row * canvas.tileHeight && (footTile == 19 || footTile == 18 || footTile == 31 || footTile == 99)) {
                    setPlayerPosition(row * canvas.tileHeight, x);
                    state.moveState = 1;
                    return false;
                }
            } else if (state.facing == 2) {
                int col = (x + state.playerWidth) / canvas.tileWidth;
                int row = (top - state.playerHeight) / canvas.tileHeight;
                if (row >= canvas.mapRows || col >= canvas.mapCols || row < 0 || col < 0)
                    return true;
                byte headTile = canvas.mapGrid[row][col];
                if (headTile > 0 && headTile <= 16) {
                    state.moveState = 1;
                    return false;
                }
                col = (x + state.playerWidth) / canvas.tileWidth;
                row = (top - state.playerHeight / 2) / canvas.tileHeight;
                if (row >= canvas.mapRows || col >= canvas.mapCols || row < 0 || col < 0)
                    return true;
                byte midTile = canvas.mapGrid[row][col];
                if (midTile > 0 && midTile <= 16) {
                    state.moveState = 1;
                    return false;
                }
                col = (x + state.playerWidth) / canvas.tileWidth;
                row = top / canvas.tileHeight;
                if (row >= canvas.mapRows || col >= canvas.mapCols || row < 0 || col < 0)
                    return true;
                byte footTile = canvas.mapGrid[row][col];
                if (footTile > 0 && footTile <= 9 || footTile == 16) {
                    state.moveState = 1;
                    return false;
                }
                // Facing right, a special cell only catches the player on the way down (jumpTicks
                // at least jumpHeight), using the head-to-foot span as the test.
                if (top + state.playerHeight > row * canvas.tileHeight && (footTile == 19 || footTile == 18 ||
                        footTile == 31 || footTile == 99) && state.jumpTicks >= state.jumpHeight) {
                    setPlayerPosition(row * canvas.tileHeight, x);
                    state.moveState = 1;
                    return false;
                }
            }
            return true;
        }
        state.moveState = 1;
        return false;
    }

    /**
     * Computes a horizontal step, clamps it to the map, checks it with canMoveTo, and on success
     * moves the player and checks whether a slope starts under the new position.
     */
    public void updateWalk() {
        int x = state.playerX;
        int y = state.playerY;
        boolean canMove = true;
        // Walking happens in state 2, during a skid, or after the direction key has been held for
        // more than 3 frames.
        if (state.moveState == 2 || state.skidTicks > 0 || canvas.keyHoldTicks > 3) {
            state.cloudTicks = 0;
            if (state.facing == 1) {
                if (state.skidTicks == 0) {
                    // Normal step is moveSpeed × speedLevel; a skid steps moveSpeed on its first
                    // tick and moveSpeed / 2 after. With moveSpeed 4: speed level 3 gives 12 px,
                    // skid tick 1 gives 4 px, later skid ticks give 2 px.
                    x = state.playerX - state.moveSpeed * state.speedLevel;
                } else if (state.skidTicks == 1) {
                    x = state.playerX - state.moveSpeed;
                } else if (state.skidTicks > 1) {
                    x = state.playerX - state.moveSpeed / 2;
                }
                if (x < 0)
                    x = 0;
                canMove = canMoveTo(y, x, 1);
            } else if (state.facing == 2) {
                if (state.skidTicks == 0) {
                    x = state.playerX + state.moveSpeed * state.speedLevel;
                } else if (state.skidTicks == 1) {
                    x = state.playerX + state.moveSpeed;
                } else if (state.skidTicks > 1) {
                    x = state.playerX + state.moveSpeed / 2;
                }
                // Keeps the right edge one pixel inside the map, so the position passed to
                // canMoveTo is already within the map width.
                if (x + state.playerWidth + 1 >= canvas.mapPixelWidth)
                    x = canvas.mapPixelWidth - state.playerWidth - 1;
                canMove = canMoveTo(y, x, 2);
            }
        }
        if (canMove)
            setPlayerPosition(y, x);
        // Slope entry is only checked after an actual move in state 2 or a skid, not for key-hold
        // walking alone.
        if ((state.moveState == 2 || state.skidTicks > 0) && canMove) {
            checkSlope(state.playerY, state.playerX, state.facing);
        }
    }

    /**
     * Tests the leading-edge cell one pixel above the feet and, for the upright monkey form, the
     * head cell. Any refusal ends the skid, and a wall also caps speedLevel at 1. Slope cells are
     * passable only from their low side; for the upright monkey form they instead force crouching
     * (crouching 1) and refuse this frame.
     */
    public boolean canMoveTo(int y, int x, int dir) {
        int minX = 0;
        int maxY = canvas.mapPixelHeight;
        // Inside the arena the left limit is arenaLeft and the bottom limit is arenaBottom instead
        // of the map edges.
        if (canvas.inArena) {
            minX = canvas.arenaLeft;
            maxY = canvas.arenaBottom;
        }
        if (x >= minX && x + state.playerWidth / 2 < canvas.mapPixelWidth && y >= 0 && y < maxY) {
            if (dir == 1) {
                int row = (y - 1) / canvas.tileHeight;
                int col = x / canvas.tileWidth;
                if (row >= canvas.mapRows || col >= canvas.mapCols || row < 0 || col < 0) {
                    state.skidTicks = 0;
                    return false;
                }
                byte tile = canvas.mapGrid[row][col];
                // Walking left, codes 1 to 12 and 16 are walls; 13 to 15 are the slope side that
                // can be climbed from the right.
                if (tile != 0) {
                    if (tile > 0 && tile <= 12 || tile == 16) {
                        if (state.speedLevel > 1)
                            state.speedLevel = 1;
                        state.skidTicks = 0;
                        return false;
                    }
                    if (tile >= 13 && tile <= 15) {
                        if (state.monkeyForm == 1 && state.crouching == 0) {
                            state.crouching = 1;
                            state.skidTicks = 0;
                            return false;
                        }
                        return true;
                    }
                }
                // The upright monkey form is taller, so a solid cell at head height makes it
                // crouch and refuses the move for this frame.
                if (state.monkeyForm == 1 && state.crouching == 0) {
                    int headRow = (y - state.playerHeight) / canvas.tileHeight;
                    int headCol = x / canvas.tileWidth;
                    if (headRow >= canvas.mapRows || headCol >= canvas.mapCols || headRow < 0 || headCol < 0) {
                        state.skidTicks = 0;
                        return false;
                    }
                    byte headTile = canvas.mapGrid[headRow][headCol];
                    if (headTile > 0 && headTile <= 16) {
                        state.crouching = 1;
                        state.skidTicks = 0;
                        return false;
                    }
                }
            } else if (dir == 2) {
                int row = (y - 1) / canvas.tileHeight;
                int col = (x + state.playerWidth) / canvas.tileWidth;
                if (row >= canvas.mapRows || col >= canvas.mapCols || row < 0 || col < 0) {
                    state.skidTicks = 0;
                    return false;
                }
                byte tile = canvas.mapGrid[row][col];
                if (tile != 0) {
                    // Walking right, codes 1 to 9 and 13 to 16 are walls, and 10 to 12 are the
                    // climbable slope side, mirroring the left-facing rule.
                    if (tile > 0 && tile <= 9 || tile >= 13 && tile <= 16) {
                        if (state.speedLevel > 1)
                            state.speedLevel = 1;
                        // On a wall to the right, the recursive call keeps stepping back 6 px
                        // until a position passes, and the player is moved to the first such
                        // position; this call still returns false.
                        int backX = x - 6;
                        if (canMoveTo(y, backX, dir)) {
                            setPlayerPosition(y, backX);
                            state.skidTicks = 0;
                            return false;
                        }
                        return false;
                    }
                    if (tile >= 10 && tile <= 12) {
                        if (state.monkeyForm == 1 && state.crouching == 0) {
                            state.crouching = 1;
                            state.skidTicks = 0;
                            return false;
                        }
                        return true;
                    }
                }
                if (state.monkeyForm == 1 && state.crouching == 0) {
                    int headRow = (y - state.playerHeight) / canvas.tileHeight;
                    int headCol = (x + state.playerWidth) / canvas.tileWidth;
                    if (headRow >= canvas.mapRows || headCol >= canvas.mapCols || headRow < 0 || headCol < 0) {
                        state.skidTicks = 0;
                        return false;
                    }
                    byte headTile = canvas.mapGrid[headRow][headCol];
                    if (headTile > 0 && headTile <= 16) {
                        state.crouching = 1;
                        state.skidTicks = 0;
                        return false;
                    }
                }
            }
            return true;
        }
        state.skidTicks = 0;
        return false;
    }

    /**
     * After a step, enters climbing mode (state 4, slopeDir 1) when the new cell ahead is the
     * uphill slope for the facing: type 3 under the left edge when moving left, type 2 under x +
     * 15 when moving right. The upright monkey form walking in state 2 never climbs.
     */
    void checkSlope(int y, int x, int dir) {
        if (state.monkeyForm == 1 && state.crouching == 0 && state.moveState == 2)
            return;
        int row = (y - 1) / canvas.tileHeight;
        int type = tileTypeAt(row, x / canvas.tileWidth);
        if (dir == 1) {
            if (type == 3) {
                state.slopeDir = 1;
                state.slopeType = (byte) type;
                state.moveState = 4;
                state.moveTicks = 0;
            }
        } else if (dir == 2) {
            // The right-hand probe uses a fixed 15 px offset rather than playerWidth.
            int rightType = tileTypeAt(row, (x + 15) / canvas.tileWidth);
            if (rightType == 2) {
                state.slopeDir = 1;
                state.slopeType = (byte) rightType;
                state.moveState = 4;
                state.moveTicks = 0;
            }
        }
        // slopeType 2 or 3 caps speed at level 1.
        if (state.slopeType == 2 || state.slopeType == 3)
            state.speedLevel = 1;
    }

    /**
     * The single place that moves the player, so the camera and the cached tile fields stay
     * consistent. Ignored while dead (lifeState 0). A rejected position puts the player into
     * falling state 1, or, if already falling, nudges the player 3 px back from the map edge.
     */
    public void setPlayerPosition(int y, int x) {
        if (state.lifeState == 0)
            return;
        int minX = 0;
        int maxY = canvas.mapPixelHeight;
        if (canvas.inArena) {
            minX = canvas.arenaLeft;
            maxY = canvas.arenaBottom;
        }
        if (x >= minX && x + state.playerWidth / 2 < canvas.mapPixelWidth && y >= 0 && y < maxY) {
            // Horizontal scroll follows the player when it moves left into the left margin. For
            // example, with cameraOffsetX 100 and scrollMarginLeft 40, moving from x 150 to 138
            // gives 38 ≤ 40, so the camera becomes 100 - 12 = 88; near the map start the camera
            // stops at 0.
            if (x - canvas.cameraOffsetX <= canvas.scrollMarginLeft && x >= canvas.scrollMarginLeft && x < state.playerX) {
                canvas.cameraOffsetX = canvas.cameraOffsetX - (state.playerX - x);
            } else if (x - canvas.cameraOffsetX <= canvas.scrollMarginLeft && x < canvas.scrollMarginLeft && x < state.playerX) {
                canvas.cameraOffsetX = canvas.cameraOffsetX - (state.playerX - x);
                if (canvas.cameraOffsetX < 0)
                    canvas.cameraOffsetX = 0;
            }
            // Mirror rule for moving right into the right margin; near the map end the camera is
            // clamped to mapPixelWidth - viewWidth.
            if (x - canvas.cameraOffsetX >= canvas.viewWidth - canvas.scrollMarginRight && x <= canvas.mapPixelWidth - canvas.scrollMarginRight && x >= state.playerX) {
                canvas.cameraOffsetX = canvas.cameraOffsetX + (x - state.playerX);
            } else if (x - canvas.cameraOffsetX >= canvas.viewWidth - canvas.scrollMarginRight && x > canvas.mapPixelWidth - canvas.scrollMarginRight && x >= state.playerX) {
                canvas.cameraOffsetX = canvas.cameraOffsetX + (x - state.playerX);
                if (canvas.cameraOffsetX > canvas.mapPixelWidth - canvas.viewWidth)
                    canvas.cameraOffsetX = canvas.mapPixelWidth - canvas.viewWidth;
            }
            // Vertical scroll uses jumpStrength as a margin, so the camera moves only when the
            // player is that far from the map's top or bottom; the bottom is clamped to the grid
            // height.
            if (y - canvas.cameraOffsetY <= canvas.scrollMarginTop && y - state.jumpStrength >= canvas.scrollMarginTop && y < state.playerY)
                canvas.cameraOffsetY = canvas.cameraOffsetY - Math.abs(state.playerY - y);
            if (y - canvas.cameraOffsetY >= canvas.viewHeight - canvas.scrollMarginBottom && y + state.jumpStrength <= canvas.mapPixelHeight - canvas.scrollMarginBottom && y >= state.playerY) {
                canvas.cameraOffsetY = canvas.cameraOffsetY + Math.abs(y - state.playerY);
                if (canvas.cameraOffsetY + canvas.viewHeight >= canvas.mapRows * canvas.tileHeight)
                    canvas.cameraOffsetY = canvas.mapRows * canvas.tileHeight - canvas.viewHeight;
            }
            // In the arena the camera stays at least 36 px right of arenaLeft, the same margin
            // setBossPosition uses for the boss.
            if (canvas.inArena && canvas.cameraOffsetX < minX + 36)
                canvas.cameraOffsetX = minX + 36;
            state.playerX = x;
            state.playerY = y;
            // tileCol, colOffset, tileRow and rowOffset are recomputed here; updateFall reads
            // tileRow and rowOffset, and updateAttack reads tileCol.
            state.tileCol = state.playerX / canvas.tileWidth;
            state.colOffset = state.playerX % canvas.tileWidth;
            state.tileRow = state.playerY / canvas.tileHeight;
            state.rowOffset = state.playerY % canvas.tileHeight;
            return;
        }
        // Out-of-range requests do not move the player; they start a fall, and if already falling
        // push the player 3 px back from the left or right edge.
        if (state.moveState != 1) {
            state.moveState = 1;
        } else if (x < 0) {
            state.playerX += 3;
        } else if (x + state.playerWidth / 2 >= canvas.mapPixelWidth) {
            state.playerX -= 3;
        }
    }

    /**
     * Moves the player along a slope in state 4. slopeMode 0 gives a 2 px push and a fall.
     * slopeMode 2 climbs (slopeDir 1) or descends (slopeDir 2). slopeMode 1 moves nothing here.
     */
    public void updateSlope() {
        int y = state.playerY;
        int x = state.playerX;
        if (state.moveState == 4) {
            // slopeMode is set outside this class; only values 0 and 2 produce movement.
            if (state.slopeMode != 0 && state.slopeMode != 1) {
                if (state.slopeMode == 2) {
                    if (state.slopeDir == 1) {
                        if (state.facing == 1) {
                            if (state.slopeType != 3)
                                return;
                            state.moveTicks++;
                            y -= 6;
                            x -= 6;
                            // After 4 climbing frames (24 px up and 24 px sideways), the climb
                            // becomes a jump. If up was pressed, jumpHeight is 7 at speed level 2
                            // or 10 at speed level 3; without up it is 0, which updateJump turns
                            // into a short hop.
                            if (state.moveTicks == 4) {
                                state.moveState = 3;
                                state.moveTicks = 0;
                                if (state.upPressed) {
                                    if (state.speedLevel == 2)
                                        state.jumpHeight = 7;
                                    else if (state.speedLevel == 3)
                                        state.jumpHeight = 10;
                                    state.upPressed = false;
                                } else {
                                    state.jumpHeight = 0;
                                }
                                return;
                            }
                        } else if (state.facing == 2 && state.slopeType == 2) {
                            state.moveTicks++;
                            y -= 6;
                            x += 6;
                            if (state.moveTicks == 4) {
                                state.moveState = 3;
                                state.moveTicks = 0;
                                if (state.upPressed) {
                                    if (state.speedLevel == 2)
                                        state.jumpHeight = 7;
                                    else if (state.speedLevel == 3)
                                        state.jumpHeight = 10;
                                    state.upPressed = false;
                                } else {
                                    state.jumpHeight = 0;
                                }
                                return;
                            }
                        }
                    } else if (state.slopeDir == 2) {
                        // Descent comes from updateFall (slopeDir 2): 3 frames of 6 px diagonal
                        // movement, downhill to the left on type 2 and to the right on type 3,
                        // then a normal fall.
                        if (state.slopeType == 2) {
                            state.moveTicks++;
                            y += 6;
                            x -= 6;
                            if (state.moveTicks == 3) {
                                state.moveState = 1;
                                state.moveTicks = 0;
                            }
                        } else if (state.slopeType == 3) {
                            state.moveTicks++;
                            y += 6;
                            x += 6;
                            if (state.moveTicks == 3) {
                                state.moveState = 1;
                                state.moveTicks = 0;
                            }
                        }
                    }
                    setPlayerPosition(y, x);
                }
            } else if (state.slopeMode == 0) {
                if (state.slopeDir == 1) {
                    x -= 2;
                    state.moveState = 1;
                } else {
                    x += 2;
                    state.moveState = 1;
                }
                setPlayerPosition(y, x);
            }
        }
    }

    /**
     * Indexes the grid without bounds checks, so callers must pass coordinates inside the map. A
     * solid cell (1 to 9 or 16) pushes the player 2 px against slopeDir, starts a fall and returns
     * false.
     */
    boolean checkCollision(int y, int x) {
        int row = y / canvas.tileHeight;
        int col = x / canvas.tileWidth;
        byte tile = canvas.mapGrid[row][col];
        if (tile >= 1 && tile <= 9 || tile == 16) {
            int newX = state.playerX;
            if (state.slopeDir == 1) {
                newX -= 2;
                state.moveState = 1;
            } else {
                newX += 2;
                state.moveState = 1;
            }
            setPlayerPosition(state.playerY, newX);
            return false;
        }
        return true;
    }

    /**
     * Ramps speedLevel while the player walks, skids, climbs or jumps: level 1 becomes 2 after 3
     * moving frames, and 2 becomes 3 after 2 more. The upright monkey form stops at level 2. Any
     * frame without movement drops back to level 1 and resets the counter.
     */
    void updateSpeed() {
        if (state.monkeyForm == 1 && state.crouching == 0) {
            if (state.moveState == 2 || state.skidTicks > 0 || state.moveState == 4 ||
                    state.moveState == 3) {
                speedTicks++;
                if (speedTicks == 6 && state.speedLevel == 0) {
                    state.speedLevel = 1;
                    speedTicks = 0;
                } else if (speedTicks == 3 && state.speedLevel == 1) {
                    state.speedLevel = 2;
                    speedTicks = 0;
                }
            } else {
                speedTicks = 0;
                state.speedLevel = 1;
            }
        } else if (state.moveState == 2 || state.skidTicks > 0 || state.moveState == 4 ||
                state.moveState == 3) {
            speedTicks++;
            if (speedTicks == 6 && state.speedLevel == 0) {
                state.speedLevel = 1;
                speedTicks = 0;
            } else if (speedTicks == 3 && state.speedLevel == 1) {
                state.speedLevel = 2;
                speedTicks = 0;
            } else if (speedTicks == 2 && state.speedLevel == 2) {
                state.speedLevel = 3;
                speedTicks = 0;
            }
        } else {
            speedTicks = 0;
            state.speedLevel = 1;
        }
    }

    /**
     * Reads the cells under the player's feet, head and middle, then applies tile effects, crown
     * pickup and one-time text triggers. Only one tile effect applies per frame, in a fixed
     * priority: code 20 first, then 21, 30, 22, 23.
     */
    void checkTileEvents() {
        int bottomRow = (state.playerY - 1) / canvas.tileHeight;
        int topRow = (state.playerY - state.playerHeight) / canvas.tileHeight;
        int midRow = (bottomRow + topRow) / 2;
        int leftCol = state.playerX / canvas.tileWidth;
        int rightCol = (state.playerX + state.playerWidth) / canvas.tileWidth;
        int midCol = (state.playerX + state.playerWidth / 2) / canvas.tileWidth;
        // The range test covers the lowest and highest rows and columns; the others lie between
        // them.
        if (bottomRow < canvas.mapRows && midRow < canvas.mapRows && leftCol < canvas.mapCols && rightCol < canvas.mapCols
                && midCol < canvas.mapCols && topRow >= 0 && leftCol >= 0) {
            byte leftTile = canvas.mapGrid[bottomRow][leftCol];
            byte rightTile = canvas.mapGrid[bottomRow][rightCol];
            byte midTile = canvas.mapGrid[bottomRow][midCol];
            byte centerTile = canvas.mapGrid[midRow][midCol];
            // Code 20 at the feet or middle kills the player at once; updateTimers later starts
            // the reload.
            if (midTile == 20 || centerTile == 20) {
                state.lifeState = 0;
            } else if (midTile == 21 || centerTile == 21) {
                triggerPlate(bottomRow, leftCol, 21);
                triggerPlate(bottomRow, rightCol, 21);
            } else if (leftTile == 30 || rightTile == 30 || midTile == 30 || centerTile == 30) {
                triggerPlate(bottomRow, leftCol, 30);
                triggerPlate(bottomRow, rightCol, 30);
            } else if (midTile == 22 || rightTile == 22 || leftTile == 22 || centerTile == 22) {
                boolean collected = collectItem(bottomRow, leftCol);
                if (!collected)
                    collected = collectItem(bottomRow, rightCol);
                if (!collected)
                    collected = collectItem(bottomRow, midCol);
                if (!collected)
                    collected = collectItem(topRow, leftCol);
                if (!collected)
                    collected = collectItem(topRow, rightCol);
                if (!collected)
                    collected = collectItem(topRow, midCol);
                if (!collected)
                    collectItem(midRow, midCol);
            } else if ((midTile == 23 || rightTile == 23 || leftTile == 23 || centerTile == 23) && state.rowOffset == 0) {
                collectItem(bottomRow, midCol);
                state.crouching = 0;
            }
            // When the next crown spot matches the feet cell, the crown is worn and both health
            // and its cap become 200; updateTimers removes it again when health drops below 100.
            if (state.lifeState == 1 && state.nextCrown > 0 && state.crownWorn == 0 &&
                    bottomRow > 0 && leftCol > 0 && bottomRow == canvas.crownSpots[state.nextCrown - 1][1] &&
                    leftCol == canvas.crownSpots[state.nextCrown - 1][0]) {
                state.lastCrown = state.nextCrown;
                state.nextCrown = 0;
                state.crownWorn = 1;
                state.health = 200;
                state.healthLimit = 200;
            }
            if (bottomRow > 0 && leftCol > 0) {
                // Checks 20 trigger positions (id 17 excluded) against the feet cell and opens
                // that id's text. Ids without text for the current level keep the previous
                // textPages. The return on level 2, id 2 after the door opens also skips later ids
                // in that frame.
                for (int id = 0; id < 20; id++)
                    if (bottomRow == canvas.objectPositions[id][1] && midCol == canvas.objectPositions[id][0] && id != 17
                            && !canvas.dialogShown && canvas.dialogOpening == 0) {
                        // On level 2, id 2's trigger is ignored once the door is open, so its text
                        // no longer appears.
                        if (canvas.level == 2 && id == 2 && state.doorOpened)
                            return;
                        if (id == 18)
                            canvas.inArena = true;
                        if (canvas.level == 1) {
                            if (id == 0)
                                canvas.textPages = state.levelText;
                            else if (id == 1)
                                canvas.textPages = state.hintText;
                            else if (id == 2)
                                canvas.textPages = state.tipText;
                            else if (id == 18)
                                canvas.textPages = state.tipText;
                        } else if (canvas.level == 2) {
                            if (id == 0)
                                canvas.textPages = state.peachHint;
                            else if (id == 1)
                                canvas.textPages = state.monkeyLines;
                            else if (id == 2)
                                canvas.textPages = state.leverHint;
                            else if (id == 4)
                                canvas.textPages = state.attackHint;
                            else if (id == 5)
                                canvas.textPages = state.cloudHint;
                            else if (id == 6)
                                canvas.textPages = state.longCloudHint;
                            else if (id == 18)
                                canvas.textPages = state.bossDialog;
                        } else if (canvas.level == 3) {
                            if (id == 0)
                                canvas.textPages = state.pinkCloudHint;
                            else if (id == 1)
                                canvas.textPages = state.cloudHintB;
                            else if (id == 2)
                                canvas.textPages = state.longCloudHintB;
                            else if (id == 18)
                                canvas.textPages = state.teacherDialog;
                        } else if (canvas.level == 4) {
                            if (id == 18)
                                canvas.textPages = state.staffDialog;
                            else if (id == 0)
                                canvas.textPages = state.staffHint;
                        } else if (canvas.level == 5) {
                            if (id == 18)
                                canvas.textPages = state.heavenDialog;
                        } else if (canvas.level == 6) {
                            if (id == 18)
                                canvas.textPages = state.queenTalk;
                            else if (id == 0)
                                canvas.textPages = state.queenDialog;
                            else if (id == 1)
                                canvas.textPages = state.peachRule;
                        } else if (canvas.level == 7) {
                            if (id == 18)
                                canvas.textPages = state.elderDialog;
                        } else if (canvas.level == 8 && id == 18)
                            canvas.textPages = state.tangDialog;
                        // Zeroing the trigger position makes it fire once per level: a zeroed
                        // entry cannot match, because row 0 and column 0 are excluded by the guard
                        // above.
                        canvas.dialogId = (byte) id;
                        canvas.dialogOpening = 1;
                        canvas.scrollPos = 0;
                        canvas.objectPositions[id][0] = 0;
                        canvas.objectPositions[id][1] = 0;
                        canvas.pageCount = canvas.textPages.length;
                    }
            }
        }
    }

    /**
     * Kills a monster whose middle row has fire (code 20) under its left or right edge: it is
     * marked dying (5 = 99), its timer resets and its shots are removed.
     */
    void checkMonsterInFire(int index, int dir) {
        int row = (state.monsters[index][1] + canvas.tileHeight / 2) / canvas.tileHeight;
        int leftCol = state.monsters[index][2] / canvas.tileWidth;
        int rightCol = (state.monsters[index][2] + state.monsters[index][12]) / canvas.tileWidth;
        if (row < canvas.mapRows && leftCol < canvas.mapCols && rightCol < canvas.mapCols) {
            if (canvas.mapGrid[row][leftCol] == 20 || canvas.mapGrid[row][rightCol] == 20) {
                state.monsters[index][0] = 0;
                state.monsters[index][6] = 0;
                state.monsters[index][5] = 99;
                clearProjectiles(index);
            }
        }
    }

    /**
     * Runs each monster's lifecycle timers. Columns: 0 alive flag, 5 hit value (0 normal, damage
     * while flinching, 99 dying), 6 timer, 7 and 8 spawn row and column, 14 and 15 starting
     * direction and health, 11 motion mode, 16 shot cooldown.
     */
    void updateMonsterTimers() {
        for (int i = 0; i < state.monsterCount; i++)
            if (state.monsters[i][0] == 0 && state.monsters[i][5] == 0) {
                state.monsters[i][6]++;
                if (state.monsters[i][6] >= 30) {
                    state.monsters[i][0] = 1;
                    state.monsters[i][1] = state.monsters[i][7] * canvas.tileHeight;
                    state.monsters[i][2] = state.monsters[i][8] * canvas.tileWidth;
                    state.monsters[i][3] = state.monsters[i][14];
                    state.monsters[i][4] = state.monsters[i][15];
                    state.monsters[i][6] = 0;
                    state.monsters[i][11] = 1;
                }
            } else if (state.monsters[i][0] == 1 && state.monsters[i][5] < 99) {
                state.monsters[i][6]++;
                if (state.monsters[i][6] == 3) {
                    state.monsters[i][5] = 0;
                    state.monsters[i][6] = 0;
                }
            } else if (state.monsters[i][0] == 0 && state.monsters[i][5] == 99) {
                state.monsters[i][6]++;
                if (state.monsters[i][6] == 3) {
                    state.monsters[i][0] = 0;
                    state.monsters[i][5] = 0;
                    state.monsters[i][6] = 0;
                    clearProjectiles(i);
                }
            } else if (state.monsters[i][0] == 1 && state.monsters[i][16] > 0) {
                state.monsters[i][16]++;
                if (state.monsters[i][16] >= 20)
                    state.monsters[i][16] = 0;
            }
    }

    /**
     * Flies the charged dragon shot 3 px sideways and 1 px up per frame. It turns around at the
     * camera's left or right edge and ends when it leaves the view vertically. Each frame two
     * points at dragonY + 4 are tested with tryHit: the front at dragonX and a trailing point 12,
     * 15 or 17 px behind for power 1, 2 or 3. A hit enters impact state 2.
     */
    void updateDragon() {
        if (state.dragonState == 1) {
            if (state.dragonDir == 1) {
                state.dragonX -= 3;
                state.dragonY--;
            } else if (state.dragonDir == 2) {
                state.dragonX += 3;
                state.dragonY--;
            }
            // A horizontal bounce only changes direction, so the shot keeps rising until it leaves
            // the view at the top.
            if (state.dragonX > canvas.cameraOffsetX + canvas.viewWidth ||
                    state.dragonX < canvas.cameraOffsetX)
                if (state.dragonDir == 1)
                    state.dragonDir = 2;
                else
                    state.dragonDir = 1;
            if (state.dragonY > canvas.cameraOffsetY + canvas.viewHeight || state.dragonY < canvas.cameraOffsetY)
                state.dragonState = 0;
            int y = state.dragonY + 4;
            int frontX = 0;
            int backX = 0;
            if (state.dragonDir == 1) {
                if (state.dragonPower == 1) {
                    frontX = state.dragonX;
                    backX = state.dragonX + 12;
                } else if (state.dragonPower == 2) {
                    frontX = state.dragonX;
                    backX = state.dragonX + 15;
                } else if (state.dragonPower == 3) {
                    frontX = state.dragonX;
                    backX = state.dragonX + 17;
                }
                boolean clear = tryHit(y, frontX, state.dragonPower);
                if (clear)
                    clear = tryHit(y, backX, state.dragonPower);
                if (!clear)
                    state.dragonState = 2;
            } else if (state.dragonDir == 2) {
                if (state.dragonPower == 1) {
                    frontX = state.dragonX;
                    backX = state.dragonX - 12;
                } else if (state.dragonPower == 2) {
                    frontX = state.dragonX;
                    backX = state.dragonX - 15;
                } else if (state.dragonPower == 3) {
                    frontX = state.dragonX;
                    backX = state.dragonX - 17;
                }
                boolean clear = tryHit(y, frontX, state.dragonPower);
                if (clear)
                    clear = tryHit(y, backX, state.dragonPower);
                if (!clear) {
                    state.dragonState = 2;
                    state.dragonHitTicks = 0;
                }
            }
        } else if (state.dragonState == 2) {
            state.dragonHitTicks++;
            if (state.dragonHitTicks == 4) {
                state.dragonHitTicks = 0;
                state.dragonState = 0;
            }
        }
    }

    /**
     * Turns fire-button events into attacks. A release with no attack running either opens a door
     * (feet on code 17) or, with a charge of 3 or less, spits a pit or swings a melee attack.
     * Holding as the crowned upright monkey form charges a dragon shot, and releasing launches it.
     * Every frame it also moves live pits and times melee and dragon moves.
     */
    void updateAttack() {
        if (state.fireReleased && state.attackMove == 0) {
            int row = (state.playerY - 1) / canvas.tileHeight;
            int leftCol = state.tileCol;
            int rightCol = (state.playerX + state.playerWidth) / canvas.tileWidth;
            if (row >= canvas.mapRows || leftCol >= canvas.mapCols || rightCol >= canvas.mapCols || row < 0 || leftCol < 0
                    || rightCol < 0)
                return;
            // When neither foot cell is a door (code 17) the press is an attack; otherwise the
            // door branch below runs.
            if (canvas.mapGrid[row][leftCol] != 17 && canvas.mapGrid[row][rightCol] != 17) {
                if (canvas.fireCharge <= 3) {
                    // Without a crown the monkey form spits, but only with ammo (pitCount at least
                    // 1) while standing or riding a lift; the crowned form uses melee instead.
                    if (state.monkeyForm == 1 && state.crownWorn == 0 && state.lifeState > 0) {
                        if (state.crouching == 1)
                            state.crouching = 0;
                        if (state.pitCount - 1 >= 0 && (state.moveState == 0 || state.moveState == 5)) {
                            state.attackMove = 1;
                            state.spitting = 1;
                        }
                        state.fireReleased = false;
                    } else if (state.monkeyForm == 1 && state.crownWorn == 1 && state.lifeState > 0) {
                        if (state.crouching == 1)
                            state.crouching = 0;
                        if (state.moveState == 0 || state.moveState == 1 || state.moveState == 5)
                            state.attackMove = 3;
                        else if (state.moveState == 3)
                            state.attackMove = 4;
                        state.fireReleased = false;
                    }
                }
            } else {
                // On level 6 the door opens only once updateClouds counts peachesLeft as 0;
                // otherwise a one-page message is shown and the door stays closed.
                if (canvas.level == 6) {
                    if (state.peachesLeft == 0) {
                        openDoor(row, leftCol, rightCol);
                    } else {
                        canvas.dialogOpening = 1;
                        canvas.scrollPos = 0;
                        String[] lines = {
                                "\u673a\u5173\u4e0d\u80fd\u6253\u5f00,\u8fd8\u6709\u87e0\u6843\u8fd8\u6ca1\u5403\u5230!"
                        };
                        canvas.textPages = lines;
                        canvas.pageCount = canvas.textPages.length;
                    }
                } else {
                    openDoor(row, leftCol, rightCol);
                }
                state.fireReleased = false;
            }
            canvas.fireCharge = 0;
            state.fireReleased = false;
        }
        // While the button is held past 3 charge frames, the crowned upright form enters charge
        // move 5, and the charge wraps from 29 back to 4, so it cycles through 4 to 28.
        if (state.fireHeld && state.monkeyForm == 1 && state.crouching == 0 &&
                state.crownWorn == 1 && state.lifeState > 0) {
            if (canvas.fireCharge > 3 && state.monkeyForm == 1 && state.lifeState > 0)
                state.attackMove = 5;
            if (canvas.fireCharge > 3 && state.attackMove == 5 &&
                    canvas.fireCharge - 3 > 25)
                canvas.fireCharge = 4;
        }
        if (!state.fireHeld && state.attackMove == 5 && state.monkeyForm == 1 &&
                state.crouching == 0 && state.crownWorn == 1 && state.lifeState > 0) {
            state.fireReleased = false;
            // Power comes from charge frames beyond 3: 10 to 15 gives power 1, 16 to 20 power 2,
            // 21 to 25 power 3. Below 10 the charge is dropped. For example, fireCharge 20 gives
            // 17, which is power 2.
            int charge = canvas.fireCharge - 3;
            if (charge <= 25) {
                if (charge >= 10 && charge <= 15)
                    state.dragonPower = 1;
                else if (charge > 15 && charge <= 20)
                    state.dragonPower = 2;
                else if (charge > 20 && charge <= 25)
                    state.dragonPower = 3;
            }
            // The dragon starts at the player's leading edge, one player-height above the feet,
            // and takes off when move 6 reaches its third tick.
            if (charge >= 10) {
                canvas.fireCharge = 0;
                state.dragonDir = state.facing;
                if (state.dragonDir == 1) {
                    state.dragonX = state.playerX;
                } else if (state.dragonDir == 2) {
                    state.dragonX = state.playerX + state.playerWidth;
                }
                state.dragonY = state.playerY - state.playerHeight;
                state.attackMove = 6;
            } else {
                state.attackMove = 0;
                canvas.fireCharge = 0;
            }
        }
        // Pit columns: 0 active, 1 x, 2 y, 3 direction (1 left), 4 age. Active pits fly 10 px per
        // frame, and updatePit ends them on hits or at age 8.
        for (int k = 0; k < state.pitLimit; k++)
            if (state.pits[k][0] == 1) {
                if (state.pits[k][3] == 1)
                    state.pits[k][1] -= 10;
                else
                    state.pits[k][1] += 10;
                state.pits[k][4]++;
                updatePit(k);
            }

        // A melee swing lasts 5 ticks, and meleeAttack runs on ticks 2 to 5, so the hit box is
        // live for four frames.
        if (state.attackMove == 3 || state.attackMove == 4) {
            state.attackTicks++;
            if (state.attackTicks > 1)
                meleeAttack();
            if (state.attackTicks == 5) {
                state.attackMove = 0;
                state.attackTicks = 0;
            }
        } else if (state.attackMove == 6) {
            state.attackTicks++;
            if (state.attackTicks == 3)
                state.dragonState = 1;
            if (state.attackTicks >= 4) {
                state.attackMove = 0;
                state.attackTicks = 0;
            }
        }
    }

    /**
     * Times the spit animation on the shared attackTicks counter. On tick 3 one pit fills the
     * first free slot, one ammo is spent, and the pit starts at playerX + 8, playerY - 17 heading
     * the way the player faces. On tick 4 the spit ends.
     */
    public void spitPit() {
        state.attackTicks++;
        // The pit is released only in states 0, 2, 3 or 5 and only while ammo remains; every
        // branch below uses the same start point and then stops the loop.
        if (state.attackTicks == 3) {
            for (int i = 0; i < state.pitLimit; i++)
                if (state.pitCount > 0 && state.pits[i][0] == 0
                        && (state.moveState == 0 || state.moveState == 2 || state.moveState == 3 ||
                        state.moveState == 5)) {
                    state.pitCount--;
                    state.pits[i][0] = 1;
                    state.pits[i][3] = state.facing;
                    if (state.moveState != 2 && state.moveState != 0 &&
                            state.moveState != 5) {
                        if (state.moveState == 3) {
                            if (state.facing == 1) {
                                state.pits[i][2] = state.playerY - 17;
                                state.pits[i][1] = state.playerX + 8;
                                break;
                            }
                            if (state.facing == 2) {
                                state.pits[i][2] = state.playerY - 17;
                                state.pits[i][1] = state.playerX + 8;
                            }
                        }
                        break;
                    }
                    if (state.facing == 1) {
                        state.pits[i][2] = state.playerY - 17;
                        state.pits[i][1] = state.playerX + 8;
                        break;
                    }
                    if (state.facing == 2) {
                        state.pits[i][2] = state.playerY - 17;
                        state.pits[i][1] = state.playerX + 8;
                    }
                    break;
                }
        }
        // Ending the spit also resets attackTicks, which melee and dragon moves share.
        if (state.attackTicks >= 4) {
            state.attackMove = 0;
            state.spitting = 0;
            state.attackTicks = 0;
        }
    }

    /**
     * Shows the one-page door message, sets doorOpened, starts every idle door object (code 17)
     * animating, and removes every remaining barrier object of code 16 from both the object list
     * and the grid.
     */
    void openDoor(int row, int leftCol, int rightCol) {
        state.doorOpened = true;
        canvas.dialogOpening = 1;
        canvas.scrollPos = 0;
        String[] lines = {
                "\u77f3\u95e8\u5df2\u88ab\u6253\u5f00!"
        };
        canvas.textPages = lines;
        canvas.pageCount = 1;
        int doorRow = 0;
        int doorCol = 0;
        if (row < canvas.mapRows && leftCol < canvas.mapCols && rightCol < canvas.mapCols && row >= 0 && leftCol >= 0
                && rightCol >= 0) {
            if (canvas.mapGrid[row][leftCol] == 17) {
                doorRow = row;
                doorCol = leftCol;
            } else if (canvas.mapGrid[row][rightCol] == 17) {
                doorRow = row;
                doorCol = rightCol;
            }
            // The object loop and the release of fireHeld only run when the feet cells passed in
            // lie inside the grid.
            for (int l = 0; l < state.tileObjectCount; l++) {
                if (state.tileObjects[l][0] == 17 && state.tileObjects[l][7] == 0)
                    state.tileObjects[l][7] = 1;
                if (state.tileObjects[l][0] == 16 && state.tileObjects[l][1] == 1) {
                    state.tileObjects[l][1] = 0;
                    canvas.mapGrid[state.tileObjects[l][2]][state.tileObjects[l][3]] = 0;
                }
            }
            state.fireHeld = false;
        }
    }

    /**
     * Code 21 plates hurt for 50 whenever their animation counter is 1; updateAnimations cycles it
     * 1 to 9, so standing on one costs 50 every 9 frames. Code 30 turns the player into the monkey
     * form, only inside the arena.
     */
    void triggerPlate(int row, int col, int type) {
        for (int l = 0; l < state.tileObjectCount; l++)
            if (state.tileObjects[l][2] == row && state.tileObjects[l][3] == col && type == 21 &&
                    state.tileObjects[l][7] == 1) {
                if (state.lifeState == 1)
                    consumeEnergy(50);
            } else if (state.tileObjects[l][2] == row && state.tileObjects[l][3] == col && type == 30 &&
                    state.tileObjects[l][7] == 1 && state.monkeyForm == 0 && canvas.inArena) {
                state.monkeyForm = 1;
                state.crouching = 0;
                state.flashTimer = 9;
            }
    }

    /**
     * Collects the present object at a cell: clears it from the grid, adds its value (column 8) to
     * health up to healthLimit, and starts its pickup effect (column 6). Returns false for door
     * cells and cells with nothing present, so checkTileEvents tries the next cell.
     */
    boolean collectItem(int row, int col) {
        if (canvas.mapGrid[row][col] == 17)
            return false;
        for (int k = 0; k < state.tileObjectCount; k++)
            if (state.tileObjects[k][1] == 1 && state.tileObjects[k][2] == row && state.tileObjects[k][3] == col) {
                state.tileObjects[k][1] = 0;
                canvas.mapGrid[row][col] = 0;
                // An item of value 1 also adds one ammo, capped at 99.
                if (state.tileObjects[k][8] == 1) {
                    state.pitCount++;
                    if (state.pitCount >= 99)
                        state.pitCount = 99;
                }
                // Health is clamped to the cap: health 90, cap 100 and value 20 give 100, not 110.
                if (state.health + state.tileObjects[k][8] <= state.healthLimit)
                    state.health += state.tileObjects[k][8];
                else
                    state.health = state.healthLimit;
                state.tileObjects[k][6] = 1;
                if (state.tileObjects[k][0] == 23)
                    state.flashTimer = 1;
                return true;
            } else if (state.tileObjects[k][2] == row && state.tileObjects[k][3] == col && state.tileObjects[k][7] == 1) {
                if (state.monkeyForm == 0 && canvas.level > 1) {
                    state.monkeyForm = 1;
                    state.crouching = 0;
                    state.flashTimer = 9;
                }
                break;
            }

        return false;
    }

    /**
     * Advances tile object animations: codes 21 and 30 cycle counter column 7 through 1 to 9.
     * Collected pickups (22, 23) run it to 10, then clear the effect flag.
     */
    void updateAnimations() {
        for (int i = 0; i < state.tileObjectCount; i++) {
            if (state.tileObjects[i][0] == 21 || state.tileObjects[i][0] == 30) {
                state.tileObjects[i][7]++;
                if (state.tileObjects[i][7] == 10)
                    state.tileObjects[i][7] = 1;
            }
            if ((state.tileObjects[i][0] == 22 || state.tileObjects[i][0] == 23) && state.tileObjects[i][6] > 0) {
                state.tileObjects[i][7]++;
                if (state.tileObjects[i][7] >= 10) {
                    state.tileObjects[i][7] = 0;
                    state.tileObjects[i][6] = 0;
                }
            }
        }
    }

    /**
     * Advances the player's timers: skid, death, hurt, cloud stand time, walk start, flash and
     * crown loss.
     */
    void updateTimers() {
        // 倒计时/间隔推进
        if (state.moveState == 4)
            state.skidTicks = 0;
        else if (state.skidTicks > 0) {
            state.skidTicks++;
            if (state.skidTicks >= state.skidLength)
                state.skidTicks = 0;
        }
        // Ten frames after death, a state 3 load starts, which pauses the game and returns to the
        // menu.
        if (state.lifeState == 0) {
            state.deathTicks++;
            if (state.deathTicks == 10) {
                canvas.isLoading = true;
                canvas.nextState = 3;
                state.deathTicks = 0;
            }
        } else if (state.lifeState == 3) {
            state.hurtTicks++;
            if (state.hurtTicks == 2) {
                state.lifeState = 1;
                state.hurtTicks = 0;
            }
        } else if (state.lifeState == 1) {
            // cloudTicks only grows while standing exactly on a row boundary; being between rows
            // or riding a lift resets it, so crumbling and boarding need steady standing.
            if (state.cloudTicks > 0 && (state.rowOffset > 0 || state.moveState == 5))
                state.cloudTicks = 0;
            if (state.moveState == 0 && canvas.keyHoldTicks >= 3)
                state.moveState = 2;
        }
        // A flash lasts 7 frames; walking is blocked while flashTimer is set.
        if (state.flashTimer > 0) {
            state.flashFrame++;
            if (state.flashFrame == 7) {
                state.flashFrame = 0;
                state.flashTimer = 0;
            }
        }
        // Dropping below 100 health removes the crown and restores the cap to 100. The next crown
        // target becomes the first of the 4 spots to the right of the player; if none is,
        // nextCrown stays unchanged.
        if (state.crownWorn == 1 && state.health < 100) {
            state.crownWorn = 0;
            state.healthLimit = 100;
            for (int i = 0; i < 4; i++)
                if (canvas.crownSpots[i][0] * canvas.tileWidth > state.playerX) {
                    state.nextCrown = (byte) (i + 1);
                    return;
                }
        }
    }

    /**
     * For each monster, decides whether it may shoot, moves it by motion mode (column 11: 1 walk,
     * 2 fall, 3 and 4 slope), then fires if it has no shot in flight. Column 10 is the monster
     * kind.
     */
    void updateMonsters() {
        for (int i = 0; i < state.monsterCount; i++) {
            boolean canShoot = true;
            int shots = countProjectiles(i);
            // Kinds 24 and 25 never shoot; 26 and 27 may shoot on roughly 3 frames in 10 (roll 0
            // to 2); 28 and 29 only when no shot is out.
            if (state.monsters[i][10] == 24 || state.monsters[i][10] == 25)
                canShoot = false;
            else if (state.monsters[i][10] == 26 || state.monsters[i][10] == 27) {
                int roll = Math.abs(random.nextInt()) % 10;
                if (roll > 2)
                    canShoot = false;
            } else if ((state.monsters[i][10] == 29 || state.monsters[i][10] == 28) &&
                    shots > 0)
                canShoot = false;
            // A living, non-flinching monster moves when it has no shot out, when its cooldown
            // (column 16) has passed 5, or while it is falling.
            if (state.monsters[i][0] == 1 && state.monsters[i][5] == 0 &&
                    (shots == 0 || state.monsters[i][16] > 5 ||
                            state.monsters[i][16] <= 5 && state.monsters[i][11] == 2)) {
                int y = state.monsters[i][1];
                int x = state.monsters[i][2];
                int dir = state.monsters[i][3];
                if (state.monsters[i][11] == 1) {
                    if (dir == 0) {
                        int nextX = state.monsters[i][2] - state.monsters[i][9];
                        if (canWalk(y, nextX, i, dir))
                            moveMonster(y, nextX, i);
                    } else if (dir == 1) {
                        int nextX = state.monsters[i][2] + state.monsters[i][9];
                        if (canWalk(y, nextX, i, dir))
                            moveMonster(y, nextX, i);
                    }
                } else if (state.monsters[i][11] == 2)
                    updateMonsterFall(y, x, i, dir);
                else if (state.monsters[i][11] == 3 || state.monsters[i][11] == 4)
                    updateMonsterSlope(i);
                // The shot count is recounted after moving, so only one shot per monster is ever
                // in flight.
                if (countProjectiles(i) == 0 && canShoot)
                    spawnProjectile(i);
            }
        }
    }

    /**
     * Fires only when the monster faces the player and the point playerX + 8, playerY - 15 lies
     * within a box 100 px behind to 120 px ahead of the monster's x and 20 px above to 30 px below
     * its y. Shot columns: 0 active, 1 owner, 2 x, 3 y, 4 age, 5 direction (0 left), 6 speed.
     */
    void spawnProjectile(int i) {
        int top = state.monsters[i][1] - 20;
        int bottom = state.monsters[i][1] + 30;
        int left = state.monsters[i][2] - 100;
        int right = state.monsters[i][2] + 120;
        int targetY = state.playerY - 15;
        int targetX = state.playerX + 8;
        // Direction 0 needs the monster right of the player and direction 1 needs it left, so
        // monsters never shoot backwards.
        if ((state.monsters[i][3] == 0 && state.monsters[i][2] > state.playerX ||
                state.monsters[i][3] == 1 && state.monsters[i][2] < state.playerX)
                && targetY > top && targetY < bottom && targetX > left && targetX < right)
            for (int shot = 0; shot < state.monsterShotLimit; shot++)
                if (state.monsterShots[shot][0] == 0) {
                    state.monsterShots[shot][0] = 1;
                    state.monsterShots[shot][1] = i;
                    state.monsterShots[shot][2] = state.monsters[i][2];
                    if (state.monsters[i][10] == 26 || state.monsters[i][10] == 27)
                        state.monsterShots[shot][3] = state.monsters[i][1] - 5;
                    else if (state.monsters[i][10] == 28 || state.monsters[i][10] == 29)
                        state.monsterShots[shot][3] = state.monsters[i][1] + 5;
                    state.monsterShots[shot][4] = 0;
                    state.monsterShots[shot][5] = state.monsters[i][3];
                    // Shots move one pixel per frame faster than their owner walks, and the
                    // owner's cooldown starts at 1.
                    state.monsterShots[shot][6] = state.monsters[i][9] + 1;
                    state.monsters[i][16] = 1;
                    return;
                }
    }

    /**
     * Counts active shot slots owned by monster i; updateMonsters uses it to limit each monster to
     * one live shot.
     */
    int countProjectiles(int i) {
        int count = 0;
        for (int k = 0; k < state.monsterShotLimit; k++)
            if (state.monsterShots[k][0] == 1 && state.monsterShots[k][1] == i)
                count++;
        return count;
    }

    /**
     * Moves each active shot by its speed in its direction and tests it for hits.
     */
    void updateProjectiles() {
        // 子弹/投射物逻辑
        for (int i = 0; i < state.monsterShotLimit; i++)
            if (state.monsterShots[i][0] == 1) {
                int owner = state.monsterShots[i][1];
                if (state.monsterShots[i][5] == 0) {
                    state.monsterShots[i][2] -= state.monsterShots[i][6];
                    state.monsterShots[i][4]++;
                    if (state.monsters[owner][10] == 28 || state.monsters[owner][10] == 29) {
                        if (state.monsterShots[i][4] == 30) {
                            state.monsterShots[i][0] = 0;
                            state.monsters[owner][16] = 0;
                        }
                        // Shots from kinds 28 and 29 turn back once past the player: heading left
                        // they reverse 30 px beyond the player's left side, heading right 55 px
                        // beyond it. They expire at age 30, which also clears the owner's
                        // cooldown.
                        if (state.monsterShots[i][2] < state.playerX - 30)
                            state.monsterShots[i][5] = 1;
                    }
                    checkProjectileHit(i, owner);
                } else if (state.monsterShots[i][5] == 1) {
                    state.monsterShots[i][2] += state.monsterShots[i][6];
                    state.monsterShots[i][4]++;
                    if (state.monsters[owner][10] == 28 || state.monsters[owner][10] == 29) {
                        if (state.monsterShots[i][4] == 30) {
                            state.monsterShots[i][0] = 0;
                            state.monsters[owner][16] = 0;
                        }
                        if (state.monsterShots[i][2] > state.playerX + 55)
                            state.monsterShots[i][5] = 0;
                    }
                    checkProjectileHit(i, owner);
                }
            }
    }

    /**
     * Tests the point 2 px into the shot. A shot leaving the map pixel area is freed and its
     * owner's cooldown cleared. A solid cell (1 to 16) stops it. A shot hitting the player's box
     * deals 10, subject to the dodges below.
     */
    void checkProjectileHit(int i, int owner) {
        int y = state.monsterShots[i][3] + 2;
        int x = state.monsterShots[i][2] + 2;
        if (y + 2 >= 0 && y + 2 <= canvas.mapPixelHeight && x + 2 >= 0 && x + 2 <= canvas.mapPixelWidth) {
            int row = y / canvas.tileHeight;
            int col = x / canvas.tileWidth;
            if (row >= canvas.mapRows || col >= canvas.mapCols || row < 0 || col < 0)
                return;
            // A point inside the pixel area but outside the grid returns without any change.
            if (canvas.mapGrid[row][col] > 0 && canvas.mapGrid[row][col] <= 16) {
                state.monsterShots[i][0] = 0;
                state.monsterShots[i][4] = 0;
            } else if (state.lifeState == 1 && x > state.playerX && x < state.playerX + state.playerWidth
                    && y >= state.playerY - state.playerHeight && y <= state.playerY) {
                // Shots from kinds 26 and 27 pass over a crouching player; shots from 28 and 29
                // miss a jumping player (state 3). A dodged shot keeps flying.
                if (state.monsters[owner][10] == 26 || state.monsters[owner][10] == 27) {
                    if (state.crouching != 1) {
                        state.monsterShots[i][0] = 0;
                        consumeEnergy(10);
                    }
                } else if ((state.monsters[owner][10] == 28 || state.monsters[owner][10] == 29) && state.moveState != 3) {
                    state.monsterShots[i][0] = 0;
                    consumeEnergy(10);
                }
            }
        } else {
            state.monsterShots[i][0] = 0;
            state.monsters[owner][16] = 0;
        }
    }

    /**
     * Checks the leading edge at body height (y + 18 - height) and foot height (y + 17). A solid
     * cell (1 to 16) turns the monster around and refuses the step. When walking right, running
     * past the last column also turns it.
     */
    boolean canWalk(int y, int x, int k, int dir) {
        int spanX = state.monsters[k][12];
        int spanY = state.monsters[k][13];
        if (dir == 0) {
            // A body row above the map is clamped to row 0 so tall monsters near the top still
            // test the first row.
            int row = (y + 18 - spanY) / canvas.tileHeight;
            if (row < 0)
                row = 0;
            int col = x / canvas.tileWidth;
            if (row >= canvas.mapRows || col >= canvas.mapCols || row < 0 || col < 0)
                return false;
            byte tile = canvas.mapGrid[row][col];
            if (tile > 0 && tile <= 16) {
                if (state.monsters[k][3] == 0)
                    state.monsters[k][3] = 1;
                else
                    state.monsters[k][3] = 0;
                return false;
            }
            // The foot probe checks the wall at foot level in the walking direction, not the
            // ground beneath.
            int footRow = (y + 17) / canvas.tileHeight;
            int footCol = x / canvas.tileWidth;
            if (footRow >= canvas.mapRows || footCol >= canvas.mapCols || footRow < 0 || footCol < 0)
                return false;
            byte footTile = canvas.mapGrid[footRow][footCol];
            if (footTile > 0 && footTile <= 16) {
                if (state.monsters[k][3] == 0)
                    state.monsters[k][3] = 1;
                else
                    state.monsters[k][3] = 0;
                return false;
            }
        } else if (dir == 1) {
            int row = (y + 18 - spanY) / canvas.tileHeight;
            if (row < 0)
                row = 0;
            int col = (x + spanX) / canvas.tileWidth;
            // Running off the right side of the grid turns the monster; the left side simply
            // refuses the step.
            if (col >= canvas.mapCols) {
                if (state.monsters[k][3] == 0)
                    state.monsters[k][3] = 1;
                else
                    state.monsters[k][3] = 0;
                return false;
            }
            if (row >= canvas.mapRows || col >= canvas.mapCols || row < 0 || col < 0)
                return false;
            byte tile = canvas.mapGrid[row][col];
            if (tile > 0 && tile <= 16) {
                if (state.monsters[k][3] == 0)
                    state.monsters[k][3] = 1;
                else
                    state.monsters[k][3] = 0;
                return false;
            }
            int footRow = (y + 17) / canvas.tileHeight;
            int footCol = (x + spanX) / canvas.tileWidth;
            if (footRow >= canvas.mapRows || footCol >= canvas.mapCols || footRow < 0 || footCol < 0)
                return false;
            byte footTile = canvas.mapGrid[footRow][footCol];
            if (footTile > 0 && footTile <= 16) {
                if (state.monsters[k][3] == 0)
                    state.monsters[k][3] = 1;
                else
                    state.monsters[k][3] = 0;
                return false;
            }
        }
        return true;
    }

    /**
     * Moves a monster when the target lies inside the map, then re-evaluates walking monsters'
     * ground and checks for fire; an out-of-map target reverses direction instead. The right
     * margin uses the player's width plus 3 px.
     */
    public void moveMonster(int y, int x, int k) {
        if (x >= 0 && x + state.playerWidth + 3 < canvas.mapPixelWidth && y >= 0 && y < canvas.mapPixelHeight) {
            state.monsters[k][1] = y;
            state.monsters[k][2] = x;
            int dir = state.monsters[k][3];
            if (state.monsters[k][11] == 1)
                updateMonsterState(y, x, k, dir);
            checkMonsterInFire(k, dir);
            return;
        }
        if (state.monsters[k][3] == 0)
            state.monsters[k][3] = 1;
        else
            state.monsters[k][3] = 0;
    }

    /**
     * Probes the ground cell under the monster's centre (row of y + 18). A walking monster over
     * empty ground starts falling (mode 2); over slope 2 or 3 it enters slope mode 3 or 4. Other
     * special codes keep it walking.
     */
    public void updateMonsterState(int y, int x, int k, int dir) {
        if (state.monsters[k][0] == 1) {
            int row = (y + 18) / canvas.tileHeight;
            int type = tileTypeAt(row, (x + state.monsters[k][12] / 2) / canvas.tileWidth);
            if (state.monsters[k][11] == 1 && type == 0)
                state.monsters[k][11] = 2;
            else if (state.monsters[k][11] == 1 && (type == 2 || type == 3 || type == 18 ||
                    type == 19 || type == 31)) {
                if (type == 2)
                    state.monsters[k][11] = 3;
                else if (type == 3)
                    state.monsters[k][11] = 4;
            } else if (state.monsters[k][11] == 3 || state.monsters[k][11] == 4) {
                // A sliding monster returns to walking when its y is on a row boundary, or snaps
                // up to the row top when it is over solid ground mid-row. moveMonster only
                // re-enters this method in walking mode, so the snap does not recurse.
                int offset = y % canvas.tileHeight;
                if (offset == 0) {
                    state.monsters[k][11] = 1;
                } else if (offset > 0 && type == 1) {
                    moveMonster(y - offset, x, k);
                    state.monsters[k][11] = 1;
                }
            }
        }
    }

    /**
     * Handles a falling monster: row and columns are clamped to the grid, then the ground under
     * its centre decides whether it lands or keeps falling.
     */
    public void updateMonsterFall(int y, int x, int k, int dir) {
        if (state.monsters[k][0] == 1) {
            int row = (y + 18) / canvas.tileHeight;
            if (row >= canvas.mapRows)
                row = canvas.mapRows - 1;
            int offset = y % canvas.tileHeight;
            int rightCol = (x + state.monsters[k][12]) / canvas.tileWidth;
            int midCol = (x + state.monsters[k][12] / 2) / canvas.tileWidth;
            if (rightCol >= canvas.mapCols || midCol >= canvas.mapCols) {
                rightCol = canvas.mapCols - 1;
                midCol = canvas.mapCols - 1;
            }
            // Any supporting type (solid, slope, cloud, lift) ends the fall; a monster between
            // rows snaps up to the row top, and then walks.
            int type = tileTypeAt(row, midCol);
            if (state.monsters[k][11] == 2 && (type == 1 || type == 2 || type == 3 || type == 18 ||
                    type == 19 || type == 31)) {
                if (offset == 0) {
                    state.monsters[k][11] = 1;
                } else if (offset > 0) {
                    moveMonster(y - offset, x, k);
                    state.monsters[k][11] = 1;
                }
            } else if (state.monsters[k][11] == 2 && type == 0)
                moveMonster(y + state.monsters[k][9], x, k);
        }
    }

    /**
     * Slides a monster one step of its speed diagonally down the slope (mode 3 to the left, mode 4
     * to the right), writing coordinates directly without moveMonster's bounds, then lets
     * updateMonsterState decide when it leaves the slope.
     */
    void updateMonsterSlope(int i) {
        if (state.monsters[i][11] == 3) {
            state.monsters[i][1] += state.monsters[i][9];
            state.monsters[i][2] -= state.monsters[i][9];
            updateMonsterState(state.monsters[i][1], state.monsters[i][2], i, state.monsters[i][3]);
        } else if (state.monsters[i][11] == 4) {
            state.monsters[i][1] += state.monsters[i][9];
            state.monsters[i][2] += state.monsters[i][9];
            updateMonsterState(state.monsters[i][1], state.monsters[i][2], i, state.monsters[i][3]);
        }
    }

    /**
     * Runs a loading transition over 11 frames for the requested nextState, sleeping an extra 40
     * ms per frame. State 2 loads a level, state 3 pauses and returns to the menu, and state 4
     * resumes play and adds the paused time.
     */
    public void updateGameState() {
        if (canvas.isLoading)
            if (canvas.nextState == 2) {
                // The tileset is loaded once, the first time a level loads.
                if (canvas.tilesetB == null) {
                    canvas.loadTiles();
                    sleepFor(20L);
                }
                // Level setup runs on the second loading frame, where loadProgress is 1 before it
                // is incremented. startLevel resets state before the map loads, and then config
                // and setupLevel read the new level.
                if (canvas.loadProgress == 1) {
                    if (canvas.level == 1) {
                        state.specialLevel = 0;
                        state.monkeyForm = 0;
                        state.crouching = 1;
                    }
                    // Map resources are named "m" followed by the level number, for example "m3".
                    String mapName = "m" + canvas.level;
                    startLevel(canvas.level);
                    canvas.loadLevel(mapName);
                    loadLevelConfig();
                    canvas.setupLevel(canvas.level);
                    state.paused = false;
                    state.pausedSeconds = 0;
                    state.levelStarted = false;
                    state.startTicks = 0;
                }
                // Reaching 11 ends the load and shows the game screen with its HUD.
                canvas.loadProgress++;
                sleepFor(40L);
                if (canvas.loadProgress >= 11) {
                    canvas.loadProgress = 0;
                    canvas.isLoading = false;
                    canvas.inMenu = false;
                    canvas.inGameScreen = true;
                    canvas.hudVisible = true;
                }
            } else if (canvas.nextState == 3) {
                canvas.loadProgress++;
                sleepFor(40L);
                state.paused = true;
                if (canvas.loadProgress == 1)
                    state.pauseStart = System.currentTimeMillis();
                if (canvas.loadProgress >= 11) {
                    canvas.loadProgress = 0;
                    canvas.isLoading = false;
                    canvas.inMenu = true;
                    canvas.inGameScreen = false;
                    canvas.menuState = 0;
                }
            } else if (canvas.nextState == 4) {
                canvas.loadProgress++;
                sleepFor(40L);
                if (canvas.loadProgress >= 11) {
                    canvas.loadProgress = 0;
                    canvas.isLoading = false;
                    canvas.inMenu = false;
                    canvas.inGameScreen = true;
                    state.paused = false;
                    state.pauseEnd = System.currentTimeMillis();
                    state.pausedSeconds += (int) ((state.pauseEnd - state.pauseStart) / 1000L);
                }
            }
    }

    /**
     * Dialog open and close animations each last 4 frames, counting from 1 to 5. Closing also
     * clears paging, and closing dialog 21 on level 8 queues the state 3 transition back to the
     * menu.
     */
    void updateDialog() {
        if (canvas.dialogOpening > 0 && !canvas.dialogShown) {
            canvas.dialogOpening++;
            if (canvas.dialogOpening == 5) {
                canvas.dialogOpening = 0;
                canvas.dialogShown = true;
            }
        }
        if (canvas.dialogClosing > 0 && canvas.dialogShown) {
            canvas.dialogClosing++;
            if (canvas.dialogClosing == 5) {
                canvas.dialogClosing = 0;
                canvas.dialogShown = false;
                canvas.pageIndex = 0;
                canvas.pageCount = 0;
                if (canvas.dialogId == 21 && canvas.level == 8) {
                    canvas.isLoading = true;
                    canvas.nextState = 3;
                }
            }
        }
    }

    /**
     * A pit ends when it reaches age 8 or comes within 2 px of the map's side edges. Flying 10 px
     * per frame, it is tested at ages 1 to 7, up to 70 px from where it was spat.
     */
    void updatePit(int i) {
        if (state.pits[i][4] == 8 || state.pits[i][1] + 2 <= 0 ||
                state.pits[i][1] + 2 >= canvas.mapPixelWidth) {
            state.pits[i][0] = 0;
            state.pits[i][4] = 0;
            return;
        }
        if (state.pits[i][0] == 1) {
            int y = state.pits[i][2] + 2;
            int x = state.pits[i][1] + 2;
            int row = y / canvas.tileHeight;
            int col = x / canvas.tileWidth;
            if (row >= canvas.mapRows || col >= canvas.mapCols || row < 0 || col < 0)
                return;
            // Pits stop on codes 1 to 11 and 16; 12 to 15 let them through.
            if ((canvas.mapGrid[row][col] > 0 && canvas.mapGrid[row][col] < 12) || canvas.mapGrid[row][col] == 16) {
                state.pits[i][0] = 0;
                state.pits[i][4] = 0;
            } else if (y >= state.bossY && y <= state.bossY + state.bossHeight && x >= state.bossX && x <= state.bossX + state.bossWidth) {
                if (state.bossHealth - 10 > 0)
                    state.bossHealth -= 10;
                else {
                    state.bossHealth = 0;
                    state.bossState = 0;
                    clearBossShots();
                }
                state.pits[i][0] = 0;
                state.pits[i][4] = 0;
            } else {
                // Only the first living, non-flinching monster whose body contains the point is
                // hit: 10 damage with a 10 flinch, or a kill with the dying marker.
                for (int n = 0; n < state.monsterCount; n++)
                    if (state.monsters[n][0] == 1 && state.monsters[n][5] == 0) {
                        int bottom = state.monsters[n][1] + canvas.tileHeight;
                        int top = bottom - state.monsters[n][13];
                        int left = state.monsters[n][2];
                        int right = left + state.monsters[n][12];
                        if (y >= top && y <= bottom && x >= left && x <= right) {
                            if (state.monsters[n][4] - 10 > 0) {
                                state.monsters[n][4] -= 10;
                                state.monsters[n][5] = 10;
                                state.monsters[n][6] = 0;
                            } else {
                                state.monsters[n][0] = 0;
                                state.monsters[n][5] = 99;
                                state.monsters[n][6] = 0;
                            }
                            state.pits[i][0] = 0;
                            state.pits[i][4] = 0;
                            break;
                        }
                    }
            }
        }
    }

    /**
     * Charge grows by one per frame while fire is held; updateAttack reads and resets it.
     */
    void updateFireCharge() {
        if (state.fireHeld)
            canvas.fireCharge++;
    }

    /**
     * The key-hold count grows once started: holds of 4 to 9 frames give a skid length of 3, and
     * 10 or more give 8. Past 10000 it drops back to 10, so the int cannot overflow during a long
     * hold.
     */
    void updateKeyHold() {
        if (canvas.keyHoldTicks > 0) {
            canvas.keyHoldTicks++;
            if (canvas.keyHoldTicks > 3 && canvas.keyHoldTicks < 10)
                state.skidLength = 3;
            else if (canvas.keyHoldTicks >= 10)
                state.skidLength = 8;
            if (canvas.keyHoldTicks > 10000)
                canvas.keyHoldTicks = 10;
        }
    }

    /**
     * Checks contact while the player is healthy (lifeState 1). A monster touches when the
     * player's foot or head line falls within its height and the player's centre x lies within its
     * width. The boss touches when any player corner is inside its box.
     */
    void checkPlayerDamage() {
        if (state.lifeState == 1) {
            int bottom = state.playerY;
            int top = state.playerY - state.playerHeight;
            int left = state.playerX;
            int right = state.playerX + state.playerWidth;
            int centerX = state.playerX + state.playerWidth / 2;
            for (int n = 0; n < state.monsterCount; n++) {
                if (state.monsters[n][0] == 1) {
                    int enemyBottom = state.monsters[n][1] + canvas.tileHeight;
                    int enemyTop = enemyBottom - state.monsters[n][13];
                    int enemyLeft = state.monsters[n][2];
                    int enemyRight = enemyLeft + state.monsters[n][12];
                    boolean hurt = true;
                    // Monster bodies span from y + tileHeight up by their height (column 13),
                    // matching the boxes used by updatePit.
                    if (bottom >= enemyTop && bottom <= enemyBottom && centerX >= enemyLeft && centerX <= enemyRight
                            || top >= enemyTop && top <= enemyBottom && centerX >= enemyLeft && centerX <= enemyRight) {
                        // Falling onto a monster (state 1) removes it without damage to the
                        // player; otherwise both take 10 damage, and the monster flinches or dies.
                        if (state.moveState == 1) {
                            state.monsters[n][0] = 0;
                            hurt = false;
                        }
                        if (hurt) {
                            consumeEnergy(10);
                            if (state.monsters[n][4] - 10 > 0) {
                                state.monsters[n][4] -= 10;
                                state.monsters[n][5] = 10;
                                state.monsters[n][6] = 0;
                            } else {
                                state.monsters[n][0] = 0;
                                state.monsters[n][5] = 99;
                                state.monsters[n][6] = 0;
                                clearProjectiles(n);
                            }
                        }
                    }
                }
            }
            // Boss contact costs the player 25 and, while the player survives, the boss 5; this
            // check is skipped while a dialog is shown.
            if (canvas.inArena && state.bossState == 1 && !canvas.dialogShown) {
                boolean touching = false;
                if (bottom >= state.bossY && bottom <= state.bossY + state.bossHeight && left >= state.bossX && left <= state.bossX + state.bossWidth)
                    touching = true;
                if (bottom >= state.bossY && bottom <= state.bossY + state.bossHeight && right >= state.bossX && right <= state.bossX + state.bossWidth)
                    touching = true;
                if (top >= state.bossY && top <= state.bossY + state.bossHeight && left >= state.bossX && left <= state.bossX + state.bossWidth)
                    touching = true;
                if (top >= state.bossY && top <= state.bossY + state.bossHeight && right >= state.bossX && right <= state.bossX + state.bossWidth)
                    touching = true;
                if (touching) {
                    consumeEnergy(25);
                    if (state.health > 0) {
                        if (state.bossHealth - 5 > 0) {
                            state.bossHealth -= 5;
                            return;
                        }
                        state.bossHealth = 0;
                        state.bossState = 0;
                        clearBossShots();
                    }
                }
            }
        }
    }

    /**
     * Slides the camera toward cameraTargetX by up to 10 px per call and clears cameraScrolling on
     * arrival; from 0 to a target of 25 the steps are 10, 20 and 25.
     */
    void scrollCamera() {
        if (canvas.cameraScrolling) {
            if (canvas.cameraOffsetX < canvas.cameraTargetX) {
                if (canvas.cameraTargetX - canvas.cameraOffsetX < 10)
                    canvas.cameraOffsetX = canvas.cameraTargetX;
                else
                    canvas.cameraOffsetX += 10;
            } else if (canvas.cameraOffsetX > canvas.cameraTargetX) {
                if (canvas.cameraOffsetX - canvas.cameraTargetX < 10)
                    canvas.cameraOffsetX = canvas.cameraTargetX;
                else
                    canvas.cameraOffsetX -= 10;
            }
            if (canvas.cameraOffsetX == canvas.cameraTargetX)
                canvas.cameraScrolling = false;
        }
    }

    // 返回 true 表示该点未命中任何目标
    boolean tryHit(int y, int x, int power) {
        // Damage is 20, 30 or 50 for power 1, 2 or 3 and 0 otherwise. A point outside the grid
        // counts as an empty cell. Codes 1 to 15 stop the shot, but 16 lets it pass.
        boolean clear = true;
        int row = y / canvas.tileHeight;
        int col = x / canvas.tileWidth;
        byte tile;
        if (row >= 0 && row < canvas.mapRows && col >= 0 && col < canvas.mapCols)
            tile = canvas.mapGrid[row][col];
        else
            tile = 0;
        int damage = 0;
        if (power == 1)
            damage = 20;
        else if (power == 2)
            damage = 30;
        else if (power == 3)
            damage = 50;
        if (tile > 0 && tile <= 15)
            clear = false;
        // The boss box uses strict bounds; a kill sets bossState 0 and clears boss shots.
        if (clear && y > state.bossY && y < state.bossY + state.bossHeight && x > state.bossX && x < state.bossX + state.bossWidth) {
            if (state.bossHealth - damage > 0) {
                state.bossHealth -= damage;
            } else {
                state.bossState = 0;
                state.bossHealth = 0;
                clearBossShots();
            }
            clear = false;
        }
        if (clear) {
            // Monster bodies here span y + 18 upward by their height. The first monster hit takes
            // the damage and its flinch value, or dies without the dying marker, so its respawn
            // count starts at once.
            for (int n = 0; n < state.monsterCount; n++)
                if (state.monsters[n][0] == 1) {
                    int top = state.monsters[n][1] + 18 - state.monsters[n][13];
                    int bottom = state.monsters[n][1] + 18;
                    int left = state.monsters[n][2];
                    int right = state.monsters[n][2] + state.monsters[n][12];
                    if (y > top && y < bottom && x > left && x < right) {
                        if (state.monsters[n][4] - damage > 0) {
                            state.monsters[n][4] -= damage;
                            state.monsters[n][5] = damage;
                        } else {
                            state.monsters[n][0] = 0;
                            clearProjectiles(n);
                        }
                        return false;
                    }
                }
            return clear;
        }
        return clear;
    }

    /**
     * Builds a 23 px wide, 30 px tall box 10 to 40 px above the feet: from x - 15 to x + 8 facing
     * left, and from x + 10 to x + 33 facing right. It deals 20 to non-flinching monsters whose
     * reference point and left or right edge lie inside, and 20 to the boss while the player
     * touches it.
     */
    void meleeAttack() {
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
        if (state.facing == 1) {
            left = state.playerX - 15;
            right = left + 23;
            bottom = state.playerY - 10;
            top = bottom - 30;
        } else if (state.facing == 2) {
            left = state.playerX + 10;
            right = left + 23;
            bottom = state.playerY - 10;
            top = bottom - 30;
        }
        for (int n = 0; n < state.monsterCount; n++)
            if (state.monsters[n][0] == 1) {
                boolean notHit = true;
                // The monster's reference height is its y less one tile plus half its height.
                int enemyY = state.monsters[n][1] - canvas.tileHeight + state.monsters[n][13] / 2;
                int enemyLeft = state.monsters[n][2];
                int enemyRight = state.monsters[n][2] + state.monsters[n][12];
                if (enemyY > top && enemyY < bottom && enemyLeft > left && enemyLeft < right && state.monsters[n][5] == 0) {
                    if (state.monsters[n][4] - 20 > 0) {
                        state.monsters[n][4] -= 20;
                        state.monsters[n][5] = 20;
                        state.monsters[n][6] = 0;
                    } else {
                        state.monsters[n][0] = 0;
                        state.monsters[n][5] = 99;
                        state.monsters[n][6] = 0;
                        clearProjectiles(n);
                    }
                    notHit = false;
                }
                if (notHit && enemyY > top && enemyY < bottom && enemyRight > left && enemyRight < right && state.monsters[n][5] == 0) {
                    if (state.monsters[n][4] - 20 > 0) {
                        state.monsters[n][4] -= 20;
                        state.monsters[n][5] = 20;
                        state.monsters[n][6] = 0;
                    } else {
                        state.monsters[n][0] = 0;
                        state.monsters[n][5] = 99;
                        state.monsters[n][6] = 0;
                        clearProjectiles(n);
                    }
                }
            }
        // Boss damage here depends on body contact, not on the swing box, and repeats on every
        // live swing frame.
        if (canvas.inArena && state.bossState == 1) {
            int playerBottom = state.playerY;
            int playerTop = state.playerY - state.playerHeight;
            int playerLeft = state.playerX;
            int playerRight = state.playerX + state.playerWidth;
            boolean touching = false;
            if (playerBottom >= state.bossY && playerBottom <= state.bossY + state.bossHeight && playerLeft >= state.bossX && playerLeft <= state.bossX + state.bossWidth)
                touching = true;
            if (playerBottom >= state.bossY && playerBottom <= state.bossY + state.bossHeight && playerRight >= state.bossX && playerRight <= state.bossX + state.bossWidth)
                touching = true;
            if (playerTop >= state.bossY && playerTop <= state.bossY + state.bossHeight && playerLeft >= state.bossX && playerLeft <= state.bossX + state.bossWidth)
                touching = true;
            if (playerTop >= state.bossY && playerTop <= state.bossY + state.bossHeight && playerRight >= state.bossX && playerRight <= state.bossX + state.bossWidth)
                touching = true;
            if (touching) {
                if (state.bossHealth - 20 > 0) {
                    state.bossHealth -= 20;
                } else {
                    state.bossHealth = 0;
                    state.bossState = 0;
                    clearBossShots();
                }
            }
        }
    }

    /**
     * Damage puts the player into the 2-frame hurt state and stands it up. Health must stay
     * strictly above 0, so health 25 hit for 25 becomes 0 and the player dies (lifeState 0).
     */
    void consumeEnergy(int amount) {
        if (state.health - amount > 0) {
            state.lifeState = 3;
            state.crouching = 0;
            state.health -= amount;
        } else {
            state.health = 0;
            state.lifeState = 0;
        }
    }

    /**
     * Frees every shot slot whose owner column matches and zeroes that column.
     */
    void clearProjectiles(int owner) {
        for (int k = 0; k < state.monsterShotLimit; k++) {
            if (state.monsterShots[k][1] == owner) {
                state.monsterShots[k][0] = 0;
                state.monsterShots[k][1] = 0;
            }
        }
    }

    /**
     * Level 1 starts with a full reset and later levels with a per-level reset. The boss starts
     * alive, and the player starts alive in falling state 1, so updateFall settles it onto the
     * ground. Ammo, crown progress, visitor and door flags are reset for every level.
     */
    public void startLevel(int level) {
        if (level == 1) {
            state.resetState();
            state.resetPlayerState();
        } else {
            state.resetForNewLevel();
        }
        canvas.level = (byte) level;
        canvas.cameraOffsetX = 0;
        canvas.cameraOffsetY = 0;
        canvas.cameraScrolling = false;
        canvas.inArena = false;
        canvas.levelDone = false;
        // bossState 1 is alive; 0 means defeated, which updateArenaDialogs uses to finish the
        // level.
        state.bossState = 1;
        state.bossDefeated = false;
        state.lifeState = 1;
        state.moveState = 1;
        state.deathTicks = 0;
        state.hurtTicks = 0;
        canvas.dialogShown = false;
        canvas.dialogId = 0;
        canvas.dialogOpening = 0;
        canvas.dialogClosing = 0;
        clearBossShots();
        state.pitCount = 0;
        state.crownWorn = 0;
        state.lastCrown = 0;
        state.nextCrown = 1;
        state.visitorStep = 0;
        state.visitorShown = false;
        state.visitorLeaving = 0;
        state.doorOpened = false;
    }

    /**
     * Counts the start-up frames that gate walking and monsters. Once in the arena, shows the
     * completion dialog and raises levelDone when that level's goal is met.
     */
    void updateArenaDialogs() {
        // levelStarted becomes true on the first gameplay frame, and startTicks then counts to 4,
        // the point where walking and monsters unlock.
        if (!state.levelStarted)
            state.levelStarted = true;
        if (state.levelStarted && state.startTicks <= 3)
            state.startTicks++;
        if (canvas.inArena) {
            if (canvas.level == 1) {
                // Level 1 completes once the player has the monkey form and its flash has ended.
                if (state.monkeyForm == 1 && state.flashTimer == 0) {
                    canvas.levelDone = true;
                    canvas.dialogId = 20;
                    canvas.dialogOpening = 1;
                    canvas.scrollPos = 0;
                    canvas.textPages = state.monkeyDialog;
                    canvas.pageCount = canvas.textPages.length;
                    state.visitorShown = true;
                }
            } else if (canvas.level < 8) {
                if (state.bossState == 0) {
                    canvas.levelDone = true;
                    canvas.dialogId = 20;
                    canvas.dialogOpening = 1;
                    canvas.scrollPos = 0;
                    if (canvas.level == 2)
                        canvas.textPages = state.bossReply;
                    else if (canvas.level == 3)
                        canvas.textPages = state.teacherReply;
                    else if (canvas.level == 4)
                        canvas.textPages = state.dragonDialog;
                    else if (canvas.level == 5)
                        canvas.textPages = state.farewellDialog;
                    else if (canvas.level == 6)
                        canvas.textPages = state.queenReply;
                    else if (canvas.level == 7)
                        canvas.textPages = state.elderFarewell;
                    else if (canvas.level == 8)
                        canvas.textPages = state.buddhaDialog;
                    canvas.pageCount = canvas.textPages.length;
                }
            } else if (canvas.level == 8 && !state.bossDefeated) {
                if (state.bossState == 0) {
                    state.bossDefeated = true;
                    state.bossState = 1;
                    canvas.setupLevel(8);
                    canvas.dialogId = 20;
                    canvas.dialogOpening = 1;
                    canvas.scrollPos = 0;
                    canvas.textPages = state.buddhaDialog;
                    state.visitorShown = true;
                    canvas.pageCount = canvas.textPages.length;
                }
            } else if (canvas.level == 8 && state.bossDefeated && state.bossState == 0) {
                canvas.levelDone = true;
                canvas.dialogId = 21;
                canvas.dialogOpening = 1;
                canvas.scrollPos = 0;
                canvas.textPages = state.endDialog;
                canvas.pageCount = canvas.textPages.length;
            }
        }
    }

    /**
     * Sets boss parameters for levels 2 to 9 and zeroes the burst counters so each level starts
     * fresh; level 1 keeps whatever values were set before. For example, level 7 uses one burst of
     * 4 shots per trigger, and level 8 two bursts of 3.
     */
    void loadLevelConfig() {
        if (canvas.level == 2) {
            state.bossStrength = 3;
            state.bossInterval = 10;
            state.burstRollFrom = 6;
            state.burstRollTo = 8;
            state.chanceMax = 10;
            bossFireRate = 20;
            burstLimit = 1;
            shotsPerBurst = 1;
            burstCount = 0;
            shotCount = 0;
        } else if (canvas.level == 3) {
            state.bossStrength = 3;
            state.bossInterval = 10;
            state.burstRollFrom = 6;
            state.burstRollTo = 8;
            state.chanceMax = 10;
            bossFireRate = 20;
            burstLimit = 1;
            shotsPerBurst = 2;
            burstCount = 0;
            shotCount = 0;
        } else if (canvas.level == 4) {
            state.bossStrength = 3;
            state.bossInterval = 10;
            state.burstRollFrom = 5;
            state.burstRollTo = 8;
            state.chanceMax = 10;
            bossFireRate = 20;
            burstLimit = 1;
            shotsPerBurst = 3;
            burstCount = 0;
            shotCount = 0;
        } else if (canvas.level == 5) {
            state.bossStrength = 3;
            state.bossInterval = 10;
            state.burstRollFrom = 5;
            state.burstRollTo = 8;
            state.chanceMax = 10;
            bossFireRate = 20;
            burstLimit = 2;
            shotsPerBurst = 2;
            burstCount = 0;
            shotCount = 0;
        } else if (canvas.level == 6) {
            state.bossStrength = 3;
            state.bossInterval = 10;
            state.burstRollFrom = 5;
            state.burstRollTo = 8;
            state.chanceMax = 10;
            bossFireRate = 30;
            burstLimit = 2;
            shotsPerBurst = 2;
            burstCount = 0;
            shotCount = 0;
        } else if (canvas.level == 7) {
            state.bossStrength = 3;
            state.bossInterval = 10;
            state.burstRollFrom = 4;
            state.burstRollTo = 8;
            state.chanceMax = 10;
            bossFireRate = 25;
            burstLimit = 1;
            shotsPerBurst = 4;
            burstCount = 0;
            shotCount = 0;
        } else if (canvas.level == 8) {
            state.bossStrength = 3;
            state.bossInterval = 10;
            state.burstRollFrom = 3;
            state.burstRollTo = 8;
            state.chanceMax = 10;
            bossFireRate = 20;
            burstLimit = 2;
            shotsPerBurst = 3;
            burstCount = 0;
            shotCount = 0;
        } else if (canvas.level == 9) {
            state.bossStrength = 1;
            state.bossInterval = 10;
            state.burstRollFrom = 2;
            state.burstRollTo = 9;
            state.chanceMax = 10;
            bossFireRate = 15;
            burstLimit = 2;
            shotsPerBurst = 4;
            burstCount = 0;
            shotCount = 0;
        }
    }

    /**
     * The boss death states 2 and 3 last 4 frames, then the boss is gone (state 0) and its shots
     * are cleared.
     */
    void updateBossDeath() {
        if (state.bossState == 2 || state.bossState == 3) {
            state.bossDeathTimer++;
            if (state.bossDeathTimer == 4) {
                state.bossDeathTimer = 0;
                state.bossState = 0;
                clearBossShots();
            }
        }
    }

    /**
     * Updates level objects tied to standing: recounts uncollected peaches, crumbles and restores
     * clouds (code 19), and runs lifts (18 rises, 31 moves right). Object columns: 0 code, 1
     * present, 2 and 3 home row and column, 4 and 5 pixel y and x, 7 timer, 8 riding flag. An
     * object with coordinates outside the grid ends the pass for every later object that frame.
     */
    void updateClouds() {
        int col = (state.playerX + state.playerWidth / 2) / canvas.tileWidth;
        int row = state.tileRow;
        if (row < canvas.mapRows && col < canvas.mapCols) {
            // peachesLeft is recounted from scratch each frame, so level 6's door check in
            // updateAttack always sees the current count.
            state.peachesLeft = 0;
            for (int n = 0; n < state.tileObjectCount; n++) {
                if (state.tileObjects[n][0] == 22 && state.tileObjects[n][1] == 1)
                    state.peachesLeft++;
                // Standing on a cloud for more than 15 cloudTicks removes it from the grid; after
                // 20 more frames it reappears at its home cell.
                if (state.tileObjects[n][0] == 19 && state.tileObjects[n][1] == 1 && state.cloudTicks > 15
                        && row == state.tileObjects[n][2] && col == state.tileObjects[n][3]) {
                    state.tileObjects[n][1] = 0;
                    canvas.mapGrid[row][col] = 0;
                }
                if (state.tileObjects[n][0] == 19 && state.tileObjects[n][1] == 0) {
                    state.tileObjects[n][7]++;
                    int checkRow = state.tileObjects[n][4] / canvas.tileHeight;
                    int checkCol = state.tileObjects[n][5] / canvas.tileWidth;
                    if (checkRow >= canvas.mapRows || checkCol >= canvas.mapCols || checkRow < 0 || checkCol < 0)
                        return;
                    if (state.tileObjects[n][7] >= 20) {
                        canvas.mapGrid[state.tileObjects[n][2]][state.tileObjects[n][3]] = 0;
                        state.tileObjects[n][7] = 0;
                        state.tileObjects[n][1] = 1;
                        canvas.mapGrid[state.tileObjects[n][2]][state.tileObjects[n][3]] = 19;
                    }
                }
                // A lift is boarded when cloudTicks is 10 to 15 on its home cell. Other idle lifts
                // have their timers reset, and the player enters state 5 and moves with the lift.
                if ((state.tileObjects[n][0] == 18 || state.tileObjects[n][0] == 31) && state.tileObjects[n][1] == 1
                        && state.tileObjects[n][8] == 0 && row == state.tileObjects[n][4] / canvas.tileHeight
                        && col == state.tileObjects[n][5] / canvas.tileWidth && state.cloudTicks >= 10
                        && state.cloudTicks <= 15 && state.tileObjects[n][8] == 0) {
                    state.tileObjects[n][8] = 1;
                    state.tileObjects[n][7] = 0;
                    resetOtherLifts(n);
                    state.cloudTicks = 0;
                    state.moveState = 5;
                    state.activeLift = n;
                }
                // A ridden lift clears its home cell and moves 9 px per frame, carrying the player
                // by the same amount. It stops after 54 px, which is 6 frames, when timer column 7
                // becomes 1.
                if ((state.tileObjects[n][0] == 18 || state.tileObjects[n][0] == 31) && state.tileObjects[n][1] == 1
                        && state.tileObjects[n][8] == 1 && state.tileObjects[n][7] == 0) {
                    int liftRow = state.tileObjects[n][2];
                    int liftCol = state.tileObjects[n][3];
                    canvas.mapGrid[liftRow][liftCol] = 0;
                    if (state.tileObjects[n][0] == 18) {
                        state.tileObjects[n][4] -= 9;
                        if (state.tileObjects[n][4] + 54 <= state.tileObjects[n][2] * canvas.tileHeight)
                            state.tileObjects[n][7] = 1;
                        if (state.moveState == 5)
                            setPlayerPosition(state.playerY - 9, state.playerX);
                    }
                    if (state.tileObjects[n][0] == 31) {
                        state.tileObjects[n][5] += 9;
                        if (state.tileObjects[n][5] - 54 >= state.tileObjects[n][3] * canvas.tileWidth)
                            state.tileObjects[n][7] = 1;
                        if (state.moveState == 5) {
                            int nextX = state.playerX + 9;
                            setPlayerPosition(state.playerY, nextX);
                        }
                    }
                }
                // After arriving, the lift marks its end cell (3 rows up for 18, 3 columns right
                // for 31) as platform code 99 for 20 frames. Then it disappears and its rider
                // returns to standing state 0.
                if ((state.tileObjects[n][0] == 18 || state.tileObjects[n][0] == 31) && state.tileObjects[n][1] == 1
                        && state.tileObjects[n][7] > 0) {
                    state.tileObjects[n][7]++;
                    int endRow = state.tileObjects[n][2];
                    int endCol = state.tileObjects[n][3];
                    if (state.tileObjects[n][0] == 31)
                        endCol += 3;
                    else if (state.tileObjects[n][0] == 18)
                        endRow -= 3;
                    if (endRow >= canvas.mapRows || endCol >= canvas.mapCols || endRow < 0 || endCol < 0)
                        return;
                    canvas.mapGrid[endRow][endCol] = 99;
                    if (state.tileObjects[n][7] >= 20) {
                        canvas.mapGrid[endRow][endCol] = 0;
                        state.tileObjects[n][7] = 0;
                        state.tileObjects[n][1] = 0;
                        if (state.activeLift == n)
                            state.moveState = 0;
                    }
                }
                // A vanished lift waits 40 frames, then reappears at home as a 99 cell with its
                // pixel position and riding flag reset.
                if ((state.tileObjects[n][0] == 18 || state.tileObjects[n][0] == 31) && state.tileObjects[n][1] == 0) {
                    state.tileObjects[n][7]++;
                    if (state.tileObjects[n][7] >= 40) {
                        int homeRow = state.tileObjects[n][2];
                        int homeCol = state.tileObjects[n][3];
                        if (homeRow >= canvas.mapRows || homeCol >= canvas.mapCols || homeRow < 0 || homeCol < 0)
                            return;
                        canvas.mapGrid[homeRow][homeCol] = 99;
                        state.tileObjects[n][7] = 0;
                        state.tileObjects[n][8] = 0;
                        state.tileObjects[n][1] = 1;
                        state.tileObjects[n][4] = state.tileObjects[n][2] * canvas.tileHeight;
                        state.tileObjects[n][5] = state.tileObjects[n][3] * canvas.tileWidth;
                    }
                }
            }
        }
    }

    /**
     * Restarts the timers of every unridden lift except the one just boarded.
     */
    void resetOtherLifts(int active) {
        for (int n = 0; n < state.tileObjectCount; n++) {
            if (n != active && (state.tileObjects[n][0] == 18 || state.tileObjects[n][0] == 31) && state.tileObjects[n][8] == 0)
                state.tileObjects[n][7] = 0;
        }
    }

    /**
     * The boss only acts while alive and in the arena; its movement and firing decisions are made
     * in moveBoss.
     */
    void updateBoss() {
        if (state.bossState == 1 && canvas.inArena) {
            int roll = Math.abs(random.nextInt()) % 10;
            moveBoss();
        }
    }

    /**
     * Marks a burst pending when a 0 to 9 roll falls in the range from burstRollFrom up to, but
     * not including, burstRollTo; from 6 to 8 that is rolls 6 and 7, about 2 in 10.
     */
    void rollRandom() {
        int roll = Math.abs(random.nextInt()) % 10;
        if (roll < 0 || roll >= state.burstRollFrom) {
            if (roll >= state.burstRollFrom && roll < state.burstRollTo)
                burstPending = true;
        }
    }

    /**
     * Steps the boss by bossStep in its current walk direction (0 left, 1 right, 2 up, 3 down)
     * when the target cell is walkable and inside the arena, then maybe fires.
     */
    void moveBoss() {
        int roll = Math.abs(random.nextInt()) % 5;
        int rareRoll = Math.abs(random.nextInt()) % 60;
        // A new direction is drawn only when the three-frame walk counter is 0.
        if (bossWalkTicks == 0)
            state.bossWalkDir = (byte) (Math.abs(random.nextInt()) % 4);
        bossWalkTicks++;
        if (bossWalkTicks == 3)
            bossWalkTicks = 0;
        int bossX = state.bossX;
        int bossY = state.bossY;
        if (state.bossWalkDir == 0) {
            bossX -= state.bossStep;
        } else if (state.bossWalkDir == 1) {
            bossX += state.bossStep;
        } else if (state.bossWalkDir == 2) {
            bossY -= state.bossStep;
        } else if (state.bossWalkDir == 3) {
            bossY += state.bossStep;
        }
        if (isWalkable(bossY, bossX))
            setBossPosition(bossY, bossX);
        // Fire chance per frame is 1 in 60 on levels up to 5 and 2 in 5 on levels 6 to 8; each
        // trigger fires one shot immediately and marks a burst pending.
        if (canvas.level <= 5) {
            if (rareRoll == 0) {
                burstPending = true;
                spawnBossShot();
            }
        } else if (canvas.level > 5 && canvas.level < 8) {
            if (roll < 2) {
                burstPending = true;
                spawnBossShot();
            }
        } else if (canvas.level == 8 && roll < 2) {
            burstPending = true;
            spawnBossShot();
        }
    }

    /**
     * Starts a burst when one is pending and none is active, counting bursts; after burstLimit
     * bursts the pending flag and counter clear. With burstLimit 2, one trigger allows two bursts
     * in sequence.
     */
    void updateBurst() {
        if (burstPending && !burstActive && burstCount < burstLimit) {
            burstActive = true;
            burstCount++;
            if (burstCount >= burstLimit) {
                burstPending = false;
                burstCount = 0;
            }
        }
    }

    /**
     * Places a shot in the first free slot at the boss's centre, aimed left or right toward the
     * player's centre. Boss shot columns: 0 age (0 free), 1 x, 2 y, 3 direction, 4 dx, 5 dy.
     */
    void spawnBossShot() {
        for (int i = 0; i < state.bossShotLimit; i++)
            if (state.bossShots[i][0] == 0) {
                state.bossShots[i][0] = 1;
                state.bossShots[i][1] = state.bossX + state.bossWidth / 2;
                state.bossShots[i][2] = state.bossY + state.bossHeight / 2;
                if (state.playerX + state.playerWidth / 2 > state.bossShots[i][1])
                    state.bossShots[i][3] = 1;
                else
                    state.bossShots[i][3] = 0;
                setBossShotVelocity(i, state.bossShots[i][3]);
                shotCount++;
                if (shotCount >= shotsPerBurst) {
                    burstActive = false;
                    shotCount = 0;
                }
                break;
            }
    }

    /**
     * Frees every boss shot slot; used on boss defeat and level start.
     */
    void clearBossShots() {
        for (int i = 0; i < state.bossShotLimit; i++)
            state.bossShots[i][0] = 0;
    }

    /**
     * Chooses the shot's velocity from its position in the burst. y grows downward, so a positive
     * dy goes down. With 3 shots facing right, slots 0, 1 and 2 get (6, 6), (6, 0) and (6, -6):
     * down, level and up. A single shot flies level at 4 px per frame.
     */
    void setBossShotVelocity(int i, int dir) {
        // shotCount has not been incremented yet for this shot, so the first shot of a burst uses
        // slot 0.
        int slot = shotCount % shotsPerBurst;
        if (shotsPerBurst == 1) {
            if (dir == 0)
                state.bossShots[i][4] = -4;
            else if (dir == 1)
                state.bossShots[i][4] = 4;
            state.bossShots[i][5] = 0;
        } else if (shotsPerBurst == 2) {
            if (slot == 0) {
                if (dir == 0) {
                    state.bossShots[i][4] = -6;
                    state.bossShots[i][5] = 6;
                } else if (dir == 1) {
                    state.bossShots[i][4] = 6;
                    state.bossShots[i][5] = 6;
                }
            } else if (slot == 1) {
                if (dir == 0) {
                    state.bossShots[i][4] = -6;
                    state.bossShots[i][5] = 0;
                } else if (dir == 1) {
                    state.bossShots[i][4] = 6;
                    state.bossShots[i][5] = 0;
                }
            }
        } else if (shotsPerBurst == 3) {
            if (slot == 0) {
                if (dir == 0) {
                    state.bossShots[i][4] = -6;
                    state.bossShots[i][5] = 6;
                } else if (dir == 1) {
                    state.bossShots[i][4] = 6;
                    state.bossShots[i][5] = 6;
                }
            } else if (slot == 1) {
                if (dir == 0) {
                    state.bossShots[i][4] = -6;
                    state.bossShots[i][5] = 0;
                } else if (dir == 1) {
                    state.bossShots[i][4] = 6;
                    state.bossShots[i][5] = 0;
                }
            } else if (slot == 2) {
                if (dir == 0) {
                    state.bossShots[i][4] = -6;
                    state.bossShots[i][5] = -6;
                } else if (dir == 1) {
                    state.bossShots[i][4] = 6;
                    state.bossShots[i][5] = -6;
                }
            }
        } else if (shotsPerBurst == 4) {
            if (slot == 0) {
                if (dir == 0) {
                    state.bossShots[i][4] = -6;
                    state.bossShots[i][5] = 3;
                } else if (dir == 1) {
                    state.bossShots[i][4] = 6;
                    state.bossShots[i][5] = 3;
                }
            } else if (slot == 1) {
                if (dir == 0) {
                    state.bossShots[i][4] = -6;
                    state.bossShots[i][5] = 0;
                } else if (dir == 1) {
                    state.bossShots[i][4] = 6;
                    state.bossShots[i][5] = 0;
                }
            } else if (slot == 2) {
                if (dir == 0) {
                    state.bossShots[i][4] = -6;
                    state.bossShots[i][5] = -3;
                } else if (dir == 1) {
                    state.bossShots[i][4] = 6;
                    state.bossShots[i][5] = -3;
                }
            } else if (slot == 3) {
                if (dir == 0) {
                    state.bossShots[i][4] = -3;
                    state.bossShots[i][5] = -6;
                } else if (dir == 1) {
                    state.bossShots[i][4] = 3;
                    state.bossShots[i][5] = -6;
                }
            }
        }
    }

    /**
     * Moves each live boss shot by its velocity and ages it. A shot is freed at age 30, on leaving
     * the grid, or on hitting a solid cell (1 to 16) or fire (20).
     */
    void updateBossShots() {
        if (state.bossState == 1 && canvas.inArena) {
            for (int i = 0; i < state.bossShotLimit; i++)
                if (state.bossShots[i][0] > 0) {
                    state.bossShots[i][0]++;
                    state.bossShots[i][1] += state.bossShots[i][4];
                    state.bossShots[i][2] += state.bossShots[i][5];
                    // Age starts at 1 and is raised before the check, so a shot moves 29 times
                    // before expiring.
                    if (state.bossShots[i][0] == 30) {
                        state.bossShots[i][0] = 0;
                    } else {
                        int y = state.bossShots[i][2] + 4;
                        int x = state.bossShots[i][1] + 4;
                        int row = y / canvas.tileHeight;
                        int col = x / canvas.tileWidth;
                        if (row < 0 || row >= canvas.mapRows || col < 0 || col >= canvas.mapCols) {
                            state.bossShots[i][0] = 0;
                            continue;
                        }
                        byte tile = canvas.mapGrid[row][col];
                        if ((tile >= 1 && tile <= 16) || tile == 20) {
                            state.bossShots[i][0] = 0;
                            continue;
                        }
                        // A hit on the player's box costs 25 but only while lifeState is 1; during
                        // the hurt state the shot passes through and keeps flying.
                        if (y > state.playerY - state.playerHeight && y < state.playerY && x > state.playerX
                                && x < state.playerX + state.playerWidth) {
                            if (state.lifeState == 1) {
                                state.bossShots[i][0] = 0;
                                consumeEnergy(25);
                            }
                            continue;
                        }
                    }
                }
        }
    }

    /**
     * Returns 1 when slot i exists and is free, otherwise 0.
     */
    int countBossShots(int i) {
        int count = 0;
        for (int k = 0; k < state.bossShotLimit; k++)
            if (state.bossShots[k][0] == 0 && k == i)
                count++;

        return count;
    }

    /**
     * The boss's target cell must be inside the grid and not solid or fire; in the arena it must
     * also stay 10 px clear of the arena's bottom and left limits.
     */
    boolean isWalkable(int y, int x) {
        int row = y / canvas.tileHeight;
        int col = x / canvas.tileWidth;
        if (row >= 0 && row < canvas.mapRows && col >= 0 && col < canvas.mapCols) {
            if (canvas.inArena && (y + 10 >= canvas.arenaBottom || x - 10 <= canvas.arenaLeft))
                return false;
            byte tile = canvas.mapGrid[row][col];
            if ((tile >= 1 && tile <= 16) || tile == 20)
                return false;
            return true;
        }
        return false;
    }

    /**
     * Accepts a position only if the whole boss box fits between arenaLeft + 36 and the map's
     * right edge, and between the map top and arenaBottom; otherwise the boss stays put.
     */
    void setBossPosition(int y, int x) {
        if (y >= 0 && y + state.bossHeight <= canvas.arenaBottom && x >= canvas.arenaLeft + 36
                && x + state.bossWidth <= canvas.mapPixelWidth) {
            state.bossX = x;
            state.bossY = y;
        }
    }

    /**
     * Runs a 6-frame menu slide: for 3 frames the menu shifts 17 px sideways (directions 0 and 3)
     * or 5 px vertically (1 and 2), then moves back the same amount, ending where it started.
     */
    void updateMenuSlide() {
        if (canvas.menuSlide > 0) {
            canvas.menuSlideTicks++;
            if (canvas.menuSlideTicks <= 3) {
                if (canvas.menuSlideDir == 0)
                    canvas.menuOffsetX -= 17;
                if (canvas.menuSlideDir == 3)
                    canvas.menuOffsetX += 17;
                if (canvas.menuSlideDir == 1)
                    canvas.menuOffsetY -= 5;
                if (canvas.menuSlideDir == 2)
                    canvas.menuOffsetY += 5;
            } else {
                if (canvas.menuSlideDir == 0)
                    canvas.menuOffsetX += 17;
                if (canvas.menuSlideDir == 3)
                    canvas.menuOffsetX -= 17;
                if (canvas.menuSlideDir == 1)
                    canvas.menuOffsetY += 5;
                if (canvas.menuSlideDir == 2)
                    canvas.menuOffsetY -= 5;
            }
            // The selection changes at the slide's midpoint. menuSlide 1 moves it down one,
            // wrapping 0 to 5; menuSlide 2 moves it up one, wrapping 5 to 0, across six entries.
            if (canvas.menuSlideTicks == 3) {
                if (canvas.menuSlide == 1) {
                    if (canvas.menuSelection > 0 && canvas.menuSelection <= 5)
                        canvas.menuSelection--;
                    else if (canvas.menuSelection == 0)
                        canvas.menuSelection = 5;
                }
                if (canvas.menuSlide == 2) {
                    if (canvas.menuSelection >= 0 && canvas.menuSelection < 5)
                        canvas.menuSelection++;
                    else if (canvas.menuSelection == 5)
                        canvas.menuSelection = 0;
                }
            }
            if (canvas.menuSlideTicks == 6) {
                canvas.menuSlideTicks = 0;
                canvas.menuSlide = 0;
            }
        }
    }

}

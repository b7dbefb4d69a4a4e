/*
 * Draws and drives a side-scrolling platform game on a full-screen canvas. It covers an intro
 * animation, a main menu with a six-entry label box, text and level-time screens, and the in-game
 * view of map, player, monsters, boss and a sliding dialog box. paint chooses what to draw from
 * flag fields such as inMenu, inGameScreen, menuState, isLoading and paused. keyPressed and
 * keyReleased change those same flags and the movement fields of a shared GameState, which the
 * GameLoop thread started in the constructor also receives. Sprites are cut from sheet images by
 * clipping to a frame rectangle and drawing the whole sheet shifted so the wanted cell lands
 * inside the clip. Best times and progress persist as one slash-separated string stored under id 9
 * in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds screen flags, counters and cached images. Player, monster, boss, shot and timer values
 * come from the GameState in state, which is also handed to the GameLoop built on this instance.
 */
class GameView extends FullCanvas
{

    /**
     * Set by pauseGame and cleared by a fire or 5 press in keyPressed. While true, paint draws a
     * centred prompt on top and the in-game handler does nothing but wait for that press.
     */
    protected boolean paused = false;
    /**
     * Used only to measure text width when drawOutlinedText centres a string; paint draws with the
     * font field, which has the same face, style and size.
     */
    Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Logical screen size that drawOutlinedText centres against; the draw methods otherwise use
     * viewWidth and viewHeight, which start with the same 176 by 208 values.
     */
    int canvasWidth = 176;
    int canvasHeight = 208;

    /**
     * Eight level names indexed by level minus 1, filled in the constructor and shown by the level
     * list, the times list and the loading screen.
     */
    String levelNames[] = new String[8];
    /**
     * MIDlet whose destroyApp is called by exitGame.
     */
    game midlet;
    /**
     * Shared game state. Positions, frames, health, timers and the monster, tile-object and shot
     * tables drawn here are all read from it.
     */
    GameState state;
    /**
     * Loop thread built on this view and state, started at the end of construction.
     */
    GameLoop gameThread;
    Display display;

    /**
     * Intro and menu images, loaded on first use by drawIntro and drawMenuScreen.
     * unloadIntroImages and unloadMenuImages set them back to null so they can be collected once
     * play starts.
     */
    Image introImage, boxImage, backgroundImage, titleImage, groundImage;
    Image bannerTileA, bannerTileB, arrowImage, cloudImage, subtitleImage;

    /**
     * Seeded from the clock in the constructor; it feeds the title jitter, the sparkle lines and
     * the rain streaks, so those change every frame.
     */
    Random random;
    /**
     * Raw 11-byte header and 40-byte info block of a map file. loadLevel reallocates both, copies
     * what it needs out of them, then sets both to null.
     */
    byte[] mapHeader = new byte[11];
    byte[] mapInfo = new byte[40];
    /**
     * Tile codes indexed [row][column], sized from the map header. After loadLevel turns codes 18
     * and 31 into tile objects, it overwrites their cells with 99, which drawMap's tile pass does
     * not draw.
     */
    byte[][] mapGrid;
    /**
     * Four column,row pairs copied from header bytes 3 to 10. drawMap shows a marker at the pair
     * picked by state.nextCrown.
     */
    byte[][] crownSpots = new byte[4][2];
    /**
     * Twenty column,row pairs from the info block. loadLevel places the boss from pair 17 and
     * derives the arena's left and bottom edges from pair 19.
     */
    byte[][] objectPositions = new byte[20][2];

    /**
     * Tile and sprite sheets filled by loadTiles and loadPlayerSprites and cleared by the matching
     * unload methods. drawMap and drawPlayer reload them when they find tilesetB or playerSprite
     * null.
     */
    Image tilesetA, tilesetB, itemImage, playerSmall;
    Image playerSprite, playerSpriteB, playerSpriteC;
    Image playerSpriteD, digitImage, enemySprite, ballSprite;
    Image markerImage;
    /**
     * Extra upward shift subtracted from a monster's draw height in drawMonsters; 0 places the
     * sprite by its table height alone.
     */
    int bobOffset = 0;
    /**
     * True while the dialog box is fully open; drawDialog then draws it at 40 pixels above the
     * bottom edge.
     */
    boolean dialogShown = false;
    /**
     * dialogOpening counts slide-in steps while the box is not yet open, and dialogClosing counts
     * slide-out steps once it is; each step moves the box 8 pixels in drawDialog. dialogOpening
     * above 0 also blocks movement keys.
     */
    byte dialogId = 0, dialogOpening = 0, dialogClosing = 0;
    /**
     * Dialog text, one page per entry. drawDialog wraps textPages[pageIndex] into 13-character
     * lines, and keyPressed moves pageIndex up to pageCount minus 1.
     */
    String textPages[] = { "", "", "", "", "", "", "", "", "", "", "" };
    /**
     * lastScrollPos is the last three-line window of the current page. drawDialog recomputes it on
     * each paint, so keyPressed compares scrollPos against the value from the most recently drawn
     * frame.
     */
    int pageIndex = 0, pageCount = 0, lastScrollPos = 0;
    /**
     * Index of the three-line window shown on the current dialog page; 0 is the first three lines.
     */
    int scrollPos = 0;
    /**
     * inArena switches updateCamera to its arena rules and enables boss drawing. levelDone allows
     * the best-time update in saveProgress and stops boss shots from being drawn.
     */
    boolean inArena = false, levelDone = false;
    /**
     * Pixel left edge and bottom of the boss arena, computed in loadLevel from object pair 19.
     * While inArena is set, updateCamera keeps cameraTargetX at or right of arenaLeft.
     */
    int arenaLeft = 0, arenaBottom = 0;
    /**
     * running is cleared just before exitGame. inMenu and inGameScreen together decide in paint
     * between the intro, the menu screens and play. altCharacter is set by the -7 menu key.
     */
    boolean running = true, inMenu = false, altCharacter = true;
    /**
     * introMode with state introPhase above 0 makes paint drop the menu and intro images and clip
     * to a band. hudVisible must be true for the game view to draw, to take keys or to pause.
     */
    boolean inGameScreen = false, introMode = false, hudVisible = true;
    boolean needsRefresh = false, flagA = false;
    boolean hasLevelFlag = false, flagB = false;
    byte lastKey = 0;
    /**
     * Set together with nextState to request a transition. While set, paint shows drawLoading and
     * keyPressed skips both the menu handler and the in-game handler.
     */
    boolean isLoading = false;
    /**
     * Transition code left with isLoading. keyPressed sets 2 from the start entry and the level
     * list, 3 from the in-game -6 key, and 4 from the -7 key on the main menu.
     */
    int nextState = 0;
    /**
     * loadProgress scales the loading bar at 9 pixels per step. menuPhase must reach 2 before menu
     * choices are accepted, and introTimer times the intro and menu transitions. menuSelection
     * indexes the six menu labels. A slide request in menuSlide and menuSlideDir is accepted only
     * while menuSlideTicks is 0, and menuOffsetX and menuOffsetY shift the label inside its box.
     */
    byte loadProgress = 0, menuPhase = 0, introTimer = 0, menuSelection = 0,
            menuSlide = 0, menuSlideTicks = 0, menuSlideDir = 0, menuOffsetX = 0, menuOffsetY = 0;
    byte hintFlag = 0, trickFlag = 0, introPhase = 0;
    int flashTimer = 0, timerTick = 0, pauseFrames = 0, frameCount = 0;
    /**
     * Camera margins in pixels. updateCamera reads scrollMarginLeft, where 100 ends the zone near
     * the left map edge; the other three are not read in this class.
     */
    int scrollMarginLeft = 100, scrollMarginRight = 100, scrollMarginTop = 64, scrollMarginBottom = 64;
    /**
     * Horizontal camera goal computed by updateCamera from the player's position and direction.
     */
    int cameraTargetX = 0;
    boolean cameraScrolling = false;
    /**
     * World position of the view's top-left corner; draw code subtracts these from world
     * coordinates to get screen coordinates.
     */
    int cameraOffsetX = 0, cameraOffsetY = 0;
    /**
     * Map tiles are 18 by 18 pixels, so grid cell (row, col) covers x from col*18 and y from
     * row*18.
     */
    int tileWidth = 18, tileHeight = 18;
    /**
     * Map width in tiles, from header byte 1.
     */
    int mapCols = 0;

    /**
     * Map height in tiles comes from header byte 0. The pixel sizes are the tile counts times 18,
     * e.g. 60 columns give 1080 pixels.
     */
    int mapRows = 0, mapPixelWidth = 0, mapPixelHeight = 0;
    /**
     * level is 1-based and indexes levelNames and levelTimes as level minus 1. levelMax bounds the
     * save loop. menuState picks the menu screen: 0 main menu, 1 level list, 2 help text, 3 times
     * list, 4 second text screen.
     */
    byte level = 1, levelMax = 8, menuState = 0, inputMode = 0;
    /**
     * menuPage selects the ten-line page on the text screens. animTick parity drives the arrow
     * bobbing and the blinking in several draw methods.
     */
    int hitTimer = 0, titleTick = 0, menuPage = 0, animTick = 0;

    /**
     * Drawable area used for full-screen fills and clips.
     */
    int viewWidth = 176, viewHeight = 208;
    /**
     * Line count left by the last splitLines call; the text screens stop drawing at it.
     */
    int textLineCount = 0;
    int startX = 0;

    /**
     * Best completion time in seconds for each level. Slots 0 to 7 are saved and parsed, and 0
     * means the level is not finished yet; parseProgress treats the first 0 as the next level to
     * play.
     */
    int[] levelTimes =
    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Last string read from record id 9, or the literal marker "null" when none was stored.
     * saveProgress checks for the marker to choose between adding a new record and overwriting an
     * old one.
     */
    String saveData = "";
    /**
     * selectedLevel is the highlighted row on the level list. unlockedLevels bounds how far DOWN
     * can move it and decides which names are coloured.
     */
    byte selectedLevel = 1, unlockedLevels = 1;
    /**
     * Font set on the Graphics at the start of each paint.
     */
    Font font;
    /**
     * fireCharge is drawn as a four-colour bar while the crown is worn and is reset on each fire
     * press. keyHoldTicks is set to 1 or 3 by left and right presses and cleared on release;
     * drawPlayer shows running frames only from 3.
     */
    byte fireCharge = 0, keyHoldTicks = 0;
    /**
     * Frames since the intro's second part began (introTimer minus 70); it picks the cloud drop
     * position and the subtitle cell.
     */
    int outroStep = 0;

    /**
     * Record store and an enumeration over it, both opened once in the constructor and walked by
     * readRecord and writeRecord. Either may remain null if opening failed.
     */
    protected RecordStore recordStore = null;
    protected RecordEnumeration recordEnum = null;

    /**
     * Opens the record store, creates the shared state and its loop thread, and reads saved
     * progress so that level and the level-list bounds start at the first unfinished level. It
     * then starts the thread and makes this canvas current.
     */
    GameView(Display display, game midlet)
    {
        try
        {
            // true creates the store on first run. The third enumeration argument keeps the
            // enumeration updated with later additions, so readRecord can find a record that
            // saveRecord added in the same session.
            recordStore = RecordStore.openRecordStore("simlife_monkey", true);
            recordEnum = recordStore.enumerateRecords(null, null, true);
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
        this.display = display;
        this.midlet = midlet;
        // state must exist before the GameLoop is built on it; resetState runs before start, so
        // the thread begins with reset values.
        this.state = new GameState();
        this.gameThread = new GameLoop(this, state);
        state.resetState();
        // loadSaveData may set level to the first level without a stored time. selectedLevel and
        // unlockedLevels copy it, so the level list opens on that row and cannot go past it.
        loadSaveData();
        selectedLevel = level;
        unlockedLevels = level;
        gameThread.start();
        // Making the canvas current lets the platform begin calling paint and the key methods.
        display.setCurrent(this);
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        random = new Random(System.currentTimeMillis());
        // Names for levels 1 to 8, written as Unicode escapes; index 0 is level 1.
        levelNames[0] = "\u77F3\u7334\u51FA\u4E16";
        levelNames[1] = "\u6C34\u5E18\u6D1E\u5929";
        levelNames[2] = "\u7956\u5E08\u83E9\u63D0";
        levelNames[3] = "\u9F99\u5BAB\u501F\u5B9D";
        levelNames[4] = "\u68D2\u6253\u5929\u738B";
        levelNames[5] = "\u87E0\u6843\u5927\u4F1A";
        levelNames[6] = "\u4E09\u6627\u771F\u706B";
        levelNames[7] = "\u5982\u6765\u4E94\u6307";
    }

    /**
     * Picks the screen from inGameScreen, inMenu, menuState and isLoading. During play it draws
     * layers back to front: sky and map, tile objects, status bar, pits and dragon, monsters,
     * monster shots, the player or its flash frames, boss, boss shots, visitor and dialog. The
     * pause prompt is drawn last, on top of everything.
     */
    protected void paint(Graphics g)
    {
        g.setFont(font);
        // Outside both play and the menu, the intro sequence is drawn.
        if (!inGameScreen && !inMenu)
        {
            drawIntro(g);
        }
        if (!inGameScreen && inMenu && menuState == 0)
        {
            drawMenuScreen(g);
        }
        else if (!inGameScreen && inMenu && menuState == 1)
        {
            // The level list gives way to the loading bar once a level has been chosen.
            if (isLoading)
            {
                drawLoading(g);
            }
            else
            {
                drawLevelSelect(g);
            }
        }
        else
        {
            if (!inGameScreen && inMenu && menuState == 2)
            {
                // With introTimer above 100 the main menu is drawn first, clipped to start
                // 20*(introTimer-100) pixels from the left (x 20 at 101, x 100 at 105), before the
                // help screen is drawn.
                if (introTimer > 100)
                {
                    g.setClip(20 * (introTimer - 100), 0, viewWidth, viewHeight);
                    drawMenuScreen(g);
                }
                drawHelpScreen(g);

            }
            else if (!inGameScreen && inMenu && menuState == 4)
            {
                drawAboutScreen(g);
            }
            else if (!inGameScreen && inMenu && menuState == 3)
            {
                drawRecordScreen(g);
            }
        }

        // Once the in-game intro is under way (introMode, state introPhase above 0, not in the
        // menu), leftover intro and menu images are released and the clip narrows to y 30 to 130.
        if (introMode && introPhase > 0 & !inMenu)
        {
            if (cloudImage != null)
            {
                unloadIntroImages();
            }
            if (backgroundImage != null)
            {
                unloadMenuImages();
            }
            g.setClip(0, 30, viewWidth, 100);
        }
        if (inGameScreen && !inMenu && !introMode && hudVisible)
        {
            // Menu images left from the menu are released before the level is drawn.
            if (backgroundImage != null)
            {
                unloadMenuImages();
            }
            g.setClip(0, 0, viewWidth, viewHeight);
            // A white fill over the whole view gives the sky bands and the map a known background.
            g.setColor(0xffffff);
            g.fillRect(0, 0, viewWidth, viewHeight);
            if (isLoading)
            {
                drawLoading(g);
            }
            else
            {
                drawMap(g);
                drawTileObjects(g);
                drawStatusBar(g);
                drawPitsAndDragon(g);
                drawMonsters(g);
                drawMonsterShots(g);
                // drawFlash replaces drawPlayer while state.flashTimer is positive; a negative
                // value draws neither.
                if (state.flashTimer == 0)
                {
                    drawPlayer(g);
                }
                else
                {
                    if (state.flashTimer > 0)
                    {
                        drawFlash(g);
                    }
                }
                drawBoss(g);
                // Boss shots are drawn only in the arena of levels 2 to 8 and only until the level
                // is done.
                if (inArena && level > 1 && !levelDone)
                {
                    drawBossShots(g);
                }
                // The visitor sprite is drawn only while GameState flags it as shown.
                if (state.visitorShown)
                {
                    drawVisitor(g);
                }
                // The dialog is drawn after the scene so that it covers the bottom of the view.
                drawDialog(g);
            }
        }
        // The prompt is centred horizontally (x 999) at y 95 over whichever screen is showing.
        if (paused)
        {
            drawCenteredText(g, "\u6309\u786E\u5B9A\u952E\u7EE7\u7EED\u6E38\u620F", 999, 95);
        }
    }


    /**
     * Draws the opening sequence from introTimer while menuPhase is 0. The first part reveals
     * introImage with two wipes, shows a box image and closes a frame around it. The second part
     * shows a grey panel with cloud, ground and subtitle images that slides upward to uncover the
     * main menu.
     */
    void drawIntro(Graphics g)
    {
        // offX and offY centre a 128 by 128 layout on the 176 by 208 view: (176-128)/2 is 24 and
        // (208-128)/2 is 40.
        int offX = 24;
        int offY = 40;
        if (menuPhase == 0)
        {
            if (introTimer < 70)
            {
                // Images load on the first frame that needs them; a failed load is swallowed and
                // leaves the field null.
                if (introImage == null)
                {
                    try
                    {
                        introImage = Image.createImage("/q");
                        boxImage = Image.createImage("/box.png");
                        cloudImage = Image.createImage("/c");
                        groundImage = Image.createImage("/d");
                        subtitleImage = Image.createImage("/f");
                    }
                    catch (Exception e)
                    {
                    }
                }
                g.setColor(0xffffff);
                g.fillRect(0, 0, viewWidth, viewHeight);

                if (introTimer < 24)
                {
                    // Frames 0 to 23 reveal the lower band of the layout, y 78 to 108, 5 pixels
                    // wider each frame, e.g. 60 pixels at frame 12.
                    g.setClip(0 + offX, 78 + offY, 5 * introTimer, 30);
                    g.drawImage(introImage, 14 + offX, 27 + offY, 20);
                }
                else if (introTimer >= 24 && introTimer < 40)
                {
                    // Frames 24 to 39 keep the lower band fully shown and reveal the upper 78
                    // pixels 10 pixels wider each frame, e.g. 80 pixels at frame 32.
                    g.setClip(0 + offX, 78 + offY, 128, 30);
                    g.drawImage(introImage, 14 + offX, 27 + offY, 20);
                    g.setClip(0 + offX, 0 + offY, 10 * (introTimer - 24), 78);
                    g.drawImage(introImage, 14 + offX, 27 + offY, 20);
                }
                else if (introTimer >= 40 && introTimer < 70)
                {
                    g.setClip(0, 0, viewWidth, viewHeight);
                    if (introTimer >= 55)
                    {
                        int st = 55;
                        g.setColor(0xdcdcdc);
                        g.fillRect(0, 0, viewWidth, viewHeight);
                        g.setColor(0xffffff);
                        g.setClip(6 * (introTimer - st), 6 * (introTimer - st) + 16, viewWidth - 12 * (introTimer - st), viewHeight - 12 * (introTimer - st) - 16);
                        g.fillRect(6 * (introTimer - st), 6 * (introTimer - st) + 16, viewWidth - 12 * (introTimer - st), viewHeight - 12 * (introTimer - st) - 16);
                    }
                    g.drawImage(boxImage, 50, 65, 20);
                    if (introTimer >= 40 && introTimer <= 55)
                    {
                        // For frames 40 to 55 a white curtain covers the box and loses 20 pixels
                        // of height per frame (208/10 by integer division), e.g. 108 pixels left
                        // at frame 45, uncovering the box from below.
                        g.setClip(0, 0, viewWidth, viewHeight - viewHeight / 10 * (introTimer - 40));
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, viewWidth, viewHeight);
                        g.drawImage(introImage, 14 + offX, 27 + offY, 20);
                    }
                }
            }
            else if (introTimer >= 70)
            {
                if (introTimer >= 76)
                {
                    // From frame 76 the menu is drawn underneath the panel so that it shows as the
                    // panel slides away.
                    drawMenuScreen(g);
                }
                // the whole intro panel slides up from frame 90 on
                int scroll = 0;
                if (introTimer >= 90)
                {
                    // From frame 90 the panel and everything on it move up 25 pixels per frame,
                    // e.g. 50 pixels at frame 92.
                    scroll = (introTimer - 90) * 25;
                }
                // The second part needs only these three images; unloadIntroImages may already
                // have cleared them.
                if (cloudImage == null)
                {
                    try
                    {
                        cloudImage = Image.createImage("/c");
                        groundImage = Image.createImage("/d");
                        subtitleImage = Image.createImage("/f");
                    }
                    catch (Exception e)
                    {
                    }
                }
                g.setClip(0, 0 - scroll, viewWidth, viewHeight);
                g.setColor(0xdcdcdc);
                g.fillRect(0, 0 - scroll, viewWidth, viewHeight);

                g.setColor(0x000000);
                g.drawRect(0, 0 - scroll, viewWidth, viewHeight);

                // The ground image is centred in the 128-pixel layout by halving the spare width.
                g.drawImage(groundImage, (128 - groundImage.getWidth()) / 2 + offX, 125 - scroll + offY, 20);
                outroStep = introTimer - 70;
                int cloudY;
                // During the first five steps the cloud drops 14 pixels per step, from y -32 at
                // step 0 to 24 at step 4; from step 5 it rests at 51 (31 plus offY minus 20).
                if (outroStep < 5)
                {
                    cloudY = 34 - (4 - outroStep) * 14 - 10;
                }
                else
                {
                    cloudY = 31 + offY - 20;
                }
                g.drawImage(cloudImage, (128 - cloudImage.getWidth()) / 2 + offX, cloudY - scroll, 20);

                // i2,i3 is an 8 by 9 window beside the cloud. Steps 6 to 11 and 13 onward each
                // shift subtitleImage so that a different 8 by 9 cell shows there; steps 0 to 5
                // and step 12 draw no cell.
                int i2 = (128 - cloudImage.getWidth()) / 2 + 54 + offX;
                int i3 = 34 + offY - 20;
                if (outroStep == 6)
                {
                    g.setClip(i2, i3 - scroll, 8, 9);
                    g.drawImage(subtitleImage, i2, i3 - scroll, 20);
                }
                else if (outroStep == 7)
                {
                    g.setClip(i2, i3 - scroll, 8, 9);
                    g.drawImage(subtitleImage, i2 - 8, i3 - scroll, 20);
                }
                else if (outroStep == 8)
                {
                    g.setClip(i2, i3 - scroll, 8, 9);
                    g.drawImage(subtitleImage, i2, i3 - 9 - scroll, 20);
                }
                else if (outroStep == 9)
                {
                    // Step 9 opens the window one pixel higher and two rows taller (8 by 11) than
                    // the other steps.
                    g.setClip(i2, i3 - 1 - scroll, 8, 11);
                    g.drawImage(subtitleImage, i2, i3 - 1 - 18 - scroll, 20);
                }
                else if (outroStep == 10)
                {
                    g.setClip(i2, i3 - scroll, 8, 9);
                    g.drawImage(subtitleImage, i2 - 8, i3 - 9 - scroll, 20);
                }
                else if (outroStep == 11)
                {
                    g.setClip(i2, i3 - scroll, 8, 9);
                    g.drawImage(subtitleImage, i2 - 8, i3 - 18 - scroll, 20);
                }
                else if (outroStep > 12)
                {
                    g.setClip(i2, i3 - scroll, 8, 9);
                    g.drawImage(subtitleImage, i2 - 8, i3 - 27 - scroll, 20);
                }
            }
        }
    }

    /**
     * Draws the main menu: the panel, a title that sometimes jitters, the label of the current
     * entry in a framed box between two bobbing arrows, and random sparkles. While isLoading is
     * set it draws the loading bar and level name instead.
     */
    void drawMenuScreen(Graphics g)
    {
        int offX = 24;
        int offY = 40;
        titleTick = 0;
        // When the intro panel starts sliding at frame 90, the intro images are released.
        if (introTimer == 90 && cloudImage != null)
        {
            unloadIntroImages();
        }
        if (isLoading)
        {
            drawLoading(g);
            // The level name uses level minus 1 as its index, so level must be 1 to 8 here.
            g.drawString("\u672C\u5173:" + levelNames[level - 1], 18 + offX + 10, 77 + offY - 50, 20);
        }
        else
        {
            g.setColor(0x230d04);
            g.fillRect(0, 0, viewWidth, viewHeight);
            g.setColor(0xcc8a50);
            g.fillRect(1, 8, viewWidth - 2, viewHeight - 16);
            // All six menu images are loaded together the first time the menu is drawn after
            // unloadMenuImages.
            if (backgroundImage == null)
            {
                try
                {
                    backgroundImage = Image.createImage("/g");
                    titleImage = Image.createImage("/h");
                    bannerTileA = Image.createImage("/2");
                    bannerTileB = Image.createImage("/3");
                    arrowImage = Image.createImage("/4");
                    groundImage = Image.createImage("/d");
                }
                catch (Exception e)
                {
                }
            }

            // the title occasionally jitters by one pixel
            int title_x = 25 + offX;
            int title_y = 16 + offY;
            // random.nextInt() % 2 is -1, 0 or 1, and in about 20 of every 128 frames the title
            // moves diagonally by that amount.
            int i3 = random.nextInt() % 2;
            if (Math.abs(random.nextInt()) % 128 < 20)
            {
                title_x = 25 + i3 + offX;
                title_y = 16 + i3 + offY;
            }
            // The 16 added to title_y above is taken off again, so the layout's y offset is 40
            // while the title can still jitter.
            title_y -= 16;
            g.drawImage(backgroundImage, title_x, title_y, 20);

            g.drawImage(titleImage, title_x + 11, title_y + 53, 20);
            // Two calls draw two sets of random lines and dots over the panel on each frame.
            drawSparkles(g);
            drawSparkles(g);

            // menu box
            g.setColor(0x4b230f);
            // The label box is 56 by 13 at layout (35,97). It is edged by 3-pixel side caps from
            // bannerTileA and by 1-pixel top and bottom rows from bannerTileB, each cut out with
            // its own clip.
            g.fillRect(35 + offX, 97 + offY, 56, 13);

            g.setClip(32 + offX, 96 + offY, 3, 15);
            g.drawImage(bannerTileA, 32 + offX, 96 + offY, 20);

            g.setClip(91 + offX, 96 + offY, 3, 15);
            g.drawImage(bannerTileA, 88 + offX, 96 + offY, 20);

            g.setClip(35 + offX, 96 + offY, 56, 1);
            g.drawImage(bannerTileB, 35 + offX, 96 + offY, 20);

            g.setClip(35 + offX, 110 + offY, 56, 1);
            g.drawImage(bannerTileB, 35 + offX, 109 + offY, 20);

            int playerX = 29 + offX;
            int playerY = 119 + offY;
            g.setClip(playerX, playerY, 68, 9);
            g.drawImage(groundImage, playerX, playerY, 20);
            // Both arrows move 1 pixel outward on two of every four animTick values, e.g. animTick
            // 2 and 3.
            int counter = animTick % 4 > 1 ? 1 : 0;
            g.setClip(19 - counter + offX, 100 + offY, 13, 9);
            g.drawImage(arrowImage, 19 - counter + offX, 100 + offY, 20);
            // The right arrow's clip starts 13 pixels right of where the image is drawn, so it
            // shows the second 13-pixel cell of arrowImage.
            g.setClip(95 + counter + offX, 100 + offY, 13, 9);
            g.drawImage(arrowImage, 82 + counter + offX, 100 + offY, 20);

            g.setColor(0xf8e3c2);

            String buttons[] =
            { "\u5F00\u59CB\u6E38\u620F", "\u6E38\u620F\u5E2E\u52A9", "\u5173\u5361\u9009\u62E9", "\u8FC7\u5173\u8BB0\u5F55", "\u5BFB\u5B9D\u884C\u52A8", "\u9000\u51FA\u6E38\u620F" };
            // The label moves with menuOffsetX and menuOffsetY while the clip stays on the box, so
            // a nonzero offset slides the text partly out of view.
            int button_y = 99 + menuOffsetY + offY;
            int button_x = 40 + menuOffsetX + offX;
            int i4 = 97 + offY;

            // the entry text scrolls inside the menu box
            g.setClip(36 + offX, i4, 52, 13);
            // The label is drawn twice: a dark copy one pixel lower acts as a shadow under the
            // light one.
            g.setColor(0x291709);
            g.drawString(buttons[menuSelection], button_x, button_y, 20);

            g.setColor(0xffb868);
            g.drawString(buttons[menuSelection], button_x, button_y - 1, 20);
        }
    }

    /**
     * Shared backdrop for the sub-screens: a dark border, a tan panel and a 56-pixel title box at
     * the top centre, built from the same banner tiles as the menu box.
     */
    void drawPanelFrame(Graphics g)
    {

        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0x230d04);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.setColor(0xcc8a50);
        g.fillRect(1, 3, viewWidth - 2, viewHeight - 6);
        g.setColor(0x4b230f);
        g.fillRect(55, 3, 56, 13);
        g.setClip(52, 2, 3, 15);
        g.drawImage(bannerTileA, 52, 2, 20);
        g.setClip(111, 2, 3, 15);
        g.drawImage(bannerTileA, 108, 2, 20);
        g.setClip(55, 2, 56, 1);
        g.drawImage(bannerTileB, 55, 2, 20);
        g.setClip(55, 16, 56, 1);
        g.drawImage(bannerTileB, 55, 16 - 1, 20);
    }

    void drawSparkles(Graphics g)
    {
        g.setColor(0x6a3d1b);
        int range = 176;
        // Seven random values in 0 to 175 are reused as both x and y across three vertical lines,
        // 23, 50 and 5 pixels long, and four 1 by 1 squares.
        int a1 = Math.abs(random.nextInt()) % range;
        int a2 = Math.abs(random.nextInt()) % range;
        int a3 = Math.abs(random.nextInt()) % range;
        int a4 = Math.abs(random.nextInt()) % range;
        int a5 = Math.abs(random.nextInt()) % range;
        int a6 = Math.abs(random.nextInt()) % range;
        int a7 = Math.abs(random.nextInt()) % range;
        g.drawLine(a5, a6, a5, a6 + 23);
        g.drawLine(a6, a7, a6, a7 + 50);
        g.drawLine(a7, a5, a7, a5 + 5);
        g.drawRect(a1, a2, 1, 1);
        g.drawRect(a2, a3, 1, 1);
        g.drawRect(a3, a4, 1, 1);
        g.drawRect(a4, a1, 1, 1);
    }

    /**
     * Back label box at (128,188) in the lower right; the -7 key handled in keyPressed is what
     * actually returns from the sub-screens.
     */
    void drawBackButton(Graphics g)
    {
        g.setColor(0x4b1a01);
        g.fillRoundRect(128, 188, 27, 15, 5, 5);
        g.setColor(0xffffff);
        g.drawString("\u8FD4\u56DE", 130, 189, 20);
    }

    /**
     * Draws the help text ten lines per page. The text is split on newlines, lines menuPage*10 to
     * menuPage*10+9 are drawn 16 pixels apart from y 25, and an arrow shows while menuPage is
     * below 2, the same cap that keyPressed enforces.
     */
    void drawHelpScreen(Graphics g)
    {
        String lines[] = new String[60];
        String content = "        \u5929\u5730\u9E3F\u8499\uFF0C\u6E05\u6D4A\u521D\u5206\uFF0C" + "\n"
                + "\u540E\u4E0D\u77E5\u51E0\u5343\u4E07\u5C81\uFF0C\u6709\u4E1C\u80DC\u795E" + "\n"
                + "\u5DDE\u50B2\u6765\u56FD\u82B1\u679C\u5C71\u4E0A\uFF0C\u4E00\u5757\u987D" + "\n"
                + "\u77F3\u949F\u5929\u5730\u4E4B\u7075\u79C0\uFF0C\u805A\u516D\u5408\u4E4B" + "\n"
                + "\u7CBE\u795E\uFF0C\u5B55\u80B2\u51FA\u4E86\u4E00\u53EA\u65E0\u7236\u65E0" + "\n"
                + "\u6BCD\uFF0C\u66F4\u65E0\u6CD5\u65E0\u5929\u7684\u77F3\u7334\u3002\u8FD9" + "\n"
                + "\u7334\u5B50\uFF0C\u987D\u52A3\u8DF3\u8131\uFF0C\u6D3B\u6CFC\u81EA\u5728" + "\n"
                + "\uFF0C\u6700\u6068\u90A3\u6E05\u89C4\u6212\u5F8B\uFF0C\u65E0\u5E38\u62D8" + "\n"
                + "\u675F\u3002\u56E0\u6B64\u4E5F\u5F15\u51FA\u4E86\u6C34\u5E18\u6D1E\u79F0" + "\n"
                + "\u738B\uFF0C\u7075\u53F0\u5C71\u62DC\u5E08\uFF0C\u501F\u5B9D\u4E1C\u6D77" + "\n"
                + "\uFF0C\u5927\u95F9\u5929\u5BAB\uFF0C\u76D7\u87E0\u6843\uFF0C\u5077\u91D1" + "\n"
                + "\u4E39\uFF0C\u79CD\u79CD\u60CA\u5929\u52A8\u5730\u7684\u6CFC\u7334\u4E3E" + "\n"
                + "\u52A8\u2026\u2026" + "\n"
                + "\u64CD\u4F5C\uFF1A" + "\n"
                + "4\u6216\u5DE6\u952E\uFF1A\u5411\u5DE6\u8DD1\u6216\u6EDA\u52A8\uFF1B" + "\n"
                + "6\u6216\u53F3\u952E\uFF1A\u5411\u53F3\u8DD1\u6216\u6EDA\u52A8\uFF1B" + "\n"
                + "\u77F3\u7334\u8E66\u51FA\u4E4B\u540E\uFF1A" + "\n"
                + "2\u6216\u4E0A\u952E\uFF1A\u7AD9\u8D77\u6216\u8DF3\u8DC3\uFF1B" + "\n"
                + "8\u6216\u4E0B\u952E\uFF1A\u4E0B\u8E72\uFF1B" + "\n"
                + "5\uFF1A\u957F\u6309\u6216\u8F7B\u89E6\uFF0C\u653B\u51FB\u654C\u4EBA\uFF1B\n\n" + " \u670D\u52A1\u7535\u8BDD\uFF1A\n 0000-0000000\n 000000000000\n "
                + "\u670D\u52A1\u90AE\u7BB1\uFF1A\n service@games.example";
        // Splitting runs on every paint and sets textLineCount, which stops the loop below on a
        // short last page.
        splitLines(content, lines);
        drawPanelFrame(g);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0x87451e);
        g.fillRoundRect(3, 13, viewWidth - 6, viewHeight - 18, 5, 5);
        drawSparkles(g);
        drawSparkles(g);
        g.setColor(0xffb868);
        g.drawString("\u6E38\u620F\u5E2E\u52A9", 61, 4, 20);
        g.setColor(0x000000);
        for (int i = 0, line = menuPage * 10;
                line < menuPage * 10 + 10 && line < textLineCount;
                line++)
        {
            // Each line is drawn dark and then light, one pixel to the right, to give it a shadow.
            g.setColor(0x230d04);
            g.drawString(lines[line], 15, i * 16 + 25, 20);
            g.setColor(0xd0b595);
            g.drawString(lines[line], 16, i * 16 + 25, 20);
            i++;
        }
        drawBackButton(g);
        g.setColor(0x181c18);
        // blinking "more" arrow
        int counter = animTick % 2 == 0 ? 197 : 196;
        // The arrow's top alternates between y 197 and 196 with animTick parity. Its six lines
        // narrow from 10 pixels to a point, forming a triangle that points down.
        if (menuPage < 2)
        {
            for (int i = 0; i < 6; i++)
            {
                g.drawLine(80 + i, counter + i, 90 - i, counter + i);
            }
        }
    }

    /**
     * Same layout and paging as the help screen with different text; it allows five pages,
     * matching the menuPage cap of 4 in keyPressed.
     */
    void drawAboutScreen(Graphics g)
    {
        String lines[] = new String[60];
        String content = "\u6BEB\u4E0D\u8FDF\u7591\uFF0C\u52A0\u5165\u201D\u70ED\u73A9\u90E8\u843D" + "\n"
                + "\u201D\uFF0C\u5373\u523B\u83B7\u8D60\u65B0\u70ED\u529B\u6700\u706B\u6E38" + "\n"
                + "\u620F\uFF01\u8FD8\u53EF\u4EE5\u6BCF\u6708\u62A2\u6E38\u620F\u624B\u673A" + "\n"
                + "\uFF0C\u66F4\u53EF\u80FD\u5168\u5E74\u73A9\u514D\u8D39\u6E38\u620F\u54E6\uFF01" + "\n"
                + "\u8BE6\u89C1\uFF1A" + "\n"
                + "\u624B\u673A\u7F51\u5740\uFF1A" + "\n"
                + "play.games.example" + "\n"
                + "\u4E92\u8054\u7F51\u7AD9\uFF1A" + "\n"
                + "play.games.example" + "\n" + "\n"
                + "\u6700\u52B2\u7CBE\u54C1\u63A8\u4ECB" + "\n"
                + "\u738B\u724C\u5C0F\u5175\u7CFB\u5217\uFF1A" + "\n"
                + "\u300A\u6B63\u4E49\u4E4B\u77DB\u300B" + "\n"
                + "\u300A3D\u5766\u514B\u5927\u6218\u300B" + "\n"
                + "\u300A3D\u673A\u7532\u7279\u52E4\u300B" + "\n"
                + "\u300A3D\u7279\u79CD\u7CBE\u82F1\u300B" + "\n"
                + "\u300A\u706B\u661F\u4EFB\u52A1\u300B" + "\n"
                + "\u300A\u654C\u540E\u6B66\u5DE5\u961F\u300B" + "\n"
                + "\u300A\u738B\u724C\u5C0F\u5175\u300B" + "\n"
                + "\u574F\u4F01\u9E45\u7CFB\u5217\uFF1A" + "\n"
                + "\u300A3D\u5149\u5B50\u96A7\u9053\u300B" + "\n"
                + "\u300A\u6CF0\u5766\u5C3C\u514B\u300B" + "\n"
                + "\u300A\u6781\u5730\u8FD0\u52A8\u5BB6\u300B" + "\n"
                + "\u300A\u592A\u7A7A\u9A87\u5BA2\u300B" + "\n"
                + "\u300A\u70BC\u72F1\u9B54\u9F99\u300B" + "\n"
                + "\u300A\u51B0\u5C9B\u60CA\u9B42\u300B" + "\n"
                + "\u300A\u574F\u4F01\u9E45\u300B" + "\n"
                + "\u300A\u574F\u4F01\u9E45II\u300B" + "\n"
                + "\u897F\u6E38\u4E09\u90E8\u66F2\uFF1A" + "\n"
                + "\u300A\u609F\u7A7A\u4F20\u300B" + "\n"
                + "\u53CC\u4EBA\u5BF9\u6218\u6E38\u620F\uFF1A" + "\n"
                + "\u300A\u695A\u6C49\u4E89\u9738\u300B" + "\n"
                + "\u5341\u4E09\u59E8\u63A2\u6848\u7CFB\u5217\uFF1A" + "\n"
                + "\u300A\u5B64\u5C9B\u8FF7\u6848\u300B" + "\n"
                + "\u89D2\u8272\u626E\u6F14\uFF1A" + "\n"
                + "\u300A\u9B54\u9F99\u4F20\u5947\u300B" + "\n"
                + "\u6076\u641E\u52A8\u4F5C\u6E38\u620F\uFF1A" + "\n"
                + "\u300A\u9B54\u5154\u4E4B\u6708\u300B" + "\n"
                + "\n" + "\u5C3D\u5728\u68A6\u7F51\u767E\u5B9D\u7BB1\uFF1A" + "\n"
                + "Wap\u5730\u5740\uFF1A" + "\n"
                + "mbox.monternet.com" + "\n" + "Web\u5730\u5740\uFF1A"
                + "\n" + "www.monternet.com";
        // The split fills at most 60 lines, so this text must keep to 59 newlines or fewer.
        splitLines(content, lines);
        drawPanelFrame(g);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0x87451e);
        g.fillRoundRect(3, 13, viewWidth - 6, viewHeight - 18, 5, 5);
        drawSparkles(g);
        drawSparkles(g);
        g.setColor(0xffb868);
        g.drawString("\u5BFB\u5B9D\u884C\u52A8", 61, 4, 20);
        g.setColor(0x000000);
        for (int i = 0, line = menuPage * 10;
                line < menuPage * 10 + 10 && line < textLineCount;
                line++)
        {
            g.setColor(0x230d04);
            g.drawString(lines[line], 15, i * 16 + 25, 20);
            g.setColor(0xd0b595);
            g.drawString(lines[line], 16, i * 16 + 25, 20);
            i++;
        }
        drawBackButton(g);
        g.setColor(0x181c18);
        int counter = animTick % 2 == 0 ? 197 : 196;
        if (menuPage < 4)
        {
            for (int i = 0; i < 6; i++)
            {
                g.drawLine(80 + i, counter + i, 90 - i, counter + i);
            }
        }
    }

    /**
     * Draws eight level rows with number, name and best time, highlights selectedLevel, and adds
     * confirm and back labels. loadRecords re-reads saved times from the store on each paint, so
     * times saved since the screen opened appear.
     */
    void drawLevelSelect(Graphics g)
    {
        int x = 20;
        loadRecords();
        drawPanelFrame(g);
        g.setClip(0, 0, viewWidth, viewHeight);
        drawSparkles(g);
        drawSparkles(g);
        g.setColor(0xffb868);
        g.drawString("\u5173\u5361\u9009\u62E9", 61, 4, 20);
        g.setColor(0x8f542c);
        g.fillRoundRect(4 + x, 32, 125, 146, 5, 5);
        g.setColor(0xf8e3c2);
        // menuPage is forced to 0, so all eight levels are listed in one column.
        menuPage = 0;
        if (menuPage == 0)
        {
            for (int row = 0; row < 8; row++)
            {
                // The highlight strip starts 2 pixels above each 18-pixel row, e.g. y 70 for row
                // 2.
                if (selectedLevel == row + 1)
                {
                    g.setColor(0xebc9b0);
                    g.fillRoundRect(4 + x, 34 + 18 * row, 124, 16, 5, 5);
                }
                g.setColor(0x4b1a01);
                g.fillRoundRect(7 + x, 35 + 18 * row, 13, 14, 5, 5);
                g.fillRoundRect(24 + x, 35 + 18 * row, 73, 14, 5, 5);
                // Seconds are not zero-padded, so 125 seconds reads "2:5" and an unfinished level
                // reads "0:0".
                int m = levelTimes[row] / 60;
                int s = levelTimes[row] % 60;
                String t1 = m + ":" + s;
                g.setColor(0xffffff);
                g.drawString(String.valueOf(row + 1), 10 + x, row * 18 + 37, 20);
                // Names of levels numbered unlockedLevels and above are drawn orange; earlier
                // levels stay white.
                if (row + 1 >= unlockedLevels)
                {
                    g.setColor(0xffb868);
                }
                g.drawString(levelNames[row], 37 + x, row * 18 + 36, 20);
                // The selected row's time turns dark to stand out on its light highlight; other
                // rows keep the colour left by the name.
                if (selectedLevel == row + 1)
                {
                    g.setColor(0x230d04);
                }
                g.drawString(t1, 101 + x, row * 18 + 36, 20);
            }
        }
        if (menuPage == 1)
        {
            for (int row = 0; row < 4; row++)
            {
                if (selectedLevel == row + 5)
                {
                    g.setColor(0xebc9b0);
                    g.fillRoundRect(4 + x, 34 + 18 * row, 120, 15, 5, 5);
                }
                g.setColor(0x4b1a01);
                g.fillRoundRect(7 + x, 35 + 18 * row, 13, 14, 5, 5);
                g.fillRoundRect(24 + x, 35 + 18 * row, 73, 14, 5, 5);
                int m = levelTimes[row + 4] / 60;
                int s = levelTimes[row + 4] % 60;
                String t1 = m + ":" + s;
                g.setColor(0xffffff);
                g.drawString(String.valueOf(row + 5), 10 + x, row * 18 + 37, 20);
                if (row + 4 >= unlockedLevels)
                {
                    g.setColor(0xffb868);
                }
                g.drawString(levelNames[row + 4], 37 + x, row * 18 + 36, 20);
                g.drawString(t1, 101 + x, row * 18 + 36, 20);
            }
        }
        g.setColor(0x4b1a01);
        // Confirm label at the lower left, opposite the back label.
        g.fillRoundRect(2, 188, 27, 15, 5, 5);
        g.setColor(0xffffff);
        g.drawString("\u786E\u5B9A", 4, 189, 20);
        drawBackButton(g);
    }

    /**
     * Read-only form of the level list: the same rows and times with no highlight, and every name
     * in orange.
     */
    void drawRecordScreen(Graphics g)
    {
        // Times are re-read from the store on each paint.
        loadRecords();
        drawPanelFrame(g);
        drawSparkles(g);
        drawSparkles(g);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0xffb868);
        g.drawString("\u8FC7\u5173\u8BB0\u5F55", 61, 4, 20);
        g.setColor(0x8f542c);
        int x = 20;
        g.fillRoundRect(4 + x, 32, 125, 146, 5, 5);
        g.setColor(0xf8e3c2);
        menuPage = 0;
        if (menuPage == 0)
        {
            for (int row = 0; row < 8; row++)
            {
                g.setColor(0x4b1a01);
                g.fillRoundRect(7 + x, 35 + 18 * row, 13, 14, 5, 5);
                g.fillRoundRect(24 + x, 35 + 18 * row, 73, 14, 5, 5);
                int m = levelTimes[row] / 60;
                int s = levelTimes[row] % 60;
                String t1 = m + ":" + s;
                g.setColor(0xffffff);
                g.drawString(String.valueOf(row + 1), 10 + x, row * 18 + 37, 20);
                g.setColor(0xffb868);
                g.drawString(levelNames[row], 37 + x, row * 18 + 36, 20);
                g.drawString(t1, 101 + x, row * 18 + 36, 20);
            }
        }
        if (menuPage == 1)
        {
            for (int row = 0; row < 4; row++)
            {
                g.setColor(0x4b1a01);
                g.fillRoundRect(7 + x, 35 + 18 * row, 13, 14, 5, 5);
                g.fillRoundRect(24 + x, 35 + 18 * row, 73, 14, 5, 5);
                int m = levelTimes[row + 4] / 60;
                int s = levelTimes[row + 4] % 60;
                String t1 = m + ":" + s;
                g.setColor(0xffffff);
                g.drawString(String.valueOf(row + 5), 10 + x, row * 18 + 37, 20);
                g.setColor(0xffb868);
                g.drawString(levelNames[row + 4], 37 + x, row * 18 + 36, 20);
                g.drawString(t1, 101 + x, row * 18 + 36, 20);
            }
        }
        drawBackButton(g);
    }


    /**
     * Handles a key by context. Menu keys are handled while the menu shows and nothing is loading;
     * game keys while playing with state.lifeState above 0, with the pause, movement and dialog
     * cases split inside. Raw codes and game actions are both checked, so 5 and FIRE, 2 and UP, 4
     * and LEFT, 6 and RIGHT, and 8 and DOWN act alike.
     */
    public void keyPressed(int i)
    {
        // getGameAction maps the raw code to UP, DOWN, LEFT, RIGHT or FIRE when the device defines
        // one for it.
        int k = getGameAction(i);

        // menu screens
        if (inMenu && !inGameScreen && !isLoading)
        {
            // Choices are accepted only once menuPhase is 2; before that a press only moves
            // introTimer forward further down.
            if ((menuPhase == 2) && (i == Canvas.KEY_NUM5 || k == Canvas.FIRE || i == -6))
            {
                // On the level list, confirm starts selectedLevel with transition code 2.
                if ((k == Canvas.FIRE || i == Canvas.KEY_NUM5 || i == -6) && menuState == 1)
                {
                    level = selectedLevel;
                    isLoading = true;
                    nextState = 2;
                }

                // The main menu is handled here only while menuSlide is 0. Entries 1 to 4 open a
                // sub-screen at its first page, entry 0 starts from level 1, and entry 5 exits.
                // With menuSlide nonzero, the later fire block handles the choice instead.
                if (menuState == 0 && menuSlide == 0)
                {
                    if (menuSelection == 0)
                    {
                        level = 1;
                        selectedLevel = 1;
                        isLoading = true;
                        nextState = 2;
                    }
                    else if (menuSelection == 1)
                    {
                        menuState = 2;
                        menuPage = 0;
                    }
                    else if (menuSelection == 2)
                    {
                        menuState = 1;
                        menuPage = 0;
                    }
                    else if (menuSelection == 3)
                    {
                        menuState = 3;
                        menuPage = 0;
                    }
                    else if (menuSelection == 4)
                    {
                        menuState = 4;
                        menuPage = 0;
                    }
                    else if (menuSelection == 5)
                    {
                        running = false;
                        exitGame();
                    }
                    else if (menuSelection == 6)
                    {
                    }
                }
            }
            if (k == Canvas.UP && menuState == 1)
            {
                // On the level list, UP at row 1 wraps to row 8 only when all eight levels are
                // unlocked; otherwise it stays at 1.
                if (selectedLevel > 1)
                {
                    selectedLevel = (byte) (selectedLevel - 1);
                }
                else if (unlockedLevels >= 8)
                {
                    selectedLevel = 8;
                }
            }
            else if (k == Canvas.DOWN && menuState == 1)
            {
                // DOWN stays within the unlocked rows and wraps to 1 past the last one, e.g. with
                // 3 unlocked, row 3 goes to row 1.
                if (selectedLevel < 8 && selectedLevel < unlockedLevels)
                {
                    selectedLevel = (byte) (selectedLevel + 1);
                }
                else
                {
                    selectedLevel = 1;
                }
            }

            if (k == Canvas.UP && menuState == 2)
            {
                // Help pages run from 0 to 2 and the second text screen from 0 to 4, matching the
                // arrow conditions in their draw methods; the times screen ignores UP and DOWN.
                if (menuPage > 0)
                {
                    menuPage--;
                }
            }
            else if (k == Canvas.DOWN && menuState == 2)
            {
                if (menuPage < 2)
                {
                    menuPage++;
                }
            }
            else if (k == Canvas.UP && menuState == 3)
            {
            }
            else if (k == Canvas.DOWN && menuState == 3)
            {
            }
            else if (k == Canvas.UP && menuState == 4)
            {
                if (menuPage > 0)
                {
                    menuPage--;
                }
            }
            else if (k == Canvas.DOWN && menuState == 4)
            {
                if (menuPage < 4)
                {
                    menuPage++;
                }
            }

            // A key handled here lifts introTimer to at least 20, skipping the start of the intro
            // wipe.
            if (introTimer <= 20)
            {
                introTimer = 20;
            }

            // right soft key
            if (i == -7 && menuPhase == 2)
            {
                // -7 backs out of sub-screens to the main menu at entry 0 with introTimer 101. On
                // the main menu it requests transition 4, but only when state.lifeState and
                // state.bossState are both positive.
                altCharacter = true;

                if (menuState == 0 && state.lifeState > 0 && state.bossState > 0)
                {
                    isLoading = true;
                    nextState = 4;
                }
                else if (menuState == 1)
                {
                    menuState = 0;
                    menuSelection = 0;
                    introTimer = 101;
                }
                else if (menuState == 2)
                {
                    menuState = 0;
                    menuSelection = 0;
                    introTimer = 101;
                }
                else if (menuState == 3)
                {
                    menuState = 0;
                    menuSelection = 0;
                    introTimer = 101;
                }
                else if (menuState == 4)
                {
                    menuState = 0;
                    menuSelection = 0;
                    introTimer = 101;
                }
            }

            // Fire handling for the main menu that also sets introTimer to 101 when it opens a
            // sub-screen. When the earlier block has already moved menuState away from 0, this
            // block does nothing; on entry 0 it repeats the load request.
            if ((k == Canvas.FIRE || i == Canvas.KEY_NUM5 || i == -6) && menuPhase == 2)
            {
                if (menuState == 0)
                {
                    if (menuSelection == 0)
                    {
                        isLoading = true;
                        nextState = 2;
                    }
                    else if (menuSelection == 1)
                    {
                        menuState = 2;
                        menuPage = 0;
                        introTimer = 101;
                    }
                    else if (menuSelection == 2)
                    {
                        menuState = 1;
                        menuPage = 0;
                        introTimer = 101;
                    }
                    else if (menuSelection == 3)
                    {
                        menuState = 3;
                        menuPage = 0;
                        introTimer = 101;
                    }
                    else if (menuSelection == 4)
                    {
                        menuState = 4;
                        menuPage = 0;
                        introTimer = 101;
                    }
                    else if (menuSelection == 5)
                    {
                    }
                }
            }

            // Soft keys are excluded so that a device mapping them to a direction cannot start a
            // slide.
            if (i != -6 && i != -7)
            {
                // LEFT or UP requests slide 1 (direction 0 for LEFT, 1 for UP) and RIGHT or DOWN
                // requests slide 2 (direction 3 for RIGHT, 2 for DOWN). A request is taken only
                // while menuSlideTicks is 0, so a slide already under way is not restarted.
                if ((k == Canvas.LEFT || k == Canvas.UP) && menuState == 0 && menuSlideTicks == 0)
                {
                    menuSlide = 1;
                    if (k == Canvas.LEFT)
                    {
                        menuSlideDir = 0;
                    }
                    else
                    {
                        menuSlideDir = 1;
                    }
                }

                if ((k == Canvas.RIGHT || k == Canvas.DOWN) && menuState == 0 && menuSlideTicks == 0)
                {
                    menuSlide = 2;
                    if (k == Canvas.RIGHT)
                    {
                        menuSlideDir = 3;
                    }
                    else
                    {
                        menuSlideDir = 2;
                    }
                }
            }
        }

        // in-game keys
        if (!isLoading && inGameScreen && !inMenu && !introMode && hudVisible && state.lifeState > 0)
        {
            if (paused)
            {
                // While paused, only fire or 5 does anything: it unpauses.
                if (k == Canvas.FIRE || i == Canvas.KEY_NUM5)
                {
                    paused = false;
                    // Rebasing startTime makes the elapsed time continue from where it stopped,
                    // e.g. paused at 42 s gives startTime 42000 ms before now.
                    state.startTime = System.currentTimeMillis() - state.elapsedSeconds * 1000;
                }
            }
            else if (!dialogShown && dialogOpening <= 0)
            {
                // -6 requests transition 3. It also falls through to the fire test below, so
                // unless the device maps -6 to a direction, it sets fireHeld as well.
                if (i == -6)
                {
                    isLoading = true;
                    nextState = 3;
                }
                // The nested tests route a key to UP (including 2 and -7), LEFT, RIGHT, DOWN or
                // FIRE, checked in that order; -7 therefore acts as UP during play.
                if (k != Canvas.UP && i != Canvas.KEY_NUM2 && i != -7)
                {
                    if (k != Canvas.LEFT && i != Canvas.KEY_NUM4)
                    {
                        if (k != Canvas.RIGHT && i != Canvas.KEY_NUM6)
                        {
                            if (k != Canvas.DOWN && i != Canvas.KEY_NUM8)
                            {
                                if (k == Canvas.FIRE || i == Canvas.KEY_NUM5 || i == -6)
                                {
                                    // A fire press marks fire as held, empties the charge bar and
                                    // clears the attack move; keyReleased turns the hold into
                                    // fireReleased.
                                    state.fireHeld = true;
                                    fireCharge = 0;
                                    state.attackMove = 0;
                                }
                            }
                            else if (state.monkeyForm == 1 && state.crouching == 0
                                    && (state.moveState == 0 || state.moveState == 2 || state.moveState == 5))
                            {
                                // DOWN crouches the standing form-1 player when moveState is 0, 2
                                // or 5; other states ignore it.
                                state.crouching = 1;
                            }
                        }
                        else
                        {
                            // RIGHT in moveState 1 only turns the player right and retargets the
                            // camera.
                            if (state.moveState == 1)
                            {
                                state.facing = 2;
                                updateCamera(2);
                            }
                            // On the ground (moveState 0 or 5) a RIGHT press starts walking right.
                            // A press that turns the player around sets keyHoldTicks to 1, while
                            // one in the direction already faced sets 3, which drawPlayer shows as
                            // running straight away.
                            if ((state.moveState == 0 || state.moveState == 5) && state.moveState != 4)
                            {
                                int dir = 2;
                                if (state.facing != dir)
                                {
                                    if (state.moveState != 3)
                                    {
                                        keyHoldTicks = 1;
                                        state.skidTicks = 0;
                                        state.walkFrame = 0;
                                        state.facing = (byte) dir;
                                        // The camera is retargeted for a rightward turn before the
                                        // walking state is set.
                                        updateCamera(2);
                                        state.facing = 2;
                                        state.moveState = 2;
                                        state.slopeMode = 2;
                                    }
                                }
                                else
                                {
                                    keyHoldTicks = 3;
                                    state.skidTicks = 0;
                                    state.walkFrame = 0;
                                    state.moveState = 2;
                                    state.slopeMode = 2;
                                    state.facing = 2;
                                }
                            }
                        }
                    }
                    else
                    {
                        // LEFT mirrors RIGHT with facing 1: in moveState 1 it only turns the
                        // player, and on the ground it starts walking, with keyHoldTicks 1 after a
                        // turn or 3 when already facing left.
                        if (state.moveState == 1)
                        {
                            state.facing = 1;
                            updateCamera(1);
                        }
                        if ((state.moveState == 0 || state.moveState == 5) && state.moveState != 4)
                        {
                            int dir = 1;
                            if (state.facing != dir)
                            {
                                if (state.moveState != 3)
                                {
                                    keyHoldTicks = 1;
                                    state.skidTicks = 0;
                                    state.walkFrame = 0;
                                    state.facing = (byte) dir;
                                    updateCamera(1);
                                    state.facing = 1;
                                    state.moveState = 2;
                                    state.slopeMode = 2;
                                }
                            }
                            else
                            {
                                keyHoldTicks = 3;
                                state.skidTicks = 0;
                                state.walkFrame = 0;
                                state.moveState = 2;
                                state.slopeMode = 2;
                                state.facing = 1;
                            }
                        }
                    }
                }
                else if (state.monkeyForm != 0 && (state.monkeyForm != 1 || state.crouching != 1))
                {
                    // UP makes the standing form-1 player jump when grounded (moveState 0, 2 or 5)
                    // and not flashing.
                    if (state.monkeyForm == 1 && state.crouching == 0
                            && (state.moveState == 0 || state.moveState == 2 || state.moveState == 5)
                            && state.flashTimer == 0)
                    {
                        // A jump from standstill with no skid gets jumpHeight 3; a jump while
                        // walking or skidding gets 4.
                        if (state.moveState == 0 && state.skidTicks == 0)
                        {
                            state.jumpHeight = 3;
                        }
                        else if (state.moveState == 2 || state.skidTicks > 0)
                        {
                            state.jumpHeight = 4;
                        }
                        state.moveState = 3;
                        state.walkFrame = 0;
                    }
                }
                else if (state.moveState == 4)
                {
                    // This case is reached only for form 0 or a crouching form-1 player; in
                    // moveState 4 UP just sets upPressed for the state logic.
                    state.upPressed = true;
                }
                else if (state.moveState == 0 || state.moveState == 2 || state.moveState == 5)
                {
                    // Otherwise UP on the ground stands the player up from a crouch.
                    state.crouching = 0;
                    state.walkFrame = 0;
                }
                // Runs after each key handled in this branch, so the collision size follows any
                // crouch change above, e.g. 15 by 15 right after crouching.
                updatePlayerSize();
            }
            // a dialog is shown: keys scroll the text
            else if (k != Canvas.UP && i != Canvas.KEY_NUM2)
            {
                // With a dialog up, LEFT, RIGHT, DOWN and their digit keys move forward through
                // the text; nothing moves once closing has begun.
                if ((k == Canvas.LEFT || i == Canvas.KEY_NUM4 || k == Canvas.RIGHT || i == Canvas.KEY_NUM6 || k == Canvas.DOWN || i == Canvas.KEY_NUM8) && dialogClosing == 0)
                {
                    // scrollPos first steps through the three-line windows of the page; at the
                    // last window the next press turns the page and resets scrolling, and a press
                    // on the last window of the last page starts the closing slide.
                    if (scrollPos < lastScrollPos)
                    {
                        scrollPos++;
                    }
                    else if (scrollPos >= lastScrollPos)
                    {
                        if (pageIndex < pageCount - 1)
                        {
                            pageIndex++;
                            lastScrollPos = 0;
                            scrollPos = 0;
                            // In level 1, reaching page 5 while the visitor is shown sets
                            // visitorLeaving.
                            if (level == 1 && state.visitorShown && pageIndex == 5)
                            {
                                state.visitorLeaving = 1;
                            }
                        }
                        else
                        {
                            dialogClosing = 1;
                        }
                    }
                }
            }
            else if (scrollPos > 0)
            {
                // UP and 2 move back one window within the current page; they never go back a
                // page.
                scrollPos--;
            }
        }
    }

    /**
     * Runs for every release, in any screen. It ends the key hold, turns walking (moveState 2)
     * into standing with a one-tick skid, and turns a held fire into a release event.
     */
    protected void keyReleased(int i)
    {
        keyHoldTicks = 0;
        if (state.moveState == 2)
        {
            state.moveState = 0;
            state.skidTicks = 1;
            state.walkFrame = 0;
        }
        if (state.fireHeld)
        {
            state.fireHeld = false;
            state.fireReleased = true;
        }
    }

    /**
     * Saves with mode 1, so best times are written as they are without being updated from the
     * current run, then drops the state and loop references and ends the MIDlet.
     */
    public void exitGame()
    {
        saveProgress(1);
        state = null;
        gameThread = null;
        midlet.destroyApp(true);
    }

    /**
     * Resets attack, boss-phase and dialog counters and sets up the boss for the current level. It
     * then reads the map resource at path: an 11-byte header, a 40-byte info block and the tile
     * grid row by row. Objects and monsters are built from grid codes, and startTime is set at the
     * end, so a level's timer runs from the end of loading. Read or parse failures are swallowed.
     */
    public void loadLevel(String path)
    {
        state.attackMove = 0;
        state.bossPhase = 0;
        state.attackTicks = 0;
        state.spitting = 0;
        state.trapState = 0;
        dialogOpening = 0;
        scrollPos = 0;
        dialogOpening = 0;
        state.fireReleased = false;
        // setupLevel runs before the map is read and sets the boss sprite, size, health and step
        // for level.
        setupLevel(level);
        mapHeader = new byte[11];
        mapInfo = new byte[40];
        int c = 0;
        int d = 0;
        try
        {
            InputStream is = getClass().getResourceAsStream(path);
            is.read(mapHeader);
            is.read(mapInfo);
            // Header byte 0 is the row count and byte 1 the column count; pixel sizes follow at 18
            // per tile.
            mapRows = mapHeader[0];
            mapCols = mapHeader[1];
            mapPixelWidth = mapCols * tileWidth;
            mapPixelHeight = mapRows * tileHeight;
            mapGrid = new byte[mapRows][mapCols];
            for (int i = 0; i < mapRows; i++)
            {
                int j = 0;
                int k = 0;
                // InputStream.read may return fewer bytes than asked for, so each row is read in a
                // loop until it is full or the stream reports its end with -1.
                do
                {
                    j = is.read(mapGrid[i], k, mapGrid[i].length - k);
                    k += j;
                }
                while (j != -1 && k < mapGrid[i].length);
            }
            is.close();
            for (int i = 0; i < 4; i++)
            {
                for (int j = 0; j < 2; j++)
                {
                    // Header bytes 3 to 10 hold the four crown spots as column,row pairs; byte 2
                    // is not read here.
                    crownSpots[i][j] = mapHeader[i * 2 + j + 3];
                }
            }
            for (int i = 0; i < 20; i++)
            {
                for (int j = 0; j < 2; j++)
                {
                    objectPositions[i][j] = mapInfo[i * 2 + j];
                }
            }
            mapHeader = null;
            mapInfo = null;
            // The arena starts one tile left of pair 19's column and ends one tile below its row,
            // e.g. pair (40, 9) gives arenaLeft 702 and arenaBottom 180.
            arenaLeft = (objectPositions[19][0] - 1) * tileWidth;
            arenaBottom = (objectPositions[19][1] + 1) * tileHeight;
            // The boss starts at the pixel corner of the cell in pair 17.
            state.bossX = objectPositions[17][0] * tileWidth;
            state.bossY = objectPositions[17][1] * tileHeight;
            state.tileObjectCount = 0;
            state.monsterCount = 0;
            // First pass: counts tile objects (codes 16 to 23, 30 and 31) and monsters (codes 24
            // to 29) in row-major order.
            for (int i = 0; i < mapRows; i++)
            {
                for (int j = 0; j < mapCols; j++)
                {
                    if (mapGrid[i][j] >= 16 && mapGrid[i][j] <= 23
                            || mapGrid[i][j] == 30
                            || mapGrid[i][j] == 31)
                    {
                        state.tileObjectCount++;
                    }
                    else
                    {
                        if (mapGrid[i][j] >= 24 && mapGrid[i][j] <= 29)
                        {
                            state.monsterCount++;
                        }
                    }
                }
            }
            // The tables are reset after counting and before filling.
            state.resetTables();
            state.resetTileObjects();
            c = 0;
            d = 0;
            for (int i = 0; i < mapRows; i++)
            {
                for (int j = 0; j < mapCols; j++)
                {
                    if (mapGrid[i][j] >= 16 && mapGrid[i][j] <= 23
                            || mapGrid[i][j] == 30
                            || mapGrid[i][j] == 31
                            || mapGrid[i][j] == 32)
                    {
                        // Tile object columns: 0 code, 1 active flag, 2 and 3 grid row and column,
                        // 4 and 5 pixel y and x, 6 and 7 counters that start at 0, and 8 the
                        // number drawn above codes 22 and 23. For example, code 23 at row 3,
                        // column 7 gets y 54, x 126 and number 20.
                        state.tileObjects[d][0] = mapGrid[i][j];
                        state.tileObjects[d][1] = 1;
                        state.tileObjects[d][2] = i;
                        state.tileObjects[d][3] = j;
                        state.tileObjects[d][4] = i * tileHeight;
                        state.tileObjects[d][5] = j * tileWidth;
                        state.tileObjects[d][6] = 0;
                        state.tileObjects[d][7] = 0;
                        if (mapGrid[i][j] == 22)
                        {
                            state.tileObjects[d][8] = 1;
                        }
                        else
                        {
                            if (mapGrid[i][j] == 23)
                            {
                                state.tileObjects[d][8] = 20;
                            }
                        }
                        // Codes 18 and 31 leave the grid as 99; drawTileObjects draws them from
                        // their stored pixel position instead of the cell.
                        if (mapGrid[i][j] == 18 || mapGrid[i][j] == 31)
                        {
                            mapGrid[i][j] = 99;
                        }
                        d++;
                        continue;
                    }
                    if (mapGrid[i][j] >= 24 && mapGrid[i][j] <= 29)
                    {
                        // Monster columns: 0 alive flag, 1 and 2 pixel y and x, 7 and 8 grid cell,
                        // 10 code, 11 set to 1, and 5 and 6 a number and its rise counter, both
                        // starting at 0. The rest depend on the code.
                        state.monsters[c][0] = 1;
                        state.monsters[c][1] = i * tileHeight;
                        state.monsters[c][2] = j * tileWidth;
                        state.monsters[c][5] = 0;
                        state.monsters[c][6] = 0;
                        state.monsters[c][7] = i;
                        state.monsters[c][8] = j;
                        state.monsters[c][10] = mapGrid[i][j];
                        state.monsters[c][11] = 1;
                        // Each even and odd code pair shares its stats and differs only in columns
                        // 3 and 14 (0 for even, 1 for odd), which drawMonsters uses to pick the
                        // facing cell. Columns 4 and 15 get 10, 20 or 30 and column 9 gets 4, 6 or
                        // 8; column 13 sets the draw height, e.g. 27 for code 26 draws the sprite
                        // 27-18 = 9 pixels above its y.
                        if (mapGrid[i][j] == 24)
                        {
                            state.monsters[c][3] = 0;
                            state.monsters[c][4] = 10;
                            state.monsters[c][9] = 4;
                            state.monsters[c][12] = 25;
                            state.monsters[c][13] = 25;
                            state.monsters[c][14] = 0;
                            state.monsters[c][15] = 10;
                        }
                        else if (mapGrid[i][j] == 25)
                        {
                            state.monsters[c][3] = 1;
                            state.monsters[c][4] = 10;
                            state.monsters[c][9] = 4;
                            state.monsters[c][12] = 25;
                            state.monsters[c][13] = 25;
                            state.monsters[c][14] = 1;
                            state.monsters[c][15] = 10;
                        }
                        else if (mapGrid[i][j] == 26)
                        {
                            state.monsters[c][3] = 0;
                            state.monsters[c][4] = 20;
                            state.monsters[c][9] = 6;
                            state.monsters[c][12] = 13;
                            state.monsters[c][13] = 27;
                            state.monsters[c][14] = 0;
                            state.monsters[c][15] = 20;
                        }
                        else if (mapGrid[i][j] == 27)
                        {
                            state.monsters[c][3] = 1;
                            state.monsters[c][4] = 20;
                            state.monsters[c][9] = 6;
                            state.monsters[c][12] = 13;
                            state.monsters[c][13] = 27;
                            state.monsters[c][14] = 1;
                            state.monsters[c][15] = 20;
                        }
                        else if (mapGrid[i][j] == 28)
                        {
                            state.monsters[c][3] = 0;
                            state.monsters[c][4] = 30;
                            state.monsters[c][9] = 8;
                            state.monsters[c][12] = 16;
                            state.monsters[c][13] = 28;
                            state.monsters[c][14] = 0;
                            state.monsters[c][15] = 30;
                        }
                        else if (mapGrid[i][j] == 29)
                        {
                            state.monsters[c][3] = 1;
                            state.monsters[c][4] = 30;
                            state.monsters[c][9] = 8;
                            state.monsters[c][12] = 16;
                            state.monsters[c][13] = 28;
                            state.monsters[c][14] = 1;
                            state.monsters[c][15] = 30;
                        }
                        c++;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        // startTime marks the start of the level timer, and the paused key handler rebases it from
        // elapsedSeconds.
        state.startTime = System.currentTimeMillis();
    }

    /**
     * Splits s at each newline into lines, clearing 60 slots first, and sets textLineCount to the
     * newline count plus one; e.g. "ab\ncd" gives "ab", "cd" and a count of 2. lines must have 60
     * or more slots and s at most 59 newlines, and a trailing newline counts as one more, empty,
     * line.
     */
    public void splitLines(String s, String lines[])
    {
        for (int j = 0; j < 60; j++)
        {
            lines[j] = "";
        }

        int count = 0;
        int lineCount = 1;
        for (int i = 0, l = s.length(); i < l; i++)
        {
            if (s.charAt(i) != '\n')
            {
                // Characters are appended one by one, so each line is rebuilt as a new String per
                // character.
                lines[count] = lines[count] + s.charAt(i);
            }
            else
            {
                count++;
            }
        }
        textLineCount = count + lineCount;
    }

    /**
     * Reads the progress record at start-up. An empty result leaves the marker "null" so that the
     * first save adds a record; otherwise parseProgress fills the times and picks the next level.
     */
    void loadSaveData()
    {
        saveData = readRecord(9);
        if (saveData == null || saveData.equals(""))
        {
            saveData = "null";
        }
        else
        {
            parseProgress(saveData);
        }
    }

    /**
     * Same read as loadSaveData, but parseTimes updates only the times and leaves level untouched;
     * the list screens and saveProgress use it.
     */
    void loadRecords()
    {
        saveData = readRecord(9);
        if (saveData == null || saveData.equals(""))
        {
            saveData = "null";
        }
        else
        {
            parseTimes(saveData);
        }
    }

    /**
     * Mode 0 first records the current run as the best time when the level is done, either when no
     * time exists yet or when the run is equal or faster; e.g. stored 95 and a run of 80 store 80.
     * Every mode then writes the record and reads it back.
     */
    void saveProgress(int mode)
    {
        if (mode == 0)
        {
            if (levelTimes[level - 1] == 0 && levelDone)
            {
                levelTimes[level - 1] = state.elapsedSeconds;
            }
            else
            {
                if (state.elapsedSeconds <= levelTimes[level - 1] && levelDone)
                {
                    levelTimes[level - 1] = state.elapsedSeconds;
                }
            }
        }
        // record layout: the level times, then level, health and magic, each followed by '/'
        String data = "";
        // Record layout: the eight level times, then level, state.pitCount and state.crownWorn,
        // each followed by '/', e.g. "95/80/0/0/0/0/0/0/3/5/1/".
        for (int i = 0; i < levelMax; i++)
        {
            data = data + String.valueOf(levelTimes[i]) + "/";
        }

        data = data + String.valueOf(level) + "/";
        data = data + String.valueOf(state.pitCount) + "/";
        data = data + String.valueOf(state.crownWorn) + "/";
        // The "null" marker means no record exists yet, so a new one is added; otherwise the one
        // stored under id 9 is overwritten.
        if (saveData.equals("null"))
        {
            saveRecord(9, data);
        }
        else
        {
            writeRecord(9, data);
        }
        // Reading back refreshes saveData, so the next save overwrites instead of adding again.
        loadRecords();
    }


    /**
     * Parses the saved string field by field at each '/'. The first eight fields become levelTimes
     * and later fields are ignored; then level and unlockedLevels become the first level whose
     * time is 0. A non-numeric field throws NumberFormatException out of this method.
     */
    public void parseProgress(String s)
    {
        int len = s.length();
        int count = 0;
        String str = "";
        int strEnd = 0;
        int strEnd1 = 0;
        for (int i = 0; i < len; i++)
        {
            if (s.charAt(i) == '/')
            {
                // strEnd1 and strEnd hold the previous and current slash positions, so each field
                // lies between them; the first field starts at index 0, which is why it is cut
                // without the +1.
                if (strEnd == 0)
                {
                    strEnd = i;
                }
                else
                {
                    strEnd1 = strEnd;
                    strEnd = i;
                }
                if (count == 0)
                {
                    str = s.substring(strEnd1, strEnd);
                }
                else
                {
                    str = s.substring(strEnd1 + 1, strEnd);
                }
                if (count < 8)
                {
                    levelTimes[count] = Integer.parseInt(str);
                }
                count++;
            }
        }
        // the first level without a time is the next one to play
        for (int i = 0; i < 9; i++)
        {
            // The scan covers slots 0 to 8 and slot 8 is not filled by parsing, so with all eight
            // levels timed it stops at slot 8 and level becomes 9 before the clamp below; e.g.
            // times 95, 80 and then zeros give level 3.
            if (levelTimes[i] == 0)
            {
                level = (byte) (i + 1);
                unlockedLevels = level;
                break;
            }
        }
        if (level > 8)
        {
            // Caps level at 8 so it stays a valid index into levelNames and levelTimes.
            level = 8;
        }
    }

    /**
     * Same field parsing as parseProgress, filling only the first eight levelTimes without
     * touching level or unlockedLevels.
     */
    public void parseTimes(String s)
    {
        int len = s.length();
        int count = 0;
        String str = "";
        int strEnd = 0;
        int strEnd1 = 0;
        for (int i = 0; i < len; i++)
        {
            if (s.charAt(i) == '/')
            {
                if (strEnd == 0)
                {
                    strEnd = i;
                }
                else
                {
                    strEnd1 = strEnd;
                    strEnd = i;
                }
                if (count == 0)
                {
                    str = s.substring(strEnd1, strEnd);
                }
                else
                {
                    str = s.substring(strEnd1 + 1, strEnd);
                }
                if (count < 8)
                {
                    levelTimes[count] = Integer.parseInt(str);
                }
                count++;
            }
        }
    }

    /**
     * Draws the sky, the visible tiles, the tile objects and the marker for the next crown spot.
     * Tiles are culled against the camera and cut from their sheet with an 18 by 18 clip; objects
     * and markers come from the shared object sheets.
     */
    public void drawMap(Graphics g)
    {
        // sky gradient
        g.setClip(0, 0, viewWidth, viewHeight);
        // Nine horizontal bands covering 208 rows form the sky, lightest between y 35 and 80.
        g.setColor(0x65d4ff);
        g.fillRect(0, 0, viewWidth, 10);
        g.setColor(0x6edbff);
        g.fillRect(0, 10, viewWidth, 10);
        g.setColor(0x7ee0ff);
        g.fillRect(0, 20, viewWidth, 15);
        g.setColor(0x92e3ff);
        g.fillRect(0, 35, viewWidth, 45);
        g.setColor(0x7ee0ff);
        g.fillRect(0, 80, viewWidth, 50);
        g.setColor(0x6edbff);
        g.fillRect(0, 130, viewWidth, 45);
        g.setColor(0x65d4ff);
        g.fillRect(0, 175, viewWidth, 15);
        g.setColor(0x58caff);
        g.fillRect(0, 190, viewWidth, 10);
        g.setColor(0x3fb0ff);
        g.fillRect(0, 200, viewWidth, 8);
        if (tilesetB == null)
        {
            // When the tile sheets were released, collection is requested and the thread pauses 10
            // ms before the sheets load again.
            System.gc();
            sleep(10);
            loadTiles();
        }
        for (int i = 0; i < mapRows; i++)
        {
            for (int j = 0; j < mapCols; j++)
            {
                // A tile is drawn when it overlaps the view horizontally and lies within 10 pixels
                // of it vertically.
                if ((j + 1) * tileWidth >= cameraOffsetX
                        && j * tileWidth <= cameraOffsetX + viewWidth
                        && (i + 1) * tileHeight >= cameraOffsetY - 10
                        && i * tileHeight <= cameraOffsetY + viewHeight + 10)
                {
                    int tx = j * tileWidth - cameraOffsetX;
                    int ty = i * tileHeight - cameraOffsetY;
                    if (mapGrid[i][j] == 1)
                    {
                        // Codes 1 to 9 come from tilesetA in three 18-pixel columns chosen by
                        // (code-1)/3, with the cell starting at sheet y 9, 0 or 13 for the first,
                        // second and third code of each column.
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetA, tx, ty - 9, 20);
                    }
                    else if (mapGrid[i][j] == 2)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetA, tx, ty, 20);
                    }
                    else if (mapGrid[i][j] == 3)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetA, tx, ty - 13, 20);
                    }
                    else if (mapGrid[i][j] == 4)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetA, tx - 18, ty - 9, 20);
                    }
                    else if (mapGrid[i][j] == 5)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetA, tx - 18, ty, 20);
                    }
                    else if (mapGrid[i][j] == 6)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetA, tx - 18, ty - 13, 20);
                    }
                    else if (mapGrid[i][j] == 7)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetA, tx - 36, ty - 9, 20);
                    }
                    else if (mapGrid[i][j] == 8)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetA, tx - 36, ty, 20);
                    }
                    else if (mapGrid[i][j] == 9)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetA, tx - 36, ty - 13, 20);
                    }
                    else if (mapGrid[i][j] == 10)
                    {
                        // Codes 10 to 15 come from tilesetB, three per 18-pixel column at sheet y
                        // 0, 18 and 36.
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetB, tx, ty, 20);
                    }
                    else if (mapGrid[i][j] == 11)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetB, tx, ty - 18, 20);
                    }
                    else if (mapGrid[i][j] == 12)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetB, tx, ty - 36, 20);
                    }
                    else if (mapGrid[i][j] == 13)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetB, tx - 18, ty, 20);
                    }
                    else if (mapGrid[i][j] == 14)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetB, tx - 18, ty - 18, 20);
                    }
                    else if (mapGrid[i][j] == 15)
                    {
                        g.setClip(tx, ty, 18, 18);
                        g.drawImage(tilesetB, tx - 18, ty - 36, 20);
                    }
                    else if (mapGrid[i][j] == 19)
                    {
                        // Code 19 shows a 7-pixel-high strip from enemySprite at the top of its
                        // cell.
                        g.setClip(tx, ty, 18, 7);
                        g.drawImage(enemySprite, tx, ty - 79, 20);
                    }
                    else if (mapGrid[i][j] == 20)
                    {
                        // Code 20 is built from one 6-pixel-wide strip at sheet (25,60): full
                        // height in the left and right thirds, and in the middle third the strip's
                        // rows 0 to 11 shifted down 3 pixels plus its rows 15 to 17, leaving the
                        // top 3 middle pixels empty.
                        g.setClip(tx, ty, 6, 18);
                        g.drawImage(enemySprite, tx - 25, ty - 60, 20);
                        g.setClip(tx + 6, ty + 3, 6, 12);
                        g.drawImage(enemySprite, tx + 6 - 25, ty + 3 - 60, 20);
                        g.setClip(tx + 6, ty + 15, 6, 3);
                        g.drawImage(enemySprite, tx + 6 - 25, ty - 60, 20);
                        g.setClip(tx + 12, ty, 6, 18);
                        g.drawImage(enemySprite, tx + 12 - 25, ty - 60, 20);
                    }
                }
            }
        }
        for (int i = 0; i < state.tileObjectCount; i++)
        {
            int row = state.tileObjects[i][2];
            int col = state.tileObjects[i][3];
            // Tile objects get 30 extra pixels of slack below the view so that tall ones are not
            // cut early.
            if ((col + 1) * tileWidth >= cameraOffsetX
                    && col * tileWidth <= cameraOffsetX + viewWidth
                    && (row + 1) * tileHeight >= cameraOffsetY
                    && row * tileHeight <= cameraOffsetY + viewHeight + 30)
            {
                int sx = col * tileWidth - cameraOffsetX;
                int sy = row * tileHeight - cameraOffsetY;
                if (state.tileObjects[i][0] == 16)
                {
                    // Code 16 is drawn only while its active flag is 1.
                    if (state.tileObjects[i][1] == 1)
                    {
                        g.setClip(sx, sy, 18, 18);
                        g.drawImage(itemImage, sx - 18, sy, 20);
                    }
                }
                else if (state.tileObjects[i][0] == 17)
                {
                    // Code 17 draws a 14 by 10 base; once doorOpened is set it adds a piece chosen
                    // by counter 7, 0 or 1.
                    if (state.tileObjects[i][7] == 0)
                    {
                        g.setClip(sx + 3, sy + 8, 14, 10);
                        g.drawImage(enemySprite, sx + 3 - 30, sy + 8 - 39, 20);
                        if (state.doorOpened)
                        {
                            g.setClip(sx + 8, sy + 3, 4, 8);
                            g.drawImage(enemySprite, sx + 8 - 27, sy + 3 - 52, 20);
                        }
                    }
                    else if (state.tileObjects[i][7] == 1)
                    {
                        g.setClip(sx + 3, sy + 8, 14, 10);
                        g.drawImage(enemySprite, sx + 3 - 30, sy + 8 - 39, 20);
                        if (state.doorOpened)
                        {
                            g.setClip(sx + 12, sy + 6, 7, 7);
                            g.drawImage(enemySprite, sx + 12 - 31, sy + 6 - 49, 20);
                        }
                    }
                }
                else if (state.tileObjects[i][0] == 21
                        || state.tileObjects[i][0] == 30)
                {
                    // Codes 21 and 30 are drawn only while counter 7 is 1 or 2.
                    if (state.tileObjects[i][7] == 1
                            || state.tileObjects[i][7] == 2)
                    {
                        g.setClip(sx, sy, 12, 18);
                        g.drawImage(enemySprite, sx - 32, sy - 57, 20);
                    }
                }
                else if (state.tileObjects[i][0] == 22)
                {
                    if (state.tileObjects[i][1] == 1)
                    {
                        g.setClip(sx, sy + 9, 9, 9);
                        g.drawImage(enemySprite, sx - 32, sy + 9, 20);
                    }
                }
                else if (state.tileObjects[i][0] == 23)
                {
                    if (state.tileObjects[i][1] == 1)
                    {
                        g.setClip(sx, sy + 7, 11, 11);
                        g.drawImage(enemySprite, sx - 32, sy - 2, 20);
                    }
                }
                else if (state.tileObjects[i][0] == 32)
                {
                    g.setColor(0xffffff);
                    // Code 32 draws white rain streaks in its cell.
                    drawRain(g, sx, sy);
                }
                if ((state.tileObjects[i][0] == 22
                        || state.tileObjects[i][0] == 23)
                        && state.tileObjects[i][6] > 0)
                {
                    // While counter 6 is positive, codes 22 and 23 show their number above the
                    // object, rising 3 pixels per step of counter 7. A glyph from digitImage x 50
                    // comes first, followed by the digits at +5 and +10, e.g. "2" and "0" for 20.
                    g.setClip(state.tileObjects[i][5] - cameraOffsetX, state.tileObjects[i][4] - 3 - state.tileObjects[i][7] * 3 - cameraOffsetY, 7, 7);
                    g.drawImage(digitImage, state.tileObjects[i][5] - 50 - cameraOffsetX, state.tileObjects[i][4] - 3 - state.tileObjects[i][7] * 3 - cameraOffsetY, 20);

                    String num = String.valueOf(state.tileObjects[i][8]);
                    for (int j = 0; j < num.length(); j++)
                    {
                        String n = num.substring(j, j + 1);
                        // Each digit glyph is 5 pixels wide at x digit*5 in digitImage. The inner
                        // loop finds the glyph equal to the digit and shifts the sheet left by
                        // that many glyph widths under a 5-pixel clip.
                        for (int m = 0; m <= 9; m++)
                        {
                            if (m == Integer.parseInt(n))
                            {
                                g.setClip(state.tileObjects[i][5] + 5 + j * 5 - cameraOffsetX, state.tileObjects[i][4] - 3 - state.tileObjects[i][7] * 3 - cameraOffsetY, 5, 7);
                                g.drawImage(digitImage, state.tileObjects[i][5] + 5 + j * 5 - m * 5 - cameraOffsetX, state.tileObjects[i][4] - 3 - state.tileObjects[i][7] * 3 - cameraOffsetY, 20);
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < 4; i++)
        {
            // Only the spot selected by state.nextCrown (1-based) is marked, and only while no
            // crown is worn.
            if (state.nextCrown - 1 == i && state.crownWorn == 0)
            {
                int spotX = crownSpots[i][0] * tileWidth;
                int spotY = crownSpots[i][1] * tileHeight;
                // The marker shows when the spot lies from 20 pixels left of the view to 150
                // pixels right of its left edge; spots with a zero coordinate are skipped.
                if (spotX >= cameraOffsetX - 20
                        && spotX < cameraOffsetX + 150
                        && spotX > 0 && spotY > 0)
                {
                    g.setClip(spotX - cameraOffsetX, spotY + 6 - cameraOffsetY, 9, 12);
                    g.drawImage(markerImage, spotX - cameraOffsetX, spotY + 6 - cameraOffsetY, 20);
                }
            }
        }
    }


    /**
     * Draws ten random vertical streaks inside an 18 by 50 area at (start, top): x offset 0 to 17,
     * start 0 to 35 pixels down and length 0 to 29. The caller sets the colour.
     */
    public void drawRain(Graphics g, int start, int top)
    {
        g.setClip(start, top, 18, 50);
        for (int i = 0; i < 10; i++)
        {
            int dx = Math.abs(random.nextInt()) % 18;
            int dy = Math.abs(random.nextInt()) % 36;
            g.drawLine(start + dx, top + dy, start + dx, top + dy + Math.abs(random.nextInt()) % 30);
        }
    }


    public void drawVisitor(Graphics g)
    {
        if (level == 1)
        {
            // In level 1 the visitor moves in from the right, 5 pixels left and 3 down per step;
            // at step 10 it sits at (126, 30) and jitters 1 pixel with animTick parity.
            int x = viewWidth - state.visitorStep * 5;
            int y = state.visitorStep * 3;
            if (state.visitorStep == 10)
            {
                x += animTick % 2;
                y += animTick % 2;
            }
            g.setClip(x, y, 22, 23);
            g.drawImage(ballSprite, x, y, 20);
        }
    }


    /**
     * Draws the player by form, crouch, life state, move state, attack and facing (1 left, 2
     * right), each case clipping one cell from a player sheet. The crown marker is drawn on top
     * when crownWorn is 1, at offsets tuned per frame. Positions are world coordinates minus the
     * camera, measured up from the player's feet at playerY.
     */
    public void drawPlayer(Graphics g)
    {
        int spriteHeight = 0;
        // spriteHeight is 15 for form 0 or a crouching form-1 player and 22 for a standing form-1
        // player, matching updatePlayerSize; any other form leaves 0.
        if (state.monkeyForm != 0 && (state.monkeyForm != 1 || state.crouching != 1))
        {
            if (state.monkeyForm == 1 && state.crouching == 0)
            {
                spriteHeight = 22;
            }
        }
        else
        {
            spriteHeight = 15;
        }
        // Sheets released after a level are reloaded here on first draw, after a 10 ms pause.
        if (playerSprite == null)
        {
            sleep(10);
            loadPlayerSprites();
        }
        // Living states other than 3 draw here; state 3 draws here too except for a standing
        // form-1 player, which has its own branch at the end.
        if (state.lifeState > 0 && state.lifeState != 3
                || state.lifeState == 3 && (state.monkeyForm != 1 || state.crouching != 0))
        {
            if (state.monkeyForm == 0)
            {
                // Form 0 is drawn only in level 1, where its small sheet is available.
                if (level == 1)
                {
                    if (playerSmall == null)
                    {
                        try
                        {
                            playerSmall = Image.createImage("/k");
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 15, 15);
                    if (state.facing == 2)
                    {
                        // Small frames are 15 pixels wide. Facing right uses cell walkFrame and
                        // facing left uses cell 3 minus walkFrame, so the left-facing frames sit
                        // in reverse order, e.g. walkFrame 1 facing left shows the cell at x 30.
                        g.drawImage(playerSmall, state.playerX - cameraOffsetX - state.walkFrame * 15, state.playerY - cameraOffsetY - spriteHeight, 20);
                    }
                    else if (state.facing == 1)
                    {
                        g.drawImage(playerSmall, state.playerX - cameraOffsetX - (3 - state.walkFrame) * 15, state.playerY - cameraOffsetY - spriteHeight, 20);
                    }
                }
            }
            else if (state.monkeyForm == 1 && state.crouching == 0)
            {
                // Running frames are used in moveState 2 once keyHoldTicks reaches 3. Left-facing
                // frames come from the sheet row starting at y 22 and right-facing ones from row
                // 0, in four cells of differing widths.
                if (state.moveState == 2 && keyHoldTicks >= 3)
                {
                    if (state.facing == 1)
                    {
                        if (state.walkFrame == 0)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 16, 22);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight - 44 + 22, 20);
                        }
                        else if (state.walkFrame == 1)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 24, 19);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 16, state.playerY - cameraOffsetY - spriteHeight - 44 + 22, 20);
                        }
                        else if (state.walkFrame == 2)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 15, 21);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 40, state.playerY - cameraOffsetY - spriteHeight - 44 + 22, 20);
                        }
                        else if (state.walkFrame == 3)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 23, 18);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 55, state.playerY - cameraOffsetY - spriteHeight - 44 + 22, 20);
                        }
                        if (state.crownWorn == 1)
                        {
                            // The crown sits at one of two positions that alternate with even and
                            // odd walk frames.
                            if (state.walkFrame % 2 == 0)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 2, state.playerY - cameraOffsetY - spriteHeight - 7, 13, 9);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX + 2 - 9, state.playerY - cameraOffsetY - spriteHeight - 7 - 12, 20);
                            }
                            else
                            {
                                g.setClip(state.playerX - cameraOffsetX + 5, state.playerY - cameraOffsetY - spriteHeight - 5, 13, 9);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX + 5 - 22, state.playerY - cameraOffsetY - spriteHeight - 5 - 12, 20);
                            }
                        }
                    }
                    else if (state.facing == 2)
                    {
                        if (state.walkFrame == 0)
                        {
                            g.setClip(state.playerX - cameraOffsetX + 8, state.playerY - cameraOffsetY - spriteHeight, 16, 22);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX + 8, state.playerY - cameraOffsetY - spriteHeight - 22 + 22, 20);
                        }
                        else if (state.walkFrame == 1)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 23, 19);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 16, state.playerY - cameraOffsetY - spriteHeight - 22 + 22, 20);
                        }
                        else if (state.walkFrame == 2)
                        {
                            g.setClip(state.playerX - cameraOffsetX + 9, state.playerY - cameraOffsetY - spriteHeight, 15, 21);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX + 9 - 39, state.playerY - cameraOffsetY - spriteHeight - 22 + 22, 20);
                        }
                        else if (state.walkFrame == 3)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 24, 19);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 54, state.playerY - cameraOffsetY - spriteHeight - 22 + 22, 20);
                        }
                        if (state.crownWorn == 1)
                        {
                            if (state.walkFrame % 2 == 0)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 9, state.playerY - cameraOffsetY - spriteHeight + 2 - 9, 13, 9);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX + 9 - 9, state.playerY - cameraOffsetY - spriteHeight - 7, 20);
                            }
                            else if (state.walkFrame % 2 == 1)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 6, state.playerY - cameraOffsetY - spriteHeight + 2 - 7, 14, 7);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX + 6 - 22, state.playerY - cameraOffsetY - spriteHeight - 5, 20);
                            }
                        }
                    }
                }
                else if (state.moveState != 0 && state.moveState != 5
                        && (state.moveState != 2 || keyHoldTicks > 3))
                {
                    // This branch covers the other moving states, 1, 3 and 4, using the 19-pixel
                    // cells of the sheet row at y 82. Walking in moveState 2 with keyHoldTicks
                    // below 3 is left to the idle and skid case further down.
                    if (state.moveState == 1)
                    {
                        if (state.facing == 2)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 19, 22);
                            // moveState 1 cycles two cells: cells 0 and 1 facing right, cells 2
                            // and 3 facing left.
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - state.walkFrame % 2 * 19, state.playerY - cameraOffsetY - spriteHeight - 104 + 22, 20);
                            if (state.crownWorn == 1)
                            {
                                g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight - 4, 14, 7);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX - 22, state.playerY - cameraOffsetY - spriteHeight - 4, 20);
                            }
                        }
                        if (state.facing == 1)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 19, 22);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - (state.walkFrame % 2 + 2) * 19, state.playerY - cameraOffsetY - spriteHeight - 104 + 22, 20);
                            if (state.crownWorn == 1)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 6, state.playerY - cameraOffsetY - spriteHeight - 4, 14, 7);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX - 16, state.playerY - cameraOffsetY - spriteHeight - 16, 20);
                            }
                        }
                    }
                    else if (state.moveState == 3)
                    {
                        if (state.facing == 2)
                        {
                            // A jump shows a take-off frame on tick 0, a rising cell until
                            // jumpTicks reaches jumpHeight, then a falling cell: x 19 facing right
                            // or x 57 facing left.
                            if (state.jumpTicks < state.jumpHeight)
                            {
                                if (state.jumpTicks == 0)
                                {
                                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 16, 22);
                                    g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight - 22 + 22, 20);
                                    if (state.crownWorn == 1)
                                    {
                                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight - 7, 13, 9);
                                        g.drawImage(markerImage, state.playerX - cameraOffsetX - 9, state.playerY - cameraOffsetY - spriteHeight - 7, 20);
                                    }
                                }
                                else
                                {
                                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 19, 22);
                                    g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight - 104 + 22, 20);
                                    if (state.crownWorn == 1)
                                    {
                                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight - 4, 14, 7);
                                        g.drawImage(markerImage, state.playerX - cameraOffsetX - 22, state.playerY - cameraOffsetY - spriteHeight - 4, 20);
                                    }
                                }
                            }
                            else if (state.jumpTicks >= state.jumpHeight)
                            {
                                g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 19, 22);
                                g.drawImage(playerSprite, state.playerX - cameraOffsetX - 19, state.playerY - cameraOffsetY - spriteHeight - 104 + 22, 20);
                                if (state.crownWorn == 1)
                                {
                                    g.setClip(state.playerX - cameraOffsetX + 6, state.playerY - cameraOffsetY - spriteHeight - 9, 9, 12);
                                    g.drawImage(markerImage, state.playerX - cameraOffsetX + 6, state.playerY - cameraOffsetY - spriteHeight - 9, 20);
                                }
                            }
                        }
                        if (state.facing == 1)
                        {
                            if (state.jumpTicks < state.jumpHeight)
                            {
                                if (state.jumpTicks == 0)
                                {
                                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 16, 22);
                                    g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight - 43 + 22, 20);
                                    if (state.crownWorn == 1)
                                    {
                                        g.setClip(state.playerX - cameraOffsetX + 2, state.playerY - cameraOffsetY - spriteHeight - 7, 13, 9);
                                        g.drawImage(markerImage, state.playerX - cameraOffsetX - 7, state.playerY - cameraOffsetY - spriteHeight - 19, 20);
                                    }
                                }
                                else
                                {
                                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 19, 22);
                                    g.drawImage(playerSprite, state.playerX - cameraOffsetX - 38, state.playerY - cameraOffsetY - spriteHeight - 104 + 22, 20);
                                    if (state.crownWorn == 1)
                                    {
                                        g.setClip(state.playerX - cameraOffsetX + 6, state.playerY - cameraOffsetY - spriteHeight - 4, 14, 7);
                                        g.drawImage(markerImage, state.playerX - cameraOffsetX - 16, state.playerY - cameraOffsetY - spriteHeight - 16, 20);
                                    }
                                }
                            }
                            else if (state.jumpTicks >= state.jumpHeight)
                            {
                                g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 19, 22);
                                g.drawImage(playerSprite, state.playerX - cameraOffsetX - 57, state.playerY - cameraOffsetY - spriteHeight - 104 + 22, 20);
                                if (state.crownWorn == 1)
                                {
                                    g.setClip(state.playerX - cameraOffsetX + 4, state.playerY - cameraOffsetY - spriteHeight - 10, 9, 12);
                                    g.drawImage(markerImage, state.playerX - cameraOffsetX + 4, state.playerY - cameraOffsetY - spriteHeight - 22, 20);
                                }
                            }
                        }
                    }
                    else if (state.moveState == 4)
                    {
                        if (state.facing == 1)
                        {
                            // moveState 4 reuses the falling cells of the jump.
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 19, 22);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 57, state.playerY - cameraOffsetY - spriteHeight - 104 + 22, 20);
                            if (state.crownWorn == 1)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 4, state.playerY - cameraOffsetY - spriteHeight - 10, 9, 12);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX + 4, state.playerY - cameraOffsetY - spriteHeight - 22, 20);
                            }
                        }
                        else if (state.facing == 2)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 19, 22);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 19, state.playerY - cameraOffsetY - spriteHeight - 104 + 22, 20);
                            if (state.crownWorn == 1)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 6, state.playerY - cameraOffsetY - spriteHeight - 9, 9, 12);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX + 6, state.playerY - cameraOffsetY - spriteHeight - 9, 20);
                            }
                        }
                    }
                }
                else if (state.attackMove != 0 && state.attackMove != 5)
                {
                    // Attack moves 1 and 6 use playerSpriteB cells; moves 3 and 4 use playerSprite
                    // and draw the item image beside the player as well.
                    if (state.attackMove != 3 && state.attackMove != 4)
                    {
                        if (state.attackMove == 1 || state.attackMove == 6)
                        {
                            if (state.facing == 2)
                            {
                                if (state.attackTicks != 1 && state.attackTicks != 2)
                                {
                                    if (state.attackTicks == 2)
                                    {
                                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 21, 15, 21);
                                        g.drawImage(playerSpriteB, state.playerX - cameraOffsetX - 15, state.playerY - cameraOffsetY - 21, 20);
                                        if (state.crownWorn == 1)
                                        {
                                            g.setClip(state.playerX - cameraOffsetX + 5, state.playerY - cameraOffsetY - 29, 8, 10);
                                            g.drawImage(markerImage, state.playerX - cameraOffsetX - 43, state.playerY - cameraOffsetY - 29, 20);
                                        }
                                    }
                                    else if (state.attackTicks == 3)
                                    {
                                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 21, 19, 21);
                                        g.drawImage(playerSpriteB, state.playerX - cameraOffsetX - 15, state.playerY - cameraOffsetY - 21, 20);
                                        if (state.crownWorn == 1)
                                        {
                                            g.setClip(state.playerX - cameraOffsetX + 4, state.playerY - cameraOffsetY - 26, 13, 9);
                                            g.drawImage(markerImage, state.playerX - cameraOffsetX - 5, state.playerY - cameraOffsetY - 26, 20);
                                        }
                                    }
                                }
                                else
                                {
                                    // For moves 1 and 6, attack ticks 1 and 2 show this 15-pixel
                                    // cell; tick 3 shows a wider 19-pixel one.
                                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 21, 15, 21);
                                    g.drawImage(playerSpriteB, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 21, 20);
                                    if (state.crownWorn == 1)
                                    {
                                        g.setClip(state.playerX - cameraOffsetX + 5, state.playerY - cameraOffsetY - 31, 8, 11);
                                        g.drawImage(markerImage, state.playerX - cameraOffsetX - 51, state.playerY - cameraOffsetY - 31, 20);
                                    }
                                }
                            }
                            else if (state.facing == 1)
                            {
                                if (state.attackTicks != 1 && state.attackTicks != 2)
                                {
                                    if (state.attackTicks == 2)
                                    {
                                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 21, 15, 21);
                                        g.drawImage(playerSpriteB, state.playerX - cameraOffsetX - 49, state.playerY - cameraOffsetY - 21, 20);
                                        if (state.crownWorn == 1)
                                        {
                                            g.setClip(state.playerX - cameraOffsetX + 2, state.playerY - cameraOffsetY - 26, 8, 10);
                                            g.drawImage(markerImage, state.playerX - cameraOffsetX - 46, state.playerY - cameraOffsetY - 38, 20);
                                        }
                                    }
                                    else if (state.attackTicks == 3)
                                    {
                                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 21, 19, 21);
                                        g.drawImage(playerSpriteB, state.playerX - cameraOffsetX - 49, state.playerY - cameraOffsetY - 21, 20);
                                        if (state.crownWorn == 1)
                                        {
                                            g.setClip(state.playerX - cameraOffsetX + 2, state.playerY - cameraOffsetY - 25, 13, 9);
                                            g.drawImage(markerImage, state.playerX - cameraOffsetX - 7, state.playerY - cameraOffsetY - 37, 20);
                                        }
                                    }
                                }
                                else
                                {
                                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 21, 15, 21);
                                    g.drawImage(playerSpriteB, state.playerX - cameraOffsetX - 34, state.playerY - cameraOffsetY - 21, 20);
                                    if (state.crownWorn == 1)
                                    {
                                        g.setClip(state.playerX - cameraOffsetX + 3, state.playerY - cameraOffsetY - 31, 8, 11);
                                        g.drawImage(markerImage, state.playerX - cameraOffsetX - 53, state.playerY - cameraOffsetY - 43, 20);
                                    }
                                }
                            }
                        }
                    }
                    else if (state.facing == 2)
                    {
                        if (state.attackTicks == 1)
                        {
                            // For moves 3 and 4, tick 1 draws a wind-up with the item behind the
                            // player; ticks 2 to 4 draw the swing with a 9 by 22 item cell in
                            // front.
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 23, 19, 23);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 104 + 22, 20);
                            g.setClip(state.playerX - cameraOffsetX - 7, state.playerY - cameraOffsetY - 16, 9, 6);
                            g.drawImage(itemImage, state.playerX - cameraOffsetX - 7, state.playerY - cameraOffsetY - 38, 20);
                            if (state.crownWorn == 1)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 4, state.playerY - cameraOffsetY - 30, 8, 10);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX + 4 - 48, state.playerY - cameraOffsetY - 30, 20);
                            }
                        }
                        else if (state.attackTicks == 2 || state.attackTicks == 3 || state.attackTicks == 4)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 23, 19, 23);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 19, state.playerY - cameraOffsetY - 104 + 22, 20);
                            g.setClip(state.playerX - cameraOffsetX + 19, state.playerY - cameraOffsetY - 22, 9, 22);
                            g.drawImage(itemImage, state.playerX - cameraOffsetX + 19, state.playerY - cameraOffsetY - 22, 20);
                            if (state.crownWorn == 1)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 8, state.playerY - cameraOffsetY - 25, 9, 12);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX + 8, state.playerY - cameraOffsetY - 25, 20);
                            }
                        }
                    }
                    else if (state.facing == 1)
                    {
                        if (state.attackTicks == 1)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 23, 19, 23);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 38, state.playerY - cameraOffsetY - 104 + 22, 20);
                            g.setClip(state.playerX - cameraOffsetX + 17, state.playerY - cameraOffsetY - 15, 9, 6);
                            g.drawImage(itemImage, state.playerX - cameraOffsetX + 8, state.playerY - cameraOffsetY - 47, 20);
                            if (state.crownWorn == 1)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 5, state.playerY - cameraOffsetY - 30, 8, 10);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX + 5 - 48, state.playerY - cameraOffsetY - 42, 20);
                            }
                        }
                        else if (state.attackTicks == 2 || state.attackTicks == 3 || state.attackTicks == 4)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 23, 19, 23);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 57, state.playerY - cameraOffsetY - 104 + 22, 20);
                            g.setClip(state.playerX - cameraOffsetX - 9, state.playerY - cameraOffsetY - 22, 9, 22);
                            g.drawImage(itemImage, state.playerX - cameraOffsetX - 18, state.playerY - cameraOffsetY - 22, 20);
                            if (state.crownWorn == 1)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 2, state.playerY - cameraOffsetY - 25, 9, 12);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX + 2, state.playerY - cameraOffsetY - 37, 20);
                            }
                        }
                    }
                }
                else if (state.facing == 2)
                {
                    // Standing still with no skid shows the idle cell from playerSpriteB; with a
                    // skid under way the running cells are reused.
                    if (state.skidTicks == 0)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 16, 23);
                        g.drawImage(playerSpriteB, state.playerX - cameraOffsetX - 18, state.playerY - cameraOffsetY - spriteHeight - 21, 20);
                        if (state.crownWorn == 1)
                        {
                            g.setClip(state.playerX - cameraOffsetX + 1, state.playerY - cameraOffsetY - spriteHeight - 7, 13, 9);
                            g.drawImage(markerImage, state.playerX - cameraOffsetX + 1 - 9, state.playerY - cameraOffsetY - spriteHeight - 7, 20);
                        }
                    }
                    else if (state.skidTicks > 0)
                    {
                        if (state.walkFrame == 0)
                        {
                            g.setClip(state.playerX - cameraOffsetX + 8, state.playerY - cameraOffsetY - spriteHeight, 16, 22);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX + 8, state.playerY - cameraOffsetY - spriteHeight - 22 + 22, 20);
                        }
                        else if (state.walkFrame == 1)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 23, 19);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 16, state.playerY - cameraOffsetY - spriteHeight - 22 + 22, 20);
                        }
                        else if (state.walkFrame == 2)
                        {
                            g.setClip(state.playerX - cameraOffsetX + 9, state.playerY - cameraOffsetY - spriteHeight, 15, 21);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX + 9 - 39, state.playerY - cameraOffsetY - spriteHeight - 22 + 22, 20);
                        }
                        else if (state.walkFrame == 3)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 24, 19);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 54, state.playerY - cameraOffsetY - spriteHeight - 22 + 22, 20);
                        }
                        if (state.crownWorn == 1)
                        {
                            if (state.walkFrame % 2 == 0)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 9, state.playerY - cameraOffsetY - spriteHeight - 7, 13, 9);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight - 7, 20);
                            }
                            else if (state.walkFrame % 2 == 1)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 6, state.playerY - cameraOffsetY - spriteHeight - 5, 14, 7);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX - 16, state.playerY - cameraOffsetY - spriteHeight - 5, 20);
                            }
                        }
                    }
                }
                else if (state.facing == 1)
                {
                    if (state.skidTicks == 0)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 16, 23);
                        g.drawImage(playerSpriteB, state.playerX - cameraOffsetX - 34, state.playerY - cameraOffsetY - spriteHeight - 21, 20);
                        if (state.crownWorn == 1)
                        {
                            g.setClip(state.playerX - cameraOffsetX + 2, state.playerY - cameraOffsetY - spriteHeight - 7, 13, 9);
                            g.drawImage(markerImage, state.playerX - cameraOffsetX - 7, state.playerY - cameraOffsetY - spriteHeight - 19, 20);
                        }
                    }
                    else if (state.skidTicks > 0)
                    {
                        if (state.walkFrame == 0)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 16, 22);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight - 44 + 22, 20);
                        }
                        else if (state.walkFrame == 1)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 24, 19);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 16, state.playerY - cameraOffsetY - spriteHeight - 44 + 22, 20);
                        }
                        else if (state.walkFrame == 2)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 15, 21);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 40, state.playerY - cameraOffsetY - spriteHeight - 44 + 22, 20);
                        }
                        else if (state.walkFrame == 3)
                        {
                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 23, 18);
                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 55, state.playerY - cameraOffsetY - spriteHeight - 44 + 22, 20);
                        }
                        if (state.crownWorn == 1)
                        {
                            if (state.walkFrame % 2 == 0)
                            {
                                g.setClip(state.playerX - cameraOffsetX + 2, state.playerY - cameraOffsetY - spriteHeight - 7, 13, 9);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX - 7, state.playerY - cameraOffsetY - spriteHeight - 19, 20);
                            }
                            else
                            {
                                g.setClip(state.playerX - cameraOffsetX + 5, state.playerY - cameraOffsetY - spriteHeight - 5, 13, 9);
                                g.drawImage(markerImage, state.playerX - cameraOffsetX - 17, state.playerY - cameraOffsetY - spriteHeight - 17, 20);
                            }
                        }
                    }
                }
            }
            else if (state.monkeyForm == 1 && state.crouching == 1)
            {
                // A crouching player that moves, skids or holds a key past 3 ticks rolls through
                // 15-pixel cells of playerSpriteC, mirrored for facing left like the small sheet;
                // otherwise it shows the 20 by 16 crouch pose from the sheet row at y 59.
                if (state.moveState != 0 && state.moveState != 5 || state.skidTicks != 0 || keyHoldTicks > 3)
                {
                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 15, 15);
                    if (state.facing == 2)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 15, 15);
                        g.drawImage(playerSpriteC, state.playerX - cameraOffsetX - state.walkFrame * 15, state.playerY - cameraOffsetY - spriteHeight, 20);
                    }
                    else if (state.facing == 1)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 15, 15);
                        g.drawImage(playerSpriteC, state.playerX - cameraOffsetX - (3 - state.walkFrame) * 15, state.playerY - cameraOffsetY - spriteHeight, 20);
                    }
                }
                else
                {
                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 16, 20, 16);
                    if (state.facing == 2)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 16, 20, 16);
                        g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 81 + 22, 20);
                        if (state.crownWorn == 1)
                        {
                            g.setClip(state.playerX - cameraOffsetX + 5, state.playerY - cameraOffsetY - 24, 13, 9);
                            g.drawImage(markerImage, state.playerX - cameraOffsetX - 4, state.playerY - cameraOffsetY - 24, 20);
                        }
                    }
                    else if (state.facing == 1)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 16, 20, 16);
                        g.drawImage(playerSprite, state.playerX - cameraOffsetX - 40, state.playerY - cameraOffsetY - 81 + 22, 20);
                        if (state.crownWorn == 1)
                        {
                            g.setClip(state.playerX - cameraOffsetX + 2, state.playerY - cameraOffsetY - 24, 13, 9);
                            g.drawImage(markerImage, state.playerX - cameraOffsetX - 7, state.playerY - cameraOffsetY - 36, 20);
                        }
                    }
                }
            }
        }
        else if (state.lifeState == 0)
        {
            if (state.monkeyForm == 0)
            {
                // blinking while dying
                if (state.deathTicks % 2 == 1 && level == 1)
                {
                    // While dying, form 0 is shown only on odd deathTicks in level 1, so it
                    // blinks.
                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 15, 15);
                    if (state.facing == 2)
                    {
                        g.drawImage(playerSmall, state.playerX - cameraOffsetX - state.walkFrame * 15, state.playerY - cameraOffsetY - spriteHeight, 20);
                    }
                    else if (state.facing == 1)
                    {
                        g.drawImage(playerSmall, state.playerX - cameraOffsetX - (3 - state.walkFrame) * 15, state.playerY - cameraOffsetY - spriteHeight, 20);
                    }
                }
            }
            else if (state.monkeyForm == 1)
            {
                if (state.facing == 2)
                {
                    // Form 1 dies over three stages of two ticks each: ticks 1 and 2 a standing
                    // cell, 3 and 4 a crouch cell, 5 and 6 a 24 by 10 lying cell from
                    // playerSpriteD.
                    if (state.deathTicks == 1 || state.deathTicks == 2)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 22, 15, 21);
                        g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 22, 20);
                    }
                    else if (state.deathTicks == 3 || state.deathTicks == 4)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 17, 17, 17);
                        g.drawImage(playerSprite, state.playerX - cameraOffsetX - 20, state.playerY - cameraOffsetY - 81 + 22, 20);
                    }
                    else if (state.deathTicks == 5 || state.deathTicks == 6)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 10, 24, 10);
                        g.drawImage(playerSpriteD, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 10, 20);
                    }
                }
                else if (state.facing == 1)
                {
                    if (state.deathTicks == 1 || state.deathTicks == 2)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 22, 15, 21);
                        g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 22 - 22, 20);
                    }
                    else if (state.deathTicks == 3 || state.deathTicks == 4)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 17, 17, 17);
                        g.drawImage(playerSprite, state.playerX - cameraOffsetX - 61, state.playerY - cameraOffsetY - 17 - 41, 20);
                    }
                    else if (state.deathTicks == 5 || state.deathTicks == 6)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 10, 24, 10);
                        g.drawImage(playerSpriteD, state.playerX - cameraOffsetX - 24, state.playerY - cameraOffsetY - 10, 20);
                    }
                }
            }
        }
        else if (state.lifeState == 3
                && state.monkeyForm == 1
                && state.crouching == 0)
        {
            if (state.facing == 2)
            {
                // Life state 3 for a standing form-1 player shows a single 15 by 21 cell, from row
                // 0 facing right or row 22 facing left.
                g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 15, 21);
                g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 20);
            }
            else if (state.facing == 1)
            {
                g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight, 15, 21);
                g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - spriteHeight - 22, 20);
            }
        }
    }

    /**
     * Draws the frames that replace the normal player sprite while state.flashTimer is positive,
     * chosen by flashTimer, facing and, at flashTimer 9, flashFrame.
     */
    public void drawFlash(Graphics g)
    {

        if (state.lifeState > 0)
        {
            // flashTimer 1 shows an 18 by 26 cell from playerSpriteB, x 0 facing right or x 50
            // facing left, with the crown beside it.
            if (state.flashTimer == 1)
            {
                if (state.facing == 2)
                {
                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 26, 18, 26);
                    g.drawImage(playerSpriteB, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 26 - 21, 20);
                    if (state.crownWorn == 1)
                    {
                        g.setClip(state.playerX - cameraOffsetX - 9, state.playerY - cameraOffsetY - 22, 12, 8);
                        g.drawImage(markerImage, state.playerX - cameraOffsetX - 45, state.playerY - cameraOffsetY - 22, 20);
                    }
                }
                else
                {
                    if (state.facing == 1)
                    {
                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 26, 18, 26);
                        g.drawImage(playerSpriteB, state.playerX - cameraOffsetX - 50, state.playerY - cameraOffsetY - 26 - 21, 20);
                        if (state.crownWorn == 1)
                        {
                            g.setClip(state.playerX - cameraOffsetX + 15, state.playerY - cameraOffsetY - 22, 12, 8);
                            g.drawImage(markerImage, state.playerX - cameraOffsetX - 21, state.playerY - cameraOffsetY - 34, 20);
                        }
                    }
                }
            }
            else
            {
                if (state.flashTimer == 2)
                {
                    if (state.facing == 2)
                    {
                    }
                    else
                    {
                        if (state.facing == 1)
                        {
                        }
                    }
                }
                else
                {
                    // flashTimer 9 steps through flashFrame: frames 1 and 2 are 15 by 15 cells, 3
                    // and 4 the 20 by 16 crouch cell, and 5 and 6 a 16 by 23 cell from
                    // playerSpriteB.
                    if (state.flashTimer == 9)
                    {
                        if (state.facing == 2)
                        {
                            if (state.flashFrame == 1)
                            {
                                g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 15, 15, 15);
                                g.drawImage(playerSprite, state.playerX - cameraOffsetX - 83, state.playerY - cameraOffsetY - 81 - 1, 20);
                            }
                            else
                            {
                                if (state.flashFrame == 2)
                                {
                                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 15, 15, 15);
                                    g.drawImage(playerSprite, state.playerX - cameraOffsetX - 83, state.playerY - cameraOffsetY - 66 - 1, 20);
                                }
                                else
                                {
                                    if (state.flashFrame == 3
                                            || state.flashFrame == 4)
                                    {
                                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 15, 20, 16);
                                        g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 15 - 42 - 1, 20);
                                    }
                                    else
                                    {
                                        if (state.flashFrame == 5
                                                || state.flashFrame == 6)
                                        {
                                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 23, 16, 23);
                                            g.drawImage(playerSpriteB, state.playerX - cameraOffsetX - 18, state.playerY - cameraOffsetY - 23 - 22, 20);
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (state.facing == 1)
                            {
                                if (state.flashFrame == 1)
                                {
                                    g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 15, 15, 15);
                                    g.drawImage(playerSprite, state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 81 - 94, 20);
                                }
                                else
                                {
                                    if (state.flashFrame == 2)
                                    {
                                        g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 15, 15, 15);
                                        g.drawImage(playerSprite, state.playerX - cameraOffsetX - 15, state.playerY - cameraOffsetY - 81 - 94, 20);
                                    }
                                    else
                                    {
                                        if (state.flashFrame == 3
                                                || state.flashFrame == 4)
                                        {
                                            g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 15, 20, 16);
                                            g.drawImage(playerSprite, state.playerX - cameraOffsetX - 39, state.playerY - cameraOffsetY - 15 - 42 - 1, 20);
                                        }
                                        else
                                        {
                                            if (state.flashFrame == 5
                                                    || state.flashFrame == 6)
                                            {
                                                g.setClip(state.playerX - cameraOffsetX, state.playerY - cameraOffsetY - 23, 16, 23);
                                                g.drawImage(playerSpriteB, state.playerX - cameraOffsetX - 34, state.playerY - cameraOffsetY - 23 - 22, 20);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Draws active monster shots (column 0 positive) at their pixel position in columns 2 and 3.
     * The look comes from the owning monster, whose table index is in column 1: codes 26 and 27
     * use a 9 by 8 cell of enemySprite, codes 28 and 29 a 9 by 9 cell of itemImage, and others
     * draw nothing.
     */
    void drawMonsterShots(Graphics g)
    {
        for (int i = 0; i < state.monsterShotLimit; i++)
        {
            if (state.monsterShots[i][0] > 0)
            {
                int owner = state.monsterShots[i][1];
                int shotX = state.monsterShots[i][2] - cameraOffsetX;
                int shotY = state.monsterShots[i][3] - cameraOffsetY;
                if (state.monsters[owner][10] != 28
                        && state.monsters[owner][10] != 29)
                {
                    if (state.monsters[owner][10] == 26
                            || state.monsters[owner][10] == 27)
                    {
                        g.setClip(shotX, shotY, 9, 8);
                        g.drawImage(enemySprite, shotX - 36, shotY - 78, 20);
                    }
                }
                else
                {
                    g.setClip(shotX, shotY, 9, 9);
                    g.drawImage(itemImage, shotX - 18, shotY - 17, 20);
                }
            }
        }
    }

    /**
     * Draws monsters within one tile of the view, with a number above them while column 5 is
     * positive.
     */
    public void drawMonsters(Graphics g)
    {
        for (int i = 0; i < state.monsterCount; i++)
        {
            int monsterY = state.monsters[i][1];
            int monsterX = state.monsters[i][2];
            if (monsterX >= cameraOffsetX - tileWidth
                    && monsterX <= cameraOffsetX + viewWidth + 18
                    && monsterY >= cameraOffsetY - tileHeight
                    && monsterY <= cameraOffsetY + viewHeight + 18)
            {
                if (state.monsters[i][0] == 1
                        && state.monsters[i][5] > 0)
                {
                    // The number rises 6 pixels per step of column 6 and is drawn from digitImage
                    // like the tile-object numbers, after a glyph from x 57.
                    g.setClip(state.monsters[i][2] - cameraOffsetX, state.monsters[i][1] - 3 - state.monsters[i][6] * 6 - cameraOffsetY - 10, 5, 7);
                    g.drawImage(digitImage, state.monsters[i][2] - 57 - cameraOffsetX, state.monsters[i][1] - 3 - state.monsters[i][6] * 6 - cameraOffsetY - 10, 20);
                    String num = String.valueOf(state.monsters[i][5]);
                    for (int j = 0; j < num.length(); j++)
                    {
                        String n = num.substring(j, j + 1);
                        for (int m = 0; m <= 9; m++)
                        {
                            if (m == Integer.parseInt(n))
                            {
                                g.setClip(state.monsters[i][2] + 5 + j * 5 - cameraOffsetX, state.monsters[i][1] - 3 - state.monsters[i][6] * 6 - cameraOffsetY - 10, 5, 7);
                                g.drawImage(digitImage, state.monsters[i][2] + 5 + j * 5 - m * 5 - cameraOffsetX, state.monsters[i][1] - 3 - state.monsters[i][6] * 6 - cameraOffsetY - 10, 20);
                            }
                        }
                    }
                }
                // The body shows while alive with no number, and otherwise only on even steps of
                // column 6, so a hit monster blinks; a dead monster still blinks while its number
                // shows.
                if (state.monsters[i][0] == 1 && state.monsters[i][5] == 0
                        || state.monsters[i][0] == 1 && state.monsters[i][5] > 0 && state.monsters[i][6] % 2 == 0
                        || state.monsters[i][0] == 0 && state.monsters[i][5] > 0 && state.monsters[i][6] % 2 == 0)
                {
                    // The sprite is drawn above its table y by column 13 minus one tile minus
                    // bobOffset, e.g. 28 minus 18 gives 10 pixels for codes 28 and 29.
                    int fallHeight = state.monsters[i][13] - tileHeight - bobOffset;
                    int drawX = state.monsters[i][2] - cameraOffsetX;
                    int drawY = state.monsters[i][1] - cameraOffsetY - fallHeight;
                    if (state.monsters[i][10] == 24 || state.monsters[i][10] == 25)
                    {
                        // Each type uses its own cell size, with column 3 choosing the left or
                        // right cell, plus an 18 by 7 strip from enemySprite row 79 drawn under
                        // the body.
                        g.setClip(drawX, drawY, 23, 18);
                        if (state.monsters[i][3] == 0)
                        {
                            g.drawImage(enemySprite, drawX, drawY - 21, 20);
                        }
                        else if (state.monsters[i][3] == 1)
                        {
                            g.drawImage(enemySprite, drawX - 23, drawY - 21, 20);
                        }
                        g.setClip(drawX + 3, drawY + 17, 18, 7);
                        g.drawImage(enemySprite, drawX + 3, drawY + 17 - 79, 20);
                    }
                    else if (state.monsters[i][10] == 26 || state.monsters[i][10] == 27)
                    {
                        g.setClip(drawX, drawY, 13, 20);
                        if (state.monsters[i][3] == 0)
                        {
                            g.drawImage(enemySprite, drawX, drawY - 51, 20);
                        }
                        else
                        {
                            g.drawImage(enemySprite, drawX - 13, drawY - 51, 20);
                        }
                        g.setClip(drawX, drawY + 21, 18, 7);
                        g.drawImage(enemySprite, drawX, drawY + 21 - 79, 20);
                    }
                    else if (state.monsters[i][10] == 28 || state.monsters[i][10] == 29)
                    {
                        g.setClip(drawX, drawY, 16, 24);
                        if (state.monsters[i][3] == 0)
                        {
                            g.drawImage(enemySprite, drawX, drawY, 20);
                        }
                        else
                        {
                            g.drawImage(enemySprite, drawX - 16, drawY, 20);
                        }
                        g.setClip(drawX, drawY + 23, 18, 7);
                        g.drawImage(enemySprite, drawX, drawY + 23 - 79, 20);
                    }
                }
            }
        }
    }

    /**
     * Draws the top-left status bar: a 50 by 11 box with a fire-charge strip and a health strip,
     * followed by the elapsed time and two counters drawn with glyphs cut from digitImage.
     */
    void drawStatusBar(Graphics g)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0x184600);
        g.fillRect(0, 0, 50, 11);

        // The charge strip shows while the crown is worn and fireCharge is 28 or less. Four
        // overlapping fills start at x 1, 20, 30 and 40, so the strip's right end takes the colour
        // of the last threshold passed; e.g. fireCharge 15 gives 30 pixels, red up to x 20 and
        // orange after it.
        if (state.crownWorn == 1 && fireCharge - 3 <= 25)
        {
            g.setClip(0, 5, 50, 5);
            g.setColor(0xd41e00);
            g.fillRect(1, 5, fireCharge * 2, 5);
            g.setColor(0xff870a);
            g.fillRect(20, 5, fireCharge * 2 - 20, 5);
            g.setColor(0xffa752);
            g.fillRect(30, 5, fireCharge * 2 - 30, 5);
            g.setColor(0xfef77e);
            g.fillRect(40, 5, fireCharge * 2 - 40, 5);
        }

        // health bar, with a second color above 100
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0x00ff00);
        // Health fills 1 pixel per 2 points up to 100, e.g. 60 gives 30 pixels. Above 100 the
        // strip is full green and a blue strip of (health-100)/2 pixels is drawn over it, e.g. 20
        // pixels at 140.
        if (state.health <= 100)
        {
            g.fillRect(0, 1, state.health / 2, 4);
        }
        else if (state.health > 100)
        {
            g.setColor(0x00ff00);
            g.fillRect(0, 1, 50, 4);
            g.setColor(0x00afd9);
            g.fillRect(0, 1, (state.health - 100) / 2, 4);
        }
        g.setColor(0x000000);
        g.drawLine(0, 0, 50, 0);
        g.drawLine(0, 10, 50, 10);
        g.drawLine(0, 0, 0, 10);
        g.drawLine(50, 0, 50, 10);
        g.setColor(0x297b00);
        g.drawLine(1, 5, 49, 5);

        // elapsed time as minutes:seconds, digits cut from digitImage
        int m = state.elapsedSeconds / 60;
        // Elapsed time is drawn as minutes, a separator glyph, then seconds without zero-padding.
        // With one minute digit the minutes start at x 58, e.g. 3:07 draws "3" at 58, the
        // separator at 63, and "7" at 66.
        int s = state.elapsedSeconds % 60;
        String num = String.valueOf(m);
        int l2 = num.length();
        int j2 = 52;
        // Two minute digits start 5 pixels further left, at j2 47, and j2 later gains 5 so the
        // separator and seconds shift right by the second digit.
        if (l2 == 2)
        {
            j2 = 47;
        }
        for (int j = 0; j < num.length(); j++)
        {
            String n = num.substring(j, j + 1);
            for (int b = 0; b <= 9; b++)
            {
                if (b == Integer.parseInt(n))
                {
                    g.setClip(j2 + 5 * l2 + j * 5 + 1, 1, 5, 7);
                    g.drawImage(digitImage, j2 + 5 * l2 + 1 + j * 5 - b * 5, 1, 20);
                }
            }
        }
        if (l2 == 2)
        {
            j2 += 5;
        }
        g.setClip(j2 + l2 * 5 + 6, 1, 3, 7);
        g.drawImage(digitImage, j2 + l2 * 5 - 57, 1, 20);
        String num1 = String.valueOf(s);
        for (int j = 0; j < num1.length(); j++)
        {
            String n = num1.substring(j, j + 1);
            for (int b = 0; b <= 9; b++)
            {
                if (b == Integer.parseInt(n))
                {
                    g.setClip(j2 + l2 * 5 + 9 + j * 5, 1, 5, 7);
                    g.drawImage(digitImage, j2 + l2 * 5 + 9 + j * 5 - b * 5, 1, 20);
                }
            }
        }

        // After the time come a 5 by 5 icon from itemImage and a glyph from digitImage x 66, then
        // state.pitCount; 15 pixels later an icon from enemySprite, the same glyph, then
        // state.peachesLeft.
        j2 += 31;
        g.setClip(j2, 2, 5, 5);
        g.drawImage(itemImage, j2 - 27, -33, 20);
        j2 += 6;

        g.setClip(j2, 2, 5, 7);
        g.drawImage(digitImage, j2 - 66, 2, 20);
        j2 += 5;
        String num2 = String.valueOf(state.pitCount);
        for (int j = 0; j < num2.length(); j++)
        {
            String n = num2.substring(j, j + 1);
            for (int b = 0; b <= 9; b++)
            {
                if (b == Integer.parseInt(n))
                {
                    g.setClip(j2 + j * 5, 1, 5, 7);
                    g.drawImage(digitImage, j2 + j * 5 - b * 5, 1, 20);
                }
            }
        }
        j2 += 15;
        g.setClip(j2, 0, 9, 9);
        g.drawImage(enemySprite, j2 - 32, 0, 20);
        j2 += 9;
        g.setClip(j2, 2, 5, 7);
        g.drawImage(digitImage, j2 - 66, 2, 20);
        j2 += 5;
        String num3 = String.valueOf(state.peachesLeft);
        for (int j = 0; j < num3.length(); j++)
        {
            String n = num3.substring(j, j + 1);
            for (int b = 0; b <= 9; b++)
            {
                if (b == Integer.parseInt(n))
                {
                    g.setClip(j2 + j * 5, 1, 5, 7);
                    g.drawImage(digitImage, j2 + j * 5 - b * 5, 1, 20);
                }
            }
        }
    }


    /**
     * Draws active pits (column 0 equal to 1) as 5 by 5 cells at their pixel position, and then
     * the dragon while dragonState is 1 or 2.
     */
    void drawPitsAndDragon(Graphics g)
    {

        for (int i = 0; i < state.pitLimit; i++)
        {
            if (state.pits[i][0] == 1)
            {
                g.setClip(state.pits[i][1] - cameraOffsetX, state.pits[i][2] - cameraOffsetY, 5, 5);
                g.drawImage(itemImage, state.pits[i][1] - cameraOffsetX - 27, state.pits[i][2] - cameraOffsetY - 35, 20);
            }
        }
        if (state.dragonState == 1)
        {
            if (state.dragonDir == 1)
            {
                // In state 1 the dragon is a chain of a 9-pixel tail, dragonPower middle pieces of
                // 7 pixels each, and a 9-pixel head, so it spans 18+7*power pixels, e.g. 25 at
                // power 1 and 39 at power 3. Direction 1 extends right of dragonX and direction 2
                // extends left, using head and tail cells from sheet row 37.
                if (state.dragonPower == 1)
                {
                    g.setClip(state.dragonX + 16 - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX + 16 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX + 9 - cameraOffsetX, state.dragonY - cameraOffsetY, 7, 9);
                    g.drawImage(itemImage, state.dragonX + 9 - 18 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - 9 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                }
                else if (state.dragonPower == 2)
                {
                    g.setClip(state.dragonX + 23 - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX + 23 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX + 16 - cameraOffsetX, state.dragonY - cameraOffsetY, 7, 9);
                    g.drawImage(itemImage, state.dragonX + 16 - 18 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX + 9 - cameraOffsetX, state.dragonY - cameraOffsetY, 7, 9);
                    g.drawImage(itemImage, state.dragonX + 9 - 18 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - 9 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                }
                else if (state.dragonPower == 3)
                {
                    g.setClip(state.dragonX + 30 - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX + 30 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX + 23 - cameraOffsetX, state.dragonY - cameraOffsetY, 7, 9);
                    g.drawImage(itemImage, state.dragonX + 23 - 18 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX + 16 - cameraOffsetX, state.dragonY - cameraOffsetY, 7, 9);
                    g.drawImage(itemImage, state.dragonX + 16 - 18 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX + 9 - cameraOffsetX, state.dragonY - cameraOffsetY, 7, 9);
                    g.drawImage(itemImage, state.dragonX + 9 - 18 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - 9 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                }
            }
            else if (state.dragonDir == 2)
            {
                if (state.dragonPower == 1)
                {
                    g.setClip(state.dragonX - 16 - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - 16 - cameraOffsetX, state.dragonY - cameraOffsetY - 37, 20);
                    g.setClip(state.dragonX - 7 - cameraOffsetX, state.dragonY - cameraOffsetY, 7, 9);
                    g.drawImage(itemImage, state.dragonX - 25 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - 9 - cameraOffsetX, state.dragonY - cameraOffsetY - 37, 20);
                }
                else if (state.dragonPower == 2)
                {
                    g.setClip(state.dragonX - 23 - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - 23 - cameraOffsetX, state.dragonY - cameraOffsetY - 37, 20);
                    g.setClip(state.dragonX - 14 - cameraOffsetX, state.dragonY - cameraOffsetY, 7, 9);
                    g.drawImage(itemImage, state.dragonX - 32 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX - 7 - cameraOffsetX, state.dragonY - cameraOffsetY, 7, 9);
                    g.drawImage(itemImage, state.dragonX - 25 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - 9 - cameraOffsetX, state.dragonY - cameraOffsetY - 37, 20);
                }
                else if (state.dragonPower == 3)
                {
                    g.setClip(state.dragonX - 30 - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - 30 - cameraOffsetX, state.dragonY - cameraOffsetY - 37, 20);
                    g.setClip(state.dragonX - 21 - cameraOffsetX, state.dragonY - cameraOffsetY, 7, 9);
                    g.drawImage(itemImage, state.dragonX - 39 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX - 14 - cameraOffsetX, state.dragonY - cameraOffsetY, 7, 9);
                    g.drawImage(itemImage, state.dragonX - 32 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX - 7 - cameraOffsetX, state.dragonY - cameraOffsetY, 7, 9);
                    g.drawImage(itemImage, state.dragonX - 25 - cameraOffsetX, state.dragonY - cameraOffsetY - 28, 20);
                    g.setClip(state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - 9 - cameraOffsetX, state.dragonY - cameraOffsetY - 37, 20);
                }
            }
        }
        else if (state.dragonState == 2)
        {
            if (state.dragonDir == 1)
            {
                // In state 2, dragonHitTicks 1 to 3 draws that many copies of one 9 by 9 cell,
                // stepping 9 pixels right for direction 1 or left for direction 2.
                if (state.dragonHitTicks == 1)
                {
                    g.setClip(state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - cameraOffsetX - 18, state.dragonY - cameraOffsetY - 17, 20);
                }
                else if (state.dragonHitTicks == 2)
                {
                    g.setClip(state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - cameraOffsetX - 18, state.dragonY - cameraOffsetY - 17, 20);
                    g.setClip(state.dragonX + 9 - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - cameraOffsetX - 9, state.dragonY - cameraOffsetY - 17, 20);
                }
                else if (state.dragonHitTicks == 3)
                {
                    g.setClip(state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - cameraOffsetX - 18, state.dragonY - cameraOffsetY - 17, 20);
                    g.setClip(state.dragonX + 9 - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - cameraOffsetX - 9, state.dragonY - cameraOffsetY - 17, 20);
                    g.setClip(state.dragonX + 18 - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY - 17, 20);
                }
            }
            else if (state.dragonDir == 2)
            {
                if (state.dragonHitTicks == 1)
                {
                    g.setClip(state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - cameraOffsetX - 18, state.dragonY - cameraOffsetY - 17, 20);
                }
                else if (state.dragonHitTicks == 2)
                {
                    g.setClip(state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - cameraOffsetX - 18, state.dragonY - cameraOffsetY - 17, 20);
                    g.setClip(state.dragonX - 9 - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - cameraOffsetX - 27, state.dragonY - cameraOffsetY - 17, 20);
                }
                else if (state.dragonHitTicks == 3)
                {
                    g.setClip(state.dragonX - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - cameraOffsetX - 18, state.dragonY - cameraOffsetY - 17, 20);
                    g.setClip(state.dragonX - 9 - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - 9 - cameraOffsetX - 18, state.dragonY - cameraOffsetY - 17, 20);
                    g.setClip(state.dragonX - 18 - cameraOffsetX, state.dragonY - cameraOffsetY, 9, 9);
                    g.drawImage(itemImage, state.dragonX - cameraOffsetX - 36, state.dragonY - cameraOffsetY - 17, 20);
                }
            }
        }
    }


    /**
     * Loads the six level sheets together; a failure is swallowed, so the rest of the sheets stay
     * as they were.
     */
    void loadTiles()
    {

        try
        {
            tilesetA = Image.createImage("/r");
            tilesetB = Image.createImage("/s");
            itemImage = Image.createImage("/0");
            digitImage = Image.createImage("/e");
            enemySprite = Image.createImage("/1");
            markerImage = Image.createImage("/i");
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Releasing the level sheets makes drawMap reload them on its next call, since it checks
     * tilesetB.
     */
    void unloadTiles()
    {
        tilesetA = null;
        tilesetB = null;
        itemImage = null;
        digitImage = null;
        enemySprite = null;
        markerImage = null;
    }

    /**
     * The small player sheet is loaded only for level 1 and dropped for later levels; the four
     * main sheets are always reloaded.
     */
    void loadPlayerSprites()
    {
        try
        {
            if (level > 1 && playerSmall != null)
            {
                playerSmall = null;
            }
            else
            {
                if (level == 1 && playerSmall == null)
                {
                    playerSmall = Image.createImage("/k");

                }
            }
            playerSprite = Image.createImage("/o");
            playerSpriteB = Image.createImage("/l");
            playerSpriteC = Image.createImage("/m");
            playerSpriteD = Image.createImage("/n");
        }
        catch (Exception e)
        {
        }
    }

    void unloadPlayerSprites()
    {
        playerSmall = null;
        playerSprite = null;
        playerSpriteB = null;
        playerSpriteC = null;
        playerSpriteD = null;
    }

    /**
     * groundImage is kept because the menu also uses it; unloadMenuImages releases it.
     */
    void unloadIntroImages()
    {
        cloudImage = null;
        subtitleImage = null;
        introImage = null;
        boxImage = null;
    }

    void unloadMenuImages()
    {
        backgroundImage = null;
        titleImage = null;
        groundImage = null;
        bannerTileA = null;
        bannerTileB = null;
        arrowImage = null;
        groundImage = null;
    }

    /**
     * Loads the boss or visitor sprite and sets the boss size, health and step for level l, then
     * marks the boss state as 1. Level 1 loads the "/b2" image for its visitor, and after
     * bossDefeated the level-8 image and stats switch to a second form.
     */
    public void setupLevel(int l)
    {
        // The path is "/b" plus the level number unless the boss is already defeated, in which
        // case the "/b8" image is used.
        String path = "/b" + String.valueOf(l);
        if (state.bossDefeated)
        {
            path = "/b8";
        }
        if (level > 1)
        {
            try
            {
                ballSprite = Image.createImage(path);
            }
            catch (Exception e)
            {
            }
        }
        else if (level == 1)
        {
            try
            {
                ballSprite = Image.createImage("/b2");
            }
            catch (Exception e)
            {
            }
        }
        if (level == 2)
        {
            // Boss health grows from 30 at level 2 to 150 at level 7 and in the second level-8
            // form; drawBoss shows it as a bar bossHealth/5 pixels wide, e.g. 30 pixels at 150.
            state.bossWidth = 22;
            state.bossHeight = 23;
            state.bossHealth = 30;
            state.bossStep = 4;
        }
        else if (level == 3)
        {
            state.bossWidth = 24;
            state.bossHeight = 29;
            state.bossHealth = 50;
            state.bossStep = 5;
        }
        else if (level == 4)
        {
            state.bossWidth = 23;
            state.bossHeight = 27;
            state.bossHealth = 80;
            state.bossStep = 6;
        }
        else if (level == 5)
        {
            state.bossWidth = 26;
            state.bossHeight = 29;
            state.bossHealth = 100;
            state.bossStep = 7;
        }
        else if (level == 6)
        {
            state.bossWidth = 28;
            state.bossHeight = 22;
            state.bossHealth = 120;
            state.bossStep = 7;
        }
        else if (level == 7)
        {
            state.bossWidth = 23;
            state.bossHeight = 29;
            state.bossHealth = 150;
            state.bossStep = 9;
        }
        else if (level == 8 && !state.bossDefeated)
        {
            state.bossWidth = 20;
            state.bossHeight = 29;
            state.bossHealth = 100;
            state.bossStep = 10;
        }
        else if (level == 8 && state.bossDefeated)
        {
            state.bossWidth = 24;
            state.bossHeight = 30;
            state.bossHealth = 150;
            state.bossStep = 12;
            // The second form starts 50 pixels higher, but not above the top of the map.
            state.bossY -= 50;
            if (state.bossY < 0)
            {
                state.bossY = 0;
            }
        }
        state.bossState = 1;
    }

    /**
     * Sets cameraTargetX for a move in direction i (1 left, 2 right). Outside the arena it acts
     * only while playerX is 28 to 100. Inside the arena the target follows the player in the
     * middle of the map, sticks to the right edge near the end, and stays at or right of
     * arenaLeft.
     */
    void updateCamera(int i)
    {
        if (!inArena)
        {
            // The test reduces to 28 <= playerX <= 100; e.g. playerX 80 gives 52 when moving right
            // and 0 when moving left.
            if ((state.playerX <= 0 || state.playerX >= 28)
                    && state.playerX >= 28
                    && state.playerX <= scrollMarginLeft)
            {
                if (i == 1)
                {
                    cameraTargetX = 0;
                }
                else if (i == 2)
                {
                    cameraTargetX = state.playerX - 28;
                }
            }
        }
        else if ((state.playerX > scrollMarginLeft)
                && (state.playerX < (mapCols * tileWidth) - 110))
        {
            // In the arena's middle zone a leftward move leaves 80 pixels of view left of the
            // player and a rightward one 28; e.g. playerX 500 gives 420 or 472 before the
            // arenaLeft clamp.
            if (i == 1)
            {
                cameraTargetX = state.playerX - scrollMarginLeft + 20;
                if (inArena)
                {
                    if (cameraTargetX < arenaLeft)
                    {
                        cameraTargetX = arenaLeft;
                    }
                }
            }
            else if (i == 2)
            {
                cameraTargetX = state.playerX - 28;
                if (inArena)
                {
                    if (cameraTargetX < arenaLeft)
                    {
                        cameraTargetX = arenaLeft;
                    }
                }
            }
        }
        else if ((state.playerX >= (mapCols * tileWidth) - 110)
                && (state.playerX <= mapCols * tileWidth))
        {
            if (i == 1)
            {
                // Within 110 pixels of the map's right edge the target keeps a 128-pixel window
                // inside the map; e.g. 60 columns (1080 pixels) and playerX 1000 give 907 moving
                // left and 952 moving right.
                cameraTargetX = state.playerX + 35 - 128;
                if (cameraTargetX + 128 > mapCols * tileWidth)
                {
                    cameraTargetX = mapCols * tileWidth - 128;
                }
                if (inArena)
                {
                    if (cameraTargetX < arenaLeft)
                    {
                        cameraTargetX = arenaLeft;
                    }
                }
            }
            else if (i == 2)
            {
                cameraTargetX = mapCols * tileWidth - 128;
                if (inArena)
                {
                    if (cameraTargetX < arenaLeft)
                    {
                        cameraTargetX = arenaLeft;
                    }
                }
            }
        }
    }

    /**
     * Draws the dialog box sliding up from the bottom, with the current page wrapped into
     * 13-character lines shown three at a time and a blinking down arrow while text remains. It
     * also recomputes lastScrollPos, which keyPressed reads when paging.
     */
    public void drawDialog(Graphics g)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        int dialogY = 0;
        if (dialogOpening > 0 && !dialogShown || dialogShown)
        {
            if (dialogOpening > 0 && !dialogShown)
            {
                // The box rises 8 pixels per opening step, e.g. y 192 at step 2; it rests at 168
                // once open and drops 8 pixels per closing step.
                dialogY = viewHeight - dialogOpening * 8;
            }
            else if (dialogShown && dialogClosing == 0)
            {
                dialogY = viewHeight - 40;
            }
            else if (dialogShown && dialogClosing > 0)
            {
                dialogY = viewHeight - 40 + dialogClosing * 8;
            }
        }
        if (dialogOpening > 0
                && !dialogShown
                || dialogShown)
        {
            int lineHw = 13;
            g.setColor(0xc9c0b2);
            g.fillRect(1, dialogY + 1, viewWidth - 2, 38);
            g.setColor(0x602a0f);
            g.drawLine(1, dialogY, viewWidth - 1, dialogY);
            g.drawLine(1, dialogY, 1, dialogY + 1);
            g.drawLine(viewWidth - 1, dialogY, viewWidth - 1, dialogY + 1);
            g.drawLine(0, dialogY + 1, 0, dialogY + 38 + 1);
            g.drawLine(viewWidth - 1, dialogY + 1, viewWidth - 1, dialogY + 38 + 1);

            g.drawLine(0, dialogY + 38 + 1, 0 + 2, dialogY + 38 + 1);
            g.drawLine(viewWidth - 1 - 1, dialogY + 38 + 1, viewWidth - 1, dialogY + 38 + 1);

            g.drawLine(1, dialogY + 38 + 1, viewWidth - 1, dialogY + 38 + 1);

            g.setColor(0x000000);
            g.setClip(0, 0, viewWidth, viewHeight);
            String text = textPages[pageIndex];
            int textLength = text.length();
            // 13 characters per line, 3 lines per page
            int lineCount = textLength / lineHw;
            lastScrollPos = lineCount / 3;
            String lt[] = new String[lineCount + 1];
            if (lineCount > 0)
            {
                for (int j = 0; j <= lineCount; j++)
                {
                    if (j <= lineCount - 1)
                    {
                        lt[j] = text.substring(j * lineHw, (j + 1) * lineHw);
                    }
                    else if (j == lineCount)
                    {
                        lt[j] = text.substring(lineCount * lineHw, textLength);
                    }
                    // Lines outside the current three-line window are cut but not drawn; drawn
                    // lines are 12 pixels apart.
                    if (j >= scrollPos * 3 && j < (scrollPos + 1) * 3)
                    {
                        g.drawString(lt[j], 6, dialogY + 2 + (j - scrollPos * 3) * 12, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            else if (lineCount == 0)
            {
                // Text under 13 characters is drawn as a single line.
                g.drawString(text, 6, dialogY + 1, Graphics.TOP | Graphics.LEFT);
            }
            boolean hasMore = false;
            if (scrollPos < lastScrollPos)
            {
                hasMore = true;
            }
            else if (scrollPos >= lastScrollPos && pageIndex < pageCount - 1)
            {
                hasMore = true;
            }
            // blinking "more" arrow
            if (hasMore && animTick % 2 == 0)
            {
                // The arrow is an 8-pixel-wide triangle at x 166 near the bottom of the box, drawn
                // on even animTick values only.
                int counter2 = 48;
                int uy = dialogY + 30;
                g.setClip(118 + counter2, uy, 8, 8);
                g.drawLine(118 + counter2, uy, 126 + counter2, uy);
                g.drawLine(126 + counter2, uy, 121 + counter2, uy + 6);
                g.drawLine(118 + counter2, uy, 121 + counter2, uy + 6);
            }
        }
    }

    /**
     * Draws the loading panel: a 93 by 7 bar at (42, 117) filled 9 pixels per loadProgress step,
     * e.g. 90 pixels at step 10, with a label above it and, while in the menu, the level name.
     */
    public void drawLoading(Graphics g)
    {
        int offX = 24;
        int offY = 40;
        int startX;
        int startY;
        startX = offX + 18;
        startY = 77 + offY;
        byte pr = loadProgress;
        g.setColor(0x230d04);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.setColor(0xcc8a50);
        g.fillRect(1, 8, viewWidth - 2, viewHeight - 16);
        g.setColor(0x89471f);
        g.fillRect(startX, startY, 93, 7);
        g.setColor(0x230d04);
        g.drawRect(startX, startY, 93, 7);
        g.setColor(0xffffff);
        g.fillRect(startX + 2, startY + 2, pr * 9, 4);
        g.setColor(0x230d04);
        g.drawString("\u8F7D\u5165\u4E2D...", startX + 20, startY - 20, Graphics.TOP | Graphics.LEFT);
        if (inMenu)
        {
            g.drawString("\u672C\u5173:" + levelNames[level - 1], startX + 10, startY - 50, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * In the arena of levels 2 to 8, draws the boss's shadow strip, its body and a health bar
     * above it.
     */
    public void drawBoss(Graphics g)
    {
        if (inArena && level > 1)
        {
            if (level == 2)
            {
                // The 30 by 12 shadow strip from enemySprite row 39 sits bossHeight minus 4 pixels
                // below the boss top for levels 2 to 7 and the first level-8 form, e.g. 19 for
                // level 2.
                g.setClip(state.bossX - cameraOffsetX - 4, state.bossY - cameraOffsetY + 19, 30, 12);
                g.drawImage(enemySprite, state.bossX - cameraOffsetX - 4, state.bossY - cameraOffsetY + 19 - 39, 20);
            }
            else if (level == 3)
            {
                g.setClip(state.bossX - cameraOffsetX - 3, state.bossY - cameraOffsetY + 25, 30, 12);
                g.drawImage(enemySprite, state.bossX - cameraOffsetX - 3, state.bossY - cameraOffsetY + 25 - 39, 20);
            }
            else if (level == 4)
            {
                g.setClip(state.bossX - cameraOffsetX - 4, state.bossY - cameraOffsetY + 23, 30, 12);
                g.drawImage(enemySprite, state.bossX - cameraOffsetX - 4, state.bossY - cameraOffsetY + 23 - 39, 20);
            }
            else if (level == 5)
            {
                g.setClip(state.bossX - cameraOffsetX - 2, state.bossY - cameraOffsetY + 25, 30, 12);
                g.drawImage(enemySprite, state.bossX - cameraOffsetX - 2, state.bossY - cameraOffsetY + 25 - 39, 20);
            }
            else if (level == 6)
            {
                g.setClip(state.bossX - cameraOffsetX - 2, state.bossY - cameraOffsetY + 18, 30, 12);
                g.drawImage(enemySprite, state.bossX - cameraOffsetX - 2, state.bossY - cameraOffsetY + 18 - 39, 20);
            }
            else if (level == 7)
            {
                g.setClip(state.bossX - cameraOffsetX - 4, state.bossY - cameraOffsetY + 25, 30, 12);
                g.drawImage(enemySprite, state.bossX - cameraOffsetX - 4, state.bossY - cameraOffsetY + 25 - 39, 20);
            }
            else if (level == 8)
            {
                g.setClip(state.bossX - cameraOffsetX - 4, state.bossY - cameraOffsetY + 25, 30, 12);
                g.drawImage(enemySprite, state.bossX - cameraOffsetX - 4, state.bossY - cameraOffsetY + 25 - 39, 20);
            }
            if (!state.bossBlink)
            {
                // The body comes from row 0 of ballSprite, or from row 29 once the boss is
                // defeated.
                if (!state.bossDefeated)
                {
                    g.setClip(state.bossX - cameraOffsetX, state.bossY - cameraOffsetY, state.bossWidth, state.bossHeight);
                    g.drawImage(ballSprite, state.bossX - cameraOffsetX, state.bossY - cameraOffsetY, 20);
                }
                else
                {
                    g.setClip(state.bossX - cameraOffsetX, state.bossY - cameraOffsetY, state.bossWidth, state.bossHeight);
                    g.drawImage(ballSprite, state.bossX - cameraOffsetX, state.bossY - cameraOffsetY - 29, 20);
                }
            }
            else
            {
                // flickers every other frame
                if (animTick % 2 == 0)
                {
                    // While bossBlink is set the body is drawn on even animTick values only,
                    // switching to row 29 from blinkTicks 10.
                    if (state.blinkTicks < 10)
                    {
                        g.setClip(state.bossX - cameraOffsetX, state.bossY - cameraOffsetY, state.bossWidth, state.bossHeight);
                        g.drawImage(ballSprite, state.bossX - cameraOffsetX, state.bossY - cameraOffsetY, 20);
                    }
                    else
                    {
                        g.setClip(state.bossX - cameraOffsetX, state.bossY - cameraOffsetY, state.bossWidth, state.bossHeight);
                        g.drawImage(ballSprite, state.bossX - cameraOffsetX, state.bossY - cameraOffsetY - 29, 20);
                    }
                }
            }
            // energy bar
            g.setClip(0, 0, viewWidth, viewHeight);
            g.setColor(0xff0000);
            // The red bar is bossHealth/5 pixels wide, 4 pixels above the boss, with a white
            // outline of the same width.
            g.fillRect(state.bossX - cameraOffsetX, state.bossY - 4 - cameraOffsetY, state.bossHealth / 5, 4);
            g.setColor(0xffffff);
            g.drawRect(state.bossX - cameraOffsetX, state.bossY - 4 - cameraOffsetY, state.bossHealth / 5, 4);
        }
    }


    /**
     * Draws active boss shots (column 0 positive) at their pixel position in columns 1 and 2,
     * using the same 9 by 9 itemImage cell as the shots of monster codes 28 and 29.
     */
    void drawBossShots(Graphics g)
    {
        for (int l = 0; l < state.bossShotLimit; l++)
        {
            if (state.bossShots[l][0] > 0)
            {
                int bulletX = state.bossShots[l][1] - cameraOffsetX;
                int bulletY = state.bossShots[l][2] - cameraOffsetY;
                g.setClip(bulletX, bulletY, 9, 9);
                g.drawImage(itemImage, bulletX - 18, bulletY - 17, 20);
            }
        }
    }

    /**
     * Draws active tile objects with codes 18 and 31, which loadLevel removed from the grid, as 18
     * by 8 cells at the pixel position stored in columns 4 and 5.
     */
    public void drawTileObjects(Graphics g)
    {
        int liftY;
        int liftX;
        for (int i = 0; i < state.tileObjectCount; i++)
        {
            if ((state.tileObjects[i][0] == 18
                    || state.tileObjects[i][0] == 31)
                    && state.tileObjects[i][1] == 1)
            {
                liftY = state.tileObjects[i][4];
                liftX = state.tileObjects[i][5];
                if (state.tileObjects[i][0] == 18)
                {
                    g.setClip(liftX - cameraOffsetX, liftY - cameraOffsetY, 18, 8);
                    g.drawImage(enemySprite, liftX - cameraOffsetX, liftY - cameraOffsetY - 71, 20);
                }
                if (state.tileObjects[i][0] == 31)
                {
                    g.setClip(liftX - cameraOffsetX, liftY - cameraOffsetY, 18, 8);
                    g.drawImage(enemySprite, liftX - 18 - cameraOffsetX, liftY - cameraOffsetY - 78, 20);
                }
            }
        }
    }

    /**
     * Sets the collision box to match the drawn sprite: 16 by 22 for a standing form-1 player,
     * otherwise 15 by 15.
     */
    void updatePlayerSize()
    {
        if (state.monkeyForm == 1
                && state.crouching == 0)
        {
            state.playerWidth = 16;
            state.playerHeight = 22;
        }
        else
        {
            state.playerWidth = 15;
            state.playerHeight = 15;
        }
    }

    /**
     * Sleeps for l milliseconds, swallowing an interruption.
     */
    protected void sleep(long l)
    {
        try
        {
            Thread.sleep(l);
        }
        catch (Exception e)
        {
        }
    }



    /**
     * Appends a new record holding id as a 4-byte int followed by text in modified UTF-8 with a
     * 2-byte length. Returns false if the store rejects it, e.g. when it is full or closed.
     */
    public boolean saveRecord(int id, String text)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeInt(id);
            dos.writeUTF(text);
        }
        catch (Exception e2)
        {
        }
        byte[] rec = baos.toByteArray();
        try
        {
            recordStore.addRecord(rec, 0, rec.length);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Walks all records from the start and returns the text of the first one whose leading int
     * equals id. Records that fail to decode are skipped; no match or a failed walk returns "".
     */
    public String readRecord(int id)
    {
        String s = "";
        try
        {
            recordEnum.reset();
            while (recordEnum.hasNextElement())
            {
                int recordId = recordEnum.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(recordId));
                DataInputStream dis = new DataInputStream(bais);
                try
                {
                    int i = dis.readInt();
                    String value = dis.readUTF();
                    if (i == id)
                    {
                        return value;
                    }
                }
                catch (Exception e)
                {
                    System.out.println("rse1112");
                }
            }
            return s;
        }
        catch (Exception e)
        {
            System.out.println("rse111");
        }
        return s;
    }

    // Overwrites the record stored under the given id
    public boolean writeRecord(int id, String text)
    {
        // rId becomes the store's record id of the first record whose leading int equals id; the
        // replacement bytes below use the same layout as saveRecord.
        int rId = 0;
        try
        {
            recordEnum.reset();
            while (recordEnum.hasNextElement())
            {
                int recordId = recordEnum.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(recordId));
                DataInputStream dis = new DataInputStream(bais);
                try
                {
                    int i = dis.readInt();
                    dis.readUTF();
                    if (i == id)
                    {
                        rId = recordId;
                        break;
                    }
                    rId = 1;
                }
                catch (Exception e)
                {
                    System.out.println("rse1113");
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("rse1114");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeInt(id);
            dos.writeUTF(text);
        }
        catch (Exception e)
        {
            System.out.println("rse1115");
        }
        byte[] rec = baos.toByteArray();
        try
        {
            // setRecord replaces the whole record, so the stored string is swapped rather than
            // appended; a failure returns false and leaves the store unchanged.
            recordStore.setRecord(rId, rec, 0, rec.length);
            return true;
        }
        catch (Exception e)
        {
            System.out.println("rse1116");
            return false;
        }
    }

    /**
     * Draws text with a one-pixel outline by drawing it in outlineC at the four neighbouring
     * offsets and then in mainC on top, with the clip reset to the full 176 by 208 screen.
     */
    public void drawOutlinedText(Graphics g, String text, int x, int y, int outlineC, int mainC)
    {
        // 999 centers the text horizontally
        if (x == 999)
        {
            // Centring uses smallFont's width of text, e.g. a 60-pixel string starts at x 58.
            x = (canvasWidth - smallFont.stringWidth(text)) / 2;
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(outlineC);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(mainC);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * White text with a black outline; it is centred only when x is 999.
     */
    public void drawCenteredText(Graphics g, String text, int x, int y)
    {
        drawOutlinedText(g, text, x, y, 0, 0xffffff);
    }

    /**
     * MIDP calls hideNotify when the canvas leaves the screen, so an interrupted game stops in the
     * paused state.
     */
    public void hideNotify()
    {
        pauseGame();
    }

    public void pauseGame()
    {
        // Pausing applies only during play; marking fire as released stops a held attack from
        // continuing while paused.
        if (inGameScreen && !inMenu && !introMode && hudVisible)
        {
            paused = true;
            state.fireReleased = true;
        }
    }
}

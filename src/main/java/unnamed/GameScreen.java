/*
 * Runs either the title and menu screens or the block-clearing game, chosen by mode: the int
 * constructor sets it to -1 for the menu, and the dispatch methods onShow, startScreen,
 * loadScreen, unloadScreen, handleKeys, update, paintScreen and suspend route each host call to
 * the matching half. In the game, updateGameState advances a state machine once per frame. The
 * player moves a cursor over a 15x15 board, processTile flood-fills the same-coloured group under
 * it, and removing a group scores it, sends bubbles to a gauge, and starts the effect, fall and
 * column-shift phases that drawPlayfield advances while painting. Reaching gaugeMax uncovers more
 * of a stage picture held in canvasBuffer and moves to the next difficulty or level, and running
 * out of removable groups ends the game. Many fields carry unrelated meanings in the two modes, so
 * a field's role depends on mode.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {

    /**
     * Game state read by updateGameState and paintGame: 0 waits for the first paint to set 1, 2
     * loads a stage, 3 builds a board, 6 shows the start message, 7 waits for effects, 8 is play,
     * 9 and 10 follow a full gauge, and 100 is game over. It is static, so it keeps its value
     * while the menu is shown.
     */
    public static byte state;
    /**
     * Step counter inside states 9, 10 and 100; every transition into those states resets it to 0.
     */
    public static byte subState;
    /**
     * Set when the player leaves a running game through the holding prompt. While it is set,
     * loadLevelAssets and unloadLevelAssets keep the board and pools, and startGame keeps state.
     * startGame and the menu's new-game entry clear it.
     */
    public static boolean leftToMenu;
    public static int bestScore;
    public static int bonusScore;

    // Board cells: bits 0-2 colour, bit 3 frozen, bits 4-7 item type (1 = plain block).
    // In menu mode the same array maps menu entries to text lines.
    public byte[] board;
    /**
     * One short per board row, with bit x set for each cell of the group found by floodFill pass
     * 1; drawBoard jiggles those cells.
     */
    public short[] groupBits;
    /**
     * One row mask per row of the 8x8 grid of stage-picture cells; a set bit means the cell still
     * shows the cover pattern.
     */
    public short[] coveredBits;
    /**
     * Game: cursor column, clamped to 0..columns - 1. Menu: eased x of the selection arrow, where
     * Integer.MAX_VALUE means it has not been placed yet.
     */
    public int cursorX;
    /**
     * Game: cursor row, 0..14. Title: countdown of frames the settled title stays up.
     */
    public int cursorY;
    /**
     * Game: frames left before a held direction moves the cursor again. Help page: scroll speed in
     * the range -5..5.
     */
    public byte moveDelay;
    /**
     * Smallest group that may be removed. Items 48 and 64 lower and raise it, processTile clamps
     * it to 1..3, and every removal resets it to 2 first.
     */
    public int minGroupSize;
    /**
     * Game: size of the group under the cursor, or -1 to force recomputing it. Menu: y of the
     * first list row, with Integer.MAX_VALUE asking paintMenu to recompute the scroll bounds.
     */
    public int activeIndex;
    /**
     * Six block sprite sets indexed by colour minus 1, so colours 1..6 are the only valid values
     * in bits 0-2.
     */
    public Sprite[] sprites;

    /**
     * Shared animated frame holders that Sprite.updateAll steps once per frame. Board cells pick
     * an entry by their type nibble (0x10 gives entry 1, 0xA0 gives entry 10). Entry 11 is the
     * frozen overlay, 12 is drawn over the top bar, 13 is the cursor and 14 is the gauge marker.
     */
    public static final Sprite[] tiles = new Sprite[] {
        new Sprite(0), new Sprite(0, 0, new byte[] {1}, 3, 0), new Sprite(0, 0, new byte[] {0, 1, 2, 1}, 3, 0),
        new Sprite(0, 0, new byte[] {3}, 3, 0), new Sprite(0, 0, new byte[] {4}, 3, 0), new Sprite(0, 0, new byte[] {5}, 3, 0),
        new Sprite(0, 0, new byte[] {6}, 3, 0), new Sprite(0, 0, new byte[] {7}, 3, 0), new Sprite(0, 0, new byte[] {8}, 3, 0),
        new Sprite(0, 0, new byte[] {9}, 3, 0), new Sprite(0, 0, new byte[] {10, 11, 12, 13}, 3, 0),
        new Sprite(0, 0, new byte[] {4, 5}, 15, 0), new Sprite(0, 0, new byte[] {11, 12}, 10, 0),
        new Sprite(0, 0, new byte[] {41, 42, 43, 42}, 2, 0), new Sprite(0, 0, new byte[] {47, 48, 49, 50}, 2, 0)
    };

    /**
     * Game frames from "/game.s" while playing; menu frames from "/menu.s" in menu mode.
     */
    public Sprite spriteSheet;

    /**
     * Frame sequences chosen by the effect type given to addEffect and Sprite.spawn: 3 is a flying
     * bubble, 4 its landing, 6 an uncovered picture cell and 7 the large-group burst.
     */
    public static final byte[][] tileFrames = new byte[][] {
        new byte[] {0, 1, 2, 3}, new byte[] {14, 15, 16, 17}, new byte[] {19, 20, 21, 22, 22, 22, 22, 23, 24},
        new byte[] {25, 26, 27}, new byte[] {28, 29, 30}, new byte[] {31, 32, 33, 32, 31},
        new byte[] {44, 45, 46, 24}, new byte[] {51, 52, 53, 54, 55, 24}
    };

    /**
     * Pool of 32 one-shot effect sprites; a spawn that finds no free slot is dropped.
     */
    public Sprite[] cellSprites;
    /**
     * Pool of 16 bubbles, each carrying in value the amount it adds to the gauge when it lands.
     */
    public Sprite[] bubbles;
    /**
     * True while play is frozen under the three-label prompt; paintGame draws the prompt and
     * handleGameKeys waits for one of two keys.
     */
    public boolean holding;
    public static byte levelNum;
    public static byte difficulty;
    /**
     * Set on the frame the last bubble stops; updateGameState then runs the gauge and game-over
     * checks once and clears it.
     */
    public boolean gaugeSettled;
    /**
     * Game: number of colours for the level, used as the upper bound for random colours. Menu:
     * line index of the first entry of the open menu.
     */
    public byte tileBase;
    public static int score;
    /**
     * Current gauge, kept in 0..225; it is drawn as gauge * 143 / 225 pixels.
     */
    public int gauge;
    /**
     * Gauge value that clears the board, derived from level and difficulty in state 3.
     */
    public int gaugeMax;
    /**
     * Game: tile drawn over uncovered picture cells. Title: the image of the two dropping pieces.
     */
    public Image tileImage;
    /**
     * Game: the full stage picture. Menu: the current background or picture, where null makes
     * paintMenu load it again.
     */
    public Image bgImage;
    /**
     * Game: the 150x150 offscreen picture that state 2 covers and later states uncover. Title: the
     * main title image.
     */
    public Image canvasBuffer;
    /**
     * Game: track to restart after a pause. Menu: text of the left soft label, or null.
     */
    public String leftLabel;
    /**
     * Game: step of the sliding message, 1 to 3 while it runs. Menu: index of the selected entry
     * within the open menu.
     */
    public byte menuIndex;
    /**
     * Message x, which slides in to 75 and then out to labelY. Title: y of the first piece.
     */
    public int labelX;
    public int labelY;
    public String labelText;
    public String labelText2;
    /**
     * Game: frames the message stays at the centre, where 0 waits for a key. Menu: target scroll
     * offset, which originX eases towards.
     */
    public int timer;

    /**
     * Frame lists for the santa sprite; showSprite takes an index into this table.
     */
    public static final byte[][] santaFrames = new byte[][] {
        new byte[] {0, 1}, new byte[] {2, 3}, new byte[] {4, 5}, new byte[] {6, 7}, new byte[] {8}
    };

    public Sprite santaSprite;
    /**
     * Holds position and frames for the santa animation; frames == null means nothing is shown.
     */
    public Sprite animSprite;
    public int animFrame;
    /**
     * Frames until the santa animation ends, where 0 means it never expires.
     */
    public int animTimer;
    /**
     * 0 means the board is still and play is allowed, 1 means removal effects are playing, 2 means
     * blocks fall, and 3 means columns shift left.
     */
    public byte phase;
    /**
     * Pixel offset of the current fall or shift step; it moves 5, 10, 5, and a row or column moves
     * in the board when it reaches 10.
     */
    public byte slideStep;
    /**
     * Number of columns still in play, from 15 down; x runs from 0 to columns - 1.
     */
    public byte columns;
    /**
     * Game: x of column 0; it grows by 5 for each removed column, keeping the shrinking board
     * centred in 150 pixels. Menu: current list scroll offset.
     */
    public int originX;
    /**
     * Game: frames left in phase 1, set to the longest spawned effect. Menu state 10: shown level
     * picture, 0..5.
     */
    public int maxHeight;
    public boolean bubblesFlying;
    /**
     * Cells counted by the latest pass-1 flood fill.
     */
    public int matchCount;
    /**
     * Game: used length of queue. Menu: number of entries in the open menu.
     */
    public int queueLen;
    // x, y and item type of every item cell removed by the last flood fill
    public static final byte[] queue = new byte[225 * 3];
    /**
     * Four shorts per label slot (x, y and frames to live); slot i starts at i * 4.
     */
    private short[] labelSlots;
    /**
     * Game: five floating score texts, null meaning free. Menu: the lines of "/menu.txt".
     */
    public String[] labels;
    /**
     * Game: board index of the blinking block, or -1. Menu: the x the selection arrow eases
     * towards.
     */
    public int highlight;
    public int blinkTimer;
    public int blinkPhase;
    /**
     * Frame index drawn over the highlighted block: 34 normally, 35..38 while blinking.
     */
    public byte hintFrame;
    /**
     * Column of the spiral walker in the 8x8 picture grid. Menu: scroll offset of text pages.
     */
    public int robotX;
    /**
     * Row of the spiral walker in the 8x8 picture grid. Title: fall speed of the first piece.
     */
    public int robotY;
    /**
     * Game: walker heading, where 0..3 step x+1, y+1, x-1 and y-1. Menu: height of the soft-label
     * bar, 0 when no label shows.
     */
    public int robotDir;
    public int idleTicks;
    /**
     * Game: frames between the row clears and walker steps of state 9. Title: fall speed of the
     * second piece.
     */
    public int introTimer;
    /**
     * Game: row being cleared in state 9, then the walker steps left, then the reveal radius in
     * state 10. Menu: upper bound of the list offset.
     */
    public int scanX;
    /**
     * Bit 4 is tested by paintGame to redraw the frame pieces; -1 requests every part.
     */
    public short redrawFlags;
    // -1 for the title menu, anything else for the game itself
    public int mode;
    /**
     * Menu state for updateMenu and paintMenu: 1 loads the title, 2 asks about sound, 3 drops the
     * title, 4 waits for a key, 5 is the list, 6 and 7 are text pages, 8 is the ending, 9 shows
     * the high score and 10 the level pictures.
     */
    public static byte menuState;
    /**
     * Step of the ending shown in menuState 8: 0 waits for a key, 1 scrolls the text.
     */
    public static byte endState;
    /**
     * Track to restart when the title is resumed after a pause.
     */
    public String pausedMusic;
    /**
     * Scroll offsets of the tiled menu background; they are static, so the drift continues across
     * screen changes.
     */
    public static int scrollOffX = 0;
    public static int scrollOffY = 0;

    /**
     * Builds the game instance; mode keeps its default 0, so every dispatch method takes the game
     * branch, and a new game starts at level 1, difficulty 1 with score 0.
     */
    public GameScreen() {
        leftLabel = null;
        levelNum = 1;
        difficulty = 1;
        score = 0;
        leftToMenu = false;
    }

    /**
     * Hiding pauses the game and keeps the current track in leftLabel for handleGameKeys to
     * restart. Showing only forces a full repaint.
     */
    public void onVisibility(boolean vis) {
        if (vis) {
            App.screenValid = false;
            return;
        }
        // Only the first hide records the track, so repeated hide events while paused keep the
        // track that was playing before.
        if (!App.paused) {
            App.paused = true;
            leftLabel = App.currentMusic;
            App.stopSound();
            CanvasHost.instance.paused = true;
        }
    }

    /**
     * Returns true. On a fresh start it zeroes frameCount and state, so paintGame moves state to 1
     * and updateGameState loads the stage. When coming back from the menu it only clears
     * leftToMenu, so play resumes where it stopped.
     */
    public boolean startGame() {
        holding = false;
        if (!leftToMenu) {
            App.frameCount = 0;
            state = 0;
        } else {
            leftToMenu = false;
        }
        if (App.soundMode == 1) {
            App.playSound("/play.mid", -1);
        }
        App.screenValid = false;
        // -1 sets every bit, so the whole HUD is drawn on the first frame.
        redrawFlags = -1;
        return true;
    }

    public final void suspendGame() {
        App.stopSound();
    }

    /**
     * Any failing load is caught and ignored, leaving the rest of that asset list unloaded. The
     * six block sets come from "/p1.s" to "/p6.s", so sprites[i] draws colour i + 1.
     */
    public void loadLevelAssets() {
        System.gc();
        sprites = new Sprite[6];
        int i = 0;
        try {
            for (; i < 6; i++) {
                sprites[i] = new Sprite(0, 0).load("/p" + (i + 1) + ".s");
            }
            santaSprite = new Sprite(0, 0).load("/santa.s");
            spriteSheet = new Sprite(0, 0).load("/game.s");
            tileImage = Image.createImage("/tr50.png");
        } catch (Exception e) {}
        // Board, pools and buffers survive a trip to the menu when leftToMenu is set.
        // unloadLevelAssets tests the same flag, so the two must stay in step.
        if (!leftToMenu) {
            // The pools and board are created only on a fresh entry; a resumed game finds them as
            // unloadLevelAssets left them.
            animSprite = new Sprite(0);
            cellSprites = Sprite.createPool(32);
            bubbles = Sprite.createPool(16);
            board = new byte[225];
            groupBits = new short[15];
            coveredBits = new short[8];
            allocBuffers();
        }
        // The parent's load step runs last, after every field it might rely on is set.
        super.loadScreen();
    }

    /**
     * Releases in the same split as loadLevelAssets: per-visit assets always, and board, pools,
     * buffers and images only when the game is not being kept for a resume.
     */
    public void unloadLevelAssets() {
        for (int i = 0; i < 6; i++) {
            sprites[i].release();
            sprites[i] = null;
        }
        sprites = null;
        spriteSheet.release();
        spriteSheet = null;
        tileImage = null;
        santaSprite.release();
        santaSprite = null;
        if (!leftToMenu) {
            Sprite.releasePool(cellSprites);
            cellSprites = null;
            Sprite.releasePool(bubbles);
            bubbles = null;
            animSprite = null;
            board = null;
            groupBits = null;
            coveredBits = null;
            freeBuffers();
            // Dropping canvasBuffer makes paintGame create a new 150x150 buffer on the next game
            // paint.
            canvasBuffer = null;
            bgImage = null;
        }
        System.gc();
        super.unloadScreen();
    }

    /**
     * Handles keys before the frame update, in priority order: leaving pause, leaving an
     * interruption, answering the holding prompt, and entering it. Each handled branch consumes
     * the keys so updateGameState does not act on them too.
     */
    public void handleGameKeys() {
        short keysPressed = CanvasHost.instance.keys;
        if (App.paused && (keysPressed & 0x1010) != 0) {
            // The track saved by onVisibility is replayed only in soundMode 1, but it is dropped
            // in every mode so a later pause saves afresh.
            if (leftLabel != null) {
                if (App.soundMode == 1) {
                    App.playSound(leftLabel, -1);
                }
                leftLabel = null;
            }
            App.screenValid = false;
            redrawFlags = -1;
            CanvasHost.instance.keys = 0;
            App.paused = false;
            CanvasHost.instance.paused = false;
            return;
        }
        if (App.interrupted && (keysPressed & 0x1010) != 0) {
            App.resume();
            App.screenValid = false;
            redrawFlags = -1;
            CanvasHost.instance.keys = 0;
            return;
        }
        // While holding, one key resumes play. The other goes to the menu with leftToMenu set, so
        // unloadLevelAssets keeps the board and startGame keeps state for a later resume.
        if (holding) {
            if ((keysPressed & 0x4000) != 0) {
                App.screenValid = false;
                redrawFlags = -1;
                holding = false;
            } else if ((keysPressed & 0x2000) != 0) {
                leftToMenu = true;
                App.menuScreen.openMenu(0, 8, 1);
                CanvasHost.instance.setScreen(App.menuScreen);
                holding = false;
            }
            CanvasHost.instance.keys = 0;
            return;
        }
        // Holding can only start during play (state 8); in other states this key reaches
        // updateGameState unchanged.
        if (state == 8 && (keysPressed & 0x4000) != 0) {
            holding = true;
            CanvasHost.instance.keys = 0;
        }
    }

    /**
     * Starts the sliding message. labelX is placed left of the screen by the widest line, and
     * labelY = 150 - labelX is where it leaves on the right. Example: widest 60 px gives labelX
     * -60 and labelY 210, so the text slides -60 to 75 to 210. A time of 0 keeps it until a key is
     * pressed.
     */
    private void showMessage(String text, String text2, int time) {
        Sprite font = App.font;
        labelText = text;
        int width = font.stringWidth(text);
        int otherWidth;
        if (text2 != null) {
            labelText2 = text2;
            otherWidth = font.stringWidth(text2);
        } else {
            otherWidth = 0;
        }
        // Both assignments happen in one expression; labelX must be set first because labelY is
        // derived from it.
        labelY = 150 - (labelX = -Math.max(width, otherWidth));
        timer = time;
        menuIndex = 1;
    }

    /**
     * Returns true while the message is still on screen, moving 15 px per call in steps 1 and 3.
     * With accept false an untimed message stays in step 2 until a later call passes true, which
     * state 9 uses to hold the text during its animation.
     */
    private boolean updateMessage(boolean accept) {
        switch (menuIndex) {
            case 1:
                labelX = App.approach(labelX, 75, 15);
                if (labelX == 75) {
                    if (timer == 0) {
                        // Consumes keys pressed during the slide-in so they do not dismiss an
                        // untimed message on arrival.
                        CanvasHost.instance.keys = 0;
                    }
                    menuIndex = 2;
                }
                break;
            case 2:
                if (timer == 0) {
                    if (accept && CanvasHost.instance.keys != 0) {
                        menuIndex = 3;
                    }
                    break;
                }
                // A timed message counts down only in step 2, after it has reached the centre.
                if (--timer == 0) {
                    menuIndex = 3;
                }
                break;
            case 3:
                labelX = App.approach(labelX, labelY, 15);
                if (labelX == labelY) {
                    labelText2 = null;
                    labelText = null;
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void drawMessage(Graphics g) {
        if (labelText != null) {
            // The first line takes a different anchor when a second line follows. The second line
            // is drawn at 150 - labelX, mirroring the first, so it enters from the right: at
            // labelX -60 it sits at 210, and both meet at 75.
            App.font.drawString(g, labelText, labelX, 75, 1 | (labelText2 != null ? 32 : 16));
            if (labelText2 != null) {
                App.font.drawString(g, labelText2, 150 - labelX, 75, 1);
            }
        }
    }

    /**
     * Restarts the animation only when the index changes or nothing is playing, so the idle code
     * can call it every frame without resetting it. A time of 0 makes it last until clearSprite or
     * another expiry.
     */
    private void showSprite(int index, int time) {
        if (index != animFrame || animSprite.frames == null) {
            animSprite.start(150, 150, santaFrames[index], 3, 0);
            animFrame = index;
        }
        animTimer = time;
    }

    private void clearSprite() {
        animSprite.frames = null;
        animFrame = -1;
        animTimer = 0;
    }

    /**
     * animTimer 0 means no expiry, so the decrement runs only for timed animations and stops them
     * on the frame it reaches 0.
     */
    private void updateSprite() {
        if (animSprite.frames != null) {
            animSprite.animate();
        }
        if (animTimer != 0 && --animTimer == 0) {
            animSprite.frames = null;
        }
    }

    private void drawSprite(Graphics g) {
        if (animSprite.frames != null) {
            // Positions are read back as x >> 8, the same scaling updateGauge uses for bubbles, so
            // start stores pixel coordinates multiplied by 256.
            santaSprite.draw(g, animSprite.frame, animSprite.x >> 8, animSprite.y >> 8, 0);
        }
    }

    /**
     * Applies an item's area effect to the 3x3 block around (cx, cy), clipped to live columns and
     * rows 0..14. Item 32 empties each occupied neighbour, 80 sets their frozen bit and 96
     * recolours them; other values only play effects. Cleared neighbours become gauge points, so
     * clearing 4 neighbours sends a bubble worth 4.
     */
    private void spreadTile(int cx, int cy, int item) {
        int centreEffect = 1;
        int clearCount = 0;
        for (int ny = cy - 1; ny <= cy + 1; ny++) {
            for (int nx = cx - 1; nx <= cx + 1; nx++) {
                if (nx >= 0 && nx < columns && ny >= 0 && ny < 15) {
                    int ci = ny * 15 + nx;
                    byte current;
                    if ((current = board[ci]) != 0) {
                        switch (item) {
                            case 32:
                                board[ci] = 0;
                                // A neighbour that is itself a 32 item chains its own blast. The
                                // recursion ends because each cell is set to 0 before recursing
                                // and empty cells are skipped.
                                if ((current & ~0xf) == 32) {
                                    spreadTile(nx, ny, 32);
                                } else {
                                    addEffect(nx, ny, 0, 2);
                                }
                                clearCount++;
                                // centreEffect ends with the value of the last occupied
                                // neighbour's case. For 96 it becomes -1, so the centre effect is
                                // skipped when anything was recoloured.
                                centreEffect = 1;
                                break;
                            case 80:
                                if (current != 0) {
                                    board[ci] |= 8;
                                }
                                centreEffect = 2;
                                break;
                            case 96:
                                if (current != 0) {
                                    // Keeps bits 3-7 (frozen flag and item type) and replaces only
                                    // the colour with a random one from 1..tileBase.
                                    board[ci] = (byte) (board[ci] & 0xf8 | App.randomRange(1, tileBase));
                                    addEffect(nx, ny, 5, 2);
                                }
                                centreEffect = -1;
                                break;
                            default:
                                addEffect(nx, ny, 0, 1);
                                break;
                        }
                    }
                }
            }
        }
        if (centreEffect != -1) {
            addEffect(cx, cy, centreEffect, 2);
        }
        if (clearCount != 0) {
            spawnFloat(cx, cy, clearCount);
        }
    }

    /**
     * Runs one queued item's effect after its group has been removed. -128 sends a bubble worth
     * -5, 112 one worth 5, -96 adds 100 score, 48 and 64 lower and raise minGroupSize, -112 may
     * drop new blocks into the top row, and 32, 80 and 96 use spreadTile. Every type ends with
     * effect 4 on its cell.
     */
    private void applyItem(int cx, int cy, int type) {
        switch (type) {
            case -128:
                spawnFloat(cx, cy, -5);
                break;
            case -112:
                for (int i = 0; i < columns; i++) {
                    // Each empty top-row cell of a live column gets a new block with chance 1 in
                    // tileBase; 0x10 marks it as a plain block.
                    if (board[i] == 0 && App.randomInt(tileBase) == 0) {
                        board[i] = (byte) (0x10 | App.randomRange(1, tileBase));
                        Sprite.spawn(cellSprites, -1, originX + i * 10 + 5, 5, tileFrames[3], 2, -1);
                    }
                }
                break;
            case -96:
                score += 100;
                redrawFlags |= 1;
                break;
            case 32:
                spreadTile(cx, cy, 32);
                CanvasHost.instance.vibrate(100);
                break;
            case 48:
                minGroupSize--;
                break;
            case 64:
                minGroupSize++;
                break;
            case 80:
                spreadTile(cx, cy, 80);
                break;
            case 96:
                spreadTile(cx, cy, 96);
                break;
            case 112:
                spawnFloat(cx, cy, 5);
                break;
            default:
                break;
        }
        addEffect(cx, cy, 4, 2);
    }

    /**
     * Fills all 225 cells with plain blocks (0x10) in random colours 1..quota and restores the
     * full 15-column layout. highlight is reset because its index would point into the old board.
     */
    private void initBoard(int quota) {
        highlight = -1;
        for (int ci = board.length - 1; ci >= 0; ci--) {
            int color = App.randomRange(1, quota);
            board[ci] = (byte) (color | 0x10);
        }
        originX = 0;
        columns = 15;
        phase = 0;
    }

    // Sends a bubble from the cell to the gauge; its value is added on arrival.
    private void spawnFloat(int cx, int cy, int val) {
        // target is the gauge after this bubble lands, and the bubble flies to the x halfway
        // between now and then. Example: gauge 0 and val 10 give target 10, midpoint (0 + 10) >> 1
        // = 5, and destX = 4 + 5 * 143 / 225 = 7.
        int target = App.clamp(gauge + val, 0, 225);
        int destX = 4 + (gauge + target >> 1) * 143 / 225;
        int index;
        // When the pool has no free bubble, nothing is sent and this value never reaches the
        // gauge.
        if ((index = Sprite.spawn(bubbles, -1, originX + cx * 10 + 5, cy * 10 + 5, tileFrames[3], 2, 0)) != -1) {
            bubbles[index].moveTo(destX, 158, 8);
            bubbles[index].value = (byte) val;
            bubblesFlying = true;
        }
    }

    /**
     * Moves all bubbles. A bubble whose position equals its target adds its value once, since
     * value is then set to 0, and restarts with the landing frames at the same pixel.
     * bubblesFlying is rebuilt from the sprites still running.
     */
    private void updateGauge() {
        boolean wereFlying = bubblesFlying;
        Sprite.updateAll(bubbles);
        bubblesFlying = false;
        for (int i = bubbles.length - 1; i >= 0; i--) {
            Sprite bubble;
            if ((bubble = bubbles[i]).frames != null) {
                bubblesFlying = true;
                if (bubble.value != 0 && bubble.x == bubble.targetX && bubble.y == bubble.targetY) {
                    gauge = App.clamp(gauge + bubble.value, 0, 225);
                    redrawFlags |= 2;
                    bubble.start(bubble.x >> 8, bubble.y >> 8, tileFrames[4], 2, -1);
                    bubble.value = 0;
                }
            }
        }
        // gaugeSettled fires on the frame the last bubble ends, so the stage checks see the gauge's
        // final value.
        if (wereFlying && !bubblesFlying) {
            gaugeSettled = true;
        }
    }

    /**
     * Spawns a one-shot effect on board cell (x, y). maxHeight keeps the longest effect length in
     * frames, length times repeat count, which phase 1 waits out. Example: tileFrames[0] has 4
     * frames, so num 2 needs 8 frames.
     */
    private void addEffect(int x, int y, int type, int num) {
        Sprite.spawn(cellSprites, -1, originX + x * 10 + 5, y * 10 + 5, tileFrames[type], num, -1);
        maxHeight = Math.max(maxHeight, tileFrames[type].length * num);
    }

    // pass 1 marks the connected group, pass 2 removes it and queues its items
    private void floodFill(byte target, int x, int y, int pass, int keepMarks) {
        int index = y * 15 + x;
        if ((board[index] & 0xf) != target) {
            return;
        }
        // Pass 1 needs groupBits to avoid revisiting cells. Pass 2 needs no mark because it sets
        // the cell to 0 before recursing, and 0 can no longer match.
        switch (pass) {
            case 1:
                if (isBitSet(groupBits, x, y)) {
                    return;
                }
                setBit(groupBits, x, y);
                matchCount++;
                break;
            case 2:
                {
                    byte t;
                    // Plain blocks (16) only play the break effect; any other type is queued as x,
                    // y and type for processTile to run after the whole group is gone.
                    if ((t = (byte) (board[index] & ~7)) != 16) {
                        queue[queueLen++] = (byte) x;
                        queue[queueLen++] = (byte) y;
                        queue[queueLen++] = t;
                    } else {
                        addEffect(x, y, 0, 1);
                    }
                    board[index] = 0;
                    break;
                }
            default:
                break;
        }
        if (x > 0) {
            floodFill(target, x - 1, y, pass, keepMarks);
        }
        // The full 15-wide grid is walked, but cells beyond the live columns are 0 after shifting
        // and never match.
        if (x < 14) {
            floodFill(target, x + 1, y, pass, keepMarks);
        }
        if (y > 0) {
            floodFill(target, x, y - 1, pass, keepMarks);
        }
        if (y < 14) {
            floodFill(target, x, y + 1, pass, keepMarks);
        }
    }

    /**
     * Measures (pass 1) or removes (pass 2) the group at (cx, cy) and returns matchCount, which
     * only pass 1 raises, so pass 2 returns 0. An empty or frozen start cell returns 0 without
     * filling. Pass 2 also sets maxHeight to 4 as the minimum effect wait.
     */
    private int processTile(int cx, int cy, int pass, int keepMarks) {
        matchCount = 0;
        byte current;
        byte colorType = (byte) ((current = board[cy * 15 + cx]) & 7);
        boolean removing = false;
        switch (pass) {
            case 1:
                // keepMarks 0 starts a fresh selection. hasRemovableGroup passes 1 so that marks
                // pile up and each group is measured only once.
                if (keepMarks == 0) {
                    clearBits(groupBits);
                }
                break;
            case 2:
                removing = true;
                maxHeight = 4;
                break;
            default:
                break;
        }
        if (colorType != 0 && (current & 8) == 0) {
            queueLen = 0;
            floodFill(colorType, cx, cy, pass, keepMarks);
            // Item effects run only after the whole group is gone, so a blast sees the group's
            // cells already empty. The clamp afterwards keeps minGroupSize within 1..3 even when
            // one group holds several 48 or 64 items.
            for (int i = 0; i < queueLen; i += 3) {
                applyItem(queue[i], queue[i + 1], queue[i + 2]);
            }
            minGroupSize = App.clamp(minGroupSize, 1, 3);
            if (removing) {
                // slideStep 5 is the first offset drawFall uses. Phase 1 makes drawPlayfield wait
                // maxHeight frames for the effects before the fall starts.
                slideStep = 5;
                phase = 1;
            }
        }
        return matchCount;
    }

    /**
     * Returns whether any group of at least minCount cells exists. It leaves groupBits holding
     * every group it scanned, so the caller must force a fresh selection afterwards.
     */
    private boolean hasRemovableGroup(int minCount) {
        clearBits(groupBits);
        int index = 0;
        for (int cy = 0; cy < 15; cy++) {
            for (int cx = 0; cx < 15; cx++) {
                if (board[index++] != 0 && !isBitSet(groupBits, cx, cy) && processTile(cx, cy, 1, 1) >= minCount) {
                    return true;
                }
            }
        }
        return false;
    }

    // True when a cell of the bottom row is empty, i.e. a column has been cleared.
    private boolean hasEmptyColumn() {
        // Starts at the bottom cell of the last live column: row 14 begins at 210, so 15 columns
        // start at 224 and the scan runs leftwards to 210.
        int index = 210 + (columns - 1);
        for (int n = columns; n != 0; n--) {
            if (board[index--] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the 15x15 cells in 10 px steps from (ox, oy); oy moves down per row. Cells of the
     * marked group shift 1 px left on odd frames, frozen cells show the overlay frame instead of
     * their block, and the blinking face, sometimes swapped for frame 39, is drawn last.
     */
    private void drawBoard(Graphics g, int ox, int oy) {
        int ci = 0;
        for (int y = 0; y < 15; y++) {
            short fixed = groupBits[y];
            int px = ox;
            for (int x = 0; x < 15; x++) {
                byte current;
                if ((current = board[ci]) != 0) {
                    if ((fixed & 1 << x) != 0) {
                        sprites[(current & 7) - 1].draw(g, tiles[current >> 4 & 0xf].frame, px - (App.frameCount & 1), oy, 0);
                    } else if ((current & 8) == 0) {
                        sprites[(current & 7) - 1].draw(g, tiles[current >> 4 & 0xf].frame, px, oy, 0);
                    } else {
                        spriteSheet.draw(g, tiles[11].frame, px, oy, 0);
                    }
                }
                ci++;
                px += 10;
            }
            oy += 10;
        }
        if (highlight != -1) {
            int x = highlight % 15;
            int y = highlight / 15;
            if (isBitSet(groupBits, x, y)) {
                spriteSheet.draw(g, App.randomInt(30) == 0 ? 39 : hintFrame, originX + x * 10 - (App.frameCount & 1), y * 10, 0);
                return;
            }
            spriteSheet.draw(g, App.randomInt(30) == 0 ? 39 : hintFrame, originX + x * 10, y * 10, 0);
        }
    }

    // Lets the blocks above emptied cells fall down.
    private void drawFall(Graphics g, int ox, int oy) {
        boolean falling = false;
        int ci = 210;
        for (int x = 0; x < 15; x++) {
            int py = oy + 140;
            byte offPixel = 0;
            for (int y = 14; y >= 0; y--) {
                byte current;
                if ((current = board[ci]) != 0) {
                    if (y < 14 && board[ci + 15] == 0) {
                        offPixel = slideStep;
                    }
                    if ((current & 8) == 0) {
                        sprites[(current & 7) - 1].draw(g, tiles[current >> 4 & 0xf].frame, ox, py + offPixel, 0);
                    } else {
                        spriteSheet.draw(g, tiles[11].frame, ox, py + offPixel, 0);
                    }
                    if (offPixel == 10) {
                        board[ci + 15] = current;
                        board[ci] = 0;
                    }
                }
                py -= 10;
                ci -= 15;
            }
            // falling is true while any column still had a gap in this frame.
            if (offPixel != 0) {
                falling = true;
            }
            // After 15 rows ci stands at x - 15; adding 226 gives 211 + x, the bottom cell of the
            // next column.
            ci += 226;
            ox += 10;
        }
        // While App.interrupted is set the frame is drawn but the step counters do not advance.
        if (App.interrupted) {
            return;
        }
        // slideStep runs 5, then 10, where rows move, then back to 5, so each one-row drop takes
        // two frames. When nothing fell this frame, an emptied column sends play to the shift
        // phase and otherwise back to phase 0.
        if (falling) {
            if (slideStep == 10) {
                slideStep = 5;
                return;
            }
            if ((slideStep += 5) >= 10) {
                slideStep = 10;
            }
        } else {
            if (hasEmptyColumn()) {
                phase = 3;
                return;
            }
            phase = 0;
        }
    }

    // Shifts the columns right of an empty column to the left.
    private void drawColumnShift(Graphics g, int ox, int oy) {
        int ci = 210;
        int nx = 0;
        for (int x = 0; x < 15; x++) {
            boolean emptyColumn = true;
            int py = oy + 140;
            for (int y = 14; y >= 0; y--) {
                byte current;
                if ((current = board[ci]) != 0) {
                    if ((current & 8) == 0) {
                        sprites[(current & 7) - 1].draw(g, tiles[current >> 4 & 0xf].frame, ox + nx, py, 0);
                    } else {
                        spriteSheet.draw(g, tiles[11].frame, ox + nx, py, 0);
                    }
                    if (nx == -10) {
                        board[ci - 1] = current;
                        board[ci] = 0;
                    }
                    emptyColumn = false;
                }
                py -= 10;
                ci -= 15;
            }
            ci += 226;
            ox += 10;
            // nx is set once and kept, so every column right of the first empty one slides.
            if (emptyColumn) {
                nx = -slideStep;
            }
        }
        if (App.interrupted) {
            return;
        }
        // One shift takes two frames at 5 then 10. After the step at 10, the board loses a column
        // and originX moves 5 px right, half a column, so the narrower board stays centred. A
        // further empty column repeats the shift.
        if (slideStep != 10) {
            if ((slideStep += 5) >= 10) {
                slideStep = 10;
            }
        } else {
            columns--;
            originX += 5;
            if (hasEmptyColumn()) {
                slideStep = 5;
                return;
            }
            phase = 0;
        }
    }

    private void drawPlayfield(Graphics g, int ox, int oy) {
        // Game phases advance inside painting: phase 1 counts down maxHeight once per paint and
        // hands over to the fall at 0.
        if (phase == 1 && --maxHeight == 0) {
            phase = 2;
        }
        switch (phase) {
            case 0:
            case 1:
                drawBoard(g, ox, oy);
                break;
            case 2:
                drawFall(g, ox, oy);
                break;
            case 3:
                // Adding half of slideStep moves the whole board right while the columns slide
                // left, matching the 5 px originX change made when the shift completes.
                drawColumnShift(g, ox + (slideStep >> 1), oy);
                break;
            default:
                break;
        }
        updateHint();
    }

    /**
     * Row masks are indexed by y, with bit x for the column; a short holds 16 bits, enough for the
     * 15 board columns or the 8 picture cells. This sets every bit, including the unused high
     * ones.
     */
    private static void fillBits(short[] flags) {
        for (int i = flags.length - 1; i >= 0; i--) {
            flags[i] = -1;
        }
    }

    private static void setBit(short[] flags, int bx, int by) {
        flags[by] |= 1 << bx;
    }

    private static void clearBits(short[] flags) {
        for (int i = flags.length - 1; i >= 0; i--) {
            flags[i] = 0;
        }
    }

    private static void clearBit(short[] flags, int bx, int by) {
        flags[by] &= ~(1 << bx);
    }

    private static boolean isBitSet(short[] flags, int bx, int by) {
        if ((flags[by] & 1 << bx) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Makes five random tries for an unfrozen plain block in a live column and turns the first one
     * found into an item, keeping its colour bits. Odds by roll 1..100: 30% type -96, 20% 112 or
     * -128, 15% 48 or 64, 10% 32, 10% -112, 10% 96 and 5% 80; a roll of 62 gives 48 or 64. If all
     * tries miss, no item appears.
     */
    private void spawnItem() {
        for (int i = 0; i < 5; i++) {
            int x = App.randomInt(columns);
            int y;
            int ci = (y = App.randomInt(15)) * 15 + x;
            if ((board[ci] & ~0xf) == 16) {
                board[ci] &= 0xf;
                int rand;
                int item;
                if ((rand = App.randomRange(1, 100)) <= 30) {
                    item = -96;
                } else if (rand <= 50) {
                    item = App.randomInt(2) == 0 ? 112 : -128;
                } else if (rand <= 65) {
                    item = App.randomInt(2) == 0 ? 48 : 64;
                } else if (rand <= 75) {
                    item = 32;
                } else if (rand <= 85) {
                    item = -112;
                } else if (rand <= 95) {
                    item = 96;
                } else {
                    item = 80;
                }
                board[ci] |= item;
                addEffect(x, y, 3, 3);
                // The sound index is the item's type nibble, so type -96 (0xA0) plays effect 10.
                App.playEffect(item >> 4 & 0xf);
                return;
            }
        }
    }

    private void allocBuffers() {
        // Five label slots with four shorts each for x, y and frames to live.
        labelSlots = new short[20];
        labels = new String[5];
    }

    private void freeBuffers() {
        labelSlots = null;
        for (int i = 4; i >= 0; i--) {
            labels[i] = null;
        }
        labels = null;
    }

    /**
     * Places text in the highest free slot, searching from 4 down, and returns -1 when all are
     * taken. Align 1 centres the text on (x, y), 2 centres it on the screen by undoing the view
     * offset, and 3 treats (x, y) as an offset from the centre of the cursor cell.
     */
    private int addLabel(int x, int y, String text, int ttl, int align) {
        int i = 4;
        while (i >= 0 && labels[i] != null) {
            i--;
        }
        if (i > 0) {
            int width = App.font.stringWidth(text);
            switch (align) {
                case 1:
                    x -= width >> 1;
                    y -= App.font.x >> 1;
                    break;
                case 2:
                    x = -App.offsetX + (App.screenWidth - width >> 1);
                    y = -App.offsetY + (App.screenHeight - App.font.x >> 1);
                    break;
                case 3:
                    x += originX + cursorX * 10 + 5 - (width >> 1);
                    y += cursorY * 10 + 5 - (App.font.x >> 1);
                    break;
                default:
                    break;
            }
            labelSlots[i << 2] = (short) x;
            labelSlots[(i << 2) + 1] = (short) y;
            labelSlots[(i << 2) + 2] = (short) ttl;
            labels[i] = text;
        }
        return i;
    }

    /**
     * Each live label rises 1 px per frame while its frame count runs down. The post-decrement
     * frees it one frame after the count reaches 0, so a label given 10 frames rises 10 px and
     * goes on the 11th update.
     */
    private void updateLabels() {
        int i = 4;
        int off = 16;
        while (i >= 0) {
            if (labels[i] != null) {
                if (labelSlots[off + 2]-- == 0) {
                    labels[i] = null;
                } else {
                    labelSlots[off + 1]--;
                }
            }
            i--;
            off -= 4;
        }
    }

    private void drawLabels(Graphics g) {
        int i = 4;
        int off = 16;
        while (i >= 0) {
            if (labels[i] != null) {
                App.font.drawString(g, labels[i], labelSlots[off], labelSlots[off + 1], 0);
            }
            i--;
            off -= 4;
        }
    }

    private void clearLabels() {
        for (int i = 4; i >= 0; i--) {
            labels[i] = null;
        }
    }

    // Picks a random plain block now and then and lets its face blink.
    private void updateHint() {
        if (state != 8) {
            return;
        }
        if (phase != 0) {
            highlight = -1;
            return;
        }
        if (highlight != -1) {
            if (blinkTimer-- == 0) {
                highlight = -1;
            } else if (blinkPhase == 0) {
                if (App.randomInt(10) == 0) {
                    hintFrame = (byte) App.randomRange(35, 38);
                    blinkPhase = App.randomRange(16, 32);
                }
            } else if (--blinkPhase == 0) {
                hintFrame = 34;
            }
        } else {
            int x = App.randomInt(columns);
            int y = App.randomInt(15);
            if ((board[y * 15 + x] & ~7) == 16) {
                highlight = y * 15 + x;
                blinkTimer = App.randomRange(80, 128);
                hintFrame = 34;
                blinkPhase = 0;
            }
        }
    }

    /**
     * Loads the level's picture into bgImage but draws only the cover pattern into canvasBuffer,
     * tiled 40x20 from (-5, -5). The cover cycles through five images: level 6 uses "/bl1.png".
     * Then all 64 cells are marked covered, and each earlier difficulty replays 13 walker steps
     * without effects, so difficulty 3 starts with 26 cells open.
     */
    private void loadStagePicture() {
        bgImage = null;
        System.gc();
        try {
            bgImage = Image.createImage("/t" + levelNum + ".png");
            Graphics g = canvasBuffer.getGraphics();
            Image layer = Image.createImage("/bl" + ((levelNum - 1) % 5 + 1) + ".png");
            for (int y = -5; y < 150; y += 20) {
                for (int x = -5; x < 150; x += 40) {
                    g.drawImage(layer, x, y, 0);
                }
            }
        } catch (IOException e) {}
        fillBits(coveredBits);
        robotY = 0;
        robotX = 0;
        robotDir = 0;
        for (int i = 1; i < difficulty; i++) {
            for (int j = 0; j < 13; j++) {
                moveRobot(false);
            }
        }
    }

    // Uncovers one 20x20 cell of the stage picture.
    private void paintCell(int cx, int cy, boolean erase) {
        clearBit(coveredBits, cx, cy);
        int baseX = -5 + cx * 20;
        int baseY = -5 + cy * 20;
        Graphics g;
        (g = canvasBuffer.getGraphics()).setClip(baseX, baseY, 20, 20);
        g.drawImage(bgImage, 0, 0, 0);
        // Masking with 0xe0 rounds down to a multiple of 32, which is valid because coordinates
        // stay below 256. Every cell therefore tiles from the same 32-pixel grid, and the overlay
        // joins up across cell borders. Example: cx 2 gives baseX 35 and startX (40 & 0xe0) - 5 =
        // 27.
        int startX = (baseX + 5 & 0xe0) - 5;
        for (int y = (baseY + 5 & 0xe0) - 5; y < baseY + 20; y += 32) {
            for (int x = startX; x < baseX + 20; x += 32) {
                g.drawImage(tileImage, x, y, 0);
            }
        }
        if (erase) {
            Sprite.spawn(cellSprites, -1, baseX + 10, baseY + 10, tileFrames[6], 3, -1);
        }
    }

    // Walks an inward spiral over the 8x8 picture cells.
    private void moveRobot(boolean erase) {
        paintCell(robotX, robotY, erase);
        int x = 0;
        int y = 0;
        for (int i = 0; i < 2; i++) {
            x = robotX;
            y = robotY;
            switch (robotDir) {
                case 0:
                    x++;
                    break;
                case 1:
                    y++;
                    break;
                case 2:
                    x--;
                    break;
                case 3:
                    y--;
                    break;
                default:
                    break;
            }
            if (x >= 0 && x < 8 && y >= 0 && y < 8 && isBitSet(coveredBits, x, y)) {
                break;
            }
            robotDir = ++robotDir & 3;
        }
        robotX = x;
        robotY = y;
    }

    /**
     * size is the number of cells in the removed group. Worked: 5 cells score 10 * 4 * 4 = 160 and
     * add 5 to the gauge; 2 cells score 10. Six or more cells also spawn an item.
     */
    private void scoreGroup(int size) {
        // The square makes the score grow fast with size, and the gauge bubble is worth exactly
        // the cell count.
        int addScore = 10 * (size - 1) * (size - 1);
        score += addScore;
        spawnFloat(cursorX, cursorY, size);
        addLabel(0, -10, Integer.toString(addScore), 10, 3);
        redrawFlags |= 3;
        if (size >= 6) {
            showSprite(4, 48);
            spawnItem();
            addEffect(cursorX, cursorY, 7, 2);
        }
    }

    /**
     * Runs once per frame unless interrupted or paused. "break step" skips play and effect updates
     * and only animates tiles and santa. Case 8 and 100 jump straight to the play block, while 7
     * and 9 fall through to the state-7 check, the play block and the effect updates. State 0
     * returns early, so even frameCount stays put until paintGame moves it to 1.
     */
    public void updateGameState() {
        if (!App.interrupted && !App.paused) {
            short input = CanvasHost.instance.keys;
            step: {
                playing: {
                    switch (state) {
                        case 0:
                            return;
                        case 1:
                            clearSprite();
                            state = 2;
                            break step;
                        case 2:
                            switch (levelNum) {
                                case 1:
                                case 2:
                                case 3:
                                    // Levels 1-3 use four colours, 4-5 use five and level 6 uses
                                    // six; other levels keep the previous value.
                                    tileBase = 4;
                                    break;
                                case 4:
                                case 5:
                                    tileBase = 5;
                                    break;
                                case 6:
                                    tileBase = 6;
                                    break;
                                default:
                                    break;
                            }
                            clearBits(groupBits);
                            loadStagePicture();
                            redrawFlags = -1;
                            state = 3;
                            break step;
                        case 3:
                            {
                                // Progress is saved at the start of every board, so continuing
                                // from the menu resumes this level and difficulty with the score
                                // earned so far.
                                if (score > App.highScore) {
                                    App.highScore = score;
                                }
                                App.savedLevel = levelNum;
                                App.savedStage = difficulty;
                                App.savedScore = score;
                                App.savedCounter = App.counter;
                                App.save();
                                initBoard(tileBase);
                                clearSprite();
                                clearLabels();
                                cursorX = 7;
                                cursorY = 7;
                                minGroupSize = 2;
                                activeIndex = -1;
                                gauge = 0;
                                // Worked: level 1, difficulty 1 gives rate 40 and gaugeMax 40 *
                                // 225 / 100 = 90. Level 6, difficulty 5 gives 40 + 29 * 4 / 3 = 78
                                // and gaugeMax 175.
                                int gaugeRate = 40 + ((levelNum - 1) * 5 + (difficulty - 1)) * 4 / 3;
                                gaugeMax = gaugeRate * 225 / 100;
                                System.out.println("%=" + gaugeRate + " (" + gaugeMax + ")");
                                gaugeSettled = false;
                                bubblesFlying = false;
                                // Untimed, so play waits until the player presses a key.
                                showMessage(App.texts[0], levelNum + "-" + difficulty, 0);
                                state = 6;
                                break step;
                            }
                        case 6:
                            if (!updateMessage(true)) {
                                clearSprite();
                                idleTicks = 0;
                                state = 7;
                            }
                            break step;
                        case 7:
                            break;
                        case 8:
                        case 100:
                            break playing;
                        case 9:
                            switch (subState) {
                                case 0:
                                    clearBits(groupBits);
                                    activeIndex = -1;
                                    highlight = -1;
                                    showMessage(App.texts[1], App.texts[2], 0);
                                    scanX = 0;
                                    introTimer = 0;
                                    showSprite(0, 64);
                                    subState++;
                                    break;
                                case 1:
                                    {
                                        updateMessage(false);
                                        if (introTimer == 0) {
                                            // Clears one board row every third frame, with
                                            // introTimer counting 2, 1, 0. scanX is the row here
                                            // even though the loop names its variable col.
                                            if (scanX < 15) {
                                                int ci = scanX * 15;
                                                for (int col = 0; col < 15; col++) {
                                                    if (board[ci] != 0) {
                                                        addEffect(col, scanX, 0, 1);
                                                        board[ci] = 0;
                                                    }
                                                    ci++;
                                                }
                                                scanX++;
                                                introTimer = 2;
                                                break;
                                            }
                                            // scanX is reused to count the 13 walker steps that
                                            // uncover this difficulty's share of the picture, one
                                            // every fourth frame.
                                            scanX = 13;
                                            introTimer = 0;
                                            subState++;
                                            break;
                                        }
                                        introTimer--;
                                        break;
                                    }
                                case 2:
                                    {
                                        updateMessage(false);
                                        if (introTimer == 0) {
                                            moveRobot(true);
                                            introTimer = 3;
                                            scanX--;
                                        } else {
                                            introTimer--;
                                        }
                                        if (scanX == 0) {
                                            subState++;
                                        }
                                        break;
                                    }
                                case 3:
                                    if (!updateMessage(true)) {
                                        clearSprite();
                                        // Five difficulties make a level; after the fifth the
                                        // level is recorded as unlocked and the full picture is
                                        // revealed in state 10.
                                        if (++difficulty > 5) {
                                            App.unlockedLevels = Math.max(App.unlockedLevels, levelNum);
                                            App.save();
                                            state = 10;
                                            subState = 0;
                                        } else {
                                            state = 3;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            switch (subState) {
                                case 0:
                                    scanX = 0;
                                    showSprite(1, 64);
                                    subState++;
                                    break;
                                case 1:
                                    {
                                        // The revealed square grows 10 px per frame around (75,
                                        // 75); past 75 it covers the whole 150x150 buffer.
                                        scanX += 10;
                                        Graphics graphics;
                                        (graphics = canvasBuffer.getGraphics()).setClip(75 - scanX, 75 - scanX, scanX << 1, scanX << 1);
                                        graphics.drawImage(bgImage, 0, 0, 0);
                                        if (scanX > 75) {
                                            subState++;
                                        }
                                        break;
                                    }
                                case 2:
                                    if ((input & 0x1010) != 0) {
                                        // After level 6 the saved progress is reset to the start
                                        // and the menu plays its ending (menuState 8).
                                        if (++levelNum > 6) {
                                            if (score > App.highScore) {
                                                App.highScore = score;
                                            }
                                            App.savedLevel = 1;
                                            App.savedStage = 1;
                                            App.savedScore = 0;
                                            App.savedCounter = 0;
                                            App.save();
                                            menuState = 8;
                                            CanvasHost.instance.setScreen(App.menuScreen);
                                            return;
                                        }
                                        difficulty = 1;
                                        state = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break step;
                        default:
                            break step;
                    }
                    if (state == 7) {
                        if (App.playEffect(11)) {
                            return;
                        }
                        if (App.playEffect(12)) {
                            return;
                        }
                        if (App.playEffect(13)) {
                            return;
                        }
                        if (App.playEffect(14)) {
                            return;
                        }
                        state = 8;
                    }
                }
                if (!holding && state == 8 && phase == 0) {
                    // The gauge is judged only when the board is still and the last bubble has
                    // landed, so neither value can still change.
                    if (gaugeSettled) {
                        if (gauge >= gaugeMax) {
                            state = 9;
                            subState = 0;
                            break step;
                        }
                        // When no group of at least minGroupSize cells remains, the game is over.
                        // Saving difficulty 1 with score 0 makes continue restart this level.
                        if (!hasRemovableGroup(minGroupSize)) {
                            state = 100;
                            subState = 0;
                            if (score > App.highScore) {
                                App.highScore = score;
                            }
                            App.savedLevel = levelNum;
                            App.savedStage = 1;
                            App.savedScore = 0;
                            App.savedCounter = 0;
                            App.save();
                            break step;
                        }
                        // Setting -1 recomputes the selection with keepMarks 0, which clears the
                        // marks hasRemovableGroup left behind.
                        activeIndex = -1;
                        gaugeSettled = false;
                    }
                    // After 480 idle frames the idle animation is requested every frame;
                    // showSprite does not restart it, and any key removes it.
                    if (input != 0) {
                        clearSprite();
                        idleTicks = 0;
                    } else if (idleTicks > 480) {
                        showSprite(2, 0);
                    } else {
                        idleTicks++;
                    }
                    int prevX = cursorX;
                    int prevY = cursorY;
                    // moveDelay 1 makes a held key move the cursor every second frame. Up beats
                    // down and left beats right, but one vertical and one horizontal step can
                    // combine.
                    if (moveDelay == 0) {
                        if ((input & 0x101) != 0) {
                            cursorY--;
                        } else if ((input & 0x202) != 0) {
                            cursorY++;
                        }
                        if ((input & 0x404) != 0) {
                            cursorX--;
                        } else if ((input & 0x808) != 0) {
                            cursorX++;
                        }
                        cursorX = App.clamp(cursorX, 0, columns - 1);
                        cursorY = App.clamp(cursorY, 0, 14);
                        if (cursorX != prevX || cursorY != prevY) {
                            moveDelay = 1;
                        }
                    } else {
                        moveDelay--;
                    }
                    // The group is recomputed only when the cursor moved or activeIndex was reset.
                    // A group below minGroupSize has its marks cleared so drawBoard does not shake
                    // it.
                    if (activeIndex == -1 || cursorX != prevX || cursorY != prevY) {
                        activeIndex = processTile(cursorX, cursorY, 1, 0);
                        if (activeIndex >= minGroupSize) {
                            App.playEffect(15);
                        } else {
                            clearBits(groupBits);
                        }
                    }
                    if ((input & 0x1010) != 0) {
                        if (activeIndex >= minGroupSize) {
                            // minGroupSize returns to 2 before pass 2, so items in this group
                            // change it from 2. The size scored comes from the earlier pass-1
                            // measurement.
                            minGroupSize = 2;
                            processTile(cursorX, cursorY, 2, 0);
                            scoreGroup(activeIndex);
                            activeIndex = -1;
                        }
                        CanvasHost.instance.keys &= ~0x1010;
                    }
                }
                // Effects, bubbles and labels advance whenever control gets here, so the state-9
                // animations and the game-over screen keep them moving.
                Sprite.updateAll(cellSprites);
                updateGauge();
                updateLabels();
                if (state == 100) {
                    switch (subState) {
                        case 0:
                            showMessage(App.texts[7], App.texts[8], 0);
                            showSprite(3, 0);
                            subState++;
                            break;
                        case 1:
                            if (!updateMessage(true)) {
                                CanvasHost.instance.setScreen(App.menuScreen);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Tile and santa animations and frameCount advance in every state except 0.
            Sprite.updateAll(tiles);
            updateSprite();
            App.frameCount++;
        }
    }

    /**
     * An invalid screen clears the whole canvas and sets every redraw bit. The 150x150 buffer is
     * created lazily on the first paint. State 0 only becomes 1 here, so stage loading in
     * updateGameState waits for the first paint.
     */
    public void paintGame(Graphics g) {
        if (!App.screenValid) {
            App.beginRepaint();
            App.setViewport(g, 1, 1);
            g.setColor(0);
            g.fillRect(0, 0, App.canvasWidth, App.canvasHeight);
            redrawFlags = -1;
        }
        if (canvasBuffer == null) {
            canvasBuffer = Image.createImage(150, 150);
        }
        App.setViewport(g, 3, 2);
        switch (state) {
            case 0:
                state = 1;
                return;
            case 1:
                return;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 100:
                if ((redrawFlags & 4) != 0) {
                    spriteSheet.draw(g, 7, 0, 0, 0);
                    spriteSheet.draw(g, 8, 0, 0, 0);
                    spriteSheet.draw(g, 9, 0, 0, 0);
                    spriteSheet.draw(g, 10, 0, 0, 0);
                    redrawFlags &= ~4;
                }
                // Frame 10 is drawn every frame, while frames 7-9 are redrawn only when bit 4 asks
                // for it.
                spriteSheet.draw(g, 10, 0, 0, 0);
                // The clip shows the gauge bar only up to gauge * 143 / 225 px; the marker then
                // sits at gaugeMax on the same scale, so gaugeMax 90 puts it at 4 + 57 = 61.
                g.setClip(4, 156, gauge * 143 / 225, 5);
                spriteSheet.draw(g, 18, 4, 156, 0);
                App.setViewport(g, 3, 2);
                spriteSheet.draw(g, 13, 4 + gaugeMax * 143 / 225, 156, 0);
                spriteSheet.draw(g, tiles[14].frame, 4 + gaugeMax * 143 / 225, 156, 0);
                App.setViewport(g, 3, 3);
                g.drawImage(canvasBuffer, 0, 0, 0);
                drawPlayfield(g, originX, 0);
                // The cursor shows only when input is accepted: play state with a still board.
                if (state == 8 && phase == 0) {
                    spriteSheet.draw(g, tiles[13].frame, originX + cursorX * 10, cursorY * 10, 0);
                }
                Sprite.drawAll(g, cellSprites, spriteSheet);
                drawLabels(g);
                drawSprite(g);
                drawMessage(g);
                if (state == 10 && subState == 2 && (App.frameCount & 0xf) > 7) {
                    App.font.drawString(g, App.texts[3], 75, 75, 17);
                }
                App.setViewport(g, 3, 2);
                spriteSheet.draw(g, tiles[12].frame, 0, 0, 0);
                // Frame 3 marks a limit of 1 and frame 4 a limit of 3; the default 2 shows
                // nothing.
                if (minGroupSize != 2) {
                    sprites[3].draw(g, minGroupSize == 1 ? 3 : 4, 34, -35, 0);
                }
                App.drawNumber(g, score, 6, 48, -35, spriteSheet.sheets[6].image);
                Sprite.drawAll(g, bubbles, spriteSheet);
                App.drawStatus(g);
                break;
            default:
                break;
        }
        App.setViewport(g, 2, 2);
        // The bottom bar shows three labels while holding and otherwise a single centred prompt
        // while interrupted or paused.
        if (holding || App.interrupted || App.paused) {
            g.setColor(0);
            g.fillRect(0, App.screenHeight - App.smallFont.x - 2, App.screenWidth, App.smallFont.x + 2);
            if (holding) {
                App.smallFont.drawString(g, App.texts[4], 1, App.screenHeight - 1, 32);
                App.smallFont.drawString(g, App.texts[6], App.centerX, App.screenHeight - 1, 33);
                App.smallFont.drawString(g, App.texts[5], App.screenWidth - 1, App.screenHeight - 1, 34);
                return;
            }
            App.smallFont.drawString(g, App.texts[3], App.centerX, App.screenHeight - 1, 33);
        }
    }

    /**
     * Builds the menu instance: mode -1 routes every dispatch to the menu half, menuState 1 starts
     * the title sequence, and cursorX Integer.MAX_VALUE makes paintMenu place the arrow directly
     * the first time.
     */
    public GameScreen(int i) {
        mode = -1;
        menuIndex = 0;
        pausedMusic = null;
        menuState = 1;
        cursorX = Integer.MAX_VALUE;
        board = null;
        labelText2 = null;
        leftLabel = null;
    }

    /**
     * Same pause handling as onVisibility, but it saves the title track in pausedMusic.
     */
    public final void onShowTitle(boolean vis) {
        if (vis) {
            App.screenValid = false;
            return;
        }
        if (!App.paused) {
            App.paused = true;
            pausedMusic = App.currentMusic;
            App.stopSound();
            CanvasHost.instance.paused = true;
        }
    }

    public void onShow(boolean vis) {
        if (mode != -1) {
            onVisibility(vis);
            return;
        }
        onShowTitle(vis);
    }

    /**
     * Returns true. The title track starts here except on the very first entry (menuState 1),
     * where updateMenu starts it after the sound question. Coming back to menuState 8 restarts the
     * ending from its first step.
     */
    public final boolean startTitle() {
        App.frameCount = 0;
        bgImage = null;
        if (menuState != 1) {
            App.playSound("/title.mid", -1);
        }
        if (menuState == 8) {
            endState = 0;
        }
        App.screenValid = false;
        return true;
    }

    public boolean startScreen() {
        if (mode != -1) {
            return startGame();
        }
        return startTitle();
    }

    public final void loadMenu() {
        System.gc();
        try {
            spriteSheet = new Sprite(0, 0).load("/menu.s");
            labels = App.loadText("/menu.txt", null, 0);
            if (board == null) {
                board = new byte[labels.length];
            }
            byte labelCount = 0;
            for (int i = 0; i < board.length; i++) {
                if (i == 7) {
                    board[i] = -1;
                    System.arraycopy(labels, labelCount + 1, labels, labelCount, labels.length - labelCount - 1);
                } else {
                    board[i] = labelCount++;
                }
            }
        } catch (IOException e) {}
        super.loadScreen();
    }

    public void loadScreen() {
        if (mode != -1) {
            loadLevelAssets();
            return;
        }
        loadMenu();
    }

    public final void unloadMenu() {
        spriteSheet.release();
        spriteSheet = null;
        for (int i = labels.length - 1; i >= 0; i--) {
            labels[i] = null;
        }
        labels = null;
        System.gc();
        super.unloadScreen();
    }

    public void unloadScreen() {
        if (mode != -1) {
            unloadLevelAssets();
            return;
        }
        unloadMenu();
    }

    public final void handleMenuKeys() {
        short keysPressed = CanvasHost.instance.keys;
        if (App.paused && (keysPressed & 0x1010) != 0) {
            if (pausedMusic != null) {
                if (App.soundMode == 1) {
                    App.playSound(pausedMusic, -1);
                }
                pausedMusic = null;
            }
            App.screenValid = false;
            CanvasHost.instance.keys = 0;
            App.paused = false;
            CanvasHost.instance.paused = false;
        }
    }

    public void handleKeys() {
        if (mode != -1) {
            handleGameKeys();
            return;
        }
        handleMenuKeys();
    }

    /**
     * Opens the menu spanning entries first..last with entry selected chosen. Example: openMenu(0,
     * 8, 1) gives tileBase 0, queueLen board[8] - 0 + 1 = 8 and menuIndex 1. originX and timer are
     * both set to menuIndex * 28, one row per 28 px, so the list appears without scrolling.
     * activeIndex Integer.MAX_VALUE makes paintMenu recompute the scroll bounds.
     */
    public void openMenu(int first, int last, int selected) {
        tileBase = board[first];
        queueLen = board[last] - board[first] + 1;
        menuIndex = (byte) (board[selected] - tileBase);
        activeIndex = Integer.MAX_VALUE;
        timer = originX = menuIndex * 28;
    }

    /**
     * Picks the soft-label texts for the current menuState. The right label in the list shows only
     * when the open menu is not the main one. robotDir takes the bar's height, smallFont.x + 3, or
     * 0, and text layouts subtract it from the screen height.
     */
    public void updateSoftLabels() {
        int left = -1;
        int right = -1;
        switch (menuState) {
            case 2:
                left = 4;
                right = 5;
                break;
            case 5:
                left = 12;
                if (tileBase != board[0]) {
                    right = 13;
                }
                break;
            case 6:
            case 7:
            case 9:
            case 10:
                left = 12;
                right = 13;
                break;
            case 8:
                left = 12;
                break;
            default:
                break;
        }
        leftLabel = left != -1 ? App.texts[left] : null;
        labelText2 = right != -1 ? App.texts[right] : null;
        robotDir = left == -1 && right == -1 ? 0 : App.smallFont.x + 3;
    }

    /**
     * Advances the menu once per frame unless paused. States 1-4 run the title in order, 5 is the
     * list, 6-10 are pages that return to 5. The ending (8) returns from inside its own switch, so
     * each of its branches increments frameCount itself.
     */
    public final void updateMenu() {
        if (App.paused) {
            return;
        }
        short keysPressed = CanvasHost.instance.keys;
        switch (menuState) {
            case 1:
                bgImage = null;
                loadTitleImages();
                // With sound off, the sound question (state 2) is skipped.
                menuState = App.soundMode == 0 ? (byte) 3 : (byte) 2;
                break;
            case 2:
                if ((keysPressed & 0x2000) != 0) {
                    CanvasHost.instance.keys = 0;
                    menuState = 3;
                    break;
                }
                if ((keysPressed & 0x4000) != 0) {
                    // Choosing this key turns sound off and saves the choice; the other key keeps
                    // the current mode.
                    App.soundMode = 0;
                    App.save();
                    CanvasHost.instance.keys = 0;
                    menuState = 3;
                }
                break;
            case 3:
                App.playSound("/title.mid", -1);
                // Once the drop ends or a key is pressed, the title images are freed and the key
                // is consumed, so it does not also pass the press-a-key step.
                if (updateTitleDrop()) {
                    freeTitleImages();
                    CanvasHost.instance.keys = 0;
                    menuState = 4;
                }
                break;
            case 4:
                if ((keysPressed & 0x3010) != 0) {
                    CanvasHost.instance.keys = 0;
                    bgImage = null;
                    // The cursor starts on entry 0 when the saved progress is the very start, and
                    // on entry 1 otherwise.
                    if (App.savedLevel == 1 && App.savedStage == 1) {
                        openMenu(0, 8, 0);
                    } else {
                        openMenu(0, 8, 1);
                    }
                    menuState = 5;
                }
                break;
            case 5:
                // The list eases 5 px per frame toward timer, and input is ignored until it
                // arrives, so each move is one full 28 px row.
                originX = App.approach(originX, timer, 5);
                if (timer == originX) {
                    if ((keysPressed & 0x101) != 0) {
                        if (menuIndex > 0) {
                            menuIndex--;
                            timer -= 28;
                        }
                    } else if ((keysPressed & 0x202) != 0 && menuIndex < queueLen - 1) {
                        menuIndex++;
                        timer += 28;
                    }
                    int item = tileBase + menuIndex;
                    if ((keysPressed & 0x3010) != 0) {
                        // Entries are identified by line index, so board[k] is compared, never k
                        // itself.
                        if (item == board[0]) {
                            leftToMenu = false;
                            levelNum = 1;
                            difficulty = 1;
                            score = 0;
                            App.counter = App.counterEnabled ? 0 : -1;
                            App.stopSound();
                            CanvasHost.instance.setScreen(App.gameScreen);
                        } else if (item == board[1]) {
                            // A game left through the holding prompt resumes as it was; otherwise
                            // the saved level, difficulty, score and counter are loaded first.
                            if (!leftToMenu) {
                                levelNum = (byte) App.savedLevel;
                                difficulty = (byte) App.savedStage;
                                score = App.savedScore;
                                App.counter = App.counterEnabled ? App.savedCounter : -1;
                            }
                            App.stopSound();
                            CanvasHost.instance.setScreen(App.gameScreen);
                        } else if (item == board[2]) {
                            maxHeight = 0;
                            labelText = null;
                            menuState = 10;
                        } else if (item == board[3]) {
                            // Opens the options menu, entries 10..14, with its first entry
                            // selected; entry 14 returns to the main menu with entry 3 selected.
                            openMenu(10, 14, 10);
                        } else if (item == board[14]) {
                            openMenu(0, 8, 3);
                        } else if (item == board[11]) {
                            // Cycles 0 to 1 and back to 0; mode 2 also goes to 0.
                            switch (App.soundMode) {
                                case 0:
                                    App.soundMode++;
                                    break;
                                case 1:
                                    App.soundMode = 0;
                                    break;
                                case 2:
                                    App.soundMode = 0;
                                    break;
                                default:
                                    break;
                            }
                            if (App.soundMode != 0) {
                                App.playSound("/title.mid", -1);
                            } else {
                                App.stopSound();
                            }
                            App.save();
                        } else if (item == board[12]) {
                            // Cycles 10, 50, 100 and back to 10; any other value stays unchanged.
                            switch (App.volume) {
                                case 10:
                                    App.volume = 50;
                                    break;
                                case 50:
                                    App.volume = 100;
                                    break;
                                case 100:
                                    App.volume = 10;
                                    break;
                                default:
                                    break;
                            }
                            if (App.player != null) {
                                CanvasHost.setVolume(App.player, App.volume);
                            }
                            App.save();
                        } else if (item == board[13]) {
                            App.vibrationOn = !App.vibrationOn;
                            App.save();
                        } else if (item == board[10]) {
                            App.counterEnabled = !App.counterEnabled;
                            App.save();
                        } else if (item == board[8]) {
                            App.stopSound();
                            CanvasHost.instance.quit(true);
                        } else if (item == board[5]) {
                            System.gc();
                            // The help text is laid out to fit above the soft bar; it starts at
                            // offset 0 with no scroll speed.
                            App.layoutText(App.smallFont, App.loadText("/help.txt", App.smallFont, App.screenWidth - 5), App.screenWidth, App.screenHeight - robotDir);
                            CanvasHost.instance.keys = 0;
                            moveDelay = 0;
                            robotX = 0;
                            menuState = 7;
                        } else if (item == board[6]) {
                            System.gc();
                            // The about text starts one screen height down, so it scrolls in from
                            // below.
                            App.layoutText(App.smallFont, App.loadText("/about.txt", App.smallFont, App.screenWidth - 5), App.screenWidth, App.screenHeight - robotDir);
                            CanvasHost.instance.keys = 0;
                            robotX = App.screenHeight;
                            menuState = 6;
                        } else if (item == board[4]) {
                            System.gc();
                            App.layoutText(App.font, new String[] {App.texts[11], Integer.toString(App.highScore)}, App.screenWidth, App.screenHeight);
                            CanvasHost.instance.keys = 0;
                            robotX = App.screenHeight;
                            menuState = 9;
                        }
                        CanvasHost.instance.keys &= ~0x3010;
                        break;
                    }
                    // The right key acts only when a right label is shown; from the options menu
                    // it goes back to the main menu on entry 3.
                    if (labelText2 != null && (keysPressed & 0x4000) != 0) {
                        if (tileBase == board[10]) {
                            openMenu(0, 8, 3);
                        }
                        CanvasHost.instance.keys &= ~0x4000;
                    }
                }
                break;
            case 6:
            case 7:
                // Leaving sets menuState to 5, so neither scroll branch below runs on that frame.
                if ((keysPressed & 0x7010) != 0) {
                    CanvasHost.instance.keys = 0;
                    App.freeText();
                    menuState = 5;
                }
                if (menuState == 7) {
                    // Held keys build the speed up to ±5, and with no key App.sign brings it back
                    // one step per frame toward 0. The offset stays between 0 and minus the text's
                    // overflow beyond viewHeight.
                    if ((keysPressed & 0x202) != 0 && moveDelay > -5) {
                        moveDelay--;
                    } else if ((keysPressed & 0x101) != 0 && moveDelay < 5) {
                        moveDelay++;
                    } else {
                        moveDelay -= App.sign(moveDelay);
                    }
                    robotX += moveDelay;
                    int textHeight = App.lineCount * App.smallFont.x;
                    robotX = App.clamp(robotX, textHeight <= App.viewHeight ? 0 : -(textHeight - App.viewHeight), 0);
                    break;
                }
                if (menuState == 6) {
                    // The about text scrolls up 1 px per frame until all lines have passed, then
                    // returns to the list on its own.
                    if (robotX > -App.lineCount * App.smallFont.x) {
                        robotX--;
                        break;
                    }
                    menuState = 5;
                }
                break;
            case 8:
                switch (endState) {
                    case 0:
                        if ((keysPressed & 0x3010) != 0) {
                            CanvasHost.instance.keys = 0;
                            endState++;
                        }
                        App.frameCount++;
                        return;
                    case 1:
                        if ((keysPressed & 0x3010) != 0) {
                            bgImage = null;
                            CanvasHost.instance.keys = 0;
                            menuState = 5;
                            App.frameCount++;
                            return;
                        }
                        // The end text stops scrolling once the offset reaches -(lineCount - 4)
                        // times smallFont.x, keeping the last lines on screen.
                        if (robotX > -(App.lineCount - 4) * App.smallFont.x) {
                            robotX--;
                        }
                        // blinkPhase here is the bottom y of the end picture, eased 2 px per frame
                        // to below the visible area.
                        blinkPhase = App.approach(blinkPhase, App.screenHeight - robotDir + 69, 2);
                        App.frameCount++;
                        return;
                    default:
                        App.frameCount++;
                        return;
                }
            case 9:
                if ((keysPressed & 0x7010) != 0) {
                    CanvasHost.instance.keys = 0;
                    menuState = 5;
                }
                break;
            case 10:
                // Left and right step through the level pictures 0..5. Clearing labelText and
                // bgImage makes paintMenu rebuild them, and all keys are consumed every frame, so
                // each press moves one step.
                if ((keysPressed & 0x404) != 0) {
                    if (maxHeight > 0) {
                        maxHeight--;
                        labelText = null;
                        bgImage = null;
                    }
                } else if ((keysPressed & 0x808) != 0 && maxHeight < 5) {
                    maxHeight++;
                    labelText = null;
                    bgImage = null;
                }
                if ((keysPressed & 0x7010) != 0) {
                    labelText = null;
                    bgImage = null;
                    menuState = 5;
                }
                CanvasHost.instance.keys = 0;
                break;
            default:
                break;
        }
        App.frameCount++;
    }

    public void update() {
        if (mode != -1) {
            updateGameState();
            return;
        }
        updateMenu();
    }

    /**
     * Clears the canvas when invalid, refreshes the soft labels, draws the picture for menuState,
     * and finishes with either the pause bar or the soft-label bar.
     */
    public final void paintMenu(Graphics g) {
        if (!App.screenValid) {
            App.beginRepaint();
            App.setViewport(g, 1, 1);
            g.setColor(0);
            g.fillRect(0, 0, App.canvasWidth, App.canvasHeight);
        }
        App.setViewport(g, 2, 2);
        updateSoftLabels();
        switch (menuState) {
            case 2:
                g.setColor(0);
                App.smallFont.drawString(g, App.texts[15], App.centerX, App.centerY, 17);
                break;
            case 3:
                drawTitle(g);
                break;
            case 4:
                {
                    if (bgImage == null) {
                        try {
                            bgImage = Image.createImage("/intro.png");
                        } catch (IOException e) {}
                    }
                    drawScrollingBackground(g);
                    App.setViewport(g, 2, 2);
                    spriteSheet.draw(g, 0, App.centerX, -16, 0);
                    // max is how far the intro picture is taller than the space left below the
                    // header, sheets[0] height minus 16; the picture is pushed down by that much
                    // so its top stays visible.
                    int max = Math.max(0, bgImage.getHeight() - (App.screenHeight - (spriteSheet.sheets[0].image.getHeight() - 16)));
                    g.drawImage(bgImage, App.centerX, App.screenHeight - robotDir + max, Graphics.HCENTER | Graphics.BOTTOM);
                    if ((App.frameCount & 0xf) > 7) {
                        App.font.drawString(g, App.texts[3], App.centerX, App.screenHeight, 33);
                    }
                    break;
                }
            case 5:
            case 9:
                {
                    drawScrollingBackground(g);
                    App.setViewport(g, 2, 2);
                    spriteSheet.draw(g, 0, App.centerX, -16, 0);
                    if (menuState == 4 && (App.frameCount & 0xf) > 7) {
                        App.font.drawString(g, App.texts[3], App.centerX, App.centerY, 17);
                    }
                    // The list area starts 5 px below the header and ends above the soft bar.
                    int top = spriteSheet.sheets[0].image.getHeight() - 16 + 5;
                    if (menuState == 9) {
                        int textY = top + (App.screenHeight - top >> 1);
                        g.setColor(403712);
                        g.fillRect(0, 0, App.screenWidth, App.screenHeight);
                        spriteSheet.draw(g, 0, App.centerX, 0, 0);
                        App.font.drawString(g, App.texts[11], App.centerX, textY, 33);
                        App.font.drawString(g, Integer.toString(App.highScore), App.centerX, textY, 1);
                        break;
                    }
                    int listHeight = App.screenHeight - top - (App.smallFont.x + 5);
                    // Bounds are computed once per openMenu. When the rows fit, both bounds are
                    // equal and the list is centred; otherwise the first row's y ranges from
                    // listHeight - itemsHeight + 14 up to 14. Example: listHeight 200 with 8 rows
                    // (224 px) gives -10..14.
                    if (activeIndex == Integer.MAX_VALUE) {
                        int itemsHeight;
                        if ((itemsHeight = queueLen * 28) < listHeight) {
                            gaugeMax = scanX = (listHeight - itemsHeight >> 1) + 14;
                        } else {
                            gaugeMax = listHeight - itemsHeight + 14;
                            scanX = 14;
                        }
                    }
                    // Centres the selected row, clamped to the bounds: with the bounds above, row
                    // 0 gives 100 - 0 clamped to 14, and row 5 gives 100 - 140 clamped to -10.
                    activeIndex = (listHeight >> 1) - originX;
                    activeIndex = App.clamp(activeIndex, gaugeMax, scanX);
                    g.translate(0, top);
                    g.setClip(0, 0, App.screenWidth, listHeight);
                    int itemY = activeIndex;
                    int selectedWidth = 0;
                    for (int n = 0; n < queueLen; n++) {
                        int item = tileBase + n;
                        String s = labels[item];
                        // Option entries get their current setting appended, taken from the lines
                        // that entries 16-22 point to.
                        if (item == board[11]) {
                            switch (App.soundMode) {
                                case 0:
                                    s = s + labels[board[17]];
                                    break;
                                case 1:
                                    s = s + labels[board[19]];
                                    break;
                                case 2:
                                    s = s + labels[board[18]];
                                    break;
                                default:
                                    break;
                            }
                        } else if (item == board[12]) {
                            switch (App.volume) {
                                case 10:
                                    s = s + labels[board[20]];
                                    break;
                                case 50:
                                    s = s + labels[board[21]];
                                    break;
                                case 100:
                                    s = s + labels[board[22]];
                                    break;
                                default:
                                    break;
                            }
                        } else if (item == board[13]) {
                            s = s + (App.vibrationOn ? labels[board[16]] : labels[board[17]]);
                        } else if (item == board[10]) {
                            s = s + (App.counterEnabled ? labels[board[16]] : labels[board[17]]);
                        }
                        if (n == menuIndex) {
                            selectedWidth = App.font.stringWidth(s);
                        }
                        // The selected frame appears only after the scroll has settled.
                        spriteSheet.draw(g, n == menuIndex && timer == originX ? 2 : 1, App.centerX, itemY, 0);
                        App.font.drawString(g, s, App.centerX, itemY, 17);
                        itemY += 28;
                    }
                    // The arrow aims 5 px left of the selected text, eases 5 px per frame, and
                    // wobbles by frameCount & 3 once it arrives.
                    highlight = (App.screenWidth - selectedWidth >> 1) - 5;
                    if (cursorX == Integer.MAX_VALUE) {
                        cursorX = highlight;
                    }
                    cursorX = App.approach(cursorX, highlight, 5);
                    int arrowX = cursorX;
                    if (cursorX == highlight) {
                        arrowX -= App.frameCount & 3;
                    }
                    // activeIndex + originX is the y of the selected row, since rows sit 28 px
                    // apart from activeIndex.
                    spriteSheet.draw(g, 3, arrowX, activeIndex + originX, 0);
                    g.translate(0, -top);
                    break;
                }
            case 6:
            case 7:
                App.drawTextPage(g, 0, 0, robotX, 403712);
                break;
            case 8:
                // The ending loads its picture and text on the first paint after bgImage was
                // cleared; both the text offset and the picture start at the bottom of the usable
                // area.
                if (bgImage == null) {
                    try {
                        System.gc();
                        bgImage = Image.createImage("/end.png");
                        App.layoutText(App.smallFont, App.loadText("/end.txt", App.smallFont, App.screenWidth - 5), App.screenWidth, App.screenHeight - robotDir);
                        CanvasHost.instance.keys = 0;
                        robotX = App.screenHeight - robotDir;
                        blinkPhase = App.screenHeight - robotDir;
                    } catch (IOException e) {}
                }
                switch (endState) {
                    case 0:
                        g.setColor(403712);
                        g.fillRect(0, 0, App.screenWidth, App.screenHeight - robotDir);
                        if ((App.frameCount & 0xf) > 7) {
                            App.font.drawString(g, App.texts[14], App.centerX, App.screenHeight - robotDir - bgImage.getHeight() >> 1, 17);
                        }
                        break;
                    case 1:
                        App.drawTextPage(g, 0, 0, robotX, 403712);
                        break;
                    default:
                        break;
                }
                g.drawImage(bgImage, App.centerX, blinkPhase, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 10:
                {
                    // A picture is loaded only for unlocked levels (maxHeight < unlockedLevels).
                    // For a locked level the blinking alternates the label with texts[16] instead
                    // of showing a picture.
                    int centerY = App.screenHeight - robotDir >> 1;
                    if (labelText == null) {
                        labelText = App.texts[0] + " " + (maxHeight + 1);
                    }
                    if (bgImage == null && maxHeight < App.unlockedLevels) {
                        System.gc();
                        bgImage = CanvasHost.loadImage("/t" + (maxHeight + 1));
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, App.screenWidth, App.screenHeight);
                    if (bgImage != null) {
                        g.drawImage(bgImage, App.centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    String s = null;
                    if ((App.frameCount & 0xf) > 7) {
                        s = labelText;
                    } else if (bgImage == null) {
                        s = App.texts[16];
                    }
                    if (s != null) {
                        App.font.drawString(g, s, App.centerX, centerY, 17);
                    }
                    // Arrows show only when another level lies in that direction, and they wobble
                    // by frameCount & 3.
                    int wobble = App.frameCount & 3;
                    if (maxHeight > 0) {
                        App.smallFont.drawChar(g, '<', wobble, centerY, 16);
                    }
                    if (maxHeight < 5) {
                        App.smallFont.drawChar(g, '>', App.screenWidth - wobble - 1, centerY, 18);
                    }
                    break;
                }
            default:
                break;
        }
        // While paused the prompt bar replaces the soft labels.
        if (App.paused) {
            App.setViewport(g, 2, 2);
            g.setColor(0);
            g.fillRect(0, App.screenHeight - App.smallFont.x - 2, App.screenWidth, App.smallFont.x + 2);
            App.smallFont.drawString(g, App.texts[3], App.centerX, App.screenHeight - 1, 33);
            return;
        }
        if (leftLabel != null || labelText2 != null) {
            App.setViewport(g, 2, 2);
            g.setColor(15849473);
            g.fillRect(0, App.screenHeight - App.smallFont.x - 3, App.screenWidth, 1);
            g.setColor(7022080);
            g.fillRect(0, App.screenHeight - App.smallFont.x - 2, App.screenWidth, 1);
            g.setColor(403712);
            g.fillRect(0, App.screenHeight - App.smallFont.x - 1, App.screenWidth, App.smallFont.x + 1);
            if (leftLabel != null) {
                App.smallFont.drawString(g, leftLabel, 0, App.screenHeight - 1, 32);
            }
            if (labelText2 != null) {
                App.smallFont.drawString(g, labelText2, App.screenWidth, App.screenHeight - 1, 34);
            }
        }
    }

    public void paintScreen(Graphics g) {
        if (mode != -1) {
            paintGame(g);
            return;
        }
        paintMenu(g);
    }

    /**
     * Loads the title images and places both pieces above their rest position, -100 and -150, with
     * zero speed. cursorY becomes 2 * (1000 / frameDelay) frames of countdown, 40 when frameDelay
     * is 50; long arithmetic keeps the division exact before narrowing.
     */
    public void loadTitleImages() {
        try {
            canvasBuffer = Image.createImage("/m.png");
            tileImage = Image.createImage("/p.png");
        } catch (Exception e) {}
        labelX = -100;
        robotY = 0;
        blinkTimer = -150;
        introTimer = 0;
        cursorY = (int) (2L * (1000L / CanvasHost.instance.frameDelay));
    }

    public void freeTitleImages() {
        tileImage = null;
        canvasBuffer = null;
    }

    // Drops the two title pieces with a bounce; true once the title is done.
    public boolean updateTitleDrop() {
        if (++robotY > 9) {
            robotY = 9;
        }
        if ((labelX += robotY) > 13) {
            labelX = 13;
            robotY = -robotY * 3 / 4;
        }
        if (++introTimer > 9) {
            introTimer = 9;
        }
        if ((blinkTimer += introTimer) > 13) {
            blinkTimer = 13;
            introTimer = -introTimer * 3 / 4;
        }
        if (labelX == 13 && robotY == 0 && blinkTimer == 13 && introTimer == 0) {
            cursorY--;
        }
        if (cursorY != 0 && CanvasHost.instance.keys == 0) {
            return false;
        }
        return true;
    }

    /**
     * Centres the title image on a filled background and draws the two pieces at fixed x offsets,
     * using their current y.
     */
    public void drawTitle(Graphics g) {
        int width = App.screenWidth;
        int height = App.screenHeight;
        int left = width - canvasBuffer.getWidth() >> 1;
        int top = height - canvasBuffer.getHeight() >> 1;
        g.setColor(16737792);
        g.fillRect(0, 0, width, height);
        g.drawImage(canvasBuffer, left, top, 0);
        g.drawImage(tileImage, left + 103, top + labelX, 0);
        g.drawImage(tileImage, left + 137, top + blinkTimer, 0);
    }

    /**
     * Covers the canvas with 64 px tiles whose origin drifts 1 px per paint. Java division
     * truncates toward zero, so negative offsets step down one more tile to floor the value:
     * scrollOffX -1 gives tileX -1 and startX 1 - 64 = -63, leaving no gap at the left edge.
     */
    public void drawScrollingBackground(Graphics g) {
        int tileX = scrollOffX / 64;
        if (scrollOffX < 0) {
            tileX--;
        }
        int tileY = scrollOffY / 64;
        if (scrollOffY < 0) {
            tileY--;
        }
        int startX = -scrollOffX + tileX * 64;
        for (int y = -scrollOffY + tileY * 64; y < App.canvasHeight; y += 64) {
            for (int x = startX; x < App.canvasWidth; x += 64) {
                spriteSheet.draw(g, 4, x, y, 0);
            }
        }
        scrollOffX--;
        scrollOffY--;
    }

    /**
     * The game stops its sound on suspend; the menu uses the parent's behaviour.
     */
    public void suspend() {
        if (mode != -1) {
            suspendGame();
            return;
        }
        super.suspend();
    }
}

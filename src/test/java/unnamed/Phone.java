package unnamed;

import static org.junit.Assert.fail;

import app.App;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator with no window, as the program starts itself, and presses the
 * phone's keys through the emulator's display.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int KEY_2 = '2';
    static final int KEY_4 = '4';
    static final int KEY_5 = '5';
    static final int KEY_6 = '6';
    static final int KEY_8 = '8';

    private Phone() {
    }

    /**
     * Starts the program; a running one is ended first. keepSaved false wipes the record store and
     * puts App's saved fields back to their defaults, as on a new phone.
     */
    static void start(boolean keepSaved) {
        if (MIDletBridge.getCurrentMIDlet() instanceof App) {
            CanvasHost.instance.quit(true);
            sleep(200);
        }
        CanvasHost.instance = null;
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (!keepSaved) {
            delete(home);
            App.soundMode = 1;
            App.volume = 100;
            App.vibrationOn = true;
            App.counterEnabled = false;
            App.highScore = 0;
            App.savedLevel = 1;
            App.savedStage = 1;
            App.savedScore = 0;
            App.savedCounter = 0;
            App.unlockedLevels = 0;
        }
        App.paused = false;
        App.interrupted = false;
        GameScreen.leftToMenu = false;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "app.App"});
        until(() -> CanvasHost.instance != null && CanvasHost.instance.screen != null);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    // From the sound question, answered yes or no, through the title to the main list.
    static void toMainList(boolean sound) {
        until(() -> GameScreen.menuState == 2);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        throughTitle();
    }

    static void throughTitle() {
        until(() -> GameScreen.menuState == 3);
        press(FIRE);
        until(() -> GameScreen.menuState == 4);
        press(FIRE);
        until(() -> GameScreen.menuState == 5 && App.menuScreen.timer == App.menuScreen.originX);
    }

    // Moves the selection of the list shown to entry n of it and presses fire.
    static void choose(int n) {
        GameScreen menu = App.menuScreen;
        while (menu.menuIndex != n) {
            press(menu.menuIndex < n ? DOWN : UP);
            until(() -> menu.timer == menu.originX);
        }
        press(FIRE);
    }

    // Holds a key down for n frames.
    static void hold(int keyCode, int n) {
        display().keyPressed(keyCode);
        delivered();
        frames(n);
        display().keyReleased(keyCode);
        delivered();
        frames(2);
    }

    // From a new start, with or without sound, through the stage banner into play at level 1, stage 1.
    static GameScreen toPlay(boolean sound) {
        start(false);
        toMainList(sound);
        choose(0);
        return toPlayFromBanner();
    }

    static GameScreen toPlayFromBanner() {
        GameScreen game = App.gameScreen;
        until(() -> GameScreen.state == 6 && game.menuIndex == 2);
        press(FIRE);
        until(() -> GameScreen.state == 8);
        return game;
    }

    // Runs change while the frame loop skips its updates.
    static void edit(Runnable change) {
        CanvasHost.instance.paused = true;
        frames(2);
        change.run();
        App.gameScreen.activeIndex = -1;
        CanvasHost.instance.paused = false;
    }

    // Plain blocks in colours 1 to 4, no two neighbours alike, so no group can be removed.
    static void noGroups() {
        edit(() -> {
            for (int i = 0; i < 225; i++) {
                App.gameScreen.board[i] = (byte) (0x10 | (i % 15 + 2 * (i / 15)) % 4 + 1);
            }
        });
    }

    static void put(int x, int y, int cell) {
        App.gameScreen.board[y * 15 + x] = (byte) cell;
    }

    // Puts the cursor on (x, y), presses fire and waits until the blocks and bubbles have settled.
    static void removeAt(int x, int y) {
        GameScreen game = App.gameScreen;
        edit(() -> {
            game.cursorX = x;
            game.cursorY = y;
        });
        frames(2);
        press(FIRE);
        until(() -> game.phase == 0 && !game.bubblesFlying);
    }

    static int count(int mask, int value) {
        int n = 0;
        for (int i = 0; i < 225; i++) {
            if ((App.gameScreen.board[i] & mask) == value) {
                n++;
            }
        }
        return n;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // A short press: the key goes down and up, and the next frames see it once.
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        delivered();
        frames(2);
    }

    // Waits until the emulator's event queue has handed the key events to the canvas.
    private static void delivered() {
        boolean[] done = new boolean[1];
        display().getDisplay().callSerially(() -> done[0] = true);
        until(() -> done[0]);
    }

    // Waits about n frames, then until the frame under way has ended, as one that opens a player is slow.
    static void frames(int n) {
        sleep(n * CanvasHost.instance.frameDelay + 20);
        until(Phone::betweenFrames);
    }

    // True while the newest frame loop sleeps between two frames, or when the program has ended.
    private static boolean betweenFrames() {
        if (!(MIDletBridge.getCurrentMIDlet() instanceof App)) {
            return true;
        }
        long newest = -1;
        boolean sleeping = true;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = e.getValue();
            for (int i = 1; i < stack.length; i++) {
                if (stack[i].getClassName().equals(CanvasHost.class.getName())
                        && stack[i].getMethodName().equals("run") && e.getKey().getId() > newest) {
                    newest = e.getKey().getId();
                    sleeping = stack[i - 1].getClassName().equals(Thread.class.getName());
                }
            }
        }
        return sleeping;
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

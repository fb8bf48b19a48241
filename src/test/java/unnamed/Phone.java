package unnamed;

import static org.junit.Assert.fail;

import app.App;

import java.io.File;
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
        if (CanvasHost.instance != null) {
            CanvasHost.instance.quit(true);
            sleep(200);
            CanvasHost.instance = null;
        }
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
        GameScreen.restarted = false;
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

    // From a new start with the sound kept, through the title, to the main list.
    static void toMainList() {
        until(() -> GameScreen.menuState == 2);
        press(SOFT_LEFT);
        until(() -> GameScreen.menuState == 3);
        press(FIRE);
        until(() -> GameScreen.menuState == 4);
        press(FIRE);
        until(() -> GameScreen.menuState == 5 && App.menuScreen.timer == App.menuScreen.originX);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // A short press: the key goes down and up, and the next frames see it once.
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        frames(3);
    }

    static void frames(int n) {
        sleep(n * CanvasHost.instance.frameDelay + 20);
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

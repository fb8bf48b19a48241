/*
 * Runs the game's frame loop on its own thread and turns key events into the keys bits that the
 * current Screen reads. Each frame resets pressed, lets the screen handle keys, updates it unless
 * paused, then repaints and waits for the paint before clearing released keys. The static instance
 * is set by the constructor, and setScreen swaps screens by unloading the old one before loading
 * and starting the new one.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The full-screen canvas and its frame loop. keys holds a bit for each key that is down: 0x1 to 0x10
 * the game actions up, down, left, right and fire, 0x100 to 0x1000 the keys 2, 8, 4, 6 and 5, 0x2000
 * and 0x4000 the left and right soft keys.
 */
public class CanvasHost extends Canvas implements Runnable {

    public static CanvasHost instance;
    /**
     * Every bit used is at most 0x4000, so the set fits in a positive short.
     */
    public short keys;
    // A key pressed and released between two frames stays in keys until a frame has seen it.
    private short pressed;
    private short released;
    public boolean paused;
    /**
     * Milliseconds slept after each frame; App.drawStatus turns its counted frames into seconds
     * with it, so 50 gives about 20 counts a second.
     */
    public int frameDelay = 50;
    public Screen screen;
    private App app;
    private boolean running = true;

    public CanvasHost(App app) {
        this.app = app;
        instance = this;
        setFullScreenMode(true);
    }

    public void run() {
        while (running) {
            // Bits set after this reset belong to keys pressed during this frame, and their
            // releases are kept for the next frame.
            pressed = 0;
            screen.handleKeys();
            if (!paused) {
                screen.update();
            }
            repaint();
            // The paint finishes before keys are cleared, so the screen has seen the key in both
            // handleKeys and paint.
            serviceRepaints();
            // Trace: key 5 goes down and up during the sleep, so pressed and released both hold
            // 0x1000; the next frame zeroes pressed, handleKeys sees 0x1000, and only then is it
            // cleared.
            short seen = (short) (released & ~pressed);
            keys &= ~seen;
            released &= ~seen;
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {}
        }
    }

    protected void paint(Graphics g) {
        // App.startApp shows the canvas before it calls setScreen, so paint and the notify calls
        // can come while screen is still null.
        if (screen != null) {
            screen.paintScreen(g);
        }
    }

    protected void showNotify() {
        if (screen != null) {
            screen.onShow(true);
        }
    }

    protected void hideNotify() {
        if (screen != null) {
            screen.onShow(false);
        }
    }

    private int keyBits(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 0x100;
            case KEY_NUM8:
                return 0x200;
            case KEY_NUM4:
                return 0x400;
            case KEY_NUM6:
                return 0x800;
            case KEY_NUM5:
                return 0x1000;
            case -6:
                return 0x2000;
            case -7:
                return 0x4000;
            default:
                break;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a key, and such a
        // code maps to 0, leaving keys unchanged.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 0x1;
                case DOWN:
                    return 0x2;
                case LEFT:
                    return 0x4;
                case RIGHT:
                    return 0x8;
                case FIRE:
                    return 0x10;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {}
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        keys |= bits;
        pressed |= bits;
    }

    protected void keyReleased(int keyCode) {
        released |= keyBits(keyCode);
    }

    public void setScreen(Screen s) {
        if (screen != null) {
            // The new screen is loaded and started before it is assigned, so the loop never runs a
            // screen that is not ready.
            screen.unloadScreen();
        }
        s.loadScreen();
        s.startScreen();
        screen = s;
    }

    public void vibrate(int ms) {
        if (App.vibrationOn) {
            Display.getDisplay(app).vibrate(ms);
        }
    }

    public void quit(boolean unconditional) {
        // The loop finishes its current frame, and destroyApp stops the music before the MIDlet
        // ends.
        running = false;
        app.destroyApp(unconditional);
        app.notifyDestroyed();
    }

    public static Image loadImage(String name) {
        try {
            // The name is given without its extension; a missing image returns null.
            return Image.createImage(name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static void setVolume(Player p, int level) {
        VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
        // Some players have no volume control; the level is then left as it is.
        if (control != null) {
            control.setLevel(level);
        }
    }
}

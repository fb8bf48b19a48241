package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.CanvasHost;
import unnamed.GameScreen;
import unnamed.Sprite;

/**
 * The MIDlet: it reads the settings and the saved run, loads the texts and fonts, and runs the menu
 * and game screens on a CanvasHost. It also holds the layout, sound, text page and number helpers
 * that the screens share.
 */
public class App extends MIDlet {

    public static GameScreen menuScreen;
    public static GameScreen gameScreen;
    public static Sprite font;
    public static Sprite smallFont;
    public static String[] texts;

    // Saved settings and progress.
    public static int soundMode = 1;
    public static int volume = 100;
    public static boolean vibrationOn = true;
    public static boolean counterEnabled;
    public static int highScore;
    public static int savedLevel = 1;
    public static int savedStage = 1;
    public static int savedScore;
    public static int savedCounter;
    public static int unlockedLevels;

    public static boolean screenValid;
    public static boolean paused;
    public static boolean interrupted;
    public static int frameCount;
    // Frames of play in this run, or -1 when the counter option is off.
    public static int counter = -1;

    public static String currentMusic;
    public static Player player;
    private static final Player[] effects = new Player[16];

    public static int canvasWidth;
    public static int canvasHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int offsetX;
    public static int offsetY;
    // x, y, width and height of viewports 1 (canvas), 2 (screen) and 3 (playfield).
    private static int[] viewports;

    private static Sprite textFont;
    private static String[] textLines;
    private static int textWidth;
    public static int lineCount;
    public static int viewHeight;

    private static final Random random = new Random();

    protected void startApp() {
        if (CanvasHost.instance != null) {
            return;
        }
        load();
        texts = loadText("/texts.txt", null, 0);
        try {
            font = new Sprite(0, 0).load("/font.s");
            smallFont = new Sprite(0, 0).load("/small.s");
        } catch (IOException e) {}
        CanvasHost host = new CanvasHost(this);
        canvasWidth = screenWidth = host.getWidth();
        canvasHeight = screenHeight = host.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // The playfield is 150 pixels square, with the 35-pixel top bar above it and the gauge below.
        offsetX = screenWidth - 150 >> 1;
        offsetY = 35 + (screenHeight - 197 >> 1);
        viewports = new int[] {0, 0, canvasWidth, canvasHeight, 0, 0, screenWidth, screenHeight, offsetX, offsetY, 150, 150};
        menuScreen = new GameScreen(0);
        gameScreen = new GameScreen();
        Display.getDisplay(this).setCurrent(host);
        host.setScreen(menuScreen);
        new Thread(host).start();
    }

    protected void pauseApp() {
        interrupted = true;
        CanvasHost.instance.screen.suspend();
    }

    public void destroyApp(boolean unconditional) {
        stopSound();
    }

    public static void resume() {
        interrupted = false;
        if (soundMode == 1) {
            playSound("/play.mid", -1);
        }
    }

    private static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            soundMode = in.readByte();
            volume = in.readByte();
            vibrationOn = in.readBoolean();
            counterEnabled = in.readBoolean();
            highScore = in.readInt();
            savedLevel = in.readByte();
            savedStage = in.readByte();
            savedScore = in.readInt();
            savedCounter = in.readInt();
            unlockedLevels = in.readByte();
        } catch (Exception e) {
            // No saved record yet: the defaults stand.
        }
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(soundMode);
            out.writeByte(volume);
            out.writeBoolean(vibrationOn);
            out.writeBoolean(counterEnabled);
            out.writeInt(highScore);
            out.writeByte(savedLevel);
            out.writeByte(savedStage);
            out.writeInt(savedScore);
            out.writeInt(savedCounter);
            out.writeByte(unlockedLevels);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    public static void beginRepaint() {
        screenValid = true;
    }

    // Translates to viewport origin and clips to viewport clip: 1 canvas, 2 screen, 3 playfield.
    public static void setViewport(Graphics g, int origin, int clip) {
        int o = origin * 4 - 4;
        int c = clip * 4 - 4;
        g.translate(viewports[o] - g.getTranslateX(), viewports[o + 1] - g.getTranslateY());
        g.setClip(viewports[c] - viewports[o], viewports[c + 1] - viewports[o + 1], viewports[c + 2], viewports[c + 3]);
    }

    // Draws value in digits digits from a strip of the ten digit glyphs.
    public static void drawNumber(Graphics g, int value, int digits, int x, int y, Image strip) {
        int w = strip.getWidth() / 10;
        for (int i = digits - 1; i >= 0; i--) {
            g.drawRegion(strip, value % 10 * w, 0, w, strip.getHeight(), 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
            value /= 10;
        }
    }

    // Shows the play time at the right of the top bar, and counts it while the game is in play.
    public static void drawStatus(Graphics g) {
        if (counter == -1) {
            return;
        }
        if (GameScreen.state == 8 && !paused && !interrupted && !gameScreen.holding) {
            counter++;
        }
        int seconds = counter * CanvasHost.instance.frameDelay / 1000;
        g.setColor(0);
        g.fillRect(100, -35, 50, smallFont.x);
        smallFont.drawString(g, seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, 150, -35, 2);
    }

    /**
     * Returns the lines of a text resource, none when it cannot be read. With a font, each line is
     * wrapped at spaces so that it fits width.
     */
    public static String[] loadText(String path, Sprite font, int width) {
        Vector lines = new Vector();
        try {
            InputStream in = App.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
                start = end + 1;
                while (font != null && font.stringWidth(line) > width) {
                    int cut = line.length();
                    while (cut > 0 && (line.charAt(cut - 1) != ' ' || font.stringWidth(line.substring(0, cut - 1)) > width)) {
                        cut--;
                    }
                    if (cut == 0) {
                        break;
                    }
                    lines.addElement(line.substring(0, cut - 1));
                    line = line.substring(cut);
                }
                lines.addElement(line);
            }
        } catch (Exception e) {}
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void layoutText(Sprite font, String[] lines, int width, int height) {
        textFont = font;
        textLines = lines;
        textWidth = width;
        lineCount = lines.length;
        viewHeight = height;
    }

    // Fills the view and draws each line centred, one line height apart from y + scrollY.
    public static void drawTextPage(Graphics g, int x, int y, int scrollY, int bgColour) {
        g.setColor(bgColour);
        g.fillRect(x, y, textWidth, viewHeight);
        g.clipRect(x, y, textWidth, viewHeight);
        for (int i = 0; i < lineCount; i++) {
            textFont.drawString(g, textLines[i], x + (textWidth >> 1), y + scrollY + i * textFont.x, 1);
        }
    }

    public static void freeText() {
        textFont = null;
        textLines = null;
    }

    // Loops -1 plays for ever. Nothing plays with sound off, and the track already playing goes on.
    public static void playSound(String name, int loops) {
        if (soundMode == 0 || name.equals(currentMusic)) {
            return;
        }
        stopSound();
        player = createPlayer(name, loops);
        currentMusic = name;
        try {
            player.start();
        } catch (Exception e) {}
    }

    public static void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
        currentMusic = null;
    }

    /**
     * The first call for effect n prepares its player and returns true; later calls play it and
     * return false. With sound off it does nothing and returns false.
     */
    public static boolean playEffect(int n) {
        if (soundMode == 0) {
            return false;
        }
        if (effects[n] == null) {
            effects[n] = createPlayer("/fx" + n + ".mid", 1);
            return true;
        }
        try {
            effects[n].stop();
            effects[n].setMediaTime(0);
            effects[n].start();
        } catch (Exception e) {}
        return false;
    }

    private static Player createPlayer(String name, int loops) {
        Player p = null;
        try {
            p = Manager.createPlayer(App.class.getResourceAsStream(name), "audio/midi");
            p.setLoopCount(loops);
            p.prefetch();
            CanvasHost.setVolume(p, volume);
        } catch (Exception e) {}
        return p;
    }

    // Moves v toward target by at most step.
    public static int approach(int v, int target, int step) {
        return v < target ? Math.min(v + step, target) : Math.max(v - step, target);
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    // 0 to n - 1.
    public static int randomInt(int n) {
        return (random.nextInt() & 0x7fffffff) % n;
    }

    // lo to hi, both included.
    public static int randomRange(int lo, int hi) {
        return lo + randomInt(hi - lo + 1);
    }
}

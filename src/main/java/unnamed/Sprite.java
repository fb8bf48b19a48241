package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class for three uses. An animation: x and y in 8.8 fixed point, frames the frame numbers it
 * plays (null when it is not running), frame the one shown now. A sheet: frames cut from the
 * images in sheets, read from a .s file. A font: a sheet whose frames are the glyphs of the
 * characters from 32 on, with x the line height.
 */
public class Sprite {

    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int frame;
    public byte[] frames;
    public byte value;
    public Sprite[] sheets;
    public Image image;
    private int speed;
    private int loop;
    private int tick;
    private int index;
    private int moveSpeed;
    // Seven shorts a frame: sheet, x and y in the sheet, width, height, and the offset to draw at.
    private short[] rects;

    public Sprite(int frame) {
        this.frame = frame;
    }

    public Sprite(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Sprite(int x, int y, byte[] frames, int speed, int loop) {
        start(x, y, frames, speed, loop);
    }

    /**
     * Shows frames from the first, each for speed ticks. loop 0 repeats for ever; -1 plays once
     * and then sets frames to null.
     */
    public void start(int x, int y, byte[] frames, int speed, int loop) {
        this.x = targetX = x << 8;
        this.y = targetY = y << 8;
        this.frames = frames;
        this.speed = speed;
        this.loop = loop;
        tick = 0;
        index = 0;
        frame = frames[0];
    }

    public void animate() {
        if (++tick < speed) {
            return;
        }
        tick = 0;
        if (++index == frames.length) {
            if (loop == -1) {
                frames = null;
                return;
            }
            index = 0;
        }
        frame = frames[index];
    }

    // Moves in a straight line, speed pixels a tick along the longer axis, and stops exactly there.
    public void moveTo(int x, int y, int speed) {
        targetX = x << 8;
        targetY = y << 8;
        moveSpeed = speed << 8;
    }

    private void move() {
        int dx = targetX - x;
        int dy = targetY - y;
        int distance = Math.max(Math.abs(dx), Math.abs(dy));
        if (distance <= moveSpeed) {
            x = targetX;
            y = targetY;
        } else {
            x += dx * moveSpeed / distance;
            y += dy * moveSpeed / distance;
        }
    }

    public static Sprite[] createPool(int n) {
        Sprite[] pool = new Sprite[n];
        for (int i = 0; i < n; i++) {
            pool[i] = new Sprite(0);
        }
        return pool;
    }

    public static void releasePool(Sprite[] pool) {
        for (int i = pool.length - 1; i >= 0; i--) {
            pool[i] = null;
        }
    }

    // index -1 takes the first free slot. Returns the slot, or -1 when none is free.
    public static int spawn(Sprite[] pool, int index, int x, int y, byte[] frames, int speed, int loop) {
        if (index == -1) {
            for (int i = 0; i < pool.length && index == -1; i++) {
                if (pool[i].frames == null) {
                    index = i;
                }
            }
            if (index == -1) {
                return -1;
            }
        }
        pool[index].start(x, y, frames, speed, loop);
        return index;
    }

    public static void updateAll(Sprite[] pool) {
        for (int i = pool.length - 1; i >= 0; i--) {
            Sprite s = pool[i];
            if (s.frames != null) {
                s.move();
                s.animate();
            }
        }
    }

    public static void drawAll(Graphics g, Sprite[] pool, Sprite sheet) {
        for (int i = 0; i < pool.length; i++) {
            Sprite s = pool[i];
            if (s.frames != null) {
                sheet.draw(g, s.frame, s.x >> 8, s.y >> 8, 0);
            }
        }
    }

    /**
     * Reads a .s file: its first line names the sheet images, and each further line is one frame
     * as seven numbers: sheet, x, y, width, height, offset x, offset y. x becomes the tallest
     * frame's height, the line height when the sheet is a font.
     */
    public Sprite load(String name) throws IOException {
        String[] lines = App.loadText(name, null, 0);
        if (lines.length == 0) {
            throw new IOException(name);
        }
        String[] names = words(lines[0]);
        sheets = new Sprite[names.length];
        for (int i = 0; i < names.length; i++) {
            sheets[i] = new Sprite(0);
            sheets[i].image = Image.createImage("/" + names[i]);
        }
        rects = new short[(lines.length - 1) * 7];
        for (int i = 1; i < lines.length; i++) {
            String[] numbers = words(lines[i]);
            for (int j = 0; j < 7; j++) {
                rects[(i - 1) * 7 + j] = Short.parseShort(numbers[j]);
            }
            x = Math.max(x, rects[(i - 1) * 7 + 4]);
        }
        return this;
    }

    private static String[] words(String line) {
        String[] words = new String[line.length()];
        int count = 0;
        int start = 0;
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (i > start) {
                    words[count++] = line.substring(start, i);
                }
                start = i + 1;
            }
        }
        String[] result = new String[count];
        System.arraycopy(words, 0, result, 0, count);
        return result;
    }

    public void release() {
        sheets = null;
        rects = null;
    }

    // flags is the drawRegion transform.
    public void draw(Graphics g, int frame, int x, int y, int flags) {
        int r = frame * 7;
        g.drawRegion(sheets[rects[r]].image, rects[r + 1], rects[r + 2], rects[r + 3], rects[r + 4], flags,
                x + rects[r + 5], y + rects[r + 6], Graphics.TOP | Graphics.LEFT);
    }

    private int glyph(char c) {
        return c < 32 || c - 32 >= rects.length / 7 ? '?' - 32 : c - 32;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            width += rects[glyph(s.charAt(i)) * 7 + 3];
        }
        return width;
    }

    /**
     * anchor & 3 is 0 left, 1 centre, 2 right; anchor & 48 is 0 top, 16 middle, 32 bottom, with x
     * as the line height.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        x -= stringWidth(s) * (anchor & 3) >> 1;
        y -= this.x * (anchor & 48) >> 5;
        for (int i = 0; i < s.length(); i++) {
            int f = glyph(s.charAt(i));
            draw(g, f, x, y, 0);
            x += rects[f * 7 + 3];
        }
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor) {
        drawString(g, String.valueOf(c), x, y, anchor);
    }
}

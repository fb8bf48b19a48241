/*
 * Drives the menu screen through Phone's calls: the options and their saving, the high score,
 * help, about, the gallery and exit. Main-list choices 2 to 7 open the gallery, options, high
 * score, help, about and exit, and menuState 5 is the main list that each page returns to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void optionsToggleEachValueAndKeepThemAfterARestart() {
        Phone.start(false);
        Phone.toMainList(true);
        GameScreen menu = App.menuScreen;
        Phone.choose(3);
        // The options list has five entries: counter, sound, volume, vibration and back.
        Phone.until(() -> menu.queueLen == 5);
        assertEquals("Counter: ", menu.labels[menu.tileBase]);
        assertEquals(App.texts[13], menu.labelText2);
        Phone.choose(0);
        assertTrue(App.counterEnabled);
        Phone.choose(1);
        assertEquals(0, App.soundMode);
        // Turning sound off goes through stopSound, which clears currentMusic; turning it on
        // starts the title music again.
        assertNull(App.currentMusic);
        Phone.choose(1);
        assertEquals(1, App.soundMode);
        assertEquals("/title.mid", App.currentMusic);
        Phone.choose(2);
        // Volume steps through three values and is back at 100 on the third choice; a fourth
        // choice leaves it at 10 for the restart check.
        assertEquals(10, App.volume);
        Phone.choose(2);
        Phone.choose(2);
        assertEquals(100, App.volume);
        Phone.choose(2);
        Phone.choose(3);
        assertFalse(App.vibrationOn);
        // The right soft key leaves the options with Options selected.
        Phone.press(Phone.SOFT_RIGHT);
        // Waits until the main list, with its eight entries, has settled.
        Phone.until(() -> menu.queueLen == 8 && menu.timer == menu.originX);
        assertEquals(3, menu.menuIndex);
        // The values in memory are changed, so the checks after the restart pass only if App.load
        // read them back from the saved record.
        App.counterEnabled = false;
        App.volume = 100;
        App.vibrationOn = true;
        Phone.start(true);
        assertTrue(App.counterEnabled);
        assertEquals(10, App.volume);
        assertFalse(App.vibrationOn);
    }

    @Test
    public void optionsBackReturnsToTheMainList() {
        Phone.start(false);
        Phone.toMainList(true);
        GameScreen menu = App.menuScreen;
        Phone.choose(3);
        Phone.choose(4);
        Phone.until(() -> menu.queueLen == 8 && menu.timer == menu.originX);
        assertEquals(3, menu.menuIndex);
    }

    @Test
    public void highScoreShowsAndAKeyReturns() {
        Phone.start(false);
        App.highScore = 1234;
        Phone.toMainList(true);
        Phone.choose(4);
        Phone.until(() -> GameScreen.menuState == 9);
        // The high score page is two lines of text.
        assertEquals(2, App.lineCount);
        Phone.press(Phone.KEY_5);
        Phone.until(() -> GameScreen.menuState == 5);
    }

    @Test
    public void helpScrollsWithinTheTextAndAKeyReturns() {
        Phone.start(false);
        Phone.toMainList(true);
        GameScreen menu = App.menuScreen;
        Phone.choose(5);
        Phone.until(() -> GameScreen.menuState == 7);
        int textHeight = App.lineCount * App.smallFont.x;
        // The text must be taller than the view, or there would be nothing to scroll.
        assertTrue(textHeight > App.viewHeight);
        Phone.hold(Phone.DOWN, 10);
        // robotX is the scroll offset, which goes negative as the text moves up.
        assertTrue(menu.robotX < 0);
        Phone.hold(Phone.KEY_8, 200);
        Phone.until(() -> menu.moveDelay == 0);
        // A long hold stops at the last line's bottom edge: the offset never goes below viewHeight
        // minus the text height, nor above 0.
        assertEquals(App.viewHeight - textHeight, menu.robotX);
        Phone.hold(Phone.UP, 200);
        Phone.until(() -> menu.moveDelay == 0);
        assertEquals(0, menu.robotX);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameScreen.menuState == 5);
    }

    @Test
    public void helpTextIsWrappedAtSpacesToTheWidth() {
        Phone.start(false);
        Phone.until(() -> App.smallFont != null);
        int width = App.screenWidth - 5;
        String[] lines = App.loadText("/help.txt", App.smallFont, width);
        String[] plain = App.loadText("/help.txt", null, 0);
        StringBuffer wrapped = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], App.smallFont.stringWidth(lines[i]) <= width);
            wrapped.append(lines[i]).append(' ');
        }
        StringBuffer original = new StringBuffer();
        for (int i = 0; i < plain.length; i++) {
            original.append(plain[i]).append(' ');
        }
        assertTrue(lines.length > plain.length);
        // Each cut is made at one space, which is dropped, so joining both with spaces must give
        // the same text.
        assertEquals(original.toString(), wrapped.toString());
    }

    @Test
    public void aboutScrollsByItselfAndReturnsOnceEveryLineHasPassed() {
        Phone.start(false);
        Phone.toMainList(true);
        GameScreen menu = App.menuScreen;
        // Frames come ten times faster than the default 50 ms, so the automatic scroll ends
        // sooner.
        CanvasHost.instance.frameDelay = 5;
        Phone.choose(6);
        Phone.until(() -> GameScreen.menuState == 6);
        int start = menu.robotX;
        Phone.frames(5);
        assertTrue(menu.robotX < start);
        Phone.until(() -> GameScreen.menuState == 5);
        // The page returns when the offset reaches minus the full text height, with the last line
        // past the top.
        assertEquals(-App.lineCount * App.smallFont.x, menu.robotX);
    }

    @Test
    public void galleryShowsUnlockedPicturesOnly() {
        Phone.start(false);
        App.unlockedLevels = 2;
        Phone.toMainList(true);
        GameScreen menu = App.menuScreen;
        Phone.choose(2);
        Phone.until(() -> GameScreen.menuState == 10 && menu.bgImage != null);
        // Pictures are counted from 0 in maxHeight and shown numbered from 1; LEFT at the first
        // one stays there.
        assertEquals(App.texts[0] + " 1", menu.labelText);
        Phone.press(Phone.LEFT);
        assertEquals(0, menu.maxHeight);
        Phone.press(Phone.RIGHT);
        Phone.until(() -> menu.labelText != null);
        assertEquals(App.texts[0] + " 2", menu.labelText);
        assertNotNull(menu.bgImage);
        Phone.press(Phone.KEY_6);
        Phone.until(() -> menu.labelText != null);
        // Index 2 is the third picture, beyond the two unlocked levels, so no image is loaded for
        // it.
        assertEquals(2, menu.maxHeight);
        assertNull(menu.bgImage);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(() -> GameScreen.menuState == 5);
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.start(false);
        Phone.toMainList(true);
        Phone.choose(7);
        Phone.until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof App));
        // Exit goes through destroyApp, whose stopSound clears currentMusic.
        assertNull(App.currentMusic);
    }
}

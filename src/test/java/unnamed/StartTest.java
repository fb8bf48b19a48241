/*
 * Checks the opening sequence: the sound question (menuState 2), the falling title pieces (3), the
 * title hold (4) and the main list (5). It also checks that the sound answer is stored and that
 * the list moves as expected. Every test starts a fresh program and waits on menuState, and it
 * presses keys only once that state is reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundQuestionKeepsTheSoundWithTheLeftSoftKey() {
        Phone.start(false);
        Phone.until(() -> GameScreen.menuState == 2);
        Phone.frames(2);
        // texts[4] labels the left soft key and texts[5] is the question.
        assertEquals(App.texts[4], App.menuScreen.leftLabel);
        assertEquals(App.texts[5], App.menuScreen.labelText2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.until(() -> GameScreen.menuState == 3);
        assertEquals(1, App.soundMode);
        Phone.frames(2);
        assertEquals("/title.mid", App.currentMusic);
    }

    @Test
    public void soundQuestionOffIsSavedAndNotAskedAgain() {
        Phone.start(false);
        Phone.until(() -> GameScreen.menuState == 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(() -> GameScreen.menuState == 3);
        assertEquals(0, App.soundMode);
        assertEquals(null, App.currentMusic);
        // Changing the field in memory shows that the restart reloads 0 from the record store.
        App.soundMode = 1;
        Phone.start(true);
        // A stored answer skips the question, so the first state after 1 is 3.
        Phone.until(() -> GameScreen.menuState != 1);
        assertEquals(3, GameScreen.menuState);
        assertEquals(0, App.soundMode);
    }

    @Test
    public void titlePiecesDropThenTheHoldEndsItAndFiveOpensTheList() {
        Phone.start(false);
        Phone.until(() -> GameScreen.menuState == 2);
        Phone.press(Phone.SOFT_LEFT);
        GameScreen menu = App.menuScreen;
        // Both pieces come to rest on the picture at y 13, then the 2-second hold runs out by itself.
        Phone.until(() -> menu.labelX == 13 && menu.blinkTimer == 13 && menu.robotY == 0 && menu.introTimer == 0);
        assertEquals(3, GameScreen.menuState);
        Phone.until(() -> GameScreen.menuState == 4);
        // Up does not end the hold; only Fire or 5 does.
        Phone.press(Phone.UP);
        assertEquals(4, GameScreen.menuState);
        Phone.press(Phone.KEY_5);
        Phone.until(() -> GameScreen.menuState == 5);
        // The list opens with 8 entries queued and entry 0 selected.
        assertEquals(8, menu.queueLen);
        assertEquals(0, menu.menuIndex);
    }

    @Test
    public void aKeyEndsTheTitleDrop() {
        Phone.start(false);
        Phone.until(() -> GameScreen.menuState == 2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.until(() -> GameScreen.menuState == 3);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameScreen.menuState == 4);
        // Fire stopped the drop before the pieces reached y 13.
        assertTrue(App.menuScreen.labelX < 13);
    }

    @Test
    public void mainListMovesWithArrowsAndTwoAndEightAndStopsAtTheFirstEntry() {
        Phone.start(false);
        Phone.toMainList(true);
        GameScreen menu = App.menuScreen;
        assertEquals(App.texts[12], menu.leftLabel);
        assertEquals(null, menu.labelText2);
        Phone.press(Phone.UP);
        // Up at the first entry keeps the selection at 0.
        assertEquals(0, menu.menuIndex);
        Phone.press(Phone.DOWN);
        Phone.until(() -> menu.timer == menu.originX);
        Phone.press(Phone.KEY_8);
        Phone.until(() -> menu.timer == menu.originX);
        assertEquals(2, menu.menuIndex);
        // The settled timer equals originX, which is 56 at entry 2.
        assertEquals(56, menu.timer);
        Phone.press(Phone.KEY_2);
        Phone.until(() -> menu.timer == menu.originX);
        assertEquals(1, menu.menuIndex);
        // The arrow settles beside the selected entry's text.
        Phone.until(() -> menu.cursorX == menu.highlight);
        // The minus binds before the shift, so the arrow sits 5 pixels left of the centred text.
        // With a screen 240 wide and text 60 wide, that is (180 >> 1) - 5 = 85.
        assertEquals((App.screenWidth - App.font.stringWidth("Continue") >> 1) - 5, menu.cursorX);
    }
}

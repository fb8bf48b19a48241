/*
 * Drives the whole MIDlet through Phone's key presses and checks the three ways play or the menu
 * can stop. These are the hold bar in play, hiding the canvas, and an interruption through
 * pauseApp, plus how music and effects behave with sound off. Each test starts a fresh program, so
 * saved fields are back at their defaults. The tests read and write the static fields of App and
 * GameScreen directly, so they rely on Phone.frames or Phone.until having let the frame loop reach
 * a quiet point first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void holdBarResumesWithRightSoftAndLeftSoftGoesToTheMenuFromWhichContinueResumes() {
        GameScreen game = Phone.toPlay(false);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(game.holding);
        // In play, Down moves the cursor from 7 to 8, as the second test shows, so a cursor still
        // at 7 proves that the hold bar swallows the arrows.
        Phone.press(Phone.DOWN);
        assertEquals(7, game.cursorY);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(game.holding);
        // The values are set through edit so that a frame running at the same moment does not
        // overwrite them before the resume is checked.
        Phone.edit(() -> {
            GameScreen.score = 77;
            GameScreen.difficulty = 3;
        });
        // The board is copied because comparing the live array with itself would always pass.
        byte[] board = game.board.clone();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        // The list must also finish sliding, since choose and the fire press below act only once
        // timer has reached originX.
        Phone.until(() -> CanvasHost.instance.screen == App.menuScreen && App.menuScreen.timer == App.menuScreen.originX);
        // Leaving a game makes the list open on entry 1, which is Continue.
        assertEquals(1, App.menuScreen.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.until(() -> CanvasHost.instance.screen == game);
        Phone.frames(3);
        // State 8 is play, the state toPlayFromBanner waits for.
        assertEquals(8, GameScreen.state);
        assertArrayEquals(board, game.board);
        assertEquals(77, GameScreen.score);
        assertEquals(3, GameScreen.difficulty);
    }

    // Hides the canvas, checks that the track stops and that nothing moves, then fire or 5 resumes.
    private static void hideAndResume(String track, int resumeKey) {
        assertEquals(track, App.currentMusic);
        CanvasHost.instance.hideNotify();
        assertTrue(App.paused);
        assertNull(App.currentMusic);
        // Showing the canvas again does not resume, so frameCount must still stand still after
        // Down.
        CanvasHost.instance.showNotify();
        Phone.frames(2);
        int frame = App.frameCount;
        Phone.press(Phone.DOWN);
        // Down is not a resume key, so no frame may advance.
        assertEquals(frame, App.frameCount);
        Phone.press(resumeKey);
        assertFalse(App.paused);
        assertEquals(track, App.currentMusic);
    }

    @Test
    public void hiddenMenuAndGameStopTheMusicAndFireOrFiveRestartsIt() {
        Phone.start(false);
        Phone.toMainList(true);
        hideAndResume("/title.mid", Phone.KEY_5);
        // Key 5 only resumed; it must not have acted on the list as well.
        assertEquals(0, App.menuScreen.menuIndex);
        Phone.choose(0);
        Phone.toPlayFromBanner();
        hideAndResume("/play.mid", Phone.FIRE);
        // The Down pressed while hidden did not reach the game, so the cursor is still at 7 and a
        // live Down then moves it to 8.
        assertEquals(7, App.gameScreen.cursorY);
        Phone.press(Phone.DOWN);
        assertEquals(8, App.gameScreen.cursorY);
    }

    @Test
    public void interruptedGameShowsThePromptAndFireResumesThroughApp() {
        Phone.toPlay(true);
        // This reaches the MIDlet the way the emulator reports an interruption from the platform.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(App.interrupted);
        assertNull(App.currentMusic);
        Phone.frames(2);
        int frame = App.frameCount;
        Phone.press(Phone.UP);
        assertEquals(frame, App.frameCount);
        Phone.press(Phone.KEY_5);
        assertFalse(App.interrupted);
        assertEquals("/play.mid", App.currentMusic);
    }

    @Test
    public void soundOffPlaysNoMusicAndTheEffectsOfAStageStartArePreparedOnce() {
        Phone.toPlay(false);
        assertNull(App.currentMusic);
        // With sound off, no effect plays.
        assertFalse(App.playEffect(11));
        // Sound is switched on in memory only, so no music starts until the next screen change.
        App.soundMode = 1;
        // The stage start prepared effects 11 to 14, so they now play.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.until(() -> CanvasHost.instance.screen == App.menuScreen);
        assertEquals("/title.mid", App.currentMusic);
        Phone.until(() -> App.menuScreen.timer == App.menuScreen.originX);
        Phone.choose(0);
        // State 6 is the stage banner, and play.mid must already be running there.
        Phone.until(() -> GameScreen.state == 6);
        assertEquals("/play.mid", App.currentMusic);
        Phone.toPlayFromBanner();
        for (int n = 11; n <= 14; n++) {
            assertFalse(App.playEffect(n));
        }
        // Effect 2 returns true on its first call and false on the next, while 11 to 14 return
        // false already.
        assertTrue(App.playEffect(2));
        assertFalse(App.playEffect(2));
    }
}

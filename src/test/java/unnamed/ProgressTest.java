/*
 * Checks progress through the game: a stage clear and what it uncovers and saves, a level clear
 * with its picture and unlock, game over and Continue, the ending after level six, and the
 * optional counter. The helpers fake most of the play through Phone.edit: they set the gauge,
 * level or difficulty and put a pair of same-coloured blocks on the bottom row. Removing that pair
 * then triggers the step under test. Each test begins from a wiped record store; the counter test
 * restarts once with the store kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.Test;

public class ProgressTest {

    // Fills the gauge to one below its mark and removes a pair, whose bubble reaches the mark.
    private static void clearStage(GameScreen game) {
        Phone.edit(() -> {
            // One below the mark, the bubble from any removed pair fills the gauge.
            game.gauge = game.gaugeMax - 1;
            // Cell 0x15 at (7, 14) and (8, 14) sits on the bottom row of the 15 by 15 board, at
            // index 14 * 15 + 7 = 217 and the one beside it.
            Phone.put(7, 14, 0x15);
            Phone.put(8, 14, 0x15);
        });
        Phone.removeAt(7, 14);
        Phone.until(() -> GameScreen.state == 9);
        // Phone.frames scales its waits by this field, so a shorter delay makes the rest of the
        // clear sequence take less wall time.
        CanvasHost.instance.frameDelay = 10;
    }

    // Clears the fifth stage of the level, up to the whole picture that waits for a key.
    private static void clearLevel(GameScreen game, int level) {
        Phone.edit(() -> {
            GameScreen.levelNum = (byte) level;
            // Difficulty 5 makes the cleared stage the fifth, and so the last of the level.
            GameScreen.difficulty = 5;
        });
        clearStage(game);
        Phone.until(() -> GameScreen.subState == 3);
        Phone.press(Phone.FIRE);
        // State 10 with subState 2 is the whole picture waiting for a key.
        Phone.until(() -> GameScreen.state == 10 && GameScreen.subState == 2);
    }

    /**
     * Counts the set bits in the low 8 bits of each of the 8 rows, an 8 by 8 grid where 64 means
     * fully covered. A row of 0x0F adds 4.
     */
    private static int covered(GameScreen game) {
        int n = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                n += game.coveredBits[y] >> x & 1;
            }
        }
        return n;
    }

    @Test
    public void stageClearUncoversThirteenCellsAndSavesTheNextStage() {
        GameScreen game = Phone.toPlay(false);
        clearStage(game);
        Phone.until(() -> GameScreen.subState > 0);
        assertEquals(App.texts[1], game.labelText);
        Phone.until(() -> GameScreen.subState == 3);
        // The sum is zero only when no cell is 0xff and all 225 cells are 0, so the board is
        // empty. With 3 non-zero cells it would give 225 - 222 = 3.
        assertEquals(0, Phone.count(0xff, 0xff) + 225 - Phone.count(0xff, 0));
        assertEquals(64 - 13, covered(game));
        int score = GameScreen.score;
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameScreen.state == 6);
        // labelText2 reads level-stage, so the next stage is 1-2.
        assertEquals("1-2", game.labelText2);
        assertEquals(64 - 13, covered(game));
        // The save already points at the next stage, with the score reached.
        assertEquals(2, App.savedStage);
        assertEquals(score, App.savedScore);
    }

    @Test
    public void levelClearShowsThePictureUnlocksItAndTheNextLevelHasFiveColours() {
        GameScreen game = Phone.toPlay(false);
        clearLevel(game, 3);
        assertEquals(3, App.unlockedLevels);
        Phone.press(Phone.KEY_5);
        Phone.until(() -> GameScreen.state == 6);
        assertEquals("4-1", game.labelText2);
        assertEquals(5, game.tileBase);
        // The low 3 bits hold a block's colour, so colour 5 now appears and colour 6 does not.
        assertTrue(Phone.count(7, 5) > 0);
        assertEquals(0, Phone.count(7, 6));
    }

    @Test
    public void gameOverKeepsTheHighScoreAndContinueRestartsTheLevel() {
        GameScreen game = Phone.toPlay(false);
        // noGroups leaves nothing removable once the pair is gone, which ends the game.
        Phone.noGroups();
        Phone.edit(() -> {
            GameScreen.levelNum = 2;
            Phone.put(7, 14, 0x15);
            Phone.put(8, 14, 0x15);
        });
        Phone.removeAt(7, 14);
        Phone.until(() -> GameScreen.state == 100 && game.menuIndex == 2);
        assertEquals(App.texts[7], game.labelText);
        // Removing the pair scored 10, and game over keeps that as the high score.
        assertEquals(10, App.highScore);
        Phone.press(Phone.FIRE);
        Phone.until(() -> CanvasHost.instance.screen == App.menuScreen);
        assertEquals(5, GameScreen.menuState);
        Phone.choose(1);
        Phone.until(() -> GameScreen.state == 6 && game.menuIndex == 2);
        // Continue restarts the level at its first stage with the score set back to 0.
        assertEquals("2-1", game.labelText2);
        assertEquals(0, GameScreen.score);
    }

    @Test
    public void finishingLevelSixShowsTheEndingThenTheList() {
        GameScreen game = Phone.toPlay(false);
        clearLevel(game, 6);
        Phone.press(Phone.FIRE);
        Phone.until(() -> CanvasHost.instance.screen == App.menuScreen);
        // menuState 8 is the ending. The save goes back to level 1 while all six pictures stay
        // unlocked.
        assertEquals(8, GameScreen.menuState);
        assertEquals(1, App.savedLevel);
        assertEquals(6, App.unlockedLevels);
        Phone.frames(3);
        assertEquals(0, GameScreen.endState);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameScreen.endState);
        int start = App.menuScreen.robotX;
        Phone.frames(5);
        // After fire, the robot moves left, so robotX falls.
        assertTrue(App.menuScreen.robotX < start);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameScreen.menuState == 5);
        // A new game's first level keeps the pictures already unlocked.
        Phone.choose(0);
        clearLevel(Phone.toPlayFromBanner(), 1);
        assertEquals(6, App.unlockedLevels);
    }

    @Test
    public void counterRunsOnlyInPlayAndContinueAfterARestartResumesTheRun() {
        Phone.start(false);
        Phone.toMainList(false);
        // The counter is switched on in memory before the game starts, so the stage banner sees
        // it.
        App.counterEnabled = true;
        Phone.choose(0);
        GameScreen game = App.gameScreen;
        Phone.until(() -> GameScreen.state == 6);
        Phone.frames(5);
        // The counter does not run during the banner.
        assertEquals(0, App.counter);
        Phone.toPlayFromBanner();
        Phone.frames(5);
        assertTrue(App.counter > 0);
        clearStage(game);
        int counter = App.counter;
        Phone.frames(5);
        // Once the stage is cleared, the counter stops.
        assertEquals(counter, App.counter);
        Phone.until(() -> GameScreen.subState == 3);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameScreen.state == 6);
        int score = GameScreen.score;
        assertEquals(counter, App.savedCounter);
        // start(true) keeps App's fields, so this overwrite shows that the later 1-2 comes from
        // the record store and not from memory.
        App.savedStage = 1;
        Phone.start(true);
        Phone.throughTitle();
        // With a saved run, the list opens on Continue.
        assertEquals(1, App.menuScreen.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameScreen.state == 6);
        assertEquals("1-2", App.gameScreen.labelText2);
        assertEquals(score, GameScreen.score);
        assertEquals(counter, App.counter);
    }

    @Test
    public void counterOffShowsNothing() {
        Phone.toPlay(false);
        Phone.frames(5);
        // -1 is the counter's value when it is off.
        assertEquals(-1, App.counter);
    }
}

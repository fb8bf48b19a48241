/*
 * Plays the game screen through Phone's calls and checks the cursor, board, score, gauge and what
 * a removal starts. The board is 15 cells square, indexed y * 15 + x, and 0x15 is a plain block of
 * colour 5, the same value the item tests use.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.Test;

public class GameTest {

    @Test
    public void newGameShowsTheBannerUntilAKey() {
        Phone.start(false);
        Phone.toMainList(false);
        Phone.choose(0);
        GameScreen game = App.gameScreen;
        // The banner with the level name and "1-1" stays in state 6, and 8 is the state in which
        // the game plays.
        Phone.until(() -> GameScreen.state == 6 && game.menuIndex == 2);
        assertEquals(App.texts[0], game.labelText);
        assertEquals("1-1", game.labelText2);
        Phone.frames(10);
        assertEquals(6, GameScreen.state);
        Phone.press(Phone.KEY_5);
        Phone.until(() -> GameScreen.state == 8);
    }

    @Test
    public void cursorMovesAndFireRemovesTheGroupScoresAndLetsBlocksFall() {
        GameScreen game = Phone.toPlay(false);
        Phone.noGroups();
        byte[] above = new byte[3];
        Phone.edit(() -> {
            // An L of three blocks: two in column 7 and one in column 6.
            Phone.put(7, 12, 0x15);
            Phone.put(7, 13, 0x15);
            Phone.put(6, 13, 0x15);
            // Column 7 loses two cells, so the blocks in rows 9 to 11 should fall two rows, to 11
            // to 13.
            for (int y = 9; y < 12; y++) {
                above[y - 9] = game.board[y * 15 + 7];
            }
        });
        // The cursor starts at (7, 7); the arrows and the keys 4, 2, 6 and 8 both move it.
        Phone.press(Phone.RIGHT);
        assertEquals(8, game.cursorX);
        Phone.press(Phone.KEY_4);
        Phone.press(Phone.KEY_2);
        assertEquals(7, game.cursorX);
        assertEquals(6, game.cursorY);
        Phone.edit(() -> game.cursorY = 11);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.KEY_8);
        assertEquals(13, game.cursorY);
        // The group of three under the cursor is marked, so it shakes.
        assertEquals(3, game.activeIndex);
        // Each row's group bits have one bit per column, here columns 6 and 7 in row 13.
        assertEquals(1 << 6 | 1 << 7, game.groupBits[13]);
        Phone.press(Phone.FIRE);
        // 40 is (3 - 1) * (3 - 1) * 10, the same rule that gives 250 for six cells below and 1000
        // for eleven in the item tests.
        assertEquals(40, GameScreen.score);
        assertEquals("40", game.labels[4]);
        Phone.until(() -> game.phase == 0 && !game.bubblesFlying);
        // The gauge rises by the three cells removed.
        assertEquals(3, game.gauge);
        assertEquals(above[2], game.board[13 * 15 + 7]);
        assertEquals(above[0], game.board[11 * 15 + 7]);
        assertEquals(0, game.board[7]);
        assertEquals(0, game.board[15 + 7]);
    }

    @Test
    public void anEmptiedColumnClosesAndTheCursorStaysWithinTheColumnsInPlay() {
        GameScreen game = Phone.toPlay(false);
        Phone.noGroups();
        byte[] second = new byte[15];
        Phone.edit(() -> {
            for (int y = 0; y < 13; y++) {
                Phone.put(0, y, 0);
            }
            Phone.put(0, 13, 0x15);
            Phone.put(0, 14, 0x15);
            for (int y = 0; y < 15; y++) {
                second[y] = game.board[y * 15 + 1];
            }
        });
        // Removing the last two blocks empties column 0, so the columns to its right shift left by
        // one.
        Phone.removeAt(0, 14);
        Phone.until(() -> game.columns == 14);
        assertEquals(5, game.originX);
        for (int y = 0; y < 15; y++) {
            assertEquals(second[y], game.board[y * 15]);
            assertEquals(0, game.board[y * 15 + 14]);
        }
    }

    @Test
    public void aGroupOfSixStartsSantaAndMakesAnItem() {
        GameScreen game = Phone.toPlay(false);
        Phone.noGroups();
        Phone.edit(() -> {
            for (int x = 4; x < 10; x++) {
                Phone.put(x, 14, 0x15);
            }
        });
        Phone.edit(() -> {
            game.cursorX = 4;
            game.cursorY = 14;
        });
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        assertEquals(250, GameScreen.score);
        assertEquals(4, game.animFrame);
        assertNotNull(game.animSprite.frames);
        // Of the 225 cells, six were removed and all but one of the rest are still plain blocks,
        // so exactly one now holds an item.
        assertEquals(1, 225 - 6 - Phone.count(0xf0, 0x10));
    }
}

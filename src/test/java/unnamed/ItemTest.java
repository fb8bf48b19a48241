package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.Test;

/**
 * Each item lies in a pair of colour 5 blocks at the bottom; a spare group of three keeps the game
 * from ending between removals.
 */
public class ItemTest {

    private static GameScreen play() {
        GameScreen game = Phone.toPlay(false);
        Phone.noGroups();
        Phone.edit(() -> {
            for (int x = 0; x < 3; x++) {
                Phone.put(x, 1, 0x16);
            }
        });
        return game;
    }

    private static void removePair(int item, Runnable around) {
        Phone.edit(() -> {
            Phone.put(7, 14, item | 5);
            Phone.put(8, 14, 0x15);
            around.run();
        });
        Phone.removeAt(7, 14);
    }

    @Test
    public void scoreGaugeAndGroupSizeItems() {
        GameScreen game = play();
        removePair(0xa0, () -> { });
        assertEquals(110, GameScreen.score);
        removePair(0x70, () -> { });
        assertEquals(2 + 5 + 2, game.gauge);
        removePair(0x80, () -> { });
        assertEquals(9 - 5 + 2, game.gauge);
        removePair(0x30, () -> { });
        assertEquals(1, game.minGroupSize);
        removePair(0x40, () -> { });
        assertEquals(3, game.minGroupSize);
        // Eleven cells with ten score items: 10 * 10 * 10 for the group and 100 for each item.
        int score = GameScreen.score;
        removePair(0xa0, () -> {
            for (int x = 0; x < 9; x++) {
                Phone.put(x, 13, 0xa5);
            }
        });
        assertEquals(score + 1000 + 1000, GameScreen.score);
        assertEquals(8, GameScreen.state);
    }

    @Test
    public void blastClearsTheCellsAroundAndChains() {
        play();
        removePair(0x20, () -> Phone.put(6, 13, 0x21));
        // The pair, the 3x3 around (7, 14) and, chained, the 3x3 around (6, 13).
        assertEquals(225 - 11, 225 - Phone.count(0xff, 0));
    }

    @Test
    public void freezeRecolourAndRefillChangeTheCellsAround() {
        GameScreen game = play();
        removePair(0x50, () -> { });
        assertEquals(4, Phone.count(8, 8));
        int recoloured = 0x30 | 8 | 2;
        removePair(0x60, () -> {
            Phone.put(6, 13, recoloured);
            Phone.put(8, 13, 0x11);
        });
        // Column 8 lost its bottom block, so (8, 13) fell to (8, 14).
        assertEquals(0x38, game.board[13 * 15 + 6] & 0xf8);
        int colour = game.board[14 * 15 + 8] & 7;
        assertTrue(colour >= 1 && colour <= 4);
        removePair(0x90, () -> {
            for (int x = 3; x < 15; x++) {
                Phone.put(x, 0, 0);
            }
        });
        for (int x = 3; x < 15; x++) {
            int cell = game.board[x];
            assertTrue(cell == 0 || (cell & 0xf8) == 0x10 && (cell & 7) >= 1 && (cell & 7) <= 4);
        }
    }
}

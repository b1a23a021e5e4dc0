/*
 * Drives GameView directly through placeStone, checkWinAndMark, updateThreats, undoMove and the
 * state buffer, on the 30x35 board of a default game. drawn reads the private boardCells grid by
 * reflection to see the WIN and threat marks.
 */
package com.branora.carochess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules GameView's own code holds, on the board of a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameViewTest {
    private static final Board.Cell X = Board.Cell.PLAYER1_YOU;
    private static final Board.Cell O = Board.Cell.PLAYER2;
    private final Screen screen = new Screen();
    private final GameView view = screen.view();

    private Board.Cell drawn(int x, int y) throws ReflectiveOperationException {
        Field cells = GameView.class.getDeclaredField("boardCells");
        cells.setAccessible(true);
        return ((Board.Cell[][]) cells.get(view))[x][y];
    }

    /**
     * Places count stones of one player from (x, y), stepping by (dx, dy); e.g. from (10, 10) with
     * (1, -1) and count 5 the line ends at (14, 6).
     */
    private void line(Board.Cell player, int x, int y, int dx, int dy, int count) {
        for (int i = 0; i < count; i++) {
            view.placeStone(x + i * dx, y + i * dy, player);
        }
    }

    @Test
    public void fiveWinsInEachDirectionAndFourDoesNot() throws Exception {
        // Rows, columns and both diagonals; each pass starts a new game, so lines never meet.
        int[][] directions = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int[] d : directions) {
            screen.activity.newGame();
            line(X, 10, 10, d[0], d[1], 4);
            assertFalse(view.checkWinAndMark(X, false));
            view.placeStone(10 + 4 * d[0], 10 + 4 * d[1], X);
            assertTrue(Arrays.toString(d), view.checkWinAndMark(X, false));
            // The middle stone of the five is drawn as WIN.
            assertEquals(Board.Cell.WIN, drawn(10 + 2 * d[0], 10 + 2 * d[1]));
            assertEquals(X, view.getWinner());
            assertFalse(view.isEnabled());
        }
    }

    @Test
    public void caroRuleRefusesOnlyAFiveBlockedAtBothEnds() {
        screen.activity.ruleConfig.caroRule = true;
        line(X, 3, 5, 1, 0, 5);
        // O at (2,5) and (8,5) closes both ends of X's five.
        view.placeStone(2, 5, O);
        view.placeStone(8, 5, O);
        assertFalse(view.checkWinAndMark(X, true));
        assertTrue(view.checkWinAndMark(X, false));
        screen.activity.newGame();
        // the board's edge leaves an end open
        line(X, 0, 5, 1, 0, 5);
        // O at (5,5) closes only one end; the other runs off the board at x 0, so the five still
        // wins.
        view.placeStone(5, 5, O);
        assertTrue(view.checkWinAndMark(X, true));
    }

    @Test
    public void openThreesAndFoursAreMarkedOnlyUnderTheFreestyleRule() throws Exception {
        // X's three at (5,5) to (5,7) is open; O's three at (10,5) to (10,7) is shut by X at
        // (10,4) and stays unmarked.
        line(X, 5, 5, 0, 1, 3);
        line(O, 10, 5, 0, 1, 3);
        view.placeStone(10, 4, X);
        // O's diagonal (15,5) to (18,8) is a four placed out of order; its end stone gets the
        // threat mark.
        line(O, 15, 5, 1, 1, 2);
        view.placeStone(18, 8, O);
        view.placeStone(17, 7, O);
        assertTrue(view.updateThreats());
        assertEquals(Board.Cell.PLAYER1_Threat, drawn(5, 6));
        assertEquals(O, drawn(10, 6));
        assertEquals(Board.Cell.PLAYER2_Threat, drawn(18, 8));
        screen.activity.ruleConfig.caroRule = true;
        // Under the Caro rule no marks are kept: the call gives false and (5,6) is drawn as a
        // plain X again.
        assertFalse(view.updateThreats());
        assertEquals(X, drawn(5, 6));
    }

    @Test
    public void aFullBoardWithoutFiveIsADraw() {
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 35; y++) {
                // (x + 2y) % 4 < 2 makes colours alternate along y and come in pairs along x and
                // both diagonals, so the 1050 stones hold no five.
                view.placeStone(x, y, (x + 2 * y) % 4 < 2 ? X : O);
            }
        }
        // A full board ends the game with EMPTY as winner.
        assertTrue(view.checkWinAndMark(X, false));
        assertTrue(GameView.gameOver);
        assertEquals(Board.Cell.EMPTY, view.getWinner());
        assertFalse(view.isEnabled());
    }

    @Test
    public void theMoveBufferFollowsPlaceUndoAndRestore() {
        // Two players, so no AI reply adds stones.
        screen.tapButton(4);
        screen.chooseItem(0);
        screen.activity.ruleConfig.caroRule = true;
        view.placeStone(7, 8, X);
        view.placeStone(9, 3, O);
        view.placeStone(4, 4, X);
        byte[] buffer = view.stateBuffer;
        // The moves appear as x, y pairs (7,8), (9,3), (4,4) in play order.
        assertArrayEquals(new byte[] {1, 1, 0, 2, 7, 8, 9, 3, 4, 4, 1}, Arrays.copyOf(buffer, 11));
        view.setCurrentPlayer(O);
        // Undo drops the last pair and hands the turn back to X, who played it.
        view.undoMove();
        assertEquals(2, view.getMoveCount());
        assertArrayEquals(new byte[] {0, 1, 7, 8, 9, 3, 1}, Arrays.copyOfRange(buffer, 2, 9));
        assertEquals(X, view.getCurrentPlayer());

        // saveState, then a new game; putting the buffer back lets restoreState rebuild the two
        // remaining moves.
        view.saveState();
        screen.activity.newGame();
        view.stateBuffer = buffer;
        assertTrue(view.restoreState());
        assertEquals(2, view.getMoveCount());
        assertEquals(X, screen.cell(7, 8));
        assertEquals(O, screen.cell(9, 3));
        assertEquals(Board.Cell.EMPTY, screen.cell(4, 4));
        assertEquals(X, view.getCurrentPlayer());
        // A buffer saved under the Caro rule is refused once the rule is freestyle.
        screen.activity.ruleConfig.caroRule = false;
        assertFalse(view.restoreState());
    }
}

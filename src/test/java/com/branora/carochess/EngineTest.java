/*
 * Exercises both engines: BestAI directly through its static calls, BestAIv5 through its singleton
 * and through taps on a started game. The tests that use Screen go through MainActivity, where
 * button 4 with item 5 or 6 selects BestAIv5; the others drive an engine on its own, with cells
 * packed as AiEngine packs them.
 */
package com.branora.carochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {
    /**
     * The same weights AiEngine passes to BestAI.
     */
    private static final int[] WEIGHTS = {100000, 10000, 1000, 1000, 100, 100, 10, 10};
    private final Screen screen = new Screen();

    /**
     * Packs a cell as AiEngine.addMove does, x + 4 above bit 5 and y + 4 in the low five bits:
     * pos(3, 3) is 7 << 5 | 7 = 231.
     */
    private static short pos(int x, int y) {
        return (short) (((x + 4) << 5) | (y + 4));
    }

    /**
     * Passes only if the board holds exactly one AI stone, within two cells of (x, y) on both
     * axes.
     */
    private void assertAiStoneNear(int x, int y) {
        int found = 0;
        for (int i = 0; i < GameView.getBoardRows(); i++) {
            for (int j = 0; j < GameView.getBoardCols(); j++) {
                if (screen.cell(i, j) == Board.Cell.PLAYER2) {
                    found++;
                    assertTrue(Math.abs(i - x) <= 2 && Math.abs(j - y) <= 2);
                }
            }
        }
        assertEquals(1, found);
    }

    @Test
    public void bestAiAnswersAMove() {
        // Default level 3 plays BestAI; its reply is on the board by the time the checks run, with
        // the turn back to you.
        screen.tapCell(10, 10);
        assertAiStoneNear(10, 10);
        assertEquals(Board.Cell.PLAYER1_YOU, screen.view().getCurrentPlayer());
    }

    @Test
    public void bestAiV5AnswersAMove() {
        // Opponent item 5 is level 5, the first BestAIv5 level.
        screen.tapButton(4);
        screen.chooseItem(5);
        screen.tapCell(10, 10);
        assertAiStoneNear(10, 10);
        // Your stone and the AI's reply.
        assertEquals(2, BestAIv5.getInstance().moveHistory.count());
    }

    @Test
    public void bestAiV5AnswersEachMoveWithANewOneAfterFiveFastSearches() {
        screen.tapButton(4);
        screen.chooseItem(5);
        // past five fast searches in a row, run() no longer reports the found move itself
        BestAIv5.getInstance().fastThinkCount = 5;
        screen.tapCell(10, 10);
        screen.tapCell(4, 4);
        // a repeated position is refused and left out of the history
        assertEquals(4, BestAIv5.getInstance().moveHistory.count());
    }

    @Test
    public void bestAiCompletesItsFiveElseBlocksAFour() {
        int[] marks = new int[2];
        // Player 1 holds (5,5) to (5,8) and player 2 (10,6) to (10,9); with player 2 to move, the
        // answer must complete its own five at (10,5) or (10,10).
        BestAI.initBoard(30, 35, 5);
        BestAI.setParameters(3, 1000, WEIGHTS, 10, 2);
        for (int y = 5; y < 9; y++) {
            BestAI.playMove(5, y, 1);
            BestAI.playMove(10, y + 1, 2);
        }
        BestAI.generateMove(marks, 2);
        assertTrue(Arrays.toString(marks), marks[0] == 10 && (marks[1] == 5 || marks[1] == 10));
        // Player 2's stones at (12,10), (12,12), (12,14) and (12,16) now form no line, so the
        // answer must block player 1's four at (5,4) or (5,9).
        BestAI.initBoard(30, 35, 5);
        for (int y = 5; y < 9; y++) {
            BestAI.playMove(5, y, 1);
            BestAI.playMove(12, 2 * y, 2);
        }
        BestAI.generateMove(marks, 2);
        assertTrue(Arrays.toString(marks), marks[0] == 5 && (marks[1] == 4 || marks[1] == 9));
    }

    @Test
    public void bestAiV5BlocksAnOpenFour() throws Exception {
        screen.tapButton(4);
        screen.chooseItem(6);
        GameView view = screen.view();
        // black's open four, then white to move
        for (int y = 5; y < 9; y++) {
            view.placeStone(5, y, Board.Cell.PLAYER1_YOU);
            if (y < 8) {
                view.placeStone(12, 2 * y - 6, Board.Cell.PLAYER2);
            }
        }
        // Calling the Callable on the test thread blocks until BestAIv5 answers.
        int[] move = AiEngine.requestMove(6, 2).call();
        // X holds (5,5) to (5,8) while O's (12,4), (12,6) and (12,8) make no line, so only the two
        // ends of X's four pass.
        assertTrue(Arrays.toString(move), move[0] == 5 && (move[1] == 4 || move[1] == 9));
    }

    @Test
    public void bestAiV5RefusesARepeatedPositionAndTrimsHistoryOnUndo() {
        BestAIv5 ai = BestAIv5.getInstance();
        ai.initialize(null, 20, 0, BestAIv5.GameRule.FREESTYLE);
        // playMove gives 0 for an accepted stone and -1 for the same cell again.
        assertEquals(0, ai.playMove(pos(3, 3)));
        assertEquals(-1, ai.playMove(pos(3, 3)));
        assertEquals(1, ai.moveHistory.count());
        // the engine refuses a cell off its board, the history keeps it
        ai.playMove(pos(22, 3));
        assertEquals(2, ai.moveHistory.count());
        // A single undo here empties a history of two.
        ai.undo();
        assertEquals(0, ai.moveHistory.count());
    }

    @Test
    public void callbackKeepsTheFirstMoveUnlessALaterOneScoresAtLeast350() {
        BestAIv5 ai = BestAIv5.getInstance();
        // With bestX at 0, the first reported move is taken whatever its score.
        ai.bestX = 0;
        ai.callbackFromJni(100, 1, 10);
        assertEquals(100, ai.bestX);
        // The third argument is the score: 349 leaves bestX at 100, and 350 replaces it.
        ai.callbackFromJni(200, 2, 349);
        assertEquals(100, ai.bestX);
        ai.callbackFromJni(300, 3, 350);
        assertEquals(300, ai.bestX);
    }

    @Test
    public void threatAndWinListsHoldOnlyPlayedStonesInThem() {
        BestAIv5 ai = BestAIv5.getInstance();
        ai.initialize(null, 20, 0, BestAIv5.GameRule.FREESTYLE);
        // X's (5,5), (5,6), (5,7) form a three; candidateMoves keeps one entry per move in play
        // order, 0 for O's scattered stones.
        short[] moves = {pos(5, 5), pos(0, 0), pos(5, 6), pos(0, 2), pos(5, 7)};
        for (short move : moves) {
            ai.playMove(move);
        }
        assertEquals(Arrays.asList(pos(5, 5), (short) 0, pos(5, 6), (short) 0, pos(5, 7)), ai.candidateMoves);
        assertEquals(Arrays.asList((short) 0, (short) 0, (short) 0, (short) 0, (short) 0), ai.winMoves);
        // X's ninth move completes (5,5) to (5,9): winMoves holds it at index 8 and X's first
        // stone at 0, while O's move at 7 stays 0.
        ai.playMove(pos(0, 4));
        ai.playMove(pos(5, 8));
        ai.playMove(pos(0, 6));
        ai.playMove(pos(5, 9));
        assertEquals(pos(5, 9), (short) ai.winMoves.get(8));
        assertEquals((short) 0, (short) ai.winMoves.get(7));
        assertEquals(pos(5, 5), (short) ai.winMoves.get(0));
    }
}

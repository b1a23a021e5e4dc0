/*
 * Plays through MainActivity as a user would, with Screen's taps on cells and bar buttons, dialog
 * choices, drags, pinches, a restart and a rotation. It checks turn order, wins and the Caro rule,
 * undo for one and two players, AI replies, board size per level, and that games come back after
 * reopening or rotating.
 */
package com.branora.carochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /** Two players alternating, X ending with five on row 3 (cells as x, y pairs). */
    private static final int[] X_WINS_ON_ROW_3 = {3, 3, 3, 4, 4, 3, 4, 4, 5, 3, 5, 4, 6, 3, 6, 4, 7, 3};
    private final Screen screen = new Screen();

    /**
     * Opponent item 0 is level 0: two people take turns on this device.
     */
    private void twoPlayers() {
        screen.tapButton(4);
        screen.chooseItem(0);
    }

    /** Taps the cells given as x, y pairs. */
    private void tapAll(int... cells) {
        for (int i = 0; i < cells.length; i += 2) {
            screen.tapCell(cells[i], cells[i + 1]);
        }
    }

    @Test
    public void startsOnTheGameLayoutWithTitleAndBar() {
        MainActivity activity = screen.activity;
        assertEquals(R.layout.lib_game, activity.currentLayout);
        assertEquals(activity.gameView, activity.findViewById(R.id.gameview));
        // The default game: freestyle rule, level 3, and the bar labels in button order 1 to 5.
        assertEquals("Freestyle rule\nNew | You | Settings | Level 3 | Undo", screen.bar());
        assertEquals(Board.Cell.PLAYER1_YOU, activity.gameView.getCurrentPlayer());
    }

    @Test
    public void aTapPlacesTheStoneOfTheSideToMoveOnlyOnAnEmptyCell() {
        twoPlayers();
        screen.tapCell(5, 5);
        assertEquals(Board.Cell.PLAYER1_YOU, screen.cell(5, 5));
        assertEquals(Board.Cell.PLAYER2, screen.view().getCurrentPlayer());
        // A second tap on the taken cell and a touch at (100, 5) leave one move and O still to
        // move.
        screen.tapCell(5, 5);
        screen.touch(100, 5);
        assertEquals(1, screen.view().getMoveCount());
        assertEquals(Board.Cell.PLAYER2, screen.view().getCurrentPlayer());
        screen.tapCell(6, 5);
        assertEquals(Board.Cell.PLAYER2, screen.cell(6, 5));
    }

    @Test
    public void twoPlayersAlternateUntilFiveWins() {
        twoPlayers();
        tapAll(X_WINS_ON_ROW_3);
        assertEquals(Board.Cell.PLAYER1_YOU, screen.view().getWinner());
        assertTrue(GameView.gameOver);
        assertFalse(screen.view().isEnabled());
        // Taps after the win are ignored: still nine moves.
        screen.tapCell(8, 8);
        assertEquals(9, screen.view().getMoveCount());
    }

    @Test
    public void caroRuleFromSettingsLetsABlockedFiveGoOn() {
        twoPlayers();
        screen.tapButton(3);
        screen.chooseItem(1);
        assertTrue(screen.activity.ruleConfig.caroRule);
        assertTrue(screen.bar().startsWith("Caro rule"));
        // X fills 3..7 on row 5 while O holds 2 and 8
        tapAll(3, 5, 2, 5, 4, 5, 8, 5, 5, 5, 0, 0, 6, 5, 0, 1, 7, 5);
        // O's stones at (0,0) and (0,1) keep turns alternating; the blocked five leaves the game
        // open with O to move.
        assertFalse(GameView.gameOver);
        assertEquals(Board.Cell.PLAYER2, screen.view().getCurrentPlayer());
    }

    @Test
    public void newGameEmptiesTheBoard() {
        twoPlayers();
        tapAll(3, 3, 4, 4);
        screen.tapButton(1);
        assertEquals(0, screen.view().getMoveCount());
        assertEquals(Board.Cell.EMPTY, screen.cell(3, 3));
        assertEquals(Board.Cell.PLAYER1_YOU, screen.view().getCurrentPlayer());
        assertTrue(screen.view().isEnabled());
    }

    @Test
    public void undoAgainstTheAiTakesBackTwoMoves() {
        // Your tap plus the AI's reply make two moves.
        screen.tapCell(10, 10);
        assertEquals(2, screen.view().getMoveCount());
        // With only the first pair on the board, undo leaves both stones.
        screen.tapButton(5);
        assertEquals(2, screen.view().getMoveCount());
        screen.tapCell(12, 12);
        // After a second pair, one undo takes back your stone and the AI's, leaving two moves with
        // you to move.
        screen.tapButton(5);
        assertEquals(2, screen.view().getMoveCount());
        assertEquals(Board.Cell.EMPTY, screen.cell(12, 12));
        assertEquals(Board.Cell.PLAYER1_YOU, screen.view().getCurrentPlayer());
        assertTrue(screen.view().isEnabled());
    }

    @Test
    public void undoInATwoPlayerGameTakesBackOneMoveAndPlayGoesOnAfterAWin() {
        twoPlayers();
        tapAll(X_WINS_ON_ROW_3);
        // One undo removes X's winning stone, reopens the game and gives X the turn.
        screen.tapButton(5);
        assertEquals(8, screen.view().getMoveCount());
        assertEquals(Board.Cell.EMPTY, screen.cell(7, 3));
        assertFalse(GameView.gameOver);
        assertEquals(Board.Cell.PLAYER1_YOU, screen.view().getCurrentPlayer());
        screen.tapCell(9, 9);
        assertEquals(Board.Cell.PLAYER1_YOU, screen.cell(9, 9));
    }

    @Test
    public void choosingOLetsTheAiMoveFirst() {
        // Item 1 makes the AI open as PLAYER2, so one stone is down and it is your turn.
        screen.tapButton(2);
        screen.chooseItem(1);
        assertEquals(Board.Cell.PLAYER2, MainActivity.firstPlayer);
        assertEquals(1, screen.view().getMoveCount());
        assertEquals(Board.Cell.PLAYER1_YOU, screen.view().getCurrentPlayer());
        assertTrue(screen.view().isEnabled());
    }

    @Test
    public void theOpponentSetsLevelBoardThemeAndBar() {
        screen.tapButton(4);
        // Level 6 brings BestAIv5's 20x20 board and theme 6; level 7 shows as Master, and level 2
        // restores the 30x35 board.
        screen.chooseItem(6);
        assertEquals(6, MainActivity.level);
        assertTrue(MainActivity.advancedAi);
        assertEquals(20, GameView.getBoardRows());
        assertEquals(20, GameView.getBoardCols());
        assertEquals(6, MainActivity.theme);
        assertTrue(screen.bar().contains("| Level 6 |"));
        screen.tapButton(4);
        screen.chooseItem(7);
        assertTrue(screen.bar().contains("| Master |"));
        screen.tapButton(4);
        screen.chooseItem(2);
        assertFalse(MainActivity.advancedAi);
        assertEquals(30, GameView.getBoardRows());
        assertEquals(35, GameView.getBoardCols());
    }

    @Test
    public void theBoardPansAndZooms() {
        float[] before = screen.cellCenter(0, 0);
        // A drag of (40, 60) moves cell (0,0)'s centre by the same amount, within half a pixel.
        screen.drag(160, 200, 200, 260);
        float[] after = screen.cellCenter(0, 0);
        assertEquals(before[0] + 40, after[0], 0.5);
        assertEquals(before[1] + 60, after[1], 0.5);
        int cell = screen.cellSize();
        // Pinching to 0.8 shrinks the cells and places no stone.
        screen.pinch(0.8F);
        assertTrue(screen.cellSize() < cell);
        assertEquals(0, screen.view().getMoveCount());
    }

    @Test
    public void theGameComesBackWhenTheAppIsOpenedAgain() {
        // Caro rule and level 2, then two taps with AI replies make four moves.
        screen.tapButton(3);
        screen.chooseItem(1);
        screen.tapButton(4);
        screen.chooseItem(2);
        screen.tapCell(10, 10);
        screen.tapCell(12, 12);
        Board.Cell[][] before = copy(screen.view().getBoardStates());
        // Level, rule, every cell of the 30 columns and your turn must come back after the
        // restart.
        screen.restart();
        assertEquals(2, MainActivity.level);
        assertTrue(screen.activity.ruleConfig.caroRule);
        assertEquals(4, screen.view().getMoveCount());
        for (int x = 0; x < 30; x++) {
            assertEquals(java.util.Arrays.asList(before[x]), java.util.Arrays.asList(screen.view().getBoardStates()[x]));
        }
        assertEquals(Board.Cell.PLAYER1_YOU, screen.view().getCurrentPlayer());
        assertTrue(screen.view().isEnabled());
    }

    /**
     * Copies each column so later moves cannot change the snapshot.
     */
    private static Board.Cell[][] copy(Board.Cell[][] cells) {
        Board.Cell[][] copy = new Board.Cell[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            copy[i] = cells[i].clone();
        }
        return copy;
    }

    @Test
    public void aGameAgainstTheAiComesBackAfterARotation() {
        screen.tapButton(4);
        screen.chooseItem(6);
        screen.tapCell(10, 10);
        // Rotation recreates the activity; level, stones and your turn survive, and the next tap
        // still gets an AI reply.
        screen.rotate();
        assertEquals(6, MainActivity.level);
        assertEquals(2, screen.view().getMoveCount());
        assertEquals(Board.Cell.PLAYER1_YOU, screen.cell(10, 10));
        assertTrue(screen.view().isEnabled());
        screen.tapCell(12, 12);
        assertEquals(4, screen.view().getMoveCount());
    }

    @Test
    public void aTapWhileTheAiThinksMakesItAnswerAtOnce() {
        screen.tapButton(4);
        screen.chooseItem(6);
        // touchCell returns while BestAIv5 still thinks, with the board locked.
        screen.touchCell(10, 10);
        assertTrue(AiEngine.isThinking());
        assertFalse(screen.view().isEnabled());
        long start = System.nanoTime();
        // The touch on the locked board ends the search: the AI answers within 2 seconds and the
        // count stays at two, so the touched cell gets no stone.
        screen.touchCell(0, 0);
        screen.settle();
        assertTrue((System.nanoTime() - start) / 1_000_000 < 2000);
        assertEquals(2, screen.view().getMoveCount());
    }
}

/*
 * Plays an online Caro match against messages fed through GameServer and checks the moves the app
 * sends, the clocks, chat and how the game behaves after a rotation. Each test starts the match by
 * delivering a "match" message and settling the Screen. The app's own moves are read back from
 * GameServer.sent(), and the opponent's moves arrive through GameServer.deliver. The paused
 * Robolectric main looper is moved on with idleFor, so the clocks change by whole seconds that the
 * assertions can count.
 */
package com.branora.carochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import lib.online.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest {
    private final Screen screen = new Screen();

    /**
     * Returns the newest message the app sent, and throws IndexOutOfBoundsException if it has sent
     * nothing yet.
     */
    private static String lastSent() {
        List<String> sent = GameServer.sent();
        return sent.get(sent.size() - 1);
    }

    private void startCaroMatchAsBlack() {
        // Caro rule with playBlack false; the assertions below expect the local side to move
        // first, with a 300 second game clock and a 30 second move clock.
        GameServer.deliver("match", "{\"blockRule\":true,\"playBlack\":false,\"gTime\":300,\"mTime\":30}");
        screen.settle();
    }

    @Test
    public void aMatchStartsATimedGameWhereMovesGoBothWays() {
        startCaroMatchAsBlack();
        MainActivity activity = screen.activity;
        assertEquals(4, MainActivity.gameMode);
        assertTrue(activity.ruleConfig.caroRule);
        assertEquals(Board.Cell.PLAYER1_YOU, MainActivity.firstPlayer);
        assertTrue(screen.bar().contains("\nMenu | 0:30 |"));
        assertTrue(screen.bar().endsWith("| 0:30 | Chat"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.tapCell(10, 10);
        // After 2 seconds the sent move reads column 10, row 10, move 1, then 28 and 298: the 30
        // second move clock and the 300 second game clock, each less the 2 seconds waited.
        assertEquals("mv 10;10;1;28;298", lastSent());
        assertFalse(activity.myTurn);
        // A tap while the opponent has the turn is ignored, so the move count stays at one.
        screen.tapCell(11, 11);
        assertEquals(1, screen.view().getMoveCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Only the opponent's clocks run now: 30 - 5 = 25 and 300 - 5 = 295, while the player's
        // game clock stays at 298.
        assertEquals(25, activity.timeOpponent);
        assertEquals(295, activity.timeLimitOpponent);
        assertEquals(298, activity.timeLimitPlayer);
        GameServer.deliver("mv", "11;11;2;25;295");
        screen.settle();
        assertEquals(Board.Cell.PLAYER2, screen.cell(11, 11));
        assertTrue(activity.myTurn);
        assertTrue(screen.view().isEnabled());

        // Button 5 is the Chat slot. Its dialog's text goes out as a "chat" message, and a
        // delivered chat shows as a toast.
        screen.tapButton(5);
        screen.enterText("good game");
        assertEquals("chat good game", lastSent());
        GameServer.deliver("chat", "thanks");
        screen.settle();
        assertEquals("thanks", ShadowToast.getTextOfLatestToast());

        // Button 1 (Menu) leaves the match and returns to mode 0, where the first button reads
        // New.
        screen.tapButton(1);
        assertEquals(0, MainActivity.gameMode);
        assertEquals("New", Labels.firstButton);
    }

    @Test
    public void anOnlineGameGoesOnAfterARotation() {
        startCaroMatchAsBlack();
        screen.tapCell(10, 10);
        GameServer.deliver("mv", "11;11;2;25;295");
        screen.settle();
        screen.rotate();
        assertTrue(screen.activity.ruleConfig.caroRule);
        assertEquals(Board.Cell.PLAYER1_YOU, screen.cell(10, 10));
        assertEquals(Board.Cell.PLAYER2, screen.cell(11, 11));
        assertTrue(screen.bar().contains("\nMenu | 0:30 |"));
        assertTrue(screen.bar().endsWith("| Chat"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.tapCell(12, 12);
        // Move 3 carries 27 and 297. No time passed before the first move, so the game clock was
        // still 300; the move clock was reset to 30. Each lost the 3 seconds waited, so the clocks
        // kept running across the rotation.
        assertEquals("mv 12;12;3;27;297", lastSent());
    }
}

/*
 * Wraps a Robolectric ActivityController for MainActivity and turns board coordinates and bar slot
 * numbers into touch events on its GameView. Every action ends in settle, which drains the main
 * looper and keeps draining it while the AI holds the turn, so callers see the board after any
 * reply. Cell positions come from GameView's private cellSize, mBoardOriginX and mBoardOriginY,
 * read by reflection, so touchCell can pan the board by drags until a cell is on screen. rotate
 * and restart replace the activity and reassign activity, so later calls reach the new instance.
 */
package com.branora.carochess;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives MainActivity as a person would: taps on board cells and bar buttons, choices in lists,
 * and waits while the AI thinks.
 */
class Screen {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    Screen() {
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Closes the app and opens it again. */
    void restart() {
        // Takes the old activity through pause, stop and destroy before start builds a new one.
        // Static fields of MainActivity and GameView are not reset by this.
        controller.pause().stop().destroy();
        start();
    }

    /** Recreates the activity, as a rotation does. */
    void rotate() {
        controller.recreate();
        // recreate replaces the instance, so the field must be read again, or later calls would
        // reach the destroyed activity.
        activity = controller.get();
        settle();
    }

    GameView view() {
        return activity.gameView;
    }

    Board.Cell cell(int x, int y) {
        return view().getBoardStates()[x][y];
    }

    /** Taps a board cell, column x and row y, panning it into view first, and waits for the AI. */
    void tapCell(int x, int y) {
        touchCell(x, y);
        settle();
    }

    /** Taps a board cell without waiting for the AI. */
    void touchCell(int x, int y) {
        GameView v = view();
        float[] p = cellCenter(x, y);
        // Pans at most 20 times; if the cell is still not visible, the tap lands wherever it now
        // is. Each drag moves the finger by twice the clamped offset, at most half the view's
        // width or height. With width 400 (cx 200) and the cell at x 600, dx is clamped to -100
        // and the finger drags from 300 to 100.
        for (int i = 0; i < 20 && !visible(p); i++) {
            float cx = v.getWidth() / 2.0F;
            float cy = v.getHeight() / 2.0F;
            float dx = Math.max(-cx / 2, Math.min(cx / 2, cx - p[0]));
            float dy = Math.max(-cy / 2, Math.min(cy / 2, cy - p[1]));
            drag(cx - dx, cy - dy, cx + dx, cy + dy);
            p = cellCenter(x, y);
        }
        touch(p[0], p[1]);
    }

    void tapButton(int n) {
        // Splits the bottom edge into five equal slots and touches the center of slot n, two
        // pixels above the bottom: n = 1 is at a tenth of the width, n = 5 at nine tenths.
        touch(view().getWidth() * (2 * n - 1) / 10.0F, view().getHeight() - 2);
        settle();
    }

    void chooseItem(int n) {
        // Clicks item n, counted from 0, in the list of the most recent dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n);
        settle();
    }

    /** Types a line into the open dialog and presses OK. */
    void enterText(String text) {
        // Assumes the dialog's custom view is the EditText itself; any other view makes the cast
        // throw.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    void touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same time and place make a tap with no movement.
        view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    void drag(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Two fingers around the view's center, moving from distance d to d * scale. */
    void pinch(float scale) {
        float cx = view().getWidth() / 2.0F;
        float cy = view().getHeight() / 2.0F;
        float d = 40.0F;
        long t = SystemClock.uptimeMillis();
        view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - d, cy, 0));
        // The 1 << 8 puts pointer index 1 into the action's pointer-index bits, so the second
        // finger goes down at cx + d while the first stays at cx - d. A scale above 1 spreads the
        // fingers, and one below 1 brings them together.
        view().dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), cx, cy, d));
        view().dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, cx, cy, d * scale));
        view().dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << 8), cx, cy, d * scale));
        view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx - d * scale, cy, 0));
    }

    private static MotionEvent twoFingers(long t, int action, float cx, float cy, float d) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = cx + (i == 0 ? -d : d);
            coords[i].y = cy;
        }
        // Two pointers, ids 0 and 1, sit d on either side of the center on one row. The other
        // arguments set meta state, button state, device, edge flags, source and flags to zero,
        // and both precisions to 1.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Runs what is due on the main thread, and waits while the AI has the turn. */
    void settle() {
        // Gives up after 60 seconds of real time without failing, so if the AI never replies the
        // caller simply sees the unchanged state.
        long end = System.nanoTime() + 60_000_000_000L;
        shadowOf(Looper.getMainLooper()).idle();
        while (aiTurn() && System.nanoTime() < end) {
            try {
                // Waits in real time between idles instead of advancing the looper clock, so
                // waiting for the AI does not run down the game clocks.
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    boolean aiTurn() {
        // Mode 4, the online match, never counts as an AI turn, and neither do two-player games or
        // a finished game.
        return MainActivity.gameMode != 4 && !MainActivity.isTwoPlayer() && !GameView.gameOver
                && view().getCurrentPlayer() == Board.Cell.PLAYER2;
    }

    int cellSize() {
        // cellSize is read as a static field, hence the null target.
        return field(null, "cellSize");
    }

    float[] cellCenter(int x, int y) {
        int cell = cellSize();
        return new float[] {field(view(), "mBoardOriginX") + x * cell + cell / 2.0F,
                field(view(), "mBoardOriginY") + y * cell + cell / 2.0F};
    }

    private boolean visible(float[] p) {
        int cell = cellSize();
        // A point counts as visible when it is a full cell in from the left and right edges, at
        // least 70 pixels below the top and 80 above the bottom. The bottom margin keeps cell taps
        // clear of the row that tapButton touches.
        return p[0] >= cell && p[0] <= view().getWidth() - cell && p[1] >= 70 && p[1] <= view().getHeight() - 80;
    }

    private static int field(Object target, String name) {
        try {
            Field f = GameView.class.getDeclaredField(name);
            f.setAccessible(true);
            // A missing field or an access failure becomes an AssertionError and fails the run.
            return f.getInt(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The board as text: a line a row, X for the first player's stones, O for the other's. */
    String board() {
        StringBuilder text = new StringBuilder();
        // Rows run up to getBoardCols and columns up to getBoardRows. Each line ends with its row
        // number, padded to two places.
        for (int y = 0; y < GameView.getBoardCols(); y++) {
            for (int x = 0; x < GameView.getBoardRows(); x++) {
                Board.Cell c = cell(x, y);
                text.append(c == Board.Cell.EMPTY ? '.' : c == MainActivity.firstPlayer ? 'X' : 'O');
            }
            text.append(String.format(" %2d%n", y));
        }
        return text.toString();
    }

    /** The title and the five bar texts. */
    String bar() {
        GameView v = view();
        // Joins the rule title and the five bar texts with " | ", with a line break after the
        // title; tests look for pieces such as "\nMenu | 0:30 |".
        return (activity.ruleConfig.caroRule ? Labels.ruleCaro : Labels.ruleFreestyle) + "\n" + Labels.firstButton
                + " | " + v.leftStatusText + " | " + Labels.settingsOn + " | " + v.rightStatusText + " | "
                + Labels.lastButton;
    }
}

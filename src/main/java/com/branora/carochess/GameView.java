/*
 * Draws and runs a five-in-a-row board game as an Android View: a grid board that can be panned
 * and pinch-zoomed, a title strip, and a bar of five buttons along the bottom. savedCells holds
 * the stones, and boardCells is the copy that gets drawn, with threat and WIN marks added by
 * updateThreats and checkWinAndMark. stateBuffer logs the moves in play order. placeStone writes
 * all three, restoreState and undoMove rebuild or trim them, and onDraw walks the log to paint
 * stones. The layout geometry is mostly static and is set by onMeasure and then onSizeChanged
 * before drawing and touch handling read it. ruleConfig must be assigned before any method that
 * reads the rule flag.
 */
package com.branora.carochess;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

import lib.common.ads.AdSizes;
import lib.common.math.MathUtils;

public class GameView extends View {
    /**
     * The fields from here through topInset are static, so every GameView shares them. onMeasure,
     * onSizeChanged and setTitleShown overwrite them, and onDraw, onTouchEvent and the board
     * placement helpers read them. The initial values only matter until the first measure pass.
     */
    private static int buttonSpacing;
    private static int yOffset;
    /**
     * 0 when no bar button is held, otherwise 1 to 5 for the button pressed on ACTION_DOWN. A drag
     * off that button's strip resets it to 0, and onDraw paints the held button with the pressed
     * background.
     */
    private static int pressedButton;
    private static int barHeight = 50;
    private static int iconSize;
    private static int iconSizeCopy;
    private static int buttonWidth;
    private static int boardMarginX = 10;
    private static int boardMarginY = 10;
    private static int titleHeight = 1;
    private static int strokeWidth = 1;
    private static int cellSize = 35;
    private static boolean showTitle = true;
    /**
     * boardRows is the first array index and runs left to right on screen; boardCols is the second
     * and runs top to bottom. setBoardSize switches between 30 by 35 and 20 by 20. The cell arrays
     * are always allocated 30 by 35, so a 20 by 20 board uses their upper left corner.
     */
    private static int boardRows = 30;
    private static int boardCols = 35;
    /**
     * Set here only by the full-board draw in checkWinAndMark and cleared by resetGame; a won game
     * ends through endGame, which does not touch this flag.
     */
    public static boolean gameOver;
    public static boolean hintsEnabled = true;
    /**
     * boardMarginY plus titleHeight, recomputed wherever either changes. clampBoardOrigin keeps
     * the board's top edge from sitting lower than this (or the banner room), and scrollToLastMove
     * keeps the last move below it.
     */
    private static int topInset = 10 + 1;
    /**
     * Pixel position of the corner of cell (0,0). It goes negative when the board is panned or
     * zoomed beyond the view.
     */
    private int mBoardOriginX;
    private GameListener mGameListener;
    private int mBoardOriginY;
    /**
     * Last pointer position used as the pan anchor: each single-finger move adds the difference
     * from it to the board origin and then replaces it.
     */
    private int touchX;
    private int touchY;
    /**
     * Position at ACTION_DOWN. Moves are measured from here to decide between a tap and a drag.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * Both finger positions when a two-finger pinch starts; only their distance and midpoint are
     * used afterwards.
     */
    private int pinchx0;
    private int pinchy0;
    private int pinchx1;
    private int pinchy1;
    private float pinchDistance;
    public String playerStatusText;
    public String droidStatusText;
    public String leftStatusText;
    public String rightStatusText;
    /**
     * Opacity from 0 to 1 of the overlay that onDraw draws on the highlighted cell; setLastMove
     * starts an animator from 1 down to 0.
     */
    float highlightAlpha;
    ValueAnimator highlightAnimator;
    /**
     * Drives the rotation of both thinking spinners: onDraw turns them by spinProgress times 1800
     * degrees, so a value of 1 is five full turns.
     */
    float spinProgress;
    ValueAnimator spinAnimator;
    int canvasWidth;
    int canvasHeight;
    private float pinchCenterX;
    private float pinchCenterY;
    private Bitmap thinkingBitmap;
    /**
     * Holds caroRule and settingsEnabled. updateThreats, placeStone, saveState, restoreState,
     * undoMove, setBoardSize and syncBoardToEngine read it without a null check, so it has to be
     * set before any of them runs.
     */
    RuleConfig ruleConfig;
    private Bitmap crossBitmap;
    /**
     * Running float cell size during a pinch. Each step multiplies it and then truncates it into
     * cellSize, so integer rounding does not pile up over many small steps.
     */
    private float pinchZoomStart;
    private Bitmap crossButtonBitmap;
    long lastMoveAnimStartTime;
    private Bitmap crossThreatBitmap;
    long lastMoveAnimEndTime;
    private Bitmap circleBitmap;
    private Bitmap circleButtonBitmap;
    private Bitmap circleThreatBitmap;
    private Bitmap player1Bitmap;
    private Bitmap player2Bitmap;
    private int viewWidth;
    private int viewHeight;
    private Bitmap boardBackgroundBitmap;
    /**
     * Zoom limits for cellSize, set by onMeasure. setBoardSize also lowers or raises
     * minZoomCellSize to the size at which the whole current board fits.
     */
    private int minZoomCellSize;
    private int maxZoomCellSize;
    private MoveListener mMoveListener;
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint cellBgPaint = new Paint();
    /**
     * Translucent fills drawn under the pieces on the highlighted cell: A for the first player's
     * stones, B for the other's. Dark themes switch them to translucent white.
     */
    private int lastMoveColorA = Color.argb(25, 0, 0, 0);
    private int lastMoveColorB = Color.argb(25, 0, 0, 0);
    private int winColorX = Color.argb(75, 208, 26, 28);
    private int winColorO = Color.argb(75, 145, 246, 28);
    private final Rect bitmapBounds = new Rect();
    private final Rect cellRect = new Rect();
    private final Rect statusBarRect = new Rect();
    private final Rect buttonRect = new Rect();
    private final Rect buttonBackRect = new Rect();
    private final Rect timerRect = new Rect();
    private final Rect boardRect = new Rect();
    private final Rect titleRect = new Rect();
    private final Rect backgroundRect = new Rect();
    /**
     * The bar is split into this many equal strips; buttonWidth is the view width divided by it.
     */
    private int buttonCount = 5;
    /**
     * Cell size for the first layout, taken from onMeasure as a tenth of the smaller side.
     */
    private int initialCellSize = 30;
    /**
     * Time of the last single-finger ACTION_DOWN, used to ignore small jitter in the first 200 ms
     * of a touch.
     */
    private long quickTap = 0L;
    /**
     * True until the first onSizeChanged places the board. Later calls, including the ones
     * onTouchEvent makes after a zoom, keep the current origin.
     */
    private boolean needsLayout = true;
    /**
     * Becomes true once a finger moves at least 2 px or a second finger lands; a release then pans
     * or zooms instead of placing a stone. ACTION_DOWN clears it.
     */
    private boolean draggable = false;
    /**
     * Set when one finger of a pinch lifts, so that the next single-finger move re-anchors touchX
     * and touchY instead of jumping by the gap between fingers. It also stops the final release
     * from counting as a tap.
     */
    private boolean pointerDown = false;
    private Paint gridPaint = new Paint();
    /**
     * Index 1 to 5 of the last bar button released inside its strip, stored just before the
     * listener's onButton call.
     */
    int selectedButton = 0;
    /**
     * Number of moves in stateBuffer. onDraw uses it as its loop bound, and its parity decides
     * which piece image the highlight and the spinner use.
     */
    private int mMoveCount = 0;
    /**
     * savedCells holds the stones only. boardCells is what onDraw shows: a copy of savedCells with
     * stones turned into threat or WIN values. updateThreats and copySavedToBoard rebuild it from
     * savedCells.
     */
    private Board.Cell[][] boardCells = new Board.Cell[30][35];
    private Board.Cell[][] savedCells = new Board.Cell[30][35];
    /**
     * Move log. Byte 0 holds the first player's value. Byte 1 holds 1 in two-player mode,
     * otherwise level plus 1. Bytes 2 and 3 hold the index of the last move as hundreds and
     * remainder, so index 257 is stored as 2 and 57. Each move follows as an x, y pair from byte
     * 4, and the rule flag sits in the byte right after the last pair.
     */
    byte[] stateBuffer = new byte[2112];
    /**
     * Cell of the last accepted tap, waiting to be placed, or -1. setCurrentPlayer resets both to
     * -1, so a pending tap does not carry over to the next turn.
     */
    private int lastMoveX = -1;
    private int lastMoveY = -1;
    /**
     * The player whose turn it was when the tap was made; getSelectedX and getSelectedY only
     * report the tap while this still equals currentPlayer.
     */
    private Board.Cell selectedValue = Board.Cell.EMPTY;
    /**
     * UNKNOWN until a game sets it and WIN after endGame. winner stays EMPTY unless a five has
     * been found.
     */
    private Board.Cell currentPlayer = Board.Cell.UNKNOWN;
    private Board.Cell winner = Board.Cell.EMPTY;
    private final Rect lastMoveRect = new Rect();
    /**
     * Cell drawn with the last-move highlight and the target of scrollToLastMove; -1 means there
     * is none.
     */
    public int highlightX = -1;
    public int highlightY = -1;
    /**
     * Clock texts in m:ss form, built by updateStatusTexts and drawn only in game mode 4.
     */
    String blackTimeText = "";
    String whiteTimeText = "";
    /**
     * Room kept at the top for the banner, 1.2 times its pixel height, so 50 px gives 60.
     * fitBoardToView, centerBoardAxes and clampBoardOrigin use whichever is larger, this or
     * topInset.
     */
    int minTitleHeight = 0;
    Rect textBoundsRect = new Rect();
    private Drawable backgroundDrawable;
    private Bitmap viewBackgroundBitmap;
    private Bitmap menuBackgroundBitmap;
    private Bitmap buttonBackBitmap;
    private Bitmap buttonPressedBitmap;
    private Bitmap newGameBitmap;
    private Bitmap settingsBitmap;
    private Bitmap settingsOffBitmap;
    private Bitmap undoBitmap;
    private Paint bitmapPaint;
    private Paint highlightPaint;
    private Paint iconPaint;
    private Paint buttonPaint;
    private Paint timerBgPaint;
    private Paint player1Paint;
    private Paint player2Paint;
    private Paint timerPaint;
    private Paint timerPaint2;
    private Paint titlePaint;
    private Paint statusPaint;
    private Paint redPaint;
    private Paint redStrokePaint;

    public GameView(Context context, AttributeSet attrs) {
        // Takes focus at construction, then loads the strings, bitmaps and paints that onDraw uses
        // on every frame.
        super(context, attrs);
        requestFocus();
        // keep room for the banner
        minTitleHeight = AdSizes.BANNER.getHeightInPixels(context) * 12 / 10;
        // Labels is a static holder, so each new view overwrites these strings for every reader.
        // firstButton and lastButton start as the new-game and undo texts, and setMenuMode swaps
        // them later. settingsOn and settingsOff are read from the same resource.
        Labels.player1 = context.getString(R.string.game_player1);
        Labels.player2 = context.getString(R.string.game_player2);
        Labels.you = context.getString(R.string.youbutton);
        Labels.master = context.getString(R.string.game_master);
        Labels.level = context.getString(R.string.game_level);
        Labels.newGame = context.getString(R.string.newbutton);
        Labels.undo = context.getString(R.string.undo);
        Labels.firstButton = context.getString(R.string.newbutton);
        Labels.lastButton = context.getString(R.string.undo);
        Labels.menu = context.getString(R.string.menubtt);
        Labels.chat = context.getString(R.string.chatbtt);
        Labels.ruleFreestyle = context.getString(R.string.rule_freestyle);
        Labels.ruleCaro = context.getString(R.string.rule_caro);
        Labels.opponentTitle = context.getString(R.string.game_opponent_title);
        Labels.youTitle = context.getString(R.string.game_you_title);
        Labels.wantPlay[0] = context.getString(R.string.game_want_play_x);
        Labels.wantPlay[1] = context.getString(R.string.game_want_play_o);
        Labels.opponents[0] = context.getString(R.string.game_other_person);
        Labels.opponents[1] = context.getString(R.string.game_droid_l1);
        Labels.opponents[2] = context.getString(R.string.game_droid_l2);
        Labels.opponents[3] = context.getString(R.string.game_droid_l3);
        Labels.opponents[4] = context.getString(R.string.game_droid_l4);
        Labels.opponents[5] = context.getString(R.string.game_droid_l5);
        Labels.opponents[6] = context.getString(R.string.game_droid_l6);
        Labels.opponents[7] = context.getString(R.string.game_droid_l7);
        Labels.settingsOn = context.getString(R.string.settings);
        Labels.settingsOff = context.getString(R.string.settings);
        // The same drawable becomes the view background. viewBackgroundBitmap below is decoded
        // from it again so that onDraw can draw it scaled over the whole canvas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setBackground(backgroundDrawable = getResources().getDrawable(R.drawable.lib_view_background, null));
        } else {
            setBackgroundDrawable(backgroundDrawable = getResources().getDrawable(R.drawable.lib_view_background));
        }
        viewBackgroundBitmap = loadBitmap(R.drawable.lib_view_background);
        // Must run before the bitmapBounds check, because it is what loads crossBitmap. It reads
        // the static MainActivity.theme and may reset it to 0.
        applyTheme(MainActivity.theme);
        menuBackgroundBitmap = loadBitmap(R.drawable.lib_menu_bg);
        buttonBackBitmap = loadBitmap(R.drawable.lib_button_bg);
        buttonPressedBitmap = loadBitmap(R.drawable.lib_button_bg_pressed);
        newGameBitmap = loadBitmap(R.drawable.lib_menu_new);
        settingsBitmap = loadBitmap(R.drawable.settings);
        settingsOffBitmap = loadBitmap(R.drawable.settings);
        undoBitmap = loadBitmap(R.drawable.lib_menu_undo);
        // bitmapBounds is only set here, from the size of the cross image as loaded for the
        // starting theme.
        if (crossBitmap != null) {
            bitmapBounds.set(0, 0, crossBitmap.getWidth() - 1, crossBitmap.getHeight() - 1);
        }
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        fillPaint.setFilterBitmap(true);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.BLACK);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStyle(Paint.Style.FILL);
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setFilterBitmap(true);
        iconPaint.setDither(true);
        buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timerBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        player1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        player1Paint.setColor(Color.GRAY);
        player2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        player2Paint.setColor(Color.GRAY);
        timerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timerPaint.setColor(Color.WHITE);
        timerPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        timerPaint2.setColor(Color.WHITE);
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.WHITE);
        statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        statusPaint.setColor(Color.WHITE);
        gridPaint.setStrokeWidth(strokeWidth);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setStrokeWidth(strokeWidth);
        redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        redStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redStrokePaint.setColor(Color.RED);
        redStrokePaint.setStrokeWidth(10.0F);
        redStrokePaint.setStyle(Paint.Style.STROKE);
        // Both grids start as EMPTY over the current board size, because the game code compares
        // cells against EMPTY rather than null.
        for (int x = 0; x < boardRows; x++) {
            for (int y = 0; y < boardCols; y++) {
                boardCells[x][y] = Board.Cell.EMPTY;
                savedCells[x][y] = Board.Cell.EMPTY;
            }
        }
        // fill the board with random pieces for the layout editor preview
        if (isInEditMode()) {
            // Edit-mode preview only: each cell gets Board.Cell.fromValue of 0, 1 or 2 at random.
            Random random = new Random();
            for (int x = 0; x < boardRows; x++) {
                for (int y = 0; y < boardCols; y++) {
                    boardCells[x][y] = Board.Cell.fromValue(random.nextInt(3));
                }
            }
        }
    }

    /**
     * Records a win. Setting currentPlayer to WIN through setCurrentPlayer also clears any pending
     * tap. Disabling the view makes onTouchEvent refuse board taps, since it checks isEnabled.
     * undoMove later reads winner to find out who moved last.
     */
    private void endGame(Board.Cell winner) {
        setCurrentPlayer(Board.Cell.WIN);
        this.winner = winner;
        setEnabled(false);
    }

    /**
     * Applies the visual theme with the given index.
     */
    private void applyTheme(final int theme) {
        // The index is stored first so that the default branch can replace an unknown index with
        // 0. Each case reloads all four piece bitmaps and sets the grid color; the values set
        // before the switch stay in force where a case does not override them.
        MainActivity.theme = theme;

        // board background
        boardBackgroundBitmap = null;

        // last move highlight colors
        lastMoveColorA = Color.argb(25, 0, 0, 0);
        // The board background bitmap is cleared above and only theme 4 loads one, so switching
        // away from theme 4 removes it.
        lastMoveColorB = Color.argb(25, 0, 0, 0);

        // board cell background
        cellBgPaint.setStyle(Paint.Style.FILL);
        // Starting cell fill; most cases set it again, and the default case keeps this white.
        cellBgPaint.setColor(Color.WHITE);

        // bottom bar buttons
        crossButtonBitmap = loadBitmap(R.drawable.lib_cross_bt);
        // The dimmed bar icons and the spinner image do not depend on the theme.
        circleButtonBitmap = loadBitmap(R.drawable.lib_circle_bt);
        thinkingBitmap = loadBitmap(R.drawable.lib_thinking2);

        switch (theme) {
            case 0:
                cellBgPaint.setColor(Color.WHITE);
                crossBitmap = loadBitmap(R.drawable.lib_cross0);
                crossThreatBitmap = loadBitmap(R.drawable.lib_cross_threat0);
                circleBitmap = loadBitmap(R.drawable.lib_circle0);
                circleThreatBitmap = loadBitmap(R.drawable.lib_circle_threat0);
                // grid
                gridPaint.setColor(Color.LTGRAY);
                break;

            case 1:
                cellBgPaint.setColor(Color.WHITE);
                crossBitmap = loadBitmap(R.drawable.lib_cross3);
                crossThreatBitmap = loadBitmap(R.drawable.lib_cross_threat3);
                circleBitmap = loadBitmap(R.drawable.lib_circle3);
                circleThreatBitmap = loadBitmap(R.drawable.lib_circle_threat3);
                // grid
                gridPaint.setColor(Color.LTGRAY);
                break;

            case 2:
                cellBgPaint.setColor(Color.WHITE);
                crossBitmap = loadBitmap(R.drawable.lib_cross2);
                crossThreatBitmap = loadBitmap(R.drawable.lib_cross_threat2);
                circleBitmap = loadBitmap(R.drawable.lib_circle2);
                circleThreatBitmap = loadBitmap(R.drawable.lib_circle_threat2);
                // grid
                gridPaint.setColor(Color.LTGRAY);
                break;

            case 3:
                cellBgPaint.setColor(Color.WHITE);
                crossBitmap = loadBitmap(R.drawable.lib_cross1);
                crossThreatBitmap = loadBitmap(R.drawable.lib_cross_threat1);
                circleBitmap = loadBitmap(R.drawable.lib_circle1);
                circleThreatBitmap = loadBitmap(R.drawable.lib_circle_threat1);
                // grid
                gridPaint.setColor(Color.LTGRAY);
                break;

            // The cell paint is transparent here, so the board area shows only the bitmap that
            // onDraw draws after filling the rect.
            case 4:
                boardBackgroundBitmap = loadBitmap(R.drawable.lib_view_background);
                cellBgPaint.setColor(Color.TRANSPARENT);
                crossBitmap = loadBitmap(R.drawable.lib_cross0);
                crossThreatBitmap = loadBitmap(R.drawable.lib_cross_threat0);
                circleBitmap = loadBitmap(R.drawable.lib_circle0);
                circleThreatBitmap = loadBitmap(R.drawable.lib_circle_threat0);
                // grid
                gridPaint.setColor(Color.LTGRAY);
                break;

            case 5:
                cellBgPaint.setColor(Color.argb(255, 217, 240, 250));
                crossBitmap = loadBitmap(R.drawable.lib_cross0);
                crossThreatBitmap = loadBitmap(R.drawable.lib_cross_threat0);
                circleBitmap = loadBitmap(R.drawable.lib_circle0);
                circleThreatBitmap = loadBitmap(R.drawable.lib_circle_threat0);
                // grid
                gridPaint.setColor(Color.LTGRAY);
                break;

            // Dark cells need a light highlight, so the last-move fills become translucent white
            // instead of the default translucent black.
            case 6:
                lastMoveColorA = Color.argb(55, 255, 255, 255);
                lastMoveColorB = Color.argb(55, 255, 255, 255);
                cellBgPaint.setColor(Color.BLACK);
                crossBitmap = loadBitmap(R.drawable.lib_cross2);
                crossThreatBitmap = loadBitmap(R.drawable.lib_cross_threat2);
                circleBitmap = loadBitmap(R.drawable.lib_circle2);
                circleThreatBitmap = loadBitmap(R.drawable.lib_circle_threat2);
                // grid
                gridPaint.setColor(Color.DKGRAY);
                break;

            case 7:
                lastMoveColorA = Color.argb(55, 255, 255, 255);
                lastMoveColorB = Color.argb(55, 255, 255, 255);
                cellBgPaint.setColor(Color.LTGRAY);
                crossBitmap = loadBitmap(R.drawable.lib_cross3);
                crossThreatBitmap = loadBitmap(R.drawable.lib_cross_threat3);
                circleBitmap = loadBitmap(R.drawable.lib_circle3);
                circleThreatBitmap = loadBitmap(R.drawable.lib_circle_threat3);
                // grid
                gridPaint.setColor(Color.GRAY);
                break;

            // An unknown index falls back to the look of theme 0 and writes 0 back to
            // MainActivity.theme, so the saved theme becomes valid again.
            default:
                MainActivity.theme = 0;
                // use defaults
                crossBitmap = loadBitmap(R.drawable.lib_cross0);
                crossThreatBitmap = loadBitmap(R.drawable.lib_cross_threat0);
                circleBitmap = loadBitmap(R.drawable.lib_circle0);
                circleThreatBitmap = loadBitmap(R.drawable.lib_circle_threat0);
                // grid
                gridPaint.setColor(Color.LTGRAY);
                break;
        }
    }

    /**
     * Returns the number of rows in the game board.
     */
    public static int getBoardRows() {
        return boardRows;
    }

    /**
     * Returns the number of columns in the game board.
     */
    public static int getBoardCols() {
        return boardCols;
    }

    /**
     * Checks if the player has formed 5 in a row and marks the winning line.
     *
     * @param player      the player to check for a win
     * @param forceListen if true, a line blocked by the opponent at both ends does not win
     * @return true if the game is over, false otherwise
     */
    public boolean checkWinAndMark(Board.Cell player, boolean forceListen) {
        // Reads the stones from savedCells only, so threat or WIN marks already in boardCells do
        // not affect the result. The scans try each start cell in the order diagonal, horizontal,
        // vertical, anti-diagonal, and return at the first five found.
        final Board.Cell[][] b = savedCells;
        final Board.Cell win = Board.Cell.WIN;
        // Rebuilds boardCells with threat marks and redraws if any were found. When a five turns
        // up below, copySavedToBoard replaces that copy, so only the five WIN cells stand out.
        if (updateThreats()) {
            invalidate();
        }
        // With forceListen, a five counts only if isOpenEnd finds the two cells just past its ends
        // not both held by the opponent. For example, a row of five in columns 2 to 6 with the
        // opponent in columns 1 and 7 is skipped. A five touching the board edge always passes,
        // because an end off the board counts as open.
        if (forceListen) {
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardCols; col++) {
                    // row4 and col4 are the indices of the fifth cell; each direction checks them
                    // against the board size before reading, so no scan reads past the arrays.
                    int row4 = row + 4;
                    int col4 = col + 4;
                    // test diag down left to right
                    if (row4 < boardRows && col4 < boardCols && b[row][col] == player
                            && b[row + 1][col + 1] == player && b[row + 2][col + 2] == player
                            && b[row + 3][col + 3] == player && b[row4][col4] == player
                            && isOpenEnd(b, row - 1, col - 1, row + 5, col + 5, opponentOf(player))) {
                        // Clears the threat marks first, then writes WIN over the five cells so
                        // that onDraw paints them in the winner's color.
                        copySavedToBoard();
                        boardCells[row][col] = win;
                        boardCells[row + 1][col + 1] = win;
                        boardCells[row + 2][col + 2] = win;
                        boardCells[row + 3][col + 3] = win;
                        boardCells[row4][col4] = win;
                        endGame(player);
                        return true;
                    }
                    // test horizontal
                    if (col4 < boardCols && b[row][col] == player && b[row][col + 1] == player
                            && b[row][col + 2] == player && b[row][col + 3] == player && b[row][col4] == player
                            && isOpenEnd(b, row, col - 1, row, col + 5, opponentOf(player))) {
                        copySavedToBoard();
                        boardCells[row][col] = win;
                        boardCells[row][col + 1] = win;
                        boardCells[row][col + 2] = win;
                        boardCells[row][col + 3] = win;
                        boardCells[row][col4] = win;
                        endGame(player);
                        return true;
                    }
                    // test vertical
                    if (row4 < boardRows && b[row][col] == player && b[row + 1][col] == player
                            && b[row + 2][col] == player && b[row + 3][col] == player && b[row4][col] == player
                            && isOpenEnd(b, row - 1, col, row + 5, col, opponentOf(player))) {
                        copySavedToBoard();
                        boardCells[row][col] = win;
                        boardCells[row + 1][col] = win;
                        boardCells[row + 2][col] = win;
                        boardCells[row + 3][col] = win;
                        boardCells[row4][col] = win;
                        endGame(player);
                        return true;
                    }
                    // test diag up right to left
                    if (boardCols - col - 5 >= 0 && row4 < boardRows) {
                        // The anti-diagonal mirrors the column index: it starts at column
                        // boardCols - col - 1 and moves one column left per row. With 35 columns
                        // and col 0 it checks (row,34) down to (row+4,30). The guard keeps the
                        // fifth column at 0 or more, and the end cells given to isOpenEnd lie one
                        // step beyond the five on each side.
                        if (b[row][boardCols - col - 1] == player && b[row + 1][boardCols - col - 2] == player
                                && b[row + 2][boardCols - col - 3] == player
                                && b[row + 3][boardCols - col - 4] == player
                                && b[row4][boardCols - col - 5] == player
                                && isOpenEnd(b, row - 1, boardCols - col, row + 5, boardCols - col - 6,
                                        opponentOf(player))) {
                            copySavedToBoard();
                            boardCells[row][boardCols - col - 1] = win;
                            boardCells[row + 1][boardCols - col - 2] = win;
                            boardCells[row + 2][boardCols - col - 3] = win;
                            boardCells[row + 3][boardCols - col - 4] = win;
                            boardCells[row4][boardCols - col - 5] = win;
                            endGame(player);
                            return true;
                        }
                    }
                }
            }
        } else {
            // Same four scans without the end test, so any five wins. A longer run is marked
            // through the first five the scan reaches.
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardCols; col++) {
                    int row4 = row + 4;
                    int col4 = col + 4;
                    // test diag down left to right
                    if (row4 < boardRows && col4 < boardCols && b[row][col] == player
                            && b[row + 1][col + 1] == player && b[row + 2][col + 2] == player
                            && b[row + 3][col + 3] == player && b[row4][col4] == player) {
                        copySavedToBoard();
                        boardCells[row][col] = win;
                        boardCells[row + 1][col + 1] = win;
                        boardCells[row + 2][col + 2] = win;
                        boardCells[row + 3][col + 3] = win;
                        boardCells[row4][col4] = win;
                        endGame(player);
                        return true;
                    }
                    // test horizontal
                    if (col4 < boardCols && b[row][col] == player && b[row][col + 1] == player
                            && b[row][col + 2] == player && b[row][col + 3] == player && b[row][col4] == player) {
                        copySavedToBoard();
                        boardCells[row][col] = win;
                        boardCells[row][col + 1] = win;
                        boardCells[row][col + 2] = win;
                        boardCells[row][col + 3] = win;
                        boardCells[row][col4] = win;
                        endGame(player);
                        return true;
                    }
                    // test vertical
                    if (row4 < boardRows && b[row][col] == player && b[row + 1][col] == player
                            && b[row + 2][col] == player && b[row + 3][col] == player && b[row4][col] == player) {
                        copySavedToBoard();
                        boardCells[row][col] = win;
                        boardCells[row + 1][col] = win;
                        boardCells[row + 2][col] = win;
                        boardCells[row + 3][col] = win;
                        boardCells[row4][col] = win;
                        endGame(player);
                        return true;
                    }
                    // test diag up right to left
                    if (boardCols - col - 5 >= 0 && row4 < boardRows) {
                        if (b[row][boardCols - col - 1] == player && b[row + 1][boardCols - col - 2] == player
                                && b[row + 2][boardCols - col - 3] == player
                                && b[row + 3][boardCols - col - 4] == player
                                && b[row4][boardCols - col - 5] == player) {
                            copySavedToBoard();
                            boardCells[row][boardCols - col - 1] = win;
                            boardCells[row + 1][boardCols - col - 2] = win;
                            boardCells[row + 2][boardCols - col - 3] = win;
                            boardCells[row + 3][boardCols - col - 4] = win;
                            boardCells[row4][boardCols - col - 5] = win;
                            endGame(player);
                            return true;
                        }
                    }
                }
            }
        }

        // Reached only when no five was found. When the move count reaches rows times columns,
        // every cell is taken. The game is then a draw: the view is disabled, gameOver is set, and
        // the method returns true as for a win, while winner stays EMPTY.
        if (mMoveCount >= boardRows * boardCols) {
            // draw
            setEnabled(false);
            gameOver = true;
            return true;
        }
        return false;
    }

    /**
     * Switches to the theme with the given index and redraws.
     */
    public void setLevelTheme(int theme) {
        // postInvalidate instead of invalidate, so a theme change may be requested from a thread
        // other than the UI thread.
        applyTheme(theme);
        postInvalidate();
    }

    /**
     * Returns the current player to move.
     */
    public Board.Cell getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * Returns the current game listener, or null.
     */
    public GameListener getGameListener() {
        return mGameListener;
    }

    /**
     * Returns the opponent of the current player.
     */
    public Board.Cell getOpponent() {
        // Unlike opponentOf, which maps anything other than PLAYER1_YOU to PLAYER1_YOU, this
        // returns UNKNOWN whenever currentPlayer is neither player, for example WIN after endGame.
        Board.Cell opponent = currentPlayer == Board.Cell.PLAYER1_YOU ? Board.Cell.PLAYER2 : Board.Cell.UNKNOWN;
        return currentPlayer == Board.Cell.PLAYER2 ? Board.Cell.PLAYER1_YOU : opponent;
    }

    // estimated score based on how many moves had been played
    public int getMoveScore() {
        // Grows by two points per move on a base of ten, so 15 moves give 40.
        return mMoveCount * 2 + 10;
    }

    /**
     * The tapped cell is reported only while the tap belongs to the side to move. onTouchEvent
     * stores currentPlayer in selectedValue when it accepts a tap, and setCurrentPlayer sets
     * lastMoveX back to -1, so after a turn change this returns -1.
     */
    public int getSelectedX() {
        if (selectedValue == currentPlayer) {
            return lastMoveX;
        }
        return -1;
    }

    public int getSelectedY() {
        if (selectedValue == currentPlayer) {
            return lastMoveY;
        }
        return -1;
    }

    /**
     * Returns the number of moves played.
     */
    int getMoveCount() {
        return mMoveCount;
    }

    public Board.Cell getWinner() {
        return winner;
    }

    /**
     * Overwrites the drawn grid with the stones, which drops every threat and WIN mark. Only the
     * current board size is copied.
     */
    void copySavedToBoard() {
        for (int i = 0; i < boardRows; i++) {
            for (int j = 0; j < boardCols; j++) {
                boardCells[i][j] = savedCells[i][j];
            }
        }
    }

    /**
     * Resets the game to an empty board state.
     */
    public void resetGame() {
        // Clears both grids, the move count and the highlight, but leaves the bytes in stateBuffer
        // in place. restoreState depends on that: it calls this method and then reads the moves
        // back from the buffer.
        gameOver = false;
        winner = Board.Cell.EMPTY;
        for (int x = 0; x < boardRows; x++) {
            for (int y = 0; y < boardCols; y++) {
                savedCells[x][y] = Board.Cell.EMPTY;
                boardCells[x][y] = Board.Cell.EMPTY;
            }
        }
        mMoveCount = 0;
        // Setting the highlight to -1 also restarts the fade animator if a highlight was showing.
        setLastMove(-1, -1);
        // Centers the whole board before clamping. With a width of 1080, 30 rows of 30 px and a
        // margin of 10, the origin x is (1080 - 900) / 2 - 10 = 80.
        mBoardOriginX = (viewWidth - boardRows * cellSize) / 2 - boardMarginX;
        int originY = (viewHeight - boardCols * cellSize) / 2 - boardMarginY / 2;
        // The origin fields are assigned inside the argument list on purpose: clampBoardOrigin
        // only overwrites them when a limit is crossed, so they must already hold the intended
        // position. fitBoardToView then re-centers each axis that fits.
        clampBoardOrigin(mBoardOriginX, mBoardOriginY = topInset / 2 + originY, boardRows, boardCols, cellSize);
        fitBoardToView(cellSize);
        invalidate();
    }

    /**
     * Writes the header of the move buffer: first player, level, index of the last move and rule.
     */
    public void saveState() {
        // Skipped once the board is full. The header stores mMoveCount - 1, the same last-move
        // index that placeStone leaves behind. For an empty game this gives bytes 0 and -1, which
        // restoreState treats as no game.
        if (mMoveCount < boardRows * boardCols) {
            stateBuffer[0] = (byte) MainActivity.firstPlayer.value();
            if (MainActivity.isTwoPlayer()) {
                stateBuffer[1] = 1;
            } else {
                stateBuffer[1] = (byte) (MainActivity.level + 1);
            }
            // The header holds the index of the last move, as placeStone writes and restoreState
            // reads it.
            stateBuffer[2] = (byte) ((mMoveCount - 1) / 100);
            stateBuffer[3] = (byte) (mMoveCount - 1 - stateBuffer[2] * 100);
            // This sets the last byte of the buffer, apart from the rule flag that placeStone
            // writes right after the last move pair.
            stateBuffer[stateBuffer.length - 1] = (byte) (ruleConfig.caroRule ? 1 : 0);
        }
    }

    /**
     * Paints in this order, each layer over the previous one: view background, board fill, grid,
     * stones from the move log, AI spinner, title strip, bar buttons with their texts, and then
     * the clocks in timed games. Positions come from the origin and cellSize, which panning and
     * zooming change.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int cell = cellSize;
        int boardWidth = boardRows * cell;
        int boardHeight = boardCols * cell;
        final int startX = mBoardOriginX;
        final int startY = mBoardOriginY;

        // check player settings
        Board.Cell you = MainActivity.firstPlayer;
        // The first player's stones are drawn with the cross images and the other side's with the
        // circles. The left bar slot stands for PLAYER1_YOU and the right slot for PLAYER2. The
        // side to move gets the full piece bitmap and white text; the other side gets the dimmed
        // _bt bitmap and gray text.
        Board.Cell opponent = opponentOf(you);
        Board.Cell youThreat;
        Board.Cell opponentThreat;
        if (you == Board.Cell.PLAYER1_YOU) {
            youThreat = Board.Cell.PLAYER1_Threat;
            opponentThreat = Board.Cell.PLAYER2_Threat;
            if (currentPlayer == Board.Cell.PLAYER1_YOU) {
                player1Bitmap = crossBitmap;
                player2Bitmap = circleButtonBitmap;
                player1Paint.setColor(Color.WHITE);
                player2Paint.setColor(Color.GRAY);
            } else {
                player1Bitmap = crossButtonBitmap;
                player2Bitmap = circleBitmap;
                player1Paint.setColor(Color.GRAY);
                player2Paint.setColor(Color.WHITE);
            }
        } else {
            youThreat = Board.Cell.PLAYER2_Threat;
            opponentThreat = Board.Cell.PLAYER1_Threat;
            if (currentPlayer == Board.Cell.PLAYER1_YOU) {
                player1Bitmap = circleBitmap;
                player2Bitmap = crossButtonBitmap;
                player1Paint.setColor(Color.WHITE);
                player2Paint.setColor(Color.GRAY);
            } else {
                player1Bitmap = circleButtonBitmap;
                player2Bitmap = crossBitmap;
                player1Paint.setColor(Color.GRAY);
                player2Paint.setColor(Color.WHITE);
            }
        }

        // BACKGROUND
        if (canvasWidth > 0 && canvasHeight > 0) {
            // Uses a square with the longer canvas side, centered, so the background keeps its
            // proportions and is cropped. A 1080 by 1920 canvas gets a 1920 square offset to
            // (-420, 0).
            int imageSize = Math.max(canvasWidth, canvasHeight);
            backgroundRect.set(0, 0, imageSize, imageSize);
            backgroundRect.offsetTo((canvasWidth - imageSize) / 2, (canvasHeight - imageSize) / 2);
            if (viewBackgroundBitmap != null) {
                canvas.drawBitmap(viewBackgroundBitmap, null, backgroundRect, bitmapPaint);
            }
        }

        // Draw Board
        int endX = startX + boardWidth;
        // The board rect is filled with the theme's cell color first; themes with a board bitmap
        // draw it over that fill.
        int endY = startY + boardHeight;
        boardRect.set(startX, startY, endX, endY);
        canvas.drawRect(boardRect, cellBgPaint);
        if (boardBackgroundBitmap != null) {
            canvas.drawBitmap(boardBackgroundBitmap, null, boardRect, bitmapPaint);
        }

        // draw horizontal
        int x = 0;
        // x counts lines and y holds the pixel offset; boardCols + 1 horizontal lines close the
        // bottom edge, so 35 columns need 36 lines.
        int y = 0;
        while (x < boardCols + 1) {
            float lineY = startY + y;
            canvas.drawLine(startX, lineY, endX, lineY, gridPaint);
            x++;
            y += cell;
        }

        // draw vertical
        x = 0;
        y = 0;
        while (x < boardRows + 1) {
            float lineX = startX + y;
            canvas.drawLine(lineX, startY, lineX, endY, gridPaint);
            x++;
            y += cell;
        }

        // Stones are drawn by walking the move log in play order instead of scanning every cell,
        // and each cell's look comes from boardCells so threat and WIN marks apply. Moves removed
        // by undo lie past mMoveCount and are not visited.
        for (int i = 0; i < mMoveCount; i++) {
            byte cellX = stateBuffer[i * 2 + 4];
            byte cellY = stateBuffer[i * 2 + 5];
            int xx = cellX * cell + startX;
            int yy = cellY * cell + startY;
            // Cells more than one cell width outside the view are skipped, so a zoomed-in board
            // only draws what could show.
            int offset = strokeWidth;

            // skip cells that are off screen
            if (offset + xx >= -cellSize && offset + yy >= -cellSize
                    && offset + xx < viewWidth + cellSize && offset + yy < viewHeight + cellSize) {
                // The shift is half the stroke width rounded up, so a stroke of 3 gives 2.
                // Together with cellRect being cellSize - strokeWidth wide, this puts each piece
                // between the grid lines.
                int shift = strokeWidth / 2 + strokeWidth % 2;
                cellRect.offsetTo(shift + xx, shift + yy);
                Board.Cell color = boardCells[cellX][cellY];
                // A cell value matches at most one of the four tests. On the highlighted cell the
                // translucent fill goes down before the piece, so it shows as a tint behind it.
                if (color == you && crossBitmap != null) {
                    if (cellX == highlightX && cellY == highlightY) {
                        highlightPaint.setColor(lastMoveColorA);
                        canvas.drawRect(cellRect, highlightPaint);
                    }
                    canvas.drawBitmap(crossBitmap, null, cellRect, bitmapPaint);
                }
                if (color == opponent && circleBitmap != null) {
                    if (cellX == highlightX && cellY == highlightY) {
                        highlightPaint.setColor(lastMoveColorB);
                        canvas.drawRect(cellRect, highlightPaint);
                    }
                    canvas.drawBitmap(circleBitmap, null, cellRect, bitmapPaint);
                }
                if (color == youThreat && crossThreatBitmap != null) {
                    if (cellX == highlightX && cellY == highlightY) {
                        highlightPaint.setColor(lastMoveColorA);
                        canvas.drawRect(cellRect, highlightPaint);
                    }
                    canvas.drawBitmap(crossThreatBitmap, null, cellRect, bitmapPaint);
                }
                if (color == opponentThreat && circleThreatBitmap != null) {
                    if (cellX == highlightX && cellY == highlightY) {
                        highlightPaint.setColor(lastMoveColorB);
                        canvas.drawRect(cellRect, highlightPaint);
                    }
                    canvas.drawBitmap(circleThreatBitmap, null, cellRect, bitmapPaint);
                }
                // fading highlight over the last move
                if (highlightAlpha > 0.0F && cellX == highlightX && cellY == highlightY) {
                    // Odd move counts mean the first player made the last move (moves 0, 2, 4 and
                    // so on are theirs), so one move gives the cross threat image. The paint's
                    // alpha is restored so later drawing keeps full opacity.
                    Bitmap xoBitmap = mMoveCount % 2 == 1 ? crossThreatBitmap : circleThreatBitmap;
                    int oldAlpha = bitmapPaint.getAlpha();
                    bitmapPaint.setAlpha((int) (highlightAlpha * 255.0F));
                    canvas.drawBitmap(xoBitmap, null, cellRect, bitmapPaint);
                    bitmapPaint.setAlpha(oldAlpha);
                }
                // WIN cells get the winner's colored square plus the winner's normal piece image.
                // The move loop is the only place that reaches them.
                if (color == Board.Cell.WIN) {
                    if (winner == you) {
                        highlightPaint.setColor(winColorX);
                        canvas.drawRect(cellRect, highlightPaint);
                        canvas.drawBitmap(crossBitmap, null, cellRect, bitmapPaint);
                    }
                    if (winner == opponent) {
                        highlightPaint.setColor(winColorO);
                        canvas.drawRect(cellRect, highlightPaint);
                        canvas.drawBitmap(circleBitmap, null, cellRect, bitmapPaint);
                    }
                }
            }
        }

        // draw the thinking spinner over the move the AI is considering
        if (AiEngine.isThinking()) {
            // Only a positive move index is drawn. x comes through BestAIv5.indexToCoord, and y
            // comes from the low five bits of the index minus four.
            int aiMove = AiEngine.getThinkingMove();
            if (aiMove > 0) {
                int aiX = BestAIv5.indexToCoord(aiMove) * cell + startX;
                int aiY = ((aiMove & 0x1f) - 4) * cell + startY;
                // An even move count means the first player is to move, so the faint preview uses
                // the cross image.
                Bitmap xoBitmap = mMoveCount % 2 == 0 ? crossBitmap : circleBitmap;
                int offset = strokeWidth;
                if (offset + aiX >= -cellSize && offset + aiY >= -cellSize
                        && offset + aiX < viewWidth + cellSize && offset + aiY < viewHeight + cellSize) {
                    // The preview is drawn at 1/30 of the paint's alpha (255 becomes 8). The
                    // spinner then turns about the cell center, and the opposite rotation
                    // afterwards returns the canvas to normal for everything drawn later.
                    float angle = spinProgress * 360.0F * 5.0F;
                    int shift = strokeWidth / 2 + strokeWidth % 2;
                    cellRect.offsetTo(aiX + shift, shift + aiY);
                    int oldAlpha = bitmapPaint.getAlpha();
                    bitmapPaint.setAlpha(oldAlpha / 30);
                    canvas.drawBitmap(xoBitmap, null, cellRect, bitmapPaint);
                    bitmapPaint.setAlpha(oldAlpha);
                    canvas.rotate(angle, cellRect.exactCenterX(), cellRect.exactCenterY());
                    canvas.drawBitmap(thinkingBitmap, null, cellRect, bitmapPaint);
                    canvas.rotate(-angle, cellRect.exactCenterX(), cellRect.exactCenterY());
                    bitmapPaint.setAlpha(oldAlpha);
                }
            }
        }

        // BOTTOM of the screen
        float bottomLineY = viewHeight;
        // Line at viewHeight marking where the board area ends and the button bar begins.
        canvas.drawLine(0.0F, bottomLineY, viewWidth, bottomLineY, gridPaint);

        // Both branches fill the title strip with the button background. Only a shown title prints
        // the rule name, which switches to the caro label when ruleConfig is set with caroRule on.
        if (showTitle) {
            titleRect.set(0, 0, viewWidth, titleHeight);
            if (buttonBackBitmap != null) {
                canvas.drawBitmap(buttonBackBitmap, null, titleRect, bitmapPaint);
            }
            String title = Labels.ruleFreestyle;
            if (ruleConfig != null && ruleConfig.caroRule) {
                title = Labels.ruleCaro;
            }
            titlePaint.setTextSize(MainActivity.textSize);
            // baselineOffset is measured from the bottom of the strip, so subtracting it from
            // titleHeight centers the text vertically.
            int baseline = baselineOffset(titlePaint, title, titleHeight);
            canvas.drawText(title, 0.0F, titleHeight - baseline, titlePaint);
        } else {
            titleRect.set(0, 0, viewWidth, titleHeight);
            if (buttonBackBitmap != null) {
                canvas.drawBitmap(buttonBackBitmap, null, titleRect, bitmapPaint);
            }
        }

        statusBarRect.set(0, viewHeight, viewWidth, barHeight + viewHeight);
        if (menuBackgroundBitmap != null) {
            canvas.drawBitmap(menuBackgroundBitmap, null, statusBarRect, bitmapPaint);
        }

        // button 1
        buttonBackRect.offsetTo(0, viewHeight);
        // Strip i starts at i times buttonWidth, and its icon at buttonSpacing * (2i + 1) +
        // iconSize * i. At a width of 1080 with iconSize 60 and spacing 78, the second icon starts
        // at 294, which is 216 + 78, so it is centered in its 216 px strip.
        buttonRect.offsetTo(buttonSpacing, viewHeight + yOffset);
        if (pressedButton == 1) {
            if (buttonPressedBitmap != null) {
                canvas.drawBitmap(buttonPressedBitmap, null, buttonBackRect, buttonPaint);
            }
            if (newGameBitmap != null) {
                canvas.drawBitmap(newGameBitmap, null, buttonRect, iconPaint);
            }
        } else {
            if (buttonBackBitmap != null) {
                canvas.drawBitmap(buttonBackBitmap, null, buttonBackRect, buttonPaint);
            }
            if (newGameBitmap != null) {
                canvas.drawBitmap(newGameBitmap, null, buttonRect, iconPaint);
            }
        }
        String label = Labels.firstButton;
        // This label sits yOffset above the bar bottom, while the two middle labels and the last
        // one sit 3 px above it.
        canvas.drawText(label, centerTextX(statusPaint, label, buttonWidth), viewHeight + barHeight - yOffset,
                statusPaint);

        // button 2: left player status
        buttonBackRect.offsetTo(buttonWidth, viewHeight);
        buttonRect.offsetTo(buttonSpacing * 3 + iconSize, viewHeight + yOffset);
        if (pressedButton == 2) {
            if (buttonPressedBitmap != null) {
                canvas.drawBitmap(buttonPressedBitmap, null, buttonBackRect, buttonPaint);
            }
            if (player1Bitmap != null) {
                canvas.drawBitmap(player1Bitmap, null, buttonRect, iconPaint);
            }
        } else {
            if (buttonBackBitmap != null) {
                canvas.drawBitmap(buttonBackBitmap, null, buttonBackRect, buttonPaint);
            }
            if (player1Bitmap != null) {
                canvas.drawBitmap(player1Bitmap, null, buttonRect, iconPaint);
            }
        }
        // The left status text is the player label, or that side's clock in timed games, as set by
        // updateStatusTexts.
        String text = leftStatusText;
        int textX = centerTextX(player1Paint, text, buttonWidth);
        canvas.drawText(text, buttonWidth + textX, viewHeight + barHeight - 3, player1Paint);

        // button 3: settings
        buttonBackRect.offsetTo(buttonWidth * 2, viewHeight);
        buttonRect.offsetTo(iconSize * 2 + buttonSpacing * 5, viewHeight + yOffset);
        if (pressedButton == 3) {
            if (buttonPressedBitmap != null) {
                canvas.drawBitmap(buttonPressedBitmap, null, buttonBackRect, buttonPaint);
            }
            // The settings icon and text follow ruleConfig.settingsEnabled; both are the same
            // resource unless that changes elsewhere.
            if (ruleConfig.settingsEnabled) {
                text = Labels.settingsOn;
                if (settingsBitmap != null) {
                    canvas.drawBitmap(settingsBitmap, null, buttonRect, iconPaint);
                }
            } else {
                text = Labels.settingsOff;
                if (settingsOffBitmap != null) {
                    canvas.drawBitmap(settingsOffBitmap, null, buttonRect, iconPaint);
                }
            }
        } else {
            if (buttonBackBitmap != null) {
                canvas.drawBitmap(buttonBackBitmap, null, buttonBackRect, buttonPaint);
            }
            if (ruleConfig != null) {
                if (ruleConfig.settingsEnabled) {
                    text = Labels.settingsOn;
                    if (settingsBitmap != null) {
                        canvas.drawBitmap(settingsBitmap, null, buttonRect, iconPaint);
                    }
                } else {
                    text = Labels.settingsOff;
                    if (settingsOffBitmap != null) {
                        canvas.drawBitmap(settingsOffBitmap, null, buttonRect, iconPaint);
                    }
                }
            }
        }
        textX = centerTextX(statusPaint, text, buttonWidth);
        canvas.drawText(text, buttonWidth * 2 + textX, viewHeight + barHeight - 3, statusPaint);

        // button 4: right player status
        buttonBackRect.offsetTo(buttonWidth * 3, viewHeight);
        buttonRect.offsetTo(iconSize * 3 + buttonSpacing * 7, viewHeight + yOffset);
        if (pressedButton == 4) {
            if (buttonPressedBitmap != null) {
                canvas.drawBitmap(buttonPressedBitmap, null, buttonBackRect, buttonPaint);
            }
            if (player2Bitmap != null) {
                canvas.drawBitmap(player2Bitmap, null, buttonRect, iconPaint);
            }
        } else {
            if (buttonBackBitmap != null) {
                canvas.drawBitmap(buttonBackBitmap, null, buttonBackRect, buttonPaint);
            }
            if (player2Bitmap != null) {
                canvas.drawBitmap(player2Bitmap, null, buttonRect, iconPaint);
            }
            // While the AI thinks, a spinner at a third of the icon alpha turns over the right
            // slot, except while that button is held.
            if (AiEngine.isThinking()) {
                float angle = spinProgress * 360.0F * 5.0F;
                int oldAlpha = iconPaint.getAlpha();
                iconPaint.setAlpha(oldAlpha / 3);
                canvas.rotate(angle, buttonRect.exactCenterX(), buttonRect.exactCenterY());
                canvas.drawBitmap(thinkingBitmap, null, buttonRect, iconPaint);
                canvas.rotate(-angle, buttonRect.exactCenterX(), buttonRect.exactCenterY());
                iconPaint.setAlpha(oldAlpha);
            }
        }
        text = rightStatusText;
        textX = centerTextX(player2Paint, text, buttonWidth);
        canvas.drawText(text, buttonWidth * 3 + textX, viewHeight + barHeight - yOffset, player2Paint);

        // button 5
        buttonBackRect.offsetTo(buttonWidth * 4, viewHeight);
        buttonRect.offsetTo(iconSize * 4 + buttonSpacing * 9, viewHeight + yOffset);
        if (pressedButton == 5) {
            if (buttonPressedBitmap != null) {
                canvas.drawBitmap(buttonPressedBitmap, null, buttonBackRect, buttonPaint);
            }
            if (undoBitmap != null) {
                canvas.drawBitmap(undoBitmap, null, buttonRect, iconPaint);
            }
        } else {
            if (buttonBackBitmap != null) {
                canvas.drawBitmap(buttonBackBitmap, null, buttonBackRect, buttonPaint);
            }
            if (undoBitmap != null) {
                canvas.drawBitmap(undoBitmap, null, buttonRect, iconPaint);
            }
        }
        text = Labels.lastButton;
        textX = centerTextX(statusPaint, text, buttonWidth);
        canvas.drawText(text, buttonWidth * 4 + textX, viewHeight + barHeight - 3, statusPaint);

        // timers when playing with time control
        if (MainActivity.gameMode == 4 && mMoveCount > 0) {
            // Timed games only, from the first move on. When PLAYER1_YOU is to move, the black
            // clock is drawn over the third strip at the bottom. When PLAYER2 is to move, the
            // white clock is drawn in the title strip at the right.
            Board.Cell player = currentPlayer;
            if (player == Board.Cell.PLAYER1_YOU) {
                String timerText = blackTimeText;
                int bottom = viewHeight + barHeight;
                // The clock normally fills half the bar at 1.36 times the text size. Once
                // updateStatusTexts has turned the paint red for the last ten seconds, it takes
                // the full bar at twice the text size.
                timerRect.set(0, 0, buttonWidth, barHeight / 2);
                timerPaint.setTextSize(MainActivity.textSize * 1.36F);
                if (timerPaint.getColor() == Color.RED) {
                    timerRect.set(0, 0, buttonWidth, barHeight);
                    timerPaint.setTextSize(MainActivity.textSize * 2.0F);
                }
                timerRect.offsetTo(buttonWidth * 2, bottom - timerRect.height());
                int baseline = baselineOffset(timerPaint, timerText, timerRect.height());
                if (buttonBackBitmap != null) {
                    canvas.drawBitmap(buttonBackBitmap, null, timerRect, timerBgPaint);
                }
                int timerX = centerTextX(timerPaint, timerText, buttonWidth);
                canvas.drawText(timerText, buttonWidth * 2 + timerX, bottom - baseline, timerPaint);
            } else if (player == Board.Cell.PLAYER2) {
                // The white clock uses the title height, and its x is the centering offset scaled
                // by 1.8 from the left edge of the fifth strip.
                String timerText = whiteTimeText;
                timerRect.set(0, 0, buttonWidth, titleHeight);
                timerRect.offsetTo(buttonWidth * 4, 0);
                int baseline = baselineOffset(timerPaint2, timerText, timerRect.height());
                canvas.drawText(timerText, centerTextX(timerPaint2, timerText, buttonWidth) * 1.8F + buttonWidth * 4,
                        timerRect.height() - baseline, timerPaint2);
            }
        }
    }

    /**
     * Accepts whatever size the parent offers and derives the zoom limits, bar and title heights
     * and button geometry from it. viewHeight excludes the bar, so everything that treats
     * viewHeight as the bottom of the board area depends on the barHeight set here.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);

        // Example at 1080x1920 with the initial margins 10 and topInset 11: minZoomCellSize =
        // min(1060/30, 1899/35) = 35, which fits the whole board. maxZoomCellSize = min(135, 240) =
        // 135, used as the zoom ceiling. initialCellSize = 108, used as the first cell size.
        minZoomCellSize = Math.min((w - boardMarginX * 2) / boardRows,
                (h - boardMarginY - topInset) / boardCols);
        maxZoomCellSize = Math.min(w / 8, h / 8);
        initialCellSize = Math.min(w / 10, h / 10);

        this.viewWidth = w;

        float textSize = MainActivity.textSize;
        // With a text size of 40, barHeight is 100 and titleHeight is 40 * 5 / 3 / 1.4 = 47.6,
        // truncated to 47.
        barHeight = (int) (textSize * 5.0F / 2.0F);
        if (showTitle) {
            titleHeight = (int) (textSize * 5.0F / 3.0F / 1.4F);
        } else {
            titleHeight = 3;
        }
        topInset = boardMarginY + titleHeight;

        buttonWidth = viewWidth / buttonCount;

        // limit barHeight to the button width
        if (barHeight - buttonWidth > 4) {
            // On narrow views the bar may be at most 4 px taller than a button is wide: a width of
            // 300 gives 60 px buttons, so a 100 px bar shrinks to 64.
            barHeight = buttonWidth + 4;
        }

        // iconSize is always a fraction of barHeight
        iconSize = iconSizeCopy = barHeight * 3 / 5;

        // Leaves equal spacing on both sides of each icon: (1080 - 5 * 60) / 10 = 78.
        buttonSpacing = (viewWidth - iconSize * buttonCount) / (buttonCount * 2);

        yOffset = 2;

        buttonRect.set(0, 0, iconSize, iconSize);
        buttonBackRect.set(0, 0, buttonWidth, barHeight);
        timerRect.set(0, 0, buttonWidth, barHeight / 2);

        // The board area ends where the bar starts. Touch events at or below this y go to the
        // buttons.
        viewHeight = h - barHeight;

        statusBarRect.set(0, viewHeight, viewWidth, barHeight + viewHeight);

        canvasWidth = w;
        canvasHeight = h;
    }

    /**
     * Only timed games (mode 4) are restored here; for other modes just the superclass state is
     * handed back.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null) {
            return;
        }

        if (!(state instanceof Bundle)) {
            Log.v("GameView", "onRestoreInstanceState Not supposed to happen");
            super.onRestoreInstanceState(state);
            return;
        }

        // only games with time control are restored here
        if (MainActivity.gameMode != 4) {
            super.onRestoreInstanceState(((Bundle) state).getParcelable("gv_super_state"));
            return;
        }

        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable("gv_super_state");
        setEnabled(bundle.getBoolean("gv_en", true));
        stateBuffer = bundle.getByteArray("gv_filebuffer");
        // restoreState runs before the saved fields are read back because it calls
        // setCurrentPlayer, which sets lastMoveX and lastMoveY to -1 and sets the side to move
        // from the replay; the bundle values below then override them.
        restoreState();
        lastMoveX = bundle.getInt("gv_sel_cell_x", -1);
        lastMoveY = bundle.getInt("gv_sel_cell_y", -1);
        selectedValue = Board.Cell.fromValue(bundle.getInt("gv_sel_val", Board.Cell.EMPTY.value()));
        currentPlayer = Board.Cell.fromValue(bundle.getInt("gv_curr_play", Board.Cell.EMPTY.value()));
        winner = Board.Cell.fromValue(bundle.getInt("gv_winner", Board.Cell.EMPTY.value()));
        // Levels above 4 turn on the advanced AI; a missing key gives level 3.
        MainActivity.advancedAi = (MainActivity.level = bundle.getInt("gv_level", 3)) > 4;
        MainActivity.firstPlayer = Board.Cell.fromValue(bundle.getInt("gv_firstPlayer", Board.Cell.EMPTY.value()));
        Log.v("GameView", "onRestoreInstanceState");
        super.onRestoreInstanceState(superState);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("gv_super_state", super.onSaveInstanceState());
        bundle.putBoolean("gv_en", isEnabled());
        // The whole move log is saved with its header and rule flag, so restoreState can replay
        // it.
        bundle.putByteArray("gv_filebuffer", stateBuffer);
        bundle.putInt("gv_sel_cell_x", lastMoveX);
        bundle.putInt("gv_sel_cell_y", lastMoveY);
        bundle.putInt("gv_sel_val", selectedValue.value());
        bundle.putInt("gv_curr_play", currentPlayer.value());
        bundle.putInt("gv_winner", winner.value());
        bundle.putInt("gv_firstPlayer", MainActivity.firstPlayer.value());
        bundle.putInt("gv_level", MainActivity.level);
        Log.v("GameView", "onSaveInstanceState");
        return bundle;
    }

    /**
     * Recomputes the margins from the new size: a 1080 by 1920 view gets marginX 36, marginY 108
     * and topInset 108 + titleHeight. onTouchEvent also calls this after zooms and taps to refresh
     * the stroke and piece rect for a new cellSize.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.v("GameView", "onSizeChanged isinitdisp = " + needsLayout);

        boardMarginX = Math.min(w / 30, h / 30);
        topInset = (boardMarginY = Math.min(w / 10, h / 10)) + titleHeight;

        if (needsLayout) {
            cellSize = initialCellSize;
            // A highlighted cell means a game is already on the board, for example after a
            // restore. The first layout then fits the box around all stones, centers on it and
            // scrolls the last move into view; otherwise the whole board is centered.
            if (highlightX >= 0 && highlightY >= 0) {
                int minX = Integer.MAX_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxX = 0;
                int maxY = 0;
                for (int i = 0; i < boardRows; i++) {
                    for (int j = 0; j < boardCols; j++) {
                        // Null cells are skipped as well as EMPTY ones, so only real stones widen
                        // the box.
                        if (savedCells[i][j] != null && savedCells[i][j] != Board.Cell.EMPTY) {
                            minX = Math.min(minX, i);
                            minY = Math.min(minY, j);
                            maxX = Math.max(maxX, i);
                            maxY = Math.max(maxY, j);
                        }
                    }
                }

                // shrink the cells so that all played pieces fit
                int spanX = maxX - minX + 2;
                // The pieces span maxX - minX + 2 cells, leaving a spare cell. Stones from x 10 to
                // 14 need 6 cells. If 6*cell exceeds w, the cell becomes w/6, and the result then
                // goes through MathUtils.clamp with minZoomCellSize and maxZoomCellSize.
                if (spanX * cellSize > w || (maxY - minY + 2) * cellSize > h - barHeight - topInset) {
                    int fitCell = cellSize;
                    if (spanX > 0) {
                        fitCell = Math.min(fitCell, w / spanX);
                    }
                    int spanY = maxY - minY + 2;
                    // Whichever span is tighter decides the fit, and the result is held between
                    // the zoom limits, so very spread-out games may still not fit.
                    cellSize = MathUtils.clamp(
                            spanY > 0 ? Math.min(fitCell, (h - barHeight - topInset) / spanY) : fitCell,
                            minZoomCellSize, maxZoomCellSize);
                }

                // center on the played pieces
                clampBoardOrigin(mBoardOriginX = w / 2 - (minX + maxX) * cellSize / 2 - boardMarginX,
                        mBoardOriginY = h / 2 - (minY + maxY) * cellSize / 2 - (topInset + boardMarginY) / 2,
                        boardRows, boardCols, cellSize);
                // The center is taken from the middle of the stone box: stones from x 10 to 14
                // with 108 px cells on a 1080 px view give 540 - 12 * 108 - 36 = -792 before
                // clamping.
                fitBoardToView(cellSize);
                // Runs after the clamp and fit so that the last move stays visible even if
                // clamping moved the board.
                scrollToLastMove(highlightX, highlightY);
            } else {
                // center board initially into view
                mBoardOriginX = (w - boardRows * cellSize) / 2 - boardMarginX;
                // The same centering as resetGame; no clamp is applied on this first layout.
                int originY = (h - boardCols * cellSize) / 2 - boardMarginY / 2;
                mBoardOriginY = topInset / 2 + originY;
            }
            needsLayout = false;
        }

        // The grid stroke grows with the cell: a 108 px cell gives 3.6 before MathUtils.round, and
        // cells under 30 px stay at a width of 1.
        float minStrokeWidth = cellSize / 30.0F;
        strokeWidth = MathUtils.round(minStrokeWidth < 1.0F ? 1.0F : minStrokeWidth);
        gridPaint.setStrokeWidth(strokeWidth);

        // Only the size is set here; onDraw moves this rect onto each cell. Subtracting the stroke
        // keeps pieces from covering the grid lines.
        cellRect.set(0, 0, cellSize - strokeWidth, cellSize - strokeWidth);

        // Negative times leave the clocks unchanged, so this only refreshes the labels and the
        // text squeeze for the current button width.
        updateStatusTexts(-1, -1, -1, -1);
    }

    /**
     * Splits events by y: at or below viewHeight they drive the bar buttons, above it they pan,
     * pinch or place a stone. Each handled case returns true so the view keeps receiving the rest
     * of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int mx = (int) event.getX();
        int my = (int) event.getY();

        // Every bar event is consumed, even one outside the bar's height, so a touch that starts
        // in the bar never pans the board.
        if (my >= viewHeight) {
            // touch in the button bar
            float x = event.getX();
            float y = event.getY();
            touchX = (int) x;
            touchY = (int) y;

            if (y >= viewHeight && y <= viewHeight + barHeight) {
                // check for button release
                if (action == MotionEvent.ACTION_UP && pressedButton != 0) {
                    // A release fires only if pressedButton is still set. Since a move off the
                    // pressed strip clears it, a release only fires the button the press began on.
                    if (x >= 0.0F && x < buttonWidth) {
                        selectedButton = 1;
                        pressedButton = 0;
                        invalidate();
                        // The listener must be a MainActivity.ButtonHandler, or the cast throws
                        // ClassCastException.
                        if (mGameListener != null) {
                            ((MainActivity.ButtonHandler) mGameListener).onButton();
                        }
                    }
                    if (x >= buttonWidth && x < buttonWidth * 2) {
                        selectedButton = 2;
                        pressedButton = 0;
                        invalidate();
                        if (mGameListener != null) {
                            ((MainActivity.ButtonHandler) mGameListener).onButton();
                        }
                    }
                    if (x >= buttonWidth * 2 && x < buttonWidth * 3) {
                        selectedButton = 3;
                        pressedButton = 0;
                        invalidate();
                        if (mGameListener != null) {
                            ((MainActivity.ButtonHandler) mGameListener).onButton();
                        }
                    }
                    if (x >= buttonWidth * 3 && x < buttonWidth * 4) {
                        selectedButton = 4;
                        pressedButton = 0;
                        invalidate();
                        if (mGameListener != null) {
                            ((MainActivity.ButtonHandler) mGameListener).onButton();
                        }
                    }
                    if (x >= buttonWidth * 4 && x < buttonWidth * 5) {
                        selectedButton = 5;
                        pressedButton = 0;
                        invalidate();
                        if (mGameListener != null) {
                            ((MainActivity.ButtonHandler) mGameListener).onButton();
                        }
                    }
                }

                // A press only marks the strip and redraws it; the action itself waits for the
                // release.
                if (action == MotionEvent.ACTION_DOWN) {
                    if (x >= 0.0F && x < buttonWidth) {
                        pressedButton = 1;
                        invalidate();
                        return true;
                    }
                    if (x >= buttonWidth && x < buttonWidth * 2) {
                        pressedButton = 2;
                        invalidate();
                        return true;
                    }
                    if (x >= buttonWidth * 2 && x < buttonWidth * 3) {
                        pressedButton = 3;
                        invalidate();
                        return true;
                    }
                    if (x >= buttonWidth * 3 && x < buttonWidth * 4) {
                        pressedButton = 4;
                        invalidate();
                        return true;
                    }
                    if (x >= buttonWidth * 4 && x < buttonWidth * 5) {
                        pressedButton = 5;
                        invalidate();
                        return true;
                    }
                }
            }

            // unpress button if dragged off
            if (action == MotionEvent.ACTION_MOVE) {
                // Moving out of the held strip sideways or leaving the bar vertically releases the
                // button without firing it.
                if (y >= viewHeight && y <= viewHeight + barHeight) {
                    switch (pressedButton) {
                        case 1:
                            if (x <= 0.0F || x >= buttonWidth) {
                                pressedButton = 0;
                                invalidate();
                            }
                            break;
                        case 2:
                            if (x <= buttonWidth || x >= buttonWidth * 2) {
                                pressedButton = 0;
                                invalidate();
                            }
                            break;
                        case 3:
                            if (x <= buttonWidth * 2 || x >= buttonWidth * 3) {
                                pressedButton = 0;
                                invalidate();
                            }
                            break;
                        case 4:
                            if (x <= buttonWidth * 3 || x >= buttonWidth * 4) {
                                pressedButton = 0;
                                invalidate();
                            }
                            break;
                        case 5:
                            if (x <= buttonWidth * 4 || x >= buttonWidth * 5) {
                                pressedButton = 0;
                                invalidate();
                            }
                            break;
                    }
                } else {
                    pressedButton = 0;
                    invalidate();
                }
            }
            return true;
        }

        // Any board touch clears the pressed button. No redraw is requested here, so the bar
        // catches up on the next invalidate.
        pressedButton = 0;

        // One finger of several lifted: the next single-finger move re-anchors the pan, and the
        // final release does not count as a tap.
        if (action == MotionEvent.ACTION_POINTER_UP) {
            pointerDown = true;
            touchX = mx;
            touchY = my;
            return true;
        }

        // Only the moment a second finger lands starts a pinch. It records the finger distance,
        // the integer midpoint and the cell size to scale from.
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            draggable = true;
            pinchx0 = (int) event.getX(0);
            pinchy0 = (int) event.getY(0);
            pinchx1 = (int) event.getX(1);
            pinchy1 = (int) event.getY(1);
            pinchDistance = (float) Math.hypot(pinchx0 - pinchx1, pinchy0 - pinchy1);
            pinchCenterX = (pinchx0 + pinchx1) / 2;
            pinchCenterY = (pinchy0 + pinchy1) / 2;
            pinchZoomStart = cellSize;
            return true;
        }

        // Only a single-finger press sets the anchors and the tap timer. Every new press counts as
        // a tap until it moves.
        if (action == MotionEvent.ACTION_DOWN) {
            pointerDown = false;
            if (event.getPointerCount() == 1) {
                touchX = mx;
                touchY = my;
                dragStartX = mx;
                dragStartY = my;
                quickTap = System.currentTimeMillis();
            }
            draggable = false;
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            final int pointerCount = event.getPointerCount();

            // Within 200 ms, moves under 20 px on both axes are ignored, so a finger drifting 10
            // px in 150 ms still taps. After that, any move of at least 2 px from the press point
            // makes the gesture a drag.
            if (pointerCount == 1) {
                // ignore small moves right after the touch
                if (System.currentTimeMillis() - quickTap < 200L && Math.abs(mx - dragStartX) < 20
                        && Math.abs(my - dragStartY) < 20) {
                    return true;
                }
                if (Math.abs(mx - dragStartX) >= 2 || Math.abs(my - dragStartY) >= 2) {
                    draggable = true;
                }
            }

            // Panning is only allowed while the board does not fit on both axes. The
            // fitBoardToView call in the test also re-centers any axis that fits.
            if (pointerCount == 1 && fitBoardToView(cellSize) != 3) {
                // After a pinch, the remaining finger's position becomes the anchor so the first
                // pan step starts from zero.
                if (pointerDown) {
                    touchX = mx;
                    touchY = my;
                    pointerDown = false;
                }

                // finger move
                clampBoardOrigin(mBoardOriginX = mBoardOriginX + mx - touchX,
                        mBoardOriginY = mBoardOriginY + my - touchY, boardRows, boardCols, cellSize);
                // The origin was moved by the finger delta and clamped to the margins; this
                // re-centers any axis that fits.
                fitBoardToView(cellSize);

                touchX = mx;
                touchY = my;
                invalidate();
                return true;
            }

            // Zooms around the pinch midpoint. zoomDragX and zoomDragY are the board coordinates,
            // in cells, under the midpoint, and the new origin keeps that point fixed. Example:
            // midpoint 500, origin 100 and cell 40 give 10 cells; at a new cell of 44 the origin
            // becomes 500 - 440 = 60.
            if (pointerCount == 2) {
                draggable = true;
                float lastDistance = pinchDistance;
                float distanceNext = (float) Math.hypot(event.getX(0) - event.getX(1),
                        event.getY(0) - event.getY(1));
                int cell = cellSize;
                float zoomDragX = (pinchCenterX - mBoardOriginX) / cell;
                float zoomDragY = (pinchCenterY - mBoardOriginY) / cell;
                float scale = distanceNext / lastDistance;
                // Stored before the range test, so a rejected step still moves the reference
                // distance and its scale is not applied later.
                pinchDistance = distanceNext;

                // limit the zoom, but always allow zooming back into range
                if (cell * scale >= minZoomCellSize && cell * scale < maxZoomCellSize
                        || scale > 1.0F && cellSize < minZoomCellSize
                        || scale < 1.0F && cellSize > maxZoomCellSize) {
                    // Example: with limits 35 and 135, a 130 px cell at scale 1.1 would reach 143
                    // and is rejected. A cell already below 35 may still grow, and one above 135
                    // may still shrink, so zooming always leads back into range.
                    int newCell = (int) (pinchZoomStart = scale * pinchZoomStart);
                    cellSize = newCell;
                    clampBoardOrigin(mBoardOriginX = (int) (pinchCenterX - newCell * zoomDragX),
                            mBoardOriginY = (int) (pinchCenterY - newCell * zoomDragY), boardRows, boardCols,
                            newCell);
                    fitBoardToView(cellSize);
                    // Refreshes the stroke and piece rect for the new cell size. viewHeight is
                    // passed as the height, so the margins come from the board area.
                    onSizeChanged(viewWidth, viewHeight, 0, 0);
                    invalidate();
                }
            }
            return true;
        }

        if (action == MotionEvent.ACTION_UP) {
            // Releases over the title strip are ignored.
            if (my < titleHeight) {
                return true;
            }

            // A release is a tap only if the finger never counted as dragging and no pinch finger
            // was lifted during the gesture.
            if (!draggable && !pointerDown) {
                onSizeChanged(viewWidth, viewHeight, 0, 0);
                invalidate();

                int cell = cellSize;
                // The pixel-to-cell mapping rounds down, so a tap left of or above the board gives a
                // negative cell. x 530 with origin 100 and cell 40 gives cell 10.
                final int x = Math.floorDiv(mx - mBoardOriginX, cell);
                final int y = Math.floorDiv(my - mBoardOriginY, cell);

                // A tap takes effect only while the view is enabled, the cell lies on the current
                // board, and the cell holds no stone. Anything else falls through to the
                // invalid-tap branch.
                if (isEnabled() && x >= 0 && x < boardRows && y >= 0 && y < boardCols) {
                    if (savedCells[x][y] == Board.Cell.EMPTY) {
                        setLastMove(x, y);
                        lastMoveX = x;
                        lastMoveY = y;
                        // selectedValue records whose turn the tap was made in; getSelectedX and
                        // getSelectedY depend on it.
                        selectedValue = currentPlayer;

                        // compute last move location
                        lastMoveRect.set(x * cell, y * cell, (x + 1) * cell, (y + 1) * cell);

                        // The move listener must be a MainActivity.MoveHandler. The stone is
                        // placed through the activity's own game view, only while the game layout
                        // is shown and a person is to move: PLAYER1_YOU at any time, and PLAYER2
                        // only in two-player mode.
                        if (mMoveListener != null) {
                            MainActivity activity = ((MainActivity.MoveHandler) mMoveListener).mainActivity;
                            if (activity.currentLayout == R.layout.lib_game) {
                                Board.Cell player = activity.gameView.getCurrentPlayer();
                                if (MainActivity.isTwoPlayer() || player == Board.Cell.PLAYER1_YOU) {
                                    int moveX = activity.gameView.getSelectedX();
                                    int moveY = activity.gameView.getSelectedY();
                                    if ((player == Board.Cell.PLAYER1_YOU
                                            || MainActivity.isTwoPlayer() && player == Board.Cell.PLAYER2)
                                            && moveX >= 0 && moveY >= 0) {
                                        // placeStone records the move and onMovePlayed(true) tells
                                        // the activity; getMoveCount below therefore already
                                        // includes this move.
                                        activity.gameView.placeStone(moveX, moveY, player);
                                        activity.onMovePlayed(true);
                                        // Timed games send the move as
                                        // "x;y;count;timePlayer;timeLimitPlayer", so the fifth
                                        // move at cell 12,7 starts "12;7;5;". Both clocks are then
                                        // capped at the timer value and their limits, and the turn
                                        // passes to the other side.
                                        if (MainActivity.gameMode == 4) {
                                            String message = moveX + ";" + moveY + ";"
                                                    + activity.gameView.getMoveCount() + ";" + activity.timePlayer
                                                    + ";" + activity.timeLimitPlayer;
                                            activity.sendMessage("mv", message);
                                            activity.timePlayer = Math.min(activity.timer.mTime,
                                                    activity.timeLimitPlayer);
                                            activity.timeOpponent = Math.min(activity.timer.mTime,
                                                    activity.timeLimitOpponent);
                                            activity.myTurn = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A tap off the board, on a disabled view, or outside any stone-free cell is
                    // logged; while the AI thinks, the activity is also told about it.
                    DebugLog.println("invalid");
                    if (AiEngine.isThinking()) {
                        if (MainActivity.instance != null) {
                            MainActivity.instance.onInvalidTouch();
                        }
                    }
                }
                return true;
            }
            // Releases that end a drag or a pinch only trigger a redraw.
            invalidate();
            return true;
        }

        // Unhandled actions return false.
        return false;
    }

    /**
     * Rebuilds the board from the move buffer.
     *
     * @return false if the buffer holds no game or one for another rule
     */
    boolean restoreState() {
        int count = stateBuffer[2] * 100 + stateBuffer[3];
        mMoveCount = count;
        // The header holds the index of the last move, so a count of 0 or less means nothing to
        // replay. That includes the -1 saveState writes for an empty game and a log with only one
        // move.
        if (count <= 0) {
            return false;
        }

        // check if game rule is the same
        if (ruleConfig.caroRule != (stateBuffer[(count + 1) * 2 + 4] == 1)) {
            // The rule flag sits right after the last move pair: with a last index of 9 the pairs
            // fill bytes 4 to 23 and the flag is byte 24. A log written under the other rule is
            // not replayed.
            return false;
        }

        boolean twoPlayer = MainActivity.isTwoPlayer();
        byte cellX = -1;
        if (twoPlayer) {
            updateStatusTexts(-1, -1, -1, -1);
        } else {
            // Byte 1 holds level plus 1 in single-player games; in two-player mode the current
            // level is kept.
            MainActivity.setLevel(stateBuffer[1] - 1);
            updateStatusTexts(-1, -1, -1, -1);
        }

        // Moves alternate, starting with the player stored in byte 0, which also becomes
        // MainActivity.firstPlayer.
        Board.Cell player = Board.Cell.fromValue(stateBuffer[0]);
        MainActivity.firstPlayer = player;

        boolean syncEngine = MainActivity.advancedAi && !MainActivity.isTwoPlayer();
        // Games against the advanced AI use the 20 by 20 engine board. The size must be set before
        // resetGame so that clearing and centering use it.
        setBoardSize(syncEngine);

        resetGame();
        // resetGame zeroed the count, so it is put back before the replay.
        mMoveCount = count;

        byte cellY = -1;
        // The loop bound is inclusive because the count is the last index, so count + 1 pairs are
        // replayed. A pair outside the board stops the replay with false and leaves the stones
        // placed so far.
        for (int i = 0; i <= mMoveCount; i++) {
            cellX = stateBuffer[i * 2 + 4];
            cellY = stateBuffer[i * 2 + 5];
            if (cellX < 0 || cellX >= boardRows || cellY < 0 || cellY >= boardCols) {
                return false;
            }
            savedCells[cellX][cellY] = player;
            boardCells[cellX][cellY] = player;
            if (syncEngine && player != Board.Cell.EMPTY) {
                AiEngine.addMove(player == MainActivity.firstPlayer ? 1 : 2, cellX, cellY);
            }
            player = opponentOf(player);
        }

        // After the loop, player is the side to move. The increment turns the last index into a
        // move count.
        setCurrentPlayer(player);
        setLastMove(cellX, cellY);
        mMoveCount++;
        scrollToLastMove(highlightX, highlightY);
        updateThreats();
        invalidate();
        return true;
    }

    /**
     * Reinitializes the AI engine with the pieces on the board.
     */
    void syncBoardToEngine() {
        // Rebuilds the engine from the stone grid in scan order rather than move order, passing 1
        // for the first player's stones and 2 for the other's.
        AiEngine.setBoard(boardRows, boardCols, ruleConfig.caroRule);
        for (int x = 0; x < boardRows; x++) {
            for (int y = 0; y < boardCols; y++) {
                Board.Cell color = savedCells[x][y];
                if (color != Board.Cell.EMPTY) {
                    AiEngine.addMove(color == MainActivity.firstPlayer ? 1 : 2, x, y);
                }
            }
        }
    }

    /**
     * Loads a bitmap resource; in the layout editor drawables are rendered instead.
     */
    private Bitmap loadBitmap(int id) {
        // BitmapFactory returns null for resources it cannot decode. Outside edit mode that null
        // is returned, and every draw call in this view checks for it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        Resources r = getResources();
        Bitmap bm = BitmapFactory.decodeResource(r, id, options);
        if (bm == null && isInEditMode()) {
            Drawable d = r.getDrawable(id);
            int intW = d.getIntrinsicWidth();
            int intH = d.getIntrinsicHeight();
            bm = Bitmap.createBitmap(intW, intH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            d.setBounds(0, 0, intW - 1, intH - 1);
            d.draw(canvas);
        }
        return bm;
    }

    /**
     * Switches the first and last button between menu/chat and new/undo.
     */
    public void setMenuMode(boolean menuMode) {
        // Labels.firstButton and lastButton feed both the bar texts in onDraw and the width
        // measurement in updateStatusTexts.
        if (menuMode) {
            newGameBitmap = loadBitmap(R.drawable.lib_menu);
            undoBitmap = loadBitmap(R.drawable.lib_chat);
            Labels.firstButton = Labels.menu;
            Labels.lastButton = Labels.chat;
        } else {
            newGameBitmap = loadBitmap(R.drawable.lib_menu_new);
            undoBitmap = loadBitmap(R.drawable.lib_menu_undo);
            Labels.firstButton = Labels.newGame;
            Labels.lastButton = Labels.undo;
        }
    }

    /**
     * Copies the saved cells to the drawn board and marks threats (open fours
     * and open threes) when the caro rule is off.
     *
     * @return true if any threats were found
     */
    public boolean updateThreats() {
        // weights counts player 1 as 1 and player 2 as 10. A five-cell sum then tells both
        // counts apart, because five 1s reach only 5. A sum of 4 can only be four player-1 stones
        // and an empty cell, and 40 only four player-2 stones and an empty cell. A sum like 12
        // (one player-2 and two player-1 stones) is mixed and ignored.
        final int[][] weights = new int[boardRows][boardCols];
        // Each call first copies savedCells into boardCells, so marks from a previous call vanish
        // before new ones are set. Empty cells keep weight 0.
        for (int x = 0; x < boardRows; x++) {
            for (int y = 0; y < boardCols; y++) {
                boardCells[x][y] = savedCells[x][y];
                if (savedCells[x][y] == Board.Cell.PLAYER1_YOU) {
                    weights[x][y] = 1;
                } else if (savedCells[x][y] == Board.Cell.PLAYER2) {
                    weights[x][y] = 10;
                }
            }
        }

        // Under the caro rule no threats are marked and false is returned, but boardCells has
        // still been refreshed.
        if (!ruleConfig.caroRule) {
            boolean result = false;
            for (int x = 0; x < boardRows; x++) {
                for (int y = 0; y < boardCols; y++) {
                    int x4 = x + 4;
                    int y4 = y + 4;

                    // test diag down left to right
                    if (x4 < boardRows && y4 < boardCols) {
                        int sum = weights[x][y] + weights[x + 1][y + 1] + weights[x + 2][y + 2]
                                + weights[x + 3][y + 3] + weights[x4][y4];
                        // four stones of one player and no other stone
                        if (sum == 4 || sum == 40) {
                            for (int k = 0; k < 5; k++) {
                                if (weights[x + k][y + k] == 1) {
                                    boardCells[x + k][y + k] = Board.Cell.PLAYER1_Threat;
                                }
                                if (weights[x + k][y + k] == 10) {
                                    boardCells[x + k][y + k] = Board.Cell.PLAYER2_Threat;
                                }
                            }
                            result = true;
                        }
                        // three stones of one player with both ends free
                        if (sum == 3 || sum == 30) {
                            // The open-three test looks at six cells: the window plus the cell
                            // after it. The first and sixth must be empty, and only cells 1 to 4
                            // are marked. For a row, stones at y 3, 4 and 5 with y 2, 6 and 7
                            // empty pass in the window starting at y 2.
                            int x5 = x + 5;
                            if (x5 < boardRows) {
                                int y5 = y + 5;
                                if (y5 < boardCols && weights[x][y] == 0 && weights[x5][y5] == 0) {
                                    for (int k = 1; k < 5; k++) {
                                        if (weights[x + k][y + k] == 1) {
                                            boardCells[x + k][y + k] = Board.Cell.PLAYER1_Threat;
                                        }
                                        if (weights[x + k][y + k] == 10) {
                                            boardCells[x + k][y + k] = Board.Cell.PLAYER2_Threat;
                                        }
                                    }
                                    result = true;
                                }
                            }
                        }
                    }

                    // test horizontal
                    if (y4 < boardCols) {
                        // Horizontal windows need only y room; the open-three check also needs the
                        // sixth cell y + 5 on the board.
                        int sum = weights[x][y] + weights[x][y + 1] + weights[x][y + 2] + weights[x][y + 3]
                                + weights[x][y4];
                        if (sum == 4 || sum == 40) {
                            for (int k = 0; k < 5; k++) {
                                if (weights[x][y + k] == 1) {
                                    boardCells[x][y + k] = Board.Cell.PLAYER1_Threat;
                                }
                                if (weights[x][y + k] == 10) {
                                    boardCells[x][y + k] = Board.Cell.PLAYER2_Threat;
                                }
                            }
                            result = true;
                        }
                        if (sum == 3 || sum == 30) {
                            int y5 = y + 5;
                            if (y5 < boardCols && weights[x][y] == 0 && weights[x][y5] == 0) {
                                for (int k = 1; k < 5; k++) {
                                    if (weights[x][y + k] == 1) {
                                        boardCells[x][y + k] = Board.Cell.PLAYER1_Threat;
                                    }
                                    if (weights[x][y + k] == 10) {
                                        boardCells[x][y + k] = Board.Cell.PLAYER2_Threat;
                                    }
                                }
                                result = true;
                            }
                        }
                    }

                    // test vertical
                    if (x4 < boardRows) {
                        int sum = weights[x][y] + weights[x + 1][y] + weights[x + 2][y] + weights[x + 3][y]
                                + weights[x4][y];
                        if (sum == 4 || sum == 40) {
                            for (int k = 0; k < 5; k++) {
                                if (weights[x + k][y] == 1) {
                                    boardCells[x + k][y] = Board.Cell.PLAYER1_Threat;
                                }
                                if (weights[x + k][y] == 10) {
                                    boardCells[x + k][y] = Board.Cell.PLAYER2_Threat;
                                }
                            }
                            result = true;
                        }
                        if (sum == 3 || sum == 30) {
                            int x5 = x + 5;
                            if (x5 < boardRows && weights[x][y] == 0 && weights[x5][y] == 0) {
                                for (int k = 1; k < 5; k++) {
                                    if (weights[x + k][y] == 1) {
                                        boardCells[x + k][y] = Board.Cell.PLAYER1_Threat;
                                    }
                                    if (weights[x + k][y] == 10) {
                                        boardCells[x + k][y] = Board.Cell.PLAYER2_Threat;
                                    }
                                }
                                result = true;
                            }
                        }
                    }

                    // test diag up right to left
                    if (boardCols - y - 5 >= 0 && x4 < boardRows) {
                        // The same mirrored column walk as in checkWinAndMark; for the open three,
                        // the ends are columns boardCols - y - 1 and boardCols - y - 6, and the
                        // guard keeps the latter on the board.
                        int sum = weights[x][boardCols - y - 1] + weights[x + 1][boardCols - y - 2]
                                + weights[x + 2][boardCols - y - 3] + weights[x + 3][boardCols - y - 4]
                                + weights[x4][boardCols - y - 5];
                        if (sum == 4 || sum == 40) {
                            for (int k = 0; k < 5; k++) {
                                if (weights[x + k][boardCols - y - 1 - k] == 1) {
                                    boardCells[x + k][boardCols - y - 1 - k] = Board.Cell.PLAYER1_Threat;
                                }
                                if (weights[x + k][boardCols - y - 1 - k] == 10) {
                                    boardCells[x + k][boardCols - y - 1 - k] = Board.Cell.PLAYER2_Threat;
                                }
                            }
                            result = true;
                        }
                        if (sum == 3 || sum == 30) {
                            int x5 = x + 5;
                            if (x5 < boardRows) {
                                if (boardCols - y - 6 >= 0 && weights[x][boardCols - y - 1] == 0
                                        && weights[x5][boardCols - y - 6] == 0) {
                                    for (int k = 1; k < 5; k++) {
                                        if (weights[x + k][boardCols - y - 1 - k] == 1) {
                                            boardCells[x + k][boardCols - y - 1 - k] = Board.Cell.PLAYER1_Threat;
                                        }
                                        if (weights[x + k][boardCols - y - 1 - k] == 10) {
                                            boardCells[x + k][boardCols - y - 1 - k] = Board.Cell.PLAYER2_Threat;
                                        }
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }
        return false;
    }

    /**
     * A view without a move listener never places stones from taps.
     */
    public boolean isViewOnly() {
        return mMoveListener == null;
    }

    /**
     * Sets the current player and resets the selected cell.
     */
    public void setCurrentPlayer(Board.Cell player) {
        // Any pending tap is dropped, so getSelectedX and getSelectedY report -1 for the new side.
        this.currentPlayer = player;
        this.lastMoveX = -1;
        this.lastMoveY = -1;
    }

    /**
     * Scrolls the board cell by cell until the given cell is visible.
     */
    private void scrollToLastMove(int x, int y) {
        // Moves the board one whole cell at a time until the cell lies inside the margins. With 40
        // px cells, x = 2, origin -200 and margin 10, it takes four steps to reach -40, where the
        // cell's left edge is at 40.
        Log.v("GameView", "mSetLastMoveInView");
        boolean shouldRepaint = false;

        // move right
        for (; x * cellSize + mBoardOriginX < boardMarginX; mBoardOriginX += cellSize) {
            // Each loop only flags a change; the step itself happens in the loop's update clause.
            shouldRepaint = true;
        }

        // move down
        for (; y * cellSize + mBoardOriginY < topInset; mBoardOriginY += cellSize) {
            shouldRepaint = true;
        }

        // move left
        for (; (x + 1) * cellSize + mBoardOriginX > viewWidth - boardMarginX; mBoardOriginX -= cellSize) {
            shouldRepaint = true;
        }

        // move up
        for (; (y + 1) * cellSize + mBoardOriginY > viewHeight - boardMarginY; mBoardOriginY -= cellSize) {
            shouldRepaint = true;
        }

        // A cell already in view leaves the board where it is.
        if (!shouldRepaint) {
            return;
        }
        // Clamping afterwards keeps the board edges inside the margins, which can undo part of the
        // scroll near an edge.
        clampBoardOrigin(mBoardOriginX, mBoardOriginY, boardRows, boardCols, cellSize);
        fitBoardToView(cellSize);
    }

    /**
     * Left offset that centers the text in a width w: 100 px of text in a 216 px button gives 58.
     */
    private int centerTextX(Paint paint, String str, int w) {
        paint.getTextBounds(str, 0, str.length(), textBoundsRect);
        return (w - (textBoundsRect.right - textBoundsRect.left)) / 2;
    }

    /**
     * Centers the board on each axis where it fits.
     *
     * @return 3 if the board fits the view, 2 if it fits vertically, 1 if only horizontally, else 0
     */
    private int fitBoardToView(int cellSize) {
        // Returns 3 when the board fits both ways, 2 when it fits vertically, 1 when it fits only
        // horizontally, and 0 otherwise. Each axis that fits is centered along the way.
        // onTouchEvent pans only when the result is not 3.
        int fit;
        if (boardRows * cellSize <= viewWidth) {
            centerBoardAxes(true, false);
            fit = 1;
        } else {
            fit = 0;
        }

        // The vertical fit is measured below whichever is taller, topInset or the banner room, and
        // above the bottom margin.
        int topOffset = Math.max(topInset, minTitleHeight);
        int result = 3;
        if (boardCols * cellSize <= viewHeight - 3 - topOffset - boardMarginY) {
            fit = 2;
            centerBoardAxes(false, true);
        }

        // The final test is looser than the one above, so a board that fits the full view area is
        // centered on both axes and reports 3.
        if (boardRows * cellSize <= viewWidth && cellSize * boardCols <= viewHeight) {
            centerBoardAxes(true, true);
        } else {
            result = fit;
        }
        return result;
    }

    /**
     * Returns the current state of all cells on the game board.
     */
    public Board.Cell[][] getBoardStates() {
        // Returns the live stone grid itself, so a caller that writes into it changes the game's
        // stones directly.
        return savedCells;
    }

    /**
     * Static, so it changes the title for every instance. The height formula matches onMeasure,
     * and a hidden title still keeps a 3 px strip.
     */
    public static void setTitleShown(boolean show) {
        if (show) {
            showTitle = true;
            int height = titleHeight = (int) (MainActivity.textSize * 5.0F / 3.0F / 1.4F);
            topInset = boardMarginY + height;
        } else {
            showTitle = false;
            titleHeight = 3;
            topInset = boardMarginY + 3;
        }
    }

    /**
     * Places a stone, appends it to the move buffer and highlights it.
     */
    public void placeStone(int x, int y, Board.Cell player) {
        // The caller must pass a cell on the board; the method does not check bounds or whether
        // the cell is empty. It writes both grids, informs the engine when the advanced AI plays,
        // logs the move and then highlights it.
        savedCells[x][y] = player;
        boardCells[x][y] = player;

        if (MainActivity.advancedAi && !MainActivity.isTwoPlayer()) {
            AiEngine.addMove(player == MainActivity.firstPlayer ? 1 : 2, x, y);
        }

        // Once the board is full nothing more is logged and the count stays. Example: with 9
        // moves, the pair goes to bytes 22 and 23, the header becomes 0 and 9, the count becomes
        // 10, and the rule flag goes to byte 24.
        if (mMoveCount < boardRows * boardCols) {
            stateBuffer[0] = (byte) MainActivity.firstPlayer.value();
            if (MainActivity.isTwoPlayer()) {
                stateBuffer[1] = 1;
            } else {
                stateBuffer[1] = (byte) (MainActivity.level + 1);
            }
            int count = mMoveCount;
            stateBuffer[2] = (byte) (count / 100);
            stateBuffer[3] = (byte) (count - stateBuffer[2] * 100);
            stateBuffer[count * 2 + 4] = (byte) x;
            stateBuffer[count * 2 + 5] = (byte) y;
            // the rule flag follows the last move
            stateBuffer[(mMoveCount = count + 1) * 2 + 4] = (byte) (ruleConfig.caroRule ? 1 : 0);
        }

        // Highlighting restarts the fade, and the board scrolls so the new stone is visible.
        setLastMove(x, y);
        scrollToLastMove(highlightX, highlightY);
        invalidate();
    }

    /**
     * Returns true if some line of five cells holds exactly {@code player} stones
     * of a single player and no other stones.
     */
    public boolean hasCompleteLine(final int player) {
        // Weights 1 and 10 separate the two players in a five-cell sum, because five 1s reach only
        // 5. With player 4, a sum of 4 means four PLAYER1_YOU stones and an empty cell, and 40
        // means four PLAYER2 stones and an empty cell; any mix of both players gives neither.
        final int[][] weights = new int[boardRows][boardCols];
        for (int x = 0; x < boardRows; x++) {
            for (int y = 0; y < boardCols; y++) {
                if (savedCells[x][y] == Board.Cell.PLAYER1_YOU) {
                    weights[x][y] = 1;
                } else if (savedCells[x][y] == Board.Cell.PLAYER2) {
                    weights[x][y] = 10;
                } else {
                    weights[x][y] = 0;
                }
            }
        }

        // Returns at the first matching window, scanning the same four directions as
        // updateThreats.
        for (int x = 0; x < boardRows; x++) {
            for (int y = 0; y < boardCols; y++) {
                int x4 = x + 4;
                int y4 = y + 4;

                // test diag down left to right
                if (x4 < boardRows && y4 < boardCols) {
                    int sum = weights[x][y] + weights[x + 1][y + 1] + weights[x + 2][y + 2]
                            + weights[x + 3][y + 3] + weights[x4][y4];
                    if (sum == player || sum == player * 10) {
                        return true;
                    }
                }

                // test horizontal
                if (y4 < boardCols) {
                    int sum = weights[x][y] + weights[x][y + 1] + weights[x][y + 2] + weights[x][y + 3]
                            + weights[x][y4];
                    if (sum == player || sum == player * 10) {
                        return true;
                    }
                }

                // test vertical
                if (x4 < boardRows) {
                    int sum = weights[x][y] + weights[x + 1][y] + weights[x + 2][y] + weights[x + 3][y]
                            + weights[x4][y];
                    if (sum == player || sum == player * 10) {
                        return true;
                    }
                }

                // test diag up right to left
                if (boardCols - y - 5 >= 0 && x4 < boardRows) {
                    int sum = weights[x][boardCols - y - 1] + weights[x + 1][boardCols - y - 2]
                            + weights[x + 2][boardCols - y - 3] + weights[x + 3][boardCols - y - 4]
                            + weights[x4][boardCols - y - 5];
                    if (sum == player || sum == player * 10) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false only if both end cells lie on the board and hold the given player.
     */
    private boolean isOpenEnd(Board.Cell[][] b, int x1, int y1, int x2, int y2, Board.Cell player) {
        // Only two on-board end cells that both hold the given player close the line. An end that
        // is off the board, or holds anything else, leaves it open: a horizontal five starting at
        // column 0 has its left end at -1 and counts as open.
        boolean open = true;
        if (x1 >= 0) {
            if (x1 < boardRows && y1 >= 0) {
                if (y1 < boardCols && x2 >= 0 && x2 < boardRows && y2 >= 0 && y2 < boardCols
                        && b[x1][y1] == player && b[x2][y2] == player) {
                    open = false;
                }
            }
        }
        return open;
    }

    Board.Cell opponentOf(Board.Cell player) {
        // Anything other than PLAYER1_YOU, including EMPTY, WIN or UNKNOWN, maps to PLAYER1_YOU.
        return player == Board.Cell.PLAYER1_YOU ? Board.Cell.PLAYER2 : Board.Cell.PLAYER1_YOU;
    }

    public void setMoveListener(MoveListener listener) {
        this.mMoveListener = listener;
    }

    public void setGameListener(GameListener listener) {
        mGameListener = listener;
    }

    /**
     * Undoes the last two moves against the AI, or the last move in a two player game.
     */
    void undoMove() {
        // At least two moves must exist; otherwise nothing changes, including the rule flag.
        if (mMoveCount < 2) {
            return;
        }

        // determine the player who moved last
        Board.Cell lastMovedPlayer;
        // After a win, currentPlayer is WIN, so the winner is the last mover. Clearing winner lets
        // the next redraw, after updateThreats, show normal pieces again.
        if (currentPlayer == Board.Cell.WIN) {
            lastMovedPlayer = winner;
            winner = Board.Cell.EMPTY;
        } else {
            lastMovedPlayer = opponentOf(currentPlayer);
        }

        boolean twoPlayer = MainActivity.isTwoPlayer();
        boolean movedUndo;
        int count;
        // Against the AI, the last two moves are removed together and at least three moves must
        // exist. From 6 moves, index 5 goes first and the header drops to 4, then index 4 goes and
        // the header drops to 3, leaving the same side to move as before.
        if (!twoPlayer && (count = mMoveCount) < boardRows * boardCols && count - 2 > 0) {
            // remove last
            int pos = count - 1;
            // The header bytes keep holding the index of the last remaining move, as placeStone
            // and restoreState expect.
            mMoveCount = pos;
            byte x1 = stateBuffer[pos * 2 + 4];
            byte y1 = stateBuffer[pos * 2 + 5];
            savedCells[x1][y1] = Board.Cell.EMPTY;
            boardCells[x1][y1] = Board.Cell.EMPTY;
            stateBuffer[2] = (byte) ((pos - 1) / 100);
            stateBuffer[3] = (byte) (pos - 1 - stateBuffer[2] * 100);
            setCurrentPlayer(lastMovedPlayer);

            // remove 2nd last
            pos = mMoveCount - 1;
            mMoveCount = pos;
            x1 = stateBuffer[pos * 2 + 4];
            y1 = stateBuffer[pos * 2 + 5];
            savedCells[x1][y1] = Board.Cell.EMPTY;
            boardCells[x1][y1] = Board.Cell.EMPTY;
            stateBuffer[2] = (byte) ((pos - 1) / 100);
            stateBuffer[3] = (byte) (pos - 1 - stateBuffer[2] * 100);
            // The last mover made the move removed first, so after two removals its opponent is to
            // move again.
            setCurrentPlayer(opponentOf(lastMovedPlayer));

            // The highlight moves to the move now last, and the board scrolls to it.
            setLastMove(stateBuffer[(mMoveCount - 1) * 2 + 4], stateBuffer[(mMoveCount - 1) * 2 + 5]);
            DebugLog.println("undo");
            scrollToLastMove(highlightX, highlightY);
            updateThreats();
            invalidate();
            movedUndo = true;
        } else {
            movedUndo = false;
        }

        // In two-player mode exactly one move is removed, and the player who made it is to move
        // again.
        if (MainActivity.isTwoPlayer()) {
            int moves = mMoveCount;
            if (moves < boardRows * boardCols && moves - 2 >= 0) {
                // remove last piece
                int pos = moves - 1;
                // Example: from 5 moves the count drops to 4 and the header to index 3.
                mMoveCount = pos;
                byte x1 = stateBuffer[pos * 2 + 4];
                byte y1 = stateBuffer[pos * 2 + 5];
                savedCells[x1][y1] = Board.Cell.EMPTY;
                boardCells[x1][y1] = Board.Cell.EMPTY;
                stateBuffer[2] = (byte) ((pos - 1) / 100);
                stateBuffer[3] = (byte) (pos - 1 - stateBuffer[2] * 100);
                setCurrentPlayer(lastMovedPlayer);

                byte lastX = stateBuffer[(mMoveCount - 1) * 2 + 4];
                byte lastY = stateBuffer[(mMoveCount - 1) * 2 + 5];
                DebugLog.println("undo");
                setLastMove(lastX, lastY);
                scrollToLastMove(highlightX, highlightY);
                updateThreats();
                invalidate();
            }
        }

        // The engine is rolled back by two moves only when the single-player branch actually
        // removed two.
        if (MainActivity.advancedAi && !MainActivity.isTwoPlayer() && movedUndo) {
            AiEngine.undoMove();
            AiEngine.undoMove();
        }

        // Rewrites the rule flag right after the last remaining pair, where restoreState looks for
        // it: with 4 moves left that is byte 12.
        stateBuffer[mMoveCount * 2 + 4] = (byte) (ruleConfig.caroRule ? 1 : 0);
    }

    /**
     * Centers the board on the chosen axes and overwrites the origin without clamping.
     */
    private void centerBoardAxes(boolean horizontal, boolean vertical) {
        if (horizontal) {
            mBoardOriginX = (viewWidth - boardRows * cellSize) / 2;
        }
        if (vertical) {
            // Centers between the taller top limit and the bottom margin: with viewHeight 1820,
            // top 155, margin 108 and a 1050 px board the origin is 408, leaving 253 px above and
            // 254 below.
            int top = Math.max(topInset, minTitleHeight);
            mBoardOriginY = (viewHeight + top - boardMarginY - boardCols * cellSize) / 2;
        }
    }

    /**
     * Uses the 20x20 board of the AI engine, or the default 30x35 board.
     */
    public void setBoardSize(boolean small) {
        // The AI engine board is reset to match in both cases. The grid arrays stay 30 by 35, so
        // the 20 by 20 size only narrows the range that loops and taps use.
        if (small) {
            boardRows = 20;
            boardCols = 20;
            AiEngine.setBoard(20, 20, ruleConfig.caroRule);
        } else {
            boardRows = 30;
            boardCols = 35;
            AiEngine.setDefaultBoard();
        }
        // The fit uses the full view height including the bar: on 1080 by 1920 with margins 36 and
        // 108 and topInset 155, a 20 by 20 board fits at min(1008 / 20, 1657 / 20) = 50.
        int cellX = (viewWidth - boardMarginX * 2) / boardRows;
        int cellY = (viewHeight + barHeight - boardMarginY - topInset) / boardCols;
        if (cellX >= cellY) {
            cellX = cellY;
        }
        minZoomCellSize = cellX;
        // The current cell size is raised to at least the new minimum and never lowered.
        cellSize = Math.max(cellX, cellSize);
    }

    /**
     * Keeps the board edges from moving further inside the view than the margins.
     */
    private void clampBoardOrigin(int originX, int originY, int rows, int cols, int cell) {
        // Only writes the origin fields when a limit is crossed, so callers set them to the wanted
        // values first. The right and bottom checks come last, so on a board smaller than the view
        // they win over the left and top ones.
        int boardWidth = rows * cell;
        int boardHeight = cols * cell;
        int right = viewWidth - originX - boardWidth;
        int bottom = viewHeight - originY - boardHeight;
        // Example with a 1200 px board, a 1080 px view and margin 10: an origin of 50 is pulled
        // back to 10. An origin of -200 leaves 80 px free on the right, so it becomes 1080 - 1200
        // - 10 = -130.
        if (originX > boardMarginX) {
            mBoardOriginX = boardMarginX;
        }
        int top = Math.max(topInset, minTitleHeight);
        if (originY > top) {
            mBoardOriginY = top;
        }
        if (right > boardMarginX) {
            mBoardOriginX = viewWidth - boardWidth - boardMarginX;
        }
        if (bottom > boardMarginY) {
            mBoardOriginY = viewHeight - boardHeight - boardMarginY;
        }
    }

    /**
     * Sets the highlighted cell and restarts its fade animation if it changed.
     */
    void setLastMove(int x, int y) {
        // An unchanged cell keeps the running fade. A new cell ends the current animation, and one
        // animator with a HighlightListener is created the first time and reused after that.
        boolean changed = !(highlightX == x && highlightY == y);
        highlightX = x;
        highlightY = y;
        if (changed) {
            if (highlightAnimator != null) {
                highlightAnimator.end();
            }
            // Cleared before the restart so the overlay does not show a stale value before the
            // first animator update.
            highlightAlpha = 0.0F;
            if (highlightAnimator == null) {
                (highlightAnimator = ValueAnimator.ofFloat(1.0F, 0.0F)).addUpdateListener(new HighlightListener(this));
            }
            highlightAnimator.setDuration(400L);
            highlightAnimator.start();
        }
    }

    /**
     * Returns the baseline offset that centers the text vertically in the given height.
     */
    int baselineOffset(Paint paint, String str, int height) {
        // Returns the distance from the bottom of the area to the baseline. With height 60 and
        // text bounds from -30 to 8, the offset is 11 + 8 = 19, so text drawn at 41 spans 11 to 49
        // with 11 px above and below.
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        int bottom = rect.bottom;
        return (height - (bottom - rect.top)) / 2 + bottom;
    }

    /**
     * Updates the player labels, or the clocks when playing with time control,
     * and scales the bar texts to fit the buttons. Times are in seconds.
     */
    public void updateStatusTexts(int playerTime, int opponentTime, int blackTime, int whiteTime) {
        // Outside timed games, the labels depend on the mode and level; levels 7 and up show the
        // master label. Negative times leave the matching clock text unchanged.
        if (MainActivity.gameMode != 4) {
            if (!MainActivity.isTwoPlayer()) {
                leftStatusText = Labels.you;
                if (MainActivity.level >= 7) {
                    rightStatusText = Labels.master;
                } else {
                    rightStatusText = Labels.level + " " + String.valueOf(MainActivity.level);
                }
            } else {
                leftStatusText = Labels.player1;
                rightStatusText = Labels.player2;
            }
        } else {
            int seconds;
            // Times become m:ss with a padded second, so 125 gives "2:05".
            if (playerTime >= 0) {
                seconds = playerTime % 60;
                leftStatusText = String.valueOf(playerTime / 60) + ":"
                        + (seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds));
            } else {
                seconds = 0;
            }
            if (opponentTime >= 0) {
                seconds = opponentTime % 60;
                rightStatusText = String.valueOf(opponentTime / 60) + ":"
                        + (seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds));
            }
            if (leftStatusText == null) {
                leftStatusText = "";
            }
            if (rightStatusText == null) {
                rightStatusText = "";
            }
            // The white clock is only refreshed together with a non-negative black time, using the
            // seconds of whiteTime computed here.
            if (blackTime >= 0) {
                int blackSeconds = blackTime % 60;
                blackTimeText = String.valueOf(blackTime / 60) + ":"
                        + (blackSeconds < 10 ? "0" + String.valueOf(blackSeconds) : String.valueOf(blackSeconds));
                seconds = whiteTime % 60;
            }
            if (blackTime >= 0) {
                whiteTimeText = String.valueOf(whiteTime / 60) + ":"
                        + (seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds));
            }
            // red clock for the last ten seconds
            if (blackTime > 0) {
                // The black clock turns red for 1 to 10 seconds and white above that; 0 or a
                // negative value keeps the current color.
                if (blackTime <= 10) {
                    timerPaint.setColor(Color.RED);
                } else {
                    timerPaint.setColor(Color.WHITE);
                }
            }
        }

        // find the widest of the bar texts
        Paint paint = statusPaint;
        // Picks the widest of the four bar texts by chained comparison; a tie keeps the text
        // compared earlier.
        String left = leftStatusText;
        String right = rightStatusText;
        String first = Labels.firstButton;
        String widest = Labels.lastButton;
        Rect rect = new Rect();
        paint.getTextBounds(left, 0, left.length(), rect);
        int leftWidth = rect.right - rect.left;
        paint.getTextBounds(right, 0, right.length(), rect);
        int rightWidth = rect.right - rect.left;
        paint.getTextBounds(first, 0, first.length(), rect);
        int firstWidth = rect.right - rect.left;
        paint.getTextBounds(widest, 0, widest.length(), rect);
        int lastWidth = rect.right - rect.left;
        if (leftWidth <= 0) {
            left = null;
            leftWidth = 0;
        }
        if (rightWidth <= leftWidth) {
            right = left;
            rightWidth = leftWidth;
        }
        if (firstWidth <= rightWidth) {
            first = right;
            firstWidth = rightWidth;
        }
        if (lastWidth <= firstWidth) {
            widest = first;
        }

        // All text sizes are reset from the shared text size before the squeeze is computed.
        float textSize = MainActivity.textSize;
        player1Paint.setTextSize(textSize);
        player2Paint.setTextSize(textSize);
        float timerSize = 1.36F * textSize;
        timerPaint.setTextSize(timerSize);
        timerPaint2.setTextSize(timerSize);
        statusPaint.setTextSize(textSize);

        // shrink the texts horizontally to fit the button width
        int maxWidth = buttonWidth - 15;
        // The squeeze is measured at a scale of 1 so an earlier squeeze does not skew it.
        float scaleX = 1.0F;
        statusPaint.setTextScaleX(1.0F);
        Rect bounds = new Rect();
        statusPaint.getTextBounds(widest, 0, widest.length(), bounds);
        int width = bounds.right - bounds.left;
        // Room is the button width less 15 px and the padding. A 250 px text in a 216 px button
        // gives 201 / 250 = 0.804; text that already fits keeps a scale of 1.
        float fitScale = (float) (maxWidth - getPaddingLeft() - getPaddingRight()) / width;
        if (!(fitScale >= 1.0F)) {
            scaleX = fitScale;
        }
        statusPaint.setTextScaleX(scaleX);
        player1Paint.setTextScaleX(scaleX);
        player2Paint.setTextScaleX(scaleX);
    }

    /**
     * Receives presses of the bottom bar buttons.
     */
    public interface GameListener {}

    /**
     * Receives moves made by touching the board.
     */
    public interface MoveListener {}
}

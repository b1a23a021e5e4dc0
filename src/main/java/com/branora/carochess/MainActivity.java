/*
 * Runs the game screen: it restores or starts a game, turns each stone into a win check and a turn
 * change, and asks AiEngine for the AI's reply on a worker thread whose answer comes back through
 * the main-thread handler. The aiSearch counter ties each answer to the search that asked for it,
 * so newGame and onDestroy can drop replies that arrive late. Online play, gameMode 4, takes
 * matches and moves from GameServer, runs two clocks per side in GameTimer and skips saving.
 * Settings live in the activity's preferences and the offline board goes to a file on pause.
 */
package com.branora.carochess;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.Toast;

import com.branora.carochess.json.OnlineMatch;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import lib.online.GameServer;

/**
 * As a GameServer.Client it gets the server's messages in onMessage once onCreate has registered
 * it.
 */
public class MainActivity extends Activity implements GameServer.Client {
    /**
     * Written whole in onPause and read back in onCreate; it holds offline games only.
     */
    private static final String STATE_FILE = "game.sav";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_FIRST_PLAYER = "firstPlayer";
    private static final String KEY_CARO_RULE = "caroRule";
    private static final String KEY_CLOCKS = "clocks";
    private static final String KEY_MY_TURN = "myTurn";

    /**
     * Set in onCreate to the newest activity; the static fields here outlive a recreated activity
     * in the same process.
     */
    static MainActivity instance;
    /**
     * Replaced in onCreate by 16 times the font density, e.g. 32 at a scaledDensity of 2.
     */
    static float textSize = 16.0F;
    static int theme;
    /** The side that moves first, drawn as X. */
    static Board.Cell firstPlayer = Board.Cell.PLAYER1_YOU;
    /** 0 is the other person, 1-7 the AI. */
    static int level = 3;
    /**
     * Only setLevel writes it: true for levels 5 to 7, which use BestAIv5 and the 20x20 board.
     */
    static boolean advancedAi;
    /** 4 is an online game with time control. */
    static int gameMode;

    int currentLayout;
    GameView gameView;
    final RuleConfig ruleConfig = new RuleConfig();
    final GameTimer timer = new GameTimer();
    /**
     * Online clocks in seconds: timePlayer and timeOpponent count down the current move, the two
     * timeLimit fields the whole game, and a move clock starts at the lesser of mTime and the game
     * time left.
     */
    int timePlayer;
    int timeOpponent;
    int timeLimitPlayer;
    int timeLimitOpponent;
    /**
     * Picks whose clocks run in an online game; set from the match and again on each received
     * move.
     */
    boolean myTurn;
    /**
     * Main-thread handler for AI answers and timer ticks, so both reach the view on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /** Counts the AI's searches, so that the answer of one that was left behind is dropped. */
    private int aiSearch;

    /**
     * Level 0 means two people on this device unless the game is online, where the opponent is
     * remote: level 0 with gameMode 4 gives false.
     */
    static boolean isTwoPlayer() {
        return level == 0 && gameMode != 4;
    }

    /**
     * Keeps advancedAi in step with the level, e.g. 5 gives true and 4 false, so levels must be
     * set through here.
     */
    static void setLevel(int newLevel) {
        level = newLevel;
        advancedAi = newLevel > 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // gameMode is static and survives a recreation; only a fresh start puts it back to
        // offline.
        if (savedInstanceState == null) {
            gameMode = 0;
        }
        // Runs before the theme and the first game, so level, first player and rule come from the
        // preferences.
        loadSettings();
        textSize = 16.0F * getResources().getDisplayMetrics().scaledDensity;
        theme = level;
        setContentView(currentLayout = R.layout.lib_game);
        gameView = findViewById(R.id.gameview);
        gameView.ruleConfig = ruleConfig;
        gameView.setMoveListener(new MoveHandler(this));
        gameView.setGameListener(new ButtonHandler());
        GameServer.register(this);
        // An online game comes back from the saved bundle and the view's own state, so the file,
        // which holds offline games, is skipped.
        if (savedInstanceState != null && gameMode == 4) {
            resumeOnlineGame(savedInstanceState);
            return;
        }
        try (FileInputStream in = openFileInput(STATE_FILE)) {
            in.read(gameView.stateBuffer);
        } catch (IOException e) {
            DebugLog.println("no saved game");
        }
        // false means no usable saved game, so a fresh one starts.
        if (!gameView.restoreState()) {
            newGame();
            return;
        }
        // The stone played last belongs to the side not on turn, so only that side can have just
        // won; this also redraws any win marks.
        GameView.gameOver = gameView.checkWinAndMark(gameView.opponentOf(gameView.getCurrentPlayer()),
                ruleConfig.caroRule);
        if (!GameView.gameOver) {
            playAiIfItsTurn();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only online state goes here; resumeOnlineGame reads the clocks back in this same order.
        outState.putBoolean(KEY_CARO_RULE, ruleConfig.caroRule);
        outState.putIntArray(KEY_CLOCKS,
                new int[] {timer.mTime, timePlayer, timeOpponent, timeLimitPlayer, timeLimitOpponent});
        outState.putBoolean(KEY_MY_TURN, myTurn);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An online game is saved neither to the preferences nor to the file, so the offline
        // settings and board from before the match stay.
        if (gameMode == 4) {
            return;
        }
        saveSettings();
        // saveState fills stateBuffer, which then goes to the file whole.
        gameView.saveState();
        try (FileOutputStream out = openFileOutput(STATE_FILE, MODE_PRIVATE)) {
            out.write(gameView.stateBuffer);
        } catch (IOException e) {
            DebugLog.println("game not saved: " + e);
        }
    }

    @Override
    protected void onDestroy() {
        // Raises aiSearch so an answer already posted is dropped, and ends a running search.
        stopAi();
        timer.stop();
        super.onDestroy();
    }

    private void loadSettings() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Defaults when nothing is stored: level 3, X first, freestyle rule.
        setLevel(prefs.getInt(KEY_LEVEL, 3));
        firstPlayer = Board.Cell.fromValue(prefs.getInt(KEY_FIRST_PLAYER, Board.Cell.PLAYER1_YOU.value()));
        ruleConfig.caroRule = prefs.getBoolean(KEY_CARO_RULE, false);
    }

    private void saveSettings() {
        getPreferences(MODE_PRIVATE).edit().putInt(KEY_LEVEL, level).putInt(KEY_FIRST_PLAYER, firstPlayer.value())
                .putBoolean(KEY_CARO_RULE, ruleConfig.caroRule).apply();
    }

    /** An empty board with the first player to move, and the engine reset. */
    void newGame() {
        // Stopping first means an answer from a search on the old board is never played on the new
        // one.
        stopAi();
        // The 20x20 board only when BestAIv5 plays; levels 0 to 4 get the 30x35 board.
        gameView.setBoardSize(advancedAi && !isTwoPlayer());
        gameView.resetGame();
        gameView.setCurrentPlayer(firstPlayer);
        gameView.setEnabled(true);
        // Four -1 values in place of the online clocks; startOnlineGame sets real ones after this
        // call.
        gameView.updateStatusTexts(-1, -1, -1, -1);
        // The AI opens here when firstPlayer is PLAYER2.
        playAiIfItsTurn();
    }

    /** Runs after each stone: the win check, then the other side's turn. */
    void onMovePlayed(boolean byYou) {
        // Called before the turn changes, so the current player is the one who just moved.
        Board.Cell mover = gameView.getCurrentPlayer();
        if (gameView.checkWinAndMark(mover, ruleConfig.caroRule)) {
            GameView.gameOver = true;
            // On a win the turn stays with the winner.
            return;
        }
        gameView.setCurrentPlayer(gameView.opponentOf(mover));
        if (!isTwoPlayer()) {
            // Against the AI or online, the board locks after your stone and unlocks after the
            // other side's.
            gameView.setEnabled(!byYou);
            playAiIfItsTurn();
        }
    }

    private void playAiIfItsTurn() {
        // The AI only ever plays PLAYER2, and never in online or two-player games.
        if (gameMode == 4 || isTwoPlayer() || gameView.getCurrentPlayer() != Board.Cell.PLAYER2) {
            return;
        }
        // Token for this search; onAiMove drops the answer if stopAi or a later search has raised
        // aiSearch since.
        final int search = ++aiSearch;
        gameView.setEnabled(false);
        if (!advancedAi) {
            gameView.syncBoardToEngine();
        }
        // Engine id 1 is the side that moves first, so the AI is 1 when PLAYER2 opens and 2
        // otherwise.
        Callable<int[]> answer = AiEngine.requestMove(level, firstPlayer == Board.Cell.PLAYER2 ? 1 : 2);
        startSpinner();
        // answer.call() blocks until the engine answers, so it runs on its own thread and posts
        // the move back to the main thread.
        new Thread(() -> {
            try {
                int[] move = answer.call();
                handler.post(() -> onAiMove(search, move[0], move[1]));
            } catch (Exception e) {
                // A failed search posts no move.
                DebugLog.println("search failed: " + e);
            }
        }).start();
    }

    private void onAiMove(int search, int x, int y) {
        // A stale answer is dropped: search 3 arriving after newGame raised aiSearch to 4 places
        // nothing.
        if (search != aiSearch) {
            return;
        }
        gameView.spinAnimator.cancel();
        gameView.placeStone(x, y, Board.Cell.PLAYER2);
        // byYou false unlocks the board for your reply.
        onMovePlayed(false);
    }

    private void startSpinner() {
        // Built once and reused; later calls only restart it, one turn per 5 seconds at even speed
        // until cancelled.
        if (gameView.spinAnimator == null) {
            ValueAnimator spin = gameView.spinAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
            spin.setDuration(5000L);
            spin.setRepeatCount(ValueAnimator.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            spin.addUpdateListener(animation -> {
                gameView.spinProgress = (Float) animation.getAnimatedValue();
                gameView.invalidate();
            });
        }
        gameView.spinAnimator.start();
    }

    private void stopAi() {
        // Raised before stopping, so the early answer that stopThinking brings out counts as
        // stale.
        aiSearch++;
        if (AiEngine.isThinking()) {
            AiEngine.stopThinking();
        }
        if (gameView.spinAnimator != null) {
            gameView.spinAnimator.cancel();
        }
    }

    /** A tap while the AI thinks: it stops and plays its best move so far. */
    void onInvalidTouch() {
        // Unlike stopAi, aiSearch stays as it is, so the early answer is played.
        AiEngine.stopThinking();
    }

    private void undo() {
        // No undo while a search runs, since its answer would still be played on the changed
        // board.
        if (AiEngine.isThinking()) {
            return;
        }
        int moves = gameView.getMoveCount();
        gameView.undoMove();
        // Play resumes only if undoMove took stones back: the game reopens, the board unlocks and
        // the AI moves if the undo left it on turn.
        if (gameView.getMoveCount() != moves) {
            GameView.gameOver = false;
            gameView.setEnabled(true);
            playAiIfItsTurn();
        }
    }

    private void choose(String title, String[] items, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(title).setItems(items, listener).show();
    }

    void sendMessage(String type, String text) {
        GameServer.send(type, text);
    }

    @Override
    public void onMessage(String type, String text) {
        if ("match".equals(type)) {
            // A match starts the online game, or replaces one in progress.
            startOnlineGame(OnlineMatch.fromJson(gson, text));
        } else if ("mv".equals(type) && gameMode == 4) {
            // "x;y;count;time;limit", as GameView sends it
            String[] fields = text.split(";");
            // Field 4 is the opponent's remaining game time, taken as sent.
            gameView.placeStone(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Board.Cell.PLAYER2);
            timeLimitOpponent = Integer.parseInt(fields[4]);
            // Both move clocks restart at mTime, capped by each side's game time: with mTime 60
            // and 45 seconds left the clock starts at 45.
            timePlayer = Math.min(timer.mTime, timeLimitPlayer);
            timeOpponent = Math.min(timer.mTime, timeLimitOpponent);
            onMovePlayed(false);
            // Set after onMovePlayed, so from the next tick your clocks run.
            myTurn = true;
        } else if ("chat".equals(type)) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /** The opponent's colour comes from the match: black moves first, as X does. */
    private void startOnlineGame(OnlineMatch match) {
        // Your offline settings are stored before the match overwrites rule and first player; a
        // second match while online does not save the online values over them.
        if (gameMode != 4) {
            saveSettings();
        }
        gameMode = 4;
        ruleConfig.caroRule = match.blockRule;
        // playBlack means the opponent opens: PLAYER2 moves first and myTurn is false.
        firstPlayer = match.playBlack ? Board.Cell.PLAYER2 : Board.Cell.PLAYER1_YOU;
        timer.mTime = match.mTime;
        timeLimitPlayer = timeLimitOpponent = match.gTime;
        // E.g. mTime 30 and gTime 600 give game clocks of 600 and move clocks of 30.
        timePlayer = timeOpponent = Math.min(match.mTime, match.gTime);
        gameView.setMenuMode(true);
        // gameMode is already 4, so newGame starts no AI search; its board unlock is then narrowed
        // to myTurn.
        newGame();
        myTurn = !match.playBlack;
        gameView.setEnabled(myTurn);
        // Replaces the -1 values newGame just showed.
        gameView.updateStatusTexts(timePlayer, timeOpponent, timeLimitPlayer, timeLimitOpponent);
        timer.start();
    }

    /**
     * The activity recreated during an online game: the rule and the clocks come back here, before
     * the view brings back the board and the turn from its own saved state.
     */
    private void resumeOnlineGame(Bundle state) {
        ruleConfig.caroRule = state.getBoolean(KEY_CARO_RULE);
        int[] clocks = state.getIntArray(KEY_CLOCKS);
        timer.mTime = clocks[0];
        timePlayer = clocks[1];
        timeOpponent = clocks[2];
        timeLimitPlayer = clocks[3];
        timeLimitOpponent = clocks[4];
        myTurn = state.getBoolean(KEY_MY_TURN);
        gameView.setMenuMode(true);
        gameView.updateStatusTexts(timePlayer, timeOpponent, timeLimitPlayer, timeLimitOpponent);
        timer.start();
    }

    private void leaveOnlineGame() {
        // gameMode goes back to 0 before loadSettings and newGame, so the AI may open the offline
        // game.
        gameMode = 0;
        timer.stop();
        // Brings back the settings startOnlineGame saved.
        loadSettings();
        gameView.setMenuMode(false);
        newGame();
    }

    private void chat() {
        // The typed line goes to the server as a chat message on OK.
        final EditText line = new EditText(this);
        new AlertDialog.Builder(this).setTitle(Labels.chat).setView(line)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> sendMessage("chat", line.getText().toString()))
                .show();
    }

    /**
     * Ticks once a second in an online game: the move clock and the game clock of the side to move
     * go down, not below 0.
     */
    class GameTimer implements Runnable {
        /** Seconds for one move. */
        int mTime = 60;

        /**
         * Removing a pending tick first keeps one chain of ticks, so repeated starts never speed
         * the clock up.
         */
        void start() {
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000L);
        }

        void stop() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // The clocks halt once the game is over, yet the tick keeps rescheduling itself until
            // stop.
            if (!GameView.gameOver && gameView.getCurrentPlayer() != Board.Cell.WIN) {
                // Each clock stops at 0.
                if (myTurn) {
                    timePlayer = Math.max(0, timePlayer - 1);
                    timeLimitPlayer = Math.max(0, timeLimitPlayer - 1);
                } else {
                    timeOpponent = Math.max(0, timeOpponent - 1);
                    timeLimitOpponent = Math.max(0, timeLimitOpponent - 1);
                }
                gameView.updateStatusTexts(timePlayer, timeOpponent, timeLimitPlayer, timeLimitOpponent);
                gameView.invalidate();
            }
            handler.postDelayed(this, 1000L);
        }
    }

    /** The bar's buttons, by GameView.selectedButton. */
    class ButtonHandler implements GameView.GameListener {
        /**
         * Buttons follow the bar: 1 New, 2 You, 3 Settings, 4 Level, 5 Undo; online, 1 leaves the
         * match, 5 opens chat and 2 to 4 do nothing.
         */
        void onButton() {
            boolean online = gameMode == 4;
            switch (gameView.selectedButton) {
                case 1:
                    if (online) {
                        leaveOnlineGame();
                    } else {
                        newGame();
                    }
                    break;
                case 2:
                    if (!online) {
                        choose(Labels.youTitle, Labels.wantPlay, (dialog, which) -> {
                            // Item 0 makes X yours; item 1 lets the AI open as PLAYER2.
                            firstPlayer = which == 0 ? Board.Cell.PLAYER1_YOU : Board.Cell.PLAYER2;
                            newGame();
                        });
                    }
                    break;
                case 3:
                    if (!online) {
                        choose(Labels.settingsOn, new String[] {Labels.ruleFreestyle, Labels.ruleCaro},
                                (dialog, which) -> {
                                    // Item 1 of the list is the Caro rule.
                                    ruleConfig.caroRule = which == 1;
                                    newGame();
                                });
                    }
                    break;
                case 4:
                    if (!online) {
                        choose(Labels.opponentTitle, Labels.opponents, (dialog, which) -> {
                            // The item index is the level, 0 being two players; newGame then picks
                            // the board size for it.
                            setLevel(which);
                            gameView.setLevelTheme(which);
                            newGame();
                        });
                    }
                    break;
                case 5:
                    if (online) {
                        chat();
                    } else {
                        undo();
                    }
                    break;
            }
        }
    }

    /** Hands the board's taps to the activity. */
    static class MoveHandler implements GameView.MoveListener {
        final MainActivity mainActivity;

        MoveHandler(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }
    }
}

/*
 * Wraps a native engine library behind one lazily created instance, keeping a Java mirror of
 * played moves and, after each move or undo, copying the engine's threat, win and forbidden
 * positions into lists and a map. Searches run on a background thread started by the first
 * requestSolution; it polls a request flag and the engine reports moves through callbackFromJni,
 * which updates bestX and bestY. initialize, playMove and undo first stop any search, then take
 * lock, which the search thread holds for the whole native search, so they wait for it to return.
 * initialize must run before playMove, which prints rule.name().
 */
package com.branora.carochess;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class BestAIv5 implements Runnable {
    /**
     * Shared by getInstance, which builds it on first use; dispose sets it back to null so the
     * next getInstance builds a fresh engine.
     */
    static BestAIv5 instance = null;

    public enum GameRule {
        FREESTYLE(0),
        STANDARD(1),
        CARO(2),
        RENJU(3);

        private int value;

        GameRule(int val) {
            this.value = val;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Moves in play order; undo trims it to the engine's move count, and playMove uses contains to
     * reject a position already played.
     */
    static class MoveHistory {
        int boardSize = 20;
        int ruleValue;
        ArrayList<Short> moves = new ArrayList<>();

        public int count() {
            return moves.size();
        }
    }

    /**
     * Flags shared between callers and the run loop: requested is set by requestSolution and
     * cleared by run after a search, running is true only while the native search runs, and
     * isThinking reports either.
     */
    private static class ThinkState {
        private boolean done;
        private boolean requested;
        private boolean running;
        private boolean stopRequested;

        private ThinkState() {
            this.running = false;
            this.requested = false;
            this.stopRequested = false;
        }
    }

    static {
        // Runs once, when the class is first initialized, so every native method below can be
        // called.
        System.loadLibrary("carovda");
    }

    private native short jniDispose();

    private native short jniFindSolution(Object callback, int depth, int threads, int timeLimit);

    private native int jniGetForbidListBlackWithType(int[] buffer);

    private native int jniGetMoveCount();

    private native int jniGetThreatPos(int[] buffer);

    private native int jniGetWinPos(int[] buffer);

    private native int jniInitialize(Object context, int boardSize, int option, int rule);

    private native int jniPlayMove(short pos);

    private native void jniStopThinking();

    private native void jniUndo();

    static BestAIv5 getInstance() {
        if (instance == null) {
            instance = new BestAIv5();
        }
        return instance;
    }

    /**
     * Interrupting the thread makes its sleep throw InterruptedException, so run returns; the
     * native engine is then released.
     */
    static void dispose() {
        if (instance != null) {
            instance.stopThinking(true);
            if (instance.thinkThread != null) {
                Thread thread = instance.thinkThread;
                instance.thinkThread = null;
                thread.interrupt();
            }
            instance.jniDispose();
        }
        instance = null;
    }

    /**
     * Settings for the background search in run; findSolution passes its own depth and time and
     * always one thread.
     */
    private static class SearchConfig {
        private int depthLimit;
        private int threadCount;
        private int timeLimitMs;

        private SearchConfig() {
            this.depthLimit = 64;
            this.threadCount = 1;
            this.timeLimitMs = 3000;
        }
    }

    /**
     * Held by run for the whole native search and by initialize, playMove and undo, which call
     * stopThinking first so the wait is short.
     */
    Object lock = new Object();
    SearchConfig searchConfig = new SearchConfig();
    private ThinkState thinkState = new ThinkState();

    Thread thinkThread;
    private boolean paused = false;
    int fastThinkCount = 0;
    GameRule rule;
    /**
     * Zero means no move reported yet; it is reset before each search so the first callback is
     * always taken.
     */
    int bestX;

    int bestY;
    ArrayList<Short> candidateMoves = new ArrayList<>();
    ArrayList<Short> winMoves = new ArrayList<>();
    ArrayList<Short> tempPositions = new ArrayList<>();
    HashMap<Short, Short> forbidMap = new HashMap<>();
    /**
     * Filled by the native getters, whose return value says how many leading entries are valid.
     */
    int[] posBuffer = new int[1024];
    public MoveHistory moveHistory = new MoveHistory();
    Gson gson = new Gson();

    // Keeps only the played moves the engine reports as threat / win positions; the rest are set to 0.
    private void refreshCandidates() {
        this.candidateMoves.clear();
        this.winMoves.clear();
        this.candidateMoves.addAll(this.moveHistory.moves);
        this.winMoves.addAll(this.moveHistory.moves);
        this.tempPositions.clear();
        int count = jniGetThreatPos(this.posBuffer);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                this.tempPositions.add((short) this.posBuffer[i]);
            }
        }
        for (int i = 0; i < this.candidateMoves.size(); i++) {
            if (!this.tempPositions.contains(this.candidateMoves.get(i))) {
                this.candidateMoves.set(i, (short) 0);
            }
        }
        this.tempPositions.clear();
        count = jniGetWinPos(this.posBuffer);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                this.tempPositions.add((short) this.posBuffer[i]);
            }
        }
        for (int i = 0; i < this.winMoves.size(); i++) {
            if (!this.tempPositions.contains(this.winMoves.get(i))) {
                this.winMoves.set(i, (short) 0);
            }
        }
        this.forbidMap.clear();
        count = jniGetForbidListBlackWithType(this.posBuffer);
        if (count > 0) {
            // The buffer holds (position, type) pairs
            for (int j = 0; j < count; j += 2) {
                // A position listed twice keeps the type from its last pair.
                this.forbidMap.put((short) this.posBuffer[j], (short) this.posBuffer[j + 1]);
            }
        }
    }

    /**
     * Searches on the caller's thread without taking lock; the move is returned, and callbacks
     * during the search also update bestX and bestY.
     */
    short findSolution(int depth, int timeLimit) {
        this.bestX = 0;
        return jniFindSolution(this, depth, 1, timeLimit);
    }

    /**
     * Asks the thread in run() for a search; the move it finds arrives through callbackFromJni.
     */
    void requestSolution() {
        this.bestX = 0;
        this.thinkState.requested = true;
        if (this.thinkThread == null) {
            this.thinkThread = new Thread(this);
            this.thinkThread.start();
        }
    }

    public void undo() {
        if (isThinking()) {
            stopThinking(true);
        }
        synchronized (this.lock) {
            // With no moves in the engine there is nothing to take back, so the Java state is left
            // as is.
            if (jniGetMoveCount() < 1) {
                return;
            }
            jniUndo();
            int count = jniGetMoveCount();
            // Trims to whatever count the engine reports, so the Java list matches even if the
            // engine removed more than one move.
            while (moveHistory.count() > count) {
                this.moveHistory.moves.remove(moveHistory.count() - 1);
            }
            refreshCandidates();
            // Keeps the count of consecutive fast searches from growing across take-backs.
            if (this.fastThinkCount > 0) {
                this.fastThinkCount--;
            }
        }
    }

    /**
     * The first report after a reset is always kept; later ones replace it only with a score of at
     * least 350, e.g. with bestX 5 a score of 200 is ignored and 400 is taken.
     */
    public void callbackFromJni(int x, int y, int score) {
        if (this.bestX > 0 && score < 350) {
            return;
        }
        if (this.bestX != x || this.bestY != y) {
            this.bestX = x;
            this.bestY = y;
        }
    }

    public void run() {
        while (true) {
            try {
                // If paused, wait 1 second and continue
                if (this.paused) {
                    Thread.sleep(1000L);
                    continue;
                }

                // If no request, wait shortly and continue
                if (!this.thinkState.requested) {
                    Thread.sleep(100L);
                    continue;
                }

                // Start thinking
                synchronized (this.lock) {
                    this.thinkState.running = true;
                    long startTime = System.currentTimeMillis();
                    // Uses searchConfig, by default depth 64, one thread and 3000 ms.
                    short pos = jniFindSolution(this, searchConfig.depthLimit, searchConfig.threadCount, searchConfig.timeLimitMs);
                    int elapsed = (int) (System.currentTimeMillis() - startTime);
                    // For a search under 200 ms, the first five in a row push pos as x with score
                    // 1000, so it overrides any earlier report, then sleep until about 500 ms have
                    // passed, e.g. 120 ms elapsed gives a 380 ms sleep; a slow search resets the
                    // streak.
                    if (elapsed < 200) {
                        if (this.fastThinkCount < 5) {
                            callbackFromJni(pos, 1000, 1000);
                            Thread.sleep(500 - elapsed);
                        }
                        this.fastThinkCount++;
                    } else {
                        this.fastThinkCount = 0;
                    }
                    // Clearing requested sends the loop back to polling until the next
                    // requestSolution.
                    this.thinkState.running = false;
                    this.thinkState.requested = false;
                    this.thinkState.done = false;
                    if (this.thinkState.stopRequested) {
                        continue;
                    }
                }
            } catch (InterruptedException e) {
                System.out.println("InterruptedException: Thinking thread was stopped, exit thinking loop");
                e.printStackTrace();
                this.thinkThread = null;
                return;
            }
        }
    }

    boolean isThinking() {
        return this.thinkState.requested || this.thinkState.running;
    }

    /**
     * Stops any search, then resets the engine and every Java mirror under lock so the search
     * thread cannot read half-reset state.
     */
    protected void initialize(Object context, int boardSize, int option, GameRule rule) {
        if (isThinking()) {
            stopThinking(true);
        }
        synchronized (this.lock) {
            moveHistory.boardSize = boardSize;
            moveHistory.ruleValue = rule.getValue();
            this.rule = rule;
            int ruleOK = jniInitialize(context, boardSize, option, rule.getValue());
            System.out.println("ruleOK = " + ruleOK);
            this.moveHistory.moves.clear();
            this.forbidMap.clear();
            this.candidateMoves.clear();
            this.winMoves.clear();
            this.fastThinkCount = 0;
        }
    }

    /**
     * Returns -1 for a repeated position without calling the engine; otherwise the engine's
     * result, and the move is recorded whatever that result is. Candidate lists are refreshed
     * after lock is released.
     */
    public synchronized int playMove(short pos) {
        if (moveHistory.moves.contains(pos)) {
            return -1;
        }
        if (isThinking()) {
            stopThinking(true);
        }
        int result = 0;
        synchronized (this.lock) {
            System.out.println("playMove = " + pos + ", RULE = " + rule.name());
            result = jniPlayMove(pos);
            this.moveHistory.moves.add(Short.valueOf(pos));
            System.out.println("playMove OK = " + pos + ", RULE = " + rule.name());
        }
        refreshCandidates();
        return result;
    }

    /**
     * Records the flag and asks the engine to end its current search, which lets the search thread
     * return and release lock.
     */
    public void stopThinking(boolean stop) {
        this.thinkState.stopRequested = stop;
        jniStopThinking();
    }

    /**
     * Drops the low five bits and subtracts 4, e.g. 200 >> 5 is 6, giving 2.
     */
    static int indexToCoord(int i) {
        return (i >> 5) - 4;
    }
}

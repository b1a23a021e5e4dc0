package com.branora.carochess;

import java.util.concurrent.Callable;

/**
 * The AI behind the calls GameView and MainActivity make: BestAI on the 30x35 board for levels
 * 1-4, BestAIv5 on the 20x20 board for levels 5-7 (MainActivity.advancedAi).
 */
class AiEngine {
    /** BestAI's line weights: five, open four, four, open three, three, open two, two, open one. */
    private static final int[] WEIGHTS = {100000, 10000, 1000, 1000, 100, 100, 10, 10};
    private static volatile boolean basicThinking;

    static boolean isThinking() {
        return MainActivity.advancedAi ? BestAIv5.getInstance().isThinking() : basicThinking;
    }

    /** The packed position the advanced engine considers, or 0. */
    static int getThinkingMove() {
        return MainActivity.advancedAi ? BestAIv5.getInstance().bestX : 0;
    }

    /** Plays a stone: id 1 for the first player, 2 for the other. */
    static void addMove(int id, int x, int y) {
        if (MainActivity.advancedAi) {
            BestAIv5.getInstance().playMove((short) (((x + 4) << 5) | (y + 4)));
        } else {
            BestAI.playMove(x, y, id);
        }
    }

    static void setBoard(int rows, int cols, boolean caroRule) {
        if (MainActivity.advancedAi) {
            BestAIv5.getInstance().initialize(null, rows, 0,
                    caroRule ? BestAIv5.GameRule.CARO : BestAIv5.GameRule.FREESTYLE);
        } else {
            BestAI.initBoard(rows, cols, 5);
        }
    }

    static void setDefaultBoard() {
        BestAIv5.dispose();
        BestAI.initBoard(30, 35, 5);
    }

    static void undoMove() {
        if (MainActivity.advancedAi) {
            BestAIv5.getInstance().undo();
        }
    }

    /**
     * Starts the search for the move of side id at the given level; BestAI's board is synced
     * before. The returned call blocks until the engine answers, so it runs off the main thread,
     * and gives the move's x and y.
     */
    static Callable<int[]> requestMove(int level, int id) {
        if (MainActivity.advancedAi) {
            BestAIv5 ai = BestAIv5.getInstance();
            ai.requestSolution();
            return () -> {
                while (ai.isThinking() && ai == BestAIv5.instance) {
                    Thread.sleep(20L);
                }
                return new int[] {BestAIv5.indexToCoord(ai.bestX), (ai.bestX & 0x1f) - 4};
            };
        }
        basicThinking = true;
        BestAI.setParameters(level, 500 * level, WEIGHTS, 4 + 2 * level, level > 1 ? 2 : 1);
        return () -> {
            int[] marks = new int[2];
            try {
                BestAI.generateMove(marks, id);
            } finally {
                basicThinking = false;
            }
            return marks;
        };
    }

    /** Ends the search early: the engine answers with its best move so far. */
    static void stopThinking() {
        if (MainActivity.advancedAi) {
            BestAIv5.getInstance().stopThinking(true);
        } else {
            BestAI.stopThinking();
        }
    }
}

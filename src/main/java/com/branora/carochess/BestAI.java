package com.branora.carochess;

/**
 * Methods take no board handle, so all callers share one native board.
 */
public class BestAI {
    static {
        // Runs once when the class initializes, so every native method below is bound before use;
        // a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("aidroi");
    }

    /**
     * Khởi tạo bàn cờ mới.
     * @param nRows  Số hàng
     * @param nCols  Số cột
     * @param nInARow Số quân liên tục cần để thắng
     */
    public static native void initBoard(int nRows, int nCols, int nInARow);

    public static native void setParameters(int maxDepth, int maxTimeMs, int[] weight, int maxBreadth, int candidateRadius);

    /**
     * Người chơi thực hiện nước đi.
     * @param x  Hàng
     * @param y  Cột
     * @param id ID của quân đánh dấu nước đi
     */
    public static native void playMove(int x, int y, int id);

    /**
     * AI tạo nước đi tốt nhất.
     * @param marks  Mảng nhận kết quả nước đi
     * @param id     ID quân của bot
     */
    public static native void generateMove(int[] marks, int id);

    /** Dừng quá trình suy nghĩ của AI. */
    public static native void stopThinking();
}

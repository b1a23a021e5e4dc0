package com.branora.carochess;

public class Board {
    /**
     * What a board cell holds. The values are the bytes kept in the move buffer and the bundle.
     */
    public enum Cell {
        EMPTY(0),
        PLAYER1_YOU(1),
        PLAYER2(2),
        UNKNOWN(3),
        WIN(4),
        PLAYER1_Threat(5),
        PLAYER2_Threat(6);

        private final int value;

        Cell(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static Cell fromValue(int value) {
            for (Cell cell : values()) {
                if (cell.value == value) {
                    return cell;
                }
            }
            return UNKNOWN;
        }
    }
}

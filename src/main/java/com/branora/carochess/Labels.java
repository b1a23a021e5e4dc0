/*
 * Static strings shared by the screen's code, null until something assigns them; MainActivity
 * reads them for its dialog titles, item lists and chat box.
 */
package com.branora.carochess;

/**
 * Texts of the bar, the title and the lists, read from the resources by GameView.
 */
public class Labels {
    public static String player1;
    public static String player2;
    public static String you;
    public static String master;
    public static String level;
    public static String newGame;
    public static String undo;
    public static String firstButton;
    public static String lastButton;
    public static String menu;
    public static String chat;
    public static String ruleFreestyle;
    public static String ruleCaro;
    public static String opponentTitle;
    public static String youTitle;
    public static String settingsOn;
    public static String settingsOff;
    /**
     * Index 0 means you move first as X and index 1 lets the AI open; MainActivity turns the
     * chosen index into firstPlayer.
     */
    public static String[] wantPlay = new String[2];
    /**
     * Eight entries, indexed by level: 0 is two players and 1 to 7 are the AI levels passed to
     * setLevel.
     */
    public static String[] opponents = new String[8];
}

package com.branora.carochess;

/**
 * The rule of the game in progress, shared by MainActivity and GameView.
 */
public class RuleConfig {
    /** A five blocked by the opponent at both ends does not win, and no threats are marked. */
    public boolean caroRule;
    public boolean settingsEnabled = true;
}

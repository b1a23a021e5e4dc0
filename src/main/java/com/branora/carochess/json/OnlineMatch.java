/*
 * Holds the settings of an online match as public fields that Gson maps to and from JSON text;
 * fromJson parses a string and toJson writes every field back.
 */
package com.branora.carochess.json;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

public class OnlineMatch {
    public boolean blockRule;
    public String lang = "";
    public String mID = "";
    public String oID;
    public boolean iOK;
    public boolean playBlack;
    public boolean showThreat = false;
    public int rand;
    public int gTime = 600;
    public int vCode;
    public int mTime = 60;

    public static OnlineMatch fromJson(Gson gson, String str) {
        return gson.fromJson(JsonParser.parseString(str), OnlineMatch.class);
    }

    /**
     * True when the block rule matches and the two sides play opposite colors.
     */
    public boolean isSame(OnlineMatch onlineMatch) {
        return this.blockRule == onlineMatch.blockRule && this.playBlack != onlineMatch.playBlack;
    }

    /**
     * Clears only iOK; all other settings stay.
     */
    public void reset() {
        this.iOK = false;
    }

    public String toJson(Gson gson) {
        return gson.toJson(this);
    }

}

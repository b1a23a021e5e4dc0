package com.branora.carochess.json;

import c.b.a.b.d;
import c.b.a.b.e;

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

    public static OnlineMatch fromJson(d gson, String str) {
        return (OnlineMatch) gson.a(OnlineMatch.class, null, new e().a(str));
    }

    public boolean isSame(OnlineMatch onlineMatch) {
        // True when blockRule is equal and playBlack differs, so each side plays the opposite
        // colour.
        return this.blockRule == onlineMatch.blockRule && this.playBlack != onlineMatch.playBlack;
    }

    /**
     * Only iOK is cleared; all other fields keep their values.
     */
    public void reset() {
        this.iOK = false;
    }

    public String toJson(d gson) {
        return gson.a(this);
    }

}

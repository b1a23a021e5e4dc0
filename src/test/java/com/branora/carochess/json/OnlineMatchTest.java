/*
 * Checks how OnlineMatch reads and writes JSON through Gson, when two matches count as the same,
 * and what reset clears. Objects are built either directly or from JSON strings.
 */
package com.branora.carochess.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class OnlineMatchTest {
    private final Gson gson = new Gson();

    @Test
    public void jsonRoundTripKeepsTheFieldsAndDefaults() {
        // gTime is absent from this JSON, and the assertions below expect 600 for it.
        OnlineMatch match = OnlineMatch.fromJson(gson, "{\"oID\":\"p2\",\"playBlack\":true,\"mTime\":20}");
        assertEquals("p2", match.oID);
        assertTrue(match.playBlack);
        assertEquals(20, match.mTime);
        assertEquals(600, match.gTime);
        OnlineMatch copy = OnlineMatch.fromJson(gson, match.toJson(gson));
        // Comparing the serialized strings checks that every field survives a second round trip,
        // not only the ones asserted above.
        assertEquals(match.toJson(gson), copy.toJson(gson));
    }

    @Test
    public void sameMatchNeedsTheSameRuleAndOppositeColours() {
        OnlineMatch mine = new OnlineMatch();
        OnlineMatch theirs = new OnlineMatch();
        theirs.playBlack = true;
        // Matching needs equal rule flags and opposite playBlack values; changing either one alone
        // breaks it.
        assertTrue(mine.isSame(theirs));
        theirs.playBlack = false;
        assertFalse(mine.isSame(theirs));
        theirs.playBlack = true;
        theirs.blockRule = true;
        assertFalse(mine.isSame(theirs));
    }

    @Test
    public void resetClearsOnlyTheAcceptance() {
        OnlineMatch match = new OnlineMatch();
        match.iOK = true;
        match.mID = "m1";
        // reset is expected to clear iOK while keeping the match id.
        match.reset();
        assertFalse(match.iOK);
        assertEquals("m1", match.mID);
    }
}

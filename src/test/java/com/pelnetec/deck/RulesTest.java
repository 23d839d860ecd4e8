/*
 * Checks the meld classifier, the per-round score rules, turn switching and a growable ring-buffer
 * queue against fixed expectations. The meld tests build cards with the card, joker and wild
 * helpers and pass the whole list to CardSetChecker.findBestMeld, with a "9" of "d" as the joker
 * reference. The state tests reset the GameState singleton before each test so that rounds, scores
 * and flags start fresh. The queue tests interleave adds and polls so that items cross the end of
 * the buffer, then confirm that FIFO order survives wrapping and growth.
 */
package com.pelnetec.deck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Game rules from TableOverlay's instructions: meld checks, round scores, the message queue. */
public class RulesTest {
    /**
     * These are the result codes of findBestMeld as the test names read them: 0 is no meld, 1 is a
     * run with no wild card, 2 is a run that uses a joker or a checked wild, and 3 is a set.
     */
    private static final int INVALID = 0, PURE = 1, JOKER_RUN = 2, SET = 3;
    private static final Item REF = card("d", "9"); // joker reference: checked 9s are wild

    /**
     * The colour label follows the suit: "h" and "d" give "r" and every other suit gives "b", so
     * card("s", "7") becomes Item("b", "s", "7").
     */
    private static Item card(String suit, String value) {
        return new Item(suit.equals("h") || suit.equals("d") ? "r" : "b", suit, value);
    }

    private static Item joker() { return new Item("r", "1", "z"); }

    private static Item wild(String suit) { Item c = card(suit, REF.value); c.checked = true; return c; }

    /** As HandView.tryMeld calls it on the raised cards. */
    private static int meld(Item... cards) {
        // The varargs are copied into a mutable ArrayList and passed with 0 and the card count, so
        // the checker always sees every card given.
        return CardSetChecker.findBestMeld(new ArrayList<Item>(Arrays.asList(cards)), 0, cards.length, REF);
    }

    private GameState state;

    @Before
    public void freshState() {
        // The singleton is reset first, so scores, the round and the flags from earlier tests
        // cannot leak into this one.
        GameState.reset();
        state = GameState.getInstance();
    }

    @Test
    public void pureRunsInAnyOrderWithAceLowOrHighButNotWrapping() {
        assertEquals(PURE, meld(card("h", "7"), card("h", "5"), card("h", "6")));
        assertEquals(PURE, meld(card("s", "3"), card("s", "a"), card("s", "2")));
        assertEquals(PURE, meld(card("c", "a"), card("c", "q"), card("c", "k"), card("c", "j")));
        // Each step in K-A-2 is adjacent, but the ace may sit only at one end of a run, never in
        // the middle of a wrap.
        assertEquals(INVALID, meld(card("h", "k"), card("h", "a"), card("h", "2")));
    }

    @Test
    public void runsWithJokersAreNeverPure() {
        assertEquals(JOKER_RUN, meld(card("h", "5"), joker(), card("h", "7")));
        assertEquals(JOKER_RUN, meld(card("h", "5"), card("h", "6"), wild("s")));
        assertEquals(INVALID, meld(card("h", "5"), card("h", "6"), card("s", REF.value))); // unchecked
        // A, K and one joker are read with the ace high, and the joker fills the Q.
        assertEquals(JOKER_RUN, meld(card("h", "a"), joker(), card("h", "k"))); // Q-K-A, Q wild
    }

    /** Leading wildcards wait for the first real card to set the run's rank and suit. */
    @Test
    public void twoLeadingJokersAreAccepted() {
        assertEquals(JOKER_RUN, meld(joker(), joker(), card("h", "a")));                // A-2-3
        assertEquals(JOKER_RUN, meld(joker(), joker(), card("h", "k"), card("h", "a"))); // J-Q-K-A
    }

    @Test
    public void setsNeedOneRankInDifferentSuits() {
        assertEquals(SET, meld(card("h", "7"), card("s", "7"), card("d", "7"), card("c", "7")));
        assertEquals(SET, meld(card("h", "7"), joker(), card("s", "7")));
        // A set with two "h" sevens is rejected because every suit must differ.
        assertEquals(INVALID, meld(card("h", "7"), card("s", "7"), card("h", "7")));
        assertEquals(INVALID, meld(card("h", "7"), card("s", "8"), card("d", "7")));
        // Two jokers cannot join ranks 7 and 8 into a set. The suits also differ, so no run fits
        // either.
        assertEquals(INVALID, meld(joker(), card("h", "7"), joker(), card("s", "8")));
    }

    /** A run keeps one suit, through a king-to-ace step and past a wild card too. */
    @Test
    public void mixedSuitRunsAreInvalid() {
        assertEquals(INVALID, meld(card("h", "5"), card("s", "6"), card("h", "7")));
        assertEquals(INVALID, meld(card("s", "5"), joker(), card("h", "7")));
        assertEquals(INVALID, meld(card("h", "q"), card("h", "k"), card("s", "a")));
        assertEquals(INVALID, meld(card("s", "5"), wild("h"), card("h", "7")));
    }

    @Test
    public void roundScoreIsWrittenOnceAndAZeroIsFinal() {
        // Only the first write counts: 30 and then 50 leaves 30.
        state.setRoundScore(30);
        state.setRoundScore(50);
        assertEquals(30, state.roundScores[0]);
        // A zero is kept as a real score, so the later 40 is ignored as well.
        state.setRoundScore(0);
        state.setRoundScore(40);
        assertEquals(0, state.roundScores[0]);
    }

    @Test
    public void totalSumsTheRoundsBeforeTheCurrentOne() {
        state.setRoundScore(10);
        assertEquals(0, state.getTotal());
        // All three flags are raised so that nextRound's clearing of them can be seen.
        state.finished = state.pending = state.other.pending = true;
        state.nextRound();
        assertFalse(state.finished || state.pending || state.other.pending);
        state.setRoundScore(25);
        // The total leaves out the current round. With 10 in round one and 25 in round two it
        // reads 10, and it reads 35 only once nextRound moves past round two.
        assertEquals(10, state.getTotal());
        state.nextRound();
        assertEquals(35, state.getTotal());
    }

    @Test
    public void toggleSwapsWhoStartsAndStartMultiplayerReplacesOther() {
        // toggle flips startsNextRound and myTurn together, and a second toggle restores the start
        // state.
        state.toggle();
        assertTrue(state.startsNextRound && !state.myTurn);
        state.toggle();
        assertTrue(!state.startsNextRound && state.myTurn);

        GameState before = state.other;
        // The old other is given a score, so the all -1 array of the new other shows that a fresh
        // object took its place.
        before.setRoundScore(20);
        state.nextRound();
        state.startMultiplayer();
        assertTrue(state.isMultiplayer());
        assertNotSame(before, state.other);
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, state.other.roundScores);
        assertEquals(1, GameState.round); // the new other keeps the game's round
    }

    @Test
    public void queueKeepsFifoOrderAcrossTheWrap() {
        CircularQueue<Integer> q = new CircularQueue<Integer>();
        // Sixty adds and sixty polls move head and tail to slot 60 without growth, so the next
        // batch has to wrap.
        for (int i = 0; i < 60; i++) q.add(i);
        for (int i = 0; i < 60; i++) assertEquals(Integer.valueOf(i), q.poll());
        assertTrue(q.isEmpty());
        assertNull(q.poll());
        for (int i = 0; i < 80; i++) q.add(i); // tail passes slot 99 and wraps to 40
        assertEquals(80, q.count());
        for (int i = 0; i < 80; i++) assertEquals(Integer.valueOf(i), q.poll());
        assertTrue(q.isEmpty());
    }

    @Test
    public void queueGrowsFromAWrappedPositionKeepingAllItemsInOrder() {
        CircularQueue<Integer> q = new CircularQueue<Integer>();
        // Forty adds and forty polls leave the queue empty with its head mid-buffer, so the first
        // growth must copy a wrapped range in order.
        for (int i = 0; i < 40; i++) q.add(i);
        for (int i = 0; i < 40; i++) q.poll(); // head now at slot 40
        for (int i = 0; i < 250; i++) q.add(i); // grows at 99 and at 199 items
        assertEquals(250, q.count());
        // Order is checked across both growths and the wrap.
        for (int i = 0; i < 250; i++) assertEquals(Integer.valueOf(i), q.poll());
        assertTrue(q.isEmpty());
    }
}

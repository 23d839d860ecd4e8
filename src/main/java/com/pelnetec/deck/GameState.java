/*
 * Holds one game's state in a lazily built singleton whose other field is a second GameState for
 * the opponent; reset drops both and sets round back to 0. round is static, so every instance
 * shares it, and it indexes roundScores, where -1 marks an unset round.
 */
package com.pelnetec.deck;

public class GameState {
    static GameState instance = null;
    public static int round = 0;
    public int[] roundScores = {-1, -1, -1, -1, -1};
    public boolean finished = false;
    public boolean pending;
    public boolean host;
    public boolean jokerShown;
    public boolean startsNextRound;
    public boolean myTurn;
    public boolean active;
    public GameState other;
    public String name;
    private boolean multiplayer;

    /**
     * round is static: reset() sets it back to 0 for the next game, so the new other made by
     * startMultiplayer() keeps the round.
     */
    private GameState() {
        host = false;
        jokerShown = false;
        myTurn = false;
        active = true;
        pending = false;
        name = null;
    }

    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
            instance.other = new GameState();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
        round = 0;
    }

    /**
     * Writes only if the slot is unset or the score is 0, and never replaces a 0: from -1, a score
     * of 12 gives 12, a later 7 is ignored, and a 0 stays.
     */
    public void setRoundScore(int score) {
        if (roundScores[round] == -1 || score == 0)
            if (roundScores[round] != 0) {
                roundScores[round] = score;
            }
    }

    public boolean isMultiplayer() {
        return multiplayer;
    }

    public void goOffline() {
        multiplayer = false;
    }

    public void startMultiplayer() {
        other = new GameState();
        multiplayer = true;
    }

    public void nextRound() {
        pending = false;
        finished = false;
        other.pending = false;
        round++;
    }

    public int getTotal() {
        int total = 0;
        for (int i = 0; i < round; i++) {
            total += roundScores[i];
        }
        return total;
    }

    /**
     * myTurn takes startsNextRound, which then flips, so who moves first alternates from round to
     * round.
     */
    public void toggle() {
        myTurn = startsNextRound;
        startsNextRound = !startsNextRound;
    }
}

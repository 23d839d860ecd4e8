package com.pelnetec.deck;

public class GameState {
    static GameState instance = null;
    public static int round = 0;
    public int[] roundScores = {-1, -1, -1, -1, -1};
    public boolean finished = false;
    public boolean pending;
    public boolean blockedFlag;
    public boolean selectedFlag;
    public boolean turnFlag;
    public boolean lastTurnFlag;
    public boolean active;
    public GameState other;
    public String label;
    private boolean locked;

    /**
     * round is static: reset() sets it back to 0 for the next game, so the new other made by
     * lock() keeps the round.
     */
    private GameState() {
        blockedFlag = false;
        selectedFlag = false;
        lastTurnFlag = false;
        active = true;
        pending = false;
        label = null;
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
     * Writes when the slot is unset (-1) or score is 0, but never over a 0. round must be 0 to 4.
     */
    public void setRoundScore(int score) {
        if (roundScores[round] == -1 || score == 0)
            if (roundScores[round] != 0) {
                roundScores[round] = score;
            }
    }

    public boolean isLocked() {
        return locked;
    }

    public void unlock() {
        locked = false;
    }

    public void lock() {
        other = new GameState();
        locked = true;
    }

    public void nextRound() {
        pending = false;
        finished = false;
        other.pending = false;
        round++;
    }

    /**
     * Sums the rounds before round: at round 2 with scores {10, 25, ...} this is 35.
     */
    public int getTotal() {
        int total = 0;
        for (int i = 0; i < round; i++) {
            total += roundScores[i];
        }
        return total;
    }

    public void toggle() {
        lastTurnFlag = turnFlag;
        turnFlag = !turnFlag;
    }
}

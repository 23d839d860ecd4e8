package com.pelnetec.deck;

import java.util.ArrayList;

/**
 * Pile, round and lifecycle callbacks; implementers must provide every method, as none has a
 * default.
 */
public interface GameClientListener {
    void onCardReplaced(Item replacedCard);

    void onCardsUpdated(ArrayList<Item> list);

    void onCardAdded(Item added);

    void onCardsDropped(ArrayList<Item> dropped);

    void onCardsTaken(ArrayList<Item> list);

    void onWarning(String warning);

    void onCardsSet(ArrayList<Item> list);

    void onRoundChanged(int round);

    void onMessage(String message);

    void onStart();

    void onEnd();

    void onPause();

    void onResume();

    void onClear();
}

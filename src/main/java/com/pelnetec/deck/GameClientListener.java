/*
 * Callbacks for game client events, one per kind of event: some carry a card, a card list, a name,
 * a score or message text, and the rest carry nothing.
 */
package com.pelnetec.deck;

import java.util.ArrayList;

public interface GameClientListener {
    void onCardDiscarded(Item discardedCard);

    void onFinalMelds(ArrayList<Item> list);

    void onJokerCard(Item joker);

    void onDiscardPile(ArrayList<Item> pile);

    void onHandDealt(ArrayList<Item> list);

    void onName(String name);

    void onDrawDeck(ArrayList<Item> list);

    void onScore(int score);

    void onMessage(String message);

    void onDeckCardTaken();

    void onDiscardTaken();

    void onPlayerLeft();

    void onWrongDeclare();

    void onDealRequested();
}

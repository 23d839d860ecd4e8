package com.pelnetec.deck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;

/**
 * The static fields are shared by all sprites. Each new sprite clears inDrag.
 */
public abstract class GameSprite {

    protected static Item selectedCard = null;
    protected static int phase = 0;
    protected static int timeoutCounter = 0;
    protected static boolean inDrag = false;
    /**
     * Set when the turn's card is taken from the draw deck, cleared when a card lands on the
     * discard pile, so each turn allows one draw.
     */
    protected static boolean cardDrawn = false;
    protected static GameSprite activeSprite = null;
    protected boolean visible = false;

    public GameSprite()
    {
        inDrag = false;
    }

    public void draw(Context context, Canvas canvas) {
    }

    public void onPress(Point point) {
    }

    public void onRelease(Point point) {
    }

    public void onMove(Point point) {
    }
}

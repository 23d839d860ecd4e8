package com.pelnetec.deck;

/**
 * The static fields are shared by all sprites. Each new sprite clears inDrag.
 */
public abstract class GameSprite {

    protected static Item selectedCard = null;
    protected static int phase = 0;
    protected static int timeoutCounter = 0;
    protected static boolean inDrag = false;
    protected static GameSprite activeSprite = null;
    protected boolean visible = false;

    public GameSprite()
    {
        inDrag = false;
    }
}

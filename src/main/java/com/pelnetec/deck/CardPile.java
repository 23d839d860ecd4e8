/*
 * Keeps a pile of Items whose last element is the top card and draws up to its last five cards
 * stepped diagonally from the top-left of its bounds. A press goes through the TouchSprite, whose
 * listener sets dragState to 2 and records dragPoint. onMove lifts the top card into selectedCard
 * with phase 3 once the finger leaves the bounds below or to the left. On release the card goes
 * back on top. It is either sent to the GameClient at once or marked dropPending, and the
 * listener's next move then sends it.
 */
package com.pelnetec.deck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.LruCache;
import android.view.MotionEvent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Pile of cards on the table.
 * It draws the topmost cards of the pile.
 * It also handles touch to detect press, drag and release actions
 */
public class CardPile extends GameSprite {
    /**
     * The last element is the top card: draw, removeTopCard, takeCards and every discard send read
     * or take index size - 1.
     */
    private List<Item> cards = new ArrayList<Item>();
    /**
     * Latest touch point, set by the listener's press and by every onMove; while dragState is 2,
     * draw places the top card cardOffset pixels up and left of it.
     */
    private Point dragPoint;
    /**
     * Only 0 and 2 are assigned: 2 means the top card follows the finger and the next listener
     * move may commit a pending drop.
     */
    private int dragState;
    private TouchSprite touchHandler;
    private SoftReference<Bitmap> cachedBitmap;
    /**
     * Holds at most eight bitmaps, since the default LruCache size counts entries; the key is the
     * card's label, value and subtitle joined.
     */
    private LruCache<String, Bitmap> bitmapCache;
    private TableOverlay controls;
    private int cardOffset;
    private Item initialCard;
    private GameBoard board;
    private Rect bounds;
    /**
     * Set when the listener's release restores a lifted card; while it is set, lifting the top
     * card again sends no discard-taken message.
     */
    private boolean dropPending;
    private int maxVisible;

    /**
     * firstCard becomes the pile's only card, and bounds serve both as the drawing origin and as
     * the TouchSprite's hit area.
     */
    public CardPile(Rect bounds, Item firstCard, final TableOverlay controls, final GameBoard board, Item initialCard) {
        this.initialCard = initialCard;
        this.cardOffset = UiScale.getInstance().toPixels(60);
        this.board = board;
        this.controls = controls;
        this.maxVisible = UiScale.getInstance().toPixels(100);
        cards.add(firstCard);
        this.bitmapCache = new LruCache<>(8);
        this.dragPoint = new Point();
        this.dragState = 0;
        this.touchHandler = new TouchSprite(bounds);
        this.bounds = bounds;
        dropPending = false;
        cachedBitmap = null;

        this.touchHandler.setListener(new TouchSprite.TouchListener() {

            @Override
            public void onPress(int x, int y) {
                dragState = 2;
                dragPoint.x = x;
                dragPoint.y = y;
            }

            @Override
            public void onMove(int x, int y) {
                // The first move after the listener's release commits a pending drop: in a
                // multiplayer game, the card is sent, then the hand if declaring, then turn over;
                // in a single-player game, declaring starts melding instead.
                if (dragState == 2) {
                    // Cleared first so that a pending drop is handled by one move only, not by
                    // every move of the gesture.
                    dragState = 0;
                    if (dropPending) {
                        if(cards.get(cards.size() - 1).checked) {
                            GameClient.getInstance(null).sendChat("Dropped Joker card is no more valid joker");
                            cards.get(cards.size() - 1).checked = false;
                        }
                        if (GameState.getInstance().isMultiplayer()) {
                            if (GameState.getInstance().myTurn) {
                                GameState.getInstance().myTurn = false;
                            }
                            GameClient.getInstance(null).sendDiscard(cards.get(cards.size() - 1));
                            // When declaring, the active sprite is cast to PlayHandView to submit
                            // the hand, so it must be one at this point.
                            if (controls.isDeclaring()) {
                                ((PlayHandView)GameSprite.activeSprite).submitHand();
                                GameState.getInstance().finished = true;
                            }
                            GameClient.getInstance(null).sendTurnOver();
                            dropPending = false;
                            controls.setDeclaring(false);
                        } else {
                            if (controls.isDeclaring()) {
                                board.startMelding();
                                controls.setDeclaring(false);
                            }
                        }
                    }
                }
            }

            @Override
            public void onRelease(int x, int y) {
                // Phase 3 means onMove lifted the top card, and it goes back on top. Setting
                // dragState to 2 with dropPending leaves the send to the listener's next move.
                if (phase == 3) {
                    cards.add(selectedCard);
                    inDrag = false;
                    cardDrawn = false;
                    dropPending = true;
                    selectedCard = null;
                    dragState = 2;
                    phase = 0;
                    timeoutCounter = 0;
                }
            }
        });
    }

    public void sendCards() {
        GameClient.getInstance(null).sendDiscardPile(cards);
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        Point spawnPoint = new Point(bounds.left, bounds.top);
        int index = 0;
        // Only the last five cards are drawn: with eight cards, index starts at 3 and cards 3 to 7
        // are drawn.
        if (cards.size() > 5) {
            index = cards.size() - 5;
        }
        int offset = UiScale.getInstance().toPixels(10);
        // offsetIter starts one step in and grows only for cards drawn on the pile, so the k-th of
        // them sits k steps right and down of the top-left.
        int offsetIter = offset;
        for (int i = index; i < cards.size(); i++) {
            Item item = cards.get(i);
            String cardId = item.label + item.value + item.subtitle;
            SoftReference<Bitmap> bitmapHolder = new SoftReference<>(bitmapCache.get(cardId));
            if (bitmapHolder.get() == null) {
                int bitmapId = context.getResources().getIdentifier(cardId,
                        "drawable", context.getPackageName());
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                        bitmapId);
                bitmap = UiScale.getInstance().scaleBitmap(bitmap, UiScale.getInstance().toPixels(80), 0);
                bitmapCache.put(cardId, bitmap);
                bitmapHolder = new SoftReference<>(bitmapCache.get(cardId));
            }
            // While dragState is 2, the top card is drawn at the finger instead of on the stack,
            // so it takes no step.
            if (dragState == 2 && cards.size() == i + 1) {
                spawnPoint.x = dragPoint.x - cardOffset;
                spawnPoint.y = dragPoint.y - cardOffset;
                canvas.drawBitmap(bitmapHolder.get(), spawnPoint.x, spawnPoint.y, null);
            } else {
                canvas.drawBitmap(bitmapHolder.get(), spawnPoint.x + offsetIter, spawnPoint.y + offsetIter, null);
                offsetIter += offset;
            }
        }
    }

    @Override
    public void onPress(Point point) {
        if (!inDrag) {
            touchHandler.dispatch(point.x, point.y, MotionEvent.ACTION_DOWN);
        }
    }

    @Override
    public void onRelease(Point point) {
        // Dispatched first: if the listener's release has already restored the card, phase is 0
        // and the block below is skipped.
        touchHandler.dispatch(point.x, point.y, MotionEvent.ACTION_UP);
        // Skipped when the listener's release already restored the card; otherwise the card goes
        // back on top and, in a multiplayer game, is sent with turn over at once.
        if (phase == 3) {
            cards.add(selectedCard);
            inDrag = false;
            cardDrawn = false;
            selectedCard = null;
            phase = 0;
            // Unlike the listener's release, this sets dragState to 0, so no later move commits
            // this card; in a single-player game nothing is sent.
            dragState = 0;
            if (GameState.getInstance().isMultiplayer()){
                GameState.getInstance().myTurn = false;
                GameClient.getInstance(null).sendDiscard(cards.get(cards.size() - 1));
                GameClient.getInstance(null).sendTurnOver();
                dropPending = false;
            }
        }
    }

    public void replaceCards(Item replacedCard) {
        cards.clear();
        cards.add(replacedCard);
    }

    public void setCards(ArrayList<Item> set) {
        cards.clear();
        for (Item card : set) {
            cards.add(card);
        }
    }

    public void addCard(Item added) {
        if(added.checked) {
            added.checked = false;
        }
        cards.add(added);
    }

    public void removeTopCard() {
        cards.remove(cards.size() - 1);
    }

    /**
     * Returns every card except the top one, which stays as the pile's only card: from A, B, C it
     * returns A, B and keeps C. An empty pile throws at the get.
     */
    public ArrayList<Item> takeCards() {
        ArrayList<Item> set = new ArrayList<>();
        set.addAll(cards);

        cards.clear();
        cards.add(set.get(set.size() - 1));
        set.remove(set.size() - 1);

        return set;
    }


    @Override
    public void onMove(Point point) {
        dragPoint.x = point.x;
        dragPoint.y = point.y;

        // top card dragged off the pile
        if (dragState == 2 && (point.y > bounds.bottom || point.x < bounds.left)) {
            // Lifting needs a non-empty pile; in a multiplayer game with no drop pending, lifting
            // the card also tells the other side.
            phase = 3;
            timeoutCounter = 3;
            dragState = 0;
            selectedCard = cards.get(cards.size() - 1);
            cards.remove(cards.size() - 1);
            inDrag = true;
            if (GameState.getInstance().isMultiplayer() && !dropPending) {
                GameClient.getInstance(null).sendDiscardTaken();
            }
        }

        // Dispatched after the lift check: a lift sets dragState to 0, so the listener's move
        // cannot commit a drop in the same event.
        touchHandler.dispatch(point.x, point.y, MotionEvent.ACTION_MOVE);
    }
}

/*
 * Keeps the draw pile as a list whose last element is the top card and whose first element is the
 * bottom card, and draws it as up to ten stacked covers. The player can drag the top cover off the
 * pile. The constructor builds the decks in order, and reset rebuilds and shuffles them. Touch
 * events go through a TouchSprite covering the deck rect, whose listener tracks dragState and the
 * drag offset; onTouchMove turns a drag past the right or bottom edge into a draw that sets the
 * shared game fields. Other methods deal from the bottom, take from the top, refill from the
 * discards and send the pile through GameClient.
 */
package com.pelnetec.deck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class DrawDeck extends GameSprite
{
    /**
     * Number of full decks that buildDeck adds, and also a factor in the shuffle swap count; with
     * 2 the pile starts at 2 * 54 = 108 cards.
     */
    protected int deckCount = 2;
    private List<Item> cards = new ArrayList<Item>();
    protected List<Item> discardPile = new ArrayList<Item>();
    
    private List<String> suits = Collections.unmodifiableList(Arrays.asList("h", "s", "d", "c"));
    private List<String> ranks = Collections.unmodifiableList(Arrays.asList("a", "2", "3", "4", "5", "6", "7", "8", "9", "10", "j", "q", "k"));
    
    private Rect bounds;
    /**
     * 0 when idle and 2 while the top card is being dragged; drawDeck and onTouchMove both test
     * for 2.
     */
    private int dragState;
    /**
     * Finger movement since the press, added to the top cover's position in drawDeck.
     */
    private Point dragOffset;
    private Point dragStart;
    private Point drawPosition = new Point();
    
    private int stackSpacing;
    
    private TouchSprite touchArea;
    
    /**
     * Decoded and scaled to 100 dp tall on the first drawDeck call, then reused for every cover.
     */
    Bitmap coverBitmap = null;
    
    public DrawDeck(Rect drawRect)
    {
        buildDeck();
        
        dragState = 0;
        
        touchArea = new TouchSprite(drawRect);
        bounds = drawRect;
        dragOffset = new Point();
        dragStart = new Point();
        
        stackSpacing = UiScale.getInstance().toPixels(2);
        
        touchArea.setListener(
                new TouchSprite.TouchListener()
                {                   
                    @Override
                    public void onPress(int x, int y)
                    {
                        // 2 marks the top card as being dragged
                        dragState = 2;
                        dragStart.x = x;
                        dragStart.y = y;
                        dragOffset.x = 0;
                        dragOffset.y = 0;
                    }
                    
                    @Override
                    public void onMove(int x, int y)
                    {
                        // Called only while the touch is inside the deck rect, because
                        // TouchSprite.dispatch filters by bounds, so once the finger leaves the
                        // offset stays at its last in-bounds value.
                        dragOffset.x = x - dragStart.x;
                        dragOffset.y = y - dragStart.y;
                    }
                    
                    @Override
                    public void onRelease(int x, int y)
                    {
                        // A release ends the drag, but it reaches this point only when the finger
                        // is lifted inside the deck rect.
                        if (dragState == 2)
                        {
                            dragState = 0;
                        }
                    }
                }
        );
    }
    
    public void notifyCardsChanged()
    {
    	GameClient.getInstance(null).sendDrawDeck(cards);
    }
    
    public void drawDeck(Context context, Canvas canvas)
    {
        // At most ten covers are drawn however big the pile is, e.g. 3 covers for 3 cards and 10
        // covers for 108.
        int cardCount = cards.size() > 10 ? 10 : cards.size();
        
        if (coverBitmap == null)
        {
            coverBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cover);
            coverBitmap = UiScale.getInstance().scaleBitmap(coverBitmap, 0, UiScale.getInstance().toPixels(100));
        }
        
        drawPosition.x = bounds.left;
        drawPosition.y = bounds.top;
        
        for (int i = 0; i < cardCount; i++)
        {
            // Only the last, topmost cover follows the drag, from its place in the stack. Each
            // cover steps 2 dp up and left per card, e.g. 12 px for i = 3 at density 2.
            if (dragState == 2 && cardCount - i == 1)
            {
                drawPosition.x += dragOffset.x;
                drawPosition.y += dragOffset.y;
                
                canvas.drawBitmap(coverBitmap, drawPosition.x - stackSpacing * i, drawPosition.y - stackSpacing * i, null);
            }
            else
            {
                canvas.drawBitmap(coverBitmap, drawPosition.x - stackSpacing * i, drawPosition.y - stackSpacing * i, null);
            }
        }
    }
    
    public void onTouchDown(Point touchPoint)
    {
	    // No new drag can start once cardDrawn is set.
	    if (!cardDrawn)
		{
	        touchArea.dispatch(touchPoint.x, touchPoint.y, MotionEvent.ACTION_DOWN);
		}
    }
    
    public void markPlayable(Item drawCard)
    {
    	// Every card is rewritten, so earlier marks are cleared: checked ends true only for a
    	// value equal to drawCard's value or equal to "z".
    	for (Item card: cards)
    	{
    		if (!card.value.equals(drawCard.value) && !card.value.equals("z"))
    		{
    			card.checked = false;
    		}
    		else
    		{
    			card.checked = true;
    		}
    	}
    }
    
    public void setCards(ArrayList<Item> newCards)
    {
    	// The elements are copied into the existing list, so later changes to newCards do not
    	// affect the pile.
    	cards.clear();
    	for (Item card: newCards)
	    {
	    	cards.add(card);
	    }
    }
    
    public void removeTopCard()
    {
        cards.remove(cards.size() - 1);
    }
    
    public void refillFrom(ArrayList<Item> discards)
    {
    	// The bottom card at index 0 is appended to the caller's discards list and becomes the new
    	// top, and the rest of the old pile is dropped. cards must not be empty. E.g. 1 card left
    	// plus 5 discards gives a 6-card pile with that card on top.
    	Item discardCard = cards.get(0);
    	discards.add(discardCard);
    	
    	cards.clear();
    	for (Item eachCard: discards)
    	{
    		// Marks set by markPlayable are cleared on every card that returns to the pile.
    		eachCard.checked = false;
    		cards.add(eachCard);
    	}
    }
    
    public void onTouchMove(Point touchPoint)
    {
        touchArea.dispatch(touchPoint.x, touchPoint.y, MotionEvent.ACTION_MOVE);
        
        // dragging the top card past the deck's right or bottom edge draws it
        if (!cardDrawn && dragState == 2 && (touchPoint.y > bounds.bottom || touchPoint.x > bounds.right))
        {
        	// Phase 3 and cardDrawn block a second draw, and the top card leaves the pile as
        	// selectedCard. In a multiplayer game, the other side is told.
        	phase = 3;
        	timeoutCounter = 1;
        	dragState = 0;
        	// Reading the card before removing it keeps the top card as selectedCard; the pile
        	// must hold at least one card.
        	selectedCard = cards.get(cards.size() - 1);
        	
        	cards.remove(cards.size() - 1);
        	
        	cardDrawn = true;
        	
        	if (GameState.getInstance().isMultiplayer())
    		{
        		GameClient.getInstance(null).sendDeckCardTaken();
    		}
        }
    }
    
    public void shuffle()
    {
        Random rand = new Random();
        
        // E.g. 2 decks and 108 cards give 2 * 108 * 2 = 432 random swaps.
        int run = deckCount * cards.size() * 2;
        
        for (int i = 0; i < run; ++i)
        {
            int indexA = rand.nextInt(cards.size());
            
            // indexA is never 0, so the bottom card moves only when it is picked as indexB; the
            // pile must hold at least two cards for index 1 to exist.
            if (indexA == 0)
            {
                ++indexA;
            }
            
            int indexB = rand.nextInt(cards.size());
            Item temp = cards.get(indexA);
            cards.set(indexA, cards.get(indexB));
            cards.set(indexB, temp);
        }
    }
    
    public void onTouchRelease(Point touchPoint)
    {
        touchArea.dispatch(touchPoint.x, touchPoint.y, MotionEvent.ACTION_UP);
    }
    
    public Item takeTopCard()
    {
    	// The top card is the last element; on an empty pile, get throws
    	// IndexOutOfBoundsException.
    	Item drawCard = cards.get(cards.size() - 1);
    	cards.remove(cards.size() - 1);
    	
    	return drawCard;
    }
    
    public void buildDeck()
    {
        for (int i = 0; i < deckCount; i++)
        {
            for (String suit: suits)
            {
                for (String rank: ranks)
                {
                	// Suits "s" and "c" get color "b", and the other two suits get "r".
                	String color = "r";
                    if (suit.equals("s") || suit.equals("c"))
                    {
                    	color = "b";
                    }
                    
                    Item card = new Item(color, suit, rank);
                    
                    cards.add(card);
                }
            }
            
            //Joker
            Item card = new Item("r", "1", "z");
            
            cards.add(card);
            
            card = new Item("b", "1", "z");
            
            cards.add(card);
        }
    }
    
    public List<Item> dealHand()
    {
        List<Item> result = new ArrayList<Item>();
        
        // Deals 13 cards from the bottom (index 0), not the top; a pile with fewer than 13 cards
        // throws.
        for (int i = 0; i < 13; ++i)
        {
            result.add(cards.get(0));
            cards.remove(0);
        }
        
        return result;
    }
    
    public void reset()
    {
        // Clearing first keeps buildDeck from appending to the old cards.
        cards.clear();
        buildDeck();
        shuffle();
        dragState = 0;
    }
    
    public int cardCount()
    {
        return cards.size();
    }
}

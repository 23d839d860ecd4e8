/*
 * Lays out the player's hand in the given rect and lets the player raise cards by tapping, reorder
 * them by dragging and submit raised groups as melds; the hand is scored when the done button is
 * pressed. hand and cardStates are parallel lists that every swap must change together, with slot
 * state 0 for resting, 2 for raised and 3 for melded. A release regroups the raised cards to the
 * left and runs tryMeld, which shows the submit button when those cards form a meld. Submitting
 * marks them melded and commits the pending meld flags, which computeScore later reads. Card faces
 * are decoded by drawable name on first use and kept in two LruCaches.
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

public class HandView extends GameSprite
{
    private List<Item> hand;
    private TouchSprite touchArea;
    /**
     * Hand index under the last press; onMove updates it as the dragged card changes places.
     */
    private int selectedIndex;
    /**
     * Horizontal step between cards, also used as the divisor that maps a touch x to a hand index.
     */
    private int cardSpacing;
    private Point offset;
    private Point cardSize;
    private boolean isActive;
    /**
     * True while the raised cards form a meld that has not been submitted; it controls whether the
     * submit button is visible and drawn.
     */
    protected boolean meldReady;
    private TouchSprite submitButton;
    /**
     * Passed to findBestMeld, and cards that share its value get the highlight marker in drawHand.
     */
    private Item wildCard;
    
    private TouchSprite doneButton;
    private boolean finished;
    
    /**
     * Set only when a preset list is given; drawExtraCards needs it, and drawAll calls that method
     * only in a multiplayer game.
     */
    private List<Item> extraCards;
    
    /**
     * presetCache holds the 80 dp preset faces and handCache holds the hand faces, both keyed by
     * drawable name.
     */
    private LruCache<String, Bitmap> presetCache;
    private LruCache<String, Bitmap> handCache;
    
    private DeckMain activity;
    
    /**
     * Bits 0x1 and 0x2 record the types of submitted melds returned by findBestMeld. Melded cards
     * leave the score only once both bits are set. tryMeld works out pendingFlags for the raised
     * cards, and submitting them makes it meldFlags.
     */
    private int meldFlags = 0;
    private int pendingFlags = 0;
    private Bitmap highlightBitmap;
    private Bitmap markerBitmap;
    
    /**
     * How far melded cards are raised in drawHand, five times the 20 dp used for raised cards.
     */
    private int stackOffset = UiScale.getInstance().toPixels(100);
    
    private Rect bounds;
    
    private List<CardSlot> cardStates;
    
    
    public HandView(Rect gameRect, List<Item> preset, List<Item> cardList, Context app, Item highlight)
    {
        // The context must be a DeckMain, because the done button calls its endRound; any other
        // Context throws ClassCastException here.
        activity = (DeckMain)app;
        wildCard = highlight;
        meldReady = false;
        isActive = false;
        finished = false;
        
        // A copy of the list, so reordering the hand does not change the caller's list.
        hand = new ArrayList<Item>(cardList);
        if (preset != null)
        {
            extraCards = new ArrayList<Item>(preset);
        }
        
        // One slot per card, each starting at state 0.
        cardStates = new ArrayList<HandView.CardSlot>(hand.size());
        for (int i = 0; i < hand.size(); ++i)
        {
            cardStates.add(new CardSlot());
        }
        
        highlightBitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.nj);
        highlightBitmap = UiScale.getInstance().scaleBitmap(highlightBitmap, UiScale.getInstance().toPixels(10), 0);
        
        cardSize = new Point(167, 243);
        
        // The default LruCache size counts entries, so each cache keeps up to 13 bitmaps, the size
        // of one dealt hand.
        presetCache = new LruCache<String, Bitmap>(13);
        handCache = new LruCache<String, Bitmap>(13);
        
        touchArea = new TouchSprite(gameRect);
        bounds = gameRect;
        offset = new Point();
        
        // E.g. a rect 1300 px wide gives 1300 / 13 - 6 = 94 px per card, so 13 cards start within
        // the first 1222 px.
        cardSpacing = bounds.right - bounds.left;
        cardSpacing /= 13; 
        cardSpacing -= 6;
        
        touchArea.setListener(
                new TouchSprite.TouchListener()
                {                   
                    @Override
                    public void onPress(int x, int y)
                    {
                        // x minus 10 is divided by the spacing and clamped to the last card, e.g.
                        // x = 200 with 94 px spacing gives 190 / 94 = 2. The press toggles a slot
                        // between 0 and 2, and a melded card at 3 ignores taps.
                        selectedIndex = ((x - 10) / cardSpacing < hand.size() ? ((x - 10) / cardSpacing) : hand.size() - 1);
                        if (cardStates.get(selectedIndex).state == 0)
                        {
                            cardStates.get(selectedIndex).state = 2;
                        }
                        else if (cardStates.get(selectedIndex).state == 2)
                        {
                            cardStates.get(selectedIndex).state = 0;
                        }
                    }
                    
                    @Override
                    public void onRelease(int x, int y)
                    {
                        // The raised cards are moved to the left first, then the raised set is
                        // tested as a meld.
                        regroupCards();
                        meldReady = tryMeld();
                        
                        submitButton.setVisible(meldReady);
                    }
                    
                    @Override
                    public void onMove(int x, int y)
                    {
                        // Melded cards stay put. Any other card swaps with an unmelded card under
                        // the finger, and selectedIndex follows it so the drag continues with the
                        // same card.
                        int dropIndex = ((x - 10) / cardSpacing < hand.size() ? ((x - 10) / cardSpacing) : hand.size() - 1);
                        if (cardStates.get(selectedIndex).state != 3 && cardStates.get(dropIndex).state != 3)
                        {
                            Item temp = hand.get(dropIndex);
                            CardSlot tempState = cardStates.get(dropIndex);
                            hand.set(dropIndex, hand.get(selectedIndex));
                            cardStates.set(dropIndex, cardStates.get(selectedIndex));
                            hand.set(selectedIndex, temp);
                            cardStates.set(selectedIndex, tempState);
                            selectedIndex = dropIndex;
                        }
                    }
                }
        );
        
        Bitmap bitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.rd);
        bitmap = UiScale.getInstance().scaleBitmap(bitmap, 0, UiScale.getInstance().toPixels(10));
        
        markerBitmap = bitmap;
        
        bitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.addset);
        bitmap = UiScale.getInstance().scaleBitmap(bitmap, 0, UiScale.getInstance().toPixels(50));
        // Submit sits at the screen's right edge, just above the hand rect.
        submitButton = new TouchSprite(bitmap, new Point(ScreenSize.screenWidth - bitmap.getWidth(), bounds.top - bitmap.getHeight()));
        
        submitButton.setListener(new TouchSprite.TouchListener()
        {
            @Override
            public void onRelease(int x, int y)
            {
                
            }
            
            @Override
            public void onPress(int x, int y)
            {
                // Submit applies only the result of the last tryMeld on release; it makes no new
                // check of the cards.
                for (CardSlot card: cardStates)
                {
                    if (card.state == 2)
                    {
                        card.state = 3;
                    }
                }
                
                meldFlags = pendingFlags;
                meldReady = false;
                submitButton.setVisible(meldReady);
            }

			@Override
			public void onMove(int x, int y) {
				
			}
        });
        
        Bitmap doneBitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.done);
        doneBitmap = UiScale.getInstance().scaleBitmap(doneBitmap, 0, UiScale.getInstance().toPixels(50));
        // Done sits at the bottom-right corner of the screen.
        doneButton = new TouchSprite(doneBitmap, new Point(ScreenSize.screenWidth - doneBitmap.getWidth(), ScreenSize.screenHeight - doneBitmap.getHeight()));
        
        doneButton.setListener(new TouchSprite.TouchListener()
        {
            @Override
            public void onRelease(int x, int y)
            {   
                
            }
            
            @Override
            public void onPress(int x, int y)
            {
                // Scoring runs before finished is set and before endRound, so the score is stored
                // and sent first.
                computeScore();
                
                finished = true;
                
                activity.endRound();
            }
            
            @Override
            public void onMove(int x, int y)
            {
                
            }
        });
    }
    
    /**
     * Moves each raised card into the first resting slot to its left, swapping the resting card
     * out; melded slots are never chosen as targets. E.g. states [2,0,3,2] become [2,2,3,0]: at i
     * = 1 the resting slot is found, and the raised card at 3 swaps into it.
     */
    private void regroupCards()
    {
        int emptyIndex = -1;
        for (int i = 0; i < hand.size(); i++)
        {
            if (emptyIndex == -1 && cardStates.get(i).state == 0)
            {
                emptyIndex = i;
            }
            for (int j = i + 1; j < hand.size(); j++)
            {
                if (emptyIndex != -1 && cardStates.get(j).state == 2)
                {
                    Item temp = hand.get(j);
                    hand.set(j, hand.get(emptyIndex));
                    hand.set(emptyIndex, temp);
                    
                    CardSlot tempState = cardStates.get(j);
                    cardStates.set(j, cardStates.get(emptyIndex));
                    cardStates.set(emptyIndex, tempState);
                    emptyIndex = -1;
                    
                    break;
                }
            }
        }
    }
    
    private void drawExtraCards(Context context, Canvas canvas)
    {
        // Preset cards are drawn 80 dp wide in one row from (10, 10), using the hand's spacing.
        Point start = new Point(10, 10);
        
        Point drawPoint = new Point();
        for (int i = 0; i < extraCards.size(); i++)
        {
        	drawPoint.x = start.x + cardSpacing * i;
            drawPoint.y = start.y;
            
            Item extraItem = extraCards.get(i);
            
            String index = extraItem.label + extraItem.value + extraItem.subtitle;
            
            // The SoftReference only wraps the cache lookup: a null result is a cache miss, and
            // the strong reference stays in the cache.
            SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(presetCache.get(index));
            if (bitmapRef.get() == null)
            {
                int id = context.getResources().getIdentifier(index, "drawable", context.getPackageName());
                Bitmap cardFace = BitmapFactory.decodeResource(context.getResources(), id);
                cardFace = UiScale.getInstance().scaleBitmap(cardFace, UiScale.getInstance().toPixels(80), 0);
                presetCache.put(index, cardFace);
                bitmapRef = new SoftReference<Bitmap>(presetCache.get(index));
            }
            
            canvas.drawBitmap(bitmapRef.get(), drawPoint.x, drawPoint.y, null);
        }
    }
    
    private int computeScore()
    {
        // wrongDeclare needs the game finished and at least one card not melded. An empty or fully
        // melded hand gives false.
        boolean wrongDeclare = GameState.getInstance().finished && hasUnplayedCards();
        
        int roundScore = 0;
        
        for (int i = 0; i < hand.size(); ++i)
        {
        	// A card counts unless it is melded, both meld bits are set and the declaration was not
        	// wrong.
        	if (!(cardStates.get(i).state == 3 && (meldFlags & 0x3) == 0x3 && wrongDeclare == false))
        	{
	            int currentValue = CardSetChecker.rankValue(hand.get(i));
	            // Values above 10 count as 10, e.g. a value of 13 adds 10.
	            if (currentValue > 10)
	            {
	                currentValue = 10;
	            }
	            roundScore += currentValue;
        	}
        }
        
        // A wrong declaration scores a flat 80 and sets the other player's score to 0. Otherwise
        // the summed score is sent.
        if (wrongDeclare)
		{
			GameClient.getInstance(null).sendWrongDeclare();
			
			roundScore = 80;
			GameState.getInstance().setRoundScore(80);
			GameState.getInstance().other.setRoundScore(0);
		}
        else
        {
        	GameClient.getInstance(null).sendScore(roundScore);
            
            GameState.getInstance().setRoundScore(roundScore);
        }
        
        
        return roundScore;
    }
    
    private void drawHand(Context context, Canvas canvas)
    {
        // Cards are laid out left to right from the rect's corner; raised cards go up 20 dp and
        // melded cards go up by stackOffset.
        Point start = new Point(bounds.left, bounds.top);
        
        Point drawPoint = new Point();
        for (int i = 0; i < hand.size(); i++)
        {
            drawPoint.x = start.x + cardSpacing * i;
            int temp = 0;
            if (cardStates.get(i).state == 2)
            {
                temp = UiScale.getInstance().toPixels(20);
            }
            else if (cardStates.get(i).state == 3)
            {
                temp = stackOffset;
            }
            drawPoint.y = start.y - temp;
            
            Item handItem = hand.get(i);
            
            String index = handItem.label + handItem.value + handItem.subtitle;
            
            SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(handCache.get(index));
            if (bitmapRef.get() == null)
            {
                int id = context.getResources().getIdentifier(index, "drawable", context.getPackageName());
                Bitmap cardFace = BitmapFactory.decodeResource(context.getResources(), id);
                // Hand faces are scaled to the rect's height with the width kept in proportion,
                // unlike the preset faces, which are 80 dp wide.
                cardFace = UiScale.getInstance().scaleBitmap(cardFace, 0, bounds.bottom - bounds.top);
                handCache.put(index, cardFace);
                bitmapRef = new SoftReference<Bitmap>(handCache.get(index));
            }
            
            canvas.drawBitmap(bitmapRef.get(), drawPoint.x, drawPoint.y, null);
            if (cardStates.get(i).state == 3)
            {
                // Melded cards get the marker 5 px left of the card's edge.
                canvas.drawBitmap(markerBitmap, drawPoint.x - 5, drawPoint.y, null);
            }
            
            if (wildCard.value.equals(handItem.value) && !handItem.checked)
            {
                // Drawn after the marker, so on a melded wild-value card the highlight lands on
                // top of it.
                canvas.drawBitmap(highlightBitmap, drawPoint.x - 5, drawPoint.y, null);
            }
        }
    }
    
    /**
     * Returns true at the first slot that is not melded, and false when every slot is melded or
     * the hand is empty.
     */
    private boolean hasUnplayedCards()
    {
        boolean ret = true;
        
        for (CardSlot card: cardStates)
        {
            if (card.state != 3)
            {
                return ret;
            }
        }
        
        return false;
    }
    
    public void drawAll(Context context, Canvas canvas)
    {
        // Preset cards are drawn only in a multiplayer game.
        if (GameState.getInstance().isMultiplayer())
        {
            drawExtraCards(context, canvas);
        }
        
        drawHand(context, canvas);
        
        if (meldReady)
        {
            submitButton.draw(canvas);
        }
        if (!finished)
        {
        	doneButton.draw(canvas);
        }
    }
    
    public void handleTouch(Point touchPoint)
    {
        // The same down event goes to all three sprites; each one acts only if it is visible and
        // hit, so a hidden submit button ignores it.
        touchArea.dispatch(touchPoint.x, touchPoint.y, MotionEvent.ACTION_DOWN);
        submitButton.dispatch(touchPoint.x, touchPoint.y, MotionEvent.ACTION_DOWN);
        doneButton.dispatch(touchPoint.x, touchPoint.y, MotionEvent.ACTION_DOWN);
    }
    
    public boolean tryMeld()
    {
        boolean result = false;
        pendingFlags = meldFlags;

        List<Item> selectedCards = new ArrayList<Item>();
        for (int i = 0; i < hand.size(); ++i)
        {
            if (cardStates.get(i).state == 2)
            {
                selectedCards.add(hand.get(i));
            }
        }

        // Only 3 or 4 raised cards are tested; any other count returns false and leaves
        // pendingFlags equal to meldFlags.
        if (selectedCards.size() >= 3 && selectedCards.size() <= 4)
        {
            int selectionRet = CardSetChecker.findBestMeld(selectedCards, 0, selectedCards.size(), wildCard);

            // A result of 0 means no meld. A result of 3 counts as a meld but leaves the flags
            // unchanged.
            if (selectionRet != 0)
            {
                // a meld type seen a second time is recorded in the next higher bit
                if (selectionRet != 3)
                {
                    // E.g. meldFlags 1 with result 1 gives pendingFlags 3, and meldFlags 0 with
                    // result 2 gives 2. Once meldFlags is 3, the result's own bit is set again,
                    // and it is already there.
                    if ((meldFlags & selectionRet) != selectionRet || meldFlags == 3)
                    {
                        pendingFlags |= selectionRet;
                    }
                    else
                    {
                        pendingFlags |= selectionRet << 1;
                    }
                } 
                result = true;
            }
        }

        return result;
    }
    
    /**
     * Slots are objects, so swapping them in cardStates moves each state along with its card; the
     * states used are 0, 2 and 3.
     */
    public class CardSlot
    {
        public int state = 0;
    }
    
    public void onTouchMove(Point touchPoint)
    {
        // Moves reach the listener only inside the hand rect.
        touchArea.dispatch(touchPoint.x, touchPoint.y, MotionEvent.ACTION_MOVE);
    }
    
    public void onTouchRelease(Point touchPoint)
    {
        // Releases, and with them regrouping and tryMeld, also happen only inside the hand rect.
        touchArea.dispatch(touchPoint.x, touchPoint.y, MotionEvent.ACTION_UP);
    }
}

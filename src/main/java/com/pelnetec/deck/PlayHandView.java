package com.pelnetec.deck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.LruCache;
import android.view.MotionEvent;

import com.pelnetec.deck.TouchSprite.TouchListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The hand in play: cards are reordered by dragging, and with a drawn card held, one is dragged
 * up out of it.
 */
public class PlayHandView extends GameSprite {

	/** The touch handler. */
	private TouchSprite touchHandler;

	/** The bounds. */
	private Rect bounds;

	/** The local cards. */
	private List<Item> hand;

	/** The drag point. */
	private Point dragPoint;

	/** The selected. */
	private int selectedIndex;

	/** The item width. */
	private int cardSpacing;

	/** The drag state. */
	private int dragState;

	/** The Constant NONE. */
	protected static final int NONE = 0;

	/** The Constant DRAG. */
	protected static final int DRAG = 2;

	/** The Constant MAX_CARDS. */
	private static final int MAX_CARDS = 13;

	/** The bitmap cache. */
	private LruCache<String, Bitmap> bitmapCache;

	/** The lift offset. */
	private int liftOffset;

	/** The selection marker. */
	private Bitmap selectionMarker;

	/** The drag enabled. */
	private boolean dragEnabled;

	/** The wild card. */
	private Item wildCard;

	/**
	 * Instantiates a new play hand view.
	 *
	 * @param b       the b
	 * @param context the context
	 * @param wc      the wc
	 */
	public PlayHandView(Rect b, Context context, Item wc) {
		wildCard = wc;
		dragEnabled = true;
		liftOffset = UiScale.getInstance().toPixels(50);
		hand = new ArrayList<Item>();
		// The cache holds MAX_CARDS + 1 entries, because a hand holds 14 cards while a drawn card
		// is still in it.
		bitmapCache = new LruCache<String, Bitmap>(MAX_CARDS + 1);
		selectedIndex = -1;
		dragState = NONE;
		touchHandler = new TouchSprite(b);
		this.bounds = b;
		dragPoint = new Point();

		// This is width/13 plus 1, not width/14. For a width of 1300, it is 101, then toPixels(3)
		// is subtracted.
		cardSpacing = (bounds.right - bounds.left) / (MAX_CARDS) + 1;
		cardSpacing = cardSpacing - UiScale.getInstance().toPixels(3);
		selectionMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.nj);
		selectionMarker = UiScale.getInstance().scaleBitmap(selectionMarker, UiScale.getInstance().toPixels(10), 0);

		touchHandler.setListener(new TouchListener() {

			@Override
			public void onPress(int x, int y) {
				// DRAG is set on every press, so the check below always passes.
				dragState = DRAG;
				if (dragState == DRAG) {
					dragPoint.x = x;
					dragPoint.y = y;
					if (x > bounds.left && x < bounds.right && y > bounds.top && y < bounds.bottom) {
						// Card index = (x-10)/cardSpacing, clamped to the last card. With spacing
						// 100, x=260 gives 2. It is updated only for presses strictly inside the
						// bounds.
						selectedIndex = ((x - 10) / cardSpacing) < hand.size() ? ((x - 10) / cardSpacing)
								: hand.size() - 1;
					}
				}
				if (!dragEnabled) {
					dragEnabled = true;
				}
			}

			@Override
			public void onMove(int x, int y) {
				// Any move cancels the drag and clears the selection.
				if (dragState != NONE) {
					dragState = NONE;
					selectedIndex = -1;
				}
			}

			@Override
			public void onRelease(int x, int y) {
				if (phase == 3 && hand.size() <= MAX_CARDS) {
					phase = NONE;
					dragState = DRAG;
					insertCard(x, y, selectedCard);
				}
				// reorder local cards
				if (hand.size() >= MAX_CARDS) {
					if (dragState == DRAG) {
						// these are selected indices
						int first = ((x - 10) / cardSpacing) < hand.size() ? ((x - 10) / cardSpacing) : hand.size() - 1;
						Item temp = hand.get(first);
						selectedIndex = selectedIndex != -1 ? selectedIndex : 0;
						hand.set(first, hand.get(selectedIndex));
						// swap between first and second
						hand.set(selectedIndex, temp);
						selectedIndex = first;
					}
					// jokerShown is set once a valid run is found and is never cleared here.
					if (!GameState.getInstance().jokerShown) {
						if (!GameState.getInstance().jokerShown && hasValidRun()) {
							GameState.getInstance().jokerShown = true;
						}
					}
				}
			}
		});
		GameSprite.activeSprite = this;
	}

	/**
	 * Insert card.
	 *
	 * @param x     the x
	 * @param y     the y
	 * @param value the value
	 */
	private void insertCard(int x, int y, Item value) {

		// The card is appended, then swapped backwards into the position under x. In a hand of 3
		// with position 1, the card goes to index 3 and moves 3→2→1.
		int selected = ((x - 10) / cardSpacing) < hand.size() ? ((x - 10) / cardSpacing) : hand.size() - 1;
		hand.add(value);
		for (int i = hand.size() - 1; i > selected && hand.size() > 1; i--) {
			Item temp = hand.get(i);
			hand.set(i, hand.get(i - 1));
			hand.set(i - 1, temp);
		}
		selectedIndex = selected;
	}

	/**
	 * Draw hand.
	 *
	 * @param context the context
	 * @param c       the c
	 */
	public void drawHand(Context context, Canvas c) {
		Point upperLeft = new Point(bounds.left, bounds.top);
		Item k;
		String picName;
		int drawableId;
		int offset;
		Point minp = new Point();
		for (int i = 0; i < hand.size(); i++) {
			k = hand.get(i);
			picName = k.label + k.value + k.subtitle;
			// Only the selected card, while dragging, is drawn liftOffset pixels higher.
			offset = (dragState == DRAG && selectedIndex == i) ? liftOffset : 0;
			minp.x = upperLeft.x + cardSpacing * i;
			minp.y = upperLeft.y - offset;
			SoftReference<Bitmap> b;
			// On a cache miss, the bitmap named label+value+subtitle is decoded, scaled to the
			// bounds height and stored before drawing.
			b = new SoftReference<Bitmap>(bitmapCache.get(picName));
			if (b.get() == null) {
				drawableId = context.getResources().getIdentifier(picName, "drawable", context.getPackageName());
				Bitmap temp;
				temp = BitmapFactory.decodeResource(context.getResources(), drawableId);
				temp = UiScale.getInstance().scaleBitmap(temp, 0, bounds.bottom - bounds.top);
				bitmapCache.put(picName, temp);
				b = new SoftReference<Bitmap>(bitmapCache.get(picName));
			}
			c.drawBitmap(b.get(), minp.x, minp.y, null);
			if (wildCard.value.equals(k.value) && (!k.checked))
				c.drawBitmap(selectionMarker, minp.x - 5, minp.y, null);
		}
	}

	/**
	 * On down.
	 *
	 * @param p the p
	 */
	public void onDown(Point p) {
		if (hand.size() >= MAX_CARDS) {
			touchHandler.dispatch(p.x, p.y, MotionEvent.ACTION_DOWN);
		}
	}

	/**
	 * Mark playable.
	 *
	 * @param wc the wc
	 */
	public void markPlayable(Item wc) {
		wildCard = wc;
		for (Item k : hand) {
			// Cards with the wild value, or the value "z", are marked checked. All others are
			// cleared.
			if (k.value.equals(wc.value) || k.value.equals("z")) {
				k.checked = true;
			} else {
				k.checked = false;
			}
		}
	}

	/**
	 * Sets the cards.
	 *
	 * @param cards the new cards
	 */
	public void setCards(List<Item> cards) {

		hand.clear();
		for (Item k : cards) {
			hand.add(k);
		}
	}

	/**
	 * Checks for valid run.
	 *
	 * @return true, if successful
	 */
	public boolean hasValidRun() {
		boolean ret = false;
		// Each window of three neighbouring cards, the last three included, is checked as a list
		// of its own. A hand of fewer than three cards checks nothing.
		for (int i = 0; i <= hand.size() - 3; i++) {
			int k = CardSetChecker.findBestMeld(hand.subList(i, i + 3), 0, 3, wildCard);
			if (1 == k) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Gets the hand.
	 *
	 * @return the hand
	 */
	public final List<Item> getHand() {
		// This returns the live list, not a copy. Callers that change it change the hand.
		return hand;
	}

	/**
	 * On up.
	 *
	 * @param p the p
	 */
	public void onUp(Point p) {
		touchHandler.dispatch(p.x, p.y, MotionEvent.ACTION_UP);
		// A card lifted out by onDragOut is appended to the end of the hand on release.
		if (phase == 3) {
			hand.add(selectedCard);
			selectedCard = null;
			phase = NONE;
			dragState = NONE;
		}
	}

	/**
	 * Submit hand.
	 */
	public void submitHand() {
		GameState.getInstance().pending = true;
		GameClient.getInstance(null).sendFinalMelds(hand);
	}

	/**
	 * On drag out.
	 *
	 * @param point the point
	 */
	public void onDragOut(Point point) {
		// A card is pulled out only while dragging above the top edge with more than 13 cards. It
		// is moved from the hand into selectedCard.
		if (dragState == DRAG && point.y < bounds.top && hand.size() > MAX_CARDS) {
			timeoutCounter = 2;
			phase = 3;
			dragState = NONE;
			selectedCard = hand.get(selectedIndex);
			hand.remove(selectedIndex);
		} else {
			touchHandler.dispatch(point.x, point.y, MotionEvent.ACTION_MOVE);
		}
	}
}

/*
 * Holds one Item and two sprites that share the same top-left corner: a face image named from the
 * card's fields and a cover image, both scaled to 80 dp wide. drawCard chooses between them on
 * every call from GameState.jokerShown. setCard only flags the face for reloading, and drawCard
 * does the reload before the next face-up draw, while updateCard decodes and swaps the face image
 * at once.
 */
package com.pelnetec.deck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.lang.ref.SoftReference;

/**
 * Shows one card either face up or as a cover, chosen on each draw by GameState.jokerShown.
 */
public class CardView extends GameSprite
{
	private TouchSprite faceSprite;
	private TouchSprite coverSprite;
	
	private SoftReference<Bitmap> faceRef;
	private SoftReference<Bitmap> coverRef;
	
	private Item card;
	private Context context;
	
	/**
	 * Set by setCard so that drawCard loads the new face lazily; it starts false because the
	 * constructor has already loaded the face for the first card.
	 */
	private boolean needsRedraw;
	
	public CardView(Rect cardPosition, Context context, Item card)
	{		
		this.context = context;
		
		this.card = card;
		this.needsRedraw = false;
		
		//load bitmap card face
		int id = context.getResources().getIdentifier(card.label + card.value + card.subtitle, "drawable", context.getPackageName());
		// The resource id found from label, value and subtitle is decoded here, then scaled to 80
		// dp wide; passing 0 as the height keeps the image's proportions.
		Bitmap temp = BitmapFactory.decodeResource(context.getResources(), id);
		temp = UiScale.getInstance().scaleBitmap(temp, UiScale.getInstance().toPixels(80), 0);
    	
		// The sprite below is built from faceRef.get() while temp still holds a strong reference,
		// so the referent is still there at that point.
		faceRef = new SoftReference<Bitmap>(temp);
		
		//create sprite from face bitmap
		faceSprite = new TouchSprite(faceRef.get(), new Point(cardPosition.left, cardPosition.top));
		
		
		//load the cover bitmap, scaled like the face
		id = context.getResources().getIdentifier("cover", "drawable", context.getPackageName());
		temp = BitmapFactory.decodeResource(context.getResources(), id);
		temp = UiScale.getInstance().scaleBitmap(temp, UiScale.getInstance().toPixels(80), 0);
    	
		coverRef = new SoftReference<Bitmap>(temp);
		
		//create cover sprite
		coverSprite = new TouchSprite(coverRef.get(), new Point(cardPosition.left, cardPosition.top));
	}
	
	private void loadFace(Item card, Context context)
	{
		int id = context.getResources().getIdentifier(card.label + card.value + card.subtitle, "drawable", context.getPackageName());
		Bitmap temp = BitmapFactory.decodeResource(context.getResources(), id);
		temp = UiScale.getInstance().scaleBitmap(temp, UiScale.getInstance().toPixels(80), 0);
    	
		faceRef = new SoftReference<Bitmap>(temp);
		// The sprite keeps the bounds from the constructor, so a new face is drawn at the same
		// corner whatever its size.
		faceSprite.setImage(faceRef.get());
	}
	
	public void submitCard()
	{
		// Sends the card this view currently holds as the joker reference card.
		GameClient.getInstance(null).sendJokerCard(card);
	}
	
	public void drawCard(Context context, Canvas canvas)
	{
		if (GameState.getInstance().jokerShown)
		{
			// The reload happens only on face-up draws, so a card changed while covered is loaded
			// when it is next shown.
			if (needsRedraw)
			{
				this.loadFace(card, context);
			}
			
			faceSprite.draw(canvas);
		}
		else
		{
			coverSprite.draw(canvas);
		}
	}
	
	public void setCard(Item card)
	{
		this.card = card;
		needsRedraw = true;
	}
	
	public Item getCard()
	{
		return card;
	}
	
	public void updateCard(Item newCard)
	{
		card = newCard;
		
		int id = context.getResources().getIdentifier(card.label + card.value + card.subtitle, "drawable", context.getPackageName());
		Bitmap temp = BitmapFactory.decodeResource(context.getResources(), id);
		temp = UiScale.getInstance().scaleBitmap(temp, UiScale.getInstance().toPixels(80), 0);
		
		// Unlike setCard, this shows the new face on the very next draw without going through
		// needsRedraw.
		faceSprite.setImage(temp);
	}
}

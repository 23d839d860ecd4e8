/*
 * Draws the card being dragged, offset up and left from the latest touch point. It draws only
 * while the selectedCard and phase statics shared by every GameSprite show a selected card in
 * phase 3. The image is found by a resource name built from the card's fields, decoded and scaled
 * once, and kept in a two-entry cache. GameBoard moves the sprite with setPosition and dragTo, and
 * reset clears the shared selection.
 */
package com.pelnetec.deck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.LruCache;

import java.lang.ref.SoftReference;

public class CardSprite extends GameSprite{

    /**
     * With no size override, LruCache counts entries, so at most two decoded bitmaps are kept and
     * the least recently used one is dropped.
     */
    private LruCache<String, Bitmap> bitmapCache;
    private Point position;
    private int offset;

    public CardSprite()
    {
        bitmapCache = new LruCache<String, Bitmap>(2);
        position = new Point();
        // The same pixel shift is subtracted from both coordinates, so the card appears up and to
        // the left of the finger.
        offset = UiScale.getInstance().toPixels(60);
    }

    public void draw(Context context, Canvas g){
        Point drawPoint = new Point();

        if(selectedCard != null && phase == 3)
        {
            // drawable resource name is built from the card's fields
            String key = selectedCard.label + selectedCard.value + selectedCard.subtitle;
            SoftReference<Bitmap> softBitmap = new SoftReference(bitmapCache.get(key));

            // On a cache miss, the drawable whose resource name equals the key is loaded, scaled
            // and stored for later frames.
            if(softBitmap.get() == null)
            {
                int resId = context.getResources().getIdentifier(key, "drawable",
                        context.getPackageName());
                Bitmap temp = BitmapFactory.decodeResource(context.getResources(), resId);
                temp = UiScale.getInstance().scaleBitmap(temp, UiScale.getInstance().toPixels(80),0);
                softBitmap = new SoftReference(temp);
                bitmapCache.put(key, softBitmap.get());
            }

            drawPoint.x = position.x - offset;
            drawPoint.y = position.y - offset;
            g.drawBitmap(softBitmap.get(),drawPoint.x , drawPoint.y, null);

        }
    }

    /**
     * Copies the coordinates instead of keeping the caller's Point, so later changes to that Point
     * do not move the sprite.
     */
    public void setPosition(Point position)
    {
        this.position.x = position.x;
        this.position.y = position.y;
    }

    /**
     * Clears the selection and the phase held in GameSprite's statics, which hides this sprite and
     * changes what every other sprite reading them sees.
     */
    public void reset(Point resetPoint)
    {
        selectedCard = null;

        if(phase!=0)
            phase = 0;
    }

    public void dragTo(Point destPoint)
    {
        position.x = destPoint.x;
        position.y = destPoint.y;
    }
}

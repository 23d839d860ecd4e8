package com.pelnetec.deck;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class UiScale
{
	private static UiScale instance = null;
	
	/**
	 * Device metrics
	 */
	private DisplayMetrics metrics;
	
	/**
	 * Density relative to 3.0, in percent above or below it
	 */
	private float scaleFactor;
	
	private UiScale() 
	{
		
	}
	
	/**
	 * Get the singleton instance
	 * @return The singleton instance 
	 */
	public static final UiScale getInstance() 
	{
		// Returns null until init has run.
		return instance;
	}
	
	/**
	 * Get the singleton instance and perform an init if necessary
	 * @param metrics Display metrics of the device
	 * @return The singleton UiScale
	 */
	public static final UiScale init(DisplayMetrics metrics) 
	{
		// Only the first call's metrics are kept, and later arguments are ignored.
		if (instance == null) 
		{
			instance = new UiScale();
			
			instance.metrics = metrics;
			// Density 2.0 gives 2 / 3 * 100 - 100, about -33.3.
			instance.scaleFactor = metrics.density / 3.0f * 100.0f - 100.0f;
		}
		
		return instance;
	}
	
	/**
	 * Scale a measurement
	 * @param dip Measurement in density independent pixels
	 * @return Device dependent pixel size measurement
	 */
	public int toPixels(int dip) 
	{
		// Truncates, so 10 dp at density 2.625 gives 26 px.
		return (int) (dip * metrics.density);
	}
	
	public Bitmap scaleBitmap(Bitmap image, int width, int height)
	{
	    // a zero side is derived from the other one, keeping the aspect ratio
	    if (height == 0) 
	    {
	        float factor = (float) width / image.getWidth() * 100.0f - 100.0f;
	        // Scaling a 167 x 243 card to 80 px wide gives factor about -52.1, and a height of 116.
	        height = (int) (factor * (image.getHeight() / 100.0f) + image.getHeight());
	    } 
	    else if (width == 0) 
	    {
	        float factor = (float) height / image.getHeight() * 100.0f - 100.0f;
	        width = (int) (factor * (image.getWidth() / 100.0f) + image.getWidth());
	    }
	    return Bitmap.createScaledBitmap(image, width, height, true);
	}
	
	/**
	 * Get device pixel size of horizontal center
	 * @return Pixel offset from left edge
	 */
	public final int getCenterX() 
	{
		return metrics.widthPixels / 2;
	}
	
	/**
	 * Get device pixel size of vertical center
	 * @return Pixel offset from top edge
	 */
	public final int getCenterY() 
	{
		return metrics.heightPixels / 2;
	}
}

/*
 * A rectangle on screen that may carry a bitmap, which it draws at the bounds' corner when
 * visible, and that forwards down, move and up events inside its bounds to one TouchListener. step
 * moves the bounds by a fixed step per frame and snaps back to the rest point after totalFrames.
 * The static AnimationThread, started when the class loads, calls step on each sprite in its
 * shared list about every 30 ms and drops those that have finished.
 */
package com.pelnetec.deck;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class TouchSprite
{
	public static interface TouchListener
	{
		public void onPress(int x, int y);
		public void onMove(int x, int y);
		public void onRelease(int x, int y);
	}
	
	private Bitmap image;
	private Rect bounds;
	private Point restPoint;
	private boolean visible;
	
	/**
	 * 20 frames at the thread's 30 ms pause take about 600 ms plus the time spent stepping.
	 */
	private int totalFrames = 20;
	
	private int elapsedFrames;
	private int stepX = 0, stepY = 0;
	
	/**
	 * Started by the static block below the first time the class is used.
	 */
	public static AnimationThread animator = null;
	
	private TouchListener listener;
	
	static 
	{
		animator = new AnimationThread();
		animator.start();
	}
	
	public TouchSprite (Bitmap image, Point position)
	{
		this.image = image;
		visible = true;
		restPoint = position;
		// The bounds take the image size, so image must not be null here.
		bounds = new Rect(position.x, position.y, position.x + image.getWidth(), position.y + image.getHeight());
	}
	
	public TouchSprite(Rect area)
	{
	    // This form sets no image; the callers shown use it only as a touch area through dispatch.
	    visible = true;
	    bounds = new Rect(area.left, area.top, area.right, area.bottom);
	    restPoint = new Point(area.left, area.top);
	}
	
	public void setImage(Bitmap image)
	{
		// The bounds keep their size; only setPosition resizes them to the image.
		this.image = image;
	}
	
	public void draw(Canvas canvas)
	{
		if (visible)
		{
		    canvas.drawBitmap(image, bounds.left, bounds.top, null);
		}
	}
	
	public void setPosition(Point restPos)
	{
		restPoint = restPos;
		this.bounds = new Rect(restPos.x, restPos.y, restPos.x + image.getWidth(), restPos.y + image.getHeight());
	}
	
	public void setListener(TouchListener listener)
	{
		this.listener = listener;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public boolean step()
	{
	    boolean result = true;
	    
		if (elapsedFrames < totalFrames)
		{
		    bounds.left += stepX;
		    bounds.top += stepY;
		    
		    ++elapsedFrames;
		}
		else
		{
		    result = false;
		    // setPosition rebuilds the bounds at restPoint with the image size, undoing the steps
		    // taken.
		    setPosition(restPoint);
		}
		
		return result;
	}
	
	public boolean dispatch(int x, int y, int type)
	{
	    boolean result = false;
	    
	    // Events outside the bounds or on a hidden sprite are dropped and return false; a hit
	    // needs a listener to have been set.
	    if (visible && bounds.contains(x, y))
	    {
	        result = true;
	        switch (type)
	        {
            case MotionEvent.ACTION_DOWN:
                listener.onPress(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                listener.onMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                listener.onRelease(x, y);
                break;
	        }	        
	    }
	    
	    return result;
	}
	
	public static class AnimationThread extends Thread
	{
		static ArrayList<TouchSprite> animations = new ArrayList<TouchSprite>();
		
		public AnimationThread()
		{
			super();
		}
		
		@Override
		public void run()
		{
			super.run();
			
			try
			{
				while (true)
				{
					// A fresh iterator each pass, so it.remove can drop finished sprites during
					// the loop.
					Iterator<TouchSprite> it = animations.iterator();
					
					while (it.hasNext())
					{
						if (!it.next().step())
						{
							it.remove();
						}
					}
					
					Thread.sleep(30);
					
					// While the list is empty, the thread checks it again every 500 ms.
					while (animations.isEmpty())
					{
						Thread.sleep(500);
					}
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the loop and with it the thread.
				e.printStackTrace();
			}
		}
	}
}

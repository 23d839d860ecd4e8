/*
 * Shows a one-line message on a strip drawn at the canvas origin, and hides it about five seconds
 * after it is first drawn. show stores the text and makes the box visible; draw paints it and
 * starts a HideThread if none is running, and that thread clears visible when its wait runs out. A
 * newer show asks the running timer to stop and drops it, so the next draw starts another timer.
 */
package com.pelnetec.deck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class MessageBox{
    private Bitmap background;
    private Paint textPaint;
    private Point textPosition;
    private boolean visible = false;
    /**
     * Set on the first draw after a show, and null before that and again once the box is hidden.
     */
    private HideThread hideTimer = null;
    private String message = null;
    private float textSize;
    private int duration = 1;

    public MessageBox(Context context)
    {
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        background = BitmapFactory.decodeResource(context.getResources(), R.drawable.chatbox);
        background = UiScale.getInstance().scaleBitmap(background, ScreenSize
                .screenWidth, UiScale.getInstance().toPixels(40));
        // The text starts a small margin from the left edge, with its baseline at half the strip's
        // height.
        textPosition = new Point(UiScale.getInstance().toPixels(3),
                background.getHeight()>>1);
        fitText();
    }

    /**
     * Measures a 40-character sample string and keeps changing the text size one step at a time.
     * The loop ends only once the sample's width fits within the screen width less toPixels(6).
     */
    private void fitText()
    {
        textSize = 25;
        textPaint.setTextSize(textSize * UiScale.getInstance().toPixels(1));
        Rect textRect = new Rect();
        float targetWidth = ScreenSize.screenWidth;
        String testString = "abcdefghijklmnopqrstuvwxyzabcdefghijklmn";

        textPaint.getTextBounds(testString, 0, testString.length(), textRect);
        while (textRect.width() > ScreenSize.screenWidth - UiScale.getInstance().toPixels(6)) {
            targetWidth-=1.f;
            textPaint.setTextSize(targetWidth);
            textPaint.getTextBounds(testString, 0, testString.length(), textRect);
        }
    }

    public void draw(Canvas g)
    {
        if(visible)
        {
            g.drawBitmap(background,0, 0, null);
            g.drawText(message,textPosition.x, textPosition.y, textPaint);

            if(hideTimer==null)
            {
                hideTimer = new HideThread();
                hideTimer.start();
            }
        }
        else if(hideTimer!=null)
            hideTimer = null;

    }

    public void show(String msg, int duration)
    {
        message = msg;

        // The stopped timer leaves the new message shown, and the next draw starts a new one.
        if(hideTimer!=null)
        {
            hideTimer.requestStop();
            hideTimer = null;
        }

        visible = true;
        this.duration = duration;
    }
    
    class HideThread extends Thread
    {
        boolean stopRequested;

        public void requestStop()
        {
            stopRequested = true;
        }

        @Override
        public void run() {
            stopRequested = false;
            super.run();

            // Waits up to five one-second steps, checking for a stop request between them. Only a
            // timer that ran out hides the box.
            for(int i=0; i < 5 && !stopRequested;i++)
            {
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged, and the wait goes on with the next step.
                    ex.printStackTrace();
                }
            }

            if(!stopRequested)
                visible = false;
        }
    }
}

/*
 * Builds a result screen with a smile or sad face centred on the screen and a feedback button
 * centred along the bottom edge, placed from ScreenSize at construction. draw paints the face
 * first, then the button. Only presses reach a handler, and only the feedback button's, which
 * opens an email chooser; the face has an empty listener and receives no events.
 */
package com.pelnetec.deck;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Shows a smile or sad face together with a feedback button.
 */
public class FeedbackView extends GameSprite {
    private TouchSprite smileButton;
    private TouchSprite feedbackButton;
    /**
     * Kept for startActivity in the button listener, since the context that draw receives goes
     * unused.
     */
    private Context context;

    public FeedbackView(Context context, boolean success) {
        this.context = context;
        final int smileBitmapId = success ? R.drawable.smile : R.drawable.sad;
        Bitmap questionBitmap = BitmapFactory.decodeResource(context.getResources(), smileBitmapId);
        Bitmap scaledQuestionBitmap = UiScale.getInstance().scaleBitmap(questionBitmap, 0, UiScale.getInstance().toPixels(200));
        // Centred by halving the free space: on a 1080 by 1920 screen, a 400 by 400 face sits at
        // 340, 760.
        smileButton = new TouchSprite(scaledQuestionBitmap, new Point((ScreenSize.screenWidth - scaledQuestionBitmap.getWidth()) / 2, (ScreenSize.screenHeight - scaledQuestionBitmap.getHeight()) / 2));
        smileButton.setListener(new TouchSprite.TouchListener() {

            @Override
            public void onPress(int x, int y) {

            }

            @Override
            public void onMove(int x, int y) {

            }

            @Override
            public void onRelease(int x, int y) {

            }
        });
        Bitmap feedbackBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.feedback);
        Bitmap scaledFeedbackBitmap = UiScale.getInstance().scaleBitmap(feedbackBitmap, UiScale.getInstance().toPixels(200), 0);
        // x is centred as for the face, and y is the screen height minus the bitmap height, so the
        // button's bottom edge meets the screen's.
        feedbackButton = new TouchSprite(scaledFeedbackBitmap, new Point((ScreenSize.screenWidth - scaledFeedbackBitmap.getWidth()) / 2, ScreenSize.screenHeight - scaledFeedbackBitmap.getHeight()));
        feedbackButton.setListener(new TouchSprite.TouchListener() {

            @Override
            public void onPress(int x, int y) {
                // A send intent with the message/rfc822 type, wrapped in a chooser, lets the user
                // pick an email app with the address, subject and text already filled in.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, "Rummy H");
                intent.putExtra(Intent.EXTRA_TEXT, "Your feedback:");
                intent.setType("message/rfc822");

                FeedbackView.this.context.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
            }

            @Override
            public void onMove(int x, int y) {

            }

            @Override
            public void onRelease(int x, int y) {

            }
        });
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        smileButton.draw(canvas);
        feedbackButton.draw(canvas);
    }

    @Override
    public void onPress(Point point) {
        // The email chooser opens on press, not on release.
        feedbackButton.dispatch(point.x, point.y, MotionEvent.ACTION_DOWN);
    }
}

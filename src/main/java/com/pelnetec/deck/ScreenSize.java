package com.pelnetec.deck;

/**
 * Property holder class for Screen height
 * and Width.
 */
public class ScreenSize {
    /**
     * Both are 0 until assigned; FeedbackView centres its sprites from them.
     */
    public static int screenWidth, screenHeight;

}

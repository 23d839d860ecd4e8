/*
 * Tests the single-player table by opening DeckMain with an intent carrying MP false and an
 * OpenJoker flag, then playing it only through touch events sent by StartupTest.touch. Private
 * fields of the board and its sprites are read by reflection, and pixels are sampled from a frame
 * drawn off-screen. Static state in GameState and GameSprite is reset before each test, so one
 * test's phase, selected card or drag flag cannot reach the next. drag underlies tap, and
 * drawFromDeck, dropOnPile and playRoundWithoutMelds build whole turns and rounds from them.
 */
package com.pelnetec.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Single-player table: DeckMain opened as Setting opens it, played through DeckMain.onTouch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeckMainTest {
    /**
     * ARGB colours compared exactly with sampled pixels, so any change to the colours the board
     * draws must be made here too.
     */
    static final int COVER = 0xFF1E3C8C, ROUND_BANNER = 0xFFFFF4C0, SMILE = 0xFFFFD600;

    /**
     * Filled only by open(), so every test calls open, directly or through declareWithMelds,
     * before using any helper.
     */
    ActivityController<DeckMain> controller;
    DeckMain activity;
    GameBoard board;
    PlayHandView hand;
    DrawDeck deck;
    CardPile pile;

    /**
     * Static fields outlive a single test, so they are cleared here rather than by the activity.
     */
    @Before
    public void resetSharedState() {
        GameState.reset();
        GameSprite.cardDrawn = false;
        GameSprite.phase = 0;
        GameSprite.selectedCard = null;
        GameSprite.inDrag = false;
        // UiScale must be set up before open, because PlayHandView's constructor and several
        // helpers call UiScale.getInstance().
        UiScale.init(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    void open(boolean openJoker) {
        // The scoreboard test later reads this name back from the dialog.
        GameState.getInstance().name = "Ann";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeckMain.class)
                .putExtra("MP", false).putExtra("OpenJoker", openJoker);
        controller = Robolectric.buildActivity(DeckMain.class, intent).setup();
        activity = controller.get();
        board = field(activity, "game");
        hand = field(board, "playerHand");
        deck = field(board, "drawPile");
        pile = field(board, "discardPile");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the runtime class itself. A field
            // inherited from a superclass is not found and fails the test with an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger going down at the first point, moving in small steps through the others, and lifting. */
    void drag(Point... points) {
        StartupTest.touch(activity, MotionEvent.ACTION_DOWN, points[0].x, points[0].y);
        // Each segment is split into eight moves by integer steps. From (100,200) to (180,200),
        // the moves land at x = 110, 120, and so on up to 180.
        for (int i = 1; i < points.length; i++) {
            for (int step = 1; step <= 8; step++) {
                StartupTest.touch(activity, MotionEvent.ACTION_MOVE,
                        points[i - 1].x + (points[i].x - points[i - 1].x) * step / 8,
                        points[i - 1].y + (points[i].y - points[i - 1].y) * step / 8);
            }
        }
        Point last = points[points.length - 1];
        StartupTest.touch(activity, MotionEvent.ACTION_UP, last.x, last.y);
        // Runs whatever the touches posted to the main looper before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    void tap(Point p) {
        // A tap is a one-pixel drag: down, eight moves to the right, and up.
        drag(p, new Point(p.x + 1, p.y));
    }

    static Point centre(Rect r) {
        // left is clamped at 0, so a sprite partly off-screen still gives an on-screen point. With
        // left -40 and right 100, x is 50.
        return new Point((Math.max(r.left, 0) + r.right) / 2, (r.top + r.bottom) / 2);
    }

    Point handCard(int index) {
        Rect bounds = field(hand, "bounds");
        int spacing = field(hand, "cardSpacing");
        // Mirrors PlayHandView's (x-10)/cardSpacing. With spacing 100 and index 3, x is 360, and
        // (360-10)/100 gives 3. The y is 20 pixels inside the hand's top edge.
        return new Point(10 + spacing * index + spacing / 2, bounds.top + 20);
    }

    Point icon(String name) {
        return sprite(field(board, "controls"), name);
    }

    /** The centre of a TouchSprite held in the owner's field. */
    static Point sprite(Object owner, String name) {
        return centre(field(field(owner, name), "bounds"));
    }

    void drawFromDeck() {
        Rect handBounds = field(hand, "bounds");
        Point start = centre(field(deck, "bounds"));
        // Pulls a card from the deck's centre straight down into the hand.
        drag(start, new Point(start.x, handBounds.top + 30));
    }

    void dropOnPile(int index) {
        Rect handBounds = field(hand, "bounds");
        Point from = handCard(index);
        // Going 20 pixels above the hand's top first is what lets PlayHandView.onDragOut lift the
        // card out of a 14-card hand before it is carried to the pile.
        drag(from, new Point(from.x, handBounds.top - 20), centre(field(pile, "bounds")));
    }

    /** Draws, declares by dropping the first card, and scores the round with no melds. */
    void playRoundWithoutMelds() {
        drawFromDeck();
        tap(icon("declareIcon"));
        dropOnPile(0);
        tap(sprite(field(board, "meldBoard"), "doneButton"));
    }

    List<Item> pileCards() {
        return field(pile, "cards");
    }

    int pixel(int x, int y) {
        // Draws the whole board into a fresh screen-sized bitmap. Drawing also runs the board's
        // draw-time work, which the refill check relies on.
        Bitmap frame = Bitmap.createBitmap(ScreenSize.screenWidth, ScreenSize.screenHeight, Bitmap.Config.ARGB_8888);
        board.draw(activity, new Canvas(frame));
        return frame.getPixel(x, y);
    }

    /** A point on the joker reference card that nothing else covers. */
    int jokerCardPixel() {
        return pixel(UiScale.getInstance().toPixels(45), UiScale.getInstance().toPixels(20));
    }

    static List<Item> cards(String... names) {
        List<Item> result = new ArrayList<>();
        for (String n : names) {
            // Passes the first character, the last character and the characters between to Item in
            // that order. "b10c" gives "b", "c" and "10".
            result.add(new Item(n.substring(0, 1), n.substring(n.length() - 1), n.substring(1, n.length() - 1)));
        }
        return result;
    }

    @Test
    public void dealGivesHandJokerCardPileDeckAndRoundBanner() {
        open(true);
        assertEquals(13, hand.getHand().size());
        assertEquals(1, pileCards().size());
        // The deck loses the joker card, the 13 dealt cards and the pile's first card: 108 - 15 =
        // 93.
        assertEquals(108 - 1 - 13 - 1, deck.cardCount());
        assertEquals(ROUND_BANNER, pixel(ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2 - 10));

        // The pile's card, 80 dp wide, keeps the 167 x 243 proportions of the card art.
        Rect pileBounds = field(pile, "bounds");
        int x = pileBounds.left + UiScale.getInstance().toPixels(50);
        // With a scale of 1, the card's bottom is at top + 10 + 80 * 243 / 167 = top + 126. The
        // pixel two above it is painted and the pixel two below it is transparent.
        int bottom = pileBounds.top + UiScale.getInstance().toPixels(10) + UiScale.getInstance().toPixels(80) * 243 / 167;
        assertNotEquals(0, pixel(x, bottom - 2));
        assertEquals(0, pixel(x, bottom + 2));
    }

    @Test
    public void eachTurnDrawsFromDeckAndDropsOnPile() {
        open(true);
        for (int turn = 1; turn <= 2; turn++) {
            int deckBefore = deck.cardCount();
            drawFromDeck();
            assertEquals(14, hand.getHand().size());
            assertEquals(deckBefore - 1, deck.cardCount());

            Item dropped = hand.getHand().get(3);
            dropOnPile(3);
            assertEquals(13, hand.getHand().size());
            assertSame(dropped, pileCards().get(pileCards().size() - 1));
            // The pile starts with one card, so after turn t it holds t + 1.
            assertEquals(turn + 1, pileCards().size());
        }

        // Reorder: dragging the first card along the hand carries it to where it is let go.
        Item first = hand.getHand().get(0);
        drag(handCard(0), handCard(3));
        assertSame(first, hand.getHand().get(3));

        // The deck refills from the discard pile when it runs low.
        deck.setCards(new ArrayList<>(cards("r2h")));
        pixel(0, 0);
        assertEquals(1, pileCards().size());
        assertEquals(3, deck.cardCount());
    }

    @Test
    public void pilesTopCardCanBePickedIntoTheHand() {
        open(true);
        Item top = pileCards().get(0);
        Rect handBounds = field(hand, "bounds");
        Point pileCentre = centre(field(pile, "bounds"));
        // The drag leaves the pile upward past the hand's top before reaching card slot 5.
        // Releasing there inserts the card at that slot.
        drag(pileCentre, new Point(pileCentre.x - 20, handBounds.top - 10), handCard(5));
        assertEquals(0, pileCards().size());
        tap(handCard(5));
        assertEquals(14, hand.getHand().size());
        assertSame(top, hand.getHand().get(5));
    }

    @Test
    public void jokerCardIsCoveredUntilAPureRunIsHeld() {
        open(false);
        assertEquals(COVER, jokerCardPixel());
        hand.setCards(cards("r3h", "r4h", "r5h", "b7s", "b9s", "rjd", "b2c", "b4c", "r6d", "r8h", "bks", "rqh", "b10c"));
        // A release on a full hand runs hasValidRun, which sets jokerShown because of the first
        // three cards, r3h r4h r5h.
        tap(handCard(8));
        assertNotEquals(COVER, jokerCardPixel());
    }

    /** PlayHandView.hasValidRun looks at every three neighbouring cards, the last three too. */
    @Test
    public void pureRunCountsAnywhereInTheHand() {
        open(true);
        // The run r3h r5h r4h sits at indices 6 to 8, out of order, and still counts. The second
        // hand holds it in the last three cards, and the third hand's r3h r5h r6h is not a run.
        hand.setCards(cards("b7s", "b9s", "rjd", "b2c", "b4c", "r6d", "r3h", "r5h", "r4h", "bks", "rqh", "b10c", "r8h"));
        assertTrue(hand.hasValidRun());
        hand.setCards(cards("b7s", "b9s", "rjd", "b2c", "b4c", "r6d", "r8h", "bks", "rqh", "b10c", "r3h", "r5h", "r4h"));
        assertTrue(hand.hasValidRun());
        hand.setCards(cards("b7s", "b9s", "rjd", "b2c", "b4c", "r6d", "r8h", "bks", "rqh", "b10c", "r3h", "r5h", "r6h"));
        assertFalse(hand.hasValidRun());
    }

    /** Draws, sets a hand of four melds and a 2, declares by dropping the last card: the meld board. */
    HandView declareWithMelds() {
        open(true);
        drawFromDeck();
        // Four three-card melds, then b2c and r6d. Dropping card 13 discards r6d, so only the 2 is
        // left unmelded.
        hand.setCards(cards("r3h", "r4h", "r5h", "b7s", "b8s", "b9s", "r9d", "b9c", "r9h", "rjd", "rqd", "rkd", "b2c", "r6d"));
        tap(icon("declareIcon"));
        dropOnPile(13);
        return field(board, "meldBoard");
    }

    void tapMeldCard(HandView melds, int index) {
        Rect meldBounds = field(melds, "bounds");
        int spacing = field(melds, "cardSpacing");
        // Uses the same index-to-x mapping as handCard, with HandView's own bounds and spacing.
        tap(new Point(10 + spacing * index + spacing / 2, meldBounds.top + 20));
    }

    @Test
    public void declaringMeldsScoresTheRoundAndDealsTheNext() {
        HandView melds = declareWithMelds();
        assertTrue((Boolean) field(board, "meldMode"));
        // Raising each group of three sets meldReady, and submitting clears it again.
        for (int set = 0; set < 4; set++) {
            for (int i = set * 3; i < set * 3 + 3; i++) {
                tapMeldCard(melds, i);
            }
            assertTrue(melds.meldReady);
            tap(sprite(melds, "submitButton"));
            assertFalse(melds.meldReady);
        }
        tap(sprite(melds, "doneButton"));

        // Only the unmelded 2 counts; the scoreboard shows it and the next round is dealt.
        assertEquals(2, GameState.getInstance().roundScores[0]);
        assertEquals(1, GameState.round);
        Dialog scoreboard = ShadowDialog.getLatestDialog();
        assertEquals("2", ((TextView) scoreboard.findViewById(R.id.p1r1)).getText().toString());
        assertEquals("Ann", ((TextView) scoreboard.findViewById(R.id.myname)).getText().toString());
        assertFalse((Boolean) field(board, "meldMode"));
        assertEquals(13, hand.getHand().size());
        // The next round's deal leaves the deck at the same 93 as the first deal.
        assertEquals(108 - 15, deck.cardCount());

        // The score icon shows the scoreboard at any time.
        scoreboard.dismiss();
        tap(icon("scoreIcon"));
        assertNotEquals(scoreboard, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A run checked again before it is submitted is still one run, so its cards keep counting. */
    @Test
    public void aRunRaisedAgainBeforeSubmittingCountsOnce() {
        HandView melds = declareWithMelds();
        // Card 2 is tapped three times, so it ends raised. The run is submitted once, and 95 is
        // the round score that follows from it.
        for (int i : new int[] {0, 1, 2, 2, 2}) {
            tapMeldCard(melds, i);
        }
        tap(sprite(melds, "submitButton"));
        tap(sprite(melds, "doneButton"));
        assertEquals(95, GameState.getInstance().roundScores[0]);
    }

    @Test
    public void gameEndsAfterFiveRoundsWithFaceAndFeedbackChooser() {
        open(true);
        // Five rounds with no melds are enough to reach the game-over screen.
        for (int round = 0; round < 5; round++) {
            playRoundWithoutMelds();
        }
        assertTrue((Boolean) field(board, "gameOver"));
        assertEquals(SMILE, pixel(ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2));

        // A touch 20 dp above the bottom centre of the game-over screen starts the feedback
        // chooser for a message/rfc822 intent.
        StartupTest.touch(activity, MotionEvent.ACTION_DOWN, ScreenSize.screenWidth / 2,
                ScreenSize.screenHeight - UiScale.getInstance().toPixels(20));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
    }

    @Test
    public void backAsksBeforeQuitting() throws InterruptedException {
        open(true);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms quitting, which finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        // The closed table's idle timer ends.
        Thread timer = board.timer;
        controller.pause().stop().destroy();
        timer.join(2000);
        assertFalse(timer.isAlive());
    }
}

/*
 * Runs one table of the card game: it builds the views, routes touches to them, draws each frame,
 * moves rounds on and applies the other player's actions through the inner GameListener. Turn,
 * pending-declaration, round and multiplayer state lives in the GameState singleton, which the
 * touch paths, the listener callbacks and endRound all read and write. In a multiplayer game the
 * board starts out waiting behind a progress dialog and draws nothing until clearWaiting runs from
 * onDealRequested or onDrawDeck. A TickThread counts idle seconds up to 4, and touches and most
 * callbacks reset the count.
 */
package com.pelnetec.deck;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.Log;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizLogLevel;

import java.util.ArrayList;
import java.util.List;

public class GameBoard {
    private CardView jokerCard;
    private PlayHandView playerHand;
    private DrawDeck drawPile;
    private CardPile discardPile;
    private TableOverlay controls;
    private HandView meldBoard;
    private boolean meldMode;
    private CardSprite selectedCard;
    private MessageBox messageBox;
    private Context context;
    /**
     * Handles the network callbacks; the constructor passes it to the GameClient singleton.
     */
    private GameListener listener = new GameListener();
    private boolean constructed = false;

    ProgressDialog waitDialog = null;
    private Vibrator vibrator;
    public String statusText;
    TickThread timer;
    /**
     * Written by TickThread, the touch handlers and the callbacks; volatile makes each write
     * visible to the other threads. It stays between 0 and 4.
     */
    public volatile int idleSeconds;
    private FeedbackView gameOverView = null;
    private boolean gameOver = false;
    private Activity activity;
    /**
     * While true, draw paints nothing; it is set for multiplayer games and cleared by
     * clearWaiting.
     */
    private boolean waiting;

    public GameBoard(DeckMain context)
    {
        this.context = context;
        vibrator = (Vibrator)(context.getSystemService(Context.VIBRATOR_SERVICE));
        idleSeconds = 0;
        GameClient.getInstance(listener);
        statusText = null;
        waiting = false;

        // Views are built here unless this is a multiplayer game's client. In that case they
        // stay null until onJokerCard calls initViews.
        if(GameState.getInstance().host || !GameState.getInstance().isMultiplayer())
        {
            initViews(context);
            controls.showRoundBanner();
        }

        if(GameState.getInstance().isMultiplayer())
        {
            waiting = true;
            showWaitingDialog(context);

        }

        // Set before the timer starts, and onDealRequested spins on it.
        constructed = true;
        timer = new TickThread();
        timer.start();

        activity = context;

        // Ads are cached here so endRound can show one with showAd when each round ends.
        AdBuddiz.setLogLevel(AdBuddizLogLevel.Info);
        AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
        AdBuddiz.cacheAds(activity);
    }

    /**
     * Builds every table view and deals from a freshly shuffled deck. It also leaves meld mode,
     * and onJokerCard calls it again on a client.
     */
    private void initViews(Context context)
    {
        meldBoard = null;
        meldMode = false;
        controls = new TableOverlay(context);
        Bitmap scaled = BitmapFactory.decodeResource(context.getResources(), R.drawable.cover);
        scaled = UiScale.getInstance().scaleBitmap(scaled, 0, UiScale.getInstance().toPixels(100));

        int top = UiScale.getInstance().toPixels(60);
        Rect bounds = new Rect(0 - scaled.getWidth()/2, top, scaled.getWidth()/2, top +
                scaled.getHeight());

        drawPile = new DrawDeck(bounds);
        drawPile.shuffle();
        top = UiScale.getInstance().toPixels(6);
        int right = scaled.getWidth()/2 - UiScale.getInstance().toPixels(40);
        bounds = new Rect(right, top, 0, 0);
        // The joker card is the first card taken from the shuffled deck, before the hand is dealt
        // and before the discard pile takes the next card. markPlayable then marks the deck
        // against it, and the hand and discard pile also receive it.
        jokerCard = new CardView(bounds, context, drawPile.takeTopCard());
        drawPile.markPlayable(jokerCard.getCard());

        scaled = BitmapFactory.decodeResource(context.getResources(), R.drawable.b10c);
        scaled = UiScale.getInstance().scaleBitmap(scaled, UiScale.getInstance().toPixels(100), 0);

        // The hand strip starts just below mid-screen, spans the full width and is one scaled card
        // tall.
        top = ScreenSize.screenHeight/2 + UiScale.getInstance().toPixels(10);
        int bottom = ScreenSize.screenHeight/2 + UiScale.getInstance().toPixels(10) + scaled.getHeight();
        bounds = new Rect(0, top, ScreenSize.screenWidth, bottom);

        playerHand = new PlayHandView(bounds, context, jokerCard.getCard());
        playerHand.setCards(drawPile.dealHand());

        top = UiScale.getInstance().toPixels(10);
        bottom = scaled.getHeight();
        // The discard pile takes the right half of the top area.
        bounds = new Rect(ScreenSize.screenWidth/2 + 1, top, ScreenSize.screenWidth, bottom);
        discardPile = new CardPile(bounds, drawPile.takeTopCard(), controls, this, jokerCard.getCard());

        selectedCard = new CardSprite();
        messageBox = new MessageBox(context);
    }

    private void showWaitingDialog(Context context)
    {
        // Dismisses any earlier dialog first, so only one waiting dialog is open at a time.
        if(waitDialog!=null && waitDialog.isShowing())
            waitDialog.dismiss();

        waitDialog = DialogHelper.showProgress(this.context, "Waiting for other player to start");
        waiting = true;
    }

    private void refillDrawPile()
    {
        // Refills only when fewer than two cards remain and myTurn is set. The discard
        // pile's cards go back into the draw pile.
        if(drawPile.cardCount() < 2 && GameState.getInstance().myTurn)
        {
            drawPile.refillFrom(discardPile.takeCards());

            // In a multiplayer game the refill is also sent out, and the playable mark is
            // re-applied to the new cards.
            if(GameState.getInstance().isMultiplayer())
            {
                discardPile.sendCards();
                drawPile.markPlayable(jokerCard.getCard());
                drawPile.notifyCardsChanged();
            }
        }
    }

    /**
     * Caps the count, so idleSeconds never goes above 4, however long the player is idle.
     */
    private void tickIdle()
    {
        if(idleSeconds < 4)
        idleSeconds++;
    }

    class TickThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();

            // An interrupt ends the loop; DeckMain interrupts the timer when the table closes.
            while(true)
            {
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                    return;
                }

                tickIdle();
            }

        }
    }

    /**
     * Switches to meld mode by building a meld board over the current hand and prompting the
     * player. From then on, draw and the touch handlers go only to meldBoard and the message box.
     */
    public void startMelding() {
        Bitmap baseSet = BitmapFactory.decodeResource(context.getResources(), R.drawable.b10c);
        Bitmap scaled = UiScale.getInstance().scaleBitmap(baseSet, UiScale.getInstance()
                .toPixels(80), 0);

        int top = ScreenSize.screenHeight/2 + UiScale.getInstance().toPixels(10);
        int right = ScreenSize.screenWidth - UiScale.getInstance().toPixels(10);
        int bottom = ScreenSize.screenHeight/2 + UiScale.getInstance().toPixels(10) +  scaled.getHeight();
        Rect bounds = new Rect(0, top, right, bottom);

        //create second hand view for melds
        List<Item> cardList = playerHand.getHand();
        meldBoard = new HandView(bounds, null, cardList, context, jokerCard.getCard());

        messageBox.show("Select valid card sets in order and submit...", 0);

        controls.setDeclaring(false);
        meldMode = true;

        // endRound on the other side waits on this player's pending flag.
        if(!GameState.getInstance().pending)
            GameState.getInstance().pending = true;
    }

    public void sendLeave(int action)
    {
        GameClient.getInstance(null).sendLeave(action);
    }

    public void onTouchStart(Point downPt) {
        resetIdle();
        if(!meldMode)
        {
            controls.onTouch(downPt);

            // The draw and discard piles react to touches only while myTurn is set. The hand
            // always reacts.
            if(GameState.getInstance().myTurn)
            drawPile.onTouchDown(downPt);
            playerHand.onDown(downPt);

            if(GameState.getInstance().myTurn)
            {
                discardPile.onPress(downPt);
                // The dragged-card sprite starts at the touch point.
                selectedCard.setPosition(downPt);
            }

            if(meldMode)
                meldBoard.handleTouch(downPt);

            // gameOverView exists only after endRound has set gameOver.
            if(gameOver)
            gameOverView.onPress(downPt);
        }
        else
        {
            meldBoard.handleTouch(downPt);
        }
    }

    /**
     * Unlike start and end, a move does not reset the idle count.
     */
    public void onTouchMove(Point movePt) {
        if(!meldMode)
        {
            if(GameState.getInstance().myTurn)
                drawPile.onTouchMove(movePt);
            playerHand.onUp(movePt);
            if(GameState.getInstance().myTurn)
            {
                discardPile.onRelease(movePt);
                selectedCard.reset(movePt);
            }
        }
        else
        {
            meldBoard.onTouchMove(movePt);
        }
    }

    public void onTouchEnd(Point upPt) {
        resetIdle();
        if(!meldMode)
        {
            if(GameState.getInstance().myTurn)
                drawPile.onTouchRelease(upPt);
            playerHand.onDragOut(upPt);
            if(GameState.getInstance().myTurn)
            {
                discardPile.onRelease(upPt);
                discardPile.onMove(upPt);
                // The dragged-card sprite is left at the release point.
                selectedCard.dragTo(upPt);
            }
        }
        else
        {
            meldBoard.onTouchRelease(upPt);
        }
    }

    public void resetIdle()
    {
        idleSeconds = 0;
    }

    public void draw(DeckMain context, Canvas g)
    {
        if(!waiting)
        {
            // Game over takes precedence over meld mode. refillDrawPile runs once per normal frame,
            // so the refill check happens on every draw.
            if(!meldMode && !gameOver)
            {
                jokerCard.drawCard(context, g);
                playerHand.drawHand(context, g);
                discardPile.draw(context, g);

                drawPile.drawDeck(context, g);
                selectedCard.draw(context, g);
                controls.draw(g);
                messageBox.draw(g);
                refillDrawPile();
            }
            else if(gameOver)
            {
                gameOverView.draw(context, g);
            }
            else
            {
                // Meld mode shows only the meld board and message box; the table views are not
                // drawn.
                meldBoard.drawAll(context, g);
                messageBox.draw(g);
            }
        }
    }

    public void hideWaitingDialog() {
        if(waitDialog!=null && waitDialog.isShowing())
            waitDialog.dismiss();
    }

    public void endRound() {
        // In a multiplayer game, this blocks the calling thread and polls once a second until the
        // other player's pending flag is set. An interrupt is only logged and the polling goes on.
        AdBuddiz.showAd(this.activity);

        if(GameState.getInstance().isMultiplayer()) {
            messageBox.show("Waiting for other player to declare...", 0);
            // block until the other player has declared
            while (!GameState.getInstance().other.pending) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            GameState.getInstance().toggle();
        }

        // In a multiplayer game the round moves on only after the wait above has ended, so both
        // sides have declared.
        GameState.getInstance().nextRound();

        // After five rounds the game ends: the two totals decide what FeedbackView is given, and
        // from then on draw paints only gameOverView.
        if(GameState.getInstance().round >= 5)
        {
            int my_score = GameState.getInstance().getTotal();
            int other_score = GameState.getInstance().other.getTotal();
            // FeedbackView gets true when this player's total is not higher than the other's, or
            // always in a single-player game.
            gameOverView = new FeedbackView(context, my_score<=other_score
                    || !GameState.getInstance().isMultiplayer());
            gameOver = true;
        }
        else
        {
            // Only the player whose turn it is builds the new deal from a reset deck, taking cards
            // in the same order as initViews: joker, hand, then discard pile.
            if(GameState.getInstance().myTurn)
            {
                drawPile.reset();
                jokerCard.updateCard(drawPile.takeTopCard());
                drawPile.markPlayable(jokerCard.getCard());
                playerHand.setCards(drawPile.dealHand());
                playerHand.markPlayable(jokerCard.getCard());
                discardPile.replaceCards(drawPile.takeTopCard());

                // In a multiplayer game the new deal is sent to the other player through
                // onDealRequested.
                if(GameState.getInstance().isMultiplayer())
                    listener.onDealRequested();
            }
        }

        // Meld mode ends whether or not the game is over. The scoreboard shows in both cases, and
        // the round banner only while fewer than five rounds have passed.
        meldMode = false;
        controls.showScoreboard(context);

        if(GameState.round < 5)
           controls.showRoundBanner();

    }

    /**
     * Applies the other player's actions to this board. Callbacks that touch the views need
     * initViews to have run first.
     */
    class GameListener implements GameClientListener{

        @Override
        public void onName(String name) {
            GameState.getInstance().other.name = name;
        }

        @Override
        public void onPlayerLeft() {
            resetIdle();
            vibrator.vibrate(100);
            messageBox.show("Player quit the game, you are offline now", 0);
            // Opponent left: going offline lets play continue, and myTurn enables the
            // pile touch handlers.
            GameState.getInstance().myTurn = true;
            GameState.getInstance().goOffline();
        }

        @Override
        public void onWrongDeclare()
        {
            // Gives the other player a round score of 80 and this player 0. Setting other.pending
            // releases endRound's wait.
            GameState.getInstance().other.setRoundScore(80);
            GameState.getInstance().setRoundScore(0);
            GameState.getInstance().other.pending = true;
        }

        /**
         * Sends the full starting state in this order: name, joker card, discard pile, a hand for
         * the other player dealt from this board's draw pile, then the changed deck. It then
         * leaves the waiting state. endRound also calls this directly after a redeal.
         */
        @Override
        public void onDealRequested() {
            // wait until the board has finished constructing
            while(!constructed)
            {

            }

            GameClient.getInstance(null).sendName();
            jokerCard.submitCard();
            discardPile.sendCards();
            GameClient.getInstance(null).sendHand(drawPile.dealHand());
            drawPile.notifyCardsChanged();

            if(waitDialog!=null && waitDialog.isShowing())
                waitDialog.dismiss();

            clearWaiting();

        }

        @Override
        public void onDeckCardTaken()
        {
            resetIdle();
            drawPile.removeTopCard();
        }

        @Override
        public void onDiscardTaken() {
            resetIdle();
            discardPile.removeTopCard();
        }

        @Override
        public void onFinalMelds(ArrayList<Item> list) {
            Bitmap baseSet = BitmapFactory.decodeResource(context.getResources(), R.drawable.b10c);

            int top = ScreenSize.screenHeight/2 + UiScale.getInstance().toPixels(10);
            int right = ScreenSize.screenWidth - UiScale.getInstance().toPixels(10);
            int bottom = ScreenSize.screenHeight - UiScale.getInstance().toPixels(90);
            Rect bounds = new Rect(0, top, right, bottom);

            meldBoard = new HandView(bounds, list, playerHand.getHand(), context, jokerCard.getCard());
            messageBox.show("Select valid card sets in order and submit...", 0);


            meldMode = true;
            if(!GameState.getInstance().pending)
            {
                playerHand.submitHand();
                GameState.getInstance().pending = true;
            }
        }

        /**
         * Dismisses the dialog and clears waiting, so the next draw paints the board.
         */
        public void clearWaiting()
        {
            resetIdle();
            if(waitDialog!=null && waitDialog.isShowing())
                waitDialog.dismiss();

            waiting = false;
        }

        @Override
        public void onMessage(String msg) {
            resetIdle();
            vibrator.vibrate(100);
            // Incoming messages are shown with duration 1, local prompts with 0.
            messageBox.show(msg,1);
        }

        @Override
        public void onDiscardPile(ArrayList<Item> list) {
            resetIdle();
            // discardPile stays null until initViews has run, as on a client before onJokerCard.
            if(discardPile == null)
                Log.v("Deck", "---- used card null----");
            else
                discardPile.setCards(list);
        }

        @Override
        public void onJokerCard(Item card) {
            // On a client this is where the views are first built. The received card then replaces
            // the joker card that initViews took from the local deck.
            resetIdle();
            initViews(context);
            controls.showRoundBanner();
            jokerCard.setCard(card);
        }

        @Override
        public void onCardDiscarded(Item card) {
            resetIdle();
            discardPile.addCard(card);
        }

        @Override
        public void onHandDealt(ArrayList<Item> list) {
            GameClient.getInstance(null).sendName();
            resetIdle();
            // markPlayable uses the current jokerCard, so the joker card must already be set when
            // the hand arrives.
            playerHand.setCards(list);
            playerHand.markPlayable(jokerCard.getCard());
        }

        @Override
        public void onDrawDeck(ArrayList<Item> list) {
            resetIdle();
            // Replaces the local deck with the received cards, marks them against the joker card
            // and ends the waiting state.
            drawPile.setCards(list);
            drawPile.markPlayable(jokerCard.getCard());
            clearWaiting();
        }

        @Override
        public void onScore(int score) {
            // The received score is stored as the other player's round score.
            GameState.getInstance().other.setRoundScore(score);
            GameState.getInstance().other.pending = true;
        }
    }
}

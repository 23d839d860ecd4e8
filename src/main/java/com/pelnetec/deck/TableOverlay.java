/*
 * Draws the table's overlay icons (an offline marker, a declare-state marker, chat, score and
 * declare buttons, and an optional round banner) and turns presses on them into dialogs or into a
 * toggle of the declaring flag. The constructor decodes and scales each bitmap, places it from
 * ScreenSize and UiScale values, and attaches TouchListener callbacks. The owner then calls draw
 * on each frame and onTouch on each press. The chat dialog hands its text to the GameClient
 * singleton, and the scoreboard reads GameState. The class is also the Html.ImageGetter for the
 * instructions text and maps each img source name to a drawable through the shared context field.
 */
package com.pelnetec.deck;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelnetec.deck.TouchSprite.TouchListener;

/**
 * The Class TableOverlay.
 */
public class TableOverlay implements Html.ImageGetter {
	
	/** The offline icon. */
	private TouchSprite offlineIcon;
	
	/** The declare state icon. */
	private TouchSprite declareStateIcon;
	
	/** The chat icon. */
	private TouchSprite chatIcon;
	
	/** The round banner. */
	private TouchSprite roundBanner;
	
	/** The declare icon. */
	private TouchSprite declareIcon;
	
	/** The score icon. */
	private TouchSprite scoreIcon;
	
	/** The context. */
	private Context context;
	
	/** The declaring. */
	protected boolean declaring=false;
	
	/** The dialog. */
	private AlertDialog dialog;
	
	/**
	 * Sets the declaring.
	 *
	 * @param c the new declaring
	 */
	public void setDeclaring(boolean c) {
		// Overrides whatever the declare icon's toggle left behind; draw reads this flag on the
		// next frame to show or hide the declare-state marker.
		declaring=c;
	}
	
	/**
	 * Checks if is declaring.
	 *
	 * @return true, if is declaring
	 */
	public boolean isDeclaring() {
		return declaring;
	}
	
	/**
	 * Instantiates a new table overlay.
	 *
	 * @param context the context
	 */
	public TableOverlay(Context context) {
		// Kept for the resource lookups in showRoundBanner and getDrawable, and for the icon
		// listeners, which read it through TableOverlay.this.context; showInstructions replaces it
		// with the context it is given.
		this.context=context;

		Bitmap offlineIconB=BitmapFactory.decodeResource(context.getResources(),R.drawable.offline);
		offlineIconB=UiScale.getInstance().scaleBitmap(offlineIconB, UiScale.getInstance().toPixels(100), 0);
		// Anchored to the top-right corner: x is the screen width minus the scaled width, and y is
		// 0.
		offlineIcon=new TouchSprite(offlineIconB,new Point(ScreenSize.screenWidth-offlineIconB.getWidth(),0));
		
		Bitmap declareStateB=BitmapFactory.decodeResource(context.getResources(),R.drawable.declarestate);
		declareStateB=UiScale.getInstance().scaleBitmap(declareStateB, UiScale.getInstance().toPixels(100), 0);
		// Only the marker's left edge is at the horizontal centre, so the marker sits right of
		// centre; on a 1080-pixel-wide screen its x is 540.
		declareStateIcon=new TouchSprite(declareStateB,new Point(ScreenSize.screenWidth/2,UiScale.getInstance().toPixels(30)));
		Bitmap chatB=BitmapFactory.decodeResource(context.getResources(),R.drawable.chat);
		chatB=UiScale.getInstance().scaleBitmap(chatB, UiScale.getInstance().toPixels(50), UiScale.getInstance().toPixels(50));
		// Bottom-left corner: y is the screen height minus the icon's height, so its bottom edge
		// meets the screen bottom.
		chatIcon=new TouchSprite(chatB,new Point(0,ScreenSize.screenHeight-chatB.getHeight()));
		// No banner until showRoundBanner creates one; draw and onTouch both check for null before
		// using it.
		roundBanner=null;

		// iconX is the running x position for the bottom row of icons. Chat is at 0, score follows
		// it, and declare follows score. With widths of 75 each, they start at 0, 75 and 150.
		int iconX=chatB.getWidth();
		// Only the press does anything and opens the chat dialog. Because the listener reads the
		// field, a context set later by showInstructions is the one used.
		chatIcon.setListener(new TouchListener(){
			@Override
			public void onPress(int x, int y) {
				showChatDialog(TableOverlay.this.context);
			}

			@Override
			public void onMove(int x, int y) {
			}

			@Override
			public void onRelease(int x, int y) {
			}});
		
		Bitmap scoreB=BitmapFactory.decodeResource(context.getResources(),R.drawable.score);
		scoreB=UiScale.getInstance().scaleBitmap(scoreB, UiScale.getInstance().toPixels(50), UiScale.getInstance().toPixels(50));
		// Placed right after the chat icon on the same bottom row, again with its bottom edge on
		// the screen bottom.
		scoreIcon=new TouchSprite(scoreB,new Point(iconX,ScreenSize.screenHeight-scoreB.getHeight()));
		iconX=iconX+scoreB.getWidth();
		
		scoreIcon.setListener(new TouchListener(){
			@Override
			public void onPress(int x, int y) {
				showScoreboard(TableOverlay.this.context);
			}

			@Override
			public void onMove(int x, int y) {
			}

			@Override
			public void onRelease(int x, int y) {
			}});
		
		Bitmap declareIconB=BitmapFactory.decodeResource(context.getResources(),R.drawable.declare);
		declareIconB=UiScale.getInstance().scaleBitmap(declareIconB, UiScale.getInstance().toPixels(50), UiScale.getInstance().toPixels(50));
		declareIcon=new TouchSprite(declareIconB,new Point(iconX,ScreenSize.screenHeight-declareIconB.getHeight()));
		iconX=iconX+declareIconB.getWidth();
		
		declareIcon.setListener(new TouchListener(){
			@Override
			public void onPress(int x, int y) {
				// Each press flips the flag, so two presses cancel each other; draw shows the
				// declare-state marker while the flag is true.
				if(declaring) {declaring=false;}
				else {declaring=true;}
			}

			@Override
			public void onMove(int x, int y) {
			}

			@Override
			public void onRelease(int x, int y) {
			}});
		
	}
	
	/**
	 * Format score.
	 *
	 * @param score the score
	 * @return the char sequence
	 */
	private CharSequence formatScore(int score) {
		// Maps a score to its label: -1 shows "--", 0 shows "R", and any other value its digits,
		// so 37 shows "37" and -5 shows "-5".
		CharSequence ret=String.valueOf(score);
		if(score==-1) {
			ret="--";
		}else if(score==0) {
			ret="R";
		}
		return ret;
	}
	
	/**
	 * Show instructions.
	 *
	 * @param context the context
	 */
	public void showInstructions(Context context) {
		// Stored before the text is parsed, because Html.fromHtml calls getDrawable on this object
		// for each img tag, and getDrawable looks up resources through this field.
		this.context=context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
      
        View layout=inflater.inflate(R.layout.instructions,null);
        TextView instructionsText=(TextView)layout.findViewById(R.id.instructions);
		// Passing this as the ImageGetter routes every img src below, such as 'validseq.png', to
		// getDrawable, which must know each of those names.
		instructionsText.setText(Html.fromHtml("<p><b>About the Game:</b><br/>This game means for Indian Rummy or Paplu card game players with little variation from original rummy. It may be considered a cross between Rummy 500 and Gin rummy, It is played with 13 cards and at least two decks, and sometimes jokers It could be that Indian Rummy evolved from a version of Rummy in South Asia</p>" +
				"<b><i>References:</i></b><br/>" +
				"<a href=\"http://en.wikipedia.org/wiki/Indian_Rummy\">Indian Rummy rules</a><br/>" +
				"<a href=\"https://www.youtube.com/watch?v=8UkScKvcMhY\">User guide video for RummyH<br/>" +
				"<p><b>Rules of the Game:</b><br/>" +
				"1. A set of 13 cards is dealt to each player randomly, <br/>" +
				"2. Player need to arrange all 13 cards in-hand in sequences and/or sets, A sequence consists of three or more consecutive cards of the same suit, the order being A-2-3-4-5-6-7-8-9-10-J-Q-K-A." +
				" The ace can be preceded to 2 (like A-2-3) or next to the king (like Q-K-A), but not" +
				"both at once, so K-A-2 is not a valid sequence. <br/><i><u>Typical Valid (pure) sequence:</u></i><br/><img src = 'validseq.png' ><br/><img src = 'validseq2.png' ><br/>" +
				"<i><u>Invalid sequences:</u></i><br/><img src = 'invalidseq.png' ><br/><img src = 'invalidseq2.png' ><br/>" +
				"<i><u>Typical Valid set:</u></i><br/><img src = 'validset.png' ><br/><img src = 'validset2.png' ><br/>" +
				"<i><u>And a Invalid set:</u></i><br/><img src = 'invalidset.png' ><br/>"+
				"3. Every player picks/discards a card from the closed/open deck to complete sets and/or sequences turn by turn.<br/>" +
				"4. The player needs to show the cards in hand by grouping them in sets/sequences(like number of sets in 13 cards should form 4 sets with no. of cards in set 3, 3, 3, 4) to declare<br/>" +
				"5. In order to finish the game, the player needs to declare at least two sequences, of which one must be a pure sequence with no joker cards in set.<br/>" +
				"<p><b>Joker Cards:</i></b>In addition to the standard jokers in the deck, one player selects a card out of the stock. This card determines an additional set of jokers for that hand" +
				"in the manner of 'The same rank(card number) regardless of the color', Rummy+ game is for five rounds" +
				"<p><b>How to finish the game:</b><br/>" +
				"1. Once player hand meets the objective of game, the players should declare the cards by pressing(thumps up button) provided in game and throw the 14th extra card on to open deck<br/>" +
				"2. Then each Player should submit the valid card sets/sequences,<br/>" +
				"3. Once submitted the player should press 'Done' button provided,<br/>" +
				"4. The scores will be calcuated depending the declared invalid sets/sequences,<br/>" + 
				"<p><b>Scoring:</i></b>At the conclusion of the declared cards, the unmade points held by the losing players are totalled," +
				"Faces (King, Queen and Jack) are worth 10 points each. Number cards are worth their pip value, for example: 5  is worth 5 points," +
				"an 8 is worth eight points, etc. Aces are low in this game and worth 1 point each. Aces are low by default and the cards rank in order: Ace 2 3 4 5 6 7 8 9 10 Jack Queen King Player should strive to make ZERO points."

				,this,null));
		// LinkMovementMethod makes the anchor tags in the parsed text respond to taps; without it
		// they show as links but do nothing.
		instructionsText.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(layout);
        // This dialog is not stored in the dialog field, so the chat dialog's buttons never affect
        // it.
        builder.create().show();	
	}
	
	/**
	 * Draw.
	 *
	 * @param c the c
	 */
	void draw(Canvas c) {
		// The offline icon is drawn only in a single-player game. The chat icon is always drawn
		// but takes touches only in a multiplayer game.
		if(!GameState.getInstance().isMultiplayer()) {
			offlineIcon.draw(c);
		}
		if(isDeclaring()) {
			declareStateIcon.draw(c);
		}
		chatIcon.draw(c);
		scoreIcon.draw(c);
		declareIcon.draw(c);
		
		if(roundBanner!=null) {
			roundBanner.draw(c);
		}
		
       
	}


	/**
	 * On touch.
	 *
	 * @param p the point
	 * @return true, if successful
	 */
	public boolean onTouch(Point p) {
		// Chat receives the press only in a multiplayer game. Declare and score always receive
		// it.
		if(GameState.getInstance().isMultiplayer()) {
			chatIcon.dispatch(p.x,p.y,MotionEvent.ACTION_DOWN);
		}
		declareIcon.dispatch(p.x,p.y,MotionEvent.ACTION_DOWN);
		scoreIcon.dispatch(p.x,p.y,MotionEvent.ACTION_DOWN);
		
		// Any touch clears the round banner after the icons get the press. The banner itself
		// never gets the touch.
		if(roundBanner!=null) {
			roundBanner=null;
		}

		return false;
	}

	/**
	 * Show round banner.
	 */
	public void showRoundBanner() {
		// The banner resource name is "r" followed by the next round number: when GameState.round
		// is 0 the name is "r1", and when it is 4 it is "r5".
		String bannerName="r"+Integer.toString(GameState.round+1);
		int bannerId=context.getResources()
				.getIdentifier(bannerName,
						"drawable", context.getPackageName());
		Bitmap banner=BitmapFactory.decodeResource(context.getResources(),bannerId);
		banner=UiScale.getInstance().scaleBitmap(banner, ScreenSize.screenWidth, 0);
		
		// The banner's bottom edge sits at the vertical middle: on a screen 1920 pixels high with
		// a banner 400 pixels high, y is 960 - 400 = 560.
		roundBanner=new TouchSprite(banner,new Point(0,ScreenSize.screenHeight/2-banner.getHeight()));
		roundBanner.setVisible(true);
	}

	/**
	 * Show chat dialog.
	 *
	 * @param context the context
	 */
	public void showChatDialog(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		View layout=inflater.inflate(R.layout.chatbox,null);
		final TextView chatet=(TextView)layout.findViewById(R.id.chatet);
		Button chatSend=(Button)layout.findViewById(R.id.chatsend);
		chatSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getInstance(null) returns the running client without replacing its listener or
				// emptying its queues; sendChat puts header 19 in front of the typed text before
				// queueing it.
				GameClient.getInstance(null).sendChat(chatet.getText());
				dialog.dismiss();
				// Clearing the field after dismissing it means it holds a dialog only while the
				// chat box is open.
				dialog=null;
			}
		});
		
		Button cancel=(Button)layout.findViewById(R.id.closecb);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialog=null;
			}
		});
        builder.setView(layout);
        // Stored in the field so that both button handlers can dismiss it; opening the chat dialog
        // a second time replaces the field with the new dialog.
        dialog=builder.create();
		dialog.show();
	}
	
	/**
	 * Show scoreboard.
	 *
	 * @param context the context
	 */
	public void showScoreboard(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
        View layout=inflater.inflate(R.layout.scoreboard,null);
        TextView name=(TextView)layout.findViewById(R.id.myname);
        name.setText(GameState.getInstance().name);
        TextView r1=(TextView)layout.findViewById(R.id.p1r1);
        // One row per round across five cells, so roundScores is read at indexes 0 through 4, and
        // each value goes through formatScore.
        r1.setText(formatScore(GameState.getInstance().roundScores[0]));
        TextView r2=(TextView)layout.findViewById(R.id.p1r2);
        r2.setText(formatScore(GameState.getInstance().roundScores[1]));
        TextView r3=(TextView)layout.findViewById(R.id.p1r3);
        r3.setText(formatScore(GameState.getInstance().roundScores[2]));
        TextView r4=(TextView)layout.findViewById(R.id.p1r4);
        r4.setText(formatScore(GameState.getInstance().roundScores[3]));
        TextView r5=(TextView)layout.findViewById(R.id.p1r5);
        r5.setText(formatScore(GameState.getInstance().roundScores[4]));
        TextView tot=(TextView)layout.findViewById(R.id.p1tot);
        // The total also passes through formatScore, so a total of 0 is shown as "R" and a total
        // of -1 as "--".
        tot.setText(formatScore(GameState.getInstance().getTotal()));
        // The opponent row is filled only in a multiplayer game. Otherwise it keeps the layout
        // defaults.
        if(GameState.getInstance().isMultiplayer()) {
        	TextView peerN=(TextView)layout.findViewById(R.id.peername);
            peerN.setText(GameState.getInstance().other.name);
            TextView opr1=(TextView)layout.findViewById(R.id.p2r1);
            opr1.setText(formatScore(GameState.getInstance().other.roundScores[0]));
            TextView opr2=(TextView)layout.findViewById(R.id.p2r2);
            opr2.setText(formatScore(GameState.getInstance().other.roundScores[1]));
            TextView opr3=(TextView)layout.findViewById(R.id.p2r3);
            opr3.setText(formatScore(GameState.getInstance().other.roundScores[2]));
            TextView opr4=(TextView)layout.findViewById(R.id.p2r4);
            opr4.setText(formatScore(GameState.getInstance().other.roundScores[3]));
            TextView opr5=(TextView)layout.findViewById(R.id.p2r5);
            opr5.setText(formatScore(GameState.getInstance().other.roundScores[4]));
            TextView otot=(TextView)layout.findViewById(R.id.p2tot);
            otot.setText(formatScore(GameState.getInstance().other.getTotal()));
        }
        builder.setView(layout);
        AlertDialog dialog=builder.create();
    	// The window attributes are changed before show; with TOP | LEFT gravity, x and y become
    	// offsets from the top-left corner of the screen.
    	WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
    	layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    	layoutParams.x = UiScale.getInstance().toPixels(10);  // low values -> left
    	layoutParams.y = UiScale.getInstance().toPixels(20);   // low values -> top
    	dialog.show();
	}

	/* (non-Javadoc)
	 * @see android.text.Html.ImageGetter#getDrawable(java.lang.String)
	 */
	@Override
	public Drawable getDrawable(String source) {
		
	    // Each known source name sets its own id. After each test, resId keeps its first value
	    // that is not -1, so a later test cannot overwrite it.
	    int validSeqId= -1;
	    int invalidSeqId= -1;
		int resId = -1;
		int validSeq2Id = -1;
		int invalidSeq2Id = -1;
		int validSetId = -1;
		int invalidSetId = -1;
	    if(source.equals("validseq.png")) {
	    	validSeqId=R.drawable.validseq;
	    	}
	    // Example: for "invalidseq2.png" the first three steps leave resId at -1, and the fourth
	    // step sets it to R.drawable.invalidseq2.
	    resId=resId==-1?validSeqId:resId;
		if(source.equals("invalidseq.png")) {
	    	invalidSeqId=R.drawable.invalidseq;
	    	}
	    resId=resId==-1?invalidSeqId:resId;
	    
		if(source.equals("validseq2.png")) {
	    	validSeq2Id=R.drawable.validseq2;
	    	}
	    resId=resId==-1?validSeq2Id:resId;
	    
		if(source.equals("invalidseq2.png")) {
	    	invalidSeq2Id=R.drawable.invalidseq2;
	    	}
	    resId=resId==-1?invalidSeq2Id:resId;
		if(source.equals("validset.png")) {
			validSetId=R.drawable.validset;
	    	}
	    resId=resId==-1?validSetId:resId;
	    
		if(source.equals("invalidset.png")) {
	    	invalidSetId=R.drawable.invalidset;
	    	}
	    resId=resId==-1?invalidSetId:resId;

		if(source.equals("validset2.png")) {
			// validSetId is reused here. For "validset.png", resId is already set, so this later
			// assignment cannot override it.
			validSetId=R.drawable.validset2;
	    	}
	    resId=resId==-1?validSetId:resId;
		// The one image goes in at level 0 of a LevelListDrawable. Its bounds are set to its
		// intrinsic size so the TextView lays it out at its natural width and height.
		LevelListDrawable d = new LevelListDrawable();
        Drawable empty = context.getResources().getDrawable(resId);
        d.addLevel(0, 0, empty);
        d.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());

        return d;
	}
}

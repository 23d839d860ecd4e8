/*
 * Runs a card table on a full-screen SurfaceView: a background thread keeps drawing one of two
 * wood backgrounds and then the GameBoard, while touches on the UI thread go to the same
 * GameBoard. onCreate reads the launch extras and fills the shared GameState singleton with the
 * joker option, mode, host role and turn flags. For a two-player game it also opens a server or
 * client connection on port 8988 before the board is built. onResume starts the draw thread,
 * onPause stops and joins it, and onDestroy closes the links and resets GameState.
 */
package com.pelnetec.deck;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;

import com.connection.wifi.ClientConnection;
import com.connection.wifi.ServerConnection;

/**
 * Game Activity Class
 */

public class DeckMain extends Activity implements OnTouchListener {
	private GameView view;
	private GameBoard game;
	protected boolean multiplayer;
	private String hostAddress;
	private boolean isHost;
	private ServerConnection serverConnection;
	private ClientConnection clientConnection;
	private Bitmap woodBackground;
	private Bitmap reverseWoodBackground;
	
	/**
	 * Written on the UI thread and read by the draw loop on its own thread; volatile makes a
	 * cleared flag visible to the loop, so it leaves its while on the next check.
	 */
	volatile boolean running = true;
	ProgressDialog progressDialog = null;

	/**
	 * Initialize screen dimensions
	 */
	@SuppressLint("NewApi")
	private void initScreenSize() {
		int width, height;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// Display.getSize exists only from API 13; older devices fall back to the deprecated width
		// and height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth(); // deprecated
			height = display.getHeight(); // deprecated
		}

		// onCreate scales both backgrounds to these static sizes, so this must run before that
		// scaling.
		ScreenSize.screenWidth = width;
		ScreenSize.screenHeight = height;
	}

	/**
	 * Implements the draw loop
	 *
	 */
	public class GameView extends SurfaceView implements Runnable {

		Thread thread = null;
		SurfaceHolder holder = getHolder();

		public GameView(Context context) {
			super(context);
		}

		public void stopThread() {
			running = false;
			// Clearing running first lets the loop exit, and the join then waits for the frame in
			// progress to be posted, so no drawing happens after onPause returns.
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}

		public void startThread() {
			running = true;
			thread = new Thread(this);
			thread.start();
			// The idle counter is reset so the idleSeconds <= 3 check in run lets frames draw
			// again right after a resume.
			game.resetIdle();
		}

		public void run() {
			while (running) {
				// A frame is drawn only when the surface exists and the game has been idle for at
				// most three seconds; otherwise the loop keeps checking the condition.
				if (holder.getSurface().isValid() && game.idleSeconds <= 3) {
					Canvas canvas = holder.lockCanvas();
					// The wood background is used when myTurn or pending is set, and the
					// reversed wood otherwise.
					if (GameState.getInstance().myTurn
							|| GameState.getInstance().pending) {
						canvas.drawBitmap(woodBackground, 0, 0, null);
					} else {
						canvas.drawBitmap(reverseWoodBackground, 0, 0, null);
					}
					game.draw(DeckMain.this, canvas);
					holder.unlockCanvasAndPost(canvas);
					try {
						// With a 5 ms sleep after each posted frame, the loop posts at most about
						// 200 frames per second.
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * End the round.
	 */
	public void endRound() {
		game.endRound();
	}

	/*
	 * Back Key Listener
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setMessage("Are you sure you want to quit the Game?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// In a multiplayer game, action 0 is sent through the game before the
						// activity closes.
						if (GameState.getInstance().isMultiplayer()) {
							game.sendLeave(0);
						}
						finish();
					}
				}).setNegativeButton("No", null).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setting.startGame puts both the MP and OpenJoker extras on either of its branches.
		Bundle extras = getIntent().getExtras();
		boolean multiplayerFlag = extras.getBoolean("MP");
		boolean openJoker = extras.getBoolean("OpenJoker");

		initScreenSize();

		// Android requires requestWindowFeature to be called before setContentView, which is the
		// last call here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		view = new GameView(this);
		view.setOnTouchListener(this);
		
		
		GameState.getInstance().jokerShown = openJoker;

		if (multiplayerFlag) {
			multiplayer = false;
			// The shared state starts in multiplayer mode.
			GameState.getInstance().startMultiplayer();

			// hostaddress and GO are the values Setting.startGame copied from its preferences, and
			// it adds them only for a multiplayer start.
			hostAddress = extras.getString("hostaddress");
			isHost = extras.getBoolean("GO", false);

			GameState.getInstance().other.jokerShown = openJoker;

			// Host and client start with opposite turn flags: the host has myTurn set and
			// startsNextRound cleared, and the client the reverse. Both sides use port 8988, so the
			// two values must stay equal.
			if (isHost) {
				GameState.getInstance().host = true;
				
				serverConnection = new ServerConnection(hostAddress, 8988);
				serverConnection.start();

				GameState.getInstance().myTurn = true;
				GameState.getInstance().startsNextRound = false;
			} else {
				GameState.getInstance().host = false;

				clientConnection = new ClientConnection(hostAddress, 8988);
				clientConnection.start();
				GameState.getInstance().myTurn = false;
				GameState.getInstance().startsNextRound = true;
			}

		} else {
			// In a single-player game myTurn is set, so the wood background is drawn.
			GameState.getInstance().myTurn = true;
		}
		// The board is created only after every GameState flag above has been set.
		game = new GameBoard(this);

		// Each background is decoded and then replaced by a copy scaled to the full screen with
		// filtering off, so the draw loop can draw it at 0,0.
		woodBackground = BitmapFactory.decodeResource(getResources(),
				R.drawable.wood);
		woodBackground = Bitmap.createScaledBitmap(woodBackground,
				ScreenSize.screenWidth, ScreenSize.screenHeight, false);

		reverseWoodBackground = BitmapFactory.decodeResource(getResources(),
				R.drawable.rwood);
		reverseWoodBackground = Bitmap.createScaledBitmap(reverseWoodBackground,
				ScreenSize.screenWidth, ScreenSize.screenHeight, false);

		setContentView(view);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Shutdown runs in this order: the dialog, the game timer, the network links, then the
		// draw flag. GameState.reset() comes last, after the timer and connections are stopped.
		game.hideWaitingDialog();
		game.timer.interrupt();
		// The link of a two-player game closes with the table.
		if (serverConnection != null) {
			serverConnection.close();
		}
		if (clientConnection != null) {
			clientConnection.close();
		}

		running = false;
		GameState.reset();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume: stopping here joins the draw thread, so each resume starts one new
		// thread.
		view.stopThread();
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.startThread();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Point p = new Point();
		// Only down, move and up are forwarded, each as an integer point in view pixels; other
		// actions such as cancel are ignored.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			p.x = (int) event.getX();
			p.y = (int) event.getY();
			game.onTouchStart(p);
			break;
		case MotionEvent.ACTION_MOVE:
			p.x = (int) event.getX();
			p.y = (int) event.getY();
			game.onTouchMove(p);
			break;
		case MotionEvent.ACTION_UP:
			p.x = (int) event.getX();
			p.y = (int) event.getY();
			game.onTouchEnd(p);
			break;
		}
		// Returning true consumes the event, which Android needs after ACTION_DOWN to keep sending
		// the later events of the same gesture.
		return true;
	}
}

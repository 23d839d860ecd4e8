/*
 * Startup screen: a SplashView thread animates a fourteen-frame logo over a wood background and
 * draws start, help and version sprites, while onTouch passes ACTION_DOWN events to the two button
 * sprites. onCreate clears the MP preference, sets up UiScale and ScreenSize, and builds and
 * places the sprites. The start sprite opens Setting, and the help sprite shows instructions
 * through TableOverlay. The volatile paused flag ties the lifecycle to the loop: onResume clears
 * it and starts a thread, onPause sets it and joins that thread, and the end of the loop finishes
 * the activity.
 */
package com.pelnetec.deck;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.LruCache;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;

/**
 * Class implementing start up activity. 
 */

public class Startup extends Activity implements OnTouchListener{
	SplashView splashView;
	/**
	 * Written by onPause and onResume on the UI thread and read by the splash loop on each pass.
	 */
	private volatile boolean paused;
	private TouchSprite startButton, helpButton;
	private TouchSprite versionSprite;
	private ProgressDialog progressDialog;
	
	
	/**
	 * Initialize screen dimensions
	 */
	@SuppressLint("NewApi")
	private void initScreenSize() {
		int width, height;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth(); // deprecated
			height = display.getHeight(); // deprecated
		}

		// onCreate calls this before the button sizes and the version position are worked out from
		// these values.
		ScreenSize.screenWidth = width;
		ScreenSize.screenHeight = height;
	}
	
	/**
	 * Class implementing the animation loop
	 *
	 */
	public class SplashView extends SurfaceView implements Runnable {
		Context context;
		Thread thread = null;
		boolean animating = false;
		SurfaceHolder holder = getHolder();
		int frame;

		public SplashView(Context context) {
			super(context);
			this.context = context;
			frame = 0;
		}

		public void startThread() {
			thread = new Thread(this);
			thread.start();
		}

		public void run() {

			// The background is decoded and scaled once per thread, so each resume does this work
			// again.
			Bitmap background = Bitmap.createScaledBitmap(BitmapFactory
					.decodeResource(getResources(), R.drawable.wood4),
					ScreenSize.screenWidth, ScreenSize.screenHeight, false);
			// With the default entry size of one, the cache holds up to 14 bitmaps, one for each
			// logo frame.
			LruCache<Integer, Bitmap> bitmapCache = new LruCache<Integer, Bitmap>(14);
			int frameIndex = 0;

			while (paused == false) {
				if (!holder.getSurface().isValid()) {
					continue;
				}

				frameIndex++;
				// The increment comes before the modulo, so the first frame index is 1; the
				// sequence runs 1 to 13 and then wraps to 0.
				frameIndex = (frameIndex) % 14;
				final Canvas canvas = holder.lockCanvas();
				canvas.drawBitmap(background, 0, 0, null);

				// A frame that is not cached is decoded from the drawable named logo plus its
				// index and drawn with no pause. A cached frame waits 100 ms, so after the first
				// cycle the animation runs at no more than about 10 frames per second.
				Bitmap bitmap = bitmapCache.get(frameIndex);
				if (bitmap == null) {
					int imageResource = getResources()
							.getIdentifier(
									("logo" + Integer.toString(frameIndex)),
									"drawable", getPackageName());
					bitmap = UiScale.getInstance().scaleBitmap(BitmapFactory.decodeResource(getResources(), imageResource), ScreenSize.screenWidth, 0);
					bitmapCache.put(frameIndex, bitmap);
					bitmap = bitmapCache.get(frameIndex);

				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// The logo sits toPixels(40) pixels below the top, and the buttons and version
				// label are drawn over it on each frame.
				canvas.drawBitmap(bitmap, 0 , UiScale.getInstance().toPixels(40), null);
				
				startButton.draw(canvas);
				helpButton.draw(canvas);
				versionSprite.draw(canvas);
				holder.unlockCanvasAndPost(canvas);
			}
			
			//Finish Startup activity if thread has stopped (because of onPause())
			finish();
		}
	}
	
	/**
	 * Start the settings activity
	 */
	
	public void startGame() {
		showProgress();
		Intent intent = new Intent(this, Setting.class);
		startActivity(intent);
	}
	
	/**
	 * Show progress dialog
	 */
	protected void showProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = DialogHelper.progressDialog(this);
	}
	
	/**
	 * dismiss progress dialog
	 */
	protected void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}


	/**
	 *Back Key Listener
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this).setMessage("Are you sure you want to quit the Game?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();    
			}
		}).setNegativeButton("No", null).show();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// UiScale is initialised from the display metrics before any getInstance call below.
		UiScale.init(getResources().getDisplayMetrics());
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// MP is cleared on every launch, so a multiplayer flag saved earlier does not reach
		// Setting.startGame.
		SharedPreferences prefs = getSharedPreferences("Deck", MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean("MP", false);
		editor.commit();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		initScreenSize();
		splashView = new SplashView(this);
		splashView.setOnTouchListener(this);
		
		//Load help button
		int width = ScreenSize.screenWidth / 2 - UiScale.getInstance().toPixels(15);
		Bitmap helpBitmap = UiScale.getInstance().scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.inst), width, UiScale.getInstance().toPixels(60));

		// Help's x is the centre x minus the help bitmap's width, start's x is the centre x, and
		// both use the centre y.
		helpButton = new TouchSprite(helpBitmap, new Point(UiScale.getInstance().getCenterX() - helpBitmap.getWidth(), UiScale.getInstance().getCenterY()));
		helpButton.setListener(new TouchSprite.TouchListener() {

			@Override
			public void onPress(int x, int y) {
				TableOverlay to =  new TableOverlay(getBaseContext());
				to.showInstructions(Startup.this);
			}

			@Override
			public void onRelease(int x, int y) {

			}

			@Override
			public void onMove(int x, int y) {

			}
		});
		
		//Load start button.
		Bitmap startBitmap = UiScale.getInstance().scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.start), width, UiScale.getInstance().toPixels(60));

		startButton = new TouchSprite(startBitmap, new Point(UiScale.getInstance().getCenterX(), UiScale.getInstance().getCenterY()));
		startButton.setListener(new TouchSprite.TouchListener() {

			@Override
			public void onPress(int x, int y) {
				// startGame shows the progress dialog and opens Setting, and finishing right after
				// keeps Startup off the back stack.
				startGame();
				finish();
			}

			@Override
			public void onRelease(int x, int y) {

			}

			@Override
			public void onMove(int x, int y) {

			}
		});
		
		//Version sprite
		Bitmap versionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.version);
		versionBitmap = UiScale.getInstance().scaleBitmap(versionBitmap, UiScale.getInstance().toPixels(100), 0);
		
		// The version label is centred across the screen, with x = (screen width - bitmap width) /
		// 2, and its y is toPixels(150) above the bottom.
		versionSprite = new TouchSprite(versionBitmap, new Point((ScreenSize.screenWidth - versionBitmap.getWidth()) / 2, ScreenSize.screenHeight - UiScale.getInstance().toPixels(150)));
		
		setContentView(splashView);

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideProgress();	
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Ends the splash loop, which then finishes this activity. Waiting for it lets no old
		// thread run on into the next resume.
		paused = true;
		try {
			splashView.thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts a new splash thread, once paused is cleared.
		paused = false;
		splashView.startThread();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN is handled, and each down goes to both button sprites with the same
		// integer coordinates.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			helpButton.dispatch((int)event.getX(), (int)event.getY(), MotionEvent.ACTION_DOWN);
			startButton.dispatch((int)event.getX(), (int)event.getY(), MotionEvent.ACTION_DOWN);
			break;
		}
		// Returning true keeps the rest of each gesture coming to this listener.
		return true;
	}
}

/*
 * Overlays a pulsing tint on another view. The reference view's background bitmap is recoloured so
 * that near-white pixels take the chosen colour and every other pixel becomes transparent, then
 * scaled to that view's measured size. A worker thread started by start sweeps the shared Paint's
 * alpha up and down and asks onDraw to repaint; stop ends it.
 */
package it.box.android.mp3player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import it.box.android.util.ThreadUtil;

public class AnimView extends View {
	
	private int pColor = Color.GREEN;
	private int pSleep = 50;
	private int pIncrement = 1;
	private View ref = null;
	private Bitmap bitOriginal = null;
	private Bitmap bitDraw = null;
	private Paint p = new Paint();
	/**
	 * Read by the worker loop and by onDraw, and cleared from stop; volatile so the worker sees
	 * the cleared value.
	 */
	private volatile boolean bTh = false;
	private Thread th = null;
	private boolean bPositive = true;
	/**
	 * Created on the constructing thread, so invalidate calls posted by the worker run on that
	 * thread's looper rather than on the worker.
	 */
	private Handler mioHandler = new Handler();
	
	public AnimView(Context context, View reference) {
		super(context);
		
		ref = reference;
		
		// The reference view must already be measured, because its measured size sets the scaled
		// bitmap, and its background must be a BitmapDrawable or the cast throws.
		buildImage();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isAnimating()) {
			canvas.drawBitmap(bitDraw, 0, 0, p);
		}
	}
	
	private void buildImage() {
		Bitmap tmp;
		
		tmp = ((BitmapDrawable) ref.getBackground()).getBitmap();
		
		bitOriginal = tmp.copy(Bitmap.Config.ARGB_8888, true);
		int x, y;
		int rgb;
		
		for (x = 0; x < tmp.getWidth(); x++) {
			for (y = 0; y < tmp.getHeight(); y++) {
				rgb = tmp.getPixel(x, y);
				
				// Only pixels with every channel at least 200 keep the tint: (200,210,230) is
				// coloured, while (255,255,199) becomes transparent.
				if (Color.red(rgb) >= 200 && Color.green(rgb) >= 200 && Color.blue(rgb) >= 200 && rgb != 0) {
					bitOriginal.setPixel(x, y, getColor());
				} else {
					bitOriginal.setPixel(x, y, 0);
				}
			}
		}
		bitDraw = Bitmap.createScaledBitmap(bitOriginal,
											ref.getMeasuredWidth(),
											ref.getMeasuredHeight(),
											false);
	}
	
	public boolean start() {
		boolean r = true;
		
		if (th == null || !th.isAlive()) {
			th = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Log.d("AnimView", "AnimView Thread start");
						int alpha;
						bPositive = true;
						p.setAlpha(0);
						// Alpha bounces between 0 and 255; with step 1 and 50 ms sleep, one sweep
						// takes 256 steps, about 12.8 seconds, before the clamp flips direction.
						while (bTh) {
							alpha = p.getAlpha();
							if (bPositive)
								alpha += getIncrement();
							else
								alpha -= getIncrement();
							
							if (alpha < 0) {
								alpha = 0;
								bPositive = true;
							} else if (alpha > 255) {
								alpha = 255;
								bPositive = false;
							}
							
							postAlpha( alpha );
							
							Thread.sleep(getSleep());
						}
						Log.d("AnimView", "AnimView Thread stop");
					} catch (InterruptedException e) {
						Log.d("AnimView", "Bloccata AnimView");
					}
				}
				
				private void postAlpha(int pAlpha) {
					p.setAlpha(pAlpha);
					mioHandler.post(new Runnable() {
						@Override
						public void run() {
							invalidate();
						}
					});
				}
			});
			
			bTh = true;
			th.start();
		} else {
			r = false;
		}
		
		return r;
	}
	
	public boolean stop() {
		boolean r = true;
		
		if (th != null && th.isAlive()) {
			bTh = false;
			// Returns whatever ThreadUtil.isClosed reports; with no live thread the result is
			// false.
			r = ThreadUtil.isClosed(th, true, false);
			invalidate();
		} else {
			r = false;
		}
		return r;
	}
	
	public boolean isAnimating() {
		return bTh;
	}
	
	public void setColor(int c) {
		pColor = c;
		// The colour is baked into the pixels, so the bitmap must be rebuilt.
		buildImage();
	}
	
	public int getColor() {
		return pColor;
	}
	
	public int getSleep() {
		return pSleep;
	}
	
	public void setSleep(int sleep) {
		pSleep = sleep;
	}

	public int getIncrement() {
		return pIncrement;
	}
	
	public void setIncrement(int increment) {
		pIncrement = increment;
	}
	
}

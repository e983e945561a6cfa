package com.dalvolor.osnativefuncs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Renders its content into an offscreen bitmap whose size comes from the scale values, and reports
 * completion through a callback.
 */
public class CaptureWebView extends WebView {

	/** Callback when the capture completed. */
	public interface CaptureCallback {

		/**
		 * Called when the capture completed.
		 * 
		 * @param view
		 *            capture view
		 */
		void onCaptured(CaptureWebView view);
	}

	private boolean captured = false;
	private Bitmap bitmap = null;
	private Canvas canvas = null;
	private float scale = 0;
	private float scaleDefault = 0;
	private CaptureCallback callback = null;

	public CaptureWebView(Context context) {
		super(context);
	}

	public CaptureWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CaptureWebView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// Only the draw started by startCapture matches, because the canvas is compared with the
		// one built there.
		if (this.canvas != null && this.canvas.equals(canvas) && callback != null) {
			// State is cleared and captured set before the call, so getBitmap works inside the
			// callback and the callback may start another capture.
			CaptureCallback tmp = callback;
			callback = null;
			this.canvas = null;
			captured = true;
			tmp.onCaptured(CaptureWebView.this);
		}
	}

	/**
	 * @see android.view.View#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		boolean result = false;

		// Other actions are not passed on and are reported as unhandled.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// ビューの幅・高さ+1px分、負方向にずらしてタッチを渡す
			ev.setLocation(ev.getX() - getWidth() - 1.0F, ev.getY() - getHeight() - 1.0F);
			result = super.dispatchTouchEvent(ev);
		}

		return result;
	}

	/**
	 * Releases the capture data held by this object. The capture data should be used before call this method.
	 * 
	 */
	public void recycleBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Returns the capture data once the capture has completed.
	 * 
	 * @return capture data, or null if not captured
	 */
	public Bitmap getBitmap() {
		return captured ? bitmap : null;
	}

	// キャプチャ後データの幅を取得
	private int getCaptureBitmapWidth() {
		// Requires a nonzero scaleDefault. Example: scale 2.0, default 1.0 and width 480 give 960.
		return (int) (scale / scaleDefault * (float) getWidth());
	}

	// キャプチャ後データの高さを取得
	private int getCaptureBitmapHeight() {
		// Truncated toward zero. Example: content height 1000 at scale 1.5 gives 1500.
		return (int) (getContentHeight() * scale);
	}

	// キャプチャ後データを生成
	private Bitmap createCaptureBitmap(int width, int height) {
		Bitmap bitmap = null;

		// Returns null for a nonpositive size or when allocation fails. RGB_565 takes 2 bytes per
		// pixel, so 960 x 1500 needs 2,880,000 bytes.
		if (height > 0 && width > 0) {
			try {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			} catch (final OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Checks for the capture area is allocatable. This method only checks if there are enough memories to hold the
	 * capture data.
	 * 
	 * @return true:capture area allocatable, false:capture area can not be allocated.
	 */
	public boolean checkCaptureBitmap() {
		boolean result = false;

		// The bitmap is freed at once, so true only means memory was available at that moment.
		Bitmap bitmap = createCaptureBitmap(getCaptureBitmapWidth(), getCaptureBitmapHeight());

		if (bitmap != null) {
			bitmap.recycle();
			result = true;
		}

		return result;
	}

	/**
	 * Sets the standard scale of WebView.
	 * 
	 * @param scale
	 *            standard scale of WebView
	 */
	public void setScaleDefault(float scale) {
		scaleDefault = scale;
	}

	/**
	 * Sets scale of WebView.
	 * 
	 * @param scale
	 *            scale of WebView
	 */
	public void setScale(float scale) {
		this.scale = scale;
	}

	/**
	 * Starts to capture the content. After draw completed, callback's onCaptured call.
	 * 
	 * @param callback
	 *            callback when draw completed
	 * @return true:capture start ok, false:capture can not be started.
	 */
	public boolean startCapture(final CaptureCallback callback) {
		boolean result = false;

		if (callback != null) {
			final int WIDTH = getCaptureBitmapWidth();
			final int HEIGHT = getCaptureBitmapHeight();
			// Width is checked later in createCaptureBitmap.
			if (HEIGHT > 0) {
				captured = false;
				// The old buffer is released before allocating so both are not held at once.
				recycleBitmap();
				bitmap = createCaptureBitmap(WIDTH, HEIGHT);
				if (bitmap != null) {
					this.callback = callback;
					canvas = new Canvas(bitmap);
					// draw hands this canvas to onDraw, so the callback can run before this method
					// returns.
					draw(canvas);
					result = true;
				}
			}
		}

		return result;
	}
}

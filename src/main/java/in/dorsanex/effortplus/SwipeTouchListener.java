/*
 * Touch listener that passes every event to a gesture detector and turns flings into four swipe
 * callbacks, which are empty so that subclasses can override them. A fling counts as a swipe only
 * along its dominant axis, and only when it moves more than 100 pixels at more than 100 pixels per
 * second on that axis.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
	private GestureDetectorCompat gestureDetector;

	public SwipeTouchListener(Context context) {
		gestureDetector = new GestureDetectorCompat(context, new SwipeGestureListener());
	}

	public void onSwipeRight() {

	}

	public void onSwipeLeft() {

	}

	public void onSwipeUp() {

	}

	public void onSwipeDown() {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private final class SwipeGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_LENGTH = 100;
		private static final int SWIPE_VELOCITY = 100;

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;

			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The larger movement picks the axis: dx 150 and dy 40 is horizontal, and with x
				// velocity over 100 it calls onSwipeRight.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_LENGTH && Math.abs(velocityX) > SWIPE_VELOCITY) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
						result = true;
					}
				} else if (Math.abs(diffY) > SWIPE_LENGTH && Math.abs(velocityY) > SWIPE_VELOCITY) {
					if (diffY > 0) {
						onSwipeDown();
					} else {
						onSwipeUp();
					}
					result = true;
				}
			} catch (Exception exception) {
			}

			return result;
		}
	}
}

/*
 * Tracks a pair of pointers and turns their movement into a transform gesture for a
 * TransformListener. A second finger going down starts a gesture through onBegin, whose return
 * value sets inProgress. Each move compares the current event with a stored earlier copy,
 * prevEvent, in updateVectors, which yields the pointer-to-pointer vector, the midpoint focus and
 * the summed pressure, and then calls onScale. Lifting, cancelling or a missing tracked pointer
 * ends the gesture through onEnd, and reset recycles the stored event copies. The invalid flag
 * blocks all handling until the next ACTION_DOWN resets it.
 */
package app.chat;

import android.view.MotionEvent;
import android.view.View;

public class MultiTouchDetector {
	private final TransformListener listener;
	private MotionEvent prevEvent;
	private MotionEvent curEvent;
	private float focusX;
	private float focusY;
	private float startVecX;
	private float startVecY;
	private float curVecX;
	private float curVecY;
	private boolean inProgress;
	private float curLength;
	private float startLength;
	private float scaleFactor;
	private float curPressure;
	private float prevPressure;
	private long timeDelta;
	private boolean invalid;
	private boolean moveStarted;
	private int pointerId1;
	private int pointerId2;
	private Vector2 vector;

	MultiTouchDetector(TransformListener listener) {
		this.listener = listener;
		this.vector = new Vector2();
	}

	boolean onTouchEvent(View v, MotionEvent event) {
		final int action = event.getActionMasked();
		// Every new touch sequence starts from a clean state, which also clears invalid before the
		// check below.
		if (action == MotionEvent.ACTION_DOWN) {
			reset();
		}
		if (invalid) {
			return false;
		}
		if (!inProgress) {
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					pointerId1 = event.getPointerId(0);
					moveStarted = true;
					break;
				}

				// The pointer that just went down becomes pointerId2. If pointerId1 is absent from
				// this event, or is that same pointer, another pointer present is chosen as
				// pointerId1.
				case MotionEvent.ACTION_POINTER_DOWN: {
					if (prevEvent != null) {
						prevEvent.recycle();
					}
					prevEvent = MotionEvent.obtain(event);
					timeDelta = 0;
					int index1 = event.getActionIndex();
					int index2 = event.findPointerIndex(pointerId1);
					pointerId2 = event.getPointerId(index1);
					boolean pointer1Down = index2 >= 0;
					if (!pointer1Down || index2 == index1) {
						pointerId1 = event.getPointerId(findNewPointerIndex(event, pointerId2, -1));
					}
					moveStarted = false;
					updateVectors(v, event);
					inProgress = listener.onBegin(v, this);
					break;
				}

				case MotionEvent.ACTION_UP: {
					reset();
					break;
				}
				default:
					break;
			}
		} else {
			switch (action) {
				case MotionEvent.ACTION_POINTER_UP: {

					boolean updatePrevious = false;
					int pointerCount = event.getPointerCount();
					int actionIndex = event.getActionIndex();
					int actionId = event.getPointerId(actionIndex);
					// With more than two pointers, lifting a tracked pointer swaps in an untracked
					// remaining one and restarts the gesture with onEnd then onBegin. moveStarted
					// records whether pointer 1 (true) or pointer 2 (false) was replaced.
					if (pointerCount > 2) {
						if (actionId == pointerId1) {
							int newIndex = findNewPointerIndex(event, pointerId2, actionIndex);
							if (newIndex >= 0) {
								listener.onEnd(v, this);
								pointerId1 = event.getPointerId(newIndex);
								moveStarted = true;
								prevEvent = MotionEvent.obtain(event);
								updateVectors(v, event);
								inProgress = listener.onBegin(v, this);
							} else {
								updatePrevious = true;
							}
						} else if (actionId == pointerId2) {
							int newIndex = findNewPointerIndex(event, pointerId1, actionIndex);
							if (newIndex >= 0) {
								listener.onEnd(v, this);
								pointerId2 = event.getPointerId(newIndex);
								moveStarted = false;
								prevEvent = MotionEvent.obtain(event);
								updateVectors(v, event);
								inProgress = listener.onBegin(v, this);
							} else {
								updatePrevious = true;
							}
						}
						prevEvent.recycle();
						prevEvent = MotionEvent.obtain(event);
						updateVectors(v, event);
					} else {
						updatePrevious = true;
					}
					// With two or fewer pointers, or when no replacement is found, the gesture
					// ends. The focus is set to the staying pointer's position before onEnd, and
					// that pointer is kept as pointerId1 after reset so a later second finger
					// pairs with it.
					if (updatePrevious) {
						updateVectors(v, event);
						int id = pointerId1 != actionId ? pointerId1 : pointerId2;
						int index = event.findPointerIndex(id);
						focusX = event.getX(index);
						focusY = event.getY(index);
						listener.onEnd(v, this);
						reset();
						pointerId1 = id;
						moveStarted = true;
					}
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					updateVectors(v, event);
					float scale = curPressure / prevPressure;
					float scaleThreshold = 0.67f;
					// skip events whose pressure dropped sharply since the previous one
					if (scale > scaleThreshold && listener.onScale(v, this)) {
						// prevEvent advances only when onScale returns true, so the next step is
						// measured from this event; when it returns false, later steps keep
						// measuring from the older stored event.
						prevEvent.recycle();
						prevEvent = MotionEvent.obtain(event);
					}
					break;
				}
				// Unlike ACTION_CANCEL below, a final ACTION_UP resets without calling onEnd.
				case MotionEvent.ACTION_UP: {
					reset();
					break;
				}

				case MotionEvent.ACTION_CANCEL: {
					listener.onEnd(v, this);
					reset();
					break;
				}

				// Another pointer going down during a gesture ends it and starts a new one that
				// pairs the new pointer with a previous one. pointerId1 is kept if moveStarted is
				// true; otherwise the old pointerId2 takes its place. Both ids are saved first
				// because reset sets them to -1.
				case MotionEvent.ACTION_POINTER_DOWN: {
					listener.onEnd(v, this);
					final int index1 = pointerId1;
					final int index2 = pointerId2;
					reset();
					prevEvent = MotionEvent.obtain(event);
					pointerId1 = moveStarted ? index1 : index2;
					int pointerIndex = event.getActionIndex();
					pointerId2 = event.getPointerId(pointerIndex);
					moveStarted = false;
					boolean pointer1Down = event.findPointerIndex(pointerId1) >= 0;
					if (!pointer1Down || pointerId1 == pointerId2) {
						pointerId1 = event.getPointerId(findNewPointerIndex(event, pointerId2, -1));
					}
					updateVectors(v, event);
					inProgress = listener.onBegin(v, this);
					break;
				}

				default:
					break;
			}
		}

		return true;
	}

	/**
	 * Returns the first index that is neither oldIndex nor the existing pointer's index, or -1 if
	 * there is none. With three pointers, existing at index 0 and oldIndex 1, the result is 2;
	 * passing -1 as oldIndex skips only the existing pointer.
	 */
	private int findNewPointerIndex(MotionEvent event, int existingPointerId, int oldIndex) {
		int newIndex = -1;
		int count = event.getPointerCount();
		int existingIndex = event.findPointerIndex(existingPointerId);
		for (int i = 0; i < count; i++) {
			if (i == oldIndex || i == existingIndex) {
				// skip old pointer
				continue;
			}
			newIndex = i;
			break;
		}
		return newIndex;
	}

	private void updateVectors(View v, MotionEvent event) {
		if (curEvent != null) {
			curEvent.recycle();
		}
		curEvent = MotionEvent.obtain(event);

		// The cached lengths and factor use -1 as "not computed", since a length is never
		// negative; the getters fill them on first use after each update.
		curLength = -1.0f;
		startLength = -1.0f;
		scaleFactor = -1.0f;
		vector.set(0, 0);

		final MotionEvent prev = prevEvent;
		final int index11 = prev.findPointerIndex(pointerId1);
		final int index12 = prev.findPointerIndex(pointerId2);
		final int index21 = event.findPointerIndex(pointerId1);
		final int index22 = event.findPointerIndex(pointerId2);
		// If either tracked pointer is absent from the stored or the current event, no vectors are
		// computed, the detector turns invalid, and any running gesture is ended.
		if (index11 < 0 || index12 < 0 || index21 < 0 || index22 < 0) {
			invalid = true;
			if (inProgress) {
				listener.onEnd(v, this);
			}
			return;
		}
		float px0 = prev.getX(index11);
		float py0 = prev.getY(index11);
		float px1 = prev.getX(index12);
		float py1 = prev.getY(index12);
		float cx0 = event.getX(index21);
		float cy0 = event.getY(index21);
		float cx1 = event.getX(index22);
		float cy1 = event.getY(index22);

		float pvx = px1 - px0;
		float pvy = py1 - py0;
		float cvx = cx1 - cx0;
		float cvy = cy1 - cy0;

		vector.set(cvx, cvy);

		startVecX = pvx;
		startVecY = pvy;
		curVecX = cvx;
		curVecY = cvy;
		// The focus is the midpoint of the two current pointers: at (0, 0) and (100, 40), the
		// vector is (100, 40) and the focus is (50, 20).
		focusX = cx0 + cvx * 0.5f;
		focusY = cy0 + cvy * 0.5f;
		timeDelta = event.getEventTime() - prev.getEventTime();
		curPressure = event.getPressure(index21) + event.getPressure(index22);
		prevPressure = prev.getPressure(index11) + prev.getPressure(index12);
	}

	private void reset() {
		if (prevEvent != null) {
			prevEvent.recycle();
			prevEvent = null;
		}
		if (curEvent != null) {
			curEvent.recycle();
			curEvent = null;
		}
		inProgress = false;
		pointerId1 = -1;
		pointerId2 = -1;
		invalid = false;
	}

	boolean isInProgress() {
		return inProgress;
	}

	float getFocusX() {
		return focusX;
	}

	float getFocusY() {
		return focusY;
	}

	private float getCurLength() {
		if (curLength == -1) {
			curLength = (float) Math.sqrt(curVecX * curVecX + curVecY * curVecY);
		}
		return curLength;
	}

	Vector2 getVector() {
		return vector;
	}

	private float getStartLength() {
		if (startLength == -1) {
			startLength = (float) Math.sqrt(startVecX * startVecX + startVecY * startVecY);
		}
		return startLength;
	}

	/**
	 * Ratio of the current to the stored pointer distance: 150 / 100 gives 1.5 and 50 / 100 gives
	 * 0.5. Pointers that coincide in the stored event make the divisor 0, so the float result is
	 * Infinity or NaN rather than an exception.
	 */
	public float getScaleFactor() {
		if (scaleFactor == -1) {
			scaleFactor = getCurLength() / getStartLength();
		}
		return scaleFactor;
	}
}

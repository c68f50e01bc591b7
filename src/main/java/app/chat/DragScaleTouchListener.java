/*
 * Makes a view draggable, scalable and rotatable by touch. Every event first goes to a
 * MultiTouchDetector, whose TransformGestureAdapter calls back into applyTransform for two-finger
 * changes. It also goes to a GestureDetector, which raises tap, down and long-press callbacks.
 * onTouch itself then handles single-finger dragging while no two-finger gesture is running. On
 * release it reports a drop over boundsView, leaves the view where it is over imageView, or
 * animates its translation back to zero. The adapter reads the enabled flags, the scale limits and
 * consumeEvents on each gesture step.
 */
package app.chat;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DragScaleTouchListener implements View.OnTouchListener {
	private TapCallback tapCallback;
	private SelectionListener3 selectionListener;
	private View boundsView;
	private RelativeLayout container;
	private ImageView imageView;
	private float downX, downY;
	private float rawDownX, rawDownY;
	boolean rotateEnabled = true;
	boolean moveEnabled = true;
	boolean scaleEnabled = true;
	float minScale = 0.2f;
	float maxScale = 10f;
	private int activePointerId = -1;
	private GestureCallback gestureCallback;
	/**
	 * Scratch rectangle that hitTest overwrites on every call, so the bounds set in the
	 * constructor are replaced before any test; location is likewise reused scratch for on-screen
	 * positions.
	 */
	private Rect hitRect;
	private int[] location = new int[2];

	boolean consumeEvents = true;
	private MultiTouchDetector multiTouchDetector;
	private final GestureDetector gestureDetector;

	public DragScaleTouchListener(View boundsView, RelativeLayout container, ImageView imageView, SelectionListener3 selectionListener, Context context) {
		multiTouchDetector = new MultiTouchDetector(new TransformGestureAdapter(this));
		gestureDetector = new GestureDetector(context, new GestureTapListener());

		this.boundsView = boundsView;
		this.container = container;
		this.imageView = imageView;
		this.selectionListener = selectionListener;

		if (boundsView != null) {
			hitRect = new Rect(boundsView.getLeft(), boundsView.getTop(), boundsView.getRight(), boundsView.getBottom());
		} else {
			hitRect = new Rect(0, 0, 0, 0);
		}
	}

	/**
	 * The pivot moves to the gesture focus first, with the visible position kept, so the scale and
	 * rotation set afterwards turn around that focus. Scale is clamped to the params' range: a
	 * current scale of 2 times a factor of 6 gives 12, which a maxScale of 10 clamps to 10.
	 */
	void applyTransform(View v, TransformParams p) {
		setPivotKeepPosition(v, p.pivotX, p.pivotY);
		translateView(v, p.translateX, p.translateY);
		float scale = Math.max(p.minScale, Math.min(p.maxScale, v.getScaleX() * p.scale));
		v.setScaleX(scale);
		v.setScaleY(scale);
		float rotation = normalizeAngle(v.getRotation() + p.rotation);
		v.setRotation(rotation);
	}

	private void translateView(View v, float deltaX, float deltaY) {
		// map to parent coordinate system
		float[] d = new float[]{deltaX, deltaY};
		// mapVectors applies the view's scale and rotation but not its translation, so a local
		// drag of 10 on a view scaled 2 becomes 20 in the parent.
		v.getMatrix().mapVectors(d);
		v.setTranslationX(v.getTranslationX() + d[0]);
		v.setTranslationY(v.getTranslationY() + d[1]);
	}

	/**
	 * set pivot without changing view position
	 */
	private void setPivotKeepPosition(View v, float pivotX, float pivotY) {
		if (v.getPivotX() == pivotX && v.getPivotY() == pivotY) {
			return;
		}
		// The view's local origin is mapped to parent space before and after the pivot change, and
		// the drift between the two is subtracted from the translation. With scale 2 and pivot x
		// moving from 0 to 50, the origin's parent x shifts by -50, so translationX rises by 50
		// and nothing visibly moves.
		float[] before = new float[]{0, 0};
		v.getMatrix().mapPoints(before);
		v.setPivotX(pivotX);
		v.setPivotY(pivotY);
		float[] after = new float[]{0, 0};
		v.getMatrix().mapPoints(after);
		float beforeX = before[0], beforeY = before[1];
		float afterX = after[0], afterY = after[1];
		float offsetX = afterX - beforeX, offsetY = afterY - beforeY;
		v.setTranslationX(v.getTranslationX() - offsetX);
		v.setTranslationY(v.getTranslationY() - offsetY);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Both detectors see every event, even when moving is disabled, so two-finger gestures and
		// tap callbacks keep working; the early return below only skips single-finger dragging.
		multiTouchDetector.onTouchEvent(view, event);
		gestureDetector.onTouchEvent(event);

		if (!moveEnabled) {
			return true;
		}

		final int action = event.getAction();
		// Raw screen coordinates are kept for hitTest, which compares them against on-screen
		// locations.
		final int x = (int) event.getRawX();
		final int y = (int) event.getRawY();
		final int actionMasked = event.getActionMasked() & action;

		switch (actionMasked) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				rawDownX = event.getRawX();
				rawDownY = event.getRawY();
				activePointerId = event.getPointerId(0);
				view.bringToFront();
				notifySelection(view, true);
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				break;
			}
			case MotionEvent.ACTION_MOVE: {

				// Because the view moves under the finger, the local position returns to about
				// downX after each translation, so the offset from the down point acts as the step
				// since the last move. Dragging pauses while the detector reports a two-finger
				// gesture.
				int pointerIndex = event.findPointerIndex(activePointerId);
				if (pointerIndex != -1) {
					float currentX = event.getX(pointerIndex);
					float currentY = event.getY(pointerIndex);
					if (!multiTouchDetector.isInProgress()) {
						translateView(view, currentX - downX, currentY - downY);
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				activePointerId = -1;
				// On release, raw coordinates decide the outcome. Inside boundsView, a drop is
				// reported to tapCallback if one is set. Inside imageView, the view stays put.
				// Elsewhere, only its translation animates back to zero, and scale and rotation
				// are kept.
				if (boundsView != null && hitTest(boundsView, x, y)) {
					if (tapCallback != null) {
						tapCallback.onDrop(view);
					}
				} else {
					if (hitTest(imageView, x, y)) {
					} else {
						view.animate().translationX(0).translationY(0);
					}
				}
				notifySelection(view, false);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// The lifted pointer's index comes from the action bits. If it was the tracked
				// pointer, tracking passes to the other of the first two indices (lifting index 0
				// picks 1, otherwise 0), and the down point is rebased so the next move does not
				// jump.
				int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerId = event.getPointerId(pointerIndex);
				if (pointerId == activePointerId) {
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					downX = event.getX(newPointerIndex);
					downY = event.getY(newPointerIndex);
					activePointerId = event.getPointerId(newPointerIndex);
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				activePointerId = -1;
				break;
		}
		return true;
	}

	/**
	 * Whatever the view type or tapCallback state, each branch makes the same call: onSelected for
	 * true, onDeselected for false, and nothing when no listener is set.
	 */
	private void notifySelection(View view, boolean selection) {
		if (view instanceof TextView) {
			if (tapCallback != null) {
				if (selectionListener != null) {
					if (selection)
						selectionListener.onSelected();
					else
						selectionListener.onDeselected();
				}
			} else {
				if (selectionListener != null) {
					if (selection)
						selectionListener.onSelected();
					else
						selectionListener.onDeselected();
				}
			}
		} else {
			if (selectionListener != null) {
				if (selection)
					selectionListener.onSelected();
				else
					selectionListener.onDeselected();
			}
		}
	}

	/**
	 * The drawing rect is in the view's own coordinates; offsetting it by the on-screen location
	 * puts it in the same space as the raw event coordinates passed in.
	 */
	private boolean hitTest(View v, int x, int y) {
		v.getDrawingRect(hitRect);
		v.getLocationOnScreen(location);
		hitRect.offset(location[0], location[1]);
		return hitRect.contains(x, y);
	}

	public void setGestureCallback(GestureCallback gestureCallback) {
		this.gestureCallback = gestureCallback;
	}

	/**
	 * Only one 360 shift is applied, so inputs between -540 and 540 end up in [-180, 180]; for
	 * example, 170 plus a 30 step gives 200, which is returned as -160.
	 */
	private float normalizeAngle(float angle) {
		if (angle > 180) {
			angle -= 360;
		} else if (angle < -180) {
			angle += 360;
		}
		return angle;
	}

	/**
	 * Forwards GestureDetector events to gestureCallback when one is set; onSingleTapConfirmed
	 * fires only once the double-tap timeout has passed.
	 */
	final class GestureTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (gestureCallback != null) {
				gestureCallback.onClick();
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			if (gestureCallback != null) {
				gestureCallback.onDown();
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			if (gestureCallback != null) {
				gestureCallback.onLongClick();
			}
		}
	}
}

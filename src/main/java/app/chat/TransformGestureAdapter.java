/*
 * Converts MultiTouchDetector callbacks into TransformParams for its owning
 * DragScaleTouchListener. onBegin records the focus and pointer vector that later steps are
 * measured against. onScale builds params from the detector's scale factor, the rotation from that
 * start vector and the focus movement, using 1 or 0 for any feature the owner disables. It applies
 * them with the recorded focus as pivot. The owner's consumeEvents flag decides whether a gesture
 * starts and, inverted, what onScale reports back.
 */
package app.chat;

import android.view.View;

public class TransformGestureAdapter implements TransformListener {
	private DragScaleTouchListener owner;
	private float lastFocusX;
	private float lastFocusY;
	private Vector2 startVector = new Vector2();

	TransformGestureAdapter(DragScaleTouchListener owner) {
		this.owner = owner;
	}

	@Override
	public boolean onBegin(View v, MultiTouchDetector detector) {
		lastFocusX = detector.getFocusX();
		lastFocusY = detector.getFocusY();
		startVector.set(detector.getVector());
		return owner.consumeEvents;
	}

	@Override
	public boolean onScale(View v, MultiTouchDetector detector) {
		TransformParams params = new TransformParams();

		params.scale = owner.scaleEnabled ? detector.getScaleFactor() : 1f;
		params.rotation = owner.rotateEnabled ? AngleUtil.angleBetween(startVector, detector.getVector()) : 0f;
		params.translateX = owner.moveEnabled ? detector.getFocusX() - lastFocusX : 0;
		params.translateY = owner.moveEnabled ? detector.getFocusY() - lastFocusY : 0;
		params.pivotX = lastFocusX;
		params.pivotY = lastFocusY;
		params.minScale = owner.minScale;
		params.maxScale = owner.maxScale;

		owner.applyTransform(v, params);

		// With consumeEvents true this returns false, so the detector keeps its earlier event as
		// the reference for the next step.
		return !owner.consumeEvents;
	}

	@Override
	public void onEnd(View v, MultiTouchDetector detector) {
	}
}

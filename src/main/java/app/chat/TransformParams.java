/*
 * Plain holder for one transform step, passed from TransformGestureAdapter to applyTransform.
 */
package app.chat;

public class TransformParams {
	float translateX;
	float translateY;
	float scale;
	float rotation;
	float pivotX;
	float pivotY;
	float minScale;
	float maxScale;
}

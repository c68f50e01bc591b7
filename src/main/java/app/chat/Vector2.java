package app.chat;

/**
 * A 2D vector between two touch points, used by the sticker gestures.
 */
public class Vector2 {
    public float x;
    public float y;

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(Vector2 other) {
        set(other.x, other.y);
    }
}

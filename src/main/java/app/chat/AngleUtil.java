package app.chat;

public class AngleUtil {

    /**
     * Signed angle in degrees that turns from into to.
     */
    public static float angleBetween(Vector2 from, Vector2 to) {
        double angle = Math.atan2(to.y, to.x) - Math.atan2(from.y, from.x);
        return (float) Math.toDegrees(Math.IEEEremainder(angle, 2 * Math.PI));
    }
}

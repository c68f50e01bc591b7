package app.chat;

/**
 * Sınır kutusunu temsil eden class'dır
 * bbox object'leri bu modele dönüstürülecek **/
public class BoundingBox {
    private double[] values = new double[4];

    /**
     * index must be 0 to 3; a fifth value throws ArrayIndexOutOfBoundsException.
     */
    public void setValue(int index, double val) {
        values[index] = val;
    }
}

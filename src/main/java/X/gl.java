/*
 * Declares an interface of four no-argument methods, each returning a float.
 */
package X;

public interface gl {
    public float a();
    public float b();
    public float c();
    public float d();
}

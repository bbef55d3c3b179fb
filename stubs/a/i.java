// Stand-in for the reactive library's subscriber (no registry serves it under this name).
package a;

public abstract class i<T> {
    /** The next value. */
    public abstract void a_(T value);

    /** The stream completed. */
    public abstract void a();

    /** The stream failed. */
    public abstract void a(Throwable error);
}

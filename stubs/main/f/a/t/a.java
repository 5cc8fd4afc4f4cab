package f.a.t;

/**
 * Short name for the array queue that f.a.j reads: the element array a (its size a power of two),
 * head b and tail c.
 */
public class a<T> {

	public Object[] a = new Object[16];
	public int b;
	public int c;
}

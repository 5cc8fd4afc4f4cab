package e;

/** Short name for Kotlin's Pair: a is first, b is second. */
public final class b_2<A, B> {

	public final A a;
	public final B b;

	public b_2(A a, B b) {
		this.a = a;
		this.b = b;
	}
}

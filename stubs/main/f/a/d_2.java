package f.a;

/** Short name for the coroutine dispatcher that f.a.j extends. */
public abstract class d_2 {}

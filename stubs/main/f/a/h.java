package f.a;

/** Short name for a dispatched task: a runnable that f.a.j queues. */
public abstract class h<T> implements Runnable {}

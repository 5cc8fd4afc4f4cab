package androidx.databinding;

/** The data-binding component interface that the data binding compiler generates; empty here. */
public interface DataBindingComponent {}

package b.k;

import androidx.databinding.DataBindingComponent;

/** Short name for the data-binding component that bindings are made with. */
public interface d_2 extends DataBindingComponent {}

package b.n;

import androidx.lifecycle.ViewModel;

/** Short name for androidx's ViewModel. */
public class u extends ViewModel {}

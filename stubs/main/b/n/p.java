package b.n;

import androidx.lifecycle.Observer;

/** Short name for androidx's Observer: c(v) is onChanged. */
public interface p extends Observer<Object> {

	void c(Object value);

	@Override
	default void onChanged(Object value) {
		c(value);
	}
}

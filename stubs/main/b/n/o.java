package b.n;

import androidx.lifecycle.MutableLiveData;

/** Short name for androidx's MutableLiveData: i(v) is setValue. */
public class o<T> extends MutableLiveData<T> {

	public o() {}

	public o(T value) {
		super(value);
	}

	public final void i(T value) {
		setValue(value);
	}
}

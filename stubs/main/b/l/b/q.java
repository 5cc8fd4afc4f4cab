package b.l.b;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** Short name for androidx's DialogFragment: m0 is onCreateDialog, h() the activity, k() the context. */
public class q extends DialogFragment {

	public Dialog m0(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return m0(savedInstanceState);
	}

	public final Activity h() {
		return getActivity();
	}

	public final Context k() {
		return getContext();
	}
}

package b.h.b;

import android.os.Bundle;
import android.widget.TextView;

import androidx.core.os.BundleKt;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentKt;

import kotlin.Pair;

/**
 * Short names for androidx helpers: d is bundleOf, x is setFragmentResult and E is
 * TextViewBindingAdapter.setText.
 */
public final class b_2 {

	private b_2() {}

	public static Bundle d(e.b_2<?, ?>[] pairs) {
		Pair<?, ?>[] converted = new Pair<?, ?>[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			converted[i] = new Pair<>(pairs[i].a, pairs[i].b);
		}
		return BundleKt.bundleOf((Pair<String, ?>[]) converted);
	}

	public static void x(Fragment fragment, String requestKey, Bundle result) {
		FragmentKt.setFragmentResult(fragment, requestKey, result);
	}

	public static void E(TextView view, CharSequence text) {
		TextViewBindingAdapter.setText(view, text);
	}
}

package c.b.a.a.z;

import com.google.android.material.behavior.SwipeDismissBehavior;

/** スワイプ処理の共通設定。 */
public class a {

	public a(SwipeDismissBehavior<?> target) {
		// Both calls share the bounds 0 and 1; only the middle argument differs.
		target.e = SwipeDismissBehavior.C(0f, 0.1f, 1f);
		target.f = SwipeDismissBehavior.C(0f, 0.6f, 1f);
		target.c_4 = 0;
	}
}

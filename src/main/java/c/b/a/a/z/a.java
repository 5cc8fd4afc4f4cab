package c.b.a.a.z;

import com.google.android.material.behavior.SwipeDismissBehavior;

/** スワイプ処理の共通設定。 */
public class a {

	public a(SwipeDismissBehavior<?> target) {
		// The setters clamp both fractions to the bounds 0 and 1.
		target.setStartAlphaSwipeDistance(0.1f);
		target.setEndAlphaSwipeDistance(0.6f);
		target.setSwipeDirection(0);
	}
}

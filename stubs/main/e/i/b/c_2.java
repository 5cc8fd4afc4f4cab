package e.i.b;

import kotlin.jvm.internal.Intrinsics;

/**
 * Short name for Kotlin's Intrinsics: c is checkNotNullExpressionValue, d checkNotNullParameter and
 * i throwUninitializedPropertyAccessException.
 */
public final class c_2 {

	private c_2() {}

	public static void c(Object value, String expression) {
		Intrinsics.checkNotNullExpressionValue(value, expression);
	}

	public static void d(Object value, String paramName) {
		Intrinsics.checkNotNullParameter(value, paramName);
	}

	public static void i(String propertyName) {
		Intrinsics.throwUninitializedPropertyAccessException(propertyName);
	}
}

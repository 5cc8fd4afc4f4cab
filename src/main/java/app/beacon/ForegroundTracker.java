/*
 * Keeps a static flag that tells whether MainActivity is currently resumed, updated from activity
 * lifecycle callbacks; other activities and other lifecycle events leave it unchanged.
 */
package app.beacon;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import jp.co.lanrato.wa20utility.MainActivity;

/** 画面がフォアグラウンドで動作しているか。 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

	/** フォアグラウンド時は{@code true}。 */
	public static boolean foreground;

	@Override
	public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {}

	@Override
	public void onActivityDestroyed(@NonNull Activity activity) {}

	@Override
	public void onActivityPaused(@NonNull Activity activity) {
		// Only MainActivity counts, so pausing another activity never clears the flag; it stays
		// false until the first resume after registration.
		if (activity instanceof MainActivity) {
			foreground = false;
		}
	}

	@Override
	public void onActivityResumed(@NonNull Activity activity) {
		if (activity instanceof MainActivity) {
			foreground = true;
		}
	}

	@Override
	public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {}

	@Override
	public void onActivityStarted(@NonNull Activity activity) {}

	@Override
	public void onActivityStopped(@NonNull Activity activity) {}
}

package app.main;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import jp.co.lanrato.wa20utility.MainActivity;

/** BottomNavigationViewのリスナ。 */
public final class NavigationListener implements BottomNavigationView.b_2 {

	/** 画面。 */
	public final MainActivity activity;

	/**
	 * コンストラクタ。
	 *
	 * @param activity 画面
	 */
	public NavigationListener(MainActivity activity) {
		// The activity is held strongly for this listener's whole lifetime.
		this.activity = activity;
	}
}

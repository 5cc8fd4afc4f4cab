/*
 * Forwards bottom-navigation selections to MainActivity, which switches to the tab for the tapped
 * menu item's ID.
 */
package app.main;

import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import jp.co.lanrato.wa20utility.MainActivity;

/** BottomNavigationViewのリスナ。 */
public final class NavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener {

	/** 画面。 */
	public final MainActivity activity;

	/**
	 * コンストラクタ。
	 *
	 * @param activity 画面
	 */
	public NavigationListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * 選択されたタブの画面を表示する。
	 *
	 * @param item 選択された項目
	 *
	 * @return 選択状態にする場合は{@code true}
	 */
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		activity.selectTab(item.getItemId());
		// Returning true lets the navigation view show the tapped item as selected, for every tab.
		return true;
	}
}

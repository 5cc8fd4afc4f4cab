package app.beacon;

import android.content.Context;

import androidx.annotation.NonNull;

/** ユーザー設定の読込み。 */
public final class UserPrefs {
	/**
	 * 設定の読込み。
	 *
	 * @param context コンテキスト
	 * @param key キー
	 *
	 * @return 設定値
	 */
	public static boolean getBoolean(@NonNull Context context, String key) {
		// Missing keys read as false; every call opens the same private preferences file.
		return context
				.getSharedPreferences("jp.co.lanrato.wa20utility.common.user_data",
						Context.MODE_PRIVATE)
				.getBoolean(key, false);
	}
}

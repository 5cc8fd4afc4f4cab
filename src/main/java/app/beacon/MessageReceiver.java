/*
 * Carries a BeaconConfig between app components: broadcast sends it as a package-scoped intent
 * extra, and onReceive repacks that extra into a Message for the attached handler. Both sides use
 * the same key, so a handler reads the config from the message data under it.
 */
package app.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.io.Serializable;

import app.ble.BeaconConfig;

/** メッセージの送受信処理。 */
public final class MessageReceiver extends BroadcastReceiver {

	/** 送信用のメッセージの識別名。 */
	private static final String BROADCAST_KEY =
			"jp.co.lanrato.wa20utility.common.MESSAGE_KEY";

	/** ハンドラのリスナ。 */
	public Handler handler;

	/**
	 * 通信データの送信。
	 *
	 * @param context コンテキスト
	 * @param action アクション名
	 * @param config 設定
	 */
	public static final void broadcast(Context context, String action, BeaconConfig config) {
		Intent i = new Intent();
		i.putExtra(BROADCAST_KEY, config);
		i.setAction(action);
		// Limiting the intent to this app's package keeps it from reaching other apps; with a null
		// context nothing is sent at all.
		i.setPackage(context == null ? null : context.getPackageName());
		if (context != null) context.sendBroadcast(i);
	}

	@Override
	public void onReceive(@NonNull Context context, @NonNull Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) return;
		Serializable obj = extras.getSerializable(BROADCAST_KEY);
		// Without an attached handler the received config is dropped; if the extras lack the key,
		// a null value is forwarded.
		if (handler != null) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable(BROADCAST_KEY, obj);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}

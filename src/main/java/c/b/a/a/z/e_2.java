/*
 * Sets up a Handler on the main looper whose callback takes messages with what 0, casts their
 * object to b_2 and checks it is non-null while holding the lock b.
 */
package c.b.a.a.z;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Objects;

/** メインスレッドのハンドラー処理を共通化。 */
public class e_2 {

	/** メッセージで渡されるレコード。 */
	public static class b_2 {}

	/** 同期用オブジェクト。 */
	public final Object b = new Object();
	/** ハンドラー。 */
	public final Handler c;

	/** インスタンス。 */
	public static e_2 a;

	public e_2() {
		c = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						b_2 record = (b_2)msg.obj;
						synchronized (b) {
							Objects.requireNonNull(record);
						}
						return true;

				}
				// Returning false lets the Handler fall through to its own handleMessage for other
				// codes.
				return false;
			}
		});
	}
}

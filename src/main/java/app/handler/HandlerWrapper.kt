package app.handler

import android.os.Handler

/**
 * Handlerを保持するディスパッチャの基底クラスです。
 */
abstract class BaseHandlerWrapper

/**
 * Handlerとその名前、即時実行するかを保持するディスパッチャです。
 *
 * @property handler 実行に使う [Handler] です。
 * @property name ディスパッチャの名前です。
 * @property immediate 呼び出し元のスレッドで即時実行するかを示します。
 */
class HandlerWrapper(
    val handler: Handler,
    val name: String?,
    val immediate: Boolean
) : BaseHandlerWrapper()

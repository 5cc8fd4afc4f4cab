/*
 * Builds an android.os.Handler bound to a given Looper, either an asynchronous one from the static
 * Handler.createAsync factory found by reflection, or an ordinary one from the Handler
 * constructor.
 */
package app.handler

import android.os.Handler
import android.os.Looper

/**
 * 非同期かどうかを指定して Handlerを作成するFactoryです。
 */
object HandlerFactory {

    init {
        // メインLooperの非同期Handlerを事前に生成する。失敗した場合はnullとする
        val wrapper: BaseHandlerWrapper? = runCatching {
            HandlerWrapper(createHandler(Looper.getMainLooper(), true), null, false)
        }.getOrNull()
    }

    /**
     * asyncがtrueの場合は非同期のHandlerを、それ以外は通常のHandlerを作成します。
     */
    fun createHandler(looper: Looper, async: Boolean): Handler {
        return if (async) {
            // The reflective lookup throws when createAsync cannot be found, which is why the init
            // block wraps creation in runCatching.
            val constructor = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            constructor.invoke(null, looper) as Handler
        } else {
            Handler(looper)
        }
    }

}

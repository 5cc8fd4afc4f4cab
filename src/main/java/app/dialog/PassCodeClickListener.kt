/*
 * Handles the confirm click of the pass code dialog. It clears the user_data shared preferences,
 * then Base64-decodes the typed text and decrypts it with Blowfish in CBC mode with PKCS5 padding.
 * Each comma-separated entry of the plaintext is stored as a true boolean flag in those same
 * preferences. Whether or not decoding succeeds, a BeaconConfig labelled MESSAGE_PASS_CODE_ENTER
 * is then broadcast through MessageReceiver on the dialog-fragment event action.
 */
package app.dialog

import android.content.Context
import android.content.DialogInterface
import android.util.Base64
import android.widget.EditText
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import app.beacon.MessageReceiver
import app.ble.BeaconConfig

/**
 * パスコードダイアログ表示時のクリックリスナ
 *
 * @property passCodeFragment [DialogInterface.OnClickListener.onClick]でアクセスするためのフラグメント
 * @property editText [DialogInterface.OnClickListener.onClick]でアクセスするための入力フィールド
 */
class PassCodeClickListener(
    private val passCodeFragment: PassCodeDialogFragment,
    private val editText: EditText
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val fragment = passCodeFragment
        val input = editText

        val context = fragment.context
        // When the fragment has no context, nothing is cleared, stored or broadcast.
        if(context != null){

            // 取得
             val passDateSharedPreference =  context.getSharedPreferences(
                "jp.co.lanrato.wa20utility.common.user_data",
                Context.MODE_PRIVATE
            )
            // 既存データ削除
            val passDateEdit = passDateSharedPreference.edit()
            // Clearing runs before decoding, so every click with a context first wipes all earlier
            // flags, and a wrong or empty code leaves no flags at all.
            passDateEdit.clear()
            passDateEdit.apply()

            // Any exception in this block, such as malformed Base64 or a failed decryption, is
            // swallowed, which leaves the preferences empty; the broadcast below still runs.
            try {
                // Get pass code
                val passCode = input.text.toString()
                // 通過コード復号化、失敗したら完了
                val rawPassCode = Base64.decode(passCode, Base64.DEFAULT)

                // データ復号化
                val secretKey = "BLOWFISH_SECRET_KEY_PLACEHOLDER"
                @Suppress("LocalVariableName") val BLOWFISH = "Blowfish"
                val secretKeySpec = SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), BLOWFISH)
                @Suppress("LocalVariableName") val BLOWFISH_CBC_PKCS5_PADDING =
                    "Blowfish/CBC/PKCS5Padding"
                val cipher = Cipher.getInstance(BLOWFISH_CBC_PKCS5_PADDING)
                val ivParameterSpec = IvParameterSpec("abcdefgh".toByteArray(Charsets.UTF_8))
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
                val data = cipher.doFinal(rawPassCode)

                // 許可データ保存
                val passCodeText = String(data, Charsets.UTF_8)
                // Each comma-separated token becomes a key set to true; for example, plaintext
                // "x,y" stores x=true and y=true.
                passCodeText.split(",".toRegex()).toTypedArray().forEach {
                    val sharedPreference = context.getSharedPreferences(
                        "jp.co.lanrato.wa20utility.common.user_data",
                        Context.MODE_PRIVATE
                    )
                    // apply() updates the in-memory map at once and writes to disk in the
                    // background, so later reads see each flag immediately.
                    val editor = sharedPreference.edit()
                    editor.putBoolean(it, true)
                    editor.apply()
                }
            } catch (ignored : Exception) {}

            // ブロードキャスト送信
            val message = BeaconConfig()
            message.label = "MESSAGE_PASS_CODE_ENTER"
            MessageReceiver.broadcast(
                context,
                "jp.co.lanrato.wa20utility.common.PASS_CODE_DIALOG_FRAGMENT_EVENT",
                message
            )
        }
    }
}

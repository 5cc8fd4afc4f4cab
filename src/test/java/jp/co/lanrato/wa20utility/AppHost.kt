package jp.co.lanrato.wa20utility

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.BeaconStandIn

/**
 * Runs the app in Robolectric as a user does: Bluetooth on, the beacon stand-in in range, the app
 * started and the permissions that it asks for granted.
 */
object AppHost {

    val context: Context
        get() = RuntimeEnvironment.getApplication()

    val adapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** Starts MainActivity; with [grant] the user grants the permission request. */
    fun start(beacon: BeaconStandIn? = BeaconStandIn(), grant: Boolean = true): ActivityController<MainActivity> {
        shadowOf(adapter).setEnabled(true)
        beacon?.enterRange(context)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        if (grant) grantPermissions(controller.get())
        idle()
        return controller
    }

    /** The user grants the last permission request. */
    fun grantPermissions(activity: MainActivity) {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
    }

    /** Runs everything queued on the main thread: broadcasts, beacon answers, bindings. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun fragment(activity: MainActivity, id: Int): Fragment =
        activity.supportFragmentManager.findFragmentById(id)!!

    /** The screen as a user reads it, shown or not: one line a row, hidden rows left out. */
    fun describe(root: ViewGroup): String =
        buildString { for (i in 0 until root.childCount) describe(root.getChildAt(i), this) }.trimEnd()

    private fun describe(view: View, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        when {
            view is LinearLayout && view.orientation == LinearLayout.HORIZONTAL -> {
                val parts = (0 until view.childCount).map { view.getChildAt(it) }
                    .filter { it.visibility == View.VISIBLE }
                    .map { StringBuilder().also { b -> describe(it, b) }.toString().trim().replace("\n", " ") }
                    .filter { it.isNotEmpty() }
                if (parts.isNotEmpty()) out.append(parts.joinToString(": ")).append('\n')
            }
            view is ViewGroup && view !is Spinner ->
                for (i in 0 until view.childCount) describe(view.getChildAt(i), out)
            view is Spinner -> out.append(view.selectedItem).append('\n')
            view is CompoundButton ->
                out.append(if (view.isChecked) "[x] " else "[ ] ").append(view.text).append('\n')
            view is TextView && view.text.isNotEmpty() -> out.append(view.text).append('\n')
        }
    }

    val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    fun screen(activity: MainActivity, id: Int): ViewGroup = fragment(activity, id).requireView() as ViewGroup

    /** Every view under [root], depth first. */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** The view whose text is [text]: a label, a switch, a choice or a button. */
    fun withText(root: View, text: String): TextView =
        views(root).filterIsInstance<TextView>().first { it.text.toString() == text }

    /** The first value or input beside the label [text] in its row. */
    fun <T : View> beside(root: View, text: String, offset: Int = 1): T {
        val label = withText(root, text)
        val row = label.parent as ViewGroup
        @Suppress("UNCHECKED_CAST")
        return row.getChildAt(row.indexOfChild(label) + offset) as T
    }

    /** The text beside the label [label]. */
    fun value(root: View, label: String): String = beside<TextView>(root, label).text.toString()
}

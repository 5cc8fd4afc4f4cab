/*
 * Hosts a bottom-navigation screen whose tabs are already-attached fragments, each shown or hidden
 * by matching its id to the selected menu item id, and ties a BleController's lifetime to the
 * start and stop of the activity. Each onStart asks for the Bluetooth or location permissions; a
 * fully granted result that arrives while the activity is started creates the controller, and
 * onStop tears its BLE state down and drops it. The MessageReceiver registered in onCreate is
 * given ActivityHandler, which enables or disables the system-off menu item according to the label
 * of each received configuration. Choosing that item broadcasts a system-off configuration, and
 * the back key sends the task to the background rather than finishing the activity.
 */
package jp.co.lanrato.wa20utility

import android.Manifest
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.material.bottomnavigation.BottomNavigationView

import app.beacon.MessageReceiver
import app.ble.BleController
import app.ble.BeaconConfig as CommandParameters
import app.dialog.PassCodeDialogFragment

import java.lang.ref.WeakReference

/**
 * アプリメインアクティビティです。
 *
 * @property permissionRequestCode
 * パーミッションリクエストのリクエストコードです。
 * @property selectedTabKey [BottomNavigationView] の状態を保持するための Bundle に使用する Key です。
 * @property logTag ログ用のタグです。
 * @property manager [BleController] のインスタンスです。
 * @property started 画面表示したかを示すフラグです。
 * @property handler [ActivityHandler] のインスタンスです。
 * @property eventReceiver イベント受信用の [BroadcastReceiver] のインスタンスです。
 * @property navigationListener ナビーゲーションリスナーです。
 * @property systemOffItem [R.id.menuItemSystemOff] のメニューアイテムです。
 */
class MainActivity : AppCompatActivity() {
    /**
     * Built with the activity, so it exists before onCreate hands it to the receiver.
     */
    private val handler = ActivityHandler(this)
    /**
     * Holds a value only from a fully granted permission result until the next onStop; onStop sets
     * it back to null.
     */
    private var manager: BleController? = null
    /**
     * True between onStart and onStop.
     */
    private var started = false
    /**
     * Stays null until onCreateOptionsMenu runs, and ActivityHandler ignores messages while it is
     * null.
     */
    private var systemOffItem: MenuItem? = null

    /**
     * onRequestPermissionsResult ignores any result whose request code differs from this one.
     */
    private val permissionRequestCode = 1
    private val logTag: String = MainActivity::class.java.name
    private val navigationListener = NavigationListener()

    /**
     * [Activity]のライフサイクルのコールバックです。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 全ての登録されているフラグメントを非表示にする
        val trans = supportFragmentManager.beginTransaction()
        // Fragments re-attached by the FragmentManager start out hidden, so that only the tab
        // chosen below becomes visible.
        for (f in supportFragmentManager.fragments) {
            trans.hide(f)
        }
        // Commit throws IllegalStateException once state has been saved; that and any other
        // RuntimeException is only logged, leaving visibility as it was.
        try {
            trans.commit()
        } catch (e: RuntimeException) {
            Log.d(logTag, e.localizedMessage);
        }

        // Bottom Navigation関係
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        // Every tap on a navigation item is routed to selectTab.
        navView.setOnNavigationItemSelectedListener(navigationListener)

        // タイトルを設定
        setTitle(R.string.app_name)

        // Tabの復帰
        if (savedInstanceState != null) {
            // The id stored by onSaveInstanceState; assigning it to selectedItemId goes through
            // the navigation listener and so reaches selectTab.
            val selectedTab = savedInstanceState.getInt(selectedTabKey)
            navView.selectedItemId = selectedTab
        } else {
            // On a fresh start, the fragment whose id equals R.id.fragmentSetting is shown.
            selectTab(R.id.fragmentSetting)
        }

        // ブロードキャストの受信機を登録
        baseContext.registerReceiver(
            eventReceiver,
            IntentFilter("jp.co.lanrato.wa20utility.communication.BLE_TASK_MANAGER_EVENT")
        )
        eventReceiver.handler = handler
    }

    /**
     * [Activity]のライフサイクルのコールバックです。
     */
    override fun onStart() {
        super.onStart()

        // Set before permissions are requested, so a grant that arrives while the activity is
        // visible can create the controller.
        started = true

        // From Android 12 (S), BLE scanning and connecting need BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT; older versions need location permission instead. The request repeats
        // on every start because onStop discards the controller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                permissionRequestCode
            )
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
                permissionRequestCode
            )
        }
    }

    /**
     * [Activity]のライフサイクルのコールバックです。
     */
    override fun onStop() {
        super.onStop()
        started = false
        manager?.let {
            // BLE接続を終了してリソースを解放する
            val bleManager = it.bleManager
            // The listener reference is cleared first, before the scan is stopped and the GATT
            // connection is closed.
            bleManager.listenerRef = null
            bleManager.stopScan()
            if (bleManager.isBluetoothEnabled()) {
                bleManager.gatt?.disconnect()
                bleManager.gatt?.close()
            }
            bleManager.device = null
            bleManager.gatt = null
            bleManager.writeCharacteristic = null
            try {
                bleManager.context?.unregisterReceiver(bleManager.stateReceiver)
            } catch (e: IllegalArgumentException) {
                // 受信機が未登録の場合は無視する
            }
            // Release comes last, after every field of bleManager has been cleared and its state
            // receiver unregistered.
            it.release()
        }
        // Cleared so that the permission result that follows the next onStart builds a fresh
        // controller.
        manager = null
        // With no controller, the system-off item is disabled until a MESSAGE_CONNECTED event
        // arrives.
        systemOffItem?.let {
            it.isEnabled = false
        }
    }

    /**
     * [Activity]のライフサイクルのコールバックです。
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != permissionRequestCode) {
            return
        }
        // ANDs every result starting from true, so [GRANTED, DENIED] gives false; an empty array
        // also gives true, which is why emptiness is checked separately below.
        val granted = grantResults.fold(true) { r, i -> r && (i == PackageManager.PERMISSION_GRANTED) }
        if (grantResults.isEmpty() || !granted) {
            return
        }
        // A result can arrive after onStop; creating a controller then would leave one that no
        // later onStop releases.
        if (started) {
            manager = BleController(baseContext)
        }
    }

    /**
     * [Activity]のライフサイクルのコールバックです。
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        // onCreate reads this value back to restore the tab.
        outState.putInt(selectedTabKey, navView.selectedItemId)
    }

    /**
     * Tabを選択します。
     */
    fun selectTab(selectedItemId: Int) {
        val trans = supportFragmentManager.beginTransaction()
        for (f in supportFragmentManager.fragments) {
            // Relies on each fragment's id equalling a navigation menu item id: selecting
            // R.id.fragmentSetting shows that fragment and hides all the others.
            if (f.id == selectedItemId) {
                trans.show(f)
            } else {
                trans.hide(f)
            }
        }
        try {
            trans.commit()
        } catch (e: RuntimeException) {
            Log.d(logTag, e.localizedMessage);
        }
    }

    /**
     * [Activity]のライフサイクルのコールバックです。
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        // The item starts disabled until ActivityHandler receives MESSAGE_CONNECTED.
        systemOffItem = menu?.findItem(R.id.menuItemSystemOff)
        systemOffItem?.let {
            it.isEnabled = false
        }
        return true
    }

    /**
     * [Activity]のライフサイクルのコールバックです。
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(eventReceiver)
    }

    /**
     * [Activity]のメニュー選択時のコールバックです。
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuItemOptionPassCode -> {
                PassCodeDialogFragment().show(supportFragmentManager, logTag)
                true
            }
            R.id.menuItemSystemOff -> {
                // システムOFFを通知する
                val config = CommandParameters().apply {
                    // The label is the same field that ActivityHandler switches on for incoming
                    // events.
                    label = "MESSAGE_SYSTEM_OFF"
                }
                MessageReceiver.broadcast(
                    this, "jp.co.lanrato.wa20utility.MAIN_ACTIVITY_EVENT", config
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * 戻るボタンの制御です。
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With nonRoot false, the task is moved back only when this activity is the task root.
            moveTaskToBack(false)
            true
        } else {
            // Keys other than back are left unconsumed.
            false
        }
    }

    /**
     * アクティビティのHandlerです。
     */
    private class ActivityHandler(activity: MainActivity) : Handler(Looper.getMainLooper()) {
        /**
         * The weak reference stops pending messages from keeping a destroyed activity reachable.
         */
        private val activityRef: WeakReference<MainActivity> = WeakReference(activity)

        /**
         * [Handler.handleMessage]
         *
         * 受信したメッセージを元に、システムOFFメニューの有効・無効を切り替えます。
         */
        override fun handleMessage(msg: Message) {
            // Once the activity has been collected, the message is dropped.
            val activity = activityRef.get() ?: return
            // Every message must carry a CommandParameters under this key; a missing or different
            // value makes the cast throw.
            val config = msg.data.getSerializable("jp.co.lanrato.wa20utility.common.MESSAGE_KEY") as CommandParameters
            val systemOffItem = activity.systemOffItem ?: return
            // Labels other than these two leave the item's enabled state unchanged.
            when (config.label) {
                "MESSAGE_CONNECTED" -> {
                    systemOffItem.isEnabled = true
                }
                "MESSAGE_DISCONNECTED" -> {
                    systemOffItem.isEnabled = false
                }
                else -> {}
            }
        }
    }

    /**
     * イベント受信用の [BroadcastReceiver] です。
     */
    private val eventReceiver = MessageReceiver()

    companion object {
        private const val defaultCode = 0b0000
    }

    /**
     * [BottomNavigationView] の状態を保持するための Bundle に使用する Key です。
     */
    private val selectedTabKey = "SAVED_SELECTED_TAB_KEY"

    /**
     * ナビーゲーションリスナーです。
     */
    private inner class NavigationListener : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            selectTab(item.itemId)
            // Returning true makes the navigation view mark the tapped item as selected.
            return true
        }
    }
}

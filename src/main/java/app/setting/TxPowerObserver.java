/*
 * Turns a tx-power position into rssi text: it reads the txPowers string array at that position,
 * parses the entry as an int, adds the fragment's rssiOffset and hands the decimal string to
 * rssi.i on the view model, then stores the position in txPowerIndex.
 */
package app.setting;

import androidx.lifecycle.Observer;

import kotlin.jvm.internal.Intrinsics;

import jp.co.lanrato.wa20utility.R;
import jp.co.lanrato.wa20utility.ui.setting.SettingFragment;

public final class TxPowerObserver implements Observer<Integer> {
  public final SettingFragment fragment;

  @Override
  public final void onChanged(Integer position) {
    SettingFragment settingFragment = this.fragment;
    // Text is only recomputed when the index differs from the last one seen. A repeated index
    // leaves rssi as it is.
    if (settingFragment.txPowerIndex != position) {
      String[] strings = settingFragment.getResources().getStringArray(R.array.txPowers);
      String txPowerString = strings[position];

      try {
        // Example: entry "4" with rssiOffset 10 gives "14"; an entry that is not a plain integer
        // writes nothing, yet txPowerIndex still takes the position.
        int txPower = Integer.parseInt(txPowerString);
        txPower += settingFragment.rssiOffset;
        SettingViewModel viewModel = settingFragment.viewModel;
        if (viewModel != null) {
          viewModel.rssi.i(String.valueOf(txPower));
        } else {
          Intrinsics.throwUninitializedPropertyAccessException("viewModel");
        }
      } catch (NumberFormatException ignored) {

      }
    }
    settingFragment.txPowerIndex = position;
  }

  public TxPowerObserver(SettingFragment fragment) {
    this.fragment = fragment;
  }
}

package app.setting;

import b.n.p;
import e.i.b.c_2;

import jp.co.lanrato.wa20utility.R;
import jp.co.lanrato.wa20utility.ui.setting.SettingFragment;

public final class TxPowerObserver implements p {
  public final SettingFragment fragment;

  @Override
  public final void c(Object value) {
    SettingFragment settingFragment = this.fragment;
    Integer offsetLevel = (Integer) value;
    String tag = SettingFragment.TAG;
    c_2.d(settingFragment, "this$0");
    c_2.c(offsetLevel, "it");
    // Text is only recomputed when the index differs from the last one seen. A repeated index
    // leaves resultText as it is.
    if (settingFragment.txPowerIndex != offsetLevel) {
      String[] strings = settingFragment.getResources().getStringArray(R.array.txPowers);
      c_2.c(strings, "resources.getStringArray(R.array.txPowers)");
      // An index outside txPowers throws here, and only NumberFormatException is caught below.
      String txPowerString = strings[offsetLevel];
      c_2.c(txPowerString, "strings[pos]");


      try {
        int txPower = Integer.parseInt(txPowerString);
        // Example: the entry "-4" with rssiOffset 2 shows "-2".
        txPower += settingFragment.rssiOffset;
        SettingViewModel viewModel = settingFragment.viewModel;
        if (viewModel != null) {
          viewModel.resultText.i(String.valueOf(txPower));
        } else {
          c_2.i("viewModel");
        }
      } catch (NumberFormatException ignored) {

      }
    }
    // The index is recorded even when parsing failed, so that entry is not tried again until the
    // index changes.
    settingFragment.txPowerIndex = offsetLevel;
  }

  public TxPowerObserver(SettingFragment fragment) {
    this.fragment = fragment;
  }
}

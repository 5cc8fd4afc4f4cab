package app.setting;

import android.os.Bundle;

import b.h.b.b_2;
import b.n.p;
import e.i.b.c_2;

import jp.co.lanrato.wa20utility.ui.setting.SettingFragment;

/**
 * Reacts to a Boolean by setting powerLevel and channelLevel to opposite values, then passing a
 * result bundle under "request_key".
 */
public final class SettingFragmentObserver implements p {
  public final SettingFragment fragment;

  @Override
  public final void c(Object value) {
    SettingFragment settingFragment = this.fragment;
    // The cast assumes every value delivered here is a Boolean.
    Boolean flagSetting = (Boolean) value;
    String tag = SettingFragment.TAG;
    c_2.d(settingFragment, "this$0");
    c_2.c(flagSetting, "it");


    Bundle bundle;
    // Exactly one of powerLevel and channelLevel gets 0 and the other gets 8. Both are written on
    // every call, so neither keeps an earlier value.
    if (flagSetting) {
      SettingViewModel viewModel = settingFragment.viewModel;
      if (viewModel != null) {
        viewModel.powerLevel.i(0);
      } else {
        c_2.i("viewModel");
      }

      viewModel = settingFragment.viewModel;
      if (viewModel != null) {
        viewModel.channelLevel.i(8);
      } else {
        c_2.i("viewModel");
      }

      // The stored result is the inverse of the flag: true stores FALSE, and false stores TRUE.
      bundle = b_2.d(new e.b_2[]{new e.b_2<>("result_key_line_selected", Boolean.FALSE)});
    } else {
      SettingViewModel viewModel = settingFragment.viewModel;
      if (viewModel != null) {
        viewModel.powerLevel.i(8);
      } else {
        c_2.i("viewModel");
      }

      viewModel = settingFragment.viewModel;
      if (viewModel != null) {
        viewModel.channelLevel.i(0);
      } else {
        c_2.i("viewModel");
      }

      bundle = b_2.d(new e.b_2[]{new e.b_2<>("result_key_line_selected", Boolean.TRUE)});
    }

    // Runs only after both view-model writes in the chosen branch.
    b_2.x(settingFragment, "request_key", bundle);
  }

  public SettingFragmentObserver(SettingFragment fragment) {
    this.fragment = fragment;
  }
}

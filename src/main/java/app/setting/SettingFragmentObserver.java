package app.setting;

import android.os.Bundle;
import android.view.View;

import androidx.core.os.BundleKt;
import androidx.fragment.app.FragmentKt;
import androidx.lifecycle.Observer;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import jp.co.lanrato.wa20utility.ui.setting.SettingFragment;

/**
 * Reacts to the iBeacon choice by setting ibeaconVisibility and lineBeaconVisibility to opposite
 * visibilities, then passing a result bundle under "request_key".
 */
public final class SettingFragmentObserver implements Observer<Boolean> {
  public final SettingFragment fragment;

  @Override
  public final void onChanged(Boolean ibeaconSelected) {
    SettingFragment settingFragment = this.fragment;

    Bundle bundle;
    // Exactly one of ibeaconVisibility and lineBeaconVisibility becomes VISIBLE and the other GONE.
    // Both are written on every call, so neither keeps an earlier value.
    if (ibeaconSelected) {
      SettingViewModel viewModel = settingFragment.viewModel;
      if (viewModel != null) {
        viewModel.ibeaconVisibility.i(View.VISIBLE);
      } else {
        Intrinsics.throwUninitializedPropertyAccessException("viewModel");
      }

      viewModel = settingFragment.viewModel;
      if (viewModel != null) {
        viewModel.lineBeaconVisibility.i(View.GONE);
      } else {
        Intrinsics.throwUninitializedPropertyAccessException("viewModel");
      }

      // The stored result is the inverse of the flag: true stores FALSE, and false stores TRUE.
      bundle = BundleKt.bundleOf(new Pair<>("result_key_line_selected", Boolean.FALSE));
    } else {
      SettingViewModel viewModel = settingFragment.viewModel;
      if (viewModel != null) {
        viewModel.ibeaconVisibility.i(View.GONE);
      } else {
        Intrinsics.throwUninitializedPropertyAccessException("viewModel");
      }

      viewModel = settingFragment.viewModel;
      if (viewModel != null) {
        viewModel.lineBeaconVisibility.i(View.VISIBLE);
      } else {
        Intrinsics.throwUninitializedPropertyAccessException("viewModel");
      }

      bundle = BundleKt.bundleOf(new Pair<>("result_key_line_selected", Boolean.TRUE));
    }

    // Runs only after both view-model writes in the chosen branch.
    FragmentKt.setFragmentResult(settingFragment, "request_key", bundle);
  }

  public SettingFragmentObserver(SettingFragment fragment) {
    this.fragment = fragment;
  }
}

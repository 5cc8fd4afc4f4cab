/*
 * Base type for the setting-screen binding. It holds the view model and fragment, which the
 * concrete SettingFragmentBinding stores through the abstract setters, and it creates that binding
 * from fragment_setting.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.setting.SettingViewModel;
import jp.co.lanrato.wa20utility.R;
import jp.co.lanrato.wa20utility.ui.setting.SettingFragment;

/**
 * 設定画面のデータバインディングです。
 */
public abstract class SettingBinding extends ViewDataBinding {

    protected SettingViewModel viewModel;
    protected SettingFragment fragment;

    protected SettingBinding(DataBindingComponent bindings, View root, int localFieldCount) {
        super(bindings, root, localFieldCount);
    }

    /**
     * 設定画面のレイアウトをインフレートしてバインディングを作成します。
     */
    public static SettingBinding inflate(LayoutInflater inflater, ViewGroup container, boolean attach) {
        // The layout is inflated without attaching and added by hand, so the result is the
        // layout's own root either way. Attaching needs a non-null container.
        View root = inflater.inflate(R.layout.fragment_setting, container, false);
        if (attach && container != null) {
            container.addView(root);
        }
        // The concrete binding is built with no DataBindingComponent.
        return new SettingFragmentBinding(null, root);
    }

    public SettingViewModel getViewModel() {
        return viewModel;
    }

    public SettingFragment getFragment() {
        return fragment;
    }

    public abstract void setViewModel(SettingViewModel viewModel);

    public abstract void setFragment(SettingFragment fragment);
}

/*
 * Base type for the status-screen binding. It keeps the layout's two buttons and text views as
 * public final fields, and keeps the view model and fragment as state set through the abstract
 * setters. It also creates the concrete StatusFragmentBinding from fragment_status. Subclasses
 * reach requestRebind and notifyPropertyChanged through the protected final methods l and a.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.viewmodel.StatusViewModel;
import jp.co.lanrato.wa20utility.R;
import jp.co.lanrato.wa20utility.ui.status.StatusFragment;

/**
 * ステータス画面のデータバインディングです。ビューは {@link StatusFragmentBinding} が
 * レイアウトのタグから集めて渡します。
 */
public abstract class StatusBinding extends ViewDataBinding {

    /**
     * Assigned once by the constructor and never reassigned, so callers can hold these references
     * for the life of the binding.
     */
    public final Button buttonLeft;
    public final Button buttonRight;
    public final TextView textView1;
    public final TextView textView2;
    public final TextView textView3;
    public final TextView textView4;
    public final TextView textView5;
    public final TextView textView6;
    public final TextView textView7;
    public final TextView textView8;
    public final TextView textView9;
    public final TextView textView10;
    public final TextView textView11;
    public final TextView textView12;
    public final TextView textView13;
    public final TextView textView14;
    public final TextView textView15;
    public final TextView textView16;
    public final TextView textView17;
    public final TextView textView18;
    public final TextView textView19;
    public final TextView textView20;
    public final TextView textView21;
    public final TextView textView22;
    /**
     * textViewPadding sits between textView22 and textView23, both here and in the constructor's
     * parameter order.
     */
    public final TextView textViewPadding;
    public final TextView textView23;
    public final TextView textView24;
    public final TextView textView25;
    public final TextView textView26;
    public final TextView textView27;
    public final TextView textView28;
    public final TextView textView29;
    public final TextView textView30;
    public final TextView textView31;
    public final TextView textView32;
    public final TextView textView33;

    /**
     * Null until a subclass setter stores a value; the getters below return whatever is stored.
     */
    protected StatusViewModel viewModel;
    protected StatusFragment fragment;

    protected StatusBinding(
            DataBindingComponent bindings,
            View root,
            int localFieldCount,
            Button buttonLeft,
            Button buttonRight,
            TextView textView1,
            TextView textView2,
            TextView textView3,
            TextView textView4,
            TextView textView5,
            TextView textView6,
            TextView textView7,
            TextView textView8,
            TextView textView9,
            TextView textView10,
            TextView textView11,
            TextView textView12,
            TextView textView13,
            TextView textView14,
            TextView textView15,
            TextView textView16,
            TextView textView17,
            TextView textView18,
            TextView textView19,
            TextView textView20,
            TextView textView21,
            TextView textView22,
            TextView textViewPadding,
            TextView textView23,
            TextView textView24,
            TextView textView25,
            TextView textView26,
            TextView textView27,
            TextView textView28,
            TextView textView29,
            TextView textView30,
            TextView textView31,
            TextView textView32,
            TextView textView33) {
        // The subclass supplies localFieldCount for its own observed fields.
        super(bindings, root, localFieldCount);
        // Arguments are matched by position. All the text views share one type, so passing them
        // out of order would still compile and bind the wrong views.
        this.buttonLeft = buttonLeft;
        this.buttonRight = buttonRight;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.textView5 = textView5;
        this.textView6 = textView6;
        this.textView7 = textView7;
        this.textView8 = textView8;
        this.textView9 = textView9;
        this.textView10 = textView10;
        this.textView11 = textView11;
        this.textView12 = textView12;
        this.textView13 = textView13;
        this.textView14 = textView14;
        this.textView15 = textView15;
        this.textView16 = textView16;
        this.textView17 = textView17;
        this.textView18 = textView18;
        this.textView19 = textView19;
        this.textView20 = textView20;
        this.textView21 = textView21;
        this.textView22 = textView22;
        this.textViewPadding = textViewPadding;
        this.textView23 = textView23;
        this.textView24 = textView24;
        this.textView25 = textView25;
        this.textView26 = textView26;
        this.textView27 = textView27;
        this.textView28 = textView28;
        this.textView29 = textView29;
        this.textView30 = textView30;
        this.textView31 = textView31;
        this.textView32 = textView32;
        this.textView33 = textView33;
    }

    /**
     * ステータス画面のレイアウトをインフレートしてバインディングを作成します。
     */
    public static StatusBinding inflate(LayoutInflater inflater, ViewGroup container, boolean attach) {
        // The layout is inflated without attaching; the root is added only when attach is true and
        // container is not null.
        View root = inflater.inflate(R.layout.fragment_status, container, false);
        if (attach && container != null) {
            container.addView(root);
        }
        // The concrete binding is built with no DataBindingComponent.
        return new StatusFragmentBinding(null, root);
    }

    /**
     * Returns null before a view model is set.
     */
    public StatusViewModel getViewModel() {
        return viewModel;
    }

    public StatusFragment getFragment() {
        return fragment;
    }

    public abstract void setViewModel(StatusViewModel viewModel);

    public abstract void setFragment(StatusFragment fragment);

    /** Short name for requestRebind. */
    protected final void l() {
        // requestRebind schedules a binding pass rather than running executeBindings at once.
        requestRebind();
    }

    /** Short name for notifyPropertyChanged. */
    protected final void a(int fieldId) {
        // Notifies listeners of this binding that the property with fieldId changed.
        notifyPropertyChanged(fieldId);
    }
}

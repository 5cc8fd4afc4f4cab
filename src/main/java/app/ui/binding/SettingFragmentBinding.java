/*
 * Connects the views collected by mapBindings to the view model without generated expressions. The
 * constructor registers entries through text, checked, enabled, visible and colors, plus the TX
 * power spinner. Each entry adds a source and a target at the same index. A LiveData change
 * reaches onFieldChange, which sets that index in dirty. executeBindings later resolves each dirty
 * source against the current view model, registers it again and pushes its value into the views.
 * Two-way entries write view changes back through update, which skips equal values so that an
 * echoed value stops there.
 */
package app.ui.binding;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import app.setting.ColorStateLiveDataPair;
import app.setting.SettingViewModel;
import jp.co.lanrato.wa20utility.R;
import jp.co.lanrato.wa20utility.ui.setting.SettingFragment;

/**
 * Binding for the setting screen. Each view-model LiveData is one entry: its registration id is its
 * place in the list, and a change marks that entry for the next pass. Texts, choices, switches and
 * the TX power choice also write back to their LiveData.
 */
public class SettingFragmentBinding extends SettingBinding {

    /** bindObjs[1] to bindObjs[53], tagged binding_N in fragment_setting. */
    private final Object[] views;
    /**
     * Parallel to targets: entry i reads through sources.get(i) and writes through targets.get(i),
     * and i is also its LiveData registration id. Both lists must therefore grow together, only
     * through bind.
     */
    private final List<Function<SettingViewModel, LiveData<?>>> sources = new ArrayList<>();
    private final List<Consumer<Object>> targets = new ArrayList<>();
    // Entries to refresh on the next pass; all of them at first.
    private final BitSet dirty = new BitSet();

    public SettingFragmentBinding(DataBindingComponent bindings, View root) {
        // mapBindings fills a 54-slot array, and the helpers below read views from it by slot.
        this(bindings, root, mapBindings(bindings, root, 54, null, null));
    }

    private SettingFragmentBinding(DataBindingComponent bindings, View root, Object[] bindObjs) {
        // 78 equals the number of entries registered below: 29 text or checked, 8 enabled, 8
        // visible, 16 colour slots giving 32, and 1 for TX power. Adding an entry means raising
        // this count.
        super(bindings, root, 78);
        views = bindObjs;
        for (Object view : bindObjs) {
            // The tags let mapBindings find these views and are cleared once the views are
            // collected.
            if (view != null) ((View) view).setTag(null);
        }
        // DataBindingUtil.getBinding finds this binding from the root through this tag.
        root.setTag(R.id.dataBinding, this);
        checked(m -> m.ibeaconSelected, 2);
        checked(m -> m.lineBeaconSelected, 3);
        text(m -> m.uuid, 12);
        text(m -> m.major, 14);
        text(m -> m.minor, 16);
        text(m -> m.rssi, 8);
        checked(m -> m.enabledA, 17);
        checked(m -> m.enabledB, 18);
        text(m -> m.labelA, 20);
        text(m -> m.labelB, 22);
        checked(m -> m.flagN, 24);
        checked(m -> m.flagO, 25);
        checked(m -> m.flagP, 26);
        text(m -> m.textQ, 32);
        text(m -> m.textR, 35);
        text(m -> m.textS, 36);
        text(m -> m.textT, 37);
        text(m -> m.textU, 38);
        checked(m -> m.flagV, 27);
        checked(m -> m.flagW, 28);
        checked(m -> m.flagX, 29);
        text(m -> m.textY, 41);
        checked(m -> m.flagZ, 23);
        checked(m -> m.flagA, 9);
        text(m -> m.textB, 44);
        text(m -> m.textC, 47);
        text(m -> m.textD, 50);
        checked(m -> m.flagE, 51);
        checked(m -> m.flagF, 52);
        // The TX power spinner at slot 5 and the write button at slot 53 are among the views this
        // flag enables.
        enabled(m -> m.flagG, 2, 5, 8, 9, 53);
        enabled(m -> m.flagH, 12, 14, 16, 17, 18, 20, 22, 23);
        enabled(m -> m.flagI, 44, 47, 50, 51, 52);
        enabled(m -> m.flagJ, 24, 32, 35, 36, 37, 38);
        enabled(m -> m.flagK, 25, 26);
        enabled(m -> m.flagL, 27, 41);
        enabled(m -> m.flagM, 28, 29);
        enabled(m -> m.flagSetting, 3);
        visible(m -> m.ibeaconVisibility, 10);
        visible(m -> m.lineBeaconVisibility, 42);
        // Slot 17 also has the enabledA checked entry; the two entries set different properties of
        // the same view.
        visible(m -> m.rateLevel, 17);
        visible(m -> m.gainSetting, 30);
        visible(m -> m.sensitivityLevel, 33);
        visible(m -> m.gainLevel, 39);
        visible(m -> m.offsetLevel, 45);
        visible(m -> m.timeoutLevel, 48);
        // Each colors call adds two entries, primary then secondary; here label 11 and value 12
        // are coloured.
        colors(m -> m.colorSlotW, 11, 12);
        colors(m -> m.colorSlotX, 13, 14);
        colors(m -> m.colorSlotY, 15, 16);
        colors(m -> m.colorSlotZ, 4, 6);
        colors(m -> m.colorSlotA0, 7, 8);
        colors(m -> m.colorSlotB0, 19, 20);
        colors(m -> m.colorSlotC0, 21, 22);
        colors(m -> m.colorSlotD0, 31, 32);
        colors(m -> m.colorSlotE0, 34, 35, 36, 37, 38);
        colors(m -> m.colorSlotF0, 40, 41);
        colors(m -> m.colorSlotG0, 43, 44);
        colors(m -> m.colorSlotH0, 46, 47);
        colors(m -> m.colorSlotI0, 49, 50);
        colors(m -> m.colorSlotJ0, 1, 2, 3);
        colors(m -> m.colorSlotK0, 24, 25, 26);
        colors(m -> m.colorSlotL0, 27, 28, 29);

        // TX power: the choice is an index into R.array.txPowers.
        Spinner spinner = (Spinner) views[5];
        bind(m -> m.txPowerPosition, value -> {
            // A null position unboxes to 0, the first item, and the spinner is left alone when it
            // already shows that position.
            int position = safeUnbox((Integer) value);
            if (spinner.getSelectedItemPosition() != position) spinner.setSelection(position);
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignored until a view model is set; update skips the write when the position
                // already matches.
                if (viewModel != null) update(viewModel.txPowerPosition, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        ((View) views[53]).setOnClickListener(view -> {
            if (fragment != null) fragment.writeSettings();
        });
        // Marks all 78 entries so that the first pass fills every view.
        invalidateAll();
    }

    private void bind(Function<SettingViewModel, LiveData<?>> source, Consumer<Object> target) {
        sources.add(source);
        targets.add(target);
    }

    private static <T> void update(MutableLiveData<T> data, T value) {
        // Objects.equals also compares nulls. Skipping equal values stops a
        // view-to-LiveData-to-view loop at its second step.
        if (!Objects.equals(data.getValue(), value)) data.setValue(value);
    }

    private void text(Function<SettingViewModel, MutableLiveData<String>> source, int index) {
        TextView view = (TextView) views[index];
        // source::apply widens the String source to the LiveData<?> type that bind takes.
        bind(source::apply, value -> TextViewBindingAdapter.setText(view, (String) value));
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit writes back the whole current text; nothing is written before a view
                // model is set.
                if (viewModel != null) update(source.apply(viewModel), s.toString());
            }
        });
    }

    private void checked(Function<SettingViewModel, MutableLiveData<Boolean>> source, int index) {
        CompoundButton view = (CompoundButton) views[index];
        // A null Boolean unboxes to false, which unchecks the view.
        bind(source::apply, value -> view.setChecked(safeUnbox((Boolean) value)));
        view.setOnCheckedChangeListener((button, isChecked) -> {
            if (viewModel != null) update(source.apply(viewModel), isChecked);
        });
    }

    private void enabled(Function<SettingViewModel, LiveData<?>> source, int... indexes) {
        bind(source, value -> {
            // Every listed view gets the same flag, and null disables them all.
            for (int index : indexes) ((View) views[index]).setEnabled(safeUnbox((Boolean) value));
        });
    }

    private void visible(Function<SettingViewModel, LiveData<?>> source, int index) {
        // The value is a View visibility constant; null unboxes to 0, which is View.VISIBLE.
        bind(source, value -> ((View) views[index]).setVisibility(safeUnbox((Integer) value)));
    }

    // The primary colour goes to the row's label, the secondary one to its values.
    private void colors(Function<SettingViewModel, ColorStateLiveDataPair> slot, int label, int... values) {
        // The two entries are independent: a change to primary recolours only the label.
        bind(m -> slot.apply(m).primary, value -> setColor((ColorStateList) value, label));
        bind(m -> slot.apply(m).secondary, value -> setColor((ColorStateList) value, values));
    }

    private void setColor(ColorStateList color, int... indexes) {
        // A null colour leaves the current text colour in place.
        if (color == null) return;
        for (int index : indexes) ((TextView) views[index]).setTextColor(color);
    }

    @Override
    protected void executeBindings() {
        BitSet pending;
        synchronized (this) {
            // Copying and clearing under the lock means a change made during this pass sets a bit
            // for the next pass instead of being lost.
            pending = (BitSet) dirty.clone();
            dirty.clear();
        }
        SettingViewModel viewModel = this.viewModel;
        for (int i = pending.nextSetBit(0); i >= 0; i = pending.nextSetBit(i + 1)) {
            // The source is resolved again on every pass, so entries follow a new view model after
            // setViewModel.
            LiveData<?> data = viewModel == null ? null : sources.get(i).apply(viewModel);
            // Registering under id i makes later changes of this LiveData return to onFieldChange
            // as localFieldId i. With a null view model the old observer is dropped and the views
            // keep their values.
            updateLiveDataRegistration(i, data);
            // getValue is null before the LiveData is first set; the targets turn that into false,
            // 0 or no change.
            if (data != null) targets.get(i).accept(data.getValue());
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // LiveData changes arrive with fieldId 0; any other id is declined.
        if (fieldId != 0) return false;
        synchronized (this) {
            dirty.set(localFieldId);
        }
        return true;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return !dirty.isEmpty();
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets bits 0 to sources.size() minus 1, that is 0 to 77.
            dirty.set(0, sources.size());
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Id 2 sets the fragment and id 4 the view model; any other id returns false.
        if (variableId == 2) {
            setFragment((SettingFragment) variable);
        } else if (variableId == 4) {
            setViewModel((SettingViewModel) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setFragment(SettingFragment fragment) {
        // No rebind is needed: the fragment is read only when the write button is clicked.
        this.fragment = fragment;
        notifyPropertyChanged(2);
    }

    @Override
    public void setViewModel(SettingViewModel viewModel) {
        this.viewModel = viewModel;
        notifyPropertyChanged(4);
        // Every entry must resolve its LiveData again on the new view model.
        invalidateAll();
    }
}

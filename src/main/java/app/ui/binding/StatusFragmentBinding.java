/*
 * Keeps the status screen's views in step with a status view model and a fragment. Each of the
 * nineteen LiveData values read from the view model owns one bit of a dirty mask. Three higher
 * bits mark a new view model, a new fragment and a full rebind. Observer callbacks and setters
 * only set bits under the object lock. executeBindings takes and clears the mask in one locked
 * step, re-reads only the flagged LiveData, and pushes texts, colors, visibility, enabled state
 * and click listeners to the views. The two nested listeners turn the two button clicks into
 * labeled event broadcasts.
 */
package app.ui.binding;

import android.content.res.ColorStateList;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import b.n.o;

import app.beacon.MessageReceiver;
import app.ble.BeaconConfig;
import app.ui.viewmodel.StatusViewModel;
import jp.co.lanrato.wa20utility.R;
import jp.co.lanrato.wa20utility.ui.status.StatusFragment;

/**
 * Layout of dirtyFlags: bit n, for n from 0 to 18, belongs to the LiveData registered in slot n.
 * 0x80000 is the view model variable, 0x100000 the fragment variable and 0x200000 a full rebind. A
 * mask such as 0x280001 tests one LiveData bit together with the view model and full-rebind bits,
 * so that value is refreshed when it changes, when the model is replaced, or on a full rebind.
 */
public class StatusFragmentBinding extends StatusBinding {

    // R.id와 바인딩 배열 인덱스의 대응
    public static final SparseIntArray VIEW_INDEXES = new SparseIntArray();

    /**
     * Comes from slot 0 of the binding array; its layout tag is cleared in the constructor like
     * the other bound views.
     */
    public final ConstraintLayout rootLayout;

    /**
     * Created lazily in executeBindings the first time a fragment is present, then reused; later
     * passes only reassign its fragment field.
     */
    public DisconnectClickListener disconnectListener;
    public ReadStatusClickListener readStatusListener;

    // 갱신이 필요한 항목의 플래그
    public long dirtyFlags = -1L;

    static {
        // textViewPadding is the only view placed by its id, into slot 36, the last of the 37
        // slots; the other slots are filled from the views' binding tags.
        VIEW_INDEXES.put(R.id.textViewPadding, 36);
    }

    /**
     * Maps the view tree into the slot array first, because the private constructor needs the
     * views before it can call the superclass.
     */
    public StatusFragmentBinding(DataBindingComponent bindings, View root) {
        // 37 is the array size: slots 0 to 36, with the root layout in 0 and the padding view in
        // 36.
        this(bindings, root, mapBindings(bindings, root, 37));
    }

    private StatusFragmentBinding(DataBindingComponent bindings, View root, Object[] bindObjs) {
        // 19 is the number of observable slots, matching the ids 0 to 18 used by
        // updateLiveDataRegistration and onFieldChange. The array entries follow the superclass's
        // parameter order, so the slot numbers do not run in sequence; for example, buttonLeft is
        // slot 34 and buttonRight is slot 35.
        super(bindings, root, 19
                , (Button)bindObjs[34]
                , (Button)bindObjs[35]
                , (TextView)bindObjs[23]
                , (TextView)bindObjs[24]
                , (TextView)bindObjs[33]
                , (TextView)bindObjs[32]
                , (TextView)bindObjs[18]
                , (TextView)bindObjs[17]
                , (TextView)bindObjs[16]
                , (TextView)bindObjs[15]
                , (TextView)bindObjs[20]
                , (TextView)bindObjs[19]
                , (TextView)bindObjs[14]
                , (TextView)bindObjs[4]
                , (TextView)bindObjs[3]
                , (TextView)bindObjs[6]
                , (TextView)bindObjs[5]
                , (TextView)bindObjs[2]
                , (TextView)bindObjs[1]
                , (TextView)bindObjs[25]
                , (TextView)bindObjs[26]
                , (TextView)bindObjs[7]
                , (TextView)bindObjs[8]
                , (TextView)bindObjs[27]
                , (TextView)bindObjs[36]
                , (TextView)bindObjs[13]
                , (TextView)bindObjs[12]
                , (TextView)bindObjs[11]
                , (TextView)bindObjs[10]
                , (TextView)bindObjs[9]
                , (TextView)bindObjs[22]
                , (TextView)bindObjs[29]
                , (TextView)bindObjs[28]
                , (TextView)bindObjs[31]
                , (TextView)bindObjs[30]
                , (TextView)bindObjs[21]
        );

        // Clearing the tags after mapping removes the binding tags that mapBindings read, so no
        // view keeps a layout tag once it is bound.
        this.buttonLeft.setTag(null);
        this.buttonRight.setTag(null);
        // rootLayout is the only view field set here instead of in the superclass.
        this.rootLayout = (ConstraintLayout)bindObjs[0];
        this.rootLayout.setTag(null);
        this.textView1.setTag(null);
        this.textView2.setTag(null);
        this.textView3.setTag(null);
        this.textView4.setTag(null);
        this.textView5.setTag(null);
        this.textView6.setTag(null);
        this.textView7.setTag(null);
        this.textView8.setTag(null);
        this.textView9.setTag(null);
        this.textView10.setTag(null);
        this.textView11.setTag(null);
        this.textView12.setTag(null);
        this.textView13.setTag(null);
        this.textView14.setTag(null);
        this.textView15.setTag(null);
        this.textView16.setTag(null);
        this.textView17.setTag(null);
        this.textView18.setTag(null);
        this.textView19.setTag(null);
        this.textView20.setTag(null);
        this.textView21.setTag(null);
        this.textView22.setTag(null);
        this.textView23.setTag(null);
        this.textView24.setTag(null);
        this.textView25.setTag(null);
        this.textView26.setTag(null);
        this.textView27.setTag(null);
        this.textView28.setTag(null);
        this.textView29.setTag(null);
        this.textView30.setTag(null);
        this.textView31.setTag(null);
        this.textView32.setTag(null);
        this.textView33.setTag(null);
        // Storing the binding under R.id.dataBinding on the root lets it be looked up from the
        // root view later.
        root.setTag(R.id.dataBinding, this);
        // 처음에는 전부 다시 바인딩한다
        synchronized(this) {
            // 0x200000 is the full-rebind bit, and every mask tested in executeBindings contains
            // it, so this first pass reads all nineteen LiveData and sets every view and both
            // click listeners.
            dirtyFlags = 0x200000L;
        }
        l();
    }

    // bindings와 root에서 R.id-뷰 대응으로 바인딩 배열을 구성한다
    private static Object[] mapBindings(DataBindingComponent bindings, View root, int reserve) {
        // Passing null for included layouts leaves only the binding tags and the VIEW_INDEXES id
        // table to decide where each view lands.
        return ViewDataBinding.mapBindings(bindings, root, reserve, null, VIEW_INDEXES);
    }

    /**
     * Applies pending changes: each view property is written only when one of the bits it depends
     * on is set, so unchanged views are not touched.
     */
    @Override
    public void executeBindings() {
        // dirtyFlags의 원자성을 보장하기 위함
        long dirtyFlagsTemp;
        // Taking and zeroing the mask in one locked step means a bit set by an observer during the
        // rest of this pass is kept for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlagsTemp = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // Reading both variables once into locals makes the whole pass use the same pair, even if
        // a setter replaces one of them meanwhile.
        StatusViewModel viewModel = this.viewModel;
        StatusFragment fragment = this.fragment;

        // These defaults apply when the view model or a LiveData is null: null text, visibility 0
        // (View.VISIBLE), and enabled false.
        String titleText = null;
        ColorStateList textColor = null;
        int labelVisibility = 0;
        String valueText = null;
        String labelText = null;
        String uuidText = null;
        int itemVisibility = 0;
        String detailText = null;
        String deviceText = null;
        String nameText = null;
        String rangeText = null;
        boolean enabled = false;
        String powerText = null;
        String levelText = null;
        String statusText = null;
        String secondText = null;
        String thirdText = null;
        String fourthText = null;
        String fifthText = null;

        // 0x2fffff is every bit except the fragment bit 0x100000, so a change to the fragment
        // alone skips all LiveData reads.
        if ((dirtyFlagsTemp & 0x2fffffL) != 0L) {

            // For example, if only the title LiveData changed, the mask is 0x1. Then 0x1 &
            // 0x280001 is non-zero and this block runs, while 0x1 & 0x280002 is zero, so the color
            // block and its view writes below are both skipped.
            if ((dirtyFlagsTemp & 0x280001L) != 0L) {
                LiveData<String> titleTextLiveData = null;
                if (viewModel != null) {
                    titleTextLiveData = viewModel.model;
                }
                // Registering in slot 0 ties this LiveData to case 0 of onFieldChange. With no
                // view model, null is registered and the slot stops observing whatever it held
                // before.
                updateLiveDataRegistration(0, titleTextLiveData);
                if (titleTextLiveData != null) {
                    titleText = titleTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x280002L) != 0L) {
                LiveData<ColorStateList> textColorLiveData = null;
                if (viewModel != null) {
                    textColorLiveData = viewModel.titleColor;
                }
                updateLiveDataRegistration(1, textColorLiveData);
                if (textColorLiveData != null) {
                    textColor = textColorLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x280004L) != 0L) {
                LiveData<Integer> labelVisibilityLiveData = null;
                if (viewModel != null) {
                    labelVisibilityLiveData = viewModel.visibility;
                }
                updateLiveDataRegistration(2, labelVisibilityLiveData);
                // safeUnbox turns a null Integer into 0, so with no value yet textView20 and
                // textView21 get visibility 0, which is View.VISIBLE.
                labelVisibility = safeUnbox(labelVisibilityLiveData != null ? labelVisibilityLiveData.getValue() : null);
            }

            if ((dirtyFlagsTemp & 0x280008L) != 0L) {
                LiveData<String> valueTextLiveData = null;
                if (viewModel != null) {
                    valueTextLiveData = viewModel.time;
                }
                updateLiveDataRegistration(3, valueTextLiveData);
                if (valueTextLiveData != null) {
                    valueText = valueTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x280010L) != 0L) {
                LiveData<String> labelTextLiveData = null;
                if (viewModel != null) {
                    labelTextLiveData = viewModel.volt_5;
                }
                updateLiveDataRegistration(4, labelTextLiveData);
                if (labelTextLiveData != null) {
                    labelText = labelTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x280020L) != 0L) {
                LiveData<String> uuidTextLiveData = null;
                if (viewModel != null) {
                    uuidTextLiveData = viewModel.volt_10;
                }
                updateLiveDataRegistration(5, uuidTextLiveData);
                if (uuidTextLiveData != null) {
                    uuidText = uuidTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x280040L) != 0L) {
                LiveData<Integer> itemVisibilityLiveData = null;
                if (viewModel != null) {
                    itemVisibilityLiveData = viewModel.lineVisibility;
                }
                updateLiveDataRegistration(6, itemVisibilityLiveData);
                // The same unboxing applies here, so a missing lineVisibility value leaves its
                // seven views visible.
                itemVisibility = safeUnbox(itemVisibilityLiveData != null ? itemVisibilityLiveData.getValue() : null);
            }

            if ((dirtyFlagsTemp & 0x280080L) != 0L) {
                LiveData<String> detailTextLiveData = null;
                if (viewModel != null) {
                    detailTextLiveData = viewModel.version;
                }
                updateLiveDataRegistration(7, detailTextLiveData);
                if (detailTextLiveData != null) {
                    detailText = detailTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x280100L) != 0L) {
                LiveData<String> deviceTextLiveData = null;
                if (viewModel != null) {
                    deviceTextLiveData = viewModel.date;
                }
                updateLiveDataRegistration(8, deviceTextLiveData);
                if (deviceTextLiveData != null) {
                    deviceText = deviceTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x280200L) != 0L) {
                LiveData<String> nameTextLiveData = null;
                if (viewModel != null) {
                    nameTextLiveData = viewModel.volt_1;
                }
                updateLiveDataRegistration(9, nameTextLiveData);
                if (nameTextLiveData != null) {
                    nameText = nameTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x280400L) != 0L) {
                LiveData<String> rangeTextLiveData = null;
                if (viewModel != null) {
                    rangeTextLiveData = viewModel.address;
                }
                updateLiveDataRegistration(10, rangeTextLiveData);
                if (rangeTextLiveData != null) {
                    rangeText = rangeTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x280800L) != 0L) {
                LiveData<Boolean> enabledLiveData = null;
                if (viewModel != null) {
                    enabledLiveData = viewModel.connected;
                }
                updateLiveDataRegistration(11, enabledLiveData);
                // A null Boolean becomes false, so with no view model or no value yet, both
                // buttons and the listed text views are disabled.
                enabled = safeUnbox(enabledLiveData != null ? enabledLiveData.getValue() : null);
            }

            if ((dirtyFlagsTemp & 0x281000L) != 0L) {
                LiveData<String> powerTextLiveData = null;
                if (viewModel != null) {
                    powerTextLiveData = viewModel.power;
                }
                updateLiveDataRegistration(12, powerTextLiveData);
                if (powerTextLiveData != null) {
                    powerText = powerTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x282000L) != 0L) {
                LiveData<String> levelTextLiveData = null;
                if (viewModel != null) {
                    levelTextLiveData = viewModel.illumi;
                }
                updateLiveDataRegistration(13, levelTextLiveData);
                if (levelTextLiveData != null) {
                    levelText = levelTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x284000L) != 0L) {
                LiveData<String> statusTextLiveData = null;
                if (viewModel != null) {
                    statusTextLiveData = viewModel.volt_15;
                }
                updateLiveDataRegistration(14, statusTextLiveData);
                if (statusTextLiveData != null) {
                    statusText = statusTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x288000L) != 0L) {
                LiveData<String> secondTextLiveData = null;
                if (viewModel != null) {
                    secondTextLiveData = viewModel.update_date;
                }
                updateLiveDataRegistration(15, secondTextLiveData);
                if (secondTextLiveData != null) {
                    secondText = secondTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x290000L) != 0L) {
                LiveData<String> thirdTextLiveData = null;
                if (viewModel != null) {
                    thirdTextLiveData = viewModel.line_battery_level;
                }
                updateLiveDataRegistration(16, thirdTextLiveData);
                if (thirdTextLiveData != null) {
                    thirdText = thirdTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x2a0000L) != 0L) {
                LiveData<String> fourthTextLiveData = null;
                if (viewModel != null) {
                    fourthTextLiveData = viewModel.accel;
                }
                updateLiveDataRegistration(17, fourthTextLiveData);
                if (fourthTextLiveData != null) {
                    fourthText = fourthTextLiveData.getValue();
                }
            }

            if ((dirtyFlagsTemp & 0x2c0000L) != 0L) {
                LiveData<String> fifthTextLiveData = null;
                if (viewModel != null) {
                    fifthTextLiveData = viewModel.fw_version;
                }
                updateLiveDataRegistration(18, fifthTextLiveData);
                if (fifthTextLiveData != null) {
                    fifthText = fifthTextLiveData.getValue();
                }
            }
        }

        // These stay null when the fragment is null; the listener block below then sets null click
        // listeners on both buttons.
        DisconnectClickListener viewmodelDisconnectJava = null;
        ReadStatusClickListener viewModelReadPrimitive = null;

        // 0x300000 is the fragment bit plus the full-rebind bit. The view model bit 0x80000 is not
        // part of it, so replacing the view model leaves the click listeners as they are.
        if (((dirtyFlagsTemp & 0x300000L) != 0L) && (fragment != null)) {
            // Each listener is created once and reused; only its fragment field is reassigned.
            if (disconnectListener == null) {
                disconnectListener = new DisconnectClickListener();
            }
            viewmodelDisconnectJava = this.disconnectListener;
            // The current fragment is copied onto the reused listener at every pass that reaches
            // this block.
            viewmodelDisconnectJava.fragment = fragment;
            if(readStatusListener == null) {
                readStatusListener = new ReadStatusClickListener();
            }
            viewModelReadPrimitive = readStatusListener;
            viewModelReadPrimitive.fragment = fragment;
        }

        // This uses the same mask as the connected LiveData block, so enabled always holds a
        // freshly read value when these writes run. textView3 and textView4 are not in this list.
        if ((dirtyFlagsTemp & 0x280800L) != 0L) {
            this.buttonLeft.setEnabled(enabled);
            this.buttonRight.setEnabled(enabled);
            this.textView1.setEnabled(enabled);
            this.textView2.setEnabled(enabled);
            this.textView5.setEnabled(enabled);
            this.textView6.setEnabled(enabled);
            this.textView7.setEnabled(enabled);
            this.textView8.setEnabled(enabled);
            this.textView9.setEnabled(enabled);
            this.textView10.setEnabled(enabled);
            this.textView11.setEnabled(enabled);
            this.textView12.setEnabled(enabled);
            this.textView13.setEnabled(enabled);
            this.textView14.setEnabled(enabled);
            this.textView15.setEnabled(enabled);
            this.textView16.setEnabled(enabled);
            this.textView17.setEnabled(enabled);
            this.textView18.setEnabled(enabled);
            this.textView19.setEnabled(enabled);
            this.textView20.setEnabled(enabled);
            this.textView21.setEnabled(enabled);
            this.textView22.setEnabled(enabled);
            this.textView23.setEnabled(enabled);
            this.textView24.setEnabled(enabled);
            this.textView25.setEnabled(enabled);
            this.textView26.setEnabled(enabled);
            this.textView27.setEnabled(enabled);
            this.textView28.setEnabled(enabled);
            this.textView29.setEnabled(enabled);
            this.textView30.setEnabled(enabled);
            this.textView31.setEnabled(enabled);
            this.textView32.setEnabled(enabled);
            this.textView33.setEnabled(enabled);
        }

        // Both buttons are rewired together, from the listener locals set above.
        if ((dirtyFlagsTemp & 0x300000L) != 0L) {
            this.buttonLeft.setOnClickListener(viewmodelDisconnectJava);
            this.buttonRight.setOnClickListener(viewModelReadPrimitive);
        }

        // Slot 1 supplies one color that eleven text views share.
        if ((dirtyFlagsTemp & 0x280002L) != 0L) {
            this.textView1.setTextColor(textColor);
            this.textView4.setTextColor(textColor);
            this.textView11.setTextColor(textColor);
            this.textView13.setTextColor(textColor);
            this.textView15.setTextColor(textColor);
            this.textView17.setTextColor(textColor);
            this.textView18.setTextColor(textColor);
            this.textView20.setTextColor(textColor);
            this.textView22.setTextColor(textColor);
            this.textView27.setTextColor(textColor);
            this.textView33.setTextColor(textColor);
        }

        // Each text write below fires only when its own LiveData bit, the view model bit or the
        // full-rebind bit is set, using the mask of the matching read block above.
        if ((dirtyFlagsTemp & 0x280400L) != 0L) {
            TextViewBindingAdapter.setText(this.textView2, rangeText);
        }
        if ((dirtyFlagsTemp & 0x280001L) != 0L) {
            TextViewBindingAdapter.setText(this.textView3, titleText);
        }
        if ((dirtyFlagsTemp & 0x2c0000L) != 0L) {
            TextViewBindingAdapter.setText(this.textView5, fifthText);
        }
        if ((dirtyFlagsTemp & 0x280020L) != 0L) {
            TextViewBindingAdapter.setText(this.textView7, uuidText);
        }
        if ((dirtyFlagsTemp & 0x280008L) != 0L) {
            TextViewBindingAdapter.setText(this.textView9, valueText);
        }
        // lineVisibility drives seven views together. This includes textView9, which also receives
        // the time text just above.
        if ((dirtyFlagsTemp & 0x280040L) != 0L) {
            this.textView9.setVisibility(itemVisibility);
            this.textView10.setVisibility(itemVisibility);
            this.textView22.setVisibility(itemVisibility);
            this.textView29.setVisibility(itemVisibility);
            this.textView30.setVisibility(itemVisibility);
            this.textView31.setVisibility(itemVisibility);
            this.textView32.setVisibility(itemVisibility);
        }
        if ((dirtyFlagsTemp & 0x284000L) != 0L) {
            TextViewBindingAdapter.setText(this.textView12, statusText);
        }
        if ((dirtyFlagsTemp & 0x280200L) != 0L) {
            TextViewBindingAdapter.setText(this.textView14, nameText);
        }
        if ((dirtyFlagsTemp & 0x280010L) != 0L) {
            TextViewBindingAdapter.setText(this.textView16, labelText);
        }
        if ((dirtyFlagsTemp & 0x281000L) != 0L) {
            TextViewBindingAdapter.setText(this.textView19, powerText);
        }
        // textView21 takes this visibility and also, just below, the text from update_date. The
        // two writes are independent because each checks its own bit.
        if ((dirtyFlagsTemp & 0x280004L) != 0L) {
            this.textView20.setVisibility(labelVisibility);
            this.textView21.setVisibility(labelVisibility);
        }
        if ((dirtyFlagsTemp & 0x288000L) != 0L) {
            TextViewBindingAdapter.setText(this.textView21, secondText);
        }
        if ((dirtyFlagsTemp & 0x2a0000L) != 0L) {
            TextViewBindingAdapter.setText(this.textView23, fourthText);
        }
        if ((dirtyFlagsTemp & 0x282000L) != 0L) {
            TextViewBindingAdapter.setText(this.textView25, levelText);
        }
        if ((dirtyFlagsTemp & 0x280080L) != 0L) {
            TextViewBindingAdapter.setText(this.textView28, detailText);
        }
        if ((dirtyFlagsTemp & 0x280100L) != 0L) {
            TextViewBindingAdapter.setText(this.textView29, deviceText);
        }
        // thirdText comes from line_battery_level in slot 16, bit 0x10000.
        if ((dirtyFlagsTemp & 0x290000L) != 0L) {
            TextViewBindingAdapter.setText(this.textView31, thirdText);
        }
    }

    // 관찰 중인 LiveData가 바뀌면 해당 플래그를 세운다
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration, and each handler sets bit
        // 1 << slot. For example, slot 11, the connected LiveData, sets 0x800, and the next
        // executeBindings then refreshes the enabled state.
        switch (localFieldId) {
            case 0:
                return onChangeViewModelTitleText((o) object, fieldId);
            case 1:
                return onChangeViewModelTextColor((o) object, fieldId);
            case 2:
                return onChangeViewModelLabelVisibility((o) object, fieldId);
            case 3:
                return onChangeViewModelValueText((o) object, fieldId);
            case 4:
                return onChangeViewModelLabelText((o) object, fieldId);
            case 5:
                return onChangeViewModelUuidText((o) object, fieldId);
            case 6:
                return onChangeViewModelItemVisibility((o) object, fieldId);
            case 7:
                return onChangeViewModelDetailText((o) object, fieldId);
            case 8:
                return onChangeViewModelDeviceText((o) object, fieldId);
            case 9:
                return onChangeViewModelNameText((o) object, fieldId);
            case 10:
                return onChangeViewModelRangeText((o) object, fieldId);
            case 11:
                return onChangeViewModelEnabled((o) object, fieldId);
            case 12:
                return onChangeViewModelPowerText((o) object, fieldId);
            case 13:
                return onChangeViewModelLevelText((o) object, fieldId);
            case 14:
                return onChangeViewModelStatusText((o) object, fieldId);
            case 15:
                return onChangeViewModelSecondText((o) object, fieldId);
            case 16:
                return onChangeViewModelThirdText((o) object, fieldId);
            case 17:
                return onChangeViewModelFourthText((o) object, fieldId);
            case 18:
                return onChangeViewModelFifthText((o) object, fieldId);
            // An unknown slot id reports no change and sets no bit.
            default:
                return false;
        }
    }

    /**
     * Only fieldId 0 marks the slot dirty and returns true; any other id leaves dirtyFlags alone
     * and returns false. The same rule holds for each handler below, each with its own bit.
     */
    private boolean onChangeViewModelTitleText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelTextColor(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelLabelVisibility(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelValueText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelLabelText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelUuidText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelItemVisibility(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelDetailText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelDeviceText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelNameText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelRangeText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }

    /**
     * Bit 0x800 is the only LiveData bit that drives the enabled state of both buttons and the
     * thirty-one text views listed in executeBindings.
     */
    private boolean onChangeViewModelEnabled(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelPowerText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1000L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelLevelText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x2000L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelStatusText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x4000L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelSecondText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x8000L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelThirdText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x10000L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelFourthText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x20000L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModelFifthText(o changedLiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x40000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Assigning instead of OR-ing drops any pending bits. Nothing is lost, because every mask in
     * executeBindings contains 0x200000.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x200000L;
        }
        l();
    }

    // Variable ids 2 and 4 are the ones setFragment and setViewModel notify.
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // A variable of the wrong type throws ClassCastException at the cast. Any other id returns
        // false and changes nothing.
        if (variableId == 2) {
            setFragment((StatusFragment) variable);
        } else if (variableId == 4) {
            setViewModel((StatusViewModel) variable);
        } else {
            return false;
        }
        return true;
    }

    // 플래그가 남아 있으면 바인딩 대기 중이다
    @Override
    public boolean hasPendingBindings() {
        // Any set bit counts, including the variable bits and the full-rebind bit.
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setFragment(StatusFragment Fragment) {
        this.fragment = Fragment;
        synchronized(this) {
            // 0x100000 appears only in the listener mask 0x300000, so setting a fragment
            // reattaches the click listeners without re-reading any LiveData.
            dirtyFlags |= 0x100000L;
        }
        a(2);
        l();
    }

    @Override
    public void setViewModel(StatusViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // 0x80000 is part of every LiveData mask, so a new view model re-reads and
            // re-registers all nineteen slots, moving observation off the old model's LiveData.
            dirtyFlags |= 0x80000L;
        }
        a(4);
        l();
    }

    // 연결 해제 버튼 클릭 시 처리
    public static class DisconnectClickListener implements View.OnClickListener{
        /**
         * Assigned by executeBindings whenever the fragment bit or the full-rebind bit is set.
         */
        public StatusFragment fragment;

        @Override
        public void onClick(View arg0) {
            // Builds an event object labeled MESSAGE_DISCONNECT and broadcasts it under the status
            // fragment event action, using the clicked view's context.
            BeaconConfig event = new BeaconConfig();
            event.label = "MESSAGE_DISCONNECT";
            MessageReceiver.broadcast(arg0.getContext(), "jp.co.lanrato.wa20utility.ui.status.STATUS_FRAGMENT_EVENT", event);
        }
    }

    // 상태 읽기 버튼 클릭 시 처리
    public static class ReadStatusClickListener implements View.OnClickListener{
        public StatusFragment fragment;

        @Override
        public void onClick(View arg0) {
            // The same as the disconnect listener except for the MESSAGE_READ_STATUS label. Both
            // use the same action string, so the label is what tells the two clicks apart.
            BeaconConfig event = new BeaconConfig();
            event.label = "MESSAGE_READ_STATUS";
            MessageReceiver.broadcast(arg0.getContext(), "jp.co.lanrato.wa20utility.ui.status.STATUS_FRAGMENT_EVENT", event);
        }
    }
}

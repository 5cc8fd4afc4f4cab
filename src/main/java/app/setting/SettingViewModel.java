/*
 * Holds the setting screen's state as public o fields: Boolean choices and flags, String texts,
 * Integer levels and visibilities, and sixteen ColorStateLiveDataPair colour slots. Every field
 * receives its start value once, at construction, and the class has no other logic. Other code
 * reads the fields directly, as SettingFragmentObserver and TxPowerObserver do when they call i on
 * ibeaconVisibility, lineBeaconVisibility and rssi. Each field also has a final getter returning
 * that same object, though a few getter names differ from their fields.
 */
package app.setting;

import androidx.lifecycle.ViewModel;

import b.n.o;

/**
 * Extends androidx ViewModel without overriding onCleared, so nothing here releases or resets the
 * fields when the model is cleared.
 */
public final class SettingViewModel extends ViewModel {
    /**
     * Of the Boolean fields, only ibeaconSelected, flagO, flagW, flagE and flagF start true; all
     * the others start false.
     */
    public o<Boolean> ibeaconSelected = new o<Boolean>(true);
    /**
     * Starts opposite to ibeaconSelected; nothing in this class keeps the two opposite later, so
     * any pairing is up to the code that changes them.
     */
    public o<Boolean> lineBeaconSelected = new o<Boolean>(false);
    /**
     * uuid, major and minor are given empty strings rather than null, as is every String field in
     * this class.
     */
    public o<String> uuid = new o<String>("");
    public o<String> major = new o<String>("");
    public o<String> minor = new o<String>("");
    /**
     * txPowerPosition starts at 0, while every other Integer field starts at 8.
     */
    public o<Integer> txPowerPosition = new o<Integer>(0);
    /**
     * TxPowerObserver is the writer shown for this field: it passes the decimal text of a txPowers
     * entry plus the fragment's rssiOffset.
     */
    public o<String> rssi = new o<String>("");
    /**
     * enabledA, enabledB, labelA and labelB are distinct from flagA and textB further down; their
     * getters sit after getFlagM.
     */
    public o<Boolean> enabledA = new o<Boolean>(false);
    public o<Boolean> enabledB = new o<Boolean>(false);
    public o<String> labelA = new o<String>("");
    public o<String> labelB = new o<String>("");


    /**
     * Fields from here to flagM mix Boolean and String types; their getters follow the same order,
     * from getFlagN to getFlagM.
     */
    public o<Boolean> flagN = new o<Boolean>(false);
    public o<Boolean> flagO = new o<Boolean>(true);
    public o<Boolean> flagP = new o<Boolean>(false);
    public o<String> textQ = new o<String>("");
    public o<String> textR = new o<String>("");
    public o<String> textS = new o<String>("");
    public o<String> textT = new o<String>("");
    public o<String> textU = new o<String>("");
    public o<Boolean> flagV = new o<Boolean>(false);
    public o<Boolean> flagW = new o<Boolean>(true);
    public o<Boolean> flagX = new o<Boolean>(false);
    public o<String> textY = new o<String>("");
    public o<Boolean> flagZ = new o<Boolean>(false);
    public o<Boolean> flagA = new o<Boolean>(false);
    public o<String> textB = new o<String>("");
    public o<String> textC = new o<String>("");

    public o<String> textD = new o<String>("");

    public o<Boolean> flagE = new o<Boolean>(true);
    public o<Boolean> flagF = new o<Boolean>(true);
    public o<Boolean> flagG = new o<Boolean>(false);
    public o<Boolean> flagH = new o<Boolean>(false);
    public o<Boolean> flagI = new o<Boolean>(false);
    public o<Boolean> flagJ = new o<Boolean>(false);
    public o<Boolean> flagK = new o<Boolean>(false);
    public o<Boolean> flagL = new o<Boolean>(false);
    public o<Boolean> flagM = new o<Boolean>(false);


    /**
     * flagSetting starts false and has its own getter, getFlagSetting, apart from the lettered
     * run.
     */
    public o<Boolean> flagSetting = new o<Boolean>(false);

    /**
     * All four start at 8. SettingFragmentObserver later overwrites ibeaconVisibility and
     * lineBeaconVisibility with 0 or 8.
     */
    public o<Integer> ibeaconVisibility = new o<Integer>(8);
    public o<Integer> lineBeaconVisibility = new o<Integer>(8);
    /**
     * rateLevel is returned by getLevelQ; no getter is named after it.
     */
    public o<Integer> rateLevel = new o<Integer>(8);
    public o<Integer> gainSetting = new o<Integer>(8);


    /**
     * sensitivityLevel, offsetLevel and timeoutLevel have getters named after them, unlike
     * rateLevel, gainSetting and gainLevel.
     */
    public o<Integer> sensitivityLevel = new o<Integer>(8);
    /**
     * gainLevel and gainSetting are distinct objects, so a change made through one does not show
     * in the other.
     */
    public o<Integer> gainLevel = new o<Integer>(8);
    public o<Integer> offsetLevel = new o<Integer>(8);
    public o<Integer> timeoutLevel = new o<Integer>(8);



    /**
     * Sixteen slots, W to Z then A0 to L0, each a new ColorStateLiveDataPair, so no two slots
     * share a primary or secondary holder: 32 holders in all.
     */
    public ColorStateLiveDataPair colorSlotW = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotX = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotY = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotZ = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotA0 = new ColorStateLiveDataPair();

    public ColorStateLiveDataPair colorSlotB0 = new ColorStateLiveDataPair();


    public ColorStateLiveDataPair colorSlotC0 = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotD0 = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotE0 = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotF0 = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotG0 = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotH0 = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotI0 = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotJ0 = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotK0 = new ColorStateLiveDataPair();
    public ColorStateLiveDataPair colorSlotL0 = new ColorStateLiveDataPair();


    /**
     * Each getter returns the object currently in its field, with no copy; the fields are public
     * and not final, so reassigning one changes what later getter calls return but not references
     * callers already hold.
     */
    public final o<Boolean> getIbeaconSelected() {
        return this.ibeaconSelected;
    }

    public final o<Boolean> getLineBeaconSelected() {
        return this.lineBeaconSelected;
    }

    public final o<String> getUuid() {
        return this.uuid;
    }

    public final o<String> getMajor() {
        return this.major;
    }

    public final o<String> getMinor() {
        return this.minor;
    }

    public final o<Integer> getTxPowerPosition() {
        return this.txPowerPosition;
    }

    public final o<String> getRssi() {
        return this.rssi;
    }

    public final o<Boolean> getFlagN() {
        return this.flagN;
    }

    public final o<Boolean> getFlagO() {
        return this.flagO;
    }

    public final o<Boolean> getFlagP() {
        return this.flagP;
    }

    public final o<String> getTextQ() {
        return this.textQ;
    }

    public final o<String> getTextR() {
        return this.textR;
    }

    public final o<String> getTextS() {
        return this.textS;
    }

    public final o<String> getTextT() {
        return this.textT;
    }

    public final o<String> getTextU() {
        return this.textU;
    }

    public final o<Boolean> getFlagV() {
        return this.flagV;
    }

    public final o<Boolean> getFlagW() {
        return this.flagW;
    }

    public final o<Boolean> getFlagX() {
        return this.flagX;
    }

    public final o<String> getTextY() {
        return this.textY;
    }

    public final o<Boolean> getFlagZ() {
        return this.flagZ;
    }

    public final o<Boolean> getFlagA() {
        return this.flagA;
    }

    public final o<String> getTextB() {
        return this.textB;
    }

    public final o<String> getTextC() {
        return this.textC;
    }

    public final o<String> getTextD() {
        return this.textD;
    }

    public final o<Boolean> getFlagE() {
        return this.flagE;
    }

    public final o<Boolean> getFlagF() {
        return this.flagF;
    }

    public final o<Boolean> getFlagG() {
        return this.flagG;
    }


    public final o<Boolean> getFlagH() {
        return this.flagH;
    }

    public final o<Boolean> getFlagI() {
        return this.flagI;
    }

    public final o<Boolean> getFlagJ() {
        return this.flagJ;
    }

    public final o<Boolean> getFlagK() {
        return this.flagK;
    }

    public final o<Boolean> getFlagL() {
        return this.flagL;
    }

    public final o<Boolean> getFlagM() {
        return this.flagM;
    }

    /**
     * Getters for labelA, labelB, enabledA and enabledB are grouped here, apart from where those
     * fields are declared.
     */
    public final o<String> getLabelA() {
        return this.labelA;
    }

    public final o<String> getLabelB() {
        return this.labelB;
    }



public final o<Boolean> getEnabledA() {
    return this.enabledA;
}

    public final o<Boolean> getEnabledB() {
        return this.enabledB;
    }

    public final o<Boolean> getFlagSetting() {
        return this.flagSetting;
    }




    /**
     * These getters and the fields reach the same objects SettingFragmentObserver updates; before
     * it first runs, both still have the 8 given at construction, which equals View.GONE.
     */
    public final o<Integer> getIbeaconVisibility() {
        return this.ibeaconVisibility;
    }

    public final o<Integer> getLineBeaconVisibility() {
        return this.lineBeaconVisibility;
    }
    /**
     * Returns rateLevel; no field is named levelQ.
     */
    public final o<Integer> getLevelQ() {
        return this.rateLevel;
    }
    public final o<Integer> getGainLevel() {
        return this.gainSetting;
    }

public final o<Integer> getSensitivityLevel() {
    return this.sensitivityLevel;
}
    /**
     * Returns gainLevel; the field named gainSetting is reached through getGainLevel.
     */
    public final o<Integer> getChannelLevel() {
        return this.gainLevel;
    }
    public final o<Integer> getOffsetLevel() {
        return this.offsetLevel;
    }
    public final o<Integer> getTimeoutLevel() {
        return this.timeoutLevel;
    }

    /**
     * Each colour-slot getter returns the whole pair; call its getPrimary or getSecondary for the
     * ColorStateList holder.
     */
    public final ColorStateLiveDataPair getColorSlotW() {
        return this.colorSlotW;
    }
    public final ColorStateLiveDataPair getColorSlotX() {
        return this.colorSlotX;
    }
public final ColorStateLiveDataPair getColorSlotY() {
    return this.colorSlotY;
}
    public final ColorStateLiveDataPair getColorSlotZ() {
        return this.colorSlotZ;
    }
public final ColorStateLiveDataPair getColorSlotA0() {
    return this.colorSlotA0;
}
    public final ColorStateLiveDataPair getColorSlotB0() {
        return this.colorSlotB0;
    }
public final ColorStateLiveDataPair getColorSlotC0() {
    return this.colorSlotC0;
}
    public final ColorStateLiveDataPair getColorSlotD0() {
        return this.colorSlotD0;
    }
    public final ColorStateLiveDataPair getColorSlotE0() {
        return this.colorSlotE0;
    }
    public final ColorStateLiveDataPair getColorSlotF0() {
        return this.colorSlotF0;
    }
    public final ColorStateLiveDataPair getColorSlotG0() {
        return this.colorSlotG0;
    }
    public final ColorStateLiveDataPair getColorSlotH0() {
        return this.colorSlotH0;
    }
    public final ColorStateLiveDataPair getColorSlotI0() {
        return this.colorSlotI0;
    }
    public final ColorStateLiveDataPair getColorSlotJ0() {
        return this.colorSlotJ0;
    }
    public final ColorStateLiveDataPair getColorSlotK0() {
        return this.colorSlotK0;
    }
    public final ColorStateLiveDataPair getColorSlotL0() {
        return this.colorSlotL0;
    }
}

/*
 * Keeps the values shown on the status screen in a ViewModel, one public field per item. Every
 * field is final and is built together with the view model, so each reference stays the same for
 * the view model's whole life. The text items are typed String. The last four fields carry a
 * ColorStateList, a Boolean and two Integers instead.
 */
package app.ui.viewmodel;

import android.content.res.ColorStateList;

import androidx.lifecycle.ViewModel;

import b.n.o;

/**
 * ステータス画面の表示値を保持する。
 */
public final class StatusViewModel extends ViewModel {
    public final o<String> address = new o<String>();
    public final o<String> model = new o<String>();
    public final o<String> fw_version = new o<String>();
    public final o<String> volt_10 = new o<String>();
    public final o<String> volt_15 = new o<String>();
    public final o<String> volt_1 = new o<String>();
    public final o<String> volt_5 = new o<String>();
    public final o<String> power = new o<String>();
    public final o<String> accel = new o<String>();
    public final o<String> illumi = new o<String>();
    public final o<String> time = new o<String>();
    public final o<String> date = new o<String>();
    public final o<String> line_battery_level = new o<String>();
    public final o<String> update_date = new o<String>();
    public final o<String> version = new o<String>();
    public final o<ColorStateList> titleColor = new o<ColorStateList>();
    public final o<Boolean> connected = new o<Boolean>();
    public final o<Integer> visibility = new o<Integer>();
    public final o<Integer> lineVisibility = new o<Integer>();
}

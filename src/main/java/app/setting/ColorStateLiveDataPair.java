/*
 * Bundles two ColorStateList holders, primary and secondary, each built with no start value; the
 * getters return those same field objects.
 */
package app.setting;

import android.content.res.ColorStateList;

import b.n.o;

public final class ColorStateLiveDataPair {
  public o<ColorStateList> primary = new o<ColorStateList>();
  public o<ColorStateList> secondary = new o<ColorStateList>();

  public final o<ColorStateList> getPrimary() {
    return primary;
  }

  public final o<ColorStateList> getSecondary() {
    return secondary;
  }
}

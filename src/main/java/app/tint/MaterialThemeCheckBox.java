package app.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.g_2;

import com.google.android.material.internal.ThemeEnforcement;

import app.colors.ThemeColors;
import app.overlay.ThemeContextWrapper;
import app.resourceids.ThemeAttrs;
import app.resourceids.MaterialStyles;
import app.resourceids.MaterialStyleables;
import app.resources.ThemedResources;

/**
 * A check box that can tint its button from the theme's primary, surface and onSurface colors
 * instead of a fixed tint.
 */
public class MaterialThemeCheckBox extends g_2 {

  private static final int defaultStyleRes = MaterialStyles.checkBoxWidget;

  /**
   * Row order must match the indices filled in getMaterialThemeColorsTintList: enabled+checked,
   * enabled+unchecked, disabled+checked, disabled+unchecked.
   */
  private static final int[][] stateMatrix = {
      {android.R.attr.state_enabled, android.R.attr.state_checked},
      {android.R.attr.state_enabled, -android.R.attr.state_checked},
      {-android.R.attr.state_enabled, android.R.attr.state_checked},
      {-android.R.attr.state_enabled, -android.R.attr.state_checked},
  };

  private ColorStateList materialThemeColorsTintList;

  private boolean useMaterialThemeColors;

  public MaterialThemeCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, ThemeAttrs.checkboxStyle);
  }

  public MaterialThemeCheckBox(
      @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    // The context is wrapped before super so the default style applies, and every lookup below
    // must use getContext() rather than the parameter.
    super(ThemeContextWrapper.wrap(context, attrs, defStyleAttr, defaultStyleRes), attrs, defStyleAttr);
    // Ensure we are using the correctly themed context rather than the context that was passed in.
    context = getContext();

    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(context, attrs, MaterialStyleables.checkBox, defStyleAttr, defaultStyleRes);
    // Without this attribute the tint is left untouched.
    if (a.hasValue(MaterialStyleables.checkBoxButtonTint)) {
      androidx.core.widget.c_2.c(this, ThemedResources.loadColorStateList(context, a, MaterialStyleables.checkBoxButtonTint));
    }
    useMaterialThemeColors = a.getBoolean(MaterialStyleables.checkBoxUseMaterialThemeColors, false);
    a.recycle();
  }

  @NonNull
  private ColorStateList getMaterialThemeColorsTintList() {
    // Colors are resolved on the first call only and reused afterwards.
    if (materialThemeColorsTintList == null) {
      int[][] states = stateMatrix;
      int[] colors = new int[states.length];
      int colorPrimary = ThemeColors.resolveColor(this, ThemeAttrs.colorPrimary);
      int colorSurface = ThemeColors.resolveColor(this, ThemeAttrs.colorSurface);
      int colorOnSurface = ThemeColors.resolveColor(this, ThemeAttrs.colorOnSurface);

      // Enabled and checked uses full primary, enabled and unchecked uses onSurface at 54% over
      // surface, and both disabled states share onSurface at 38%.
      colors[0] = ThemeColors.layer(colorSurface, colorPrimary, 1f);
      colors[1] = ThemeColors.layer(colorSurface, colorOnSurface, 0.54f);
      colors[2] = ThemeColors.layer(colorSurface, colorOnSurface, 0.38f);
      colors[3] = ThemeColors.layer(colorSurface, colorOnSurface, 0.38f);

      materialThemeColorsTintList = new ColorStateList(states, colors);
    }
    return materialThemeColorsTintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The theme list is applied on attach only while the flag is set and the lookup returns null.
    if (useMaterialThemeColors && androidx.core.widget.c_2.b(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    // Passing false sets null, not the checkBoxButtonTint value read in the constructor.
    androidx.core.widget.c_2.c(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
  }


}

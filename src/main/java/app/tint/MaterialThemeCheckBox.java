/*
 * A checkbox that can color its button with a tint derived from the Material theme. The
 * constructor wraps the context in the Material theme overlay, applies any buttonTint attribute
 * and records useMaterialThemeColors. When the view is attached, the theme tint is applied only if
 * it was requested and no other tint is present. The theme tint list is built lazily from
 * colorPrimary, colorSurface and colorOnSurface and then reused.
 */
package app.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;
import com.jb.widget.music.R;

public class MaterialThemeCheckBox extends AppCompatCheckBox {

  /**
   * Fallback style used both for the theme overlay and for reading MaterialCheckBox attributes
   * when the theme supplies no checkbox style.
   */
  private static final int defaultStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;

  /**
   * Rows are matched in order, and each row's index must match the colors array filled in
   * getMaterialThemeColorsTintList. A minus sign means the state must be absent.
   */
  private static final int[][] stateMatrix = {
      {android.R.attr.state_enabled, android.R.attr.state_checked},
      {android.R.attr.state_enabled, -android.R.attr.state_checked},
      {-android.R.attr.state_enabled, android.R.attr.state_checked},
      {-android.R.attr.state_enabled, -android.R.attr.state_checked},
  };

  /**
   * Built on first use and then kept for the view's lifetime, so it reflects the theme colors read
   * at that moment.
   */
  private ColorStateList materialThemeColorsTintList;

  private boolean useMaterialThemeColors;

  public MaterialThemeCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, R.attr.checkboxStyle);
  }

  public MaterialThemeCheckBox(
      @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    // The overlay must be in place before the superclass reads its attributes, hence the static
    // wrap call inside super.
    super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defaultStyleRes), attrs, defStyleAttr);
    // Ensure we are using the correctly themed context rather than the context that was passed in.
    context = getContext();

    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defaultStyleRes);
    // An explicit buttonTint takes precedence. Setting it here means onAttachedToWindow later
    // finds a non-null tint and leaves it alone.
    if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
      androidx.core.widget.CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, a, R.styleable.MaterialCheckBox_buttonTint));
    }
    useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
    // The TypedArray goes back to the pool once both values are read and must not be used
    // afterwards.
    a.recycle();
  }

  @NonNull
  private ColorStateList getMaterialThemeColorsTintList() {
    if (materialThemeColorsTintList == null) {
      int[][] states = stateMatrix;
      int[] colors = new int[states.length];
      // The three theme colors are resolved from this view's context, so they follow the overlay
      // applied in the constructor.
      int colorPrimary = MaterialColors.getColor(this, R.attr.colorPrimary);
      int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
      int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);

      // Each color is composited over colorSurface at the given alpha. Checked and enabled is
      // solid colorPrimary, unchecked and enabled is colorOnSurface at 54 percent, and both
      // disabled states use 38 percent.
      colors[0] = MaterialColors.layer(colorSurface, colorPrimary, 1f);
      colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
      colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
      colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);

      materialThemeColorsTintList = new ColorStateList(states, colors);
    }
    return materialThemeColorsTintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Runs only when the attribute asked for theme colors and no tint is set yet, so a buttonTint
    // from XML or from code is kept.
    if (useMaterialThemeColors && androidx.core.widget.CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    // Passing false clears the button tint entirely rather than restoring any earlier tint.
    androidx.core.widget.CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
  }


}

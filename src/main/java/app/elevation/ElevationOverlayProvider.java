package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.resources.MaterialAttributes;

import com.google.android.material.R;

public class ElevationOverlayProvider {

  /**
   * round(0.02 * 255) = round(5.1) = 5, so the overlay layer is drawn at about 2% opacity.
   */
  private static final int minAlpha = (int) Math.round(0.02 * 255);

  private final boolean enabled;

  private final int baseColor;

  private final int overlayColor;

  private final int surfaceColor;

  private final float displayDensity;

  public ElevationOverlayProvider(Context context) {
    this(
        MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
        MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
        MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0),
        MaterialColors.getColor(context, R.attr.colorSurface, 0),
        context.getResources().getDisplayMetrics().density);
  }

  /**
   * @param baseColor The color blended over the surface according to the elevation.
   * @param overlayColor The overlay color to draw on top of the blended color. If this is
   *     {@code 0}, then no color will be drawn.
   * @param surfaceColor The surface color that may draw a surface overlay.
   * @param displayDensity The density of the screen.
   */
  public ElevationOverlayProvider(
      boolean enabled,
      @ColorInt int baseColor,
      @ColorInt int overlayColor,
      @ColorInt int surfaceColor,
      float displayDensity) {
    this.enabled = enabled;
    this.baseColor = baseColor;
    this.overlayColor = overlayColor;
    this.surfaceColor = surfaceColor;
    this.displayDensity = displayDensity;
  }

  private boolean matchesSurface(@ColorInt int backgroundColor) {
    // The background's alpha is forced to 255 before comparing, so a translucent background with
    // the surface RGB still matches. A surfaceColor that is not fully opaque can never match.
    return ColorUtils.setAlphaComponent(backgroundColor, 255) == surfaceColor;
  }

  /**
   * Calculates the overlay alpha.
   *
   * @param elevation The elevation.
   */
  public float calculateOverlayAlpha(float elevation) {
    // A zero or negative density or elevation gives no overlay, and this also keeps the division
    // below from using a zero density.
    if (displayDensity <= 0 || elevation <= 0) {
      return 0;
    }
    // Percent is 4.5 * ln(1 + elevation/density) + 2, returned as a fraction capped at 1.
    // Elevation 8 at density 2: 4.5 * ln 5 + 2 ≈ 9.24, so about 0.092.
    return Math.min(((4.5f * (float) Math.log1p(elevation / displayDensity)) + 2) / 100f, 1f);
  }

  @ColorInt
  public int compositeOverlay(@ColorInt int backgroundColor, float elevation) {
    float overlayAlphaPercent = calculateOverlayAlpha(elevation);
    int alpha = Color.alpha(backgroundColor);

    // Blending is done on opaque colors, and the caller's original alpha is put back on the
    // result.
    int backgroundColorOpaque = ColorUtils.setAlphaComponent(backgroundColor, 255);
    int colorWithOverlayOpaque = MaterialColors.layer(backgroundColorOpaque, baseColor, overlayAlphaPercent);
    // The extra layer is drawn only when some overlay applies and an overlay color is set. It
    // always uses minAlpha, whatever alpha overlayColor had.
    if (overlayAlphaPercent > 0.0f && overlayColor != Color.TRANSPARENT) {
      int overlayColorOpaque = ColorUtils.setAlphaComponent(overlayColor, minAlpha);
      colorWithOverlayOpaque = MaterialColors.layer(colorWithOverlayOpaque, overlayColorOpaque);
    }
    return ColorUtils.setAlphaComponent(colorWithOverlayOpaque, alpha);
  }

  @ColorInt
  public int applyOverlay(@ColorInt int backgroundColor, float elevation) {
    if (enabled && matchesSurface(backgroundColor)) {
      return compositeOverlay(backgroundColor, elevation);
    }

    // If we shouldn't apply an overlay, just return the input background color.
    return backgroundColor;
  }

  @ColorInt
  public int getSurfaceOverlayColor(float elevation) {
    return applyOverlay(surfaceColor, elevation);
  }

  public boolean isEnabled() {
    return enabled;
  }
}

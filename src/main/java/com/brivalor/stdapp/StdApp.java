/*
 * Builds the station-specific look of the app from two colors supplied in the station Bundle.
 * initStationSkinColors reads the primary and secondary RGB values and any foreground overrides,
 * then derives opaque, translucent and three-stop gradient variants into the fields. It registers
 * some of them with putSkinColor. initStationSkinDrawables reads those fields to build plain,
 * layered and state-list drawables and stores each with putSkinDrawable. The drawable step depends
 * on the fields already being set, and later drawables fetch earlier ones back with
 * getSkinDrawable, so the order of the builder calls must be kept.
 */
package com.brivalor.stdapp;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;

import com.brivalor.util.ColorUtil;
import com.brivalor.util.ResourcesUtil;
import com.brivalor.widget.TritonApp;

/**
 * Skin that styles the whole application using colors defined by the station.
 */
@SuppressLint("InlinedApi")
public class StdApp extends TritonApp {

    // StateListDrawable states
    private static final int[] STATE_ENABLED = new int[]{android.R.attr.state_enabled};
    /**
     * Each array lists the states a StateListDrawable entry requires; an entry matches when every
     * listed state is present, and any state not listed is ignored.
     */
    private static final int[] STATE_ENABLED_ACTIVATED = new int[]{android.R.attr.state_enabled, android.R.attr.state_activated};
    private static final int[] STATE_ENABLED_CHECKED = new int[]{android.R.attr.state_enabled, android.R.attr.state_checked};
    private static final int[] STATE_ENABLED_FOCUSED = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused};
    private static final int[] STATE_ENABLED_FOCUSED_ACTIVATED = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_activated};
    private static final int[] STATE_ENABLED_FOCUSED_CHECKED = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_checked};
    private static final int[] STATE_ENABLED_FOCUSED_PRESSED = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_pressed};
    private static final int[] STATE_ENABLED_PRESSED = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};
    /**
     * An empty array matches every state, so an entry using it acts as a catch-all and has to be
     * added after all more specific entries, since the first matching entry wins.
     */
    private static final int[] STATE_DISABLED = new int[]{};
    /**
     * This entry does not mention state_enabled, so it matches any focused view; it is added after
     * the enabled entries, which means in practice it is only reached by disabled, focused views.
     */
    private static final int[] STATE_DISABLED_FOCUSED = new int[]{android.R.attr.state_focused};

    private int mPrimaryColor;
    /**
     * Same RGB as mPrimaryColor with alpha 0x2C (44 of 255, about 17% opacity).
     */
    private int mPrimaryColorDisabled;
    private int mPrimaryColorForeground;
    private int mSecondaryColor;
    private int mSecondaryColorForeground;
    /**
     * Translucent secondary color with the same 0x2C alpha, drawn as an overlay on top of whatever
     * lies beneath a view.
     */
    private int mSecondaryColorOverlay;
    /**
     * Three gradient stops: [0] is the base passed to ColorUtil.lighten with 0.10, [1] is the
     * opaque base, and [2] is the base passed with -0.10; the array is used directly as the colors
     * of TOP_BOTTOM GradientDrawables.
     */
    private int[] mPrimaryColorGradient = new int[3];
    private int[] mSecondaryColorGradient = new int[3];


    @Override
    protected void initStationSkinColors(Bundle station) {
        // With a null station nothing is assigned, so the fields keep their current values; on a
        // fresh instance these are 0, which is fully transparent.
        if (station != null) {
            Resources resources = getResources();
            // The masks strip alpha so that each value is a bare 24-bit RGB value, and the code
            // below can attach its own alpha byte.
            int foregroundDarkRgb = (resources.getColor(R.color.stdapp_bright_foreground_dark)) & 0x00FFFFFF;
            int foregroundLightRgb = (resources.getColor(R.color.stdapp_bright_foreground_light)) & 0x00FFFFFF;

            // Primary color
            int primaryRgb = station.getInt("ColorPrimary") & 0x00FFFFFF;
            // -1 is the default when the key is absent; in that case the foreground is chosen from
            // the dark or light resource according to ColorUtil.isDark of the primary color.
            int primaryRgbForeground = station.getInt("ColorPrimaryForeground", -1);
            if (primaryRgbForeground == -1) {
                primaryRgbForeground = ColorUtil.isDark(primaryRgb) ? foregroundDarkRgb : foregroundLightRgb;
            } else {
                // A supplied value may carry any alpha, so it is reduced to RGB here before 0xFF
                // is applied below.
                primaryRgbForeground &= 0x00FFFFFF;
            }

            // Secondary color
            int secondaryRgb = station.getInt("ColorSecondary") & 0x00FFFFFF;
            // Same fallback rule as the primary foreground, but judged against the secondary
            // color.
            int secondaryRgbForeground = station.getInt("ColorSecondaryForeground", -1);
            if (secondaryRgbForeground == -1) {
                secondaryRgbForeground = ColorUtil.isDark(secondaryRgb) ? foregroundDarkRgb : foregroundLightRgb;
            } else {
                secondaryRgbForeground &= 0x00FFFFFF;
            }

            // Station fields
            mPrimaryColor = 0xFF000000 | primaryRgb;
            // Example: with ColorPrimary 0x1E88E5, mPrimaryColor becomes 0xFF1E88E5 and
            // mPrimaryColorDisabled becomes 0x2C1E88E5.
            mPrimaryColorDisabled = 0x2C000000 | primaryRgb;
            mPrimaryColorForeground = 0xFF000000 | primaryRgbForeground;
            mPrimaryColorGradient[1] = mPrimaryColor;
            // The middle stop is set first because both outer stops are computed from it.
            mPrimaryColorGradient[0] = ColorUtil.lighten(mPrimaryColorGradient[1], 0.10f);
            mPrimaryColorGradient[2] = ColorUtil.lighten(mPrimaryColorGradient[1], -0.10f);

            mSecondaryColor = 0xFF000000 | secondaryRgb;
            mSecondaryColorOverlay = 0x2C000000 | secondaryRgb;
            mSecondaryColorForeground = 0xFF000000 | secondaryRgbForeground;
            mSecondaryColorGradient[1] = mSecondaryColor;
            mSecondaryColorGradient[0] = ColorUtil.lighten(mSecondaryColorGradient[1], 0.10f);
            mSecondaryColorGradient[2] = ColorUtil.lighten(mSecondaryColorGradient[1], -0.10f);

            // Specific skins
            putSkinColor(resources.getColor(R.color.stdapp_station_primary), mPrimaryColor);
            // Colors are keyed by the color value the resource resolves to, not by the resource
            // id; drawables, in contrast, are keyed by the id.
            putSkinColor(resources.getColor(R.color.stdapp_station_primary_foreground), mPrimaryColorForeground);
            putSkinColor(resources.getColor(R.color.stdapp_station_primary_gradient_start), mPrimaryColorGradient[0]);
            // Only the start and end stops are registered as skin colors; the middle stop [1] is
            // reachable only through the station color itself.
            putSkinColor(resources.getColor(R.color.stdapp_station_primary_gradient_end), mPrimaryColorGradient[2]);

            putSkinColor(resources.getColor(R.color.stdapp_station_secondary), mSecondaryColor);
            putSkinColor(resources.getColor(R.color.stdapp_station_secondary_foreground), mSecondaryColorForeground);
            putSkinColor(resources.getColor(R.color.stdapp_station_secondary_gradient_start), mSecondaryColorGradient[0]);
            putSkinColor(resources.getColor(R.color.stdapp_station_secondary_gradient_end), mSecondaryColorGradient[2]);
        }
    }


    /**
     * The station argument is not read here; every drawable is built from the fields set by
     * initStationSkinColors. The plain drawables must be stored first, because the layered
     * builders fetch stdapp_btn_state_focused, and the state lists fetch both the plain and the
     * layered drawables.
     */
    @Override
    protected void initStationSkinDrawables(Bundle station) {
        initSkin_stdapp_frame_station_secondary();

        initSkin_stdapp_btn_state_disabled_station();
        initSkin_stdapp_btn_state_focused();
        initSkin_stdapp_btn_state_normal_station();
        initSkin_stdapp_btn_state_pressed();
        initSkin_stdapp_btn_state_pressed_overlay();
        initSkin_stdapp_gradient_station_primary();

        // Layered drawables
        initSkin_stdapp_btn_state_disabled_focused_station();
        initSkin_stdapp_btn_state_focused_overlay();
        initSkin_stdapp_btn_state_focused_station();
        initSkin_stdapp_btn_state_pressed_focused();
        // This builder uses only the gradient fields and fetches no stored drawable, so its
        // position in the sequence does not matter.
        init_stdapp_nowplaying_pendingupdate_background();

        // State list drawables
        initSkin_stdapp_btn_selector_checkable_station();
        initSkin_stdapp_btn_selector_checkable_station_overlay();
        initSkin_stdapp_btn_selector_checkable_station_transparent();
        initSkin_stdapp_btn_selector_focused_only();
        initSkin_stdapp_btn_selector_station();
        initSkin_stdapp_btn_selector_station_transparent();
    }

    /**
     * Loads the resource drawable and tints it with SRC_ATOP, which paints the secondary color
     * only where the drawable already has pixels, keeping its shape and alpha.
     */
    private void initSkin_stdapp_frame_station_secondary() {
        Drawable drawable = getResources().getDrawable(R.drawable.stdapp_frame_station_secondary);
        drawable.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_ATOP);
        putSkinDrawable(R.drawable.stdapp_frame_station_secondary, drawable);
    }

    private void initSkin_stdapp_btn_state_disabled_station() {
        Drawable drawable = new ColorDrawable(mPrimaryColorDisabled);
        putSkinDrawable(R.drawable.stdapp_btn_state_disabled_station, drawable);
    }

    /**
     * The focus frame is three stroked rectangles over the same bounds. GradientDrawable draws its
     * stroke inside the bounds, so the 4dp secondary stroke is partly covered by the 3dp primary
     * stroke, which is in turn partly covered by the 1dp secondary stroke. Seen from the outer
     * edge inward, this gives a 1dp secondary band, a 2dp primary band and a 1dp secondary band.
     */
    private void initSkin_stdapp_btn_state_focused() {
        Drawable[] layers = new Drawable[3];

        GradientDrawable rectDrawable = new GradientDrawable();
        // A transparent fill means only the stroke is drawn, which lets the fill layers placed
        // beneath this frame show through.
        rectDrawable.setColor(Color.TRANSPARENT);
        int strokeWidth = ResourcesUtil.densityPixelsToPixels(this, 4);
        rectDrawable.setStroke(strokeWidth, mSecondaryColor);
        layers[0] = rectDrawable;

        rectDrawable = new GradientDrawable();
        rectDrawable.setColor(Color.TRANSPARENT);
        strokeWidth = ResourcesUtil.densityPixelsToPixels(this, 3);
        rectDrawable.setStroke(strokeWidth, mPrimaryColor);
        layers[1] = rectDrawable;

        rectDrawable = new GradientDrawable();
        rectDrawable.setColor(Color.TRANSPARENT);
        strokeWidth = ResourcesUtil.densityPixelsToPixels(this, 1);
        rectDrawable.setStroke(strokeWidth, mSecondaryColor);
        layers[2] = rectDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        putSkinDrawable(R.drawable.stdapp_btn_state_focused, layerDrawable);
    }

    private void initSkin_stdapp_btn_state_normal_station() {
        Drawable drawable = new ColorDrawable(mPrimaryColor);
        putSkinDrawable(R.drawable.stdapp_btn_state_normal_station, drawable);
    }

    private void initSkin_stdapp_btn_state_pressed() {
        Drawable drawable = new ColorDrawable(mSecondaryColor);
        putSkinDrawable(R.drawable.stdapp_btn_state_pressed, drawable);
    }

    private void initSkin_stdapp_btn_state_pressed_overlay() {
        Drawable drawable = new ColorDrawable(mSecondaryColorOverlay);
        putSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay, drawable);
    }

    private void initSkin_stdapp_gradient_station_primary() {
        // Fills the whole area from the top stop [0], through the base [1], to the bottom stop
        // [2].
        Drawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mPrimaryColorGradient);
        putSkinDrawable(R.drawable.stdapp_gradient_station_primary, drawable);
    }

    /**
     * The layered builders below all follow one pattern: a solid fill at index 0, with the stored
     * focus frame drawn on top at index 1. The same frame instance is passed into each of them.
     */
    private void initSkin_stdapp_btn_state_disabled_focused_station() {
        Drawable[] drawables = new Drawable[2];
        drawables[0] = new ColorDrawable(mPrimaryColorDisabled);
        drawables[1] = getSkinDrawable(R.drawable.stdapp_btn_state_focused);
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        putSkinDrawable(R.drawable.stdapp_btn_state_disabled_focused_station, layerDrawable);
    }

    private void initSkin_stdapp_btn_state_focused_overlay() {
        Drawable[] drawables = new Drawable[2];
        drawables[0] = new ColorDrawable(mSecondaryColorOverlay);
        drawables[1] = getSkinDrawable(R.drawable.stdapp_btn_state_focused);
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        putSkinDrawable(R.drawable.stdapp_btn_state_focused_overlay, layerDrawable);
    }

    private void initSkin_stdapp_btn_state_focused_station() {
        Drawable[] drawables = new Drawable[2];
        drawables[0] = new ColorDrawable(mPrimaryColor);
        drawables[1] = getSkinDrawable(R.drawable.stdapp_btn_state_focused);
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        putSkinDrawable(R.drawable.stdapp_btn_state_focused_station, layerDrawable);
    }

    private void initSkin_stdapp_btn_state_pressed_focused() {
        Drawable[] drawables = new Drawable[2];
        drawables[0] = new ColorDrawable(mSecondaryColor);
        drawables[1] = getSkinDrawable(R.drawable.stdapp_btn_state_focused);
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        putSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused, layerDrawable);
    }

    /**
     * Builds a rounded background: the secondary gradient while pressed and the primary gradient
     * otherwise. With no catch-all entry, a disabled view matches neither entry and draws no
     * background.
     */
    private void init_stdapp_nowplaying_pendingupdate_background() {
        int cornerRadius = ResourcesUtil.densityPixelsToPixels(this, 8);

        GradientDrawable pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mSecondaryColorGradient);
        pressedDrawable.setCornerRadius(cornerRadius);

        GradientDrawable normalDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mPrimaryColorGradient);
        normalDrawable.setCornerRadius(cornerRadius);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(STATE_ENABLED_PRESSED, pressedDrawable);
        stateListDrawable.addState(STATE_ENABLED, normalDrawable);
        putSkinDrawable(R.drawable.stdapp_nowplaying_pendingupdate_background, stateListDrawable);
    }

    /**
     * Entries are tried in order and the first full match wins. Example: an enabled, focused,
     * checked view that is not pressed fails 233 and 234, which need pressed, and fails 235, which
     * needs activated. It matches 236 and shows the secondary fill with the frame. Checked or
     * activated views therefore look the same as pressed ones.
     */
    private void initSkin_stdapp_btn_selector_checkable_station() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_ENABLED_FOCUSED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        drawable.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED_FOCUSED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        drawable.addState(STATE_ENABLED_FOCUSED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        drawable.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused_station));
        drawable.addState(STATE_ENABLED, getSkinDrawable(R.drawable.stdapp_btn_state_normal_station));
        // Every enabled view has already matched the entry at 240, so only disabled views get this
        // far; focused ones get the frame over the disabled fill.
        drawable.addState(STATE_DISABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_focused_station));
        drawable.addState(STATE_DISABLED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_station));
        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station, drawable);
    }

    /**
     * There is no plain enabled or disabled entry, so an idle view draws nothing and its own
     * content stays visible. Because the focused entry comes before the unfocused pressed one, a
     * focused view that is only checked shows just the frame.
     */
    private void initSkin_stdapp_btn_selector_checkable_station_overlay() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_ENABLED_FOCUSED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused_overlay));
        drawable.addState(STATE_ENABLED_FOCUSED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_focused_overlay));
        drawable.addState(STATE_ENABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused));
        drawable.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));
        drawable.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));
        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station_overlay, drawable);
    }

    /**
     * Matches the enabled entries of the checkable selector, except that focus shows the bare
     * frame and there is no idle or disabled entry, so the background is transparent the rest of
     * the time.
     */
    private void initSkin_stdapp_btn_selector_checkable_station_transparent() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_ENABLED_FOCUSED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        drawable.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED_FOCUSED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        drawable.addState(STATE_ENABLED_FOCUSED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        drawable.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused));
        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station_transparent, drawable);
    }

    /**
     * Any state other than enabled and focused matches nothing, so only the frame is ever drawn.
     */
    private void initSkin_stdapp_btn_selector_focused_only() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_ENABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused));
        putSkinDrawable(R.drawable.stdapp_btn_selector_focused_only, drawable);
    }

    /**
     * Pressed is tested before focused, so a view that is both focused and pressed shows the plain
     * secondary fill without the frame; checked and activated states have no entries of their own.
     */
    private void initSkin_stdapp_btn_selector_station() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        drawable.addState(STATE_ENABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused_station));
        drawable.addState(STATE_ENABLED, getSkinDrawable(R.drawable.stdapp_btn_state_normal_station));
        drawable.addState(STATE_DISABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_focused_station));
        drawable.addState(STATE_DISABLED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_station));
        putSkinDrawable(R.drawable.stdapp_btn_selector_station, drawable);
    }

    private void initSkin_stdapp_btn_selector_station_transparent() {
        StateListDrawable selectorDrawable = new StateListDrawable();
        selectorDrawable.addState(STATE_ENABLED_FOCUSED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        selectorDrawable.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        // This entry needs only state_focused, so it catches every focused view that is not
        // pressed, enabled or not, and draws the bare frame.
        selectorDrawable.addState(STATE_DISABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused));
        putSkinDrawable(R.drawable.stdapp_btn_selector_station_transparent, selectorDrawable);
    }
}

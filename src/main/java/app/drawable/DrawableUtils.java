/*
 * Static drawable helpers with no shared state: layerFit stacks a foreground centered and fitted
 * over a background, tintDrawable tints through DrawableCompat, withCheckedState adds the checked
 * state to a state set, and createTintFilter builds a color filter for a drawable's current state.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Arrays;

public final class DrawableUtils {
    /**
     * When one argument is null the other is returned unchanged; otherwise layer 0 is the
     * background and layer 1 the foreground sized below.
     */
    public static Drawable layerFit(Drawable bg, Drawable fg) {
        LayerDrawable layers;
        if (bg == null) {
            return fg;
        } else if (fg == null) {
            return bg;
        } else {
            layers = new LayerDrawable(new Drawable[] {
                    bg,
                    fg
            });
            int fgWidth;
            int fgHeight;
            // An intrinsic size of -1 means the drawable has none, so such a foreground is given
            // the background's full size.
            if (fg.getIntrinsicWidth() != -1 && fg.getIntrinsicHeight() != -1) {
                // A foreground that already fits in both dimensions keeps its own size and is
                // never scaled up.
                if (fg.getIntrinsicWidth() <= bg.getIntrinsicWidth() && fg.getIntrinsicHeight() <= bg.getIntrinsicHeight()) {
                    fgWidth = fg.getIntrinsicWidth();
                    fgHeight = fg.getIntrinsicHeight();
                } else {
                    float fgRatio = ((float) fg.getIntrinsicWidth()) / ((float) fg.getIntrinsicHeight());
                    // Otherwise it is shrunk keeping its ratio, bounded by the side that overflows
                    // more: 200x100 on 100x100 has ratio 2.0 >= 1.0 and becomes 100x50, while
                    // 100x200 has ratio 0.5 and becomes 50x100.
                    if (fgRatio >= ((float) bg.getIntrinsicWidth()) / ((float) bg.getIntrinsicHeight())) {
                        fgWidth = bg.getIntrinsicWidth();
                        fgHeight = (int) (((float) fgWidth) / fgRatio);
                    } else {
                        fgHeight = bg.getIntrinsicHeight();
                        fgWidth = (int) (((float) fgHeight) * fgRatio);
                    }
                }
            } else {
                fgWidth = bg.getIntrinsicWidth();
                fgHeight = bg.getIntrinsicHeight();
            }
            // Below API 23 the same centering is done with insets: for
            // 100x100 and 100x50, the insets are 0 horizontally and 25 vertically.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                layers.setLayerSize(1, fgWidth, fgHeight);
                layers.setLayerGravity(1, Gravity.CENTER);
            } else {
                // Integer division drops an odd pixel: a 51-pixel-wide foreground in a 100-pixel
                // background gets 24 on each side.
                int marginHorizontal = (bg.getIntrinsicWidth() - fgWidth) / 2;
                int marginVertical = (bg.getIntrinsicHeight() - fgHeight) / 2;
                layers.setLayerInset(1, marginHorizontal, marginVertical, marginHorizontal, marginVertical);
            }
            return layers;
        }
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode) {
        // Below API 23 the drawable is mutated even when no tint is given.
        return tintDrawableInternal(drawable, tint, tintMode, Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    private static Drawable tintDrawableInternal(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode, boolean ensureMutable) {
        if (drawable == null) {
            return null;
        }
        if (tint != null) {
            // Mutating gives the tint its own state, so other drawables loaded from the same
            // resource stay untinted; the result may be a new object, so callers must use the
            // return value.
            drawable = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTintList(drawable, tint);
            if (tintMode != null) {
                DrawableCompat.setTintMode(drawable, tintMode);
            }
        } else if (ensureMutable) {
            drawable.mutate();
        }
        return drawable;
    }

    // An empty (0) slot is reused before growing the array.
    public static int[] withCheckedState(int[] currState) {
        // The input array is never written: it is returned as is when it already holds
        // state_checked, otherwise a copy is changed, e.g. {a} becomes {a, state_checked}.
        int N = currState.length;
        for (int i = 0; i < N; i++) {
            int state = currState[i];
            if (state == android.R.attr.state_checked) {
                return currState;
            }
            if (state == 0) {
                int[] newState = currState.clone();
                newState[i] = android.R.attr.state_checked;
                return newState;
            }
        }
        int[] newState2 = Arrays.copyOf(currState, currState.length + 1);
        newState2[currState.length] = android.R.attr.state_checked;
        return newState2;
    }

    public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode) {
        if (tint == null || tintMode == null) {
            return null;
        }
        // The color is resolved for the drawable's current state, or 0 when the list has no match
        // for it.
        return new PorterDuffColorFilter(tint.getColorForState(drawable.getState(), 0), tintMode);
    }
}

/*
 * Exercises the DrawableUtils helpers for layering, tinting, checked state and tint filters, using
 * small drawables. Sizes come from the intrinsic dimensions that sized sets on a ShapeDrawable, so
 * the resulting layer sizes can be predicted exactly. Only the tinting test needs native graphics,
 * because it draws into a bitmap and reads a pixel back.
 */
package app.drawable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DrawableUtilsTest {
    private static final int CHECKED = android.R.attr.state_checked;

    /**
     * A ShapeDrawable with no shape reports exactly the intrinsic size set here, and that size is
     * what layerFit reads.
     */
    private static ShapeDrawable sized(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    @Test
    public void layerFitCentresForegroundScaledIntoBackground() {
        ShapeDrawable bg = sized(100, 100);
        ShapeDrawable fg = sized(200, 100);
        // A null on either side returns the other drawable itself, with no LayerDrawable wrapper.
        assertSame(fg, DrawableUtils.layerFit(null, fg));
        assertSame(bg, DrawableUtils.layerFit(bg, null));

        LayerDrawable scaled = (LayerDrawable) DrawableUtils.layerFit(bg, fg);
        assertEquals(2, scaled.getNumberOfLayers());
        assertSame(bg, scaled.getDrawable(0));
        assertSame(fg, scaled.getDrawable(1));
        // A 200x100 foreground in a 100x100 background scales by min(100/200, 100/100) = 0.5. That
        // gives a 100x50 layer, centred by its gravity.
        assertEquals(100, scaled.getLayerWidth(1));
        assertEquals(50, scaled.getLayerHeight(1));
        assertEquals(Gravity.CENTER, scaled.getLayerGravity(1));

        // A 40x20 foreground already fits within 100x100, so it keeps its own size and is not
        // enlarged.
        LayerDrawable kept = (LayerDrawable) DrawableUtils.layerFit(bg, sized(40, 20));
        assertEquals(40, kept.getLayerWidth(1));
        assertEquals(20, kept.getLayerHeight(1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tintDrawableMutatesOnlyWhenTinted() {
        // Drawables made from one constant state share it until one of them is mutated.
        ColorDrawable tinted = new ColorDrawable(Color.WHITE);
        Drawable tintedSibling = tinted.getConstantState().newDrawable();
        Drawable result = DrawableUtils.tintDrawable(tinted, ColorStateList.valueOf(Color.RED), PorterDuff.Mode.SRC_IN);
        // The constant states now differ, which shows tintDrawable mutated the drawable before
        // tinting and left the sibling untinted.
        assertNotSame(tintedSibling.getConstantState(), result.getConstantState());
        Bitmap drawn = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        result.setBounds(0, 0, 4, 4);
        result.draw(new Canvas(drawn));
        // SRC_IN replaces white with red wherever the drawable is opaque, so the centre pixel is
        // exactly red.
        assertEquals(Color.RED, drawn.getPixel(2, 2));

        ColorDrawable plain = new ColorDrawable(Color.GREEN);
        Drawable plainSibling = plain.getConstantState().newDrawable();
        // With no tint the same object comes back. Its constant state is still shared with the
        // sibling, so no mutate took place.
        assertSame(plain, DrawableUtils.tintDrawable(plain, null, null));
        assertSame(plainSibling.getConstantState(), plain.getConstantState());
        assertNull(DrawableUtils.tintDrawable(null, ColorStateList.valueOf(Color.RED), PorterDuff.Mode.SRC_IN));
    }

    @Test
    public void withCheckedStateAddsCheckedWithoutWritingInput() {
        int[] withEmptySlot = {1, 0};
        // The trailing 0 is filled with CHECKED in a returned copy. The input array keeps its
        // values, as the next line checks.
        assertArrayEquals(new int[] {1, CHECKED}, DrawableUtils.withCheckedState(withEmptySlot));
        assertArrayEquals(new int[] {1, 0}, withEmptySlot);
        // With no zero slot, the result is one longer and has CHECKED appended.
        assertArrayEquals(new int[] {1, 2, CHECKED}, DrawableUtils.withCheckedState(new int[] {1, 2}));
        int[] alreadyChecked = {1, CHECKED};
        // An array that already holds CHECKED comes back as the same instance, not a copy.
        assertSame(alreadyChecked, DrawableUtils.withCheckedState(alreadyChecked));
    }

    @Test
    public void createTintFilterUsesColourForDrawableState() {
        ColorStateList tint = new ColorStateList(
                new int[][] {{CHECKED}, {}},
                new int[] {Color.RED, Color.BLUE});
        ShapeDrawable drawable = sized(10, 10);
        drawable.setState(new int[] {CHECKED});

        // The drawable's state {CHECKED} matches the first row, so the filter uses red. Only an
        // unmatched state would fall through to the empty row and get blue. The assertion relies
        // on PorterDuffColorFilter equality of colour and mode.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN),
                DrawableUtils.createTintFilter(drawable, tint, PorterDuff.Mode.SRC_IN));
        // A missing tint list or a missing mode gives no filter at all.
        assertNull(DrawableUtils.createTintFilter(drawable, null, PorterDuff.Mode.SRC_IN));
        assertNull(DrawableUtils.createTintFilter(drawable, tint, null));
    }
}

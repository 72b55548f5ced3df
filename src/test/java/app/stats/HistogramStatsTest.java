/*
 * Checks how HistogramStats.computeTotals counts the first histogram of an array, and how
 * Totals.subtract works field by field.
 */
package app.stats;

import static org.junit.Assert.assertEquals;

import android.util.SparseIntArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistogramStatsTest {

    private static void assertTotals(int total, int above16, int above700, HistogramStats.Totals totals) {
        assertEquals(total, totals.getTotal());
        assertEquals(above16, totals.getAbove16());
        assertEquals(above700, totals.getAbove700());
    }

    @Test
    public void computeTotalsCountsFirstHistogramAboveStrictThresholds() {
        SparseIntArray first = new SparseIntArray();
        first.put(10, 5);
        first.put(16, 7);
        first.put(20, 3);
        first.put(700, 1);
        first.put(800, 2);
        SparseIntArray ignored = new SparseIntArray();
        ignored.put(900, 50);

        // Only the first histogram counts. The total is 5+7+3+1+2 = 18. Above 16 is strict, so it
        // gives 3+1+2 = 6. Above 700 excludes key 700 and leaves 2. The 50 in the second histogram
        // is ignored.
        assertTotals(18, 6, 2, HistogramStats.computeTotals(new SparseIntArray[] {first, ignored}));
        assertTotals(0, 0, 0, HistogramStats.computeTotals(null));
        // A null first entry gives zeros even though the second histogram holds data.
        assertTotals(0, 0, 0, HistogramStats.computeTotals(new SparseIntArray[] {null, ignored}));
    }

    @Test
    public void subtractGivesFieldDifferencesWithoutClamping() {
        HistogramStats.Totals later = new HistogramStats.Totals(30, 12, 4);
        HistogramStats.Totals earlier = new HistogramStats.Totals(10, 5, 6);

        // Later 4 minus earlier 6 gives -2, because subtract does not clamp at zero.
        assertTotals(20, 7, -2, later.subtract(earlier));
    }
}

/*
 * Sums histogram counts. computeTotals reads only the first SparseIntArray in the array, treats
 * each key as a bucket time and each value as its count, and adds every count to the total. A
 * count also goes into above16 when its key is over 16, and into above700 when its key is over
 * 700. Totals holds the three sums, and subtract returns field-wise differences as a new Totals. A
 * null array or null first entry gives zeros, and an empty array throws.
 */
package app.stats;

import android.util.SparseIntArray;

/**
 * Utility methods for histogram totals.
 */
public class HistogramStats {

    /**
     * Holds the total count and the counts of buckets above 16 and above 700
     */
    public static class Totals {
        int total;
        int above16;
        int above700;

        public Totals(int total, int above16, int above700) {
            this.total = total;
            this.above16 = above16;
            this.above700 = above700;
        }
        public Totals subtract(Totals other) {
            int total = this.total - other.getTotal();
            int above16 = this.above16 - other.getAbove16();
            int above700 = this.above700 - other.getAbove700();

            return new Totals(total,above16,above700);
        }

        public int getAbove700() {
            return above700;
        }

        public int getAbove16() {
            return above16;
        }

        public int getTotal() {
            return total;
        }
    }
    public static Totals computeTotals(SparseIntArray[] histograms) {
        int total = 0;
        int above16 = 0;
        int above700 = 0;

            if (histograms != null) {
                SparseIntArray histogram = histograms[0];
                if (histogram != null) {
                    for (int j = 0; j < histogram.size(); j++) {
                        int bucketTime = histogram.keyAt(j);
                        int bucket = histogram.valueAt(j);
                        total += bucket;
                        // The two checks are separate ifs, so keys 10, 20 and 800 with counts 5, 3
                        // and 2 give a total of 10, above16 of 5 and above700 of 2.
                        if(bucketTime>700){
                            above700 += bucket;
                        }
                        if (bucketTime > 16) {
                            above16 += bucket;
                        }
                    }
                }
            }
        return new Totals(total, above16, above700);
    }
}

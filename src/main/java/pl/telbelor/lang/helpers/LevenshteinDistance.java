/*
 * Computes the edit distance with two rolling rows of the dynamic-programming table, so the extra
 * memory grows only with b's length.
 */
package pl.telbelor.lang.helpers;

public class LevenshteinDistance {
    /**
     * Edit distance: the least number of inserted, deleted or replaced characters that turn a into b.
     */
    public static int computeLevenshteinDistance(CharSequence a, CharSequence b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                // Diagonal step: free when the characters match, one replacement otherwise. For
                // example, "cat" to "cut" costs 1 at the middle letter.
                int replace = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(replace, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        // After the last swap previous holds the final row. With an empty a no row runs, and the
        // result is b.length().
        return previous[b.length()];
    }
}

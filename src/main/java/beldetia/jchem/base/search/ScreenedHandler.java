/*
 * Accumulates counts and a sorted, duplicate-checked list of screened ids across successive
 * batches, exposing them only after setValid(true); until then the getters return null or -1.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScreenedHandler {
    private static final Logger logger = Logger.getLogger(ScreenedHandler.class.getName());

    /**
     * Kept sorted after every addition so indexOfWithBinarySearch can be used for the duplicate
     * check.
     */
    private IntVector uniqueScreened = new IntVector();
    private int totalScreenedCount = 0;
    private int latestScreenedCount = 0;
    private boolean valid = false;

    ScreenedHandler() {
    }

    /**
     * Adds to the total without touching the unique list or the latest count.
     */
    void incTotalScreenedCount(int i) {
        totalScreenedCount += i;
    }

    void addUniqueScreened(IntVector newScreenedVector) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("newScreenedVector=" + newScreenedVector +
                    ", uniqueScreened=" + uniqueScreened);
        }
        latestScreenedCount = newScreenedVector.size();
        totalScreenedCount += latestScreenedCount;
        // The first batch is copied without any duplicate check.
        if (uniqueScreened.size() == 0) {
            uniqueScreened.addAll(newScreenedVector);
            uniqueScreened.sort();
        } else {
            // Each new id is checked only against ids already stored, then the survivors are
            // appended and the list resorted. Example: stored [2,5] and batch [5,7] give helper
            // [7] and list [2,5,7], with latest count 2 and the total increased by 2.
            final int size = newScreenedVector.size();
            final IntVector helper = new IntVector(size);
            for (int i = 0; i < size; i++) {
                final int element = newScreenedVector.get(i);
                if (uniqueScreened.indexOfWithBinarySearch(element) == -1) {
                    helper.add(element);
                }
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("helper=" + helper);
            }
            uniqueScreened.addAll(helper);
            uniqueScreened.sort();
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("uniqueScreened" + uniqueScreened);
        }
    }

    IntVector getUniqueScreened() {
        // Returns the live list, not a copy, so callers see later additions.
        if (valid) {
            return uniqueScreened;
        } else {
            return null;
        }
    }

    int getLatestScreenedCount() {
        if (valid) {
            return latestScreenedCount;
        } else {
            return -1;
        }
    }

    int getUniqueScreenedCount() {
        if (valid) {
            return uniqueScreened.size();
        } else {
            return -1;
        }
    }

    int getTotalScreenedCount() {
        if (valid) {
            return totalScreenedCount;
        } else {
            return -1;
        }
    }

    void setValid(boolean value) {
        valid = value;
    }

    boolean isValid() {
        return valid;
    }
}

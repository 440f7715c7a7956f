package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.util.BlockingIntArrayQueue;

/**
 * Hit queue that can carry an error from a producer thread to the consumer and stop the consumer
 * from waiting.
 */
public class ProgressiveResultHandler extends BlockingIntArrayQueue {
    private boolean active;
    private Throwable error;

    @Override
    public synchronized void start() {
        // Restarting clears any error left from an earlier run.
        super.start();
        active = true;
        error = null;
    }
    
    public synchronized void stop() {
        super.stop();
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public synchronized void setError(Throwable error) {
        // The first non-null error is kept and later ones are ignored. Passing null always clears
        // it. An error stops the queue, so a waiting consumer wakes and sees it; start() resumes.
        if (error == null || this.error == null) {
            this.error = error;
        }
        if (error != null) {
            stop();
        }
    }

    @Override
    public synchronized IntVector getAvailableNewHitArray(int arraySize) throws DatabaseSearchException, InterruptedException {
        IntVector hits = super.getAvailableNewHitArray(arraySize);
        // keep the original thread on track!
        if (error != null) {
            throw new DatabaseSearchException("Error", error);
        }
        return hits;
    }

    @Override
    public synchronized boolean hasMoreHits() throws InterruptedException {
        // The parent call runs first, and then a stored error overrides its result with false so
        // the consumer loop ends.
        boolean has = super.hasMoreHits();
        if (error != null) {
            // if an error has come, we cannot wait anymore!
            return false;
        }
        return has;
    }

    @Override
    public synchronized int getNextHit() throws InterruptedException {
        int i = super.getNextHit();
        // keep the original search thread on track!
        if (error != null) {
            // Wrapped unchecked because this method may only throw InterruptedException.
            throw new RuntimeException("Error", error);
        }
        return i;
    }
}

package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.SContext;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Class to handle screened items queue. It puts target molecules in up to
 * <code>packageSize</code> sized packages then puts them in the queue.
 *
 * Note: it is <b>not</b> thread-safe!
 *
 */
public class ScreenedQueueHandler {

    /**
     * Queue of screened structures retrieved from the database.
     */
    private ArrayBlockingQueue<Queue<SContext>> screenedQueue;
    /**
     * The list of the non-hit structures retrieved from the database.
     */
    private Queue<SContext> nonHits;
    /**
     * Total number of candidates; with packageSize it sets the queue capacity in init().
     */
    private int candidatesSize;
    private int packageSize;
    /**
     * Number of worker threads
     */
    private int threadNo;
    private boolean closed = false;
    /**
     * Never read by this class.
     */
    private int packLimit;
    private int packSizeCounter = 0;
    private boolean firstPhase = true;
    /**
     * Buffer to collect target contexts which are put in the queue.
     */
    Queue<SContext> screenedPack;
    private IntVector screenedIDs;

    /**
     * threadNo is also the number of POISON items close() queues, so it must match the number of
     * workers taking from the queue.
     */
    public ScreenedQueueHandler(int threadNo,
            int screenCandidatesSize, int packageSize, Queue<SContext> nonHitQueue) {
        this.candidatesSize = screenCandidatesSize;
        this.threadNo = threadNo;
        this.packageSize = packageSize;
        this.nonHits = nonHitQueue;
        init();
    }

    private void init() {
        // Sized so put() and close() should not block on a full queue. With 1000 candidates,
        // packageSize 100 and 4 threads: 10 + 1 + 1 + 4 + 100 = 116 slots. The final packageSize
        // term covers the first items, which are queued one per list. A packageSize of 0 throws
        // ArithmeticException here.
        this.screenedQueue = new ArrayBlockingQueue<Queue<SContext>>(
                (candidatesSize / packageSize + 1 // all of the candidates as packages
                + 1 // close()
                + threadNo // poisons
                + packageSize) // buffer for the immediately put items
                );
        this.screenedIDs = new IntVector(packageSize);
        this.screenedPack = new LinkedList<SContext>();
    }

    /**
     * Put items in the queue according to the given vectors.
     *
     * @param id
     *                  The vector of the CDIDs of compounds.
     * @param index
     *                  The vector of the positions of the compounds.
     * If the sizes of the vectors are different it throws {@link IllegalArgumentException}
     *
     * @param checkDuplicates
     *            If the queue can contain duplications then this parameter
     *            should be true.
     */
    public void put(IntVector id, IntVector index, boolean checkDuplicates) throws InterruptedException {
        // Throws before anything is queued if the two vectors differ in length.
        final int size = getSize(id, index);
        for (int i = 0; i < size; ++i) {
            // Only the IDs are used; each one is passed on with a null context.
            put(id.get(i), null, checkDuplicates);
        }
    }

    private int getSize(IntVector id, IntVector index) {
        final int size = id.size();
        if (size != index.size()) {
            throw new IllegalArgumentException("ID vector and index vector has different size.");
        }
        return size;
    }

    /**
     * Put items in the queue.
     *
     * @param id
     *            The CDID of the current compound.
     * @param ctx The context related to this CDID.
     *
     * @param checkDuplicates
     *            If there is a chance that the same compound can be put in the
     *            queue several times then give this parameter <code>true</code>
     *            value. In this case the already put CDIDs are checked for
     *            preventing the duplicated items.
     */
    public void put(int id, SContext ctx, boolean checkDuplicates) throws InterruptedException {
        assert ctx != null;
        // Once close() has queued the POISON items, nothing more may go behind them.
        if (closed) {
            throw new IllegalStateException("Screened queue is already closed!");
        }
        if (checkDuplicates && screenedIDs.contains(id)) {
            return;
        }
        // Every accepted ID is recorded, even when checkDuplicates is false. In that case
        // getScreenedCount() also counts repeats.
        screenedIDs.add(id);
        // The first packageSize items go in one-element lists, so workers can start before a full
        // pack exists. With packageSize 3, items 1 to 3 are queued singly, then 4 to 6 as one
        // pack, and so on.
        if (firstPhase) {
            LinkedList<SContext> li = new LinkedList<SContext>();
            li.add(ctx);
            // Blocks while the queue is full.
            screenedQueue.put(li);
        } else {
            screenedPack.add(ctx);
        }
        ++packSizeCounter;
        if (packSizeCounter == packageSize) {
            if (firstPhase) {
                // The pack that ends the first phase is empty, so nothing is queued here.
                firstPhase = false;
            } else {
                screenedQueue.put(screenedPack);
                screenedPack = new LinkedList<SContext>();
            }
            packSizeCounter = 0;
        }
    }

    /**
     * Flushes {@linkplain #screenedPack} and puts {@linkplain SContext#POISON} in the queue
     * for each worker thread.
     */
    void close() throws InterruptedException {
        if (!closed) {
            // Remaining items are queued before the POISON items, so workers only see them after
            // all real work.
            flush();
            // poison
            for (int i = 0; i < threadNo; ++i) {
                // One POISON per worker, each in its own list.
                Queue<SContext> li = new LinkedList<SContext>();
                li.add(SContext.POISON);
                screenedQueue.put(li);
            }
            candidatesSize = 0;
            // Later calls do nothing, so POISON is never queued twice.
            closed = true;
        }
    }

    /**
     * Puts the remaining items of {@linkplain #screenedPack} in the queue and releases the pack.
     */
    public void flush() throws InterruptedException {
        // An empty pack is not queued. A null pack means flush already ran.
        if (screenedPack != null && screenedPack.size() > 0) {
            screenedQueue.put(screenedPack);
            screenedPack = null;
        }
    }

    public int getScreenedCount() {
        return screenedIDs.size();
    }

    public IntVector getScreenedIDs() {
        return screenedIDs;
    }

    ArrayBlockingQueue<Queue<SContext>> getScreenedQueue() {
        return screenedQueue;
    }

    public void addNonHit(SContext ctx) {
        nonHits.add(ctx);
    }

    public Queue<SContext> getNonHitList() {
        return nonHits;
    }
}

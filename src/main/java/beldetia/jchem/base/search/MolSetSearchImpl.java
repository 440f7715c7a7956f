/*
 * Runs one chemical structure search of a query against a TargetCollection and keeps the hits,
 * screened counts, timings and any error for the caller to read afterwards. run() clears the stop
 * flag and error, and search() copies the public options into searchOptions and parses the query
 * unless it is already initialized. init() then derives the collection-, option- and
 * thread-dependent settings, and the license is checked. searchLicensed then takes one of three
 * paths: a descriptor scan in screenMD, an enumerated search that runs searchCore once per query
 * enumerate, or a single searchCore. searchCore builds the query fingerprint and hash, collects
 * candidate contexts, and then either accepts every candidate or matches each one on the calling
 * thread, or in a ScreenThread plus ABAS threads that share one ScreenedQueueHandler. Every match
 * passes through addHit into resultVector and then into finalResultVector; worker errors are kept
 * by setError, and run() rethrows them once the search returns.
 */
package beldetia.jchem.base.search;

import beldetia.clustering.chemistry.Fingerprint;
import beldetia.common.util.FloatVector;
import beldetia.common.util.IntVector;
import beldetia.descriptors.InHouseDefaultParser;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MetricsType;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.descriptors.SimilarityException;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.PersistenceConstants;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionMdMetaData;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.DefaultSContext;
import beldetia.jchem.base.search.context.InputContext;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.MaxSearchFrequencyExceededException;
import beldetia.jchem.db.MoleculePersister;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.IndexComparator;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;
import beldetia.jchem.db.status.observers.JCSObserver;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseThread;
import beldetia.marvin.version.VersionInfo;
import beldetia.nfunk.jep.ParseException;
import beldetia.search.AromatizationMethod;
import beldetia.sss.SearchConstants;
import beldetia.sss.formula.FormulaSearch;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MatchCountOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.BinaryDataUtil;
import beldetia.util.EventCounter;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.Misc;
import beldetia.util.MolHandler;
import beldetia.util.StringUtil;
import beldetia.util.standardizer.QueryTargetStandardizer;
import beldetia.util.standardizer.StandardizerUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.ServiceConfigurationError;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The instance keeps its query, options, thread arrays and results from one run to the next, and
 * the *Initialized flags let a later run skip query and collection setup. Those flags are cleared
 * by the setters that change what the setup depends on: setQueryStructure, setTargetCollection,
 * and option changes that initSearchOptions detects.
 */
public class MolSetSearchImpl implements Serializable, SearchConstants, TableTypeConstants, Licensable, MolSetSearch {

    private static final long serialVersionUID = 1L;

    /**
     * Must be non-null: searchLicensed and readQuery call isLoggable on it without a check, and a
     * FINE level makes them build the query and search-mode text.
     */
    private Logger infoLogger;

    /**
     * This is passed to the license handler by isLicensed and checkLicense. It stays empty unless
     * setLicenseEnvironment is called.
     */
    private String licenseEnvironment = "";

    /**
     * Taken from the observer in the constructor. handleUnexpectedError and
     * handleQueryTargetComparisonError report errors through its incident objects before they
     * decide whether to rethrow.
     */
    private final JCSIncidents incidents;

    private static final Log log = LogFactory.getLog(MolSetSearch.class);

    /**
     * This is static, so every instance in the JVM shares one search-frequency counter.
     * checkLicense creates it on first use with a 60000 ms window and sets its maximum from either
     * the registration code or the license handler.
     */
    private static EventCounter eventCounter = null;

    static int peakSearchNum = 0;

    /**
     * Set through setScreener and never created here. The screen thread calls
     * acceptAllScreenCandidates or putScreenedToQueue on it, and doIntersectionScreening uses it
     * for enumerated searches, so it must be set before any of those searches run.
     */
    private Screener screener;

    TargetCollection targetCollection;

    /**
     * Holds the query's main fingerprint. getFingerprint fills it from fingerprints[1],
     * setQueryFingerprint sets it directly, and getFingerprintIntersection ANDs it into the first
     * array. Similarity threads compare its first cfpCount ints against each target.
     */
    private int[] fingerprintInInts;

    /**
     * Holds the fingerprint from fingerprints[0] of the combined-fingerprint call. It is given to
     * the screen thread as fp_noRing, and enumerated screening ANDs it across enumerates.
     * setQueryFingerprint makes it the same array as fingerprintInInts.
     */
    private int[] fingerprintNoRings;

    // whether the query was given as a fingerprint
    private boolean querySetAsFingerprint;

    /**
     * Built per collection in createCombinedFingerprint and set to null there if construction
     * throws IOException. getFingerprint and getEnumeratedFingerprint call it without a null
     * check.
     */
    private CombinedFingerprint cofp = null;

    /**
     * This value, together with numberOfOnes and numberOfEdges, comes from the collection metadata
     * in createCombinedFingerprint. For reaction tables they are also the parameters of the query
     * ReactionFingerprint.
     */
    private int numberOfBits;

    private int numberOfOnes;

    private int numberOfEdges;

    /**
     * fpCount is cfpCount + structuralFPCount, the total number of fingerprint ints per target;
     * for example, 16 hashed ints and 2 structural columns give 18. It sizes the similarity
     * buffers and the enumerated fingerprint.
     */
    private int fpCount;

    /**
     * The number of ints in the hashed part of the fingerprint, derived from numberOfBits. It
     * bounds the similarity loop and the byte copy for reaction fingerprints.
     */
    private int cfpCount;

    // Number of structural fingerprint columns
    private int structuralFPCount;

    // whether the query is empty.
    private boolean emptyQuery = true;

    // whether the query is a Markush structure
    private boolean isMarkushQuery = false;

    // whether hashCode should be used for screening
    private boolean hashCodeScreeningForFull = false;

    /**
     * This is null until the first initChemTermFilter. After that it records whether the previous
     * search had an empty query, because a switch between empty and non-empty moves the Chemical
     * Terms filter between the evaluator route and the MolSearch route.
     */
    private Boolean prevEmptyQuery = null;

    // whether the table is built on reaction structures
    private boolean reactionTable = false;

    /**
     * Set only for reaction tables, by initReactionTable. getFingerprint generates the query
     * fingerprint into it for similarity searches, and each similarity thread compares the targets
     * against it.
     */
    private ReactionFingerprint reactionFingerprint = null;

    // whether similarity is checked from the cache
    private boolean isSimilarityCheckingFromCache;

    // whether the screened IDs are cache indices instead of cd_id's
    boolean isScreenedContainsIndices = false;

    /**
     * Replaced by a new handler at the start of every searchLicensed, so the screened counts
     * describe only the last run. The screened-count getters dereference it and need a run to have
     * started first.
     */
    private ScreenedHandler screenedHandler;

    /**
     * Volatile and incremented only inside the progressiveResultHandler lock in addHit. addHit
     * compares it with maxResultCount to decide when the limit has been reached.
     */
    private volatile int hits = 0;

    /**
     * Updated by the sequential matching loops before each target is compared, so getCurrentId can
     * report progress from another thread. It is -1 before the first target.
     */
    int currentId = -1;

    private String message = "";

    /**
     * Set by addHit, screenMD and searchLicensed; search() clears it before each run. The
     * sequential loops and the hit collection stop once it is true.
     */
    boolean maxResultCountReached = false;

    // maxTime is reached.
    boolean maxTimeReached = false;

    // Returns true if stop was requested.
    volatile boolean stopRequested = false;

    // result contexts of the current search pass
    private List<SContext> resultVector = null;

    /**
     * Holds the results of the whole search. For a plain search it is the same list as
     * resultVector; an enumerated search appends each pass's resultVector to it. getResults,
     * getHits and getResultContexts return it.
     */
    private List<SContext> finalResultVector = null;

    /**
     * Filled only for similarity searches, one value per entry of finalResultVector in the same
     * order, after the sort and cut. It is null for other search types.
     */
    private FloatVector dissimilarityValues = null;

    /**
     * Set only by doIntersectionScreening, for enumerated searches of type 2, 4 or 7.
     * searchLicensed resets it to null before each run. When it is set, getCandidates starts from
     * a clone of it instead of asking the collection for contexts.
     */
    private IntVector intersectionScreenedVector;

    /**
     * This is the package size given to the ScreenedQueueHandler for non-Markush tables. Markush
     * tables use MARKUSH_PACKAGE_SIZE (1) instead.
     */
    private static final int GENERAL_PACKAGE_SIZE = 25;

    private static final int MARKUSH_PACKAGE_SIZE = 1;

    /**
     * Besides taking progressive hit IDs and errors, this object is the lock that addHit holds
     * while it counts hits and appends to resultVector. Both are written from several threads at
     * once.
     */
    private final ProgressiveResultHandler progressiveResultHandler
        = new ProgressiveResultHandler();

    //----used to measure query time
    long startTime = 0;

    /**
     * Receives a header with the date, search mode, table name and query whenever infoToStdError,
     * a FINE info logger or debug logging is on. setInfoToErrBuf can swap in a caller's buffer.
     */
    private StringBuilder infoToErrBuf = new StringBuilder();

    /**
     * Holds the query as CXSMARTS for the info buffer. readQuery sets it to null unless
     * infoToStdError or FINE logging is on, and it holds a placeholder text for an empty query or
     * a failed export.
     */
    private String queryCxsmarts = "";

    /**
     * firstHitTime is measured from here. searchLicensed sets it before any path runs, and
     * startABASThreads sets it again just before the worker threads start.
     */
    private long screenAndAbasStartTime = 0;

    private Monitor screenMonitor = new Monitor();

    /**
     * searchTime is set when a search ends. getSearchTime returns it once startTime has been reset
     * to 0, and returns the live elapsed time while a search runs.
     */
    private long searchTime = 0;

    /**
     * Milliseconds from screenAndAbasStartTime to the first matching hit, or 0 when there was no
     * hit. addHit sets it only while it is still 0.
     */
    private long firstHitTime = 0;

    private boolean queryInitialized = false;

    private boolean chemTermFilterInitialized = false;

    private boolean chemTermSubstitutionInitialized = false;

    /**
     * Selects how readQuery sets queryModeBoolean: 0 asks SearchUtil.isSmartsQuery using the
     * options and whether the table holds query structures, 1 forces false, and 2 forces true.
     */
    private int queryMode;

    /**
     * Passed to MolHandler.setQueryMode when the query string is parsed, and to the
     * combined-fingerprint calculation.
     */
    private boolean queryModeBoolean;

    /**
     * This is the working copy of the options that every thread reads during a search.
     * initSearchOptions overwrites it from publicSearchOptions at the start of each search, so
     * edits made to the public options during a search do not reach the running threads.
     */
    final JChemSearchOptions searchOptions
        = new JChemSearchOptions(2);

    // publicSearchOptions holds the search options set by the user
    private JChemSearchOptions publicSearchOptions
        = new JChemSearchOptions(2);

    /**
     * Target indices kept for match-count queries that count zero matches as a hit. getCandidates
     * or doIntersectionScreening creates it, and getCandidates converts it to indices and sorts
     * it. It is reset to null before each search.
     */
    IntVector nonHits = null;

    /**
     * Holds the similarity workers of the current checkSimilarityFromCache call. Each worker halts
     * all of them through this array when it stops early.
     */
    private SimilarityThread[] simThread = null;

    /**
     * Sized to threadCount by initThreads. setNumberOfProcessingThreads sets it to null so that
     * the next search reallocates it, and threadData with it, at the new size.
     */
    private ABASThread[] thread = null;

    private static final int DEFAULT_THREAD_COUNT;

    static {
        // The fallback of 16 is used only if availableProcessors is missing at run time.
        int defaultThreadCount = 16;
        try {
            defaultThreadCount = java.lang.Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError error) {
            log.error("At getting threads count: ", error);
        }

        // At least two threads are used by default: a result of 1 (or less) becomes 2, while 8
        // processors give 8.
        DEFAULT_THREAD_COUNT = defaultThreadCount <= 1? 2 : defaultThreadCount;
    }

    private int threadCount = DEFAULT_THREAD_COUNT;

    /**
     * This is the first error raised in any search thread, kept by setError. run() reads it after
     * search() returns and rethrows it.
     */
    private volatile Throwable exception;

    /**
     * The first non-null error wins, and a null argument always clears it. When two worker threads
     * fail one after the other, only the first is kept and forwarded to the progressive result
     * handler. searchLicensed and stop() clear it with null.
     */
    public void setError(Throwable e){
        if(e == null || exception == null){
            exception = e;
            progressiveResultHandler.setError(e);
        }
    }

    /**
     * Holds the per-thread matching objects: formula search, compiled Chemical Terms expression,
     * MolSearch and a separate standardizer copy. Each worker gets its own instance, built by
     * setParam from the shared ThreadDataParam, so these objects are not used by two threads at
     * once.
     */
    class ThreadData {

        FormulaSearch formulaSearch;

        ChemJEP jep;

        Evaluator evaluator;

        MolContext context;

        QueryTargetStandardizer qtStandardizer;

        BaseMolSearch molSearch;

        /**
         * The slot index in threadData; startABASThreads sets it after setParam.
         */
        int threadNum;

        //formulaSearchQuery, filterExp, chemTermsFilterConfig should be set before
        public void setParam(ThreadDataParam threadDataParam) throws DatabaseSearchException {
            // formulaSearchEnabled is read from the outer instance, so initFormulaSearch must have
            // run before this. Otherwise formulaSearch stays null, and isMatching dereferences it
            // whenever the flag is true.
            if (formulaSearchEnabled) {
                formulaSearch = new FormulaSearch();
                formulaSearch.setQuery(threadDataParam.formulaSearchQuery);
                formulaSearch.setSearchType(threadDataParam.formulaSearchType);
            }

            // Each thread gets its own QueryTargetStandardizer built from the shared one, because
            // isMatching standardizes targets with it inside the worker.
            qtStandardizer = new QueryTargetStandardizer(threadDataParam.qtStandardizer);

            try {
                molSearch = new BaseMolSearch(threadDataParam.searchOptions);
            } catch (SearchException e) {
                throw new DatabaseSearchException(e);
            }
            // The shared query is cloned once more per thread so that each MolSearch owns its
            // query. It is null for search type 1 and when noScreenReturnAll is set, and then no
            // query is set on the MolSearch.
            if(threadDataParam.queryMol != null){
                molSearch.setQuery(threadDataParam.queryMol.cloneMolecule());
            }

            try {
                // With EVALUATOR the filter is compiled here against MolContext and evaluated in
                // isMatching for empty-query and similarity searches. With MOLSEARCH the filter
                // string and config are handed to this thread's MolSearch options. With NONE
                // nothing is set up.
                switch (threadDataParam.chemTermFilterUsage) {
                case EVALUATOR:
                    evaluator = new Evaluator(threadDataParam.chemTermsFilterConfig,
                                       StandardizerUtil.getJEPWrapper(qtStandardizer.getQueryStandardizer())
                                       );
                    context = new MolContext();
                    jep = evaluator.compile(threadDataParam.filterStr, MolContext.class);
                    break;
                case MOLSEARCH:
                    molSearch.getSearchOptions().setChemTermsFilter(threadDataParam.filterStr);
                    molSearch.getSearchOptions().setChemTermsFilterConfig(threadDataParam.chemTermsFilterConfig);
                    break;
                default:
                    break;
                }
            } catch (ParseException e) {
                // A filter that does not parse stops the whole setup with a
                // DatabaseSearchException. No thread starts with a half-built filter.
                if(log.isErrorEnabled()){
                    log.error(e);
                }
                throw new DatabaseSearchException("Invalid filter configuration", e);
            }
        }

    }

    //ThreadDatas[0] can be used by the SearchThread
    private ThreadData[] threadData = null;


    /**
     * Chosen in initChemTermFilter: EVALUATOR for empty-query and similarity searches, MOLSEARCH
     * for the others, and NONE whenever the effective filter string is blank.
     */
    enum ChemTermFilterUsage {
        NONE, MOLSEARCH, EVALUATOR
    };

    //changes rarely (settings) can be shared among ABASThreads
    private class ThreadDataParam {

        /**
         * The queue handler of the current ABAS run, set in startABASThreads. The screen thread
         * fills it and closes it, and the same object is given to each ABASThread.
         */
        private ScreenedQueueHandler sqh = null;

        /**
         * The query fingerprints copied into place just before the threads start. forFullSearch
         * mirrors hashCodeScreeningForFull for the screen thread.
         */
        public int[] fp;

        public int[] fp_noRing;

        public boolean forFullSearch;

        String formulaSearchQuery;

        int formulaSearchType;

        QueryTargetStandardizer qtStandardizer;

        /**
         * A clone of the standardized query, made in initQuery. setParam clones it again per
         * thread.
         */
        Molecule queryMol;

        /**
         * Rebuilt by initSearchers only when searchOptions is dirty. selectStereoModel and
         * initImplHMatching then adjust it in place.
         */
        MolSearchOptions searchOptions;

        String filterStr = null;

        String chemTermsFilterConfig = null;

        /**
         * Defaults to NONE until initChemTermFilter runs. setParam switches on it to decide where
         * the filter goes.
         */
        ChemTermFilterUsage chemTermFilterUsage = ChemTermFilterUsage.NONE; // Should be set!!!
    };

    private ThreadDataParam threadDataParam = new ThreadDataParam();

    /**
     * Each similarity worker's IntVector and FloatVector are kept here by index.
     * startSimilarityThreads allocates them with initialCapacity.
     */
    private IntVector[] simScreened = null;

    private FloatVector[] simDissimVector = null;

    /**
     * Set by getFingerprint from the combined-fingerprint object: whether the query was recognised
     * as a structural key. It is reset to false at the start of each getFingerprint.
     */
    boolean queryIsStructuralKey;

    /**
     * Decided in initEnumeratedSearch by canBeEnumeratedSearch. When true, searchLicensed runs
     * enumeratedSearch and initQuery skips standardizing the whole query.
     */
    private boolean isEnumeratedSearch;

    /**
     * A value of 0 means checkLicense uses the license handler. A non-zero value sets the
     * per-minute search maximum from the registration code instead.
     */
    private long regCode = 0;

    /**
     * The enumeration option bit mask from SearchUtil.getEnumerationOption. It is given to
     * SearchEnumerator both to test whether the query can be enumerated and to enumerate it.
     */
    private int enumeratedFeatures = 1;

    /**
     * The number of enumerated queries searched in the last enumerated search. getEnumerationCount
     * reports at least 1, so a plain search counts as one.
     */
    private int enumCount = 0;

    /**
     * True when every target is returned without screening and no Chemical Terms filter applies.
     * checkLicense then returns without counting the search.
     */
    private boolean everyTargetIsHit = false;

    /**
     * Computed in initNoScreenReturnAll: true for an empty query unless the search type is 4 or 5,
     * or 6 on a table that does not hold query structures. searchCore then adds every candidate as
     * a hit when no filter and no formula search apply.
     */
    private boolean noScreenReturnAll = false;

    /**
     * Built by initChemTermSubstitution when a filter is given without a filter config, and kept
     * only if it is not empty. getLocalChemTermFilter then uses its merged expression instead of
     * the raw filter.
     */
    CtSubstitution chemicalTermsSubstitution;

    /**
     * Decided by inferAbsoluteStereo and copied into both the query and target absolute-stereo
     * settings of the MolSearch options.
     */
    private boolean absStereoMode = false;

    /**
     * A new runner is created in startABASThreads for each parallel pass. The screen thread aborts
     * it on error, and setNumberOfProcessingThreads clears it.
     */
    ThreadRunner threadRunner;

    /**
     * Helper class which parallelizes the threads and do the
     * join and check.
     * 
     */
    class ThreadRunner {

        /**
         * Holds the screen thread first and then one ABAS thread per slot, in the order
         * startABASThreads adds them.
         */
        List<CxThread> abasthreads = new ArrayList<CxThread>();

        /**
         * Set by waitThreads once every thread has been joined and by clear(), and reset by
         * start(). A second waitThreads call in the same run then returns at once.
         */
        boolean stopped = false;

        void add(CxThread t) {
            abasthreads.add(t);
        }

        /**
         * Synchronized so that concurrent aborts from the screen thread and from an interrupted
         * waiter walk the list one at a time. Each thread gets halt(), and a second halt() if it
         * is still alive.
         */
        public synchronized void abort() {
            for (CxThread thread : abasthreads) {
                thread.halt();
                if(thread.isAlive()) {
                    thread.halt();
                }
            }
        }

        /**
         * Joins the threads in list order, skipping those that have already ended. If the waiting
         * thread is interrupted, its interrupt flag is set again and all threads are halted, and
         * the loop still joins the rest.
         */
        public void waitThreads() {
            if (stopped) {
                return;
            }
            for (CxThread thread : abasthreads) {
                try {
                    if (thread.isAlive()) {
                        thread.join();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    if (log.isInfoEnabled()) {
                        log.info("Current thread interrupted", e);
                    }
                    abort();
                }
            }
            stopped = true;
        }

        /**
         * Starts every registered thread, then marks the runner as not stopped so that waitThreads
         * will join them.
         */
        public void start() {
            for (CxThread thread : abasthreads) {
                thread.start();
            }
            stopped = false;
        }

        /**
         * Refuses to drop threads that are still running, so a thread-count change cannot happen
         * during a search. Otherwise it empties the list.
         */
        public void clear() {
            for (CxThread thread : abasthreads) {
                if (thread.isAlive()) {
                    throw new IllegalStateException("some threads are still alive");
                }
            }
            stopped = true;
            abasthreads.clear();
        }
    };

    /**
     * Feeds candidates into the shared queue handler that the ABAS threads also receive. It runs
     * as the first thread of a parallel pass and uses slot 0 of threadData for the query molecule.
     */
    class ScreenThread implements Runnable {

        private ThreadDataParam tdp;

        private List<SContext> candidateContexts;

        public ScreenThread(ThreadDataParam threadDataParam) {
            tdp = threadDataParam;
        }

        public void run() {
            // Slot 0's MolSearch supplies the query here, so threadData[0] must already be set up,
            // which startABASThreads does before it starts the threads.
            final int threadNum = 0;
            try {
                // The screened handler is marked valid before screening. The unique screened IDs
                // are added in the finally block even when screening fails.
                screenedHandler.setValid(true);
                screenMonitor.start();
                try {
                    // Screening runs only when candidates exist or the table holds Markush
                    // structures. Otherwise only the close and bookkeeping in finally happen.
                    if (!screenContexts.isEmpty() || markushTable) {
                        if (log.isDebugEnabled()) {
                            log.debug("Table found, launching screen:");
                            log.debug(markushTable ? "Markush screen"
                                                   : "Structure screen");
                        }
                        assert isScreenedContainsIndices;
                        // screening is needed!!!
                        if (searchOptions.getSearchType()
                            == 3 || isGenericTautomerSearch) {

                            // Similarity searches and generic tautomer searches queue every
                            // candidate without a fingerprint test. Similarity has already been
                            // decided by the similarity threads, and generic tautomers are
                            // screened by hash.
                            screener.acceptAllScreenCandidates(null,
                                                               isScreenedContainsIndices,
                                                               tdp.sqh,
                                                               false, candidateContexts);

                        } else {
                            // All other search types queue only the candidates that pass the
                            // fingerprint screen against tdp.fp and tdp.fp_noRing, with the
                            // full-search hash option and the match-count non-hit list.
                            screener.putScreenedToQueue(tdp.fp,
                                                        tdp.fp_noRing,
                                                        threadData[threadNum].molSearch.getQuery(),
                                                        searchOptions,
                                                        tdp.forFullSearch,
                                                        null,
                                                        isScreenedContainsIndices,
                                                        nonHits,
                                                        tdp.sqh, candidateContexts);
                        }
                    }
                } catch (PersistenceException dbse) {
                    // A persistence error is reported as an incident and rethrown only when
                    // halt-on-error applies. The outer catch then records it and aborts the other
                    // threads.
                    handleUnexpectedError(dbse);
                } finally {
                    // Runs on every exit: stops the screen timer, closes the queue and records the
                    // IDs that the queue handler screened.
                    screenMonitor.stop();
                    tdp.sqh.close();
                    screenedHandler.addUniqueScreened(tdp.sqh.getScreenedIDs());
                }
                if (log.isDebugEnabled()) {
                    log.debug("End of screening: " + getElapsedSearchTime());
                }
                if (log.isDebugEnabled()) {
                    log.debug("Screen completed");
                }
            } catch (Throwable e) {
                setError(e);
                threadRunner.abort();
            }
        }

        /**
         * Must be called before the thread starts. startABASThreads passes screenContexts here
         * right after creating the thread.
         */
        public void setInput(List<SContext> ctxs) { this.candidateContexts = ctxs; }
    }

    /**
     * A named LicenseThread that can either wrap a ScreenThread or be subclassed. halt() does
     * nothing here, so ThreadRunner.abort relies on subclasses to give it meaning.
     */
    public static class CxThread extends LicenseThread {

        public CxThread(ScreenThread thread, String name) {
            super(thread);
            setName(name);
        }

        public CxThread(String name) {
            super();
            setName(name);
        }

        public void halt() {}
    }

    /**
     * Thread which does the similarity calculation in case of similarity
     * search.
     * 
     */
    private final class SimilarityThread extends Thread {

        /**
         * Volatile because any worker, or the joining thread, may clear it through halt() to stop
         * this worker's loop between targets.
         */
        public volatile boolean canRun = true;

        public IntVector screened = null;

        public FloatVector dissimVector = null;

        /**
         * This worker scans cache indices from counter up to limit (exclusive).
         * startSimilarityThreads sets both values so the slices do not overlap.
         */
        public int counter = 0;

        public int limit = 0;

        /**
         * Only this worker writes these lists while it runs. checkSimilarityFromCache merges them
         * after the join, taking thread 0's lists as the result.
         */
        public List<SContext> localHitContexts = new ArrayList<SContext>();
        public Queue<SContext> localNonHitContexts = new ConcurrentLinkedQueue<SContext>();

        /**
         * Advances counter past indices whose collection ID is -1, writes the found ID into
         * cd_id[0] and returns the cache index, or -1 once the slice is used up. For a slice of 10
         * to 13 where getID(10) is -1, the first call returns 11.
         */
        private int getNextIndex(int[] cd_id) throws PersistenceException {
            int idx;
            int id = -1;
            while (true) {
                idx = counter++;
                if (idx >= limit) {
                    return -1;
                }
                id = targetCollection.getID(idx);
                if (id != -1) {
                    break;
                }
            }
            cd_id[0] = id;
            if (log.isTraceEnabled()) {
                log.trace("getNextIndex in SimilarityThread cd_id:" + id
                          + " idx: " + idx);
            }
            // cache index, not cd_id
            return idx;
        }

        /**
         * Only clears canRun, so the worker finishes the target in hand and then leaves its loop.
         */
        public void halt() {
            canRun = false;
            if (log.isDebugEnabled()) {
                log.debug("Similarity thread halt is requested.");
            }
        }

        public void run() {

            if (log.isDebugEnabled()) {
                log.debug("Similarity thread starts running.");
            }
            boolean stopOthers = false;
            int idx;
            int id = 0;
            int count = 0;
            int[] cd_id = new int[1];
            try {
                // These buffers are reused for every target of this worker: ints for molecule
                // fingerprints and bytes for reaction fingerprints.
                int[] fp_int = new int[fpCount];
                byte[] fp_bytes = new byte[4 * fpCount];
                SimilarityCalculator<int[]> simCalc = null;
                // A null metric means no SimilarityCalculator is built, and the loop computes
                // Tanimoto similarity on the hashed ints itself.
                String metricStr = searchOptions.getDissimilarityMetric();
                double similarity;
                int metricIndex = 0;

                // Reaction tables use the ReactionFingerprint metric index, either the default one
                // or the one matching the metric name. They never use a SimilarityCalculator.
                if (reactionTable) {
                    metricIndex = reactionFingerprint.getDefaultMetricIndex();
                    if (metricStr != null) {
                        metricIndex = reactionFingerprint.getMetricIndex(metricStr);
                    }
                } else {
                    if (metricStr != null) {
                        try {
                            // The metric name is joined with its parameters, and the calculator is
                            // built over the cfpCount hashed ints. Parse and similarity errors
                            // become IllegalArgumentException, which the outer catch records.
                            metricStr = getMetricStringWithParameters();
                            simCalc = SimilarityCalculatorFactory.create(
                                    metricStr, 0, cfpCount);
                            if (log.isDebugEnabled()) {
                                log.debug("cfpCount=" + cfpCount
                                          + ", query fingerprint length="
                                          + fingerprintInInts.length + "; "
                                          + InHouseDefaultParser.intArray2String(fingerprintInInts));
                            }
                            simCalc.setQueryFingerprint(fingerprintInInts);
                        } catch (java.text.ParseException e) {
                            throw new IllegalArgumentException(e);
                        } catch (SimilarityException e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                }

                double threshold = searchOptions.getDissimilarityThreshold();
                boolean dissimilarityThresholdExcluded =
                        searchOptions.isDissimilarityThresholdExcluded();
                boolean returnsNonHits = searchOptions.isReturnsNonHits();
                if (log.isDebugEnabled()) {
                    log.debug("threshold=" + threshold
                              + ", dissimilarityThresholdExcluded="
                              + dissimilarityThresholdExcluded
                              + ", returnNonHits=" + returnsNonHits);
                }
                // The loop ends on halt, stop, reaching the maximum time, or the end of the slice.
                // Reaching the end returns through finally without stopping the other workers.
                while (canRun && !stopRequested && !maxTimeReached) {
                    count++;
                    // The timeout check runs every 100th target to keep its cost low;
                    // timer.checkTimeout may throw, and the catch then stops all workers.
                    if (count % 100 == 0) {
                        timer.checkTimeout();
                    }
                    float dissimilarity = 0f;
                    idx = getNextIndex(cd_id);
                    if (idx == -1) {
                        return;
                    }
                    id = cd_id[0];
                    // Copies the first cfpCount*4 bytes of the stored descriptor into a fresh
                    // array. That array becomes a ReactionFingerprint with the same parameters as
                    // the query, so the two can be compared.
                    if (reactionTable) {
                        byte[] r_fp = new byte[cfpCount * 4];
                        targetCollection.getSimilarityDescritporInBytes(idx, fp_bytes);
                        System.arraycopy(fp_bytes, 0, r_fp, 0, cfpCount * 4);
                        ReactionFingerprint databaseRFP =
                                new ReactionFingerprint();
                        databaseRFP.setParameters(reactionFingerprint.getParameters());
                        databaseRFP.fromData(r_fp);
                        dissimilarity = reactionFingerprint.getDissimilarity(databaseRFP, metricIndex);
                    } else {
                        targetCollection.getSimilarityDescriptor(idx, fp_int);

                        similarity = 0.0;
                        // Counts set bits in AND and OR with a 16-bit lookup table, one half-int
                        // at a time. With query bits 1011 and target bits 0011, AND has 2 bits and
                        // OR has 3, so similarity is 0.667 and dissimilarity is 0.333.
                        if (simCalc == null) {
                            int ac = 0;
                            int oc = 0;
                            for (int i = 0; i < cfpCount; i++) {
                                int a = fp_int[i] & fingerprintInInts[i];
                                int o = fp_int[i] | fingerprintInInts[i];
                                ac += Fingerprint.BITCOUNT_16_BIT[(a >> 16) & 0xFFFF]
                                      + Fingerprint.BITCOUNT_16_BIT[a & 0xFFFF];
                                oc += Fingerprint.BITCOUNT_16_BIT[(o >> 16) & 0xFFFF]
                                      + Fingerprint.BITCOUNT_16_BIT[o & 0xFFFF];
                            }

                            // Two empty fingerprints count as identical (similarity 1), which also
                            // avoids dividing by zero.
                            if (oc == 0) {
                                similarity = 1;
                            } else {
                                similarity = (double) ac / (double) oc;
                            }
                            dissimilarity = 1 - (float) similarity;

                        } else {
                            try {
                                if (log.isTraceEnabled()) {
                                    log.trace("target: "
                                              + InHouseDefaultParser.intArray2String(fp_int));
                                }
                                dissimilarity = simCalc.getDissimilarity(fp_int);
                            } catch (SimilarityException e) {
                                throw new IllegalArgumentException("Not compatible query and target fingerprint data.",
                                                                   e);
                            }
                        }
                    }
                    if (log.isTraceEnabled()) {
                        log.trace("cd_id=" + id + ", dissimilarity="
                                  + dissimilarity);
                    }
                    boolean hit;
                    // do sth with the results
                    if (dissimilarityThresholdExcluded) {
                        hit = dissimilarity < threshold;
                    } else {
                        hit = dissimilarity <= threshold;
                    }
                    // Every scanned target gets a context carrying its dissimilarity. Non-hits are
                    // kept too, so getResultContexts can return them when non-hits are asked for.
                    IMolIndexEntry tie = targetCollection.getIndexEntry(idx);
                    SContext ctx = ContextFactory.createContext(inputContext, tie, dissimilarity);
                    if (hit) {
                        localHitContexts.add(ctx);
                    } else {
                        localNonHitContexts.add(ctx);
                    }
                    checkMaxTime();
                }
            } catch (Throwable e) {
                setError(e);
                setProgressMessage("An error occured during Similarity calculation");
                stopOthers = true;
            } finally {
                // Stop requests and time limits also halt the other workers, so they end without
                // each reaching the flag on its own.
                if (stopRequested || maxTimeReached) {
                    stopOthers = true;
                }
                if (stopOthers) {
                    // stop the other similarity threads
                    for (int x = 0; x < simThread.length; x++) {
                        simThread[x].halt();
                    }
                }
            }
        }
    }

    //
    // Search input parameters
    //
    private String inputQueryString = null;

    /**
     * Only one of inputQueryMol and inputQueryString is set at a time, because each setter clears
     * the other. readQuery prefers the molecule.
     */
    private Molecule inputQueryMol = null;

    /**
     * The working query. readQuery sets it, initQuery standardizes it, and enumeratedSearch
     * replaces it with each enumerate in turn.
     */
    private Molecule queryMol = null;

    // query before standardization
    private Molecule originalQuery = null;

    /**
     * Set in initTautomerDuplicateFiltering. When true, the query is screened by its generic
     * tautomer hash, no fingerprint is computed, and MolSearch is told whether the target may be
     * Markush.
     */
    private boolean isGenericTautomerSearch = false;

    /**
     * True for Markush library tables. It selects package size 1, enables Markush in MolSearch,
     * changes the halt-on-error default and allows screening with no candidates.
     */
    boolean markushTable = false;

    private boolean infoToStdError = false;

    /**
     * Reset to true before the enumerate loop. getCandidates clears it on the first pass, so only
     * later passes drop the targets that earlier passes already decided.
     */
    private boolean firstEnumeratedStructure = true;

    private boolean standardizationDisabled = false;

    /**
     * Consumed once by getHashCode. While it is non-null, getFingerprint skips the fingerprint
     * calculation.
     */
    private Integer preCalculatedHashCode;

    private Molecule preCalculatedGenericTautomer;

    /**
     * Used only for duplicate searches, as the query's SMILES bytes instead of computing them with
     * MoleculePersister. preCalculatedSmilesSet tells a null value given on purpose apart from no
     * value at all.
     */
    private byte[] preCalculatedSmiles = null;

    private boolean preCalculatedSmilesSet;

    // perform standardization on query/target molecules on the JChemSearch
    // level
    private QueryTargetStandardizer jcsStandardizer;

    /**
     * Set by initFormulaSearch from the options, and read by ThreadData.setParam and isMatching.
     */
    boolean formulaSearchEnabled;

    private boolean targetCollectionInitialized;

    /**
     * The candidate contexts of the current pass. getCandidates fills it, and the matching loops,
     * the screen thread and searchCore's accept-all path read it.
     */
    private List<SContext> screenContexts;

    /**
     * The similarity hits merged from all similarity workers. getCandidates uses it as
     * screenContexts for similarity searches.
     */
    private List<SContext> screenHitContexts;

    /**
     * A concurrent queue because the ScreenedQueueHandler receives it and several threads may add
     * to it. searchLicensed and each enumerated pass replace it.
     */
    private Queue<SContext> screenNonHitContexts;

    /**
     * Matching non-hits. addHit appends to it while holding its lock, since ABAS threads report
     * non-hits at the same time.
     */
    private List<SContext> sssNonHitContexts;

    /**
     * Replaced at the start of each getCandidates with hash screening off. Hash-screening passes
     * give the input context a new options object instead of changing this one.
     */
    private FilteringOptions filterOptions;


    /**
     * Carries the query index entry and the filtering options into every context made from it.
     * initQuery recreates it, and setQueryFingerprint creates an empty one.
     */
    private InputContext inputContext;

    /**
     * Must be set through setTimer before run. Searches call checkTimeout on it without a null
     * check.
     */
    MolSetSearch.TimeoutChecker timer;

    /**
     * Static and synchronized, so all instances and threads share one Markush handler cache when
     * they load targets or decode Markush sources.
     */
    private static CDMarkushHandlerCache markushHandlerCache 
            = new CDMarkushHandlerCache(CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED,
                                        CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);

    /**
     * A null observer is refused at once. infoLogger is stored without a check, although later
     * searches require it.
     */
    public MolSetSearchImpl(IncidentsObserver<JCSIncidents> observer,
            Logger infoLogger) {

        super();

        if(observer == null) {
            throw new IllegalArgumentException(
                    "IncidentsObserver cannot be null.");
        }
        this.incidents = observer.getIncidentsSet();

        // At debug level, system properties, processor count, memory figures and library version
        // information are logged once per instance.
        if (log.isDebugEnabled()) {
            log.debug("\n===================Java System Properties=====================\n"
                      + System.getProperties().toString()
                      + "\nAvailable processors for JVM: "
                      + java.lang.Runtime.getRuntime().availableProcessors()
                      + "\nFree mem: "
                      + java.lang.Runtime.getRuntime().freeMemory()
                      + "\nMax mem: "
                      + java.lang.Runtime.getRuntime().maxMemory()
                      + "\nTotal mem: "
                      + java.lang.Runtime.getRuntime().totalMemory()
                      + marvinVersionToString() + jchemVersionToString()
                      );
        }

        this.infoLogger = infoLogger;
    }

    private final static String marvinVersionToString() {
        return "\n================Marvin Version Information=====================\n"
               + "Marvin Main Version: "
               + VersionInfo.MARVIN_MAJOR_VERSION
               + "\n"
               + "Marvin Version: "
               + VersionInfo.MARVIN_VERSION
               + "\n"
               + "Marvin Revision Number: "
               + VersionInfo.MARVIN_REVISION_NUMBER
               + "\n"
               + "Marvin build date/time: "
               + VersionInfo.buildDate()
               + " "
               + VersionInfo.buildDateTime();
    }

    private final static String jchemVersionToString() {
        return "\n================JChem Version information======================\n"
               + "JChem Main Version: "
               + beldetia.jchem.version.VersionInfo.JCHEM_MAIN_VERSION
               + "\nJChem Version: "
               + beldetia.jchem.version.VersionInfo.JCHEM_VERSION
               + "\nJChem Revision Number: "
               + beldetia.jchem.version.VersionInfo.JCHEM_REVISION_NUMBER
               + "\nJChem Table Version: "
               + beldetia.jchem.version.VersionInfo.JCHEM_TABLE_VERSION;
    }

    public static JCSObserver createJCSObserver() {
        return new JCSObserver();
    }

    /**
     * Get the query molecule.
     * 
     */
    @Override
    public String getQueryStructure() {
        // Returns only a query given as a string. After setQueryStructure(Molecule) or
        // setQueryFingerprint this is null.
        return inputQueryString;
    }

    /**
     * Sets the query structure for the search. The structure may be in any
     * format parseable by BeldeTia's Marvin Engine:
     * Molfile, SMILES/SMARTS, InChI, CML, extended SMILES/SMARTS, etc..
     * 
     */
    @Override
    public void setQueryStructure(String queryStructure) {
        // An empty string is stored as null, and readQuery then builds an empty molecule, so the
        // search runs with an empty query.
        inputQueryMol = null;
        inputQueryString = queryStructure;
        if ("".equals(inputQueryString)) {
            inputQueryString = null;
        }

        queryInitialized = false;
        querySetAsFingerprint = false;
    }

    /**
     * Sets the query structure for the search.
     * 
     */
    @Override
    public void setQueryStructure(Molecule queryMol) {
        this.inputQueryMol = queryMol;
        this.inputQueryString = null;

        queryInitialized = false;
        querySetAsFingerprint = false;
    }

    @Override
    public void setQueryFingerprint(int[] queryFp) {
        // Marks the query as initialized, so search() skips readQuery and searchCore's initQuery
        // returns at once. initSearchOptions then rejects every search type except 3, and the same
        // array serves as both fingerprint variants.
        querySetAsFingerprint = true;

        fingerprintInInts = queryFp;
        fingerprintNoRings = queryFp;
        emptyQuery = false;
        // No filtering options, only similarity search
        queryInitialized = true;
        inputContext = new InputContext();
    }

    /**
     * Returns the exception that occurred if the searching thread has
     * terminated with an exception,
     * null if the searching thread has terminated successfully
     * or null if the thread has not terminated yet.
     * 
     */
    @Override
    public Throwable getException() {
        return exception;
    }

    /**
     * Reaction tables describe the metrics of a ReactionFingerprint, and molecule and
     * any-structure tables describe MetricsType. Every other table type returns null.
     */
    public static JChemSearch.DissimilarityMetrics getDissimilarityMetrics(StructureCollectionType tableType) {
        JChemSearch.DissimilarityMetrics result = new JChemSearch.DissimilarityMetrics();

        switch (tableType) {
            case REACTIONS:
                ReactionFingerprint rfp = new ReactionFingerprint();
                result.metricNames = rfp.getDissimilarityMetrics();
                result.defaultMetricIndex = rfp.getDefaultMetricIndex();
                result.defaultDissimilarityMetricThresholds = rfp.getDefaultDissimilarityMetricThresholds();
                result.name = rfp.getName();
                result.numOfParam = rfp.getDissimilarityMetricsParamNum();
                result.paramNames = rfp.getDissimilarityMetricsParamNames();
                result.paramRanges = rfp.getDissimilarityMetricsParamRanges();
                result.paramDefault = rfp.getDissimilarityMetricsParamDefault();
                result.paramHelp = rfp.getDissimilarityMetricsParamHelp();
                break;
            case MOLECULES: case ANY_STRUCTURES:
                result = getMetricsFromMetricsType();
                break;
            default:
                return null;
        }

        return result;
    }

    private static JChemSearch.DissimilarityMetrics getMetricsFromMetricsType() {

        // The last MetricsType constant is left out, so each array has one slot fewer than the
        // enum has values.
        final MetricsType[] metrics = MetricsType.values();
        final int metricNum = metrics.length - 1;
        final String[] metricNames = new String[metricNum];
        final int[] numOfParams = new int[metricNum];
        final String[] paramNames = new String[metricNum];
        final String[] paramRanges = new String[metricNum];
        final String[] paramDefault = new String[metricNum];
        final float[] defaultDissimilarityMetricThresholds = new float[metricNum];
        final String[] paramHelp = new String[metricNum];

        // the last metric type is not listed
        for (int i = metricNum - 1; i >= 0; i--) {
            // Each metric's simple parameter string must split on ':' into exactly six fields:
            // parameter count, names, ranges, default, default threshold and help. For example,
            // "1:a:0-1:0.5:0.3:h" gives count 1 and threshold 0.3.
            MetricsType mt = metrics[i];
            metricNames[i] = mt.toString();
            String paramStr = mt.getSimpleParamString();

            String[] paramStrV = paramStr.split(":");
            if (paramStrV.length != 6) {
                throw new IllegalArgumentException("Bad number of parameter description entries for metric:"
                                                   + metricNames[i]);
            }
            try {
                // Only the count and the threshold are parsed as numbers. A bad value in either
                // raises IllegalArgumentException naming the metric.
                numOfParams[i] = Integer.parseInt(paramStrV[0]);
                defaultDissimilarityMetricThresholds[i] = Float.parseFloat(paramStrV[4]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad number format in the parameter description of metric: "
                                                   + metricNames[i], e);
            }
            paramNames[i] = paramStrV[1];
            paramRanges[i] = paramStrV[2];
            paramDefault[i] = paramStrV[3];
            paramHelp[i] = paramStrV[5];
        }

        final JChemSearch.DissimilarityMetrics result = new JChemSearch.DissimilarityMetrics();
        // The default metric index is always 0, the first listed constant.
        result.name = "Chemical Hashed Fingerprint";
        result.defaultMetricIndex = 0;
        result.metricNames = metricNames;
        result.numOfParam = numOfParams;
        result.paramNames = paramNames;
        result.paramRanges = paramRanges;
        result.paramDefault = paramDefault;
        result.defaultDissimilarityMetricThresholds = defaultDissimilarityMetricThresholds;
        result.paramHelp = paramHelp;
        return result;
    }

    /**
     * Enables/disables output of information used during the retrival process.
     * This output is a good source of debugging information that can be
     * instrumental in resolving problems related the use effectiveness of the
     * retrival software.
     * 
     */
    @Override
    public void setInfoToStdError(boolean infoToStdError) {
        this.infoToStdError = infoToStdError;
    }

    /**
     * Sets the search options.
     * @see JChemSearchOptions
     * 
     */
    @Override
    public void setSearchOptions(JChemSearchOptions options) {
        // The given options are written by clonecopy into a new instance. They take effect at the
        // next search, when initSearchOptions copies them into searchOptions.
        publicSearchOptions = new JChemSearchOptions(2);
        options.clonecopy(publicSearchOptions);
    }

    /**
     * Returns the current search options. Remember that
     * changing the search options of the returned instance
     * has no effect on the ongoing search process.
     * 
     */
    public JChemSearchOptions getSearchOptions() {
        return publicSearchOptions;
    }

    @Override
    public void setNumberOfProcessingThreads(int threadNum) {
        // A value of 0 or below selects the default count. The thread arrays are dropped, so
        // initThreads reallocates them at the next search. clear() throws if a search is still
        // running, before the count changes.
        if (threadRunner != null) {
            threadRunner.clear();
        }
        if (threadNum > 1) {
            threadCount = threadNum;
        } else if (threadNum == 1) {
            threadCount = 1;
        } else {
            threadCount = DEFAULT_THREAD_COUNT;
        }
        thread = null;
    }

    @Override
    public int getNumberOfProcessingThreads() { return threadCount; }

    @Override
    public void cleanResults() {
        // Clears only the result lists and the hit count. Screened counts, timings and the last
        // error stay until the next search.
        finalResultVector = null;
        resultVector = null;
        hits = 0;
    }

    /**
     * Returns a message describing the state of the search.
     * 
     */
    @Override
    public String getProgressMessage() {
        return message;
    }

    /**
     * Returns the ID (cd_id field) of the structure that is currently
     * compared to the query structure.
     * 
     */
    @Override
    public int getCurrentId() {
        return currentId;
    }

    /**
     * Returns true if the maximum result count is reached during the last
     * search.
     * Returns false if the maximum result count is not reached during the last
     * search.
     * 
     */
    @Override
    public boolean isMaxResultCountReached() {
        return maxResultCountReached;
    }

    /**
     * Returns true if the maximum time is reached during the last search.
     * Returns false if the maximum time is not reached during the last search.
     * 
     */
    @Override
    public boolean isMaxTimeReached() {
        return maxTimeReached;
    }

    /**
     * Sets the table to be searched for.
     * 
     */
    @Override
    public void setTargetCollection(TargetCollection targetCollection) {
        // A new collection forces initCollection and the Chemical Terms substitution to run again.
        // The parsed query and its fingerprints stay as they are.
        this.targetCollection = targetCollection;
        targetCollectionInitialized = false;
        this.chemTermSubstitutionInitialized = false;
    }

    @Override
    @Deprecated
    public IntVector getHits() {
        // finalResultVector is null before the first search and after cleanResults, and
        // demoteToIntArray then fails with a NullPointerException, so call this only after a
        // search has run.
        return demoteToIntArray(finalResultVector);
    }

    @Deprecated
    private IntVector demoteToIntArray(List<SContext> list) {
        IntVector ret = new IntVector(list.size());
        for (SContext c : list) {
            ret.add(c.getCDID());
        }
        return ret;
    }

    public Collection<SContext> getResults() {
        return finalResultVector;
    }

    /**
     * Retrieves dissimilarity values of the structures that matches the search
     * parameters, in the order of getHits().
     * 
     */
    @Override
    public FloatVector getDissimilarityResults() {
        // Holds values only after a similarity search (type 3), parallel to the final results. It
        // is null otherwise.
        return dissimilarityValues;
    }

    @Override
    public void setScreener(Screener screener) {
        this.screener = screener;
    }

    /**
     * Returns the total number of screened structures.
     * 
     */
    @Override
    public int getScreenedCount() {
        return getScreenedCountTotal();
    }

    @Override
    public int getScreenedCountUnique() {
        // Both screened-count getters read the handler that searchLicensed creates, so they need
        // at least one search to have started.
        return screenedHandler.getUniqueScreenedCount();
    }

    @Override
    public int getScreenedCountTotal() {
        return screenedHandler.getTotalScreenedCount();
    }

    @Override
    public int[] getScreenedResults() {
        // Returns null when the handler has no unique screened vector.
        IntVector screened = screenedHandler.getUniqueScreened();
        return screened == null ? null : screened.toArray();
    }

    /**
     * Returns elapsed time in milliseconds of the last screening process.
     * 
     */
    @Override
    public long getScreeningTime() {
        return screenMonitor.getTotalTime();
    }

    @Override
    public long getFirstHitTime() {
        return firstHitTime;
    }

    /**
     * Sets whether to disable the standardization of query molecules in the
     * JChem Search package.
     * Query standardization is recommended, so on default (when
     * standardizationDisabled = false),
     * it is automatically performed using default standardizer configuration.
     * In some cases
     * (e.g., when a query structure was previously standardized explicitely by
     * the user)
     * query should not be standardized again. In these cases the user can
     * disable automatic
     * query standardization (standardizationDisabled = true).
     * 
     */
    @Override
    public void setStandardizationDisabled(boolean disabled) {
        this.standardizationDisabled = disabled;
    }

    @Override
    public void setPreCalculatedHashCode(int hashCode) {
        // The value is used once, by getHashCode, and then cleared. While it is set,
        // getFingerprint also skips fingerprint generation.
        this.preCalculatedHashCode = hashCode;
    }

    @Override
    public void setPreCalculatedGenericTautomer(Molecule mol) {
        this.preCalculatedGenericTautomer = mol;
    }

    @Override
    public void setPreCalculatedSmiles(String smi) {
        // The string is stored as ASCII bytes, or as null. The flag is set in both cases, so a
        // duplicate search uses the given value, even null, instead of computing SMILES.
        try {
            this.preCalculatedSmiles = smi != null ? smi.getBytes("ASCII")
                    : null;
        } catch (UnsupportedEncodingException e) {
            assert false;
        }
        this.preCalculatedSmilesSet = true;
    }

    @Override
    public long getSearchTime() {
        // startTime is non-zero only while a search runs. During a search this returns the live
        // elapsed time, and afterwards the recorded duration.
        if (startTime == 0) {
            return searchTime;
        } else {
            return getElapsedSearchTime();
        }
    }

    @Override
    public boolean isTargetMarkush() {
        return this.markushTable;
    }

    @Override
    public int getEnumerationCount() {
        return this.enumCount > 0 ? this.enumCount : 1;
    }

    /**
     * Compares the user's options with the ones used last time, to decide which cached
     * initializations are now stale, before copying them over.
     */
    private void initSearchOptions() {
        /*
         * If chemTermsFilter option is changed, CT filtering should be
         * re-initialized.
         */
        if (!Misc.isEqual(publicSearchOptions.getChemTermsFilter(), searchOptions.getChemTermsFilter())) {
            this.chemTermFilterInitialized = false;
            this.chemTermSubstitutionInitialized = false;
        }

        if (!Misc.isEqual(publicSearchOptions.getChemTermsFilterConfig(), searchOptions.getChemTermsFilterConfig())) {
            this.chemTermFilterInitialized = false;
        }

        // A query given as a fingerprint has no structure, so only similarity search (type 3) can
        // use it.
        if (querySetAsFingerprint && publicSearchOptions.getSearchType() != 3) {
            throw new IllegalArgumentException("With the query is set as fingerprint, only similarity search is accepted");
        }

        /*
         * If search type is changed, the query must be re-initialized.
         */
        if (publicSearchOptions.getSearchType() != searchOptions.getSearchType()) {
            // A change of search type leaves the query initialized only when it came as a
            // fingerprint. A structure query is parsed and fingerprinted again for the new type.
            queryInitialized = querySetAsFingerprint;
            this.chemTermFilterInitialized = false;
        }

        /*
         * If tautomer search is changed, the query must be re-initialized.
         */
        if (publicSearchOptions.getTautomerSearch() != searchOptions.getTautomerSearch()) {
            queryInitialized = false;
        }

        // From here on the search reads only searchOptions. Changes made to publicSearchOptions
        // later have no effect until the next search.
        publicSearchOptions.clonecopy(searchOptions);
    }

    /**
     * Executes the search process. Gets the search parameters from the
     * parameters specified by setParam* methods.
     * 
     * @see getHits
     * 
     */
    @Override
    public void run() throws MolFormatException, IOException, DatabaseSearchException,
            PropertyNotSetException, PersistenceException {
        // The stop flag and the error are cleared before the search, so a stop or failure from an
        // earlier run does not end this one.
        try {
            stopRequested = false;
            exception = null;
            search();
            // Errors that worker threads recorded through setError are rethrown here. License and
            // format errors keep their type, and anything else is wrapped in
            // DatabaseSearchException.
            if (exception != null) {
                if(exception instanceof LicenseException) {
                    throw (LicenseException) exception;
                }
                if(exception instanceof MolFormatException) {
                    throw (MolFormatException) exception;
                }
                throw new DatabaseSearchException(exception);
            }
        } catch(Throwable e) {
            if(log.isErrorEnabled()){
                log.error(e);
            }
            setError(e);
            setProgressMessage("An error occured during search");
            if(e instanceof MolFormatException) {
                throw (MolFormatException) e;
            }
            if(e instanceof DatabaseSearchException) {
                throw (DatabaseSearchException) e;
            }
            if(e instanceof PropertyNotSetException) {
                throw (PropertyNotSetException) e;
            }
            if(e instanceof PersistenceException) {
                throw (PersistenceException) e;
            }
            if(e instanceof IOException) {
                throw (IOException) e;
            }
            if(e instanceof RuntimeException) { // Unexpected!
                throw (RuntimeException) e;
            }
            if(e instanceof Error) {  // Unexpected!
                throw (Error) e;
            }
            // Unexpected!
            // Throw as DatabaseSearchException:
            throw new DatabaseSearchException(e);
        } finally {
            // The progressive result handler is stopped on every exit, so its listeners learn that
            // the search ended.
            progressiveResultHandler.stop();
        }
    }

    /**
     * The order matters: options are read first, because readQuery and the timing state depend on
     * them. Timing and limit flags are reset before the query is read.
     */
    private void search() throws MolFormatException, IOException,
            DatabaseSearchException, PropertyNotSetException,
            PersistenceException, SearchException {
        // Read search options.
        initSearchOptions();

        stopRequested = false;
        startTime = System.currentTimeMillis();
        screenMonitor.reset();
        firstHitTime = 0;
        maxResultCountReached = false;
        maxTimeReached = false;
        // The query is parsed only when it is not initialized. Setters and option changes clear
        // that flag.
        if (!queryInitialized) {
            readQuery();
        }
        log.debug("After readQuery(): " + getElapsedSearchTime());
        initAndSearch();
    }

    long getElapsedSearchTime() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * init() must come before checkLicense, because checkLicense reads everyTargetIsHit, which
     * initNoScreenReturnAll computes.
     */
    private void initAndSearch() throws MolFormatException, IOException,
            DatabaseSearchException, PropertyNotSetException,
            PersistenceException, SearchException {

        // Examines the state of DB
        // Select stereo model (ABSOLUTE/RELATIVE/ANY),
        // Initialize chemTermSubstitution
        init();

        checkLicense();
        searchLicensed();
    }

    /**
     * The steps of a search that follow {@link #checkLicense()}.
     */
    void searchLicensed() throws MolFormatException, IOException,
            DatabaseSearchException, PropertyNotSetException,
            PersistenceException, SearchException {
        // The info header is written only when standard-error info, FINE logging or debug logging
        // is on. Descriptor similarity searches are labelled with an "MD " prefix.
        final int searchType = searchOptions.getSearchType();
        if (infoToStdError || infoLogger.isLoggable(Level.FINE)
            || log.isDebugEnabled()) {

            infoToErrBuf.append("\n").append(new Date()).append("\n");
            String searchTypeName = searchOptions.getSearchType() ==
                    3 &&
                    searchOptions.getDescriptorName() != null ? "MD " : "";
            // SEARCH_TYPE_NAMES is indexed directly by the search type, so the type must be a
            // valid index into that array.
            searchTypeName += SEARCH_TYPE_NAMES[searchType];
            infoToErrBuf.append("Search mode: ").append(searchTypeName).append("\n");
            infoToErrBuf.append("Structure table: ").append(targetCollection.getName()).append("\n");
            if (queryCxsmarts != null && queryCxsmarts.length() > 0) {
                infoToErrBuf.append("Query: ").append(queryCxsmarts).append("\n");
            }

        }

        // A fresh screened handler and fresh result lists are made for every search, so counts and
        // hits never carry over between runs.
        screenedHandler = new ScreenedHandler();

        setError(null);
        hits = 0;
        finalResultVector = new ArrayList<SContext>();
        sssNonHitContexts = new ArrayList<SContext>();
        screenNonHitContexts = new ConcurrentLinkedQueue<SContext>();

        resultVector = new ArrayList<SContext>();

        /*
         * Duplicate search with an empty query has no hits.
         */
        if (emptyQuery && searchOptions.getSearchType() == 5) {
            // A duplicate search with an empty query returns at once with no hits. The time is
            // recorded and startTime reset, so getSearchTime reports this short run.
            searchTime = getElapsedSearchTime();
            startTime = 0;
            screenMonitor.reset();
            return;
        }

        int maxResultCount = searchOptions.getMaxResultCount();

        dissimilarityValues = null;

        // The progress message says IDs are collected for an empty query and fingerprints
        // otherwise.
        if (emptyQuery) {
            setProgressMessage("Collecting id numbers");
        } else {
            setProgressMessage("Collecting fingerprints");
        }

        // Searches that start ABAS threads take this again when they start them.
        screenAndAbasStartTime = System.currentTimeMillis();
        try {
            // Descriptor similarity scans the descriptor data directly with screenMD and skips
            // candidate screening and the ABAS threads.
            if (searchOptions.getSearchType() == 3
                && searchOptions.getDescriptorName() != null) {
                initQuery();
                screenMD();

            } else {

                if (searchOptions.isReturnsNonHits()
                    && searchType != 3) {
                }

                // The intersection screen and the non-hit list are per search. Enumerated search
                // rebuilds them in doIntersectionScreening.
                intersectionScreenedVector = null;
                nonHits = null;

                if (!isEnumeratedSearch) {

                    searchCore();
                    // For a plain search the final results are the same list as resultVector, not
                    // a copy.
                    finalResultVector = resultVector;

                } else {

                    enumeratedSearch();
                }
            }

            timer.checkTimeout();

            timer.checkTimeout();
            // peforms the cutting of hit list if maximum hit number was specified
            // this happens when descriptor similarity search is performed,
            // otherwise the maximum number of hists is checked during the search.
            if (maxResultCount != 0 && finalResultVector.size() >= maxResultCount) {
                // For similarity searches, addHit never caps hits, so the limit is applied here.
                // For example, 25 hits with maxResultCount 10 mark the limit as reached.
                maxResultCountReached = true;
            }
            if (maxResultCountReached) {
                if (searchType == 3) {
                    // Similarity hits are sorted with the similarity comparator before the cut, so
                    // the cut keeps the first 10 in that order rather than the first 10 found.
                    sortSimilarityResults(finalResultVector);
                }
                // shrink the final results
                if (finalResultVector.size() > maxResultCount) {
                    // Clearing the tail sublist shortens the list in place. Since resultVector may
                    // be the same list, it is shortened too.
                    finalResultVector.subList(maxResultCount, finalResultVector.size()).clear();
                }
                assert finalResultVector.size() <= maxResultCount;
            }
            // The dissimilarity values are built after the sort and cut, so they line up with the
            // final results one to one.
            if (searchType == 3) {
                dissimilarityValues = new FloatVector(finalResultVector.size());
                for (SContext ctx : finalResultVector) {
                    dissimilarityValues.add(ctx.getDissimiliraty());
                }
            }
        } finally {
            // Runs even when the search fails: the duration is recorded and startTime reset. For
            // similarity, the whole search time counts as screening time.
            long currentTime = System.currentTimeMillis();
            searchTime = currentTime - startTime;
            startTime = 0;
            if (searchType == 3) {
                screenMonitor.setTotalTime(searchTime);
            }

            setProgressMessage("Searching finished");
        }
    }

    /**
     * Sorts in place with DefaultSContext.SimilarityComparator. Callers pass finalResultVector.
     */
    public static void sortSimilarityResults(List<SContext> li) {
        Collections.sort(li, new DefaultSContext.SimilarityComparator());
    }

    /**
     * One search pass for the current queryMol: it initializes the query, collects candidate
     * contexts, and then either accepts them all or matches them. resultVector is started fresh
     * for the pass.
     */
    private void searchCore() throws PersistenceException, IOException,
            DatabaseSearchException {
        log.debug("Start of searchCore(): " + getElapsedSearchTime());

        initQuery();
        log.debug("After initQuery(): " + getElapsedSearchTime());
        getCandidates(inputContext);
        log.debug("After getScreened(): " + getElapsedSearchTime());
        resultVector = new ArrayList<SContext>();
        int searchType = searchOptions.getSearchType();

        // When no structure test is left (return-all, or similarity already decided by the
        // similarity threads), and neither a Chemical Terms filter nor a formula search applies,
        // every candidate becomes a hit without loading any molecule.
        if ((noScreenReturnAll || isSimilarityCheckingFromCache)
            && searchOptions.getChemTermsFilter() == null
            && !formulaSearchEnabled) {

            // simply copy all indices
            setScreened(screenContexts);
            for (SContext ctx : screenContexts) {
                addHit(ctx, true);
            }

        } else {

            if (searchType == 3) {
                setProgressMessage("Similarity search");
            } else {
                setProgressMessage("Comprehensive search");
            }

            // Collects IDs that the prepared-structure path could not use. Any left afterwards are
            // searched again through the original-structure path.
            IntVector noSmiles = new IntVector(1000);
            // Duplicate searches run on the calling thread. Generic tautomer duplicates pass null
            // for noSmiles and so take the original-structure path.
            if (searchType == 5) {
                searchInDB(null, isGenericTautomerSearch ? null : noSmiles);
            } else {
                log.debug("Before searchInCache(): " + getElapsedSearchTime());
                // All other search types run in parallel: startABASThreads launches the screen
                // thread and the workers, and waitThreads joins them.
                searchInCache(noSmiles);
                log.debug("After searchInCache(): " + getElapsedSearchTime());
            }
            assert noSmiles.size() == 0;
            // When IDs remain, similarity-from-cache is turned off and searchInDB runs again with
            // null as noSmiles, so it takes the original-structure path over screenContexts.
            if (noSmiles.size() > 0) {
                isSimilarityCheckingFromCache = false;
                searchInDB(noSmiles, null);
            }

        }
    }

    /**
     * Records the candidates of a search that runs no ScreenThread as its screened targets.
     */
    private void setScreened(List<SContext> contexts) {
        // Marks the screened handler valid and records every candidate's ID as screened. This is
        // needed for paths where no ScreenThread reports screened IDs.
        IntVector ids = new IntVector(contexts.size());
        for (SContext ctx : contexts) {
            ids.add(ctx.getCDID());
        }
        screenedHandler.setValid(true);
        screenedHandler.addUniqueScreened(ids);
    }

    private void searchInDB(IntVector screened, IntVector noSmiles)
            throws MolFormatException, IOException, DatabaseSearchException,
            PersistenceException {
        setScreened(screenContexts);
        // Only slot 0 is prepared, because both sequential paths match with threadData[0].
        for (int i = 0; i < 1; i++) {
            threadData[i] = new ThreadData();
            threadData[i].setParam(threadDataParam);
        }

        // A null noSmiles selects loading original structures. Otherwise the prepared path is
        // used, which can match duplicates by SMILES alone.
        if (noSmiles == null) {
            searchInDbUsingOriginalStructure(screened);
        } else {
            searchInDbUsingPreparedStructure(screened, noSmiles);
        }
    }

    private void searchInDbUsingOriginalStructure(IntVector screened)
            throws UnsupportedEncodingException, DatabaseSearchException {
        // Matches every candidate one by one on the calling thread. It loads each original
        // structure and lets isMatching standardize it, enumerating it first when the table holds
        // query structures.
        currentId = -1;
        int count = 0;
        boolean found;

        int screenedCountLocal = screenContexts.size();
        // The loop ends at the result limit, the time limit, a stop request, or the last
        // candidate.
        for (int i = 0; !maxResultCountReached && !maxTimeReached && !stopRequested
                        && i < screenedCountLocal; i++) {
            SContext ctx = screenContexts.get(i);

            int cdId = ctx.getCDID();
            currentId = cdId;

            // timer.checkTimeout runs on every 100th candidate, starting with the first (count 0).
            if (count++ % 100 == 0) {
                timer.checkTimeout();
            }
            found = true; // if no further conditional check, it still true
            Molecule dbMol = null;
            try {
                dbMol = targetCollection.getMolecule(ctx.getTargetIndexEntry(), markushHandlerCache);
                // Targets in a query-structure table are enumerated, and one matching enumerate
                // makes the target a hit.
                boolean enumerate = (getMetaData().getCollectionType() ==
                    StructureCollectionType.QUERY_STRUCTURES);
                found &= isMatching(dbMol, 0, false, cdId, null, enumerate);
            } catch (Exception e) {
                // A comparison error is reported with the query exported as MRV. If halt-on-error
                // applies, or the error is an unsupported query or a license error, it is rethrown
                // and wrapped with the cd_id; otherwise the target counts as a non-hit.
                try {
                    handleQueryTargetComparisonError(queryMol != null ? exportToMrv(queryMol)
                                : "", e, cdId, count);
                    found = false;
                } catch (Exception ex) {
                    throw new DatabaseSearchException("An error occured for structure with cd_id: "
                                                      + cdId, ex);
                }
            }
            // Non-hits go through addHit too, which puts them in sssNonHitContexts.
            addHit(ctx, found);
            checkMaxTime();
            if (maxResultCountReached || maxTimeReached) {
                break;
            }
        }
    }

    private void searchInDbUsingPreparedStructure(IntVector screened, IntVector noSmiles)
            throws UnsupportedEncodingException, DatabaseSearchException {
        Molecule dbMol = new RgMolecule();
        currentId = -1;
        int count = 0;
        boolean found;

        int screenedCountLocal = screenContexts.size();
        for (int i = 0; !maxResultCountReached && !maxTimeReached && !stopRequested
                        && i < screenedCountLocal; i++) {
            SContext ctx = screenContexts.get(i);

            int cdId = ctx.getCDID();
            currentId = cdId;

            if (count++ % 100 == 0) {
                timer.checkTimeout();
            }
            found = true;
            try {
                // For duplicate searches, a candidate whose stored SMILES equals the query's is a
                // hit without loading the molecule.
                if (searchOptions.getSearchType() == 5

                        && IndexComparator.smilesEquals(ctx)) {

                    found &= true;
                } else {
                    dbMol = targetCollection.getMolecule(ctx.getTargetIndexEntry(), markushHandlerCache);
                    // A duplicate search compares against the original Markush structure, not
                    // against the supergraph the collection returns.
                    if(searchOptions.getSearchType() == 5 && dbMol instanceof Supergraph) {
                        dbMol = ((Supergraph) dbMol).getOrigMarkush();
                    }
                    // Targets loaded here count as already standardized, so isMatching does not
                    // standardize them again.
                    found &= isMatching(dbMol, threadData[0], true, cdId, null);
                }
            } catch (Exception e) {
                try {
                    handleQueryTargetComparisonError(queryMol != null ? exportToMrv(queryMol) : "",
                                                     e,
                                                     cdId,
                                                     count);
                    found = false;
                } catch (Exception ex) {
                    throw new DatabaseSearchException("An error occured for structure with cd_id: "
                                                      + cdId,
                                                      ex);
                }
            }
            addHit(ctx, found);
            checkMaxTime();
            if (maxResultCountReached || maxTimeReached) {
                break;
            }
        }
    }

    /**
     * Sets the progress message.
     * 
     */
    @Override
    public void setProgressMessage(String message) {
        // Every progress message is also logged at debug level.
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
        this.message = message;
    }

    /**
     * The enumeration mask depends on the exact atom and bond matching options, tautomer
     * enumeration, vague bond level and query optimisation.
     */
    private void initEnumeratedSearch() {
        final boolean exactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();
        final boolean exactBondMatching = searchOptions.isExactBondMatching();
        this.enumeratedFeatures = SearchUtil.getEnumerationOption(exactQueryAtomMatching,
                                                                  exactBondMatching,
                                                                  areTautomersEnumerated(),
                                                                  searchOptions.getVagueBondLevel(),
                                                                  searchOptions.isOptimizeQueries());
        if (searchOptions.getSearchType() != 2) {
            // The 0x4000 bit stays only for SUBSTRUCTURE searches (type 2).
            this.enumeratedFeatures &= ~0x4000;
        }

        // The aromatization method is stored on the query before canBeEnumeratedSearch tests
        // whether the query can be enumerated.
        cacheAromatizationMethod(queryMol);
        this.isEnumeratedSearch = canBeEnumeratedSearch();
    }

    /**
     * Tautomer modes 1 and 3 enumerate tautomers here, except in generic tautomer search, which
     * uses hashes instead.
     */
    protected boolean areTautomersEnumerated() {
        return (searchOptions.getTautomerSearch() == 1
                || searchOptions.getTautomerSearch() == 3)
               && !isGenericTautomerSearch;
    }

    private void cacheAromatizationMethod(Molecule mol) {
        // The property is set only when absent. The value is 2 unless the molecule has no Markush
        // features, tautomer mode is neither 1 nor 3, and the standardizer's method is not NONE;
        // then that method's code is used.
        if (mol != null && mol.getPropertyObject("AROMATIZATION_METHOD") == null) {
            int aromMeth = 2;
            if (searchOptions != null && !Supergraph.containsMarkushFeatures(mol)
                && searchOptions.getTautomerSearch() != 1
                && searchOptions.getTautomerSearch() != 3) {

                AromatizationMethod method = jcsStandardizer.getAromatizationMethod();
                if (method != AromatizationMethod.NONE) {
                    aromMeth = method.getCode();
                }
            }
            mol.setPropertyObject("AROMATIZATION_METHOD", aromMeth);
        }
    }

    /**
     * Enumeration is ruled out for empty queries, similarity and superstructure searches, generic
     * tautomer search, and exact atom or bond matching. Otherwise SearchEnumerator decides from
     * the query.
     */
    private boolean canBeEnumeratedSearch() {
        if (emptyQuery) {
            return false;
        }

        if (searchOptions.getSearchType() == 3
            || searchOptions.getSearchType() == 6) {

            return false;
        }

        if (!isGenericTautomerSearch
            && !searchOptions.isExactQueryAtomMatching()
            && !searchOptions.isExactBondMatching()) {

            // An optimised query is enumerable if it qualifies under mask 56. In any case it is
            // enumerable under the computed feature mask.
            return (searchOptions.isOptimizeQueries()
                    && SearchEnumerator.isEnumerable(queryMol,
                                                     56))
                   || SearchEnumerator.isEnumerable(queryMol,
                                                    enumeratedFeatures);
        } else {
            return false;
        }
    }

    private void initNoScreenReturnAll() throws PersistenceException {
        final int searchType = searchOptions.getSearchType();
        // For example, an empty query with search type 2 returns all targets, while type 4 or 5
        // still screens. Type 6 returns all only on query-structure tables.
        noScreenReturnAll = emptyQuery && searchType != 4
                            && searchType != 5;
        noScreenReturnAll &= searchType != 6
                             || getCollectionType() == StructureCollectionType.QUERY_STRUCTURES;
        // Return-all with no Chemical Terms filter means no structure is inspected, and
        // checkLicense skips counting the search.
        this.everyTargetIsHit = noScreenReturnAll
                                && searchOptions.getChemTermsFilter() == null;
    }

    /**
     * Returns the R-group decomposition of the given hits.
     * 
     * Molecules are processed in the order of the hit IDs in the given
     * <code>hits</code> array.
     * This enables correlation between the rgdresults and the hit IDs.
     * 
     * @see RgDecompResults
     * @param hits the array of hit IDs
     * @throws PersistenceException 
     * @throws MolFormatException 
     * 
     */
    @Override
    public RgDecompResults getHitsAsRgDecomp(int[] hits, int attachmentType)
            throws SearchException, MolFormatException, PersistenceException {
        // Decomposes against originalQuery, the query as parsed before standardization. The
        // results follow the order of the hits array.
        Molecule[] targets = fetchHitsAsMolecules(hits, null, null, null, false);

        RgDecompResults rgdr =
                new RgDecompResults(originalQuery, targets, searchOptions, attachmentType, hits);
        rgdr.run();
        return rgdr;
    }

    /**
     * Returns the detailed aligned hit molecules referred by the given hit IDs
     * Index (relative position) in the array is not used for referencing hit
     * IDs.
     * IDs are returned in the order of the hit IDs.
     * This enables correlation between the rgdresults and the hit IDs.
     * 
     */
    @Override
    public Molecule[] getHitsAsMolecules(int[] idList,
            HitColoringAndAlignmentOptions options,
            List<String> dataFieldNames, List<Object[]> dataFieldValues)
            throws IOException, SearchException, SupergraphException,
            PropertyNotSetException, DatabaseSearchException,
            PersistenceException {
        List<Molecule> molecules = new ArrayList<Molecule>();
        List<byte[]> sources = new ArrayList<byte[]>();

        HitDisplayTool colorUtil = getHitsAsHitDisplayTool(idList, options,
                                                           dataFieldNames,
                                                           dataFieldValues,
                                                           molecules, sources);

        // The result has one entry per fetched molecule, in idList order. It is null where the
        // source was missing or the display tool found no hit.
        List<Molecule> hitsTmp = new ArrayList<Molecule>();
        final int n = molecules.size();
        for (int x = 0; x < n; x++) {
            if (molecules.get(x) == null) {
                hitsTmp.add(null);
            } else {
                colorUtil.setMoleculeMarkushSourceTarget(molecules.get(x), sources.get(x));
                // Takes the first hit of the display tool for this target, or null when none is
                // returned.
                Molecule[] currentHits = colorUtil.getHits(-1);
                hitsTmp.add(currentHits.length == 0 ? null : currentHits[0]);
            }
        }

        return hitsTmp.toArray(new Molecule[0]);
    }

    /**
     * Gives you a HitDisplayTool object to display the hits and fills the
     * given lists with the hit molecules and their Markush sources.
     * 
     */
    @Override
    public HitDisplayTool getHitsAsHitDisplayTool(int[] idList,
                                                  HitColoringAndAlignmentOptions options,
                                                  List<String> dataFieldNames,
                                                  List<Object[]> dataFieldValues,
                                                  List<? super Molecule> molecules,
                                                  List<byte[]> sources)
            throws IOException, SearchException, SupergraphException,
            PropertyNotSetException, DatabaseSearchException,
            PersistenceException {

        final int searchType = searchOptions.getSearchType();
        final boolean descriptorSimilarity = searchType == 3 &&
                                 searchOptions.getDescriptorName() != null;

        // Descriptor hits cannot be coloured or aligned against the query, so both are turned off
        // in the caller's options. The molecules are returned through a dummy display tool.
        if (descriptorSimilarity) {
            if (options != null) {
                options.setColoringEnabled(false);
                options.setAlignmentMode(0);
            }

            return getDummyHitDisplayToolForTargets(getDescriptorHits(idList,
                                                                      options,
                                                                      dataFieldNames,
                                                                      dataFieldValues),
                                                    molecules,
                                                    sources);
        }

        // Without options, when non-hits are returned, or for an empty query there is nothing to
        // colour. Plain molecules go through a dummy display tool.
        if (options == null || searchOptions.isReturnsNonHits() || emptyQuery) {

            return  getDummyHitDisplayToolForTargets(fetchHitsAsMolecules(idList, 
                                                                           dataFieldNames, 
                                                                           dataFieldValues, 
                                                                           null, 
                                                                           false),
                                                      molecules,
                                                      sources);
        } else {
            final int idListLength = idList.length;

            final boolean [] isMarkush = new boolean [idListLength];
            // fetchSources fills isMarkush for each ID. The last argument requests supergraph
            // data.
            byte [][] sourcesArray = targetCollection.fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, true);
            MolSearchOptions msOptions = new MolSearchOptions(2);
            searchOptions.clonecopy(msOptions);
            
            // The display tool's MolSearch options follow the search options, with Markush enabled
            // for Markush tables.
            if (markushTable) {
                msOptions.setMarkushEnabled(true);
            }
            final HitDisplayTool colorUtil = new HitDisplayTool(options, 
                                                          msOptions,
                                                          originalQuery,
                                                          jcsStandardizer.getQueryStandardizer());

            for (int x = 0; x < idListLength; x++) {
                if (sourcesArray[x] == null) {
                    molecules.add(null);
                    sources.add(null);
                } else {
                    Molecule dbMol = getMolecule(sourcesArray[x], isMarkush[x]);
                    // For similarity searches, the target's dissimilarity is attached as a
                    // property taken from resultVector.
                    addSimilarityValuesAsProperties(dbMol, idList[x]);
                    molecules.add(dbMol);
                    // The raw source is kept only for Markush hits. getHitsAsMolecules passes it
                    // back to the display tool with the molecule.
                    sources.add(isMarkush[x] ? sourcesArray[x] : null);
                }
            }
            return colorUtil;
        }
    }   // getHitsAsHitDisplayTool()

    /**
     * Adds every molecule, null ones included, with a null source. The returned tool has colouring
     * and alignment off and no query or standardizer.
     */
    private HitDisplayTool getDummyHitDisplayToolForTargets(Molecule [] hits, List<? super Molecule> molecules, List<byte[]> sources) {
        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.setColoringEnabled(false);
        options.setAlignmentMode(0);

        HitDisplayTool result = new HitDisplayTool(options, new MolSearchOptions(2),
                                    null, (beldetia.standardizer.Standardizer)null);
        for (int i = 0; i < hits.length; i++) {
            molecules.add(hits[i]);
            sources.add(null);
        }
        return result;
    }

    /**
     * Searches resultVector linearly and uses the first context with this cd_id. Only similarity
     * searches get the property.
     */
    private void addSimilarityValuesAsProperties(Molecule dbMol, int id) {
        if (searchOptions.getSearchType() == 3) {
            for (int i = 0; i < resultVector.size(); i++) {
                SContext ctx = resultVector.get(i);
                if (ctx.getCDID() == id) {
                    float dissim = ctx.getDissimiliraty();
                    dbMol.setProperty("dissimilarity", Float.toString(dissim));
                    return;
                }
            }
        }
    }

    private Molecule[] getDescriptorHits(int[] hitIndexes,
            HitColoringAndAlignmentOptions options, List<String> dataFieldNames,
            List<Object[]> dataFieldValues) throws MolFormatException,
            PersistenceException {

        Molecule[] molecules = fetchHitsAsMolecules(hitIndexes,
                                                    dataFieldNames,
                                                    dataFieldValues,
                                                    null,
                                                    false);

        // Colouring for descriptor hits sets atom-set colours from the descriptor and assigns each
        // atom the set index the descriptor reports for it.
        if (options != null && options.isColoringEnabled()) {
            MolecularDescriptor descriptor = createMD();
            MolecularDescriptor queryDesc = createMD();
            if (searchOptions.getDescriptorConfig() != null) {
                queryDesc.setScreeningConfiguration(searchOptions.getDescriptorConfig());
            }
            Color[] atomSetColors = descriptor.getAtomSetColors();
            for (int i = 0; i < molecules.length; i++) {
                Molecule mol = molecules[i];
                MDocument doc = new MDocument(mol);
                if (atomSetColors != null) {
                    // Reads exactly indices 0 to 63 of atomSetColors and skips null colours.
                    for (int x = 0; x < 64; x++) {
                        Color color = atomSetColors[x];
                        if (color != null) {
                            doc.setAtomSetRGB(x, color.getRGB());
                        }
                    }
                }

                // setIndexes is read in atom order, entry x giving the set of atom x.
                int[] setIndexes = descriptor.getAtomSetIndexes(mol);
                if (setIndexes != null) {
                    for (int x = 0; x < setIndexes.length; x++) {
                        mol.getAtom(x).setSetSeq(setIndexes[x]);
                    }
                }
            }
            return molecules;

        } else {
            return molecules;
        }
    }

    /**
     * Missing sources stay as null molecules in the array. Markush sources are decoded as Markush
     * only when isMarkush is given.
     */
    private Molecule[] fetchHitsAsMolecules(int[] idList, List<String> dataFieldNames, List<Object[]> dataFieldValues, boolean[] isMarkush, boolean getSupergraph) throws MolFormatException, PersistenceException {
        byte[][] sources =  targetCollection.fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, getSupergraph);
        int count = sources.length;
        Molecule [] mols = new Molecule [count];
        for ( int x = 0; x < count; x++ ) {
            byte [] source = sources[x];
            if ( source != null ) {
                mols[x] = getMolecule(source, (isMarkush != null)? isMarkush[x] : false);
            } 
        }

        return mols;

    }
    /**
     * Sets the registration code.
     * 
     * @deprecated
     */
    @Override
    @Deprecated
    public void setRegCode(long code) {
        regCode = code;
    }

    private void readQuery() throws MolFormatException, PersistenceException {
        // queryMode 0 lets the options and the table type decide SMARTS parsing, and 1 and 2 force
        // it off or on.
        if (queryMode == 0) {
            boolean queryTable = getMetaData().getCollectionType().isQuery();
            queryModeBoolean = SearchUtil.isSmartsQuery(searchOptions, queryTable);
        } else if (queryMode == 1) {
            queryModeBoolean = false;
        } else if (queryMode == 2) {
            queryModeBoolean = true;
        }

        // The caller's molecule is cloned, so standardization and property changes never reach it.
        if (inputQueryMol != null) {
            queryMol = (Molecule) inputQueryMol.clone();
        } else if (inputQueryString != null) {
            MolHandler mh = new MolHandler();
            mh.setQueryMode(queryModeBoolean);
            mh.setMolecule(inputQueryString);
            queryMol = mh.getMolecule();
        } else {
            // With no query given, an empty molecule is searched, which makes emptyQuery true.
            queryMol = new Molecule();
        }

        emptyQuery = queryMol.getAtomCount() == 0;

        // The clone is taken before initQuery standardizes queryMol. R-group decomposition and hit
        // display use this unstandardized form.
        originalQuery = (Molecule) queryMol.clone();

        // set up query cxsmarts string (for logging)
        if (infoToStdError || infoLogger.isLoggable(Level.FINE)) {
            // CXSMARTS is used only for display. An export failure leaves a placeholder text
            // instead of stopping the search.
            try {
                if (!emptyQuery) {
                    queryCxsmarts = MolExporter.exportToFormat(queryMol, "cxsmarts");
                } else {
                    queryCxsmarts = "<Empty query>";
                }
            } catch (Exception e) {
                queryCxsmarts = "<Cannot display query in CXSMARTS format>";
            }
        } else {
            queryCxsmarts = null;
        }

    }

    private void initQuery() throws DatabaseSearchException, PersistenceException {
        // Each pass calls this, but the work is done only when the query is not initialized.
        // enumeratedSearch clears the flag before each enumerate.
        if (queryInitialized) {
            return;
        }

        inputContext = new InputContext();

        // The query's own index entry, with ID -1, carries its hash and SMILES to hash screening
        // through the input context.
        MolIndexEntry qIE = new MolIndexEntry(-1);

        queryMol.setPropertyObject("AROMATIZATION_METHOD", null);
        // An empty query is never treated as Markush.
        isMarkushQuery = emptyQuery ? false : Supergraph.isMarkushMolecule(queryMol);
        int searchType = searchOptions.getSearchType();
        // FULL searches (type 4) on non-Markush tables screen by hash when the query has only
        // ordinary atoms and bonds (see hashCodeApplicable).
        hashCodeScreeningForFull = getCollectionType() !=
            StructureCollectionType.MARKUSH_LIBRARIES && searchType == 4
                                       && hashCodeApplicable(queryMol);
        if (!emptyQuery) {
            // A Markush table with an undefined R-atom in the query is refused when undefined
            // R-atom matching groups are requested.
            if (searchOptions.isUndefinedRAtomMatchingGroup()
                && getCollectionType() == StructureCollectionType.MARKUSH_LIBRARIES
                && SearchUtil.hasUndefinedRAtom(queryMol)) {

                throw new IllegalArgumentException("Undefined R-atom matching group is not supported for Markush tables. "
                                                   + "Please choose any atom option for undefined R-atom matching.");
            }
            // Standardization is skipped when it is disabled, for enumerated searches (each
            // enumerate is standardized in enumeratedSearch) and for descriptor searches.
            if (!standardizationDisabled && !isEnumeratedSearch && searchOptions.getDescriptorName() == null) {
                jcsStandardizer.standardizeQuery(queryMol);
            }
        }

        // threadDataParams are set in the threaded calling
        if (searchType != 1 && !noScreenReturnAll) {
            // The thread copy of the query is skipped for search type 1 and for return-all
            // searches. setParam then leaves the MolSearch without a query.
            threadDataParam.queryMol = queryMol.cloneMolecule();
        }

        // Generic tautomer searches screen by hash, so no fingerprint is computed for them.
        if (!isGenericTautomerSearch) {
            getFingerprint(queryMol);
        }

        // calculate hash code (can be used for determine both
        // hash screening and duplication search).
        if (searchType == 5 || hashCodeScreeningForFull) {
            // Generic tautomer searches hash the query's generic tautomer. Other searches hash the
            // query itself, or use a pre-calculated hash once.
            int hash;
            if (isGenericTautomerSearch) {
                Molecule hashMolecule = calcGenericTautomer(queryMol);
                hash = MoleculePersister.getHashCode(hashMolecule, getMetaData().getCollectionType());
            } else {
                hash = getHashCode(queryMol);
            }
            qIE.setHash(hash);

            if (searchType == 5) {
                // Duplicate searches also store query SMILES and flags for the SMILES shortcut. A
                // pre-calculated SMILES wins, and Markush queries get none otherwise.
                if (this.preCalculatedSmilesSet) {
                    // pre-calculated smiles
                    qIE.setSmiles(this.preCalculatedSmiles);
                } else if (!isMarkushQuery) {
                    MoleculePersister mp = new MoleculePersister(queryMol);
                    if (mp.getStringRepresentation() != null ) {
                        qIE.setSmiles(mp.getStringRepresentation().getBytes());
                        qIE.setFlags(mp.getFlags());
                    }
                }
            }
        }

        // Query set as input context is used to carry the query
        // structure (for current enumerated query structures)
        // to the fingerprint and hash screening.
        inputContext.setQueryIndexEntry(qIE);
        // The index entry is attached to the input context only after the hash and SMILES are on
        // it.
        queryInitialized = true;
    }

    private Molecule calcGenericTautomer(Molecule mol) throws DatabaseSearchException {
        Molecule ret = null;
        try {
            ret = TautomerUtil.createGenericTautomer(mol);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            throw new DatabaseSearchException(e);
        }
        return ret;
    }

    // Creates the ABAS thread and thread data arrays, if needed.
    private void initThreads() {
        // The arrays are allocated only when missing. Marking the options dirty makes
        // initSearchers rebuild the MolSearch options for the new threads.
        if (thread == null) {
            thread = new ABASThread[threadCount];
            threadData = new ThreadData[threadCount];
            searchOptions.setDirty(true);
        }
    }

    // Creates the search options of the MolSearch objects, if the search
    // options have changed.
    private void initSearchers() throws PersistenceException {
        // The MolSearch options are rebuilt only when searchOptions is dirty; each rebuild starts
        // from a copy of searchOptions.
        if (searchOptions.isDirty()) {
            // initialize molSearchOptions
            MolSearchOptions mso = new MolSearchOptions(2);
            searchOptions.clonecopy(mso);

            // MolSearch always runs with vague bond level 1.
            mso.setVagueBondLevel(1);
            // Tautomers enumerated here are not searched again inside MolSearch. Mode 2 turns into
            // mode 1 only for duplicate searches on tables with tautomer duplicate filtering, and
            // into 0 otherwise.
            if (areTautomersEnumerated()) {
                // tautomers are enumerated by JChem Search;
                // tautomer search is disabled in MolSearch
                mso.setTautomerSearch(0);

            } else if (mso.getTautomerSearch() == 2) {
                boolean isTDF = getMetaData().isTautomerDuplicateFilteringEnabled()
                                && mso.getSearchType() == 5;
                mso.setTautomerSearch(isTDF ? 1
                                           : 0);
            }

            // Hits include R-nodes, absolute stereo follows absStereoMode for both query and
            // target, and Markush support follows the table type.
            mso.setHitIncludesRNodes(true); // put all RNodes in hit
            mso.setQueryAbsoluteStereo(absStereoMode);
            mso.setTargetAbsoluteStereo(absStereoMode);
            mso.setMarkushEnabled(markushTable);

            threadDataParam.searchOptions = mso;
            searchOptions.setDirty(false);
        }
    }

    private void init() throws DatabaseSearchException, MolFormatException,
            IOException, PropertyNotSetException, PersistenceException,
            SearchException {
        // The order of these steps matters: the collection must be read before the search type is
        // known to be valid, enumeration must be decided before initSearchers, and the Chemical
        // Terms substitution must exist before the filter is set up.
        initThreads();
        initCollection();
        initTautomerDuplicateFiltering();
        initNoScreenReturnAll();
        initEnumeratedSearch();
        // call after initEnumeratedSearch (it depends on result in this
        // method)
        initSearchers();
        // check MolSearch options here
        checkAllowedOptions();
        // call after readQuery
        initFormulaSearch();

        initChemTermSubstitution();

        selectStereoModel();

        initImplHMatching();

        initChemTermFilter();
    }

    // Reinitializes standardizer
    private void initCollection() throws PersistenceException, DatabaseSearchException {

        // Collection setup runs once per collection. setTargetCollection clears the flag.
        if (targetCollectionInitialized) {
            return;
        }

        // The standardizers must exist before createCombinedFingerprint uses the query
        // standardizer. That step sets reactionTable and the bit counts that initReactionTable
        // reads.
        setMarkushtable();

        initStandardizers();

        createCombinedFingerprint();

        initReactionTable();

        inferAbsoluteStereo();

        logCollectionInitialization();

        targetCollectionInitialized = true;
    }

    private void logCollectionInitialization() throws PersistenceException {
        if (log.isDebugEnabled()) {
            log.debug("structureTable=" + targetCollection.getName() + ", tableType="
                      + getMetaData().getCollectionType()
                      + ", noScreenReturnAll=" + noScreenReturnAll
                      + ", tautomerDuplicateSearchTable="
                      + getMetaData().isTautomerDuplicateFilteringEnabled()
                      + ", markushTable=" + markushTable);

            log.debug("cfpCount=" + cfpCount + ", structuralFPCount="
                      + structuralFPCount + ", fpCount=" + fpCount + ", numberOfOnes="
                      + numberOfOnes + ", numberOfEdges=" + numberOfEdges
                      + ", reactionTable=" + reactionTable + ", keys="
                      + getMetaData().getStructuralKeys()
                      + ", absStereoMode=" + absStereoMode);
        }
    }

    /**
     * Absolute stereo option 2 forces it on and 1 forces it off; any other value takes the table's
     * setting. The options are then marked dirty so that MolSearch picks the mode up.
     */
    private void inferAbsoluteStereo() throws PersistenceException {
        this.absStereoMode = false;
        int absoluteStereo = searchOptions.getAbsoluteStereo();
        if (absoluteStereo == 2) {
            this.absStereoMode = true;
        } else if (absoluteStereo == 1) {
            this.absStereoMode = false;
        } else {
            // default: taken from the table
            this.absStereoMode = getMetaData().isAbsoluteStereo();
        }
        searchOptions.setDirty(true);
    }

    private void createCombinedFingerprint() throws DatabaseSearchException, PersistenceException {
        this.numberOfBits = getMetaData().getNumberOfBits();
        this.numberOfOnes = getMetaData().getNumberOfOnes();
        this.numberOfEdges = getMetaData().getNumberOfEdges();

        // For example, a cfpCount of 16 with 2 structural columns gives fpCount 18, which must
        // equal the collection's fingerprint column count.
        this.cfpCount = BinaryDataUtil.translateBitCountToIntCount(numberOfBits);

        this.structuralFPCount = getMetaData().getNumberOfStructuralFPColumns();
        this.fpCount = this.cfpCount + this.structuralFPCount;
        assert this.fpCount == targetCollection.getFPColumnCount();

        this.reactionTable = getMetaData().getCollectionType() == StructureCollectionType.REACTIONS;
        // Reaction tables pass a quarter of cfpCount as the fingerprint int count, for example 8
        // for 32.
        int fpInts = this.reactionTable ? this.cfpCount / 4 : this.cfpCount;
        String keys = getMetaData().getStructuralKeys();

        try {
            this.cofp = new CombinedFingerprint(structuralFPCount,
                                                keys,
                                                jcsStandardizer.getQueryStandardizer(),
                                                fpInts,
                                                numberOfEdges,
                                                numberOfOnes);

        } catch (IOException e) {
            // A failed construction is logged and leaves cofp null instead of stopping
            // initialization.
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            this.cofp = null;
        }
    }

    private void initReactionTable() {
        if (reactionTable) {
            reactionFingerprint = new ReactionFingerprint();
            RFParameters params = new RFParameters();
            params.setBitCount(numberOfOnes);
            params.setBondCount(numberOfEdges);
            params.setLength(this.numberOfBits);
            reactionFingerprint.setParameters(params);
        }
    }

    private void initStandardizers() throws PersistenceException, DatabaseSearchException {
        try {
            // The target standardizer comes from the table's configuration, or the default one.
            // The query and target standardizer is built for this table type and search type.
            final Standardizer standardizer = createStandardizer();
            jcsStandardizer = new QueryTargetStandardizer.Builder()
                    .tableType(getMetaData().getCollectionType())
                    .searchType(searchOptions.getSearchType())
                    .targetStandardizer(standardizer).create();

            // The thread parameters hold their own copy, which each ThreadData copies again.
            threadDataParam.qtStandardizer =
                    new QueryTargetStandardizer(jcsStandardizer);

        } catch (IllegalArgumentException e) {
            // A bad standardizer configuration is reported with the table's configuration text in
            // the message.
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            throw new DatabaseSearchException("Invalid standardizer configuration:\n"
                                                      + getMetaData().getStandardizerConfig(),
                                              e);
        }
    }

    private Standardizer createStandardizer() throws PersistenceException {

        if (getMetaData().getStandardizerConfig() != null) {
            return new Standardizer(getMetaData().getStandardizerConfig());
        } else {
            return new Standardizer(PersistenceConstants.DEFAULT_STANDARDIZER_CONFIG);
        }
    }

    private void setMarkushtable() throws PersistenceException {
        markushTable = getMetaData().getCollectionType() == StructureCollectionType.MARKUSH_LIBRARIES;
    }

    private void initTautomerDuplicateFiltering() throws PersistenceException {
        // This reads queryMol, which readQuery has set, so it must run after the query is read.
        // For example, a duplicate search with tautomer mode 1 is a generic tautomer search, and
        // so is a FULL search with a hash-applicable query.
        final boolean isTautomerSearchOn = searchOptions.getTautomerSearch() == 1
                                           || searchOptions.getTautomerSearch() == 3;
        final boolean isTDF = getMetaData().isTautomerDuplicateFilteringEnabled();
        final boolean isTautomerDefaultAndTDF = searchOptions.getTautomerSearch() == 2
                                                && isTDF
                                                && searchOptions.getSearchType() == 5;
        isGenericTautomerSearch =
                (searchOptions.getSearchType() == 5
                || (searchOptions.getSearchType() == 4
                    && hashCodeApplicable(queryMol)))
        && (isTautomerSearchOn || isTautomerDefaultAndTDF);
    }

    private void selectStereoModel() throws PersistenceException {
        // The stereo model is chosen from the options and the table type, and written into the
        // MolSearch options.
        SearchUtil.selectStereoModel(searchOptions, threadDataParam.searchOptions,
                                     getTableType(),
                                     getTableType() == TABLE_TYPE_MARKUSH_LIBRARIES);
    }

    private void initImplHMatching() throws PersistenceException {
        // Mode 0 becomes 2 for duplicate searches on query-structure tables and 1 otherwise. Mode
        // 3 becomes 2 in that same case and stays 3 otherwise.
        int mode = searchOptions.getImplicitHMatching();
        if (mode == 0) {
            if (this.getTableType() == TABLE_TYPE_QUERY_STRUCTURES
                    && searchOptions.getSearchType() == 5) {
                
                mode = 2;
            } else {
                mode = 1;
            }
        } else if (mode == 3) {
            if (this.getTableType() == TABLE_TYPE_QUERY_STRUCTURES
                    && searchOptions.getSearchType() == 5) {
                
                mode = 2;
            }
        }
        threadDataParam.searchOptions.setImplicitHMatching(mode);
    }

    private void initFormulaSearch() {
        // Formula search is on only when the type is non-zero and the query is a non-empty string.
        if (searchOptions.getFormulaSearchType() == 0
                || searchOptions.getFormulaSearchQuery() == null
                || searchOptions.getFormulaSearchQuery().equals("")) {
            
            formulaSearchEnabled = false;
            threadDataParam.formulaSearchQuery = null;
        } else {
            formulaSearchEnabled = true;
            threadDataParam.formulaSearchQuery = searchOptions.getFormulaSearchQuery();
            threadDataParam.formulaSearchType = searchOptions.getFormulaSearchType();
        }
    }

    private void initChemTermSubstitution() throws PersistenceException {
        // The substitution is kept until a filter change or a new collection clears the flag.
        if (chemTermSubstitutionInitialized) { //Keep previous configuration
            return;
        }

        // A new substitution changes the merged filter, so the filter must be set up again.
        this.chemTermFilterInitialized = false;

        if (chemicalTermsSubstitution != null) {
            chemicalTermsSubstitution.close();
        }
        this.chemicalTermsSubstitution = null;

        String filterExpression = searchOptions.getChemTermsFilter();
        // A substitution is built only for a filter without a configuration. Empty substitutions
        // are dropped.
        if (filterExpression != null
            && searchOptions.getChemTermsFilterConfig() == null) {

            CtSubstitution ctSubstitution =
                    new CtSubstitution(targetCollection, filterExpression);
            if (!ctSubstitution.isEmpty()) {
                chemicalTermsSubstitution = ctSubstitution;
            }
        }

        chemTermSubstitutionInitialized = true;
    }

    private void initChemTermFilter() throws DatabaseSearchException, SearchException {
        // Switching between an empty and a non-empty query moves the filter between evaluators and
        // MolSearch, so it is set up again.
        if (this.prevEmptyQuery != null && this.prevEmptyQuery != emptyQuery) {
            this.chemTermFilterInitialized = false;
        }
        this.prevEmptyQuery = emptyQuery;

        if (this.chemTermFilterInitialized) {
            return;
        }


        // Empty-query and similarity searches return from isMatching before MolSearch runs, so
        // their filter is evaluated by a compiled expression instead.
        if (emptyQuery
            ||  searchOptions.getSearchType() == 3) {

            initChemTermFilterForEvaluators();

        } else {
            setChemTermFilterForMolSearches();
        }
        this.chemTermFilterInitialized = true;
    }

    private void setChemTermFilterForMolSearches() {
        threadDataParam.filterStr = getLocalChemTermFilter();
        if (!StringUtil.isBlank(threadDataParam.filterStr)) {
            threadDataParam.chemTermsFilterConfig =
                    searchOptions.getChemTermsFilterConfig();
            threadDataParam.chemTermFilterUsage = ChemTermFilterUsage.MOLSEARCH;
        } else {
            threadDataParam.chemTermFilterUsage = ChemTermFilterUsage.NONE;
        }
    }

    private void initChemTermFilterForEvaluators() {
        threadDataParam.filterStr = getLocalChemTermFilter();
        if (!StringUtil.isBlank(threadDataParam.filterStr)) {
            threadDataParam.chemTermsFilterConfig =
                    searchOptions.getChemTermsFilterConfig();
            threadDataParam.chemTermFilterUsage = ChemTermFilterUsage.EVALUATOR;
        } else {
            threadDataParam.chemTermFilterUsage = ChemTermFilterUsage.NONE;
        }
    }

    /**
     * Uses the substitution's merged expression only when both a filter and a substitution exist.
     * Otherwise it uses the raw filter, possibly null.
     */
    private String getLocalChemTermFilter() {
        return searchOptions.getChemTermsFilter() != null
               && chemicalTermsSubstitution != null ?
                    chemicalTermsSubstitution.getMergedFilterExpression()
                  : searchOptions.getChemTermsFilter();
    }

    // From queryMol, in sync.
    private final void getFingerprint(Molecule mol) throws PersistenceException {
        // Duplicate searches on Markush tables use no fingerprint. A pre-calculated hash also
        // skips the calculation and leaves the previous fingerprints in place.
        this.queryIsStructuralKey = false;
        if (searchOptions.getSearchType() == 5
                && getTableType() == TABLE_TYPE_MARKUSH_LIBRARIES) {
            return;
        }

        if (this.preCalculatedHashCode == null) {
            // The structural-key check is done only for non-enumerated, non-Markush queries.
            final boolean checkForStructuralKey = !isEnumeratedSearch && !isMarkushQuery;
            // Except for superstructure searches, the query is reduced to its must fragment first,
            // unless it is a duplicate search on a table type that does not require that.
            final boolean mustFragmentForScreen = (searchOptions.getSearchType() != 5 ||
                    MoleculePersister.hasOnlyMustFragmentForScreen(getTableType())) &&
                                      searchOptions.getSearchType() != 6;
            Molecule molToScreen = mustFragmentForScreen ? SearchUtil.getMustFragment(mol) : mol;
            int[][] fingerprints = this.cofp.getCombinedFingerprints(molToScreen,
                                                                     inputQueryString,
                                                                     queryModeBoolean,
                                                                     checkForStructuralKey,
                                                                     true,
                                                                     getTableType() != TABLE_TYPE_MARKUSH_LIBRARIES);

            this.queryIsStructuralKey = this.cofp.queryIsKey();

            // Index 1 is the main fingerprint and index 0 the no-rings fingerprint.
            this.fingerprintInInts = fingerprints[1];
            this.fingerprintNoRings = fingerprints[0];
            // Reaction similarity also needs the query's reaction fingerprint. A failure to
            // generate it is only logged.
            if (this.reactionTable && searchOptions.getSearchType() == 3) {
                try {
                    reactionFingerprint.generate(queryMol);
                } catch (MDGeneratorException e) {
                    if (log.isErrorEnabled()) {
                        log.error(e);
                    }
                }
            }
        }

    }

    // Combines the fingerprints of the Markush enumerates of the given molecule
    final void getEnumeratedFingerprint(Molecule mol) {
        // Enumerates are combined by AND from all ones, except superstructure searches (type 6),
        // which combine by OR from zero. For two enumerates with bits 1100 and 1010, AND gives
        // 1000 and OR gives 1110.
        int[] enumFp = new int[fpCount];

        if (searchOptions.getSearchType() != 6) {
            Arrays.fill(enumFp, -1);
        }

        int[] singleFP;
        // Each Markush enumerate is fingerprinted without a query string or query mode. The result
        // replaces fingerprintInInts.
        MolEnumerator enumerator = SearchEnumerator.createMarkushEnumerator(6201,
                                                                            mol);
        while (enumerator.hasMoreElements()) {
            Molecule eMol = (Molecule) enumerator.nextElement();
            singleFP = this.cofp.getCombinedFingerprint(new MolHandler(eMol), null, false, false);
            for (int y = 0; y < fpCount; y++) {
                if (searchOptions.getSearchType() != 6) {
                    enumFp[y] &= singleFP[y];
                } else {
                    enumFp[y] |= singleFP[y];
                }
            }
        }
        fingerprintInInts = enumFp;
    }

    // Returns the pre-calculated hash code once, otherwise calculates it
    // with MoleculePersister
    final int getHashCode(Molecule mol) throws PersistenceException {
        // A pre-calculated hash is returned once and then cleared, so a later enumerate or search
        // computes its own hash.
        if (preCalculatedHashCode != null) {
            int hashCode = preCalculatedHashCode;
            preCalculatedHashCode = null;
            return hashCode;
        }
        if (log.isTraceEnabled()) {
            log.trace("Calling molecule persister: mol=" + mol + "");
        }
        return MoleculePersister.getHashCode(mol, getMetaData().getCollectionType());
    }

    // Creates screened results and collects non-hits for future
    // enumerated screening
    /**
     * @param inputContext
     */
    void getCandidates(InputContext inputContext) throws DatabaseSearchException,
            PersistenceException {
        // Sets screenContexts to the candidates of this pass and isScreenedContainsIndices to
        // whether the screened IDs are cache indices. For similarity it also runs the similarity
        // threads.
        IntVector screenedCdIds = null;

        this.filterOptions = new FilteringOptions(FilteringOptions.HashScreeningMode.OFF);
        this.isScreenedContainsIndices = false;

        screenMonitor.start();
        log.debug("Start of getScreened(): " + getElapsedSearchTime());

        final int searchType = searchOptions.getSearchType();
        // Types 0 and 3 skip screening. Hash screening is used for duplicate searches and
        // hash-based FULL searches, and every other screened type is screened bitwise.
        final boolean isScreening = searchType != 0
                    && searchType != 3;
        final boolean isHashScreening = isScreening
                                  && (searchType == 5 ||
                        this.hashCodeScreeningForFull);
        final boolean isBitwiseScreening = isScreening
                                           && searchType != 5 &&
                !this.hashCodeScreeningForFull;
        final boolean isBitwiseScreeningLocallyUsingCache = isBitwiseScreening;

        assert targetCollection != null;
        assert fpCount == targetCollection.getFPColumnCount();
        // Similarity searches compute similarity over the whole cached collection with worker
        // threads.
        isSimilarityCheckingFromCache = searchType ==
                                         3;

        boolean matchCountIncludesZero = false;
        if (searchOptions.getMatchCountOptions() != null) {
            matchCountIncludesZero = searchOptions.getMatchCountOptions()
                    .isMatchCountIncludesZero();
        }

        final int maxResultCount = searchOptions.getMaxResultCount();

        // The screened vector starts at twice the result limit, for example 100 for a limit of 50,
        // or 10000 when there is no limit or for similarity.
        int predictedSize = searchType == 3 ? 10000 : ((maxResultCount == 0) ? 10000
                                : 2 * maxResultCount);

        log.debug("Start of conditions: " + getElapsedSearchTime());

        // The context starts with hash screening off. Hash screening below installs new options on
        // the input context.
        inputContext.setFilteringOptions(this.filterOptions);

        this.screenContexts = null;

        // If no screening is needed, then simply
        // return all cd_id's as final hits
        if (targetCollection != null && noScreenReturnAll
                && !isSimilarityCheckingFromCache) {

            // Return-all takes every target from the collection, or the intersection screen when
            // present. Both hold cache indices.
            if (intersectionScreenedVector != null) {
                screenedCdIds = intersectionScreenedVector.cloneIntVector();
            } else {
                screenContexts = targetCollection.getContexts(inputContext);
            }

            // IDs are really indices
            this.isScreenedContainsIndices = true;

        } else {
            // The non-hit list is created only for match counts that count zero matches. It is
            // kept when intersection screening already made one.
            if (nonHits == null) {
                nonHits = (matchCountIncludesZero) ? new IntVector() : null;
            }

            screenedCdIds = new IntVector(predictedSize);
            boolean lastFilterStepIsScreening = (searchType == 1 ||
                                                 emptyQuery);
            int maxCount = 0; // Tell the screening to delete after max count.

            if (lastFilterStepIsScreening) {
                maxCount = searchOptions.getMaxResultCount();
            }

            // Hash screening asks the collection for contexts whose stored hash equals the
            // query's, using the tautomer hash for generic tautomer searches.
            if (isHashScreening) {
                if (this.isGenericTautomerSearch) {
                    inputContext.setFilteringOptions(new FilteringOptions(FilteringOptions.HashScreeningMode.PERSIST_TAU_HASH_EQUALITY));
                } else {
                    inputContext.setFilteringOptions(new FilteringOptions(FilteringOptions.HashScreeningMode.PERSIST_STD_HASH_EQUALITY));
                }
                this.screenContexts = targetCollection.getContexts(inputContext);
                this.isScreenedContainsIndices = true;
            } else if (isBitwiseScreeningLocallyUsingCache) {
                if (intersectionScreenedVector != null) {
                    screenedCdIds =
                            intersectionScreenedVector.cloneIntVector();
                } else {
                    this.screenContexts = targetCollection.getContexts(inputContext);
                }
                // IDs are really indices
                this.isScreenedContainsIndices = true;

            } else if (isSimilarityCheckingFromCache) {
                // The similarity threads decide hits here, and their hit contexts become the
                // candidates.
                checkSimilarityFromCache(screenedCdIds);
                this.screenContexts = this.screenHitContexts;
            } else {
                this.screenContexts = targetCollection.getContexts(inputContext);
                this.isScreenedContainsIndices = true;
            }

            // Similarity results hold cd_ids and are converted to cache indices, together with the
            // non-hit list. Hash-screening results are not converted.
            boolean cacheIsUseable = !isHashScreening;
            if (!isScreenedContainsIndices && cacheIsUseable) {
                screenedCdIds =
                        targetCollection.convertIDsToIndices(screenedCdIds);
                isScreenedContainsIndices = true;
                if (nonHits != null) {
                    nonHits =
                            targetCollection.convertIDsToIndices(nonHits);
                }
            }

            if (nonHits != null) {
                nonHits.sort();
            }

            // The screening timer stops here except for similarity, whose screening time is set
            // from the total search time.
            if (searchType != 3) {
                screenMonitor.stop();
            }

            if (log.isTraceEnabled()) {
                log.trace("screenedVector: " + screenedCdIds.toString());
            }
        }

        assert isScreenedContainsIndices || this.screenContexts != null;

        // Used for enumerated search:
        if (isScreenedContainsIndices && this.screenContexts == null) {

            // An intersection screen that gave only indices is turned into contexts here, one per
            // index.
            this.screenContexts = new ArrayList<SContext>();
            for (int i = 0; i < screenedCdIds.size(); i++) {
                int idx = screenedCdIds.get(i);
                SContext ctx =
                        ContextFactory.createContext(inputContext,
                                                     targetCollection.getIndexEntry(idx));
                screenContexts.add(ctx);
            }
        }

        // If screening done by DB, then the non-hit contexts
        // (for matchCount=0 queries) must be queried from DB.
        if (inputContext.getFilteringOptions().isHashScreeningDoneInDB()
                && searchOptions.isReturnsNonHits()) {
            // When the database did the hash screening and non-hits are wanted, every collection
            // ID that is not a candidate becomes a non-hit context.
            screenNonHitContexts = new ConcurrentLinkedQueue<SContext>();
            IntVector allIDs = targetCollection.getAllIDsAsVector();
            Set<Integer> set = new HashSet<Integer>();
            for (SContext ctx : this.screenContexts) {
                set.add(ctx.getCDID());
            }

            for (int i = 0; i < allIDs.size(); i++) {
                if (!set.contains(allIDs.get(i))) {
                    IMolIndexEntry tie = new MolIndexEntry(-1);
                    tie.setCDID(allIDs.get(i));
                    SContext ctx = ContextFactory.createContext(inputContext,
                                                                tie);
                    screenNonHitContexts.add(ctx);
                }
            }
        }

        // In enumerated searches, each later enumerate searches only targets that earlier
        // enumerates did not accept. The intersection-screen case reuses the last pass's non-hits;
        // otherwise earlier final results are removed from the candidates.
        if (isEnumeratedSearch && !inputContext.getFilteringOptions().isHashScreeningDoneInDB()) {
            // Remove the previous non hits from candidates
            if (firstEnumeratedStructure) {
                firstEnumeratedStructure = false;
            } else if (intersectionScreenedVector != null) {
                // The non-hit lists are taken over as the new candidates and then replaced, so the
                // next pass starts with empty lists.
                this.screenContexts = sssNonHitContexts;
                this.screenContexts.addAll(screenNonHitContexts);
                screenNonHitContexts = new ConcurrentLinkedQueue<SContext>();
                sssNonHitContexts = new ArrayList<SContext>();
            } else {
                // Candidates already in finalResultVector are dropped by cd_id. The rest, in their
                // original order, are the candidates for this enumerate.
                Set<Integer> finalResultIds = new HashSet<Integer>();
                for (SContext c : finalResultVector) {
                    finalResultIds.add(c.getCDID());
                }

                List<SContext> complementer = new ArrayList<SContext>();
                Iterator<SContext> it = this.screenContexts.iterator();
                SContext currentContext = null;
                while (it.hasNext()) {
                    currentContext = it.next();
                    if (!finalResultIds.contains(currentContext.getCDID())) {
                        complementer.add(currentContext);
                    }
                }
                this.screenContexts = complementer;
            }
        }
        assert this.screenContexts != null;
    }

    /**
     * Performs molecular descriptor similarity search by scanning the
     * descriptor data of the table.
     * 
     */
    private void screenMD() throws DatabaseSearchException {
        try {
            setProgressMessage("Molecular Descriptor screening.");
            int hitCount = 0;

            // Two descriptors are built from the table's descriptor settings: one for the query
            // and one reused for every target.
            MolecularDescriptor queryDesc = createMD();
            MolecularDescriptor targetDesc = createMD();


            queryDesc.generate(queryMol);

            if (log.isDebugEnabled()) {
                String s = queryDesc.toString();
                log.debug("query " + s + "...");
            }
            // Only a Chemical Terms filter needs thread data here. Slot 0 is then set up for
            // isMatching.
            if (searchOptions.getChemTermsFilter() != null) {
                threadData[0] = new ThreadData();
                threadData[0].setParam(threadDataParam);
            }

            final CloseableExIterator<TargetCollection.DataWithId, PersistenceException> dataIterator =
                    targetCollection.getMdData(searchOptions.getDescriptorName());
            try {
                // The iterator is closed in finally after a time limit, a result limit or an
                // error.
                while (dataIterator.hasNext() && !maxTimeReached) {
                    final TargetCollection.DataWithId dataWithId = dataIterator.next();
                    final int cdId = dataWithId.getId();
                    final byte[] mdData = dataWithId.getData();
                                            
                    targetDesc.fromData(mdData);

                    final float dissim = queryDesc.getDissimilarity(targetDesc, 0);
                    if (log.isTraceEnabled()) {
                        log.trace("dissim= " + dissim + ", sim="
                                  + (1.0f - dissim));
                    }

                    // Here the threshold is always inclusive: dissimilarity equal to the threshold
                    // is a hit.
                    boolean hit = dissim <= searchOptions.getDissimilarityThreshold();

                    // Hits are filtered further by loading the target from the cache and
                    // evaluating the Chemical Terms filter on it.
                    if (hit && searchOptions.getChemTermsFilter() != null) {
                        final int cacheId = targetCollection.findId(cdId);
                        assert cacheId >= 0;
                        IMolIndexEntry tie = targetCollection.getIndexEntry(cacheId);
                        Molecule dbMol = targetCollection.getMolecule(tie, markushHandlerCache);
                        hit &= isMatching(dbMol, threadData[0], true, cdId, null);
                    }

                    // A target is kept when it is a hit and non-hits are not wanted, or when it is
                    // a non-hit and non-hits are wanted. For example, a hit with returnsNonHits
                    // true is skipped.
                    if (hit ^ searchOptions.isReturnsNonHits()) {
                        IMolIndexEntry mie = new MolIndexEntry(-1);
                        mie.setCDID(cdId);
                        final SContext hitCtx = ContextFactory.createContext(inputContext,
                                                                             mie,
                                                                             dissim);
                        addHit(hitCtx, hit);

                        hitCount++;
                        final int maxResultCount = searchOptions.getMaxResultCount();
                        // The limit counts the targets kept. It never applies when non-hits are
                        // returned.
                        maxResultCountReached = maxResultCount != 0
                                                && hitCount >= maxResultCount
                                                && !searchOptions.isReturnsNonHits();

                        if (maxResultCountReached) {
                            break;
                        }
                    }
                    checkMaxTime();
                }
            } finally {
                // Results are published even when the scan ends early or fails.
                finalResultVector = resultVector;
                dataIterator.close();
            }

            setProgressMessage("");

        }  catch (MDGeneratorException e) {
            if(log.isErrorEnabled()){
                log.error("Error",e);
            }
            throw new DatabaseSearchException(e.getMessage(), e);
        } catch (PersistenceException e) {
            if(log.isErrorEnabled()){
                log.error("Error",e);
            }
            throw new DatabaseSearchException(e.getMessage(), e);
        } catch (SearchException e) {
            if(log.isErrorEnabled()){
                log.error("Error",e);
            }
            throw new DatabaseSearchException(e.getMessage(), e);
        }
    }
    
    private MolecularDescriptor createMD() throws PersistenceException {
        // The descriptor must be defined for this table. Its type and settings come from the
        // metadata, and the optional screening config from the options.
        StructureCollectionMdMetaData mdMeta = getMetaData().getMdMetaData(searchOptions.getDescriptorName());
        String type = mdMeta == null ? null : mdMeta.getMDType();
        if (type == null) {
            throw new IllegalArgumentException("The descriptor \"" + searchOptions.getDescriptorName()
                                               + "\" is not defined for "
                                               + "table: \""
                                               + targetCollection.getName()
                                               + "\"");
        }
        String settings = mdMeta.getMDSettings();
        MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
        descriptor.setParameters(settings);
        if (searchOptions.getDescriptorConfig() != null) {
            descriptor.setScreeningConfiguration(searchOptions.getDescriptorConfig());
        }
        return descriptor;
    }

    // Matches the target, or any of its enumerates when enumerateDBMol is set.
    private boolean isMatching(Molecule dbMol, int thread, boolean standardized,
            int cd_id, ArrayList<Object> ctData, boolean enumerateDBMol)
            throws SearchException, DatabaseSearchException, PersistenceException {
        // The enumeration option is 0 unless the target must be enumerated, and then the target is
        // matched directly.
        boolean tautomerSearch = searchOptions.getTautomerSearch() == 1
                                 || searchOptions.getTautomerSearch() == 3;
        int enumerationOption = enumerateDBMol
                ? SearchUtil.getEnumerationOption(searchOptions.isExactQueryAtomMatching(),
                                                  searchOptions.isExactBondMatching(),
                                                  tautomerSearch, 0)
                : 0;
        if (enumerationOption == 0) {
            return isMatching(dbMol, threadData[thread], standardized, cd_id, ctData);
        }
        // Enumerates count as not yet standardized. The first matching enumerate makes the target
        // a hit.
        SearchEnumerator enumerator = new SearchEnumerator(enumerationOption, dbMol);
        while (enumerator.hasMoreElements()) {
            Molecule enumeratedMol = enumerator.nextElement();
            if (isMatching(enumeratedMol, threadData[thread], false, cd_id, ctData)) {
                return true;
            }
        }
        return false;
    }

    boolean isMatching(Molecule dbMol, ThreadData threadData,
            boolean standardized, int cd_id, ArrayList<Object> ctData)
            throws SearchException, DatabaseSearchException, PersistenceException {

        // Checks run in order of cost: atom-count rules, formula, Chemical Terms data,
        // standardization, then the structure match or filter.
        final int searchType = searchOptions.getSearchType();

        // An empty query matches only empty targets, except for search types 2, 7 and 3, which
        // accept any target here.
        if (emptyQuery && dbMol.getAtomCount() > 0
            && searchType != 2 && searchType != 7
            && searchType != 3) {

            return false;
        }

        // A non-empty query never matches an empty target, except in similarity search.
        if (!emptyQuery && dbMol.getAtomCount() == 0
            && searchType != 3) {

            return false;
        }

        if (formulaSearchEnabled) {
            threadData.formulaSearch.setTarget(dbMol.getFormula());
            if (!threadData.formulaSearch.isMatching()) {
                return false;
            }
        }

        // Chemical Terms values from the substitution are set on the target as numbered
        // properties. A null value rejects the target.
        if (chemicalTermsSubstitution != null && ctData != null) {
            for (int ctIdx = 0; ctIdx < ctData.size(); ctIdx++) {
                Object data = ctData.get(ctIdx);
                if (data == null) {
                    return false;
                }

                String key = "detected_CT_column_" + ctIdx;
                dbMol.setPropertyObject(key, data);
            }
        }

        // Unstandardized targets are standardized with this thread's standardizer before matching.
        if (!standardized) {
            threadData.qtStandardizer.standardizeTarget(dbMol);
        }
        if (isGenericTautomerSearch) {
            threadData.molSearch.setOrigTargetMayBeMarkush(ExpansionUtil.isMarkushMolecule(dbMol));
        }

        // Empty-query and similarity searches apply only the compiled filter, and accept the
        // target when there is none.
        if (emptyQuery
            || searchOptions.getSearchType() == 3) {

            if (threadData.jep != null) {
                threadData.context.setMolecule(dbMol);
                try {
                    return threadData.jep.evaluate_boolean(threadData.context);
                } catch (ParseException e) {
                    throw new SearchException("Error evalutaing Chemical Terms Expression for structure "
                                                      + cd_id, e);
                }
            }

            return true;
        }

        threadData.molSearch.setTarget(dbMol);

        MatchCountOptions matchCountOptions = searchOptions.getMatchCountOptions();
        String matchCountRelation = matchCountOptions != null ? matchCountOptions.getMatchCountRelation() : null;
        // Without a match-count relation, a plain match decides. Mode 0 checks the match count
        // against low and high limits, and other modes check it against one relation and limit.
        if (matchCountRelation == null) {
            return threadData.molSearch.isMatching();
        }
        if (matchCountOptions.getMode() == 0) {
            return threadData.molSearch.isMatchCountBetween(matchCountOptions.getMatchCountLowLimit(),
                                                            matchCountOptions.isMatchCountLowLimitInclusive(),
                                                            matchCountOptions.getMatchCountHighLimit(),
                                                            matchCountOptions.isMatchCountHighLimitInclusive());
        }

        return threadData.molSearch.isMatchCountInRelation(matchCountRelation,
                                                           matchCountOptions.getMatchCounthitLimit());

    }

    /**
     * Blocks until the screen thread and every ABAS thread have ended.
     */
    private void searchInCache(IntVector noSmiles) throws DatabaseSearchException {
        startABASThreads(noSmiles);
        threadRunner.waitThreads();
    }

    void checkMaxTime() {
        final long maxTime = searchOptions.getMaxTime();
        // A maximum time of 0 or less turns the check off. Otherwise the flag is set once the
        // elapsed time reaches the maximum.
        if (maxTime > 0L) {
            final long timePassed = getElapsedSearchTime();
            maxTimeReached = (maxTime != 0) && (timePassed >= maxTime);
        }
    }

    /**
     * The ABAS threads, screenMD and the sequential loops all report targets here. Non-hits and
     * hits take separate locks.
     */
    void addHit(SContext ctx, boolean matchingHit) {
        assert ctx != null;

        if (!matchingHit) {
            synchronized (sssNonHitContexts) {
                sssNonHitContexts.add(ctx);
            }
            return;
        }

        // firstHitTime is set only by the first hit, and it is measured from the moment screening
        // and workers started.
        if (firstHitTime == 0) {
            firstHitTime = System.currentTimeMillis() - screenAndAbasStartTime;
        }
        // Similarity search is not capped here. It collects every hit, and searchLicensed sorts the list
        // and then cuts it to maxResultCount.
        final int maxResultCount = (searchOptions.getSearchType() == 3) ?
                     0 : searchOptions.getMaxResultCount();
        // no limitation for similarity search
        synchronized (progressiveResultHandler) {
            // For example, with a limit of 3 the flag turns on while the third hit is added (hits
            // is 2). Later hits return before being counted.
            if (maxResultCount != 0 && !searchOptions.isReturnsNonHits()) {
                if (maxResultCountReached) {
                    return;
                }

                maxResultCountReached = (hits == (maxResultCount - 1));
            }

            hits++;

            // Progressive listeners receive each hit's cd_id as it is accepted.
            if (progressiveResultHandler.isActive()) {
                progressiveResultHandler.add(ctx.getCDID());
            }
            resultVector.add(ctx);
        }
    }

    private void startABASThreads(IntVector noSmiles) throws DatabaseSearchException {
        // Markush tables hand out one candidate per package, and other tables 25.
        int packageSize = markushTable ? MARKUSH_PACKAGE_SIZE : GENERAL_PACKAGE_SIZE;
        ScreenedQueueHandler screenedQueueHandler =
                new ScreenedQueueHandler(threadCount, screenContexts.size(),
                                         packageSize, screenNonHitContexts);

        // The workers receive the calling thread's priority.
        final int priority = Thread.currentThread().getPriority();
        threadDataParam.sqh = screenedQueueHandler;
        threadDataParam.fp = fingerprintInInts;
        threadDataParam.fp_noRing = fingerprintNoRings;
        threadDataParam.forFullSearch = hashCodeScreeningForFull;

        int threadNum;

        threadRunner = new ThreadRunner();

        ScreenThread screenThread;
        // The screen thread is added first and gets its candidates before any thread starts.
        threadRunner.add(new CxThread(screenThread = new ScreenThread(threadDataParam), "JCS/Screen"));
        screenThread.setInput(screenContexts);

        // Every worker slot gets fresh ThreadData from the shared parameters, then an ABAS thread
        // with the shared queue handler and the noSmiles list.
        for (threadNum = 0; threadNum < threadCount; threadNum++) {
            threadData[threadNum] = new ThreadData();
            threadData[threadNum].setParam(threadDataParam);
            threadData[threadNum].threadNum = threadNum;

            ABASThread at = new ABASThread(this,
                                           threadData[threadNum],
                                           priority,
                                           screenedQueueHandler,
                                           noSmiles);

            threadRunner.add(at);
            thread[threadNum] = at;
        }

        // The first-hit clock restarts just before the threads start, so the setup above is not
        // counted.
        screenAndAbasStartTime = System.currentTimeMillis();

        threadRunner.start();
    }

    private void startSimilarityThreads(int count) {
        // For example, 10 targets on 4 threads give step 3 and the slices 0–3, 3–6, 6–9 and 9–10.
        // With fewer targets than threads, the slices past the end are empty.
        int initialCapacity =
                Math.min((count / threadCount),
                         (10000 / threadCount)) + 1;
        int x;
        int step = count / threadCount;
        if ((step * threadCount) != count) {
            step++;
        }
        for (x = 0; x < threadCount; x++) {
            SimilarityThread st = new SimilarityThread();
            st.setPriority(Thread.currentThread().getPriority());
            simThread[x] = st;
            st.screened = new IntVector(initialCapacity);
            simScreened[x] = st.screened;
            st.dissimVector = new FloatVector(initialCapacity);
            simDissimVector[x] = st.dissimVector;

            st.canRun = true;
            st.counter = step * x;
            st.limit = Math.min(count, step * (x + 1));
        }

        for (x = 0; x < threadCount; x++) {
            simThread[x].start();
        }
    }

    /**
     * Splits the collection across threadCount similarity workers, joins them all and merges their
     * hit and non-hit lists.
     */
    private void checkSimilarityFromCache(IntVector screenedVector)
            throws PersistenceException {
        int x, x1, count = 0;

        count = targetCollection.getStructureCount();

        this.simScreened = new IntVector[threadCount];
        this.simDissimVector = new FloatVector[threadCount];
        this.simThread = new SimilarityThread[threadCount];
        startSimilarityThreads(count);

        // Joining threads
        boolean interrupted = false;
        for (x = 0; x < threadCount; x++) {
            // After an interruption, each remaining worker is halted before its join, so the wait
            // ends quickly. The interrupt flag is set again.
            synchronized (simThread[x]) {
                try {
                    if (interrupted) {
                        simThread[x].halt();
                    }
                    simThread[x].join();
                } catch (InterruptedException e) {
                    interrupted = true;
                    // resets the interrupted flag to true since it was
                    // reset by e
                    Thread.currentThread().interrupt();
                    simThread[x].halt();
                    if (log.isInfoEnabled()) {
                        log.info("Current thread is interrupted", e);
                    }
                }
            }
        }
        // Thread 0's lists become the merged results, and the others are appended in thread order.
        this.screenHitContexts = simThread[0].localHitContexts;
        this.screenNonHitContexts = simThread[0].localNonHitContexts;
        for (x1 = 1; x1 < threadCount; x1++) {
            this.screenHitContexts.addAll(simThread[x1].localHitContexts);
            this.screenNonHitContexts.addAll(simThread[x1].localNonHitContexts);
        }
    }

    /**
     * Gets combined String of all similarity metric parameters
     * Checks if "separator" char was included or not
     * 
     */
    private String getMetricStringWithParameters() {

        String metric = searchOptions.getDissimilarityMetric();
        String param = searchOptions.getDissimilarityMetricParameters();

        // The parameters are joined to the metric with the factory separator unless they already
        // start with it. For metric M and parameters p, the result is M, the separator, then p.
        if (param != null && param.length() != 0) {
            String separator = param.charAt(0) == SimilarityCalculatorFactory.SEPARATOR.charAt(0)
                               ? "" : SimilarityCalculatorFactory.SEPARATOR;
            return metric + separator + param;
        } else {
            return metric;
        }
    }

    /**
     * Returns true if the hash code can be used for the molecule: it has no
     * atom with atomic number 0 or above 109 and no bond of type 0 or above 4.
     * 
     */
    private static boolean hashCodeApplicable(Molecule mol) {

        // A null molecule cannot be hashed. Atoms with atomic number 0 or above 109, or bonds of
        // type 0 or above 4, also rule the hash out.
        if (mol == null) {
            return false;
        }

        MolAtom atom;
        int atomType;
        final int atomCount = mol.getAtomCount();
        for (int x = 0; x < atomCount; x++) {
            atom = mol.getAtom(x);
            atomType = atom.getAtno();
            // atomType = 0 - R atom or atom list
            if (atomType > 109 || atomType == 0) {

                return false;
            }
        }
        MolBond bond;
        int bondType;
        final int bondCount = mol.getBondCount();
        for (int x = 0; x < bondCount; x++) {
            bond = mol.getBond(x);
            bondType = bond.getType();
            if (bondType > 4 || bondType == 0) {

                return false;
            }
        }
        return true;
    }

    private void enumeratedSearch() throws PersistenceException, IOException,
            DatabaseSearchException {

        if (log.isDebugEnabled()) {
            log.debug("Start of enumeratedSearch(): " + getElapsedSearchTime());
        }
        // The query is enumerated with the feature mask. The original is kept with each enumerate
        // only for vague bond level 2 and up with hybridization checks.
        SearchEnumerator enumerator = new SearchEnumerator(enumeratedFeatures, queryMol);
        this.setStoringNonEnumIfNeeded(enumerator);
        enumerator.setMarkushSearch(this.markushTable);
        if (log.isDebugEnabled()) {
            log.debug("After prep. of enumerator: " + getElapsedSearchTime());
        }

        int i;
        ArrayList<Molecule> enumerates = new ArrayList<Molecule>();
        Molecule enumeratedQuery;
        Molecule enumQuery;
        try {
            // Each enumerate is standardized (with its kept original) and has its NONAROMATIC
            // query bonds replaced, and its cached info is cleared before it is stored.
            while (enumerator.hasMoreElements()) {
                enumeratedQuery = enumerator.nextElement();

                try {
                    standardizeQuery(enumeratedQuery);
                } catch (SearchException e) {
                    throw new DatabaseSearchException(e);
                }
                removeQueryBonds(enumeratedQuery);

                enumeratedQuery.clearCachedInfo(0);

                enumerates.add(enumeratedQuery);
            }
        } catch (IllegalArgumentException e) {
            throw new UnsupportedQueryException("Error during enumeration of the query structure",
                                                e);
        }
        enumerator = null;

        // The intersection screen runs once over all enumerates before the per-enumerate passes.
        doIntersectionScreening(enumerates);

        firstEnumeratedStructure = true;
        this.enumCount = 0;
        for (i = 0; i < enumerates.size(); i++) {

            enumQuery = enumerates.get(i);
            this.enumCount++;
            if (log.isDebugEnabled()) {
                log.debug(this.enumCount + ". enumerated query in JChemSearch: "
                    + exportToCxsmarts(enumQuery));
            }

            // Each enumerate replaces queryMol and clears queryInitialized, so searchCore
            // fingerprints and hashes it again.
            queryMol = enumQuery;
            queryInitialized = false;

            searchCore();
            if (log.isDebugEnabled()) {
                log.debug("Screened count: " + screenedHandler.getLatestScreenedCount());
            }
            // Each pass's hits are appended, and the enumerate is released to free memory.
            finalResultVector.addAll(resultVector);
            // let's free up some space
            enumerates.set(i, null);
        }
    }

    private void doIntersectionScreening(List<Molecule> enumerates) throws PersistenceException {

        // Only searches of type 2, 4 and 7 screen all enumerates at once; other types leave the
        // intersection screen null.
        final int searchType = searchOptions.getSearchType();

        // Extra query screening
        if (!(searchType == 2
              || searchType == 4
              || searchType == 7)) {

            // intersectionScreenedVector stays null
            return;
        }

        screenMonitor.start();

        // The fingerprints are combined by AND over the enumerates, so a target that fails the
        // screen fails it for every enumerate.
        int[][] fpIntersection = getFingerprintIntersection(enumerates);
        byte[] queryDescr = getDescriptorIntersection(enumerates);

        if (searchOptions.getMatchCountOptions() != null
            && searchOptions.getMatchCountOptions().isMatchCountIncludesZero()) {

            nonHits = new IntVector();
        }

        // The screener filters all collection indices with the combined fingerprints and
        // descriptor. The non-hit list is passed when zero matches count.
        intersectionScreenedVector = screener.getBeforeEnumScreened(fpIntersection[1],
                                                                    fpIntersection[0],
                                                                    queryDescr,
                                                                    searchOptions,
                                                                    targetCollection.getAllIndices(),
                                                                    true,
                                                                    nonHits);
        screenMonitor.stop();
    }

    private byte[] getDescriptorIntersection(List<Molecule> enumerates) {
        byte[] queryDescr = null;

        ScreenHandlerBytes shb = null;
        // Without a byte screen handler no descriptor is produced, and screening uses fingerprints
        // alone.
        if (screener.getScreenHandler() != null) {
            shb = screener.getScreenHandler().getBytesHandler();
        }

        if (shb != null) {
            try {
                ScreenOptions screenOptions = new DefaultScreenOptions(searchOptions);
                // The first enumerate's descriptor is intersected in place with each later one's.
                queryDescr = shb.generateQueryDescriptor(enumerates.get(0), screenOptions);
                final int n = enumerates.size();
                for (int i = 1; i < n; i++) {
                    shb.intersect(queryDescr,
                                  shb.generateQueryDescriptor(enumerates.get(i),
                                                              screenOptions));
                }
            } catch (UnsupportedMoleculeException e) {
                queryDescr = null;
                if (log.isDebugEnabled()) {
                    log.debug("Unsupported query molecule", e);
                }
            } catch (Exception e) {
                queryDescr = null;
                if (log.isWarnEnabled()) {
                    log.warn("Unexpected error during query descriptor creation", e);
                }
            }
        }
        return queryDescr;
    }

    private int[][] getFingerprintIntersection(List<Molecule> enumerates) throws PersistenceException {
        int[][] fpIntersection = new int[2][];
        boolean first = true;

        for (Molecule enumQuery : enumerates) {

            // getFingerprint refills the shared fields for each enumerate.
            getFingerprint(enumQuery);
            enumQuery.clearCachedInfo(0);

            if (first) {
                first = false;
                // The first enumerate's arrays become the result itself, so the AND below also
                // changes them. For example, 1100 then 1010 leaves 1000.
                fpIntersection[0] = fingerprintNoRings;
                fpIntersection[1] = fingerprintInInts;
            } else {
                for (int i = 0; i < fpIntersection[0].length; i++) {
                    fpIntersection[0][i] &= fingerprintNoRings[i];
                    fpIntersection[1][i] &= fingerprintInInts[i];
                }
            }

        }
        return fpIntersection;
    }

    /**
     * Used only for debug output. When CXSMARTS export fails, the text carries the MRV export
     * instead.
     */
    private String exportToCxsmarts(Molecule enumQuery) {
        try {
            return MolExporter.exportToFormat(enumQuery, "cxsmarts");
        } catch (IOException e) {
            return "Exception was thrown during cxsmarts conversion: "
                   + e.getMessage() + "\n"
                   + "Trying to export in mrv format.\n"
                   + exportToMrv(enumQuery);
        }
    }

    /**
     * Returns a warning text rather than throwing, so it is safe to use while reporting another
     * error.
     */
    String exportToMrv(Molecule enumQuery) {
        try {
            return MolExporter.exportToFormat(enumQuery, "mrv");
        } catch (IOException e) {
            return "WARNING:\nStructure cannot be exported to MRV format!\n" + e.getMessage();
        }
    }

    private void setStoringNonEnumIfNeeded(SearchEnumerator enumerator) {
        // The original is needed for vague bond level 2 or more combined with the sp-hybridization
        // check.
        if (searchOptions.getVagueBondLevel() >= 2 && searchOptions.getCheckSpHyb()) {

            enumerator.setOrigNeeded(true);
        }
    }

    private void removeQueryBonds(Molecule query) {
        MolBond mb;
        String qs;
        // Walks from the last bond so that removing a bond does not shift the ones not yet
        // visited. Each NONAROMATIC bond is replaced by one with the same atoms and flags and no
        // query string.
        for (int i = query.getBondCount() - 1; i >= 0; i--) {
            mb = query.getBond(i);
            qs = mb.getQuerystr();
            if (qs != null) {
                if (qs.equals("NONAROMATIC")) {
                    mb = new MolBond(mb.getAtom1(), mb.getAtom2(), mb.getFlags());
                    query.removeBond(i);
                    query.add(mb);
                }
            }
        }
    }

    /**
     * Standardizes the query structure and its non-enumerated form.
     * 
     */
    private void standardizeQuery(Molecule mol) throws SearchException,
            PersistenceException {

        this.jcsStandardizer.standardizeQuery(mol);
        standardizeNonEnum(mol);
    }

    private void standardizeNonEnum(Molecule mol) throws SearchException {

        // The kept non-enumerated form is standardized as well, so it matches the standardized
        // enumerate.
        if (mol.getPropertyObject("nonEnumeratedMol") != null) {
            Molecule nonEnum = (Molecule) mol.getPropertyObject("nonEnumeratedMol");
            jcsStandardizer.standardizeQuery(nonEnum);
        }
    }

    private TargetCollectionMetaData getMetaData() throws PersistenceException {
        return targetCollection.getMetaData();
    }

    /**
     * The names here appear in the error messages of checkAllowedOptions. Unknown types throw.
     */
    private String searchTypeToString(int searchType) {
        switch (searchType) {
            case 5:
                return "DUPLICATE";
            case 0:
                return "NO_SCREEN";
            case 2:
                return "SUBSTRUCTURE";
            case 6:
                return "SUPERSTRUCTURE";
            case 4:
                return "FULL";
            case 3:
                return "SIMILARITY";
            case 1:
                return "NO_ABAS";
            case 7:
                return "FULL_FRAGMENT";
            case 8:
                return "MARKUSH_MCS";
            default:
                throw new IllegalArgumentException("Unknown search type: " + searchType);
        }
    }

    private void checkAllowedOptions() throws PersistenceException {
        final int searchType = searchOptions.getSearchType();
        // Non-empty queries on query-structure tables cannot run similarity, substructure or
        // tautomer (modes 1 and 3) searches.
        if (getTableType() == TABLE_TYPE_QUERY_STRUCTURES && !emptyQuery) {
            if (searchType == 3) {
                throw new IllegalArgumentException("SIMILARITY search is not supported on query table: \""
                                                   + targetCollection
                                                   + "\"");
            }
            if (searchType == 2) {
                throw new IllegalArgumentException("SUBSTRUCTURE search is not supported on query table: \""
                                                   + targetCollection
                                                   + "\"");
            }
            if (searchOptions.getTautomerSearch() == 1
                || searchOptions.getTautomerSearch() == 3) {

                throw new IllegalArgumentException("Tautomer search is not supported on query table: \""
                                                   + targetCollection
                                                   + "\"");
            }
        }

        // Markush tables refuse superstructure and similarity searches and Chemical Terms filters.
        if (getTableType() == TABLE_TYPE_MARKUSH_LIBRARIES) {
            if (searchType == 6) {
                throw new IllegalArgumentException("SUPERSTRUCTURE search is not supported on Markush table: \""
                                                   + targetCollection
                                                   + "\"");
            }
            if (searchType == 3) {
                throw new IllegalArgumentException("SIMILARITY search is not supported on Markush table: \""
                                                   + targetCollection
                                                   + "\"");
            }
            if (searchOptions.getChemTermsFilter() != null) {
                throw new IllegalArgumentException("Chemical Terms filtering is not supported on Markush table: \""
                                                   + targetCollection
                                                   + "\"");
            }
        }
        // Formula filtering is refused for similarity, duplicate and type-1 searches, and Chemical
        // Terms filtering for duplicate and type-1 searches.
        if (searchOptions.getFormulaSearchType() != 0
            && (searchType == 3 || searchType == 5 || searchType == 1)) {

            throw new IllegalArgumentException("Formula search filtering is not supported for "
                                               + searchTypeToString(searchType)
                                               + " search.");
        }
        if (searchOptions.getChemTermsFilter() != null
            && (searchType == 5 || searchType == 1)) {

            throw new IllegalArgumentException("Chemical Terms filtering is not supported for "
                                               + searchTypeToString(searchType)
                                               + " search.");
        }
    }


    /**
     * Stops the search.
     * 
     */
    @Override
    public void stop() {
        // Clears any error and sets the volatile flag that the loops and similarity workers test
        // between targets.
        setProgressMessage("Stopping");
        setError(null);
        stopRequested = true;
    }

    /**
     * The source returned from the DB in bytes. This method decodes the source
     * and returns it in <code>Molecule</code> object form.
     * 
     */
    private static Molecule getMolecule(byte [] source, boolean isMarkush) throws MolFormatException, ServiceConfigurationError {
        // Markush sources are parsed through the shared handler cache. Other sources are parsed
        // with MolHandler, and both failures become MolFormatException.
        if (isMarkush) {
            try {
                return markushHandlerCache.parseWithCompatibleHandler(source).getMarkush();
            } catch (IllegalArgumentException e) {
                throw new MolFormatException("Could not read markush from byte array.", e);
            }
        } else {
            try {
                return (new MolHandler(source)).getMolecule();
            } catch (IOException e) {
                throw new MolFormatException("Could not read molecule from byte array.", e);
            }
        }
    }

    <T extends Exception> void handleUnexpectedError(T e) throws T {
        // The incident is always reported. The exception is rethrown only when halt-on-error
        // applies.
        incidents.getUnexpectedExceptionIncident().report(e);
        if (doHaltOnError()) {
            throw e;
        }
    }

    private boolean doHaltOnError() {
        // The search halts on error when the option is YES, or DEFAULT on a non-Markush table.
        final boolean result = searchOptions.getHaltOnError() == HaltOnErrorOption.YES ||
                (searchOptions.getHaltOnError() == HaltOnErrorOption.DEFAULT && !markushTable);
        if (log.isTraceEnabled()) {
            log.trace("Returning " + result);
        }
        return result;
    }

    void handleQueryTargetComparisonError(String message, Exception e, int id,
            int idx) throws Exception {
        // Logs the query text and the error, reports them with the cd_id and counter, then
        // rethrows for halt-on-error, unsupported queries and license errors.
        if (log.isErrorEnabled()) {
            log.error(message);
            log.error(e);
        }
        incidents.getQTCErrorIncident().report(message, e, id, idx);
        if (doHaltOnError() || e instanceof UnsupportedQueryException ||
            e instanceof LicenseException) {
            throw e;
        }
    }

    private void checkLicense()
            throws MaxSearchFrequencyExceededException,
            LicenseException, PersistenceException {

        // Duplicate searches and return-all searches without a filter are neither licensed nor
        // counted.
        if (searchOptions.getSearchType() == 5
            || everyTargetIsHit) {
            return;
        }
        // The shared counter is created once with a one-minute window. A registration code, if
        // set, gives its maximum.
        if (eventCounter == null) {
            eventCounter = new EventCounter(60000L);
            if (regCode != 0L) {
                eventCounter.setMaxEventCount(ObsoleteRegistrationCodeSupport
                        .getMaxSearchCountFromRegistrationCode(regCode));
            }
        }

        // Without a registration code, the license must be valid, and the per-minute maximum is
        // read from the license handler on every search.
        if (regCode == 0L) {
            if (!isLicensed()) {
                throw new LicenseException("JChem Base", licenseEnvironment);
            }
            eventCounter.setMaxEventCount(LicenseHandler.getInstance()
                    .getJChemSearchPerMin(licenseEnvironment));
        }

        // Each counted search adds one event. Going over the per-minute maximum raises
        // MaxSearchFrequencyExceededException.
        if (!eventCounter.addWithCheck()) {
            throw new MaxSearchFrequencyExceededException(eventCounter.getMaxEventCount());
        }
    }

    /**
     * Returns true, if running software features are properly licensed.
     * 
     */
    @Override
    public boolean isLicensed() {
        // Checks the library's license feature for the configured environment.
        return LicenseHandler.getInstance().isLicensed("JChem Base", licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    @Override
    public ProgressiveResultHandler getProgressiveResultHandler() {
        return progressiveResultHandler;
    }

    /**
     * Allows user of the search algorithm to display or log information
     * of the search process (both on success and on error).
     * 
     */
    @Override
    public void setInfoToErrBuf(StringBuilder infoToErrBuf) {
        this.infoToErrBuf = infoToErrBuf;
    }

    @Override
    public void setTimer(MolSetSearch.TimeoutChecker timer) {
        this.timer = timer;
    }

    private StructureCollectionType getCollectionType() throws PersistenceException {
        return getMetaData().getCollectionType();
    }

    private int getTableType() throws PersistenceException {
        return getCollectionType().getTableTypeConstant();
    }

    @Override
    public EventCounter getEventCounter() {
        return eventCounter;
    }

    public static TargetCollection.NEEDED_DATA getNeededData(JChemSearchOptions searchOptions) {
        // Duplicate searches need hashes and original structures. Descriptor similarity without a
        // filter needs only descriptor data, and every other search needs everything.
        if (searchOptions.getSearchType() == 5) {
            return TargetCollection.NEEDED_DATA.HASH_AND_ORIGINAL_STRUCTURE;
        } else if (searchOptions.getSearchType() == 3
                   && searchOptions.getDescriptorName() != null
                   && searchOptions.getChemTermsFilter() == null) {

            return TargetCollection.NEEDED_DATA.MD_DATA;
        } else {
            return TargetCollection.NEEDED_DATA.ALL;
        }
    }

    @Override
    public List<SContext> getResultContexts() {
        // With non-hits requested, this returns a new list of structure-match non-hits followed by
        // screening non-hits. Otherwise it returns the final hit list itself.
        if(searchOptions.isReturnsNonHits()) {
            List<SContext> nonHitContexts = new ArrayList<>();
            nonHitContexts.addAll(sssNonHitContexts);
            if(screenNonHitContexts != null) {
                nonHitContexts.addAll(screenNonHitContexts);
            }
            return nonHitContexts;
        }

        return finalResultVector;
    }
}

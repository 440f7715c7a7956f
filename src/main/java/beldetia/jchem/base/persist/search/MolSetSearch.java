/*
 * Defines a search over a TargetCollection: setters supply the collection, a Screener, the query
 * as a Molecule, string or fingerprint, search options, a thread count and a TimeoutChecker, and
 * run performs the search. Getters then report hits, dissimilarity values, screened counts and
 * timings, and hit IDs can be turned into molecules, R-group decomposition results or a
 * HitDisplayTool. cleanResults is the way to drop what a previous run left cached before reusing
 * an instance.
 */
package beldetia.jchem.base.persist.search;

import beldetia.common.util.FloatVector;
import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.search.ProgressiveResultHandler;
import beldetia.jchem.base.search.Screener;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.EventCounter;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import java.io.IOException;
import java.util.List;

/**
 * <<sss, ses etc>> are basically just different screeners.
 * <p/>
 * Populator like.
 * <p/>
 * Their connections should be managed externally!
 */
public interface MolSetSearch {

    void setTargetCollection(TargetCollection targetCollection);

    void setScreener(Screener screener);

    Throwable getException();


    String getQueryStructure();

    void setQueryStructure(Molecule mol);

    void setQueryStructure(String queryStructure);

    void setQueryFingerprint(final int[] queryFingerprint);


    void setNumberOfProcessingThreads(int nThreads);

    int getNumberOfProcessingThreads();

    /**
     * Cleans up internal cached things from previous runs.
     */
    void cleanResults();

    String getProgressMessage();

    int getCurrentId();

    boolean isMaxResultCountReached();

    boolean isMaxTimeReached();

    ProgressiveResultHandler getProgressiveResultHandler();

    void setSearchOptions(JChemSearchOptions o);

    void setInfoToErrBuf(StringBuilder buf);

    void setTimer(TimeoutChecker timer);

    /**
     * Passed in through setTimer; checkTimeout returns nothing, so it can only signal anything by
     * throwing DatabaseSearchException.
     */
    interface TimeoutChecker {

        void checkTimeout() throws DatabaseSearchException;
    }

    /**
     * Declares five checked exceptions, covering structure format, I/O, database search, unset
     * properties and persistence, and every caller must handle or declare them.
     */
    void run() throws MolFormatException, IOException, DatabaseSearchException, PropertyNotSetException, PersistenceException;

    IntVector getHits();

    FloatVector getDissimilarityResults();

    void stop();

    int getScreenedCount();

    int getScreenedCountUnique();

    int getScreenedCountTotal();


    int[] getScreenedResults();

    long getScreeningTime();

    long getFirstHitTime();

    long getSearchTime();

    boolean isTargetMarkush();

    int getEnumerationCount();


    @Deprecated
    void setRegCode(long regCode);

    void setStandardizationDisabled(boolean standardizationDisabled);

    void setPreCalculatedHashCode(int hashCode);


    void setPreCalculatedGenericTautomer(Molecule preCalculatedTautomer);

    void setPreCalculatedSmiles(String preCalculatedSmiles);

    boolean isLicensed();

    void setLicenseEnvironment(String licenseEnvironment);

    void setProgressMessage(String progressMessage);

    RgDecompResults getHitsAsRgDecomp(int[] hit, int modeDecomp) throws PersistenceException, SearchException, MolFormatException;

    Molecule[] getHitsAsMolecules(int[] hit,
                                  HitColoringAndAlignmentOptions hitColoring,
                                  List<String> resultMDdataNames,
                                  List<Object[]> resultMDData) throws PersistenceException, IOException, SearchException, SupergraphException, PropertyNotSetException, DatabaseSearchException;

    /**
     * The List<? super Molecule> parameter can take Molecule elements but yields only Object when
     * read, which lets callers pass a list of Molecule or of any supertype.
     */
    HitDisplayTool getHitsAsHitDisplayTool(int[] hit,
                                           HitColoringAndAlignmentOptions hitColoring,
                                           List<String> resultMDdataNames,
                                           List<Object[]> resultMDData,
                                           List<? super Molecule> resultMolecules,
                                           List<byte[]> resultMolfiles) throws IOException, SearchException, SupergraphException, PropertyNotSetException, DatabaseSearchException, PersistenceException;

    void setInfoToStdError(boolean infoToStdError);

    EventCounter getEventCounter();
    
    List<SContext> getResultContexts();
    
}

/*
 * Runs one worker thread of a molecule set search. It takes batches of screened search contexts
 * from a blocking queue that the screening side fills. For each target it may fetch
 * auto-calculated chemical term values, load the target molecule and run the full comparison
 * through isMatching, then record the result with addHit. The loop ends on a poison element, on
 * halt(), or when the shared search sets its stop, time-limit or result-limit flags. Errors are
 * stored on the shared search object, and the thread runner is aborted so the other workers stop
 * as well.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.config.JChemConfiguration;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class ABASThread extends MolSetSearchImpl.CxThread {
   /**
    * The logger is obtained for MolSetSearch, so this thread's messages appear under that class's
    * log category.
    */
   private static final Log LOG = LogFactory.getLog(MolSetSearch.class);

   private final MolSetSearchImpl molSetSearchImpl;
   /**
    * Volatile so that a halt() call from another thread is seen by the run loop's condition.
    */
   private volatile boolean canRun;
   /**
    * Holds the target loaded in the current iteration; for Markush tables it is replaced by a
    * fresh RgMolecule after each comparison.
    */
   private Molecule dbMol;
   private ArrayBlockingQueue<Queue<SContext>> screened = null;
   /**
    * The batch currently being drained; it is kept between calls so that each batch taken from the
    * queue is used up element by element before the next take.
    */
   private Queue<SContext> screenedBatch = null;
   private MolSetSearchImpl.ThreadData threadData;
   
   public ABASThread(final MolSetSearchImpl molSetSearchImpl, final MolSetSearchImpl.ThreadData threadData, final int priority, final ScreenedQueueHandler sqh, final IntVector noSmiles) {
      super("JCS/ABAS #" + threadData.threadNum);
      this.molSetSearchImpl = molSetSearchImpl;
      this.threadData = threadData;
      this.dbMol = null;
      
      screened = sqh.getScreenedQueue();
      
      this.setPriority(priority);
      this.canRun = true;
   }

   // receive the next element from the queue. This returns NULL if a poison element has been found.
   private SContext getNextIndex(int [] cdIds, ArrayList<Object> chemTermData) throws InterruptedException, PersistenceException {
	  // take() blocks until the producer supplies a batch; an InterruptedException goes up to run,
	  // where the catch-all handler records it.
	  if (screenedBatch == null || screenedBatch.isEmpty()) {
	      screenedBatch = screened.take();
	  }
      SContext ctx = screenedBatch.remove();
      // Identity comparison with the shared sentinel; returning null makes run leave its loop.
      if(ctx == SContext.POISON) {
    	  return null;
      }
      int cd_id = ctx.getCDID();
      if(molSetSearchImpl.chemicalTermsSubstitution != null) {
          try {
            List<Object> ctValues = null;
            // Lookups are serialized on the shared search object, because every ABAS thread uses
            // the same substitution instance.
            synchronized(molSetSearchImpl) {
              if(LOG.isTraceEnabled()) {
            	LOG.trace("chemicalTermsSubstitution is requested in ABAS thread");
            	LOG.trace("using cd_id on the first place: " + cd_id);
              }
            	
              ctValues = molSetSearchImpl.chemicalTermsSubstitution
                .getAutcalcValue(cd_id);
            }
            chemTermData.addAll(ctValues); 
          } catch (PersistenceException e) {
            // The failure is reported and logged, but ctx is still returned, so matching goes on
            // without the term values.
            molSetSearchImpl.handleUnexpectedError(e);
            if(LOG.isErrorEnabled()) LOG.error(e);
          }	  
      }
      
      return ctx;
   }

   /**
    * {@inheritDoc}
    * 
    * @see MolSetSearchImpl.CxThread#halt()
    */
   @Override
   public void halt() {
       if(LOG.isDebugEnabled()) LOG.debug("Abas thread halt is requested.");
      // Clearing the flag ends the loop at its next check, and stopping the search object ends a
      // comparison that is in progress.
      canRun = false;
      threadData.molSearch.stop();
   }
   
   public void run() {
     int id = 0;
     try
     {
    	 if(LOG.isDebugEnabled()) 
    		 LOG.debug("Start of ABAS#" + threadData.threadNum + ": " + molSetSearchImpl.getElapsedSearchTime());
    	 int count = 0;
    	 int[] cd_id;
    	 boolean matchCountIncludesZero = false;
    	 
         int sType = molSetSearchImpl.searchOptions.getSearchType();
    	 final CDMarkushHandlerCache markushHandlerCache;
         if(molSetSearchImpl.markushTable) {
           markushHandlerCache = new CDMarkushHandlerCache( CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED, CDMarkushHandlerCache.CacheBehavior.CACHEFIRST );
         } else {
           markushHandlerCache = null;
         }
    	 
         
         // The full comparison is skipped for search type 1, or for search type 2 with a
         // structural-key query, unless a chemical terms filter or formula search is active;
         // screened targets then count as hits directly.
         boolean isABASNotNeeded = 
        		 (((sType == 1) || 
        		   (molSetSearchImpl.queryIsStructuralKey && (sType == 2)))
                  && !hasChemTermsFilter() && !molSetSearchImpl.formulaSearchEnabled);
         
         if(molSetSearchImpl.searchOptions.getMatchCountOptions() != null) {
        	 matchCountIncludesZero = molSetSearchImpl.searchOptions.getMatchCountOptions().isMatchCountIncludesZero();
         }
    	 
         cd_id = new int[1];
         while(canRun && !molSetSearchImpl.stopRequested && !molSetSearchImpl.maxTimeReached && !molSetSearchImpl.maxResultCountReached)
    	 {
            count++;
            // check the timeout only on every 100th structure
            if(count % 100 == 0) {
            	molSetSearchImpl.timer.checkTimeout();
            }
        	// A fresh list is made for each target so that term values never carry over between
        	// molecules; it stays null when no substitution is set up.
        	final ArrayList<Object> ctData = (molSetSearchImpl.chemicalTermsSubstitution == null) ? null : new ArrayList<Object>();
            final SContext ctx = getNextIndex(cd_id, ctData);
            if(ctx == null) {
            	break;
            }
            id = ctx.getCDID();
            molSetSearchImpl.currentId = id;

		    assert(molSetSearchImpl.isScreenedContainsIndices);

		    // Should do ABAS from the sets
		    if(!isABASNotNeeded && (!matchCountIncludesZero || molSetSearchImpl.nonHits.indexOfWithBinarySearch(ctx.getCacheIndex()) == -1))
		    {
		       long startTime = System.nanoTime();
		       long importTime = 0;
                
		       try
		       {
                dbMol = molSetSearchImpl.targetCollection.getMolecule(ctx.getTargetIndexEntry(), markushHandlerCache);
                // Marks the end of loading, so the diagnostics can split load time from match
                // time; if loading throws, importTime stays 0.
                importTime = System.nanoTime();
                
                final boolean matching;
                if(LOG.isTraceEnabled()) LOG.trace(String.format("Thread %d performs search",threadData.threadNum));
                matching = molSetSearchImpl.isMatching(dbMol, threadData, true, id, ctData);
                
                if(LOG.isTraceEnabled()) LOG.trace(String.format("Thread %d search done",threadData.threadNum));
                molSetSearchImpl.addHit(ctx, matching);
                if (molSetSearchImpl.markushTable) dbMol = new RgMolecule();      // a new RgMolecule for every cycle
		       } catch (Exception e) {
		    	  Molecule qMol = threadData.molSearch.getQuery();
		    	  String query = qMol != null ? molSetSearchImpl.exportToMrv(qMol) : "";
		          molSetSearchImpl.handleQueryTargetComparisonError( query, e, id, -1);
		       } finally {
		          long endTime = System.nanoTime();
		          if(JChemConfiguration.getInstance().getDiagnosticsMode()) {
		        	  ctx.getTargetIndexEntry().getDiagnostics().searchTimes(startTime, importTime, endTime);
		          }
		          // Runs after every comparison, failed or not, so the time limit is enforced
		          // between targets.
		          molSetSearchImpl.checkMaxTime();
		       }
		    }
            else // no ABAS needed => it is a hit
            {
          	   molSetSearchImpl.addHit(ctx, true);
            }
    	 }
     } catch (Throwable th) {
        molSetSearchImpl.setError(th);
        molSetSearchImpl.setProgressMessage("An error occured during ABAS.");
        LOG.error("Error during ABAS in \""+molSetSearchImpl.targetCollection+"\" for cd_id: "+id, th);
        molSetSearchImpl.threadRunner.abort();
      }
     finally { 
       if(LOG.isDebugEnabled()) LOG.debug("End of ABAS in thread: " + threadData.threadNum + " time: " + (System.currentTimeMillis() - molSetSearchImpl.startTime));
       // Hitting a shared limit aborts the runner, so that workers still blocked or running also
       // finish.
       if(molSetSearchImpl.stopRequested || molSetSearchImpl.maxTimeReached || molSetSearchImpl.maxResultCountReached)
           molSetSearchImpl.threadRunner.abort();
     }
   }
   
   private boolean hasChemTermsFilter() {
	   return (molSetSearchImpl.searchOptions.getChemTermsFilter() != null);
   }
}

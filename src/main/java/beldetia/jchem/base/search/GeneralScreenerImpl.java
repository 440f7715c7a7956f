/*
 * Screens cached target structures and reactions against a query by fingerprint bits and, for
 * structure caches, by an optional screen-handler descriptor. getBeforeEnumScreened returns cache
 * indices that pass, for a few search types only. putScreenedToQueue0 sends each context to the
 * structure or reaction path, and each path passes matches to ScreenedQueueHandler.put and
 * failures to addNonHit. addStructure stores a per-target descriptor with setSHBAfter, which the
 * later screens read back with getSHBAfter. Reaction screening depends on cfpColumnCount, which
 * must be set through setCfpColumnCount first.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.search.GeneralScreenerCache;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.MoleculePersister;
import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.ScreenHandlerCreator;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GeneralScreenerImpl extends
		ScreenerBase<TargetCollection.StructureWithFlags> implements GeneralScreenerCache {
	private static final Logger logger = Logger.getLogger(GeneralScreenerImpl.class.getName());
    /**
     * The number of leading fingerprint int columns that reaction screening turns into a chemical
     * hashed fingerprint; the remaining columns are structural keys. It defaults to 0 until it is
     * set.
     */
    private int cfpColumnCount;
	
	public GeneralScreenerImpl(JChemCache<TargetCollection.StructureWithFlags> jchemCache, int initialCapacity) {
		super(jchemCache, initialCapacity);

		createScreenHandlerBytes();
	}
	
	/**
	 * Each call builds a new handler, and each screening method creates its own before looping
	 * over targets.
	 */
	private ScreenHandlerBytes createScreenHandlerBytes() {
		final ScreenHandlerCreator shc = new ScreenHandlerCreator();
		return shc.constructScreenHandler().getBytesHandler();
	}

	@Override
	public IntVector getBeforeEnumScreened(int[] fp, int[] fp_noRing,
			byte[] queryDescr, JChemSearchOptions searchOptions,
			IntVector candidates, boolean isIndices, IntVector nonHits) throws PersistenceException {
		final int searchType = searchOptions.getSearchType();
		// Only structure caches with search type 2, 4 or 7 are prefiltered here; otherwise null is
		// returned and no candidate list is produced.
		final boolean priorityScreening = getCacheType().isStructure()
		&& ((searchType == 2)
			|| (searchType == 4)
			|| (searchType == 7));
		if(!priorityScreening) {
			return null;
		}
		final IntVector screened = new IntVector();
		final boolean notScreenedIsNeeded = nonHits != null;
		boolean useHandler=false;
		ScreenHandlerBytes shb=null;
		ScreenOptions screenOptions=null;
		// The descriptor check is used only when a query descriptor is supplied and the options
		// can be turned into DefaultScreenOptions; any failure falls back to fingerprint screening
		// alone.
		if(queryDescr!=null) {
			try {
				screenOptions=new DefaultScreenOptions(searchOptions);
				useHandler=true;
				shb=createScreenHandlerBytes();
			} catch (Exception e){
				if (logger.isLoggable(Level.FINER)) {
					logger.log(Level.FINER, "Unsupported search options: "+searchOptions);
				}
				useHandler=false;
			}
		}
		
		assert isIndices;
		final Fingerprint fpNoRingBB = Fingerprint.fromIntArray(fp_noRing);
		final Fingerprint fpBB = Fingerprint.fromIntArray(fp);

		for(int i = 0, size = candidates.size(); i < size; i++) {
			final int index = candidates.get(i);
			final IMolIndexEntry tSdm = getScreenDataModel(index);
			boolean match=true;
			
			// Targets stored without ring information are compared with the no-ring query
			// fingerprint, so ring bits the target lacks cannot reject it.
			final Fingerprint fpQuery = tSdm.getFlags().isNoRingInfoInFp() ? fpNoRingBB : fpBB;
        	final Fingerprint targetFp = tSdm.getFingerprint();
			if(match) {
				match = targetFp.contains(fpQuery);
			}
		
			if(match && useHandler) {
				match = getHandlerMatch(shb, queryDescr, screenOptions, tSdm.getSHBAfter());
			}

			if(!match) {
				if(notScreenedIsNeeded) {
					// nonHits collects CD_IDs, while screened collects cache indices.
					nonHits.addElement(tSdm.getCDID());
				}
			} else {
				screened.add(index);
			}
		}
		return screened;
	}
	
	// returns true if the target has no descriptor or the screen accepts it
	private boolean getHandlerMatch(ScreenHandlerBytes shb, byte[] queryDescr, ScreenOptions screenOptions, byte[] targetDescr) {
		// A null target descriptor lets the target pass, so a target whose descriptor could not be
		// generated is never rejected at this step.
		return (targetDescr == null) || shb.accept(queryDescr, targetDescr, screenOptions);
	}


	@Override
	protected final void putScreenedToQueue0(
			final int[] fp, final int[] fp_noRing, final Molecule query, final JChemSearchOptions searchOptions, final boolean isFPEquivalenceRequired, final ScreenedQueueHandler sqh, List<SContext> ctxs)
	throws DatabaseSearchException, PersistenceException, InterruptedException {

		if(logger.isLoggable(Level.FINER)) {
			logger.finer("Start screening structures");
		}


		// Markush caches are refused with an exception rather than screened.
		if(!getCacheType().isMarkush()) {
			boolean useScreenHandler=true;

			// The screen handler is used only for structure caches under search type 2; other
			// types and cache kinds rely on fingerprints alone.
			if(getCacheType().isStructure()) {
				if (searchOptions.getSearchType() != 2) {
					useScreenHandler=false;
				}
			} else {
				useScreenHandler=false;
			}

			putScreenedToQueueStructure(
					fp,fp_noRing,query,searchOptions, useScreenHandler,isFPEquivalenceRequired,sqh, ctxs);
		} else {
			throw new DatabaseSearchException("Unable to handle markush tables with this cache implementation!");
		}

		if(logger.isLoggable(Level.FINER)) {
			logger.finer(sqh.getScreenedCount()+" structures passed the screening process");
			logger.finer("Finished screening structures");
		}
	}


	private final void putScreenedToQueueStructure(
			final int[] fp,
			final int[] fp_noRing,
			final Molecule query,
			final JChemSearchOptions searchOptions,
			final boolean useScreenHandler,
			final boolean isFPEquivalenceRequired,
			final ScreenedQueueHandler sqh, final List<SContext> ctxs)
	throws PersistenceException, InterruptedException {
		// For search type 6 the containment is reversed: the query fingerprint must contain the
		// target's, instead of the target containing the query's.
		final boolean isSuperstructure = 
            (searchOptions.getSearchType() == 6);
        
        // Reaction caches take their own path, which never applies the screen handler.
        if(getCacheType().isReaction()) {
        	putScreenedReactionToQueue(fp, fp_noRing, isSuperstructure, isFPEquivalenceRequired, sqh, ctxs);
        	return;
        }

		boolean useHandler = (useScreenHandler && getCacheType().isStructure());
        final ScreenHandlerBytes shb = useHandler ? createScreenHandlerBytes() : null;
		
		ScreenOptions screenOptions = null;
		
		byte[] queryDescr = null;
		
		// The query descriptor is built from the general representation, as addStructure does for
		// targets, so that both descriptors are comparable.
		if(useHandler) {
            try {
    			screenOptions = new DefaultScreenOptions(searchOptions);
            	final Molecule generalRepresentation = PolymerMatcher.getGeneralRepresentation(query);
            	queryDescr = shb.generateQueryDescriptor(generalRepresentation, screenOptions);
            	
        		useHandler = true;
                
            } catch(Exception e) {
            	// Any failure switches off the descriptor check for the whole run, and the
            	// fingerprint result alone decides.
            	useHandler = false;
            	if(logger.isLoggable(Level.FINER)) {
            		final String screenName = shb != null ? shb.getClass().getCanonicalName() : "null";
	            	logger.log(Level.FINER, "Descriptor generation failed for query structure (screen method: " + screenName + ")");
            	}
            }
		}
		
		final Fingerprint fpNoRingBB = Fingerprint.fromIntArray(fp_noRing);
		final Fingerprint fpBB = Fingerprint.fromIntArray(fp);

		for (final SContext ctx : ctxs) {
			final IMolIndexEntry tSdm = ctx.getTargetIndexEntry();
			byte[] targetDescr;
			boolean match=true;
			if(isFPEquivalenceRequired) {
				boolean noRingInfo = tSdm.getFlags().isNoRingInfoInFp();

				final Fingerprint fpQuery = noRingInfo ? fpNoRingBB : fpBB;
                final Fingerprint targetFp = tSdm.getFingerprint();
                
                // Exact equality is demanded only when the target has ring information; without it
                // the fingerprints differ by design, so containment is used instead.
                if(!noRingInfo) {
                    match = fpQuery.equals(targetFp);
                } else {
                    if(isSuperstructure) {
                        match = fpQuery.contains(targetFp);
                    } else {
                    	match = targetFp.contains(fpQuery);
                    }
                }
			} else {
				boolean noRingInfo = tSdm.getFlags().isNoRingInfoInFp();
				
				final Fingerprint fpQuery = noRingInfo ? fpNoRingBB : fpBB;
				final Fingerprint targetFp = tSdm.getFingerprint();
				
				if(isSuperstructure) {
					match = fpQuery.contains(targetFp);
				} else {
					match = targetFp.contains(fpQuery);
				}
			}
			if(match && useHandler) {
				targetDescr = tSdm.getSHBAfter();
				match = getHandlerMatch(shb, queryDescr, screenOptions, targetDescr);
			}
			if(!match) {
				sqh.addNonHit(ctx);
			} else {
				final int cd_id = tSdm.getCDID();
				sqh.put(cd_id, ctx, false);
			}            
		}
	}
    
	private final void putScreenedReactionToQueue(
			final int[] fp,
            final int[] fp_noRing,
            final boolean isSuperstructure,
            final boolean isFPEquivalenceRequired,
            final ScreenedQueueHandler sqh, final List<SContext> ctxs) throws InterruptedException {

		final Fingerprint fpNoRingBB = Fingerprint.fromIntArray(fp_noRing);
		final Fingerprint fpBB = Fingerprint.fromIntArray(fp);

		for (final SContext ctx : ctxs) {
			final IMolIndexEntry tSdm = ctx.getTargetIndexEntry();
			boolean match=true;
			final boolean noRingInfo = tSdm.getFlags().isNoRingInfoInFp();
			final int[] cloneTargetFp = tSdm.getFingerprint().asArray();
            // The first cfpColumnCount ints are turned into a chemical hashed fingerprint, and the
            // structural key columns after them are appended unchanged. For example, with 20
            // fingerprint columns and cfpColumnCount 16, columns 16 to 19 are appended.
            final int[] r_fp = ReactionFingerprint.getChemicalHashedFingerprint(cloneTargetFp, cfpColumnCount);
            final int structuralKeyColumns = getFpColumnCount() - cfpColumnCount;
            final Fingerprint targetFingerprint = Fingerprint
                .fromIntArray(r_fp)
                .append(Fingerprint.fromSubArray(
             	   cloneTargetFp, cfpColumnCount, structuralKeyColumns));

			final Fingerprint query = noRingInfo ? fpNoRingBB : fpBB;
            if(isFPEquivalenceRequired) {
            	if(!noRingInfo) {
                    match = targetFingerprint.equals(query);
            	} else {
            		if(isSuperstructure) {
            			match = query.contains(targetFingerprint);
                	} else {
                		match = targetFingerprint.contains(query);
                	}
            	}
			} else {
				if(isSuperstructure) {
                    match = query.contains(targetFingerprint);
				} else {
                    match = targetFingerprint.contains(query);
                }
			}
			if(!match) {
				sqh.addNonHit(ctx);
			} else {
				final int cd_id = tSdm.getCDID();
				sqh.put(cd_id, ctx, false);
			}            
		}
	}


	/**
	 * Descriptors are generated only for structure caches. A structure that fails to load or is
	 * unsupported is logged at FINER and left without a descriptor, which getHandlerMatch then
	 * lets pass.
	 */
	@Override
	public void addStructure(int cd_id, int itemCount,
			TargetCollection.StructureWithFlags smilesWithFlags,
			IMolIndexEntry sdm)
			throws PersistenceException {
		if(getCacheType().isStructure()){
			String smiles = smilesWithFlags.getStructures();
			StructureFlags flags = smilesWithFlags.getFlags();
			
			try {
				MoleculePersister mp = new MoleculePersister(smiles, flags);
				final Molecule mol = mp.getMol();
				final Molecule generalRepresentation = PolymerMatcher.getGeneralRepresentation(mol);				

				ScreenHandlerBytes shb;
				shb = createScreenHandlerBytes();
				byte[] targetDescr = shb.generateTargetDescriptor(generalRepresentation);
				sdm.setSHBAfter(targetDescr);
			} catch (IOException e) {
				logger.log(Level.FINER, "Unable to load structure with cd_id: " + cd_id + " structure '" + smiles + "'");
			} catch (UnsupportedMoleculeException e) {
				logger.log(Level.FINER, "Can't generate descriptor for structure with cd_id: " + cd_id  + " structure '" + smiles + "'");
			}
		}
	}


	@Override
	public void setCfpColumnCount(int cfpColumnCount) {
		this.cfpColumnCount = cfpColumnCount;
	}

	/**
	 * Holds no state of its own to clear, so resetting does nothing.
	 */
	@Override
	public void resetCache() {
	}


	@Override
	public boolean growCapacity(int newSize) {
		// Reports success without changing anything; getSize and getCapacity return -1 in the same
		// way, and swap does nothing.
		return true;
	}

	@Override
	public long getSize() {
		return -1;
	}

	public void swap(int i1, int i2) {
	}

	@Override
	public int getCapacity() {
		return -1;
	}


}

// Stand-in for the vendor toolkit's JChemCache, written from its callers: holds a structure table's rows in memory as index entries.
package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.cache.CacheChanges;
import beldetia.jchem.base.persist.cache.CacheUpdater;
import beldetia.jchem.base.persist.cache.impl.CacheUpdaterLogTable;
import beldetia.jchem.base.persist.impl.sql.search.CacheStatus;
import beldetia.jchem.base.persist.search.GeneralScreenerCache;
import beldetia.jchem.base.persist.search.ScreenerCache;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.util.ConnectionHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

/**
 * The in-memory image of one structure table: an index entry per row (cd_id, prepared structure, flags,
 * hash, fingerprint) at its cache index, and the original structures when the updater keeps the rows
 * out of the database. Every load builds a new state and then swaps it in, so readers see the old or the
 * new one whole. Deleted rows are dropped and the remaining entries renumbered.
 *
 * @param <T> payload handed to the screener cache: TargetCollection.StructureWithFlags, or byte[][] for Markush
 */
public class JChemCache<T> implements Iterable<IMolIndexEntry> {

	private static final Log log = LogFactory.getLog(JChemCache.class);

	private record State(List<IMolIndexEntry> list, Map<Integer, Integer> ids, Map<Integer, byte[]> orig) {
		State() {
			this(new ArrayList<>(), new HashMap<>(), new HashMap<>());
		}
	}

	private final String table;
	private final String validityTimestamp;
	private final CacheUpdater updater;
	private final StructureCollectionType type;
	private final int cfpCount;
	private final int fpCount;
	private final int mdCount;
	private final AtomicInteger refCount = new AtomicInteger();
	private ScreenerCache<T> screener;
	private volatile State state = new State();
	private volatile boolean loaded;
	private Map<Integer, Exception> fails = new HashMap<>();
	private long lastLoadTime;

	public JChemCache(TargetCollectionMetaData meta, CacheUpdater updater, String[] markushDescriptorNames) {
		this.updater = updater;
		table = meta.getQualifiedCollectionName();
		validityTimestamp = meta.getValidityTimestamp();
		type = meta.getCollectionType();
		cfpCount = (meta.getNumberOfBits() + 31) / 32;
		fpCount = cfpCount + meta.getNumberOfStructuralFPColumns();
		mdCount = type.isMarkush() ? markushDescriptorNames.length : 0;
	}

	/** Attaches the screener cache fed while loading and gives it the fingerprint column counts. */
	public void setScreenerCache(ScreenerCache<T> screener) {
		this.screener = screener;
		screener.setFpColumnCount(fpCount);
		if ((Object) screener instanceof GeneralScreenerCache g) {
			g.setCfpColumnCount(cfpCount);
		}
	}

	/**
	 * Reads the whole table on the first call (and when this process's cache id had expired); later calls
	 * apply the changes recorded by the updater: isValid, markChanges, getChanges, the changed rows from
	 * getStructureRecordRetriever, deleteMarkedChanges. With registrationNeeded a log-table cache registers
	 * this process's cache id first and purges the logs of expired ids. Returns CacheStatus bits
	 * (1 &lt;&lt; ordinal): UPDATED when rows were read, LOADED when nothing changed, UNSUCCESFUL on an error,
	 * UNSUCCESFUL|OUT_OF_MEMORY when the pool's limits are exceeded. Rows that failed are in getFails().
	 */
	public synchronized int loadCache(ConnectionHandler ch, boolean registrationNeeded) throws SQLException {
		long t0 = System.currentTimeMillis();
		fails = new HashMap<>();
		try {
			boolean full = !loaded;
			if (registrationNeeded && updater instanceof CacheUpdaterLogTable) {
				String id = PrivateCacheRegistrationUtil.getCacheID();
				full |= !CacheRegistrationUtil.register(ch, id);
				List<String> expired = CacheRegistrationUtil.expire(ch, CachePool.getInstance().getExpirationHours(), id);
				if (!expired.isEmpty()) {
					updater.removeLogsForExpiredCacheids(ch, expired);
				}
			}
			int status = bit(CacheStatus.STATUS_UPDATED);
			if (full && updater.isStoredInDB()) {
				updater.markChanges(ch);
				reload(ch);
				updater.deleteMarkedChanges(ch);
			} else if (!updater.isValid(ch)) {
				update(ch);
			} else {
				status = bit(CacheStatus.STATUS_LOADED);
			}
			loaded = true;
			return CachePool.getInstance().isOverLimit() ? outOfMemory() : status;
		} catch (PersistenceException | SQLException | RuntimeException e) {
			log.error("Could not load the cache of " + table, e);
			// changes marked in this round are lost, so the next load reads everything
			loaded = false;
			return bit(CacheStatus.STATUS_UNSUCCESFUL);
		} catch (OutOfMemoryError e) {
			return outOfMemory();
		} finally {
			lastLoadTime = System.currentTimeMillis() - t0;
		}
	}

	private int outOfMemory() {
		state = new State();
		loaded = false;
		return bit(CacheStatus.STATUS_UNSUCCESFUL) | bit(CacheStatus.STATUS_OUT_OF_MEMORY);
	}

	private static int bit(CacheStatus s) {
		return 1 << s.ordinal();
	}

	private void reload(ConnectionHandler ch) throws PersistenceException {
		screener.resetCache();
		State s = new State();
		add(s, updater.getStructureRecordRetriever(ch).getRecordIterator(null, columns()));
		state = s;
	}

	private void update(ConnectionHandler ch) throws PersistenceException {
		updater.markChanges(ch);
		CacheChanges c = updater.getChanges(ch);
		State s = state;
		Set<Integer> ids = new LinkedHashSet<>();
		for (IntVector v : List.of(c.getUpdates(), c.getInserts(), c.getDeletes())) {
			for (int i = 0; i < v.size(); i++) {
				ids.add(v.get(i));
			}
		}
		if (c.isLoadByComparingIDList()) {
			// ids inserted or deleted in groups: compare the table's ids with the cached ones
			Set<Integer> db = new HashSet<>();
			CloseableExIterator<StructureRecord, PersistenceException> it =
					updater.getStructureRecordRetriever(ch).getRecordIterator(null, List.of("CD_ID"));
			try {
				while (it.hasNext()) {
					db.add(it.next().getId().intValue());
				}
			} finally {
				it.close();
			}
			for (Integer id : db) {
				if (!s.ids().containsKey(id)) {
					ids.add(id);
				}
			}
			for (Integer id : s.ids().keySet()) {
				if (!db.contains(id)) {
					ids.add(id);
				}
			}
		}
		if (c.isLoadAll() || updater.isFullReloadNeeded(ids.size(), s.list().size())) {
			reload(ch);
		} else {
			apply(ch, ids);
		}
		updater.deleteMarkedChanges(ch);
	}

	/** Drops the given ids, renumbers the rest and reads the given ids again (deleted ones yield nothing). */
	private void apply(ConnectionHandler ch, Set<Integer> ids) throws PersistenceException {
		State old = state;
		State s = new State();
		for (IMolIndexEntry e : old.list()) {
			if (!ids.contains(e.getCDID())) {
				IMolIndexEntry n = e.getCacheIndex() == s.list().size() ? e : copy(e, s.list().size());
				s.ids().put(n.getCDID(), n.getCacheIndex());
				s.list().add(n);
			}
		}
		s.orig().putAll(old.orig());
		s.orig().keySet().removeAll(ids);
		IntVector v = new IntVector(ids.size());
		for (int id : ids) {
			v.add(id);
		}
		add(s, updater.getStructureRecordRetriever(ch).getRecordIterator(v, columns()));
		state = s;
	}

	private static IMolIndexEntry copy(IMolIndexEntry e, int idx) {
		MolIndexEntry n = new MolIndexEntry(idx);
		n.setCDID(e.getCDID());
		n.setHash(e.getHash());
		n.setSmiles(e.getSmiles());
		n.setMarkush(e.getMarkush());
		n.setFlags(e.getFlags());
		n.setFingerprint(e.getFingerprint());
		n.setSHBAfter(e.getSHBAfter());
		n.setMDData(e.getMDData());
		return n;
	}

	private List<String> columns() {
		List<String> c = new ArrayList<>(List.of("CD_ID", "CD_FLAGS", "CD_HASH",
				type.isMarkush() ? "CD_MARKUSH" : type.isQuery() ? "CD_SMARTS" : "CD_SMILES"));
		for (int i = 1; i <= fpCount; i++) {
			c.add("CD_FP" + i);
		}
		for (int i = 0; i < mdCount; i++) {
			c.add(i + ".MD_DATA");
		}
		if (!updater.isStoredInDB()) {
			c.add("CD_STRUCTURE");
		}
		return c;
	}

	private void add(State s, CloseableExIterator<StructureRecord, PersistenceException> it) throws PersistenceException {
		try {
			while (it.hasNext()) {
				StructureRecord r = it.next();
				// the direct updater yields null for a deleted id
				if (r != null) {
					add(s, r);
				}
			}
		} finally {
			it.close();
		}
	}

	/** Appends the row's entry and hands it to the screener cache; a failure is kept in fails under the cd_id. */
	@SuppressWarnings("unchecked")
	private void add(State s, StructureRecord r) {
		int id = r.getId().intValue();
		try {
			MolIndexEntry e = new MolIndexEntry(s.list().size());
			e.setCDID(id);
			e.setFlags(r.getFlags());
			Integer hash = r.getHash();
			if (hash != null) {
				e.setHash(hash);
			}
			e.setFingerprint(Fingerprint.fromIntArray(r.getFingerPrints()));
			Object payload = null;
			if (type.isMarkush()) {
				e.setMarkush(r.getMarkushData());
				byte[][] md = new byte[mdCount][];
				for (int i = 0; i < mdCount; i++) {
					md[i] = r.getMarkushDescriptor(i);
				}
				payload = md;
			} else {
				String str = type.isQuery() ? r.getSmarts() : r.getSmiles();
				if (str != null) {
					e.setSmiles(str.getBytes(StandardCharsets.US_ASCII));
					payload = new TargetCollection.StructureWithFlags(str, e.getFlags());
				}
			}
			s.ids().put(id, e.getCacheIndex());
			s.list().add(e);
			if (!updater.isStoredInDB()) {
				s.orig().put(id, r.getStructureAsByteArray());
			}
			if (payload != null) {
				screener.addStructure(id, e.getCacheIndex(), (T) payload, e);
			}
		} catch (Exception ex) {
			fails.put(id, ex);
		}
	}

	public CacheUpdater getCacheUpdater() {
		return updater;
	}

	public ScreenerCache<T> getScreenerCache() {
		return screener;
	}

	@Override
	public Iterator<IMolIndexEntry> iterator() {
		return state.list().iterator();
	}

	public IMolIndexEntry getIndexEntry(int idx) {
		return state.list().get(idx);
	}

	public int getStructureCount() {
		return state.list().size();
	}

	/** Fingerprint ints per structure: hashed part plus structural keys. */
	public int getFPColumnCount() {
		return fpCount;
	}

	/** Cache index of the cd_id, or -1. */
	public int findID(int cdId) {
		Integer idx = state.ids().get(cdId);
		return idx == null ? -1 : idx;
	}

	/** cd_id at the cache index, or -1. */
	public int getID(int idx) {
		List<IMolIndexEntry> l = state.list();
		return idx >= 0 && idx < l.size() ? l.get(idx).getCDID() : -1;
	}

	private static IntVector map(int n, IntUnaryOperator f) {
		IntVector v = new IntVector(n);
		for (int i = 0; i < n; i++) {
			v.add(f.applyAsInt(i));
		}
		return v;
	}

	public IntVector getAllIDs() {
		List<IMolIndexEntry> l = state.list();
		return map(l.size(), i -> l.get(i).getCDID());
	}

	public IntVector getAllIndices() {
		return map(getStructureCount(), i -> i);
	}

	/** Parallel to ids, -1 where an id is not cached. */
	public IntVector convertIDsToIndices(IntVector ids) {
		return map(ids.size(), i -> findID(ids.get(i)));
	}

	public IntVector convertIndicesToID(IntVector indices) {
		return map(indices.size(), i -> getID(indices.get(i)));
	}

	/** Index of cdId; when it is absent and findNextLarger is set, that of the smallest larger cd_id; else -1. */
	public int getIndex(int cdId, boolean findNextLarger) {
		int idx = findID(cdId);
		if (idx >= 0 || !findNextLarger) {
			return idx;
		}
		IMolIndexEntry best = null;
		for (IMolIndexEntry e : state.list()) {
			if (e.getCDID() > cdId && (best == null || e.getCDID() < best.getCDID())) {
				best = e;
			}
		}
		return best == null ? -1 : best.getCacheIndex();
	}

	public String getStructureString(int idx) {
		byte[] b = getStructureStringInBytes(idx);
		return b == null ? null : new String(b, StandardCharsets.US_ASCII);
	}

	/** The prepared structure: SMILES (SMARTS for query tables), or the Markush data. */
	public byte[] getStructureStringInBytes(int idx) {
		IMolIndexEntry e = getIndexEntry(idx);
		return type.isMarkush() ? e.getMarkush() : e.getSmiles();
	}

	/** Only caches whose rows are not stored in the database keep the original structures. */
	public boolean isOriginalStructureCached() {
		return !updater.isStoredInDB();
	}

	public byte[] getOriginalStructure(int idx) {
		return state.orig().get(getID(idx));
	}

	public boolean isHashCached() {
		return true;
	}

	public Integer getHash(int idx) {
		return getIndexEntry(idx).getHash();
	}

	public boolean isMdDataCached() {
		return false;
	}

	/** Descriptor data is not cached (isMdDataCached() is false). */
	public byte[] getMdData(int idx, String descriptor) {
		return null;
	}

	/** Copies the stored fingerprint ints into fp; words past the stored ones are set to 0. */
	public void getSimilarityDescriptor(int idx, int[] fp) {
		int[] a = getIndexEntry(idx).getFingerprint().asArray();
		int n = Math.min(a.length, fp.length);
		System.arraycopy(a, 0, fp, 0, n);
		Arrays.fill(fp, n, fp.length, 0);
	}

	/** The stored fingerprint ints as big-endian bytes, as many as fit. */
	public void getSimilarityDescritporInBytes(int idx, byte[] fp) {
		int[] a = getIndexEntry(idx).getFingerprint().asArray();
		ByteBuffer b = ByteBuffer.wrap(fp);
		for (int i = 0; i < a.length && b.remaining() >= 4; i++) {
			b.putInt(a[i]);
		}
	}

	public void incrementRefCount() {
		refCount.incrementAndGet();
	}

	public void decrementRefCount() {
		refCount.decrementAndGet();
	}

	/** Rows of the last load that failed, by cd_id. */
	public Map<Integer, Exception> getFails() {
		return fails;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Estimated bytes: a fixed overhead per entry, its fingerprint and its byte arrays. */
	public long getSize() {
		State s = state;
		long n = 0;
		for (IMolIndexEntry e : s.list()) {
			n += 64 + 4L * fpCount + len(e.getSmiles()) + len(e.getMarkush()) + len(e.getSHBAfter()) + len(e.getMDData());
		}
		for (byte[] b : s.orig().values()) {
			n += len(b);
		}
		return n;
	}

	private static int len(byte[] b) {
		return b == null ? 0 : b.length;
	}

	/** No size-measuring agent here: the same estimate as getSize(). */
	public long getInstrumentedSize() {
		return getSize();
	}

	/** Milliseconds the last load took. */
	public long getLastLoadTime() {
		return lastLoadTime;
	}

	public StructureCollectionType getCollectionType() {
		return type;
	}

	public String getCollectionName() {
		return table;
	}

	/** The table's validity timestamp when this cache was made; a re-created table has another. */
	public String getValidityTimestamp() {
		return validityTimestamp;
	}
}

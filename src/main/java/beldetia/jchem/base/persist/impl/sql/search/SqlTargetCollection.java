/*
 * Serves a structure table's search targets (prepared structures, original structures, flags,
 * hashes, fingerprints and descriptor data) either from an in-memory JChemCache or, when there is
 * no cache or its updater keeps data in the database, by querying the table through record
 * retrievers. ID-based methods translate a cd_id to a cache index with findID before reading,
 * while the ...ByIdx and index methods take the cache position directly. In cartridge mode
 * original structures come from the indexed column of the cartridge table instead of cd_structure.
 * The cache is reference-counted: setJChemCache acquires it, releaseCache and close give it back,
 * and loadCache fills it using limits pushed into the shared cache pool. getContexts turns target
 * structures into search contexts, taking cache entries first and fetching screened IDs the cache
 * lacks from the database.
 */
package beldetia.jchem.base.persist.impl.sql.search;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.PersistenceConstants;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureLoadErrorHandler;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.jchem.base.persist.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.persist.search.AutocalcCtValueFilter;
import beldetia.jchem.base.persist.search.OriginalStructure;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.InputContext;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.MoleculePersister;
import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.driver.OracleConnection;

/**
 * The type parameter only types the cache field; every read goes through getCache(), which returns
 * it as JChemCache<?>.
 */
public class SqlTargetCollection<T> extends SqlTargetCollectionBase {

  private static final Logger logger = Logger.getLogger(SqlTargetCollection.class.getName());
  /**
   * Static, so the pool and the memory and expiration limits loadCache() writes into it are shared
   * by all instances of this class.
   */
  private static CachePool cachePool = CachePool.getInstance();
  public static final int DEFAULT_INITIAL_CACHE_CAPACITY = 1000;
  /**
   * Null until setJChemCache is called and again after releaseCache; methods that read it through
   * getCache() without a null check throw NullPointerException in that state.
   */
  private JChemCache<T> cache;
  private final StructureRecordRetriever structureRecordRetriever;
  /**
   * Set only in cartridge mode and null otherwise, which is why every use below is guarded by
   * isCartridgeMode().
   */
  private final StructureRecordRetriever indexTableStructureRecordRetriever;
  /**
   * One instance per collection; getMolecule standardizes under a lock on it, so concurrent
   * callers standardize one molecule at a time.
   */
  private QueryTargetStandardizer queryTargetStandardizer;

  public SqlTargetCollection(
          ConnectionHandler connectionHandler,
          TargetCollectionMetaData metaData, 
          String cartridgeIndexedTable, String cartridgeIndexedColumn)
          throws SQLException, PersistenceException {
    super(connectionHandler, metaData, cartridgeIndexedTable, cartridgeIndexedColumn);

    // Reads from the structure table alone and serves cd_id, flags, prepared structure, hash and
    // descriptor queries.
    structureRecordRetriever = new SqlStructureRecordRetriever(
            connectionHandler, getStructureTable());

    if (isCartridgeMode()) {
      // Also given the cartridge indexed table, so fields qualified as table.COLUMN can be
      // requested for original structures.
      indexTableStructureRecordRetriever = new SqlStructureRecordRetriever(
              connectionHandler,
              getStructureTable(),
              cartridgeIndexedTable);
    } else {
      indexTableStructureRecordRetriever = null;
    }

    // Built after super() so getMetaData() is available; it is configured with the collection type
    // and the standardizer from createStandardizer.
    queryTargetStandardizer = new QueryTargetStandardizer.Builder()
            .tableType(getMetaData().getCollectionType())
            .targetStandardizer(createStandardizer())
            .create();
  }

  /**
   * The flag is kept for the later loadCache(); the new cache's reference count is raised at once
   * through acquireCache.
   */
  public void setJChemCache(JChemCache<T> cache, boolean cacheRegistrationRequired) {
    this.cache = cache;
    this.cacheRegistrationNeeded = cacheRegistrationRequired;
    acquireCache();
  }
  
  @Override
  public String getPreparedStructureAsStringByIdx(int idx) throws PersistenceException {
    // idx is a cache position, not a cd_id; getPreparedStructureInBytes is the cd_id form.
    return getCache().getStructureString(idx);
  }
  
  @Override
  public byte[] getPreparedStructureInBytesByIdx(int idx) 
          throws PersistenceException {
    return getCache().getStructureStringInBytes(idx);
  }

  @Override
  public byte[] getPreparedStructureInBytes(int id) 
          throws PersistenceException {
    // Translates the cd_id to a cache position first; getContexts shows findID yielding -1 for an
    // ID the cache lacks.
    return getCache().getStructureStringInBytes(findId(id));
  }
  
  @Override
  public DataWithString getPreparedStructureInBytesWithFlags(int id) 
          throws PersistenceException {
    // Same fallback test as fetchSources and _getAllIds: with no cache, or when the cache updater
    // keeps data in the database, the row is read from the table.
    if (getCache() == null || getCache().getCacheUpdater().isStoredInDB()) {
      return getPreparedStructureInBytesByIdFromDb(id);
    }
    // Resolved once here; the returned object reads flags and bytes from the cache only when its
    // methods are called.
    final int index = getCache().findID(id);
    return new DataWithString() {
      @Override
      public String getString() throws PersistenceException {
        return getFlags(index).toString();
      }

      @Override
      public byte[] getData() {
        return getCache().getStructureStringInBytes(index);
      }
      
    };
  }
  
  private DataWithString getPreparedStructureInBytesByIdFromDb(int id) 
          throws PersistenceException {
    
    // The requested fields are the flags and the prepared-structure column for this collection
    // type, e.g. CD_SMILES for molecules, both upper-cased as in the other retriever calls.
    List<String> fieldNameList = new ArrayList<String>();
    fieldNameList.add("cd_flags".toUpperCase());
    fieldNameList.add(getPreparedStructureFieldName().toUpperCase());
    IntVector idList = new IntVector();
    idList.add(id);
    // Points the retriever at the collection's current connection handler before the query; every
    // retriever call in this class does the same.
    structureRecordRetriever.setConnectionHandler(getConnectionHandler());
    CloseableExIterator<StructureRecord, PersistenceException> iterator
            = structureRecordRetriever.getRecordIterator(idList, fieldNameList);
    try {
      // An ID with no row yields null rather than an exception.
      if (!iterator.hasNext()) {
        return null;
      }
      StructureRecord sr = iterator.next();
      // Both values are extracted before the finally closes the iterator, so the returned object
      // no longer depends on the record.
      final byte[] bytes = getPreparedStructureFieldValue(sr);
      final String flags = sr.getFlags().toString();
      return new DataWithString() {
        @Override
        public String getString() {
          return flags;
        }

        @Override
        public byte[] getData() {
          return bytes;
        }
      };
    } finally {
      iterator.close();
    }
  }

  /**
   * Maps the collection type to the column holding its prepared form: cd_smiles for molecules,
   * generic structures and reactions, cd_markush for Markush libraries, cd_smarts for query
   * structures; any other type throws IllegalArgumentException. The names are lower-case, and
   * fetchSources compares them case-sensitively.
   */
  private String getPreparedStructureFieldName() throws PersistenceException {
    switch (getCollectionType()) {
      case MOLECULES:
      case ANY_STRUCTURES:
      case REACTIONS: return "cd_smiles";
      case MARKUSH_LIBRARIES: return "cd_markush";
      case QUERY_STRUCTURES: return "cd_smarts";
      default: throw new IllegalArgumentException(
              "Unexpected collection type: " + getCollectionType());
    }
  }

  /**
   * Must agree with getPreparedStructureFieldName; strings become bytes with the platform default
   * charset, and a null column value gives null.
   */
  private byte[] getPreparedStructureFieldValue(StructureRecord structureRecord) throws PersistenceException {
    try {
      switch (getCollectionType()) {
        case MOLECULES:
        case ANY_STRUCTURES:
        case REACTIONS: {
          String smiles = structureRecord.getSmiles();
          if (smiles == null) {
            return null;
          }
          return smiles.getBytes();
        }
        case MARKUSH_LIBRARIES: return structureRecord.getMarkushData();
        case QUERY_STRUCTURES: {
          String smarts = structureRecord.getSmarts();
          if (smarts == null) {
            return null;
          }
          return smarts.getBytes();
        }
        default:
          throw new IllegalArgumentException(
                  "Unexpected collection type: " + getCollectionType());
      }
    } catch (UnsupportedEncodingException e) {
      throw new PersistenceException(e);
    }
  }

  @Override
  public OriginalStructure getOriginalStructureInBytes(int id) throws PersistenceException {
    // With cached originals the ID is resolved now, but the bytes and flags are read from the
    // cache only when the returned object's methods run.
    if (getCache().isOriginalStructureCached()) {
      final int index = getCache().findID(id);
      return new OriginalStructure() {

        @Override
        public byte[] getStructure() {
          return getCache().getOriginalStructure(index);
        }

        @Override
        public Boolean getChiralFlag() throws PersistenceException {
          // Chirality is whether the flag string contains "c"; a flag string of "c" gives true,
          // one without that letter gives false.
          String flags = getFlags(index).toString();
          return flags == null ? null : flags.contains("c");
        }
      };
    }

    IntVector idList = new IntVector();
    idList.add(id);

    List<String> fieldNameList = new ArrayList<String>();
    fieldNameList.add("cd_flags".toUpperCase());

    CloseableExIterator<StructureRecord, PersistenceException> iterator;
    // Cartridge mode requests the indexed column qualified by its table through the joined
    // retriever, upper-casing only the column part; otherwise CD_STRUCTURE comes from the
    // structure table.
    if (isCartridgeMode()) {
      fieldNameList.add(getCartridgeIndexedTable() + "."
              + getCartridgeIndexedColumn().toUpperCase());
      indexTableStructureRecordRetriever.setConnectionHandler(getConnectionHandler());
      iterator = indexTableStructureRecordRetriever.getRecordIterator(idList, fieldNameList);
    } else {
      fieldNameList.add("cd_structure".toUpperCase());
      structureRecordRetriever.setConnectionHandler(getConnectionHandler());
      iterator = structureRecordRetriever.getRecordIterator(idList, fieldNameList);
    }

    try {
      if (!iterator.hasNext()) {
        return null;
      }
      final StructureRecord sr = iterator.next();
      Object value;
      if(isCartridgeMode()){
        value = sr.getValue(getCartridgeIndexedTable() + "."
                  + getCartridgeIndexedColumn().toUpperCase());
        // The cartridge column is handled both as a String and as bytes; a String is encoded with
        // the default charset so the byte[] cast below works for either form.
        if(value instanceof String){
          value = ((String)value).getBytes();
        }
      } else {
        value = sr.getStructureAsByteArray();
      }
      final byte[] structure = (byte[]) value;
      final String flags = sr.getFlags().toString();
      // Computed eagerly, unlike the cached branch, because the record is not read again once the
      // iterator closes.
      final Boolean chiralFlag = flags == null ? null : flags.contains("c");
      
      return new OriginalStructure() {
        @Override
        public byte[] getStructure() {
          return structure;
        }

        @Override
        public Boolean getChiralFlag() {
          return chiralFlag;
        }
      };
    } finally {
      iterator.close();
    }
  }
  
  @Override
  public int findId(int id) {
    return getCache().findID(id);
  }

  @Override
  public int getID(int idx) {
    return getCache().getID(idx);
  }
  
  @Override
  public IntVector convertIndicesToID(IntVector list) {   
    return getCache().convertIndicesToID(list);
  }
  
  @Override
  public IntVector getAllIndices() {
    return getCache().getAllIndices();
  }
  
  @Override
  public IntVector convertIDsToIndices(IntVector idList) {
    return getCache().convertIDsToIndices(idList);
  }

  /**
   * Returns one structure per entry of idList, in the same order, appends one Object[] of
   * requested field values per ID to dataFieldValues, and marks Markush entries in isMarkush when
   * that array is given.
   */
  @Override
  public byte[][] fetchSources(int[] idList, List<String> dataFieldNames, List<Object[]> dataFieldValues,
          boolean[] isMarkush, boolean getSupergraph) throws PersistenceException {
    try {
      
      // Without a usable in-memory cache everything, including the extra data fields, is read by
      // _fetchSources.
      if (getCache() == null || getCache().getCacheUpdater().isStoredInDB()) {
        return _fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, getSupergraph);
      }
      
      int count = idList.length;
      byte[][] result = new byte[count][];

      int dataFieldCount = dataFieldNames == null ? 0 : dataFieldNames.size();

      for (int i = 0; i < count; i++) {
        int index = getCache().findID(idList[i]);
        // Only Markush collections fetch the prepared string here, as the supergraph data
        // getStructureValue may return.
        byte[] markushData = getCollectionType().isMarkush() ? getCache()
                .getStructureStringInBytes(index)
                : null;

        result[i] = getStructureValue(getFlags(index), markushData,
                getCache().getOriginalStructure(index), 
                isMarkush, i, getSupergraph);
        
        // From the cache only the prepared-structure column can be served and every other
        // requested field is null; for a molecule collection the names ["cd_smiles", "cd_formula"]
        // give [SMILES bytes, null]. The match is case-sensitive, so "CD_SMILES" also gives null.
        Object[] resultsToReturn = new Object[dataFieldCount];
          for (int y = 0; y < dataFieldCount; y++) {
            if (dataFieldNames.get(y).equals(getPreparedStructureFieldName())) {
              resultsToReturn[y] = getCache().getStructureStringInBytes(index);
            } else {
              resultsToReturn[y] = null;
            }
          }
          if (dataFieldValues != null) {
            dataFieldValues.add(resultsToReturn);
          }
      }


      return result;
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }
  
  /**
   * Chooses what a fetch returns. For a Markush collection whose record is flagged Markush,
   * isMarkush[cnt] is set (if an array was given) and the Markush data is returned when
   * getSupergraph is true; every other case returns the original structure. A Markush entry with
   * getSupergraph false therefore sets the mark yet returns the original structure.
   */
  private byte[] getStructureValue(StructureFlags flagSet, byte[] markushData,
          byte[] structure, boolean[] isMarkush, int cnt, boolean getSupergraph)
          throws PersistenceException {
    if (getCollectionType().isMarkush() && flagSet.isMarkush()) {
      if (isMarkush != null) {
        isMarkush[cnt] = true;
      }
      if (getSupergraph) {
        return markushData;
      } 
    }
    return structure;
  }
  
  /**
   * Fetches every requested ID in one retriever call and places each record by the position of its
   * cd_id in idList.
   */
  private byte[][] _fetchSources(int[] idList, List<String> dataFieldNames,
          List<Object[]> dataFieldValues, boolean[] isMarkush, boolean getSupergraph)
          throws PersistenceException, SQLException {
    IntVector idListVector = new IntVector(idList);
    int dataFieldCount = dataFieldNames == null ? 0 : dataFieldNames.size();

    List<String> fieldNameList = new ArrayList<String>();
    fieldNameList.add("cd_id".toUpperCase());
    // Flags and Markush data are needed only for Markush collections, where getStructureValue may
    // return the supergraph.
    if (getCollectionType().isMarkush()) {
      fieldNameList.add("cd_flags".toUpperCase());
      fieldNameList.add("cd_markush".toUpperCase());
    }
    // Extra data fields are requested only outside cartridge mode.
    if(!isCartridgeMode()){
      for (int x = 0; x < dataFieldCount; x++) {
        fieldNameList.add(dataFieldNames.get(x).toUpperCase());
      }
    }

    CloseableExIterator<StructureRecord, PersistenceException> iterator;
    if (isCartridgeMode()) {
      fieldNameList.add(getCartridgeIndexedTable() + "."
              + getCartridgeIndexedColumn().toUpperCase());
      indexTableStructureRecordRetriever.setConnectionHandler(getConnectionHandler());
      iterator = indexTableStructureRecordRetriever.getRecordIterator(idListVector,
              fieldNameList, true);
    } else {
      fieldNameList.add("cd_structure".toUpperCase());
      structureRecordRetriever.setConnectionHandler(getConnectionHandler());
      iterator = structureRecordRetriever.getRecordIterator(idListVector, fieldNameList, true);
    }

    int count = idList.length;
    byte[][] result = new byte[count][];
    boolean[] found = new boolean[count];
    try {
      while (iterator.hasNext()) {
        StructureRecord sr = iterator.next();
        // indexOf returns the first matching position, so when an ID occurs twice in idList only
        // its first slot is ever filled.
        int idx = idListVector.indexOf(sr.getId().intValue());
        
        Object structureValue;
        if (isCartridgeMode()) {
          structureValue = sr.getValue(getCartridgeIndexedTable() + "."
                  + getCartridgeIndexedColumn().toUpperCase());
          if (structureValue instanceof String) {
            structureValue = ((String)structureValue).getBytes();
          }
        } else {
          structureValue = sr.getStructureAsByteArray();
        }

        result[idx] = getStructureValue(sr.getFlags(), sr.getMarkushData(),
                (byte[]) structureValue,
                isMarkush, idx, getSupergraph);
        
        // Records arrive in the retriever's order, so dataFieldValues follows that order rather
        // than idList's, and the null rows for missing IDs are appended after all found rows.
        found[idx] = true;
        Object[] resultsToReturn = new Object[dataFieldCount];
        for (int y = 0; y < dataFieldCount; y++) {
          resultsToReturn[y] = sr.getValue(dataFieldNames.get(y).toUpperCase());
        }
        if (dataFieldValues != null) {
          dataFieldValues.add(resultsToReturn);
        }
      }
      // Slots for IDs that returned no row are left null.
      for (int i = 0; i < result.length; i++) {
        if (!found[i]) {
          result[i] = null;
          if (dataFieldValues != null) {
            dataFieldValues.add(null);
          }
        }
      }
    } finally {
      iterator.close();
    }
    return result;
  }

  /**
   * Each entry of indexesToSubstitue is a position in the auto-calculated chemical terms, and
   * the same position in the chemical-term columns names the column read; a position outside
   * that array throws ArrayIndexOutOfBoundsException.
   */
  @Override
  public AutocalcCtValueFilter createAutocalcCtValueFilter(int[] indexesToSubstitue) 
          throws PersistenceException {
    String[] substitutedColumns = new String[indexesToSubstitue.length];
    // Column names come from metadata created for the structure table on each call, not from state
    // held by this object.
    String[] columns = PersistenceObjectFactory.createStructureCollectionMetaData(getConnectionHandler(),
        false, getStructureTable()).getChemTermColumns();
    for (int idx = 0; idx < indexesToSubstitue.length; ++idx) {
      substitutedColumns[idx] = columns[indexesToSubstitue[idx]];
    }
    // The filter receives the raw connection and the resolved column names.
    return new SqlAutocalcCtValueFilter(getConnection(), getStructureTable(), substitutedColumns);
  }

  @Override
  public String getOriginalStructureAsString(int id) throws PersistenceException {
    // With cached originals the bytes are decoded as ASCII, and a null cache entry gives null.
    if (getCache().isOriginalStructureCached()) {
      int index = getCache().findID(id);
      try {
        byte[] structure = getCache().getOriginalStructure(index);
        if (structure == null) {
          return null;
        }
        return new String(structure, "ASCII");
      } catch (UnsupportedEncodingException e) {
        throw new PersistenceException(e);
      }
    }


    IntVector idList = new IntVector();
    idList.add(id);

    List<String> fieldNameList = new ArrayList<String>();

    CloseableExIterator<StructureRecord, PersistenceException> iterator;
    // Same column choice as getOriginalStructureInBytes, but flags are not requested since only
    // the structure text is returned.
    if (isCartridgeMode()) {
      fieldNameList.add(getCartridgeIndexedTable() + "."
              + getCartridgeIndexedColumn().toUpperCase());
      indexTableStructureRecordRetriever.setConnectionHandler(getConnectionHandler());
      iterator = indexTableStructureRecordRetriever.getRecordIterator(idList, fieldNameList);
    } else {
      fieldNameList.add("cd_structure".toUpperCase());
      structureRecordRetriever.setConnectionHandler(getConnectionHandler());
      iterator = structureRecordRetriever.getRecordIterator(idList, fieldNameList);
    }

    try {
      if (!iterator.hasNext()) {
        return null;
      }
      StructureRecord sr = iterator.next();
      if (isCartridgeMode()) {
        Object value = sr.getValue(getCartridgeIndexedTable() + "."
                  + getCartridgeIndexedColumn().toUpperCase());
        return value.toString();
      } else {
        return sr.getStructureAsString();
      }
    } finally {
      iterator.close();
    }
  }


  /**
   * Counted from the cache only; there is no database fallback here.
   */
  @Override
  public int getStructureCount() throws PersistenceException {
    return getCache().getStructureCount();
  }


  @Override
  public HitIterator getAllIDs() throws PersistenceException {
    try {
      return _getAllIds();
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }
  
  /**
   * Without a cache, or when the cache updater keeps data in the database, IDs are streamed from
   * the database; otherwise a snapshot of the cached IDs is iterated.
   */
  private HitIterator _getAllIds() throws SQLException, PersistenceException {
    // The record iterator is left open and handed to createScreenHitIterator; only CD_ID is
    // requested.
    if (getCache() == null || getCache().getCacheUpdater().isStoredInDB()) {
      List<String> fieldNameList = new ArrayList<String>();
      fieldNameList.add("cd_id".toUpperCase());
      structureRecordRetriever.setConnectionHandler(getConnectionHandler());
      CloseableExIterator<StructureRecord, PersistenceException> iterator
              = structureRecordRetriever.getRecordIterator(null, fieldNameList);
      return createScreenHitIterator(iterator);
    }
    
    // The ID list is taken once, so the iterator walks that list and close() has nothing to
    // release.
    final IntVector ids = getCache().getAllIDs();
    
    return new HitIterator() {
      int i;
      @Override
      public int next() throws PersistenceException {
        int nextId = ids.get(i);
        ++i;
        return nextId;
      }

      @Override
      public boolean hasNext() throws PersistenceException {
        return i < ids.size();
      }

      @Override
      public void close() throws PersistenceException {
      }
    };
  }
  
  /**
   * Yields a (cd_id, descriptor bytes) pair per structure for the named descriptor, from the cache
   * when it holds descriptor data and otherwise from the descriptor table.
   */
  @Override
  public CloseableExIterator<DataWithId, PersistenceException> getMdData(final String descriptorName)
          throws PersistenceException {
    try {
      if (getCache() != null && getCache().isMdDataCached()) {
        // getData resolves each ID to its cache position and reads the cache only when it is
        // called.
        final IntVector ids = getCache().getAllIDs();
        return new CloseableExIterator<DataWithId, PersistenceException>() {
          int i;
          @Override
          public DataWithId next() throws PersistenceException {
            final int nextId = ids.get(i);
            ++i;
            return new DataWithId() {

              @Override
              public int getId() {
                return nextId;
              }

              @Override
              public byte[] getData() {
                int index = getCache().findID(nextId);
                return getCache().getMdData(index, descriptorName);
              }
            };
          }

          @Override
          public boolean hasNext() throws PersistenceException {
            return i < ids.size();
          }

          @Override
          public void close() throws PersistenceException {
          }
        };

      } else {
        return _getMdData(descriptorName);
      }

    } catch (Exception e) {
      throw new PersistenceException(e);
    }
  }
  
  private CloseableExIterator<DataWithId, PersistenceException> _getMdData(String descriptorName) 
          throws Exception{
    // The descriptor table name is derived from the structure table and the descriptor name.
    String mdTableName = MDTableHandler.getMDTableName(getStructureTable(), descriptorName);

    List<String> fieldNameList = new ArrayList<String>();
    int descriptorId = 0;
    fieldNameList.add("cd_id".toUpperCase());
    // The value is requested under a key of the form descriptorTable.0.MD_DATA, built with the
    // fixed descriptor id 0; the same string reads the value back from each record.
    final String markushDescriptorName = mdTableName + "." + descriptorId + "."
            + "md_data".toUpperCase();
    fieldNameList.add(markushDescriptorName);
    structureRecordRetriever.setConnectionHandler(getConnectionHandler());
    final CloseableExIterator<StructureRecord, PersistenceException> iterator =
            structureRecordRetriever.getRecordIterator(null, fieldNameList);
    // Thin adapter: hasNext, next and close forward to the record iterator, so closing this
    // iterator closes the query.
    return new CloseableExIterator<DataWithId, PersistenceException>() {

      @Override
      public DataWithId next() throws PersistenceException {
        final StructureRecord sr = iterator.next();
        return new DataWithId() {

          @Override
          public int getId() {
            return sr.getId().intValue();
          }

          @Override
          public byte[] getData() {
            return (byte[]) sr.getValue(markushDescriptorName);
          }
        };
      }

      @Override
      public boolean hasNext() throws PersistenceException {
        return iterator.hasNext();
      }

      @Override
      public void close() throws PersistenceException {
        iterator.close();
      }
    };
  }

  /**
   * Screens cd_ids against queryHash on the given hash column, stopping after maxCount IDs when
   * maxCount is positive (0 means no limit); the first branch runs when hashes are in the cache,
   * otherwise the screening goes to the database.
   */
  private HitIterator screenByHash(int queryHash, int maxCount, String fieldName)
          throws PersistenceException {

    if (getCache() != null && getCache().isHashCached()) {
      // Checked only when assertions are enabled; it limits the cached branch to the standard and
      // tautomer hash columns.
      assert "cd_hash".equalsIgnoreCase(fieldName)
              || CdTableField.TAUTOMER_HASH_FIELD.getFieldName().equalsIgnoreCase(fieldName);

      IntVector allIds = getCache().getAllIDs();
      IntVector matchIds = new IntVector();
      // Scans every cached ID linearly, resolving each to its cache position before reading its
      // hash.
      for (int i = 0; i < allIds.size(); ++i) {
        int index = getCache().findID(allIds.get(i));
        if ("cd_hash".equalsIgnoreCase(fieldName)) {
          Integer hash = getCache().getHash(index);
          // A null cached hash never matches; with maxCount 2 the loop stops as soon as the second
          // match is added.
          if (hash != null && hash == queryHash) {
            matchIds.add(allIds.get(i));
            if (maxCount > 0 && matchIds.size() >= maxCount) {
              break;
            }
          }
        } else {
          matchIds.add(allIds.get(i));
          if (maxCount > 0 && matchIds.size() >= maxCount) {
            break;
          }
        }
      }

      return new HitIterator() {
        int i;
        @Override
        public int next() throws PersistenceException {
            int nextId = matchIds.get(i);
            ++i;
            return nextId;
        }

        @Override
        public boolean hasNext() throws PersistenceException {
          return i < matchIds.size();
        }

        @Override
        public void close() throws PersistenceException {
        }
      };
    } else {
      return _screenByHash(queryHash, maxCount, fieldName);
    }
  }

  @Override
  public boolean isSmilesContainsSmarts(int idx) {
    return getCache().getIndexEntry(idx).getFlags().isSmilesContainsSmarts();
  }

  /**
   * Passes the upper-cased hash column, the query hash and maxCount to the retriever, which
   * returns only CD_ID values.
   */
  private HitIterator _screenByHash(int queryHash, int maxCount, String hashFieldName)
          throws PersistenceException {
    List<String> fieldNameList = new ArrayList<String>();
    fieldNameList.add("cd_id".toUpperCase());

    structureRecordRetriever.setConnectionHandler(getConnectionHandler());
    CloseableExIterator<StructureRecord, PersistenceException> iterator =
            structureRecordRetriever.getRecordIterator(fieldNameList, hashFieldName.toUpperCase(), queryHash, maxCount);

    return createScreenHitIterator(iterator);
  }

  /**
   * findNextLargerId is passed straight to the cache, which decides how an absent ID is looked up.
   */
  @Override
  public final int getIndex(int id, boolean findNextLargerId) {
    return getCache().getIndex(id, findNextLargerId);
  }

  @Override
  public void getSimilarityDescriptor(int index, int[] fp) {
    getCache().getSimilarityDescriptor(index, fp);
  }

  @Override
  public void getSimilarityDescritporInBytes(int index, byte[] fp) {
    getCache().getSimilarityDescritporInBytes(index, fp);
  }

  /**
   * Gives back this instance's reference on the reference-counted cache and marks registration as
   * needed again, so the next loadCache registers anew.
   */
  public void releaseCache() {
    if (getCache() != null) {
      getCache().decrementRefCount();
    }
    cache = null;
    cacheRegistrationNeeded = true;
  }
  
  private void acquireCache() {
    if (getCache() != null) {
      getCache().incrementRefCount();
    }
  }

  @Override
  public void close() throws PersistenceException {
    // The cache reference is given back before the base class closes its resources.
    releaseCache();
    super.close();
  }

  @Override
  public boolean isNoRingInfoInFp(int index) {
    return getCache().getIndexEntry(index).getFlags().isNoRingInfoInFp();
  }

  /**
   * Delegates to the cache with an explicit handler; the no-argument loadCache() wraps this with
   * pool limits and status handling.
   */
  public int loadCache(ConnectionHandler connectionHandler, boolean cacheRegistrationNeeded) 
          throws SQLException {
    return getCache().loadCache(connectionHandler, cacheRegistrationNeeded);
  }

  public Map<Integer, Exception> getLoadFailures() {
    return getCache().getFails();
  }

  
  /* ------------------- CACHE HANDLING ----------------------*/
  private int maxCacheSize = -1;
  /**
   * Like maxCacheSize, kept in MB and left at -1 unless a setter runs; both go to
   * cachePool.setMemSize on each loadCache().
   */
  private int minNonCachedMemory = -1;
  /**
   * In hours; passed to the pool's expiration setting on each loadCache().
   */
  private double cacheExpirationTime = 0;
  /**
   * Set only by a failed loadCache() and kept afterwards, so it holds the most recent error text.
   */
  private String cacheError;
  /**
   * Needed whenever loadCache() reports per-structure failures; if it is null then, the call fails
   * and surfaces as DatabaseSearchException.
   */
  private StructureLoadErrorHandler structureLoadErrorHandler;
  /**
   * Starts true, is overwritten by setJChemCache and set back to true by releaseCache.
   */
  private boolean cacheRegistrationNeeded = true;

  /**
   * Appends nothing when the load time is unavailable, that is, when the pool has no cache under
   * this table's key or the key cannot be built; sizes are printed in MB with two decimals.
   */
  public void printSearchInfo(StringBuilder infoToErrBuf) {
    long cachingTime = 0;
    try {
      cachingTime = getCacheLoadTime();
    } catch (PersistenceException e) {
      return;
    } catch (IllegalStateException e) {
      return;
    }
    if (getCache().isLoaded()) {
      infoToErrBuf.append("Cache is loaded: ");
      infoToErrBuf.append(cachingTime).append(" ms\n");
      infoToErrBuf.append("Cache size (this table / total): ")
                  .append(toMB(getCache().getSize()))
                  .append(" / ")
                  .append(toMB(cachePool.getTotalCacheSize()))
                  .append(" MBytes\n");
    } else {
      infoToErrBuf.append("Cache is not loaded.");
    }
  }

  public String getCacheError() {
    return cacheError;
  }

  public void setMaxCacheSize(int maxCacheSizeMB) {
    maxCacheSize = maxCacheSizeMB;
  }

  public void setMinNonCachedMemory(int minNonCachedMemoryMB) {
    minNonCachedMemory = minNonCachedMemoryMB;
  }

  public void setCacheExpirationTime(double hours) {
    cacheExpirationTime = hours;
  }

  public int loadCache() throws DatabaseSearchException, SQLException, PersistenceException {
    // Writes the size and expiration limits into the static pool, so they apply beyond this table.
    cachePool.setMemSize(maxCacheSize, minNonCachedMemory);
    cachePool.setExpirationTime(cacheExpirationTime);
    try {
      int status = loadCache(getConnectionHandler(), cacheRegistrationNeeded);
      // status bit 4: loading failed, bit 8: out of memory
      if ((status & 4) > 0) {
        // Status 12 has both bits 4 and 8 and gives the out-of-memory message; status 4 alone
        // gives the generic one. The text stays available through getCacheError.
        if ((status & 8) > 0) {
          cacheError = "Table \"" + getStructureTable() + "\" "
                  + "could not fit into structure cache (out of memory).\n"
                  + "Please visit " + "http://www.vendor.example/jchem"
                  + "/doc/admin/Performance.html#cacheSize and"
                  + "\nhttp://www.vendor.example/jchem/javaFAQ.html#outofmemory\n";
        } else {
          cacheError = "Unknown error during loading table \"" + getStructureTable()
                  + "\" into structure cache.";
        }
        String msg = "ERROR: " + cacheError;
        throw new DatabaseSearchException(msg);
      }
      try {
        // status bits 1 and 2: loaded, but some structures failed
        if (((status & 1) > 0
                || (status & 2) > 0)
                && getLoadFailures() != null) {

          // Each failed cd_id and its exception go to the handler together with the collection
          // type; any exception thrown here, including from a null handler, becomes
          // DatabaseSearchException.
          for (Map.Entry<Integer, Exception> entry : getLoadFailures().entrySet()) {
            structureLoadErrorHandler.handleStructureLoadingError(
                    getMetaData().getCollectionType(), entry.getKey(), entry.getValue());
          }
        }
      } catch (Exception e) {
        throw new DatabaseSearchException(e);
      }
      // On success the raw status bits are returned to the caller.
      return status;
    } catch (OutOfMemoryError e) {
      // An OutOfMemoryError during loading is logged when SEVERE is enabled and turned into a
      // DatabaseSearchException.
      String msg = "\nERROR: JChem has run out of memory when trying to cache chemical " +
              "hashed fingerprint information.\nPlease visit " +
              "http://www.vendor.example/jchem/doc/admin/Performance.html#cacheSize and\n" +
              "http://www.vendor.example/jchem/javaFAQ.html#outofmemory\n";
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, "error", e);
        logger.severe(msg);
      }
      throw new DatabaseSearchException(msg);
    }
  }

  /**
   * Looks the cache up in the pool by this table's key instead of using the cache field; a missing
   * cache and a key that cannot be built both throw IllegalStateException.
   */
  public long getCacheLoadTime() throws PersistenceException {
    final String cacheHashKey;
    try {
      cacheHashKey = getCacheHashKey();
    } catch (SQLException e) {
      throw new IllegalStateException("Cache was not loaded yet");
    }
    JChemCache<?> cache = cachePool.getCache(cacheHashKey);
    if (cache != null) {
      return cache.getLastLoadTime();
    } else {
      throw new IllegalStateException("Cache was not loaded yet");
    }
  }

  /**
   * Same lookup as getCacheLoadTime; reports the cache's getSize() in MB, while getCacheSize
   * reports getInstrumentedSize().
   */
  public double getCacheSizeEstimate()
          throws PersistenceException {
    final String cacheHashKey;
    try {
      cacheHashKey = getCacheHashKey();
    } catch (SQLException e) {
      throw new IllegalStateException("Cache was not loaded yet");
    }
    JChemCache<?> cache = cachePool.getCache(cacheHashKey);
    if (cache != null) {
      return toMB(cache.getSize());
    } else {
      throw new IllegalStateException("Cache was not loaded yet");
    }
  }

  public double getCacheSize()
          throws PersistenceException {
    final String cacheHashKey;
    try {
      cacheHashKey = getCacheHashKey();
    } catch (SQLException e) {
      throw new IllegalStateException("Cache was not loaded yet");
    }
    JChemCache<?> cache = cachePool.getCache(cacheHashKey);
    if (cache != null) {
      return toMB(cache.getInstrumentedSize());
    } else {
      throw new IllegalStateException("Cache was not loaded yet");
    }
  }

  /**
   * The key joins the repository UUID and the structure table with a dot, so "u1" and "MOLS" give
   * "u1.MOLS"; without a UUID it is the bare table name.
   */
  private String getCacheHashKey()
          throws SQLException, PersistenceException {
    String propertyTableIdentifier =
            getMetaData().getRepositoryMetaData().getRepositoryUUID();
    return propertyTableIdentifier == null
            ? getStructureTable()
            : propertyTableIdentifier + "." + getStructureTable();
  }

  /**
   * Sets a row prefetch of 100, then reloads the cache when the needed data is of a kind this
   * cache holds; returns true only when loadCache() ran, and false at once without a cache.
   */
  public boolean updateBeforeSearchIfNeeded(TargetCollection.NEEDED_DATA neededData)
          throws DatabaseSearchException, SQLException,
          PersistenceException {
    // The cast succeeds only for the Oracle JDBC connection class; on other connections, or when
    // that class is absent, the error is ignored and the search goes on.
    try {
      ((OracleConnection) getConnection()).setDefaultRowPrefetch(100);
    } catch (NoClassDefFoundError e) {
      // do nothing
    } catch (Exception e) {
      // do nothing
    }
    JChemCache<?> cache = getCache();
    if (cache == null) {
      return false;
    }

    boolean loadCacheNeeded;
    // HASH_AND_ORIGINAL_STRUCTURE reloads if hashes or original structures are cached, MD_DATA if
    // descriptor data is cached, and any other value always reloads.
    switch (neededData) {
      case HASH_AND_ORIGINAL_STRUCTURE:
        if (cache.isHashCached()) {
          loadCacheNeeded = true;
        } else if (cache.isOriginalStructureCached()) {
          loadCacheNeeded = true;
        } else {
          loadCacheNeeded = false;
        }
        break;
      case MD_DATA:
        if (cache.isMdDataCached()) {
          loadCacheNeeded = true;
        } else {
          loadCacheNeeded = false;
        }
        break;
      default:
        loadCacheNeeded = true;
        break;
    }


    if (loadCacheNeeded) {
      loadCache();
      return true;
    }
    return false;
  }

  /**
   * Rounds bytes to MB with two decimals: 1,300,000 / 1,048,576 = 1.2398, times 100 = 123.98,
   * rounded to 124, giving 1.24.
   */
  private double toMB(long size) {
    return Math.round(size / (1024d * 1024d) * 100d) / 100d;
  }

  public void setStructureLoadErrorHandler(
          StructureLoadErrorHandler structureLoadErrorHandler) {
    this.structureLoadErrorHandler = structureLoadErrorHandler;
  }

  @Override
  public int getFPColumnCount() {
    return getCache().getFPColumnCount();
  }
  
  /**
   * Returns the field as is, possibly null; callers that can run without a cache test for null
   * themselves.
   */
  private JChemCache<?> getCache() {
    return cache;
  }
  
  public boolean isDaylightFormat(int idx) throws PersistenceException {
    return getIndexEntry(idx).getFlags().isDaylightFormat();
  }

  /**
   * Flags come from the cache's index entry at position idx, not from the database.
   */
  @Override
  public StructureFlags getFlags(int idx) throws PersistenceException {
    return getIndexEntry(idx).getFlags();
  }
  
  @Override
  public IMolIndexEntry getIndexEntry(int idx) throws PersistenceException {
    return getCache().getIndexEntry(idx);
  }
  
  /**
   * Markush collections build the target from the entry's Markush data; others use its SMILES and
   * fall back to the stored original structure.
   */
  @Override
  public Molecule getMolecule(IMolIndexEntry idxEntry, CDMarkushHandlerCache markushHandlerCache)
          throws PersistenceException {
    if (getMetaData().getCollectionType().isMarkush()) {
      byte[] markush = idxEntry.getMarkush();
      if (markush != null) {
        // The handler cache is required only when Markush data is present; a missing one is
        // reported as an internal error.
        if (markushHandlerCache == null) {
          throw new IllegalStateException("Internal error in markush table handling");
        }
        CDMarkushFromDB markushFromDB = markushHandlerCache.parseWithCompatibleHandler(markush);
        // A non-searchable Markush entry is logged and rejected with IllegalArgumentException
        // rather than returned.
        if (markushFromDB.isSearchable()) {
          return markushFromDB.getSupergraph();
        } else {
          logger.warning("Structure with ID " + idxEntry.getCDID() + " is not searchable.");
          throw new IllegalArgumentException("Structure is not searchable.");
        }
      } else {
        throw new PersistenceException("cd_markush is null in Markush table, structure with ID " +
                idxEntry.getCDID());
      }
    }

    byte[] dbMolString = idxEntry.getSmiles();
    // An empty SMILES is treated like a missing one and takes the original-structure path; the
    // bytes are decoded with the platform default charset.
    if (dbMolString != null && dbMolString.length > 0) {
      try {
        return new MoleculePersister(new String(dbMolString), idxEntry.getFlags()).getMol();
      } catch (IOException e) {
        throw new PersistenceException(e);
      }
    }

    try {
      OriginalStructure origStruct;
      // The lookup holds a lock on the connection handler, so threads sharing that handler issue
      // this query one at a time.
      synchronized (getConnectionHandler()) {
        origStruct = getOriginalStructureInBytes(idxEntry.getCDID());
      }
      Molecule dbMol = MolImporter.importMol(origStruct.getStructure());
      Boolean chiralFlag = origStruct.getChiralFlag();
      if (chiralFlag != null) {
        // Absolute stereo is set from the chiral flag, when known, before the molecule is
        // standardized.
        dbMol.setAbsStereo(chiralFlag);
      }
      synchronized (queryTargetStandardizer) {
        queryTargetStandardizer.standardizeTarget(dbMol);
      }
      return dbMol;
    } catch (MolFormatException e) {
      throw new PersistenceException(e);
    }
  }

    /**
     * Uses the configuration from the metadata when present, otherwise
     * PersistenceConstants.DEFAULT_STANDARDIZER_CONFIG; called from the constructor.
     */
    private Standardizer createStandardizer() throws PersistenceException {
    if (getMetaData().getStandardizerConfig() != null) {
      return new Standardizer(getMetaData().getStandardizerConfig());
    }

    return new Standardizer(PersistenceConstants.DEFAULT_STANDARDIZER_CONFIG);
   }

  @Override
  public List<SContext> getContexts(InputContext ctx) throws PersistenceException {
    // With hash screening done in the database only screened IDs become contexts; otherwise every
    // cache entry does.
    if(ctx.getFilteringOptions().isHashScreeningDoneInDB()){
      HitIterator screenedCdIds;
      // A maxCount of 0 means screenByHash applies no limit.
      int maxCount = 0;
      switch(ctx.getFilteringOptions().getSqlHashScreeningMode()){
        case PERSIST_STD_HASH_EQUALITY:
          screenedCdIds = screenByHash(
              ctx.getQueryIndexEntry().getHash(),
              maxCount,
              "cd_hash");
          break;
        case PERSIST_TAU_HASH_EQUALITY:
          screenedCdIds = screenByHash(
              ctx.getQueryIndexEntry().getHash(),
              maxCount,
              CdTableField.TAUTOMER_HASH_FIELD.getFieldName());
          break;
        // Any other screening mode is rejected.
        default: throw new IllegalArgumentException("unknown hashscreening optiong");
      }
      try {
        ArrayList<SContext> result = new ArrayList<SContext>();
        IntVector nonCachedIDs=new IntVector();
        while (screenedCdIds.hasNext()) {
          int cdId = screenedCdIds.next();
          final int cacheIndex = cache.findID(cdId);
          // findID gives -1 for IDs absent from the cache; those are collected and fetched from
          // the table in one batch.
          if (cacheIndex!=-1) {
            IMolIndexEntry mie = getIndexEntry(cacheIndex);
            SContext c = ContextFactory.createContext(ctx, mie);
            result.add(c);
          } else {
              nonCachedIDs.add(cdId);
          }
          
        }
        // Cached contexts come first and fetched ones follow, so the list is not in screening
        // order.
        result.addAll(collectNonCachedItems(ctx, nonCachedIDs));
        
        return result;
      } finally {
        // The hit iterator is closed even if building a context fails.
        screenedCdIds.close();
      }
    } else {
      ArrayList<SContext> result = new ArrayList<SContext>();
      // Walks the cache's own entries, so this branch needs a cache to be set.
      for (Iterator iterator = getCache().iterator(); iterator.hasNext();) {
        IMolIndexEntry idxEntry = (IMolIndexEntry) iterator.next();
        SContext c = ContextFactory.createContext(ctx, idxEntry);
        result.add(c);
      }
      return result;
    }
  }
  
  /**
   * Builds index entries for cd_ids missing from the cache from one query returning flags, cd_id
   * and the prepared structure.
   */
  private Collection<? extends SContext> collectNonCachedItems(InputContext input, IntVector nonCachedIDs) throws PersistenceException {
    List<String> fieldNameList = new ArrayList<String>();
    fieldNameList.add("cd_flags".toUpperCase());
    fieldNameList.add("cd_id".toUpperCase());
    fieldNameList.add(getPreparedStructureFieldName().toUpperCase());
    
    structureRecordRetriever.setConnectionHandler(getConnectionHandler());
    CloseableExIterator<StructureRecord, PersistenceException> iterator
            = structureRecordRetriever.getRecordIterator(nonCachedIDs, fieldNameList);
    // Sized for every ID, but an ID with no row in the table produces no context.
    List<SContext> result  = new ArrayList<SContext>(nonCachedIDs.size());
    try {
      while (iterator.hasNext()) {
        StructureRecord sr = iterator.next();
        byte[] smilesInBytes = getPreparedStructureFieldValue(sr);

        // The entry is created with -1 and filled from the record: the prepared bytes go into the
        // Markush slot for Markush collections and into the SMILES slot otherwise, matching what
        // getMolecule reads.
        MolIndexEntry molIndexEntry = new MolIndexEntry(-1);
        molIndexEntry.setFlags(sr.getFlags());
        if(getCollectionType().isMarkush()){
          molIndexEntry.setMarkush(smilesInBytes);
        } else {
          molIndexEntry.setSmiles(smilesInBytes);
        }
        molIndexEntry.setCDID(sr.getId().intValue());
   

        SContext context = ContextFactory.createContext(input, molIndexEntry);
        result.add(context);
      }
    } finally {
      iterator.close();
    }
    
    return result;
  }
}

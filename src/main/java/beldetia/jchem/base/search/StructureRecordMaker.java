/*
 * Builds the column values of a StructureRecord so that one structure can be inserted into or
 * updated in a chemical structure table. All public entry points end in createRecord or
 * updateRecord. Unless the record was already filled from row data, initRecord first turns the
 * given bytes or molecule into a Molecule. init then checks that Molecule against the table type
 * and computes fingerprints, SMILES or SMARTS, hashes, formula, weight, Markush data and Chemical
 * Terms values. The maker is stateful: structure, mol, genericTautomer and chemTermColValues are
 * overwritten by each call and read back by later steps and by the getters. Setters such as setId,
 * setMolName or setSetChiralFlag therefore take effect on the next record made.
 */
package beldetia.jchem.base.search;

import beldetia.calculations.ElementalAnalyser;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MdlCompressor;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.AdditionalColumn;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.update.ChemicalTermsUpdateHandlerException;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.MoleculePersister;
import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.jchem.db.cdmarkush.CDMarkushHandler;
import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.MolRecord;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.MolHandler;
import beldetia.util.cache.ChemJepCacheMolContext;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class prepares a StructureRecord instance for table insertion and update.
 */
public class StructureRecordMaker {

    
    /**
     * When non-null, both createRecord and updateRecord write this as the record's id, and it
     * leads the structure reference in Chemical Terms error messages. It stays set for every later
     * record until setId changes it.
     */
    private Long id;
    
    /**
     * Copied to the record only by createRecord, and only when non-null.
     */
    private String rowid;
    
    /**
     * Read inverted in init: structures are compressed only when this is false and the table
     * supports a compressed structure field.
     */
    private boolean compressingAllowed;

    /**
     * The structure source as bytes.
     */
    private byte[] structure;

    /**
     * Molecule of the current record. It is set by initRecord or from row data and then
     * standardized in place by init; getDescriptorData builds it from the record's bytes when it
     * is still null.
     */
    private Molecule mol;

    /**
     * Column that receives molName; when null, no name column is written.
     */
    private String molNameField;

    private String molName;
    
    /**
     * The caller's list. Each entry's current value is copied into every record, and
     * initChemTermColumns rejects any entry whose name matches a Chemical Terms column.
     */
    private List<AdditionalColumn> additionalColumns;
    
    /**
     * Contains chemical terms calculated values for each columns for which
     * chemical terms expressions are registered.
     * Key: string, containing the column name<br/>
     * Value: the checked calculation result.
     */
    private Map<String, Object> chemTermColValues;

    /**
     * Used only to name the table in error messages built by testIfInsertable.
     */
    private String collectionName;

    private boolean emptyStructuresAllowed;

    private boolean setChiralFlag;

    private UpdateHandlerMetaData updateHandlerMetaData;

    /**
     * Generic tautomer of the standardized molecule from the last init call, or the one passed in
     * row data; its hash becomes the record's tautomer hash.
     */
    private Molecule genericTautomer;

    /**
     * Asked for fingerprints and then queried for incomplete ring info or reaction mapping, so
     * each of those queries must follow the fingerprint call it refers to.
     */
    private CombinedFingerprint cfp;
    
    /**
     * Created on the first record of a Markush table and reused afterwards.
     */
    private CDMarkushHandler defaultMarkushHandler;
    
    /**
     * Created on first use and reused; setMolecule is called on it before each formula and mass
     * read.
     */
    private beldetia.calculations.ElementalAnalyser elemanal;

    /**
    * Stores mappings between column names and Chemical Terms expressions
    * for columns which will have pre-computed values based on Chemical Terms
    * expressions.
    */
   private Map<String, String> chemTermColCfg;

    /**
     * This flag controls whether Chemical Terms expressions are recalculated
     * for every insert() call or not.
     * The initial value is true.
    */
    private boolean chemTermCalcNeeded;
    
   /**
    * Used when evaluating Chemical Terms expressions for columns in order
    * to calculate pre-computed values for storage in additional database columns.
    */
    private final MolContext molContext = new MolContext();
    
    /**
      * Is it allowed to store NULL values in Chemical Terms columns
      * if the corresponding Chemical Terms expression evaluation throws an exception?
      */
     private boolean ignoreCTErrors;
     
     /**
      * standardizeTarget is applied to each record's molecule, and standardizeQuery to each
      * enumerated query form.
      */
     private QueryTargetStandardizer qtStandardizer;
     
     /**
      * Descriptor names for inserts, fetched once with true; getDescriptorData fills one Markush
      * descriptor slot per entry, in this order.
      */
     private final List<String> insertDescriptorNames;
     
     /**
      * Descriptor names for updates, fetched once with false; this list can differ from the insert
      * list.
      */
     private final List<String> updateDescriptorNames;

    /**
     * Maximal number of enumerations of a query structure.
     */
    public static final int QUERY_TABLE_ENUMERATION_LIMIT = 500;

    /**
     * The minimal number of digits for the integer part invoked when numerical
     * data is prepared for SORTABLE_FORMULA field in search table
     */
    private static final int SORTABLE_FORMULA_MIN_DIGITS = 5;
    
    private static final Logger logger = Logger.getLogger(StructureRecordMaker.class.getName());
    
    /**
     * StructureRecordMaker constructor.
     * 
     * @param compressingAllowed compression flag. Structures given in MDL or MRV
     * format are compressed if this is false and the table supports the
     * 'compressed_structure' field.
     * @param additionalColumns contains additional columns of the table
     * @param updateHandlerMetaData metadata of the table
     */
    public StructureRecordMaker(boolean compressingAllowed, List<AdditionalColumn> additionalColumns,
            String collectionName, UpdateHandlerMetaData updateHandlerMetaData, CombinedFingerprint cfp,
            QueryTargetStandardizer qtStandardizer)
            throws PersistenceException
    {
        this.compressingAllowed = compressingAllowed;
        this.additionalColumns = additionalColumns;
        this.collectionName = collectionName;
        // Default values
        this.emptyStructuresAllowed = false;
        this.setChiralFlag = false;

        this.updateHandlerMetaData = updateHandlerMetaData;
        this.cfp = cfp;
        // Runs after additionalColumns is assigned because the clash check reads it. A name clash
        // or an unparsable expression makes the constructor throw IllegalArgumentException.
        chemTermColCfg = initChemTermColumns(updateHandlerMetaData, additionalColumns);
        chemTermCalcNeeded = true;
        ignoreCTErrors = false;
        this.qtStandardizer = qtStandardizer;
        // The list handed to getDescriptorData decides which descriptors are computed:
        // createRecord uses the insert list and updateRecord the update list.
        insertDescriptorNames = updateHandlerMetaData.getStructureCollection().getDescriptorNames(true);
        updateDescriptorNames = updateHandlerMetaData.getStructureCollection().getDescriptorNames(false);
    }

    /**
     * Structure-only insert: initRecord parses the bytes into a Molecule.
     */
    public void insertRecord(MolRecord structure, StructureRecord structureRecord)
            throws PersistenceException
    {
        createRecord(structure, null, structureRecord, false);
    }

    /**
     * Molecule-only insert: initRecord exports the molecule to CXSMILES bytes, which become the
     * stored structure.
     */
    public void insertRecord(Molecule molecule, StructureRecord structureRecord)
            throws PersistenceException
    {
        createRecord(null, molecule, structureRecord, false);
    }

    
    /**
     * Inserting record from rowData
     * 
     * @throws PersistenceException
     */
    public void insertRecordFromRowData(UpdateHandler.RowData rowData, StructureRecord structureRecord) throws PersistenceException {
        // Row data already carries the computed columns, so the record is filled directly and the
        // calculation in init is skipped.
        setRecordFromRowData(rowData, structureRecord, true);
    }

    
    /**
     * Updating record from a structure.
     * 
     * @throws PersistenceException
     */
    public void updateRecord(MolRecord structure, StructureRecord structureRecord)
            throws PersistenceException
    {
        updateRecord(structure, null, structureRecord);
    }
    
    
    /**
     * Molecule-only update: with no raw structure, the stored bytes are exported from the
     * molecule.
     */
    public void updateRecord(Molecule molecule, StructureRecord structureRecord)
            throws PersistenceException
    {
        updateRecord(null, molecule, structureRecord);
    }    

    /**
     * Updating record from rowData
     * 
     * @throws PersistenceException
     */
    public void updateRecordFromRowData(UpdateHandler.RowData rowData,
            StructureRecord structureRecord) throws PersistenceException
    {
        setRecordFromRowData(rowData, structureRecord, false);
    }
    
    /**
     * Helper function to set record from row data
     * 
     * @param inserting true for insertion, false for update
     * @throws PersistenceException
     */
    public void setRecordFromRowData(UpdateHandler.RowData rowData, StructureRecord structureRecord, boolean inserting) 
        throws PersistenceException {
        //Setting structure
        if(rowData.molString == TableInfo.EMPTY_STRUCTURE_AS_BYTES) {
            // Reached only when rowData holds the very array object
            // TableInfo.EMPTY_STRUCTURE_AS_BYTES, since == compares references; an equal but
            // separate array is kept as the structure.
            structure = null;
        } else 
            this.structure = rowData.molString;
        // Wraps the chosen bytes so that createRecord or updateRecord, called with
        // recordInitialized true, take the structure from here instead of recomputing it.
        MolRecord rd = new MolRecord(structure, null);
        // Setting SMILES or SMARTS based on update handler. 
        if (updateHandlerMetaData.isQueryTable()) {
            // Query tables store the row's string as SMARTS and other tables as SMILES. A value
            // the record rejects with IllegalArgumentException is stored as null instead of
            // failing the row.
            try {
                structureRecord.setSmarts(rowData.smiles);
            } catch (IllegalArgumentException e) {
                structureRecord.setSmarts(null);
            }
        } else {
            try {
                structureRecord.setSmiles(rowData.smiles);
            } catch (IllegalArgumentException e) {
                structureRecord.setSmiles(null);
            }
        }
        //Setting formula
        structureRecord.setFormula(rowData.formula);
        //Setting sortableFormula
        structureRecord.setSortableFormula(rowData.sortableFormula);
        //Setting molecular weight
        structureRecord.setMolWeight(rowData.molWeight);
        //Setting hash
        structureRecord.setHash(rowData.hashCode);
        //Setting fingerprint
        structureRecord.setFingerPrints(rowData.fingerprint);
        //Setting flag
        StructureFlags structureFlags = StructureFlags.fromString(rowData.flags);
        // Flags parsed from the row's text gain the two conditions the row reports as booleans.
        // add returns a new value, so the result must be reassigned.
        if (rowData.reactionMappingIncomplete) {
            structureFlags = structureFlags.add(StructureFlags.Flag.REACTION_MAPPING_INCOMPLETE);
        }
        if (rowData.noRingInfoInFP) {
            structureFlags = structureFlags.add(StructureFlags.Flag.NO_RING_INFO_IN_FP);
        }
        structureRecord.setFlags(structureFlags);
        //Setting Markush data 
        structureRecord.setMarkushData(rowData.getMarkushData());
        //Setting generic tautomer hash
        structureRecord.setTautomerHash(rowData.getTautomerHashCode());
        
        //Setting private variables of structureRecordMaker
        this.mol = rowData.molecule;
        // These assignments replace any values left from an earlier record. The row's
        // chemTermColValues are what createRecord or updateRecord write into the Chemical Terms
        // columns.
        this.chemTermColValues = rowData.chemTermColValues;
        this.genericTautomer = rowData.genericTautomer;
        this.molName = rowData.molName;
        // Passing recordInitialized true makes the next step skip initRecord, and with it
        // validation, fingerprinting and Chemical Terms evaluation.
        if (!inserting) {
            updateRecord(rd, this.mol, structureRecord, true);
        } else {
            createRecord(rd, this.mol, structureRecord, true);
        }
    }
    
    /**
     * Inserting record from a structure and/or a molecule.
     * 
     * @throws PersistenceException
     */
    public void insertRecord(MolRecord structure, Molecule molecule,
            StructureRecord structureRecord) throws PersistenceException
    {
        createRecord(structure, molecule, structureRecord, false);
    }

    /**
     * Fills the record for insertion.
     * 
     * @param recordInitialized whether the record was already initialized
     * @throws PersistenceException
     */
    public void createRecord(MolRecord originalStructure,
            Molecule originalMolecule, StructureRecord structureRecord,
            boolean recordInitialized) throws PersistenceException
    {
        // Without prior initialization, the structure and molecule are derived and every computed
        // column is filled. Otherwise only the structure bytes and the molecule are taken from the
        // arguments.
        if (!recordInitialized) {
            initRecord(originalStructure, originalMolecule, structureRecord);
        } else {
            this.structure = originalStructure.getMolfile();
            this.mol = originalMolecule;
        }
        
        // A null id calls setIdUnchanged on the record, while a set id is written to it;
        // updateRecord instead leaves the id untouched when it is null.
        if (id == null) {
            structureRecord.setIdUnchanged();
        } else {
            structureRecord.setId(id);
        }
        // Bytes the record rejects with IllegalArgumentException are replaced by null, so the rest
        // of the record can still be filled.
        try {
            structureRecord.setStructureAsByteArray(structure);
        } catch(IllegalArgumentException e) {
            structureRecord.setStructureAsByteArray(null);
        }
        if (rowid != null) {
            structureRecord.setRowid(rowid);
        }
        // Each record made here gets a precalculated value of 0, on insert as well as on update.
        structureRecord.setPreCalculated(0);

        if (molNameField != null) {
            structureRecord.setValue(molNameField, molName, true);
        }
        // Additional columns are written from their current values, so the caller must set those
        // values before each record.
        for (int i = 0; i < additionalColumns.size(); i++) {
            AdditionalColumn addCol = additionalColumns.get(i);
            structureRecord.setValue(addCol.getCollectionFieldType().getName(), 
                    addCol.getValue(), addCol.getCollectionFieldType().getStoreType(), true);
        }
        // Holds values computed by init or carried from row data. If calcChemTermColValues
        // returned early, it holds whatever an earlier record left.
        if (chemTermColValues != null) {
            for (String chemTerms : chemTermColValues.keySet()) {
                structureRecord.setValue(chemTerms, chemTermColValues.get(chemTerms), true);
            }
        }
        
        // Descriptor slots follow the order of insertDescriptorNames, and a null name yields a
        // null slot. Any failure here, checked or not, is wrapped in PersistenceException.
        try {
            byte[][] descriptorData = getDescriptorData(insertDescriptorNames, structureRecord);
            if (descriptorData != null) {
                for(int i=0; i<descriptorData.length; i++) {
                    structureRecord.setMarkushDescriptor(i, descriptorData[i]);
                }
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Fills the record for update.
     * 
     * @throws PersistenceException
     */
    public void updateRecord(MolRecord originalStructure,
            Molecule originalMolecule, StructureRecord structureRecord)
            throws PersistenceException
    {
        // Delegates with recordInitialized false, so the full calculation in initRecord and init
        // runs.
        updateRecord(originalStructure, originalMolecule, structureRecord, false); 
    }
    
    /**
     * Fills the record for update.
     * 
     * @param recordInitialized whether the record was already initialized
     * @throws PersistenceException
     */
    public void updateRecord(MolRecord originalStructure,
            Molecule originalMolecule, StructureRecord structureRecord,
            boolean recordInitialized) throws PersistenceException
    {

        // Takes the same two paths as createRecord: either the full calculation, or reuse of bytes
        // and a molecule already taken from row data.
        if (!recordInitialized) {
            initRecord(originalStructure, originalMolecule, structureRecord);
        } else {
            this.structure = originalStructure.getMolfile();
            this.mol = originalMolecule;
        }

        // The maker's id, when set, is written here; otherwise the record keeps the caller's id.
        if (id != null) {
            structureRecord.setId(id);
        }
        try {
            structureRecord.setStructureAsByteArray(structure);
        } catch(IllegalArgumentException e) {
            structureRecord.setStructureAsByteArray(null);
        }
        // Unlike createRecord, this method does not copy rowid; the precalculated value is still
        // reset to 0.
        structureRecord.setPreCalculated(0);

        if (molNameField != null) {
            structureRecord.setValue(molNameField, molName, true);
        }
        for (int i = 0; i < additionalColumns.size(); i++) {
            AdditionalColumn addCol = additionalColumns.get(i);
            structureRecord.setValue(addCol.getCollectionFieldType().getName(), 
                    addCol.getValue(), addCol.getCollectionFieldType().getStoreType(), true);
        }
        if (chemTermColValues != null) {
            for (String chemTerms : chemTermColValues.keySet()) {
                structureRecord.setValue(chemTerms, chemTermColValues.get(chemTerms), true);
            }
        }
        
        try {
            // Uses updateDescriptorNames, so an update may compute a different set of descriptors
            // than an insert does.
            byte[][] descriptorData = getDescriptorData(updateDescriptorNames, structureRecord);
            if (descriptorData != null) {
                for(int i=0; i<descriptorData.length; i++) {
                    structureRecord.setMarkushDescriptor(i, descriptorData[i]);
                }
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Initialization for insert() and update().
     * Calculates the (fingerprint && formula && molweight && hash code).
     * 
     * @throws PersistenceException 
     */
    private void initRecord(
            MolRecord originalStructure, Molecule originalMolecule, StructureRecord structureRecord)
            throws PersistenceException
    {
        try {
            // The stored structure comes from the MolRecord when one is given. With only a
            // molecule, it is that molecule exported as CXSMILES in ASCII bytes.
            if (originalStructure == null) { // only molecule was given
                if (originalMolecule == null) {
                    structure = null;
                } else {
                    structure = MolExporter.exportToFormat(originalMolecule, "cxsmiles").getBytes("ASCII");
                }
            } else {
                structure = originalStructure.getMolfile();
            }
            // Null or zero-length bytes, including the case where neither input was given, become
            // the empty-structure marker, so later steps always see non-null bytes.
            if (structure == null || structure.length == 0) {
                structure = TableInfo.EMPTY_STRUCTURE_AS_BYTES;
            }
            // A given molecule is used as it is; otherwise the bytes are parsed, in query mode on
            // query tables. The parsed molecule is what testIfInsertable then checks.
            if (originalMolecule == null) {
                mol = new MolHandler(structure, updateHandlerMetaData.isQueryTable()).getMolecule();
            } else {
                mol = originalMolecule;
            }
            
            init(originalStructure, structureRecord);

        } catch (MolFormatException e) {
            // Format, I/O and validation errors all leave this method as PersistenceException, so
            // callers handle a single checked type.
            e.printStackTrace();
            throw new PersistenceException(e);
        } catch (IOException e) {
            throw new PersistenceException(e);
        } catch (UpdateHandlerException e) {
            throw new PersistenceException(e);
        }        
    }


    private void init(MolRecord originalStructure,
            StructureRecord structureRecord) throws UpdateHandlerException,
            MolFormatException, PersistenceException
    {
        // Read before standardization changes the molecule; it later decides whether the stored
        // bytes are compressed.
        String inputFormat = mol.getInputFormat();
        // Validation runs before any change to mol or to the record, so a rejected structure
        // leaves the record untouched.
        String error = testIfInsertable(mol, updateHandlerMetaData.getCollectionType(), collectionName, emptyStructuresAllowed);
        if (error != null) {
            throw new UpdateHandlerException(error);
        }

        // When the caller passed a molecule, mol refers to that same object, so this call and the
        // standardization below act on the caller's molecule.
        if (setChiralFlag) {
            mol.setAbsStereo(true);
        }

        // Flags start empty and gain MARKUSH and CHIRAL here, then enumeration, fingerprint and
        // persister flags below; they are written to the record once, at the end.
        StructureFlags structureFlags = StructureFlags.EMPTY;
        if (updateHandlerMetaData.isMarkushTable()) {
            structureFlags = structureFlags.add(StructureFlags.Flag.MARKUSH);
        }
        if (setChiralFlag) {
            structureFlags = structureFlags.add(StructureFlags.Flag.CHIRAL);
        }
        
        Molecule molToEnumerate = null;
        int enumeratedFeatures = SearchUtil.DEFAULT_ENUMERATION;
        // Only query tables enumerate. Enumeration runs on a clone taken before standardizeTarget,
        // so the enumerated forms come from the unstandardized molecule, and their combined
        // fingerprint replaces the normal one.
        boolean isEnumerable = updateHandlerMetaData.isQueryTable() && SearchEnumerator.isEnumerable(mol, enumeratedFeatures);
        boolean fingerprintCalculated = false;
        if (isEnumerable) {
            molToEnumerate = (Molecule)mol.clone();
            structureFlags = calcEnumeratedQueryFingerprint(structureRecord, molToEnumerate, enumeratedFeatures, structureFlags);
            fingerprintCalculated = true;
        }

        // Standardization changes mol in place. Everything below, namely Markush data,
        // fingerprints, SMILES, hashes, formula and Chemical Terms values, is derived from the
        // standardized molecule.
        qtStandardizer.standardizeTarget(mol);
        CDMarkushToDB markushToDB = null;
        
        try {
        // Markush data is computed before the fingerprints because it is passed to them; an
        // IllegalArgumentException here is reported as a format error.
        markushToDB = calculateMarkushData(updateHandlerMetaData, mol);
        if (markushToDB == null) {
            structureRecord.setMarkushData(null);
        } else {
            structureRecord.setMarkushData(markushToDB.getData());
        }
        } catch (IllegalArgumentException e) {
            throw new MolFormatException("Could not calculate cd_markush field.", e);
        }
        
        if (!fingerprintCalculated) {
            // Both variants are requested, and the state of cfp after this call decides which one
            // is stored. Example: when isRingInfoIncomplete is true, fingerprints[0] is stored and
            // NO_RING_INFO_IN_FP is set; otherwise fingerprints[1] is stored.
            int[][] fingerprints = FingerprintHandler.getFingerprints(mol, cfp, updateHandlerMetaData.getTableType(), true, !updateHandlerMetaData.isMarkushTable(), markushToDB);
            boolean noRingInfoInFP = cfp.isRingInfoIncomplete();
            
            if (noRingInfoInFP) {
                structureFlags = structureFlags.add(StructureFlags.Flag.NO_RING_INFO_IN_FP);
            }
            if (cfp.isReactionMappingIncomplete()) {
                structureFlags = structureFlags.add(StructureFlags.Flag.REACTION_MAPPING_INCOMPLETE);
            }
            structureRecord.setFingerPrints(noRingInfoInFP ? fingerprints[0] : fingerprints[1]);
         }

        String smiles = null;
        // Markush tables get no string representation, so their SMARTS or SMILES column is set to
        // null.
        if (!updateHandlerMetaData.isMarkushTable()) {
            MoleculePersister mp = new MoleculePersister(mol);
            smiles = mp.getStringRepresentation();
            structureFlags = structureFlags.add(mp.getFlags());
        }

        if (updateHandlerMetaData.isQueryTable()) {
            try {
                structureRecord.setSmarts(smiles);
            } catch(IllegalArgumentException e) {
                structureRecord.setSmarts(null);
            }
        } else {
            try {
                structureRecord.setSmiles(smiles);
            } catch(IllegalArgumentException e) {
                structureRecord.setSmiles(null);
            }
        }

        // Hashed with the table's collection type; the generic tautomer below is hashed the same
        // way.
        int hash = MoleculePersister.getHashCode(mol, updateHandlerMetaData.getCollectionType());
        structureRecord.setHash(hash);

        try {
            // Any failure while building the generic tautomer or its hash aborts the record with
            // UpdateHandlerException.
            genericTautomer = TautomerUtil.createGenericTautomer(mol);
            structureRecord.setTautomerHash(MoleculePersister.getHashCode(genericTautomer, updateHandlerMetaData.getCollectionType()));
        } catch (Exception e) {
            e.printStackTrace();
            throw new UpdateHandlerException(e);
        }
        // Formula, sortable formula and weight are computed only for a plain molecule. Reactions,
        // R-group structures, Markush tables and enumerated queries get null in all three columns.
        boolean noWeightAndFormula = isNotWeightAndFormulaNeeded(isEnumerable, mol, updateHandlerMetaData.isMarkushTable());
        if (!noWeightAndFormula) {
            if (elemanal == null) {
                elemanal = new ElementalAnalyser();
            }
            elemanal.setMolecule(mol);
            
            structureRecord.setFormula(elemanal.formula());
            // The second formula call passes SORTABLE_FORMULA_MIN_DIGITS, which is 5, as the
            // minimal digit count for the sortable form.
            structureRecord.setSortableFormula(elemanal.formula(SORTABLE_FORMULA_MIN_DIGITS));
            structureRecord.setMolWeight(elemanal.mass());
        }else{
            structureRecord.setFormula(null);
            structureRecord.setSortableFormula(null);
            structureRecord.setMolWeight(null);
        }
        
        // Evaluated on the standardized molecule. This may throw
        // ChemicalTermsUpdateHandlerException, which stops the record before its flags are set.
        calcChemTermColValues();

        // Only structures whose input format maps to one of the three listed format codes are
        // compressed. An I/O failure is printed and the uncompressed bytes are kept.
        if (!compressingAllowed && updateHandlerMetaData.isCompressedStructureFieldSupported()) {// Compressing structures given in MDL or MRV format
            int format = -1;
            if (inputFormat != null) {
                format = FileInfo.getFormat(inputFormat);
            }
            if (format == 1 || format == 7 || format == 2) {
                try {
                    structure = MdlCompressor.convert(structure, MdlCompressor.COMPRESS);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        logger.finer("Hash code: " + structureRecord.getHash());

        // Flags are written last so that every flag added above, including those from enumeration
        // and from the persister, is included.
        structureRecord.setFlags(structureFlags);
    }
    
    /**
     * Tests whether the structure can be inserted into the table or not.
     * 
     * @return If not insertable it returns an error message.
     * If insertable then returns null.
     */
    private static String testIfInsertable(Molecule mol, StructureCollectionType collectionType,
            String collectionName, boolean emptyStructuresAllowed) {

        // Checks run in order, and the message of the first failing rule is returned. Example: a
        // plain reaction bound for a MOLECULES table passes the empty and query checks, then fails
        // the reaction rule with the not-a-reaction-table message.
        boolean emptyStructure = isEmptyStructure(mol);
        boolean markush = Supergraph.isMarkushMolecule(mol);

        // An empty structure is rejected only when empty structures are disallowed; an allowed
        // empty structure also passes the reactions-only rule below.
        if (!emptyStructuresAllowed && emptyStructure) {
            return "Empty structure";
        }
        if ((collectionType == StructureCollectionType.MOLECULES || collectionType == StructureCollectionType.REACTIONS)// query and markushes are not allowed in molecule and reaction tables
                && (mol.isQuery() || markush)) {
            return "Inserting a query or Markush structure is not allowed for table: \"" + collectionName + "\"";
        }

        boolean isReaction = mol.isReaction();
        if (isReaction) {
            // Reactions are accepted only in REACTIONS, ANY_STRUCTURES and QUERY_STRUCTURES
            // collections.
            if (collectionType != StructureCollectionType.REACTIONS && collectionType != StructureCollectionType.ANY_STRUCTURES && collectionType != StructureCollectionType.QUERY_STRUCTURES) {
                return "Inserting reactions is not allowed for table: \"" + collectionName + "\". The table is not a reaction table.";
            }
        }
        if (collectionType == StructureCollectionType.REACTIONS) {
            if (!isReaction && !emptyStructure) {
                return "Only reactions can be stored in reaction table: \"" + collectionName + "\". The structure is not a reaction.";
            }
        }
        // Markush library tables also require a valid supergraph representation, whose error text
        // is appended on a new line.
        if (collectionType == StructureCollectionType.MARKUSH_LIBRARIES) {
            String errorText = Supergraph.errorInSupergraphRepresentation(mol);
            if (errorText != null) {
                return "Structure is not valid for table: \"" + collectionName + "\" of type Markush.\n" + errorText;
            }
        }

        return null;
    }

    /**
     * Stores the bitwise AND of all enumerated fingerprints as the record's fingerprint. It
     * returns the flags with NO_RING_INFO_IN_FP added when any enumerated form lacked ring info.
     */
    private StructureFlags calcEnumeratedQueryFingerprint(
            StructureRecord structureRecord, Molecule molToEnumerate,
            int enumeratedFeatures, StructureFlags structureFlags) throws UpdateHandlerException, PersistenceException {
        boolean noRingInfoInFP = false;
        SearchEnumerator enumerator = new SearchEnumerator(enumeratedFeatures, molToEnumerate);
        ArrayList<int[][]> fingerprints = new ArrayList<int[][]>();

        /* Fingerprints are calculated with ring info until an enumeration
         * is found where the ring info is incomplete; from then on without it.
         */
        boolean withRings = true;
        int count = 0;
        while (enumerator.hasMoreElements()) {
            // count is raised before the check, so exactly QUERY_TABLE_ENUMERATION_LIMIT (500)
            // forms are accepted and the 501st aborts the record.
            if (++count > QUERY_TABLE_ENUMERATION_LIMIT) {
                throw new UpdateHandlerException("The number of enumerations for the input structure exceed the allowed limit (" + QUERY_TABLE_ENUMERATION_LIMIT + ")");
            }
            Molecule enumeratedQuery = enumerator.nextElement();
            // Each enumerated form is standardized as a query, not as a target, before its
            // fingerprint is taken.
            qtStandardizer.standardizeQuery(enumeratedQuery);
            fingerprints.add(FingerprintHandler.getFingerprints(enumeratedQuery, cfp, updateHandlerMetaData.getTableType(), withRings, !updateHandlerMetaData.isMarkushTable(), null));
            // Once one form lacks ring info, later forms are computed without rings, and the
            // combination step then takes variant 0 from every form.
            if (cfp.isRingInfoIncomplete()) {
                noRingInfoInFP = true;
                withRings = false;/* Wherever CombinedFingerprint can't determine
                                     ring info completely, the flag will be set. */
            }

}
        int[] enumFp;
        // Sized from the table's structural plus combined fingerprint column counts. When the loop
        // ends, count equals the number of fingerprints stored.
        enumFp = new int[updateHandlerMetaData.getNumberOfStructuralFPColumns() + updateHandlerMetaData.getNumberOfCombinedFPColumns()];
        // All bits set, the enumerated fingerprints are ANDed into it
        Arrays.fill(enumFp, -1);
        // ANDing keeps only bits that are set in every form. Example: words 0b1100 and 0b1010
        // leave 0b1000. If the enumerator yields nothing, every word stays -1.
        for (int x = 0; x < count; x++) {
            int[][] fps = fingerprints.get(x);
            int[] fp = noRingInfoInFP ? fps[0] : fps[1];
            for (int y=0; y < fp.length; y++) {
                enumFp[y] &= fp[y];
            }
        }
        structureRecord.setFingerPrints(enumFp);
        
        StructureFlags newStructureFlags = structureFlags;
        if (noRingInfoInFP) {
            newStructureFlags = newStructureFlags.add(StructureFlags.Flag.NO_RING_INFO_IN_FP);
        }
        
        return newStructureFlags;
    }

    private static boolean isEmptyStructure(Molecule mol) {
        // A structure counts as empty when it has zero atoms, whatever its source bytes were.
        return mol.getAtomCount() == 0;
    }

    /**
     * Returns null for non-Markush tables; init turns that into null Markush data and passes the
     * null on to the fingerprint call.
     */
    private CDMarkushToDB calculateMarkushData(UpdateHandlerMetaData updateHandlerMetaData, Molecule mol) throws ServiceConfigurationError, IllegalArgumentException, PersistenceException {
        if (updateHandlerMetaData.isMarkushTable()) {
            if (defaultMarkushHandler == null) {
                defaultMarkushHandler = CDMarkushUtil.getDefaultHandler();
            }
            return defaultMarkushHandler.createData(mol);
        } else {
            return null;
        }
    }

    /**
     * Returns true when formula and weight should be left null. Example: a plain Molecule that is
     * not enumerable, on a non-Markush table, gives false; an RgMolecule with two R-groups gives
     * true.
     */
    private static boolean isNotWeightAndFormulaNeeded(boolean isEnumerable,
            Molecule mol, boolean isMarkushTable) {
        boolean ret = false;
        
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            if (rgmol.getRgroupCount() != 0 || rgmol.getRoot() instanceof RxnMolecule) {
                ret = true;
            }
        }
        if (mol instanceof RxnMolecule || isMarkushTable || isEnumerable) {
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Uses the molecule context to evaluate a series of Chemical Terms expressions
     * and store the results in an map indexed by column name.
     * 
     * @throws ChemicalTermsUpdateHandlerException
     */
    private void calcChemTermColValues() throws ChemicalTermsUpdateHandlerException {
        // When no expressions are configured or calculation is switched off, chemTermColValues
        // keeps whatever it held before, and createRecord or updateRecord write that again.
        // Otherwise a fresh map is built.
        if (chemTermColCfg == null || !chemTermCalcNeeded) {
            return;
        }else{
            chemTermColValues = new HashMap<String, Object>();
        }
        
        for (Iterator<String> iterator = chemTermColCfg.keySet().iterator(); iterator.hasNext();) {
            Throwable chemTermError = null;
            String ctColName = null;
            String expression = null;
            
            try {
                ctColName = iterator.next();
                expression = chemTermColCfg.get(ctColName);
                ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);

                // Set the current molecule to the molecule context and calculate the expression value
                molContext.setMolecule(mol);
                Object ctValue = chemJep.evaluate(molContext);
                ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                // The raw value is converted to a storable type; an unsupported array type raises
                // IllegalArgumentException, which is handled like a failed evaluation.
                Object result = checkChemTermColValue(ctValue);
                chemTermColValues.put(ctColName, result);
            } catch (ParseException parseException) {
                chemTermError = parseException;
            } catch (IllegalArgumentException illegalArgumentException) {
                chemTermError = illegalArgumentException;
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }

            if (chemTermError == null) {
                continue;
            }
            
            String errorString = "Error for column " + ctColName + " with structure "
                + structRef() + ": " + chemTermError.getMessage() + ", expression: " + expression;
            // With ignoreCTErrors set, the column is stored as null and the error is logged at
            // SEVERE. Otherwise the first failing column stops the whole record.
            if (ignoreCTErrors) {
                logger.severe(errorString);
                chemTermColValues.put(ctColName, null);
                continue;
            } else {
                throw new ChemicalTermsUpdateHandlerException(errorString, chemTermError);
            }
        }
    }
    
    /**
     * Checks the value type of the input, and converts the type to
     * what we actually want to use in the database. For example,
     * we do not want to store Molecules in the database, so they
     * are converted to marvin strings here.
     *
     * @param result Source value
     * @return Checked value
     */
    public static Object checkChemTermColValue(Object result) {
        // Example: Double.NaN becomes null, a Molecule becomes its MRV string, a byte[] passes
        // unchanged and an int[] throws; non-array values such as Integer or String pass through.
        if (result == null) {
            return null;
        }
        boolean supportedResultType = true;
        if (result instanceof Float) {
            Float fltResult = (Float) result;
            if (Float.isNaN(fltResult.floatValue())) {
                result = null;
            }
        } else if (result instanceof Double) {
            Double dblResult = (Double) result;
            if (Double.isNaN(dblResult.doubleValue())) {
                result = null;
            }
        } else if (result instanceof Molecule) {
            result = ((Molecule) result).toFormat("mrv");
        } else if (!(result instanceof byte[]) && result.getClass().isArray()) {
            supportedResultType = false;
        }
        if (!supportedResultType) {
            throw new IllegalArgumentException("Chemical Terms expression evaluates to an unsupported type: "
                    + result.getClass().getName());
        }
        return result;
    }
    
    
    /**
     * Uses the first available reference: the id, then the raw structure bytes decoded with the
     * platform charset, then the molecule in its input format. It returns null when none of these
     * is set.
     */
    private String structRef() {
        String structRef = null;
        
        if (id != null) {
            structRef = "cd_id=" + String.valueOf(id);
        } else if(structure != null) {
            structRef = "structure=" + new String(structure);
        } else if(mol != null) {
            structRef = "mol=" + mol.toFormat(mol.getInputFormat());
        }
        
        return structRef;
    }
    
    
    /**
     * Stores the Chemical Terms expressions of the Chemical Terms columns
     * into a map to make them easily accessible. Every defined expression is parsed
     * so that an exception will be raised as soon as possible if problems occur.
     * 
     * @throws IllegalArgumentException
     * @return the map of Chemical Terms expressions, or null
     *      if no Chemical Terms columns are defined.
     */
    private static Map<String, String> initChemTermColumns(UpdateHandlerMetaData updateHandlerMetaData, List<AdditionalColumn> additionalColumns) {
        // Returns null when the table defines no Chemical Terms columns, which later makes
        // calcChemTermColValues do nothing.
        String[] ctColNames = updateHandlerMetaData.getChemTermColumns();
        if (ctColNames == null || ctColNames.length == 0) {
            return null;
        }

        Map<String, String> chemTermColCfg = new HashMap<String, String>();
        
        // Check whether the names of columns with chemical terms settings
        // are accidentally also specified by additionalColumns.
        for (int i = 0; i < ctColNames.length; i++) {
            String colName = ctColNames[i];
            for (int x = 0; x < additionalColumns.size(); x++) {
                AdditionalColumn addCol = additionalColumns.get(x);
                // Names are compared ignoring case, so an additional column named logp clashes
                // with a Chemical Terms column named LogP.
                if (addCol.getCollectionFieldType().getName().equalsIgnoreCase(colName)) {
                    throw new IllegalArgumentException(
                        "additionalColumnsString cannot contain columns which will be assigned pre-computed values based on Chemical Terms expressions. (Offending column name: " + colName + ".)"
                        );
                }
            }
        }
        
        try {
        for (int i = 0; i < ctColNames.length; i++) {
            String colName = ctColNames[i];
            String expression = updateHandlerMetaData.getChemTermForColumn(colName);
            // Fetching each expression's ChemJEP parses it up front, so a bad expression fails
            // construction; the parsed object goes back to the cache for later use.
            ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
            ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
            
            chemTermColCfg.put(colName, expression);
        }
        } catch (ParseException parseException) {
            // Parse errors and all other failures both become IllegalArgumentException, keeping
            // only the message.
            throw new IllegalArgumentException("An exception occurred while initializing Chemical Term expressions: " + parseException.getMessage());
        } catch (Exception e) {
            throw new IllegalArgumentException("An exception occurred while initializing Chemical Term expressions: " + e.getMessage());
        }
        
        return chemTermColCfg;
    }
    
    /**
     * Tautomer of the last record made by this instance, or null before the first record.
     */
    public Molecule getGenericTautomer() {
        return genericTautomer;
    }
    
    /**
     * Returns the field itself: the map from the last calculation or from row data, which a later
     * call may replace.
     */
    public Map<String, Object> getChemTermColValues() {
        return chemTermColValues;
    }

    /**
     * Set id
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Set rowid
     */
    public void setRowid(String rowid) {
        this.rowid = rowid;
    }

    /**
     * Set the name of the name field
     */
    public void setMolNameField(String molNameField) {
        this.molNameField = molNameField;
    }

    /**
     * Get the name of the name field.
     */
    public String getMolNameField() {
        return molNameField;
    }

    /**
     * Set the molecule's name.
     */
    public void setMolName(String molName) {
        this.molName = molName;
    }

    /**
     * Get the molecule's name.
     */
    public String getMolName() {
        return molName;
    }

    /**
     * Molecule of the last record, standardized when init ran; getDescriptorData may also set it.
     */
    public Molecule getMolecule() {
        return mol;
    }

    /**
     * Indexes the list passed to the constructor.
     */
    public AdditionalColumn getAdditionalColumn(int index) {
        return additionalColumns.get(index);
    }

    /**
     * Sets if empty structures allowed to insert into the table or not.
     * 
     * @param emptyStructuresAllowed Can empty structures be inserted into the table?
     */
    public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed) {
        this.emptyStructuresAllowed = emptyStructuresAllowed;
    }

    public boolean isSetChiralFlag() {
        return setChiralFlag;
    }

    /**
     * When true, init sets absolute stereo on the molecule and adds the CHIRAL flag.
     */
    public void setSetChiralFlag(boolean setChiralFlag) {
        this.setChiralFlag = setChiralFlag;
    }

    /**
     * Deprecated, has no effect.
     */
    @Deprecated
    public void setStandardizationEnabled(boolean standardizationEnabled) {
    }

    /**
     * Setting false keeps chemTermColValues from the previous record, and those values are then
     * written again.
     */
    public void setChemTermCalcNeeded(boolean chemTermCalcNeeded) {
        this.chemTermCalcNeeded = chemTermCalcNeeded;
    }

    /**
     * When true, a failing expression stores null in its column instead of aborting the record.
     */
    public void setIgnoreCTErrors(boolean ignoreCTErrors) {
        this.ignoreCTErrors = ignoreCTErrors;
    }
    
    /**
     * Returns null when there are no descriptor names; otherwise returns one entry per name, in
     * the same order.
     */
    public byte[][] getDescriptorData(List<String> mdNames, StructureRecord structureRecord) throws Exception {
        if (mdNames == null || mdNames.size() == 0) {
            return null;
        }
        
        // With no molecule held, one is parsed from the record's Markush data, else its structure
        // bytes, else the empty marker. The result is kept in mol for later calls.
        if (mol == null) {
            byte[] structure = structureRecord.getMarkushData();
            if (structure == null) {
                structure = structureRecord.getStructureAsByteArray();
            }
            if(structure == null) {
                structure = TableInfo.EMPTY_STRUCTURE_AS_BYTES;
            }
            mol = new MolHandler(structure).getMolecule();
        }
        byte[][] data = new byte[mdNames.size()][];
            
        for (int i=0; i<mdNames.size(); i++) {
            String mdName = mdNames.get(i);
            if (mdName == null) {
                data[i] = null;
            } else {
                // Type and settings are looked up by name in the collection's descriptor maps, and
                // the value is computed on the current molecule.
                String type = updateHandlerMetaData.getStructureCollection().getDescriptorTypes().get(mdName);
                String settings = updateHandlerMetaData.getStructureCollection().getDescriptorSettings().get(mdName);
                data[i] = CalculateMdData.calculate(type, settings, mol);
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("data[" + i + "]=" + data[i]);
            }
        }
        
        return data;
    }
}

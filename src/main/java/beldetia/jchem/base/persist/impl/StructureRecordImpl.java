/*
 * Holds one row of a structure table as a map from upper-case column name to value, plus an
 * optional type per field and a list of fields marked required. Typed getters and setters cover
 * the standard columns and convert the forms a value may arrive in, such as BigDecimal or byte
 * arrays, back to Java types. A private sentinel marks fields whose stored value should be left
 * unchanged. Length limits for the structure, SMARTS and SMILES columns are read from field
 * metadata and checked when those values are set. Fingerprints and Markush descriptors are spread
 * over numbered keys.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.StructureFlags;

import com.google.common.primitives.Ints;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructureRecordImpl implements StructureRecord {

    /**
     * Column values keyed by upper-case column name; getValues exposes this map itself, so writes
     * through it change the record.
     */
    private Map<String, Object> records;

    /**
     * Optional per-field type objects, stored only by the four-argument setValue.
     */
    private Map<String, Object> types;

    /**
     * Names of required fields; setValue keeps them free of duplicates.
     */
    private List<String> requiredFieldList;

    /**
     * Column names are upper-cased once here so they match the keys used in records.
     */
    private static final String idColumnName = "cd_id".toUpperCase();

    private static final String structureColumnName = "cd_structure".toUpperCase();

    private static final String rowidColumnName = "rid".toUpperCase();

    private static final String markushDataColumnName = "cd_markush".toUpperCase();

    private static final String smartsColumnName = "cd_smarts".toUpperCase();

    private static final String smilesColumnName = "cd_smiles".toUpperCase();

    private static final String formulaColumnName = "cd_formula".toUpperCase();

    private static final String sortableFormulaColumnName = "cd_sortable_formula".toUpperCase();

    private static final String molWeightColumnName = "cd_molweight".toUpperCase();

    private static final String hashColumnName = "cd_hash".toUpperCase();

    private static final String flagsColumnName = "cd_flags".toUpperCase();

    private static final String preCalculatedColumnName = "cd_pre_calculated".toUpperCase();

    /**
     * Fingerprint columns use this prefix followed by a 1-based number, for example CD_FP1,
     * CD_FP2.
     */
    private static final String fingerPrintsPrefix = "cd_fp".toUpperCase();

    /**
     * Markush descriptor keys have the form "<descriptorId>.MD_DATA".
     */
    private static final String descriptorColumnName = "md_data".toUpperCase();

    /**
     * Integer.MAX_VALUE means no limit; the metadata constructor lowers a limit only for a column
     * it finds.
     */
    private int structureColumnMaxSize = Integer.MAX_VALUE;
    private int smartsColumnMaxSize = Integer.MAX_VALUE;
    private int smilesColumnMaxSize = Integer.MAX_VALUE;

    /**
     * Stored in place of a value to mark the field as unchanged. Its toString returns null, so
     * getters that go through toString, such as getRowid, getFormula and getFlags, read it as
     * null.
     */
    private static final class UnchangedValue {
        @Override
        public String toString() {
            return null;
        }
    }

    public StructureRecordImpl() throws PersistenceException {
        records = new HashMap<String, Object>();
        types = new HashMap<String, Object>();
        requiredFieldList = new ArrayList<String>();
    }

    /**
     * Copies the maps and the list but not the values in them, so byte arrays are shared between
     * the copy and this record.
     */
    private StructureRecordImpl(StructureRecordImpl structureRecordImpl) {
        records = new HashMap<String, Object>(structureRecordImpl.records);
        types = new HashMap<String, Object>(structureRecordImpl.types);
        requiredFieldList = new ArrayList<String>(structureRecordImpl.requiredFieldList);
        this.structureColumnMaxSize = structureRecordImpl.structureColumnMaxSize;
        this.smartsColumnMaxSize = structureRecordImpl.smartsColumnMaxSize;
        this.smilesColumnMaxSize = structureRecordImpl.smilesColumnMaxSize;
    }

    /**
     * Limits are taken from the field metadata; columns the metadata does not know keep the
     * unlimited default.
     */
    public StructureRecordImpl(CollectionFieldMetaData collectionFieldMetaData)
            throws PersistenceException {
        this();
        CollectionFieldType structureCollectionField = collectionFieldMetaData.getField(structureColumnName);
        if (structureCollectionField != null) {
            structureColumnMaxSize = structureCollectionField.getMaxSize();
        }
        CollectionFieldType smartsCollectionField = collectionFieldMetaData.getField(smartsColumnName);
        if (smartsCollectionField != null) {
            smartsColumnMaxSize = smartsCollectionField.getMaxSize();
        }
        CollectionFieldType smilesCollectionField = collectionFieldMetaData.getField(smilesColumnName);
        if (smilesCollectionField != null) {
            smilesColumnMaxSize = smilesCollectionField.getMaxSize();
        }
    }

    /**
     * Converts BigDecimal, Integer or Long into a Long; an unchanged marker or a missing key gives
     * null.
     */
    public Long getId() {
        Object idColumnValue = records.get(idColumnName);

        if (idColumnValue instanceof StructureRecordImpl.UnchangedValue) {
            return null;
        } else if (idColumnValue instanceof BigDecimal) {
            return ((BigDecimal)idColumnValue).longValue();
        } else if (idColumnValue instanceof Integer) {
            return ((Integer) idColumnValue).longValue();
        } else {
            return (Long) idColumnValue;
        }
    }

    public void setId(Long id) {
        records.put(idColumnName, id);
    }

    public byte[] getStructureAsByteArray() {
        Object structure = records.get(structureColumnName);

        // Both an unchanged marker and any value that is not a byte[] read as null.
        if (structure instanceof UnchangedValue) {
            return null;
        } else if (structure instanceof byte[]) {
            return (byte[])structure;
        } else {
            return null;
        }
    }

    /**
     * Checks the byte length against the column limit and uses the column name as the exception
     * message; null always passes.
     */
    public void setStructureAsByteArray(byte[] structure)
            throws IllegalArgumentException {

        if (structure != null && structure.length > structureColumnMaxSize) {
            throw new IllegalArgumentException(structureColumnName);
        }

        records.put(structureColumnName, structure);
    }


    public Object getValue(String fieldName) {
        return records.get(fieldName);
    }

    /**
     * Keeps requiredFieldList in line with the last call: marking a field required adds its name
     * once, and otherwise removes it. Example: setValue("X", v, true) twice leaves one "X", and a
     * later setValue("X", w, false) removes it.
     */
    public void setValue(String fieldName, Object value, boolean required) {
        records.put(fieldName, value);
        if (required) {
            if (!requiredFieldList.contains(fieldName)) {
                requiredFieldList.add(fieldName);
            }
        } else {
            requiredFieldList.remove(fieldName);
        }
    }


    public String getRowid() {
        Object rowid = records.get(rowidColumnName);
        return rowid == null ? null : rowid.toString();
    }

    public void setRowid(String rowid) {
        records.put(rowidColumnName, rowid);
    }

    public byte[] getMarkushData() {
        return (byte[])records.get(markushDataColumnName);
    }

    public void setMarkushData(byte[] markushData) {
        records.put(markushDataColumnName, markushData);
    }

    /**
     * A value loaded as bytes is decoded as ASCII; a String set by setSmarts comes back through
     * toString.
     */
    public String getSmarts() throws UnsupportedEncodingException {
        Object smarts = records.get(smartsColumnName);

        if (smarts == null) {
            return null;
        } else if (smarts instanceof byte[]) {
            return new String((byte[])smarts, "ASCII");
        } else {
            return smarts.toString();
        }
    }

    /**
     * Length is counted in chars against the column limit; null clears the value without a check.
     */
    public void setSmarts(String smarts) {
        if (smarts != null && smarts.length() > smartsColumnMaxSize) {
            throw new IllegalArgumentException(smartsColumnName);
        }

        records.put(smartsColumnName, smarts);
    }

    public String getSmiles() throws UnsupportedEncodingException {

        Object smiles = records.get(smilesColumnName);

        if (smiles == null) {
            return null;
        } else if (smiles instanceof byte[]) {
            return new String((byte[])smiles, "ASCII");
        } else {
            return smiles.toString();
        }
    }

    public void setSmiles(String smiles) {
        if (smiles != null && smiles.length() > smilesColumnMaxSize) {
            throw new IllegalArgumentException(smilesColumnName);
        }

        records.put(smilesColumnName, smiles);
    }

    public String getFormula() {
        Object formula = records.get(formulaColumnName);
        return formula == null ? null : formula.toString();
    }

    public void setFormula(String formula) {
        records.put(formulaColumnName, formula);
    }

    public String getSortableFormula() {
        Object sortableFormula = records.get(sortableFormulaColumnName);
        return sortableFormula == null ? null : sortableFormula.toString();
    }

    public void setSortableFormula(String sortableFormula) {
        records.put(sortableFormulaColumnName, sortableFormula);
    }

    public Double getMolWeight() {
        return (Double)records.get(molWeightColumnName);
    }

    public void setMolWeight(Double molweight) {
        records.put(molWeightColumnName, molweight);
    }

    /**
     * Accepts Integer or BigDecimal; any other non-null type, including the unchanged marker,
     * raises UnsupportedOperationException naming the class.
     */
    public Integer getHash() {
        Object hashValue = records.get(hashColumnName);
        if (hashValue == null) {
            return null;
        } else if (hashValue instanceof Integer) {
            return (Integer)hashValue;
        } else if (hashValue instanceof BigDecimal) {
            BigDecimal bigDecimalValue	= (BigDecimal)hashValue;
            return bigDecimalValue.intValue();
        } else {
            throw new UnsupportedOperationException("Invalid type of hash value: " +
                hashValue.getClass().getName());
        }
    }

    public void setHash(Integer hash) {
        records.put(hashColumnName, hash);
    }

    /**
     * Flags are stored in their string form and parsed back on each read.
     */
    public StructureFlags getFlags() {
        Object flags = records.get(flagsColumnName);
        return StructureFlags.fromString(flags == null ? null : flags.toString());
    }

    public void setFlags(StructureFlags flags) {
        records.put(flagsColumnName, flags == null ? null : flags.toString());
    }

    public Integer getPreCalculated() {
        return (Integer)records.get(preCalculatedColumnName);
    }

    public void setPreCalculated(Integer preCalculated) {
        records.put(preCalculatedColumnName, preCalculated);
    }

    /**
     * Reads CD_FP1, CD_FP2, ... in order and stops at the first missing or null key, so a gap ends
     * the list. Example: CD_FP1=5, CD_FP2=7 and no CD_FP3 give {5, 7}. BigDecimal values are
     * narrowed with intValue.
     */
    public int[] getFingerPrints() {

        Collection<Integer> fingerPrints = new ArrayList<Integer>(512);

        int id = 1;

        Object nextValue;

        while ((nextValue = getValue(fingerPrintsPrefix + id)) != null) {
            if (nextValue instanceof BigDecimal) {
                fingerPrints.add(((BigDecimal) nextValue).intValue());
            } else {
                fingerPrints.add((Integer) nextValue);
            }
            id++;
        }

        return Ints.toArray(fingerPrints);
    }

    /**
     * Writes entries CD_FP1 through CD_FPn for an array of length n, and writes nothing for null.
     * Entries above n left by earlier calls stay in place.
     */
    public void setFingerPrints(int[] fingerPrints) {
        if (fingerPrints != null) {
            for (int i = 0; i < fingerPrints.length; i++) {
                records.put(fingerPrintsPrefix + (i + 1), fingerPrints[i]);
            }
        }
    }

    public Map<String, Object> getValues() {
        return records;
    }

    public Object getType(String fieldName) {
        return types.get(fieldName);
    }

    public void setValue(String fieldName, Object value, Object type, boolean required) {
        setValue(fieldName, value, required);
        types.put(fieldName, type);
    }

    /**
     * An unchanged field is never required, because the marker is stored with required set to
     * false.
     */
    public void setUnchanged(String fieldName) {
        setValue(fieldName, new UnchangedValue(), false);
    }

    /**
     * A field that was never set also counts as unchanged.
     */
    public boolean isUnchanged(String fieldName) {
        return !records.containsKey(fieldName) || records.get(fieldName) instanceof UnchangedValue;
    }

    public void setIdUnchanged() {
        setUnchanged(idColumnName);
    }

    public void setStructureUnchanged() {
        setUnchanged(structureColumnName);
    }

    public boolean isStructureUnchanged() {
        return isUnchanged(structureColumnName);
    }

    /**
     * Decodes the stored bytes as ASCII and wraps an encoding failure in PersistenceException.
     */
    public String getStructureAsString() throws PersistenceException {
        byte[] structure = getStructureAsByteArray();

        if (structure == null) {
            return null;
        } else {
            try {
                return new String(structure, "ASCII");
            } catch (UnsupportedEncodingException e) {
                throw new PersistenceException(e);
            }
        }
    }

    /**
     * Removes the field from all three collections, so it also stops being required and typed.
     */
    public void removeValue(String fieldName) {
        records.remove(fieldName);
        types.remove(fieldName);
        requiredFieldList.remove(fieldName);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getRequiredFieldList() {
        return requiredFieldList;
    }

    /**
     * Returns a record with its own map and list copies and the same limits; the values inside are
     * shared, as the copy constructor shows.
     */
    public StructureRecord clone() {
        return new StructureRecordImpl(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getName() + "[");
        sb.append("records=" + records.toString());
        sb.append(", types=" + types.toString());
        sb.append(", requiredFieldList=" + requiredFieldList.toString());
        sb.append(", structureColumnMaxSize=" + structureColumnMaxSize);
        sb.append(", smartsColumnMaxSize=" + smartsColumnMaxSize);
        sb.append(", smilesColumnMaxSize=" + smilesColumnMaxSize);
        sb.append("]");
        return sb.toString();
    }

    public void setMarkushDescriptor(int descriptorId, byte[] descriptorData) {
        setValue(descriptorId + "." + descriptorColumnName, descriptorData, false);
    }

    public byte[] getMarkushDescriptor(int descriptorId) {
        return (byte[])getValue(descriptorId + "." + descriptorColumnName);
    }

    /**
     * Counts consecutive descriptor keys from 0 upward. Example: descriptors set for IDs 0 and 1
     * give 2, while a descriptor set only for ID 1 gives 0.
     */
    public int getMarkushDescriptorCount() {
        int i = 0;
        while (records.containsKey(i + "." + descriptorColumnName)) {
            ++i;
        }
        return i;
    }

    /**
     * The key is the tautomer hash field name, upper-cased like the other columns.
     */
    public Integer getTautomerHash() {
        Object tautomerHashValue = records.get(CdTableField.TAUTOMER_HASH_FIELD.getFieldName().toUpperCase());
        return tautomerHashValue == null ? null : (Integer)tautomerHashValue;
    }

    public void setTautomerHash(Integer tautomerHash) {
        records.put(CdTableField.TAUTOMER_HASH_FIELD.getFieldName().toUpperCase(), tautomerHash);
    }
}

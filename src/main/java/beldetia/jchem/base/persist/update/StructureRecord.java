package beldetia.jchem.base.persist.update;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.db.StructureFlags;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * One row of a structure table. It holds the structure itself, derived columns such as formula,
 * weight, hashes and fingerprints, Markush descriptors, and named descriptor or property values.
 * Each value also carries an unchanged or selected mark, so a writer can tell which fields to
 * include. clone is redeclared to return StructureRecord, so a copy needs no cast.
 */
public interface StructureRecord extends Cloneable {
	
	/**
	 * Gets the ID of the record. 
	 * @return the ID of the record
	 */
	public Long getId();
	
	/**
	 * Set id-value
	 * @param id
	 */
	public void setId(final Long id);	

	/**
	 * Gets the string representation of the structure stored in
     * a macromolecule object
     * 
	 * @return the string representation, null if structure is not set
     * @throws PersistenceException 
	 */
	public String getStructureAsString() throws PersistenceException;
	
	/**
	 * Raw bytes of the structure, the counterpart of setStructureAsByteArray. getStructureAsString
	 * gives the same structure as text.
	 */
	public byte[] getStructureAsByteArray();
	
	/**
	 * 
	 * @param structureAsByteArray
	 */
	public void setStructureAsByteArray(final byte[] structureAsByteArray) throws IllegalArgumentException;
	
	/**
	 * Gets the ROWID of the record
	 * @return ROWID
	 */
	public String getRowid();
	
	/**
	 * Sets the ROWID of the record
	 * @param rowid
	 */
	public void setRowid(final String rowid);
	
	/**
	 * Gets the structures of all the markush descriptors or null if not set.
	 * @return
	 */
	public byte[] getMarkushData();
	
	/**
	 * Sets the structures of all the markush descriptors.
	 * @param markushData
	 */
	public void setMarkushData(final byte[] markushData);
	
	/**
	 * Gets the SMARTS of the structure or null if not set.
	 * @return the SMARTS of the structure stored in database
	 */
	public String getSmarts() throws UnsupportedEncodingException;
	
	/**
	 * 
	 * @param smarts
	 */
	public void setSmarts(final String smarts) throws IllegalArgumentException;
	
	/**
	 * Gets the Smiles of the structure or null if not set.
	 * @return the Smiles of the structure stored in database
	 */
	public String getSmiles() throws UnsupportedEncodingException;
	
	/**
	 * 
	 * @param smiles
	 */
	public void setSmiles(final String smiles) throws IllegalArgumentException;
	
	/**
	 * Gets the molecule formula.
	 * @return molecule formula
	 */
	public String getFormula();

	/**
	 * 
	 * @param formula
	 */
	public void setFormula(final String formula);

	/**
	 * Gets the molecule formula in a sortable form.
	 * @return sortable formula
	 */
	public String getSortableFormula();

	
	/**
	 * 
	 * @param sortableFormula
	 */
	public void setSortableFormula(final String sortableFormula);

	/**
	 * Gets the molecular weight.
	 * @return molecular weight
	 */
	public Double getMolWeight();

	
	/**
	 * 
	 * @param molWeight
	 */
	public void setMolWeight(final Double molWeight);

	/**
	 * Gets the hash code of the stored structure.
	 * @return
	 */
	public Integer getHash();

	
	/**
	 * 
	 * @param hash
	 */
	public void setHash(final Integer hash);

	/**
	 * Gets the flags of the stored structure as a bit-string.
	 * @return
	 */
	public StructureFlags getFlags();
	
	/**
	 * 
	 * @param flags
	 */
	public void setFlags(final StructureFlags flags);

	/**
	 * Gets the bit-string of the stored structure's precalculated descriptors.
	 * @return
	 */
	public Integer getPreCalculated();
	
	/**
	 * 
	 * @param preCalculated
	 */
	public void setPreCalculated(final Integer preCalculated);

	/**
	 * Gets the fingerprints of the record as an array of integers.
	 * @return
	 */
	public int[] getFingerPrints();

	/**
	 * 
	 * @param fingerPrints
	 */
	public void setFingerPrints(final int[] fingerPrints);

	/**
	 * Sets the Markush Structure Descriptor at the given record index.
	 * @param index, descriptor
	 */
	public void setMarkushDescriptor(final int index, final byte[] descriptor);

	/**
	 * Gets the byte array Markush Structure Descriptor at the given record
	 * index or null.
	 * @param index
	 * @return Markush descriptor
	 */	
	public byte[] getMarkushDescriptor(final int index);
	
	/**
	 * Gets the tautomer hash
	 * @return
	 */
	public Integer getTautomerHash();

	
	/**
	 * 
	 * @param tautomerHash
	 */
	public void setTautomerHash(final Integer tautomerHash);

	/**
	 * Gets the count of the stored Markush Structure Descriptors.
	 * @return Markush descriptor count
	 */
	public int getMarkushDescriptorCount();

	/**
	 * Gets the value of the descriptor or property with the given name, or
	 * null.
	 * @param key
	 * @return descriptor or property value
	 */
	public Object getValue(final String key);
	
	/**
	 * Sets the property value of the given name
	 * @param key
	 * @param value
	 * @param selected
	 */
	public void setValue(final String key, final Object value, 
			final boolean selected);
	
	/**
	 * Removes the value with the given name.
	 * @param key
	 */
	public void removeValue(final String key);
	
	/**
	 * Gets the type of the descriptor or property with the given name
	 * @param key
	 * @return
	 */
	public Object getType(final String key);
	
	/**
	 * Sets the property value of the given name
	 * @param key
	 * @param value
	 * @param type
	 * @param selected
	 */
	public void setValue(final String key, final Object value, 
			final Object type, final boolean selected);
	
	/**
	 * Gets all the descriptors and properties of the record in a Map 
	 * @return
	 */
	public Map<String, Object> getValues();
	
	/**
	 * Sets that the value of descriptor or property with the given name has
	 * not been changed.
	 * @param key
	 */
	public void setUnchanged(final String key);
	
	/**
	 * Returns true if value of the descriptor or property has not been
	 * changed.
	 * @param key
	 * @return true if value is unchanged
	 */
	public boolean isUnchanged(final String key);
	
	/**
	 * Sets that the id has not been changed, it is unselected.
	 */
	public void setIdUnchanged();

	
	/**
	 * Sets that the structure has not been changed, it is unselected.
	 */
	public void setStructureUnchanged();

	/**
	 * Returns false if the structure field has been selected
	 * @return
	 */
	public boolean isStructureUnchanged();

	/**
	 * Clones this instance.
	 * @return
	 */
	public StructureRecord clone();

	/**
	 * Retrieves a list of field names that are required for identification.
	 * @return list
	 */
	public List<String> getRequiredFieldList();

	
}

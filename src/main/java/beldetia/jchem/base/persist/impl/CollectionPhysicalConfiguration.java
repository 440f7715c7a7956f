package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.PersistenceException;

/**
 * Provides information about the (physical) location, i.e. the name and schema
 * name of the collection.
 * 
 */
public interface CollectionPhysicalConfiguration {

    /**
     * Returns the metadata information of all the columns of a PostgreSQL table.
     * 
     * @return an object containing the metadata information.
     * @throws PersistenceException
     */
    CollectionFieldMetaData getCollectionFieldMetaData() throws PersistenceException;
    
    /**
     * Returns the name of the collection (which is also the name of the table containing the data) with 
     * schema name prefix. For instance: chem.mol.
     * 
     * @return the qualified name of the collection.
     * @throws PersistenceException 
     */
    String getNameWithSchema() throws PersistenceException;

    /**
     * Returns the name of the schema containing the collection. In PostgreSQL, schemas are analogous to directory
     * structures, but they cannot be nested.  
     * 
     * @return the name of the schema.
     * @throws PersistenceException
     */
    String getPgSchemaName() throws PersistenceException;
    
}

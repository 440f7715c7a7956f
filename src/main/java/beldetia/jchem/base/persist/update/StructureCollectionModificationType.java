/*
 * The four kinds of change a modification reports.
 */
package beldetia.jchem.base.persist.update;

public enum StructureCollectionModificationType {
	INSERT, UPDATE, DELETE, DELETEMULTIPLE
}

/*
 * Wraps a JDBC ResultSet as a look-ahead iterator of StructureRecord objects. The constructor maps
 * each requested field name to the upper-case column label the query is expected to return. It
 * then scans the result set metadata once to note which expected columns are present and whether
 * each is a LOB. Each lookAhead call advances one row and copies normal columns with getObject and
 * LOB columns with DatabaseTools.readBytes, keyed by the requested name. Requested names with no
 * matching label are absent from the records, and columns that were not requested are ignored.
 */
package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.impl.StructureRecordImpl;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.LookAheadIterator;
import beldetia.util.DatabaseTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ResultSetCloseableIterator extends LookAheadIterator<StructureRecord> {

    private ResultSet rs;

    /**
     * Upper-case column label to 1-based column index, for columns read with getObject.
     */
    private Map<String, Integer> normalFieldColumnIds;

    /**
     * Maps each transformed label back to the key used in the emitted records.
     */
    private Map<String, String> origColumnNames;

    /**
     * Upper-case column label to 1-based index for BLOB, CLOB and LONGVARBINARY columns, which are
     * read as bytes.
     */
    private Map<String, Integer> lobFieldColumnIds;

    public ResultSetCloseableIterator(ResultSet rs, List<String> fieldNameList) throws SQLException {
        this.rs = rs;

        // calculating expected column names
        List<String> expectedFieldNameList = new ArrayList<String>();

        origColumnNames = new HashMap<String, String>();

        for (String fieldName : fieldNameList) {
            // Examples: "mol" becomes "MOL", "3.name" becomes "A3_NAME", and "s.t.\"Col\"" becomes
            // "IDX_COL", since only the part after the last dot is kept, without quotes.
            int dotIndex = fieldName.indexOf(".");
            String transformedName;
            if (dotIndex == -1) {
                transformedName = fieldName.toUpperCase();
            } else {
                String start = fieldName.substring(0, dotIndex);
                boolean startsWithInteger;
                try {
                    // An empty prefix, as in ".x", fails to parse and takes the IDX_ branch,
                    // giving "IDX_X".
                    Integer.parseInt(start);
                    startsWithInteger = true;
                } catch (NumberFormatException nfe) {
                    startsWithInteger = false;
                }
                if (startsWithInteger) {
                    transformedName = "a".toUpperCase() + start + "_" + fieldName.substring(dotIndex + 1).toUpperCase();
                } else {
                    int lastDotIndex = fieldName.lastIndexOf(".");
                    transformedName = "idx".toUpperCase() + "_" + fieldName.substring(lastDotIndex + 1).replace("\"", "").toUpperCase();
                }
            }
            // If two requested names map to the same label, only the last original name is kept.
            // A plain column name is kept upper-cased, the way StructureRecordImpl reads it.
            origColumnNames.put(transformedName, dotIndex == -1 ? transformedName : fieldName);
            expectedFieldNameList.add(transformedName);
        }

        normalFieldColumnIds = new HashMap<String, Integer>();
        lobFieldColumnIds = new HashMap<String, Integer>();
        // Labels are upper-cased before matching, so the case of a query alias does not matter;
        // any type other than the three LOB types counts as a normal column.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            String columnName = rs.getMetaData().getColumnLabel(i).toUpperCase();
            int columnType = rs.getMetaData().getColumnType(i);
            if (expectedFieldNameList.contains(columnName)) {
                if (columnType != Types.BLOB && columnType != Types.CLOB && columnType != Types.LONGVARBINARY) {
                    normalFieldColumnIds.put(columnName, i);
                } else {
                    lobFieldColumnIds.put(columnName, i);
                }

            }
        }
    }

    @Override
    protected StructureRecord lookAhead() throws Exception {
        // Each call consumes exactly one row, and the two maps decide which columns are copied
        // into the record.
        if (rs.next()) {
            StructureRecord structureRecord = new StructureRecordImpl();
            for (String columnName : normalFieldColumnIds.keySet()) {
                int columnIndex = normalFieldColumnIds.get(columnName);
                String origColumnName = origColumnNames.get(columnName);
                structureRecord.setValue(origColumnName, rs.getObject(columnIndex), false);
            }
            for (String columnName : lobFieldColumnIds.keySet()) {
                int columnIndex = lobFieldColumnIds.get(columnName);
                String origColumnName = origColumnNames.get(columnName);
                structureRecord.setValue(origColumnName, DatabaseTools.readBytes(rs, columnIndex), false);
            }
            return structureRecord;
        }
        // When no row remains, the end of data is handed to setExhausted from the base iterator.
        return setExhausted();
    }
}

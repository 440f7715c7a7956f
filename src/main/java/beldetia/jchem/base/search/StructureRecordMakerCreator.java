/*
 * Builds a StructureRecordMaker for a table. It opens an SQL structure collection, reads its
 * update metadata, and derives a query/target standardizer from the collection type and target
 * standardizer. It then loads the combined fingerprint using that standardizer's query side. The
 * collection stays open only for the build and is closed in every outcome.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.persist.AdditionalColumn;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.impl.sql.SqlStructureCollectionImpl;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.util.ConnectionHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class StructureRecordMakerCreator {

    private static Logger logger = Logger.getLogger(StructureRecordMakerCreator.class.getName());

    public static StructureRecordMaker createStructureRecordMaker(boolean compressingAllowed, ConnectionHandler ch, String tableName, String indexedTable, String indexedColumn)
            throws SQLException, PersistenceException {
        // A non-null indexed table selects cartridge mode, which is passed on to the fingerprint
        // lookup.
        boolean cartridgeMode = indexedTable != null;
        StructureCollection sc = new SqlStructureCollectionImpl(ch, tableName, indexedTable, indexedColumn);
        try {
            UpdateHandlerMetaData updateHandlerMetaData = new UpdateHandlerMetaData(
                    sc.getStructureCollectionMetaData(),
                    sc ,true);
            QueryTargetStandardizer qtStandardizer =
                    new QueryTargetStandardizer.Builder().
                            tableType(updateHandlerMetaData.getCollectionType()).
                            targetStandardizer(updateHandlerMetaData.getStandardizer()).
                            create();
            CombinedFingerprint cfp;
            try {
                // An IOException here is logged and the maker is built with a null combined
                // fingerprint; SQL and persistence errors propagate instead.
                cfp = FingerprintHandler.getCombinedFingerprint(ch, tableName, cartridgeMode,
                        updateHandlerMetaData.getNumberOfStructuralFPColumns(), updateHandlerMetaData.getNumberOfCombinedFPColumns(),
                        qtStandardizer.getQueryStandardizer(), updateHandlerMetaData.isReactionTable());
            } catch (IOException e) {
                logger.throwing("UpdateHandler", "initFields", e);
                cfp = null;
            }
            // No additional columns are passed to the maker.
            List<AdditionalColumn> additionalColumns = Collections.emptyList();

            return new StructureRecordMaker(compressingAllowed, additionalColumns, tableName, updateHandlerMetaData, cfp, qtStandardizer);
        } finally {
            // Runs on success and on every exception, releasing the collection before the maker is
            // returned or the error leaves.
            sc.close();
        }
    }
}

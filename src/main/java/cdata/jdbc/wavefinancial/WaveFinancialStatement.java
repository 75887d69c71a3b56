/*
 * Supplies this driver's JDBC Statement by extending xfc and overriding its
 * createProcedureResultSet hook, so procedure results are built as WaveFinancialSPResultSet.
 */
package cdata.jdbc.wavefinancial;

import PelroTix.dib;
import PelroTix.ofc;
import PelroTix.wfc;
import PelroTix.xfc;

import java.sql.SQLException;
import java.sql.Statement;

public class WaveFinancialStatement extends xfc implements Statement {
    public WaveFinancialStatement(ofc connection, int stmtType, int maxRowsToFetch, int timeoutSeconds) throws SQLException {
        // A fixed 2 goes ahead of the caller's statement type, row limit and timeout.
        super(connection, 2, stmtType, maxRowsToFetch, timeoutSeconds);
    }

    @Override
    protected wfc createProcedureResultSet(dib spInfo, ofc connection) throws SQLException {
        return new WaveFinancialSPResultSet(spInfo, connection);
    }
}

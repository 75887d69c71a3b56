/*
 * Wraps a stored-procedure call's results as a JDBC ResultSet, handing the procedure info and
 * connection unchanged to wfc.
 */
package cdata.jdbc.wavefinancial;

import PelroTix.dib;
import PelroTix.ofc;
import PelroTix.wfc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class WaveFinancialSPResultSet extends wfc implements ResultSet {

    WaveFinancialSPResultSet(dib spInfo, ofc connection) throws SQLException {
        super(spInfo, connection);
    }
}

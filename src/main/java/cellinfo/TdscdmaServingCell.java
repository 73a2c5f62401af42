package cellinfo;

import android.telephony.CellInfoTdscdma;

/**
 * Snapshot of one TD-SCDMA cell, written as a UMTS cell whose third code is the cell parameter id
 * ("cpid", 0..127).
 */
public class TdscdmaServingCell extends WcdmaServingCell {

    public TdscdmaServingCell(String status, CellInfoTdscdma cellInfoTdscdma, int bandwidth) {
        super(status, "tdscdma", cellInfoTdscdma.getCellIdentity().getCid(), cellInfoTdscdma.getCellIdentity().getLac(),
                "cpid", cellInfoTdscdma.getCellIdentity().getCpid(), 127, cellInfoTdscdma.getCellIdentity().getUarfcn(),
                cellInfoTdscdma.getCellSignalStrength().getDbm(), bandwidth);
    }
}

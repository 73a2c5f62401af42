package cellinfo;

import android.telephony.CellInfoTdscdma;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshot of one TD-SCDMA cell. As with GSM, identity and signal values are written only for the
 * primary serving cell.
 */
public class TdscdmaServingCell extends BaseCellInfo {

    private int cid;
    private int lac;
    private int cpid;
    private int uarfcn;
    private int rssi;

    public TdscdmaServingCell(String status, CellInfoTdscdma cellInfoTdscdma, int bandwidth) {
        super();
        this.status = status;
        this.type = "tdscdma";
        // Band stays -1 for TD-SCDMA, so neither JSON form ever carries it.
        this.bandwidth = -1;
        this.band = -1;
        this.cid = cellInfoTdscdma.getCellIdentity().getCid();
        this.lac = cellInfoTdscdma.getCellIdentity().getLac();
        this.cpid = cellInfoTdscdma.getCellIdentity().getCpid();
        this.uarfcn = cellInfoTdscdma.getCellIdentity().getUarfcn();
        this.rssi = cellInfoTdscdma.getCellSignalStrength().getDbm();

        // A non-positive argument keeps bandwidth at -1.
        if (bandwidth > 0) {
            this.bandwidth = bandwidth;
        }
    }

    @Override
    public String toString() {
        return "status: " + status
                + " type: " + this.type
                + " bandwidth: " + this.bandwidth
                + " band: " + this.band
                + " cid: " + this.cid
                + " lac: " + this.lac
                + " cpid: " + this.cpid
                + " uarfcn: " + this.uarfcn
                + " rssi: " + this.rssi;
    }

    @Override
    public JSONObject toJson() {
        JSONObject tdscdmaInfoJson = new JSONObject();
        try {
            tdscdmaInfoJson.putOpt("status", status);
            tdscdmaInfoJson.putOpt("type", type);
            if (bandwidth > 0 && bandwidth % 10 == 0) {
                tdscdmaInfoJson.putOpt("bandwidth", bandwidth);
            }
            if (band > 0) {
                tdscdmaInfoJson.putOpt("band", band);
            }
            if (status.equals("PrimaryServing")) {
                // cid is the 28-bit UMTS cell identity, lac 16 bits; 0 and the all-ones values
                // are dropped.
                if (cid >= 1 && cid <= 268435454) {
                    tdscdmaInfoJson.putOpt("cid", cid);
                }
                if (lac >= 1 && lac <= 65534) {
                    tdscdmaInfoJson.putOpt("lac", lac);
                }
                if (cpid >= 0 && cpid <= 127) {
                    tdscdmaInfoJson.putOpt("cpid", cpid);
                }
                if (uarfcn >= 0 && uarfcn <= 16383) {
                    tdscdmaInfoJson.putOpt("uarfcn", uarfcn);
                }
                // rssi comes from getDbm (RSCP) and is kept only in -120..-24 dBm.
                if (rssi >= -120 && rssi <= -24) {
                    tdscdmaInfoJson.putOpt("rssi", rssi);
                }
            }
        } catch (JSONException ignore) {
        }
        return tdscdmaInfoJson;
    }

    /**
     * Same filters as toJson under one-letter keys; "a" holds the serving rank from
     * getServingRank.
     */
    @Override
    public JSONObject toCompactJson() {
        JSONObject tdscdmaInfoJson = new JSONObject();
        try {
            tdscdmaInfoJson.putOpt("a", getServingRank());
            tdscdmaInfoJson.putOpt("b", type);
            if (bandwidth > 0 && bandwidth % 10 == 0) {
                tdscdmaInfoJson.putOpt("c", bandwidth);
            }
            if (band > 0) {
                tdscdmaInfoJson.putOpt("d", band);
            }
            if (status.equals("PrimaryServing")) {
                if (cid >= 1 && cid <= 268435454) {
                    tdscdmaInfoJson.putOpt("e", cid);
                }
                if (lac >= 1 && lac <= 65534) {
                    tdscdmaInfoJson.putOpt("f", lac);
                }
                if (cpid >= 0 && cpid <= 127) {
                    tdscdmaInfoJson.putOpt("g", cpid);
                }
                if (uarfcn >= 0 && uarfcn <= 16383) {
                    tdscdmaInfoJson.putOpt("h", uarfcn);
                }
                if (rssi >= -120 && rssi <= -24) {
                    tdscdmaInfoJson.putOpt("i", rssi);
                }
            }
        } catch (JSONException ignore) {
        }
        return tdscdmaInfoJson;
    }
}

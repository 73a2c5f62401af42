package cellinfo;

import android.os.Build;
import android.telephony.CellInfoWcdma;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshot of one UMTS cell: WCDMA here, TD-SCDMA through TdscdmaServingCell, whose third code is
 * the cell parameter id instead of the primary scrambling code. As with GSM, identity and signal
 * values are written only for the primary serving cell.
 */
public class WcdmaServingCell extends BaseCellInfo {

    private int cid;
    private int lac;
    private String codeName;
    private int code;
    private int codeMax;
    private int uarfcn;
    private int rssi;

    public WcdmaServingCell(String status, CellInfoWcdma cellInfoWcdma, int bandwidth) {
        // Before Android N there is no UARFCN, so it stays -1 and is never written.
        this(status, "wcdma", cellInfoWcdma.getCellIdentity().getCid(), cellInfoWcdma.getCellIdentity().getLac(),
                "psc", cellInfoWcdma.getCellIdentity().getPsc(), 511,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? cellInfoWcdma.getCellIdentity().getUarfcn() : -1,
                cellInfoWcdma.getCellSignalStrength().getDbm(), bandwidth);
    }

    /**
     * codeName is the JSON key of code, which is written when it lies in 0..codeMax.
     */
    protected WcdmaServingCell(String status, String type, int cid, int lac, String codeName, int code, int codeMax,
                               int uarfcn, int rssi, int bandwidth) {
        super();
        this.status = status;
        this.type = type;
        // Band stays -1 for UMTS, so neither JSON form ever carries it.
        this.bandwidth = -1;
        this.band = -1;
        this.cid = cid;
        this.lac = lac;
        this.codeName = codeName;
        this.code = code;
        this.codeMax = codeMax;
        this.uarfcn = uarfcn;
        this.rssi = rssi;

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
                + " " + this.codeName + ": " + this.code
                + " uarfcn: " + this.uarfcn
                + " rssi: " + this.rssi;
    }

    @Override
    public JSONObject toJson() {
        JSONObject wcdmaInfoJson = new JSONObject();
        try {
            wcdmaInfoJson.putOpt("status", status);
            wcdmaInfoJson.putOpt("type", type);
            if (bandwidth > 0 && bandwidth % 10 == 0) {
                wcdmaInfoJson.putOpt("bandwidth", bandwidth);
            }
            if (band > 0) {
                wcdmaInfoJson.putOpt("band", band);
            }
            if (status.equals("PrimaryServing")) {
                // cid is the 28-bit UMTS cell identity, lac 16 bits; 0 and the all-ones values
                // are dropped.
                if (cid >= 1 && cid <= 268435454) {
                    wcdmaInfoJson.putOpt("cid", cid);
                }
                if (lac >= 1 && lac <= 65534) {
                    wcdmaInfoJson.putOpt("lac", lac);
                }
                if (code >= 0 && code <= codeMax) {
                    wcdmaInfoJson.putOpt(codeName, code);
                }
                if (uarfcn >= 0 && uarfcn <= 16383) {
                    wcdmaInfoJson.putOpt("uarfcn", uarfcn);
                }
                // rssi comes from getDbm (RSCP) and is kept only in -120..-24 dBm.
                if (rssi >= -120 && rssi <= -24) {
                    wcdmaInfoJson.putOpt("rssi", rssi);
                }
            }
        } catch (JSONException ignore) {
        }
        return wcdmaInfoJson;
    }

    /**
     * Same filters as toJson under one-letter keys; "a" holds the serving rank from
     * getServingRank.
     */
    @Override
    public JSONObject toCompactJson() {
        JSONObject wcdmaInfoJson = new JSONObject();
        try {
            wcdmaInfoJson.putOpt("a", getServingRank());
            wcdmaInfoJson.putOpt("b", type);
            if (bandwidth > 0 && bandwidth % 10 == 0) {
                wcdmaInfoJson.putOpt("c", bandwidth);
            }
            if (band > 0) {
                wcdmaInfoJson.putOpt("d", band);
            }
            if (status.equals("PrimaryServing")) {
                if (cid >= 1 && cid <= 268435454) {
                    wcdmaInfoJson.putOpt("e", cid);
                }
                if (lac >= 1 && lac <= 65534) {
                    wcdmaInfoJson.putOpt("f", lac);
                }
                if (code >= 0 && code <= codeMax) {
                    wcdmaInfoJson.putOpt("g", code);
                }
                if (uarfcn >= 0 && uarfcn <= 16383) {
                    wcdmaInfoJson.putOpt("h", uarfcn);
                }
                if (rssi >= -120 && rssi <= -24) {
                    wcdmaInfoJson.putOpt("i", rssi);
                }
            }
        } catch (JSONException ignore) {
        }
        return wcdmaInfoJson;
    }
}

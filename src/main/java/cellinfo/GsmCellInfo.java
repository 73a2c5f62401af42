/*
 * Captures one GSM cell reading from the Android platform into primitive fields and serializes it
 * with descriptive or single-letter keys. Band, BSIC and ARFCN are read only on Android N and
 * later; older releases keep -1, which the range checks leave out. Cell id, area code, BSIC, ARFCN
 * and RSSI are written only for the PrimaryServing status.
 */
package cellinfo;

import android.os.Build;
import android.telephony.CellInfoGsm;

import org.json.JSONException;
import org.json.JSONObject;

public class GsmCellInfo extends BaseCellInfo {

    private int cid;
    private int lac;
    private int bsic;
    private int arfcn;
    private int rssi;

    public GsmCellInfo(String status, CellInfoGsm cellInfoGsm, int bandwidth) {
        super();
        this.status = status;
        this.type = "gsm";
        this.bandwidth = -1;
        // Below N the band stays at the -1 set by the base constructor; on N and later,
        // BandwidthResolver maps the ARFCN to a band number.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.band = BandwidthResolver.getBandFromArfcn(cellInfoGsm.getCellIdentity().getArfcn());
        }
        this.cid = cellInfoGsm.getCellIdentity().getCid();
        this.lac = cellInfoGsm.getCellIdentity().getLac();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.bsic = cellInfoGsm.getCellIdentity().getBsic();
        } else {
            this.bsic = -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.arfcn = cellInfoGsm.getCellIdentity().getArfcn();
        } else {
            this.arfcn = -1;
        }
        this.rssi = cellInfoGsm.getCellSignalStrength().getDbm();

        // Only a positive argument replaces the -1 bandwidth, so passing 0 means no bandwidth.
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
                + " bsic: " + this.bsic
                + " arfcn: " + this.arfcn
                + " rssi: " + this.rssi;
    }

    /**
     * Builds the descriptive-key JSON. A JSONException stops further keys but is swallowed, so the
     * partly filled object is returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject gsmInfoJson = new JSONObject();
        try {
            gsmInfoJson.putOpt("status", status);
            gsmInfoJson.putOpt("type", type);
            // Bandwidth must be positive and a multiple of 10, so 10 is written and 5 is not.
            if (bandwidth > 0 && bandwidth % 10 == 0) {
                gsmInfoJson.putOpt("bandwidth", bandwidth);
            }
            if (band > 0) {
                gsmInfoJson.putOpt("band", band);
            }
            if (status.equals("PrimaryServing")) {
                // The bounds exclude 0 and 65535 as well as negatives, so a cid of 65535 is
                // omitted.
                if (cid >= 1 && cid <= 65534) {
                    gsmInfoJson.putOpt("cid", cid);
                }
                if (lac >= 1 && lac <= 65534) {
                    gsmInfoJson.putOpt("lac", lac);
                }
                if (bsic >= 0 && bsic <= 63) {
                    gsmInfoJson.putOpt("bsic", bsic);
                }
                // Only the -1 default and the platform's unavailable value are filtered.
                if (arfcn >= 0 && arfcn != Integer.MAX_VALUE) {
                    gsmInfoJson.putOpt("arfcn", arfcn);
                }
                // RSSI outside -113 to -40 dBm is omitted; for example, -120 and the platform's
                // unavailable value are both dropped.
                if (rssi >= -113 && rssi <= -40) {
                    gsmInfoJson.putOpt("rssi", rssi);
                }
            }
        } catch (JSONException ignore) {
        }
        return gsmInfoJson;
    }

    /**
     * Letter-key form of toJson: a holds the serving rank instead of the status text, b to d are
     * type, bandwidth and band, and e to i follow cid, lac, bsic, arfcn and rssi.
     */
    @Override
    public JSONObject toCompactJson() {
        JSONObject gsmInfoJson = new JSONObject();
        try {
            gsmInfoJson.putOpt("a", getServingRank());
            gsmInfoJson.putOpt("b", type);
            if (bandwidth > 0 && bandwidth % 10 == 0) {
                gsmInfoJson.putOpt("c", bandwidth);
            }
            if (band > 0) {
                gsmInfoJson.putOpt("d", band);
            }
            if (status.equals("PrimaryServing")) {
                if (cid >= 1 && cid <= 65534) {
                    gsmInfoJson.putOpt("e", cid);
                }
                if (lac >= 1 && lac <= 65534) {
                    gsmInfoJson.putOpt("f", lac);
                }
                if (bsic >= 0 && bsic <= 63) {
                    gsmInfoJson.putOpt("g", bsic);
                }
                if (arfcn >= 0 && arfcn != Integer.MAX_VALUE) {
                    gsmInfoJson.putOpt("h", arfcn);
                }
                if (rssi >= -113 && rssi <= -40) {
                    gsmInfoJson.putOpt("i", rssi);
                }
            }
        } catch (JSONException ignore) {
        }
        return gsmInfoJson;
    }
}

/*
 * Captures one LTE cell reading, combining platform values with a CellParams supplied by the
 * caller, and serializes it with descriptive or single-letter keys. Bandwidth comes from the
 * platform only for the primary serving cell on Android P and later, and from CellParams
 * otherwise. Band and caBand always come from CellParams. The cell identity and its split into eNB
 * and local cell id are kept only for the primary serving cell. PCI, EARFCN and the signal values
 * are written for every status when they are in range.
 */
package cellinfo;

import android.os.Build;
import android.telephony.CellInfoLte;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LteCellInfo extends BaseCellInfo {

    private int cid;
    private int pci;
    private int earfcn;
    private int enb;
    private int ci;
    private int rssi;
    private int rsrp;
    private int rsrq;
    private int caBand;
    private int[] bands;

    /**
     * cp is dereferenced on every path, so a null cp throws.
     */
    public LteCellInfo(String status, CellInfoLte cellInfoLte, CellParams cp) {
        super();
        this.status = status;
        this.type = "lte";

        if (this.status.equals("PrimaryServing")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                this.bandwidth = cellInfoLte.getCellIdentity().getBandwidth();
            } else {
                this.bandwidth = cp.getBandwidth();
            }
        } else {
            this.bandwidth = cp.getBandwidth();
        }
        this.band = cp.getBand();

        // On R and later, an empty band array leaves bands at its null default, so only a
        // non-empty array is ever stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int[] bands = cellInfoLte.getCellIdentity().getBands();
            if (bands.length > 0) {
                this.bands = bands;
            }
        } else {
            this.bands = null;
        }

        if (this.status.equals("PrimaryServing")) {
            // The eNB id is the cell identity without its lowest 8 bits, which hold the local cell id
            this.ci = cellInfoLte.getCellIdentity().getCi();
            // Integer.MAX_VALUE marks an unavailable cell identity; all three derived ids then
            // become -1 and are omitted from the JSON.
            if (this.ci == Integer.MAX_VALUE) {
                this.ci = -1;
                this.enb = -1;
                this.cid = -1;
            } else {
                // For example, ci 74565 gives enb 74565 >> 8 = 291 and cid 74565 - 291 * 256 = 69,
                // the same result as masking the low 8 bits.
                this.enb = ci >> 8;
                this.cid = ci - enb * 256;
            }
        } else {
            this.ci = -1;
            this.enb = -1;
            this.cid = -1;
        }

        this.pci = cellInfoLte.getCellIdentity().getPci();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.earfcn = cellInfoLte.getCellIdentity().getEarfcn();
        } else {
            this.earfcn = -1;
        }

        // -999 marks a value the release cannot supply. It lies below every range check, so it is
        // never serialized.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.rssi = cellInfoLte.getCellSignalStrength().getRssi();
        } else {
            this.rssi = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.rsrp = cellInfoLte.getCellSignalStrength().getRsrp();
        } else {
            this.rsrp = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.rsrq = cellInfoLte.getCellSignalStrength().getRsrq();
        } else {
            this.rsrq = -999;
        }

        // caBand is -1 when cp came from the no-argument constructor.
        this.caBand = cp.getCaBand();
    }

    /**
     * Returns the same status field as the base getter.
     */
    @Override
    public String getStatus() {
        return this.status;
    }

    @Override
    public String toString() {
        return "status: " + status
                + " type: " + this.type
                + " bandwidth: " + this.bandwidth
                + " band: " + this.band
                + " ci: " + this.ci
                + " cid: " + this.cid
                + " enb: " + this.enb
                + " pci: " + this.pci
                + " earfcn: " + this.earfcn
                + " rssi: " + this.rssi
                + " rsrp: " + this.rsrp
                + " rsrq: " + this.rsrq;
    }

    /**
     * Builds the descriptive-key JSON. A swallowed JSONException returns whatever keys were added
     * so far.
     */
    @Override
    public JSONObject toJson() {
        JSONObject lteInfoJson = new JSONObject();
        try {
            lteInfoJson.putOpt("status", status);
            lteInfoJson.putOpt("type", type);
            if (bandwidth > 0 && bandwidth % 10 == 0) {
                lteInfoJson.putOpt("bandwidth", bandwidth);
            }
            if (band > 0) {
                lteInfoJson.putOpt("band", band);
            }
            // The platform band list is written as a JSON array in the platform's order, alongside
            // the single band from CellParams.
            if (bands != null && bands.length > 0) {
                JSONArray lteInfoBandsJson = new JSONArray();
                for (int b : bands) {
                    lteInfoBandsJson.put(b);
                }
                lteInfoJson.putOpt("band_numbers", lteInfoBandsJson);
            }
            if (status.equals("PrimaryServing")) {
                if (ci >= 0) {
                    lteInfoJson.putOpt("ci", ci);
                }
                // Because cid is the low 8 bits of a non-negative ci, it falls between 0 and 255
                // here, so only a local id of 0 fails this check.
                if (cid >= 1 && cid <= 268435454) {
                    lteInfoJson.putOpt("cid", cid);
                }
                if (enb >= 0) {
                    lteInfoJson.putOpt("enb", enb);
                }
            }
            // From here on, fields are written for non-primary cells too, whenever they pass their
            // range check.
            if (pci >= 0 && pci <= 503) {
                lteInfoJson.putOpt("pci", pci);
            }
            if (earfcn >= 0 && earfcn != Integer.MAX_VALUE) {
                lteInfoJson.putOpt("earfcn", earfcn);
            }
            if (rssi >= -113 && rssi <= -51) {
                lteInfoJson.putOpt("rssi", rssi);
            }
            if (rsrp >= -140 && rsrp <= -40) {
                lteInfoJson.putOpt("rsrp", rsrp);
            }
            if (rsrq >= -20 && rsrq <= -3) {
                lteInfoJson.putOpt("rsrq", rsrq);
            }
        } catch (JSONException ignore) {
        }
        return lteInfoJson;
    }

    /**
     * Letter-key form of toJson: a is the serving rank, b to d are type, bandwidth and band, and e
     * is the band array. f to h are the primary-only ci, cid and enb, and i to m are pci, earfcn,
     * rssi, rsrp and rsrq.
     */
    @Override
    public JSONObject toCompactJson() {
        JSONObject lteInfoJson = new JSONObject();
        try {
            lteInfoJson.putOpt("a", getServingRank());
            lteInfoJson.putOpt("b", type);
            if (bandwidth > 0 && bandwidth % 10 == 0) {
                lteInfoJson.putOpt("c", bandwidth);
            }
            if (band > 0) {
                lteInfoJson.putOpt("d", band);
            }
            if (bands != null && bands.length > 0) {
                JSONArray lteInfoBandsJson = new JSONArray();
                for (int b : bands) {
                    lteInfoBandsJson.put(b);
                }
                lteInfoJson.putOpt("e", lteInfoBandsJson);
            }
            if (status.equals("PrimaryServing")) {
                if (ci >= 0) {
                    lteInfoJson.putOpt("f", ci);
                }
                if (cid >= 1 && cid <= 268435454) {
                    lteInfoJson.putOpt("g", cid);
                }
                if (enb >= 0) {
                    lteInfoJson.putOpt("h", enb);
                }
            }
            if (pci >= 0 && pci <= 503) {
                lteInfoJson.putOpt("i", pci);
            }
            if (earfcn >= 0 && earfcn != Integer.MAX_VALUE) {
                lteInfoJson.putOpt("j", earfcn);
            }
            if (rssi >= -113 && rssi <= -51) {
                lteInfoJson.putOpt("k", rssi);
            }
            if (rsrp >= -140 && rsrp <= -40) {
                lteInfoJson.putOpt("l", rsrp);
            }
            if (rsrq >= -20 && rsrq <= -3) {
                lteInfoJson.putOpt("m", rsrq);
            }
        } catch (JSONException ignore) {
        }
        return lteInfoJson;
    }

    /**
     * caBand is stored but neither serializer writes it, so this getter is the only way to read
     * it.
     */
    public int getCaBand() {
        return caBand;
    }
}

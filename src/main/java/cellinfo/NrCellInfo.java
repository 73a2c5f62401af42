/*
 * Captures one 5G NR cell reading and serializes it with descriptive or single-letter keys. The
 * first constructor combines platform identity and signal values with a CellParams from the
 * caller; the second builds an entry from signal strength alone. Unlike the LTE entry, every
 * identity and signal field is written for any status whenever it passes its range check, so
 * non-primary cells carry NCI and PCI too. Values a release cannot supply stay at -1 or -999,
 * which no range accepts.
 */
package cellinfo;

import android.os.Build;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfoNr;
import android.telephony.CellSignalStrengthNr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NrCellInfo extends BaseCellInfo {

    private long nci;
    private int nrarfcn;
    private int pci;
    private int csiRsrp;
    private int csiRsrq;
    private int csiSinr;
    private int ssRsrp;
    private int ssRsrq;
    private int ssSinr;
    private int caBand;
    private int[] bands;

    /**
     * Bandwidth, band and caBand are taken from cp unchanged, so cp must not be null. On Q and
     * later, the platform objects are cast to their NR subclasses.
     */
    public NrCellInfo(String status, CellInfoNr cellInfoNr, CellParams cp) {
        super();
        this.status = status;
        this.type = "nr";

        // Bandwidth is not checked here; any value from cp is kept and filtered later by the
        // serializers.
        this.bandwidth = cp.getBandwidth();
        this.band = cp.getBand();

        // An empty band array on R and later leaves bands null, which both serializers treat as no
        // list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
            int[] bands = cellIdentityNr.getBands();
            if (bands.length > 0) {
                this.bands = bands;
            }
        } else {
            this.bands = null;
        }

        // Each Q-guarded block re-reads and re-casts the identity. On older releases the id fields
        // get -1, which the range checks omit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
            // nci is a long because the valid range in toJson reaches 68719476735, beyond the int
            // range.
            this.nci = cellIdentityNr.getNci();
        } else {
            this.nci = -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
            this.nrarfcn = cellIdentityNr.getNrarfcn();
        } else {
            this.nrarfcn = -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
            this.pci = cellIdentityNr.getPci();
        } else {
            this.pci = -1;
        }

        // Signal values fall back to -999 before Q. That lies below every lower bound in the
        // serializers, so the key is left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
            this.csiRsrp = cellSignalStrengthNr.getCsiRsrp();
        } else {
            this.csiRsrp = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
            this.csiRsrq = cellSignalStrengthNr.getCsiRsrq();
        } else {
            this.csiRsrq = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
            this.csiSinr = cellSignalStrengthNr.getCsiSinr();
        } else {
            this.csiSinr = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
            this.ssRsrp = cellSignalStrengthNr.getSsRsrp();
        } else {
            this.ssRsrp = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
            this.ssRsrq = cellSignalStrengthNr.getSsRsrq();
        } else {
            this.ssRsrq = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
            this.ssSinr = cellSignalStrengthNr.getSsSinr();
        } else {
            this.ssSinr = -999;
        }

        // caBand is -1 when cp came from the no-argument constructor.
        this.caBand = cp.getCaBand();
    }

    /**
     * Builds an entry from signal strength alone. Bandwidth, band, nci, nrarfcn, pci and caBand
     * are -1 and bands is null, so the JSON holds only status, type and the in-range signal
     * values.
     */
    public NrCellInfo(String status, CellSignalStrengthNr cellSignalStrengthNr) {
        super();
        this.status = status;
        this.type = "nr";
        this.bandwidth = -1;
        this.band = -1;
        this.nci = -1;
        this.nrarfcn = -1;
        this.pci = -1;

        // The argument is already the NR signal type here, so no cast is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.csiRsrp = cellSignalStrengthNr.getCsiRsrp();
        } else {
            this.csiRsrp = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.csiRsrq = cellSignalStrengthNr.getCsiRsrq();
        } else {
            this.csiRsrq = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.csiSinr = cellSignalStrengthNr.getCsiSinr();
        } else {
            this.csiSinr = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.ssRsrp = cellSignalStrengthNr.getSsRsrp();
        } else {
            this.ssRsrp = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.ssRsrq = cellSignalStrengthNr.getSsRsrq();
        } else {
            this.ssRsrq = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.ssSinr = cellSignalStrengthNr.getSsSinr();
        } else {
            this.ssSinr = -999;
        }

        // No CellParams is given, so caBand is fixed at -1 and bands keeps its null default.
        this.caBand = -1;
    }

    /**
     * Returns the same status field as the base getter.
     */
    @Override
    public String getStatus() {
        return this.status;
    }

    /**
     * Debug text with raw values, including the -1 and -999 sentinels that the JSON forms drop.
     */
    @Override
    public String toString() {
        return "status: " + status
                + " type: " + this.type
                + " bandwidth: " + this.bandwidth
                + " band: " + this.band
                + " nci: " + this.nci
                + " nrarfcn: " + this.nrarfcn
                + " pci: " + this.pci
                + " csi_rsrp: " + this.csiRsrp
                + " csi_rsrq: " + this.csiRsrq
                + " csi_sinr: " + this.csiSinr
                + " ss_rsrp: " + this.ssRsrp
                + " ss_rsrq: " + this.ssRsrq
                + " ss_sinr: " + this.ssSinr;
    }

    /**
     * Builds the descriptive-key JSON. A swallowed JSONException returns the keys added so far. No
     * field depends on status, so a non-primary cell with a valid nci still has it written.
     */
    @Override
    public JSONObject toJson() {
        JSONObject nrInfoJson = new JSONObject();
        try {
            nrInfoJson.putOpt("status", status);
            nrInfoJson.putOpt("type", type);
            // Bandwidth counts only when it is positive and a multiple of 10, so 100 is written
            // and 25 is not.
            if (bandwidth > 0 && bandwidth % 10 == 0) {
                nrInfoJson.putOpt("bandwidth", bandwidth);
            }
            if (band > 0) {
                nrInfoJson.putOpt("band", band);
            }
            if (bands != null && bands.length > 0) {
                JSONArray nrInfoBandsJson = new JSONArray();
                for (int b : bands) {
                    nrInfoBandsJson.put(b);
                }
                nrInfoJson.putOpt("band_numbers", nrInfoBandsJson);
            }
            // nci 0 and negative values are omitted, so the -1 default never appears.
            if (nci >= 1L && nci <= 68719476735L) {
                nrInfoJson.putOpt("nci", nci);
            }
            if (nrarfcn >= 0 && nrarfcn != Integer.MAX_VALUE) {
                nrInfoJson.putOpt("nrarfcn", nrarfcn);
            }
            // PCI allows 0 to 1007, a wider range than the 0 to 503 accepted for LTE.
            if (pci >= 0 && pci <= 1007) {
                nrInfoJson.putOpt("pci", pci);
            }
            if (csiRsrp >= -140 && csiRsrp <= -44) {
                nrInfoJson.putOpt("csi_rsrp", csiRsrp);
            }
            if (csiRsrq >= -20 && csiRsrq <= -3) {
                nrInfoJson.putOpt("csi_rsrq", csiRsrq);
            }
            // SINR accepts -23 to 23, so unlike RSRP and RSRQ it may be positive.
            if (csiSinr >= -23 && csiSinr <= 23) {
                nrInfoJson.putOpt("csi_sinr", csiSinr);
            }
            if (ssRsrp >= -140 && ssRsrp <= -44) {
                nrInfoJson.putOpt("ss_rsrp", ssRsrp);
            }
            if (ssRsrq >= -20 && ssRsrq <= -3) {
                nrInfoJson.putOpt("ss_rsrq", ssRsrq);
            }
            // An omitted key means either an unavailable value or one outside its range; readers
            // of the JSON cannot tell which.
            if (ssSinr >= -23 && ssSinr <= 23) {
                nrInfoJson.putOpt("ss_sinr", ssSinr);
            }
        } catch (JSONException ignore) {
        }
        return nrInfoJson;
    }

    /**
     * Letter-key form of toJson: a holds the serving rank rather than the status string, b to d
     * are type, bandwidth and band, and e is the band array. f to n follow nci, nrarfcn and pci,
     * then the CSI and SS RSRP, RSRQ and SINR values in that order.
     */
    @Override
    public JSONObject toCompactJson() {
        JSONObject nrInfoJson = new JSONObject();
        try {
            nrInfoJson.putOpt("a", getServingRank());
            nrInfoJson.putOpt("b", type);
            if (bandwidth > 0 && bandwidth % 10 == 0) {
                nrInfoJson.putOpt("c", bandwidth);
            }
            if (band > 0) {
                nrInfoJson.putOpt("d", band);
            }
            if (bands != null && bands.length > 0) {
                JSONArray nrInfoBandsJson = new JSONArray();
                for (int b : bands) {
                    nrInfoBandsJson.put(b);
                }
                nrInfoJson.putOpt("e", nrInfoBandsJson);
            }
            if (nci >= 1L && nci <= 68719476735L) {
                nrInfoJson.putOpt("f", nci);
            }
            if (nrarfcn >= 0 && nrarfcn != Integer.MAX_VALUE) {
                nrInfoJson.putOpt("g", nrarfcn);
            }
            if (pci >= 0 && pci <= 1007) {
                nrInfoJson.putOpt("h", pci);
            }
            if (csiRsrp >= -140 && csiRsrp <= -44) {
                nrInfoJson.putOpt("i", csiRsrp);
            }
            if (csiRsrq >= -20 && csiRsrq <= -3) {
                nrInfoJson.putOpt("j", csiRsrq);
            }
            if (csiSinr >= -23 && csiSinr <= 23) {
                nrInfoJson.putOpt("k", csiSinr);
            }
            if (ssRsrp >= -140 && ssRsrp <= -44) {
                nrInfoJson.putOpt("l", ssRsrp);
            }
            if (ssRsrq >= -20 && ssRsrq <= -3) {
                nrInfoJson.putOpt("m", ssRsrq);
            }
            if (ssSinr >= -23 && ssSinr <= 23) {
                nrInfoJson.putOpt("n", ssSinr);
            }
        } catch (JSONException ignore) {
        }
        return nrInfoJson;
    }

    /**
     * caBand is written by neither serializer, so this getter is the only way to read it.
     */
    public int getCaBand() {
        return caBand;
    }
}

/*
 * Captures one CDMA cell reading from the Android platform objects into plain int fields at
 * construction, then serializes it with either descriptive keys or single-letter keys for a
 * smaller payload. Both serializers apply the same range checks, so a value outside its plausible
 * range is left out rather than written. Identity, location and signal fields are written only
 * when the status is PrimaryServing. Other statuses carry just the status or its rank, the type,
 * and any valid bandwidth and band.
 */
package cellinfo;

import android.telephony.CellInfoCdma;

import org.json.JSONException;
import org.json.JSONObject;

public class CdmaCellInfo extends BaseCellInfo {
    private int systemId;
    private int networkId;
    private int basestationId;
    private int latitude;
    private int longitude;
    private int cdmaDbm;
    private int cdmaEcio;
    private int evdoDbm;
    private int evdoEcio;
    private int evdoSnr;

    /**
     * The bandwidth argument is kept only when positive. Band is never derived here, so it stays
     * -1 and is never written.
     */
    public CdmaCellInfo(String status, CellInfoCdma cellInfoCdma, int bandwidth) {
        super();
        this.status = status;
        this.type = "cdma";
        this.bandwidth = -1;
        this.band = -1;
        // Identity and signal values are read once here into primitive fields, so later
        // serialization never touches the platform object again.
        this.systemId = cellInfoCdma.getCellIdentity().getSystemId();
        this.networkId = cellInfoCdma.getCellIdentity().getNetworkId();
        this.basestationId = cellInfoCdma.getCellIdentity().getBasestationId();
        this.latitude = cellInfoCdma.getCellIdentity().getLatitude();
        this.longitude = cellInfoCdma.getCellIdentity().getLongitude();

        this.cdmaDbm = cellInfoCdma.getCellSignalStrength().getCdmaDbm();
        this.cdmaEcio = cellInfoCdma.getCellSignalStrength().getCdmaEcio();
        this.evdoDbm = cellInfoCdma.getCellSignalStrength().getEvdoDbm();
        this.evdoEcio = cellInfoCdma.getCellSignalStrength().getEvdoEcio();
        this.evdoSnr = cellInfoCdma.getCellSignalStrength().getEvdoSnr();

        // A zero or negative argument leaves bandwidth at -1, which both serializers skip.
        if (bandwidth > 0) {
            this.bandwidth = bandwidth;
        }
    }

    /**
     * Debug text listing every field, including out-of-range values that the JSON forms drop.
     */
    @Override
    public String toString() {
        return "status: " + status
                + " type: " + this.type
                + " bandwidth: " + this.bandwidth
                + " band: " + this.band
                + " sid: " + this.systemId
                + " nid: " + this.networkId
                + " bid: " + this.basestationId
                + " lat: " + this.latitude
                + " lon: " + this.longitude
                + " cmda_rssi: " + cdmaDbm
                + " cmda_ecio: " + cdmaEcio
                + " evdo_rssi: " + evdoDbm
                + " evdo_ecio: " + evdoEcio
                + " evdo_snr: " + evdoSnr;
    }

    /**
     * Builds the descriptive-key JSON. A JSONException from putOpt is swallowed, so the caller
     * gets whatever keys were added before it.
     */
    @Override
    public JSONObject toJson() {
        JSONObject cdmaInfoJson = new JSONObject();
        try {
            cdmaInfoJson.putOpt("status", status);
            cdmaInfoJson.putOpt("type", type);
            // Bandwidth is written only when it is positive and a multiple of 10, so 20 is kept
            // while 15 and -1 are dropped.
            if (bandwidth > 0 && bandwidth % 10 == 0) {
                cdmaInfoJson.putOpt("bandwidth", bandwidth);
            }
            if (band > 0) {
                cdmaInfoJson.putOpt("band", band);
            }
            // Non-primary cells report no identity or signal values; for example, a
            // SecondaryServing entry serializes to just status, type, and any valid bandwidth or
            // band.
            if (status.equals("PrimaryServing")) {
                // Each check drops a field that lies outside its bounds, which also removes -1 and
                // the platform's unavailable value; for example, a systemId of 0 is omitted.
                if (systemId >= 1 && systemId <= 32767) {
                    cdmaInfoJson.putOpt("sid", systemId);
                }
                if (networkId >= 0 && networkId <= 65535) {
                    cdmaInfoJson.putOpt("nid", networkId);
                }
                if (basestationId >= 1 && basestationId <= 65535) {
                    cdmaInfoJson.putOpt("bid", basestationId);
                }
                if (latitude >= -1296000 && latitude <= 1296000) {
                    cdmaInfoJson.putOpt("lat", latitude);
                }
                if (longitude >= -2592000 && longitude <= 2592000) {
                    cdmaInfoJson.putOpt("lon", longitude);
                }
                if (cdmaDbm >= -120 && cdmaDbm <= 0) {
                    cdmaInfoJson.putOpt("cmda_rssi", cdmaDbm);
                }
                if (cdmaEcio >= -160 && cdmaEcio <= 0) {
                    cdmaInfoJson.putOpt("cmda_ecio", cdmaEcio);
                }
                if (evdoDbm >= -120 && evdoDbm <= 0) {
                    cdmaInfoJson.putOpt("evdo_rssi", evdoDbm);
                }
                if (evdoEcio >= -160 && evdoEcio <= 0) {
                    cdmaInfoJson.putOpt("evdo_ecio", evdoEcio);
                }
                if (evdoSnr >= 0 && evdoSnr <= 8) {
                    cdmaInfoJson.putOpt("evdo_snr", evdoSnr);
                }
            }
        } catch (JSONException ignore) {
        }
        return cdmaInfoJson;
    }

    /**
     * Same content as toJson with letter keys: a is the serving rank from getServingRank instead
     * of the status string, b is type, c bandwidth and d band, then e through n follow the toJson
     * field order from sid to evdo_snr.
     */
    @Override
    public JSONObject toCompactJson() {
        JSONObject cdmaInfoJson = new JSONObject();
        try {
            cdmaInfoJson.putOpt("a", getServingRank());
            cdmaInfoJson.putOpt("b", type);
            if (bandwidth > 0 && bandwidth % 10 == 0) {
                cdmaInfoJson.putOpt("c", bandwidth);
            }
            if (band > 0) {
                cdmaInfoJson.putOpt("d", band);
            }
            if (status.equals("PrimaryServing")) {
                if (systemId >= 1 && systemId <= 32767) {
                    cdmaInfoJson.putOpt("e", systemId);
                }
                if (networkId >= 0 && networkId <= 65535) {
                    cdmaInfoJson.putOpt("f", networkId);
                }
                if (basestationId >= 1 && basestationId <= 65535) {
                    cdmaInfoJson.putOpt("g", basestationId);
                }
                if (latitude >= -1296000 && latitude <= 1296000) {
                    cdmaInfoJson.putOpt("h", latitude);
                }
                if (longitude >= -2592000 && longitude <= 2592000) {
                    cdmaInfoJson.putOpt("i", longitude);
                }
                if (cdmaDbm >= -120 && cdmaDbm <= 0) {
                    cdmaInfoJson.putOpt("j", cdmaDbm);
                }
                if (cdmaEcio >= -160 && cdmaEcio <= 0) {
                    cdmaInfoJson.putOpt("k", cdmaEcio);
                }
                if (evdoDbm >= -120 && evdoDbm <= 0) {
                    cdmaInfoJson.putOpt("l", evdoDbm);
                }
                if (evdoEcio >= -160 && evdoEcio <= 0) {
                    cdmaInfoJson.putOpt("m", evdoEcio);
                }
                if (evdoSnr >= 0 && evdoSnr <= 8) {
                    cdmaInfoJson.putOpt("n", evdoSnr);
                }
            }
        } catch (JSONException ignore) {
        }
        return cdmaInfoJson;
    }
}

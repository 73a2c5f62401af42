/*
 * Carries per-cell parameters from a caller to the LTE and NR entry constructors, with -1 and null
 * marking values that were not supplied.
 */
package cellinfo;

public class CellParams {
    private int caBand;
    private double signalQuality;
    private int mcc;
    private int mnc;
    private double ratio;
    private int bandwidth;
    private int band;
    private int[] bands;

    /**
     * Bandwidth is not a constructor argument. It starts at -1 and must be set with setBandwidth
     * before an entry is built if the entry is to use it.
     */
    public CellParams(int caBand, double signalQuality, int mcc, int mnc, double ratio, int[] bands, int band) {
        this.caBand = caBand;
        this.signalQuality = signalQuality;
        this.mcc = mcc;
        this.mnc = mnc;
        this.ratio = ratio;
        this.bands = bands;
        this.band = band;
        this.bandwidth = -1;
    }

    /**
     * Every field is unset, so entries built from this object carry no band, bandwidth or caBand.
     */
    public CellParams() {
        this.caBand = -1;
        this.signalQuality = -1;
        this.mcc = -1;
        this.mnc = -1;
        this.ratio = -1;
        this.bands = null;
        this.band = -1;
        this.bandwidth = -1;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public int getBand() {
        return band;
    }

    public double getMnc() {
        return mnc;
    }

    public double getMcc() {
        return mcc;
    }

    public int getCaBand() {
        return caBand;
    }

    public int[] getBands() {
        return bands;
    }
}

package cellinfo;

import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;

import java.util.ArrayList;

/**
 * Matches LTE and NR cells against the cell bandwidths the modem reports (kHz) and finds each
 * cell's band. The band goes into caBand as well, which feeds lte_bands / nr_bands.
 */
public class BandwidthResolver {

    /**
     * E-UTRA downlink EARFCN ranges per band (3GPP TS 36.101, table 5.7.3-1): band, first, last.
     */
    private static final int[][] LTE_BANDS = {
            {1, 0, 599}, {2, 600, 1199}, {3, 1200, 1949}, {4, 1950, 2399}, {5, 2400, 2649},
            {6, 2650, 2749}, {7, 2750, 3449}, {8, 3450, 3799}, {9, 3800, 4149}, {10, 4150, 4749},
            {11, 4750, 4949}, {12, 5010, 5179}, {13, 5180, 5279}, {14, 5280, 5379}, {17, 5730, 5849},
            {18, 5850, 5999}, {19, 6000, 6149}, {20, 6150, 6449}, {21, 6450, 6599}, {22, 6600, 7399},
            {23, 7500, 7699}, {24, 7700, 8039}, {25, 8040, 8689}, {26, 8690, 9039}, {27, 9040, 9209},
            {28, 9210, 9659}, {29, 9660, 9769}, {30, 9770, 9869}, {31, 9870, 9919}, {32, 9920, 10359},
            {33, 36000, 36199}, {34, 36200, 36349}, {35, 36350, 36949}, {36, 36950, 37549},
            {37, 37550, 37749}, {38, 37750, 38249}, {39, 38250, 38649}, {40, 38650, 39649},
            {41, 39650, 41589}, {42, 41590, 43589}, {43, 43590, 45589}, {44, 45590, 46589},
            {45, 46590, 46789}, {46, 46790, 54539}, {47, 54540, 55239}, {48, 55240, 56739},
            {50, 58240, 59089}, {51, 59090, 59139}, {53, 60140, 60254}, {65, 65536, 66435},
            {66, 66436, 67335}, {67, 67336, 67535}, {68, 67536, 67835}, {69, 67836, 68335},
            {70, 68336, 68585}, {71, 68586, 68935}, {72, 68936, 68985}, {74, 69036, 69465},
            {75, 69466, 70315}, {76, 70316, 70365}, {85, 70366, 70545}
    };

    /**
     * NR downlink NR-ARFCN ranges per band (3GPP TS 38.101-1 table 5.4.2.3-1, 38.101-2 table
     * 5.4.2.3-1): band, first, last. Bands overlap, so the first match wins; the more widely used
     * band of an overlap stands first.
     */
    private static final int[][] NR_BANDS = {
            {1, 422000, 434000}, {2, 386000, 398000}, {3, 361000, 376000}, {5, 173800, 178800},
            {7, 524000, 538000}, {8, 185000, 192000}, {12, 145800, 149200}, {13, 149200, 151200},
            {20, 158200, 164200}, {28, 151600, 160600}, {18, 172000, 175000}, {25, 386000, 399000},
            {26, 171800, 178800}, {29, 143400, 145600}, {30, 470000, 472000}, {34, 402000, 405000},
            {39, 376000, 384000}, {40, 460000, 480000}, {41, 499200, 537999},
            {46, 743334, 795000}, {53, 496700, 499000}, {66, 422000, 440000}, {70, 399000, 404000},
            {71, 123400, 130400}, {75, 286400, 303400}, {76, 285400, 286400}, {74, 295000, 303600},
            {78, 620000, 653333}, {77, 620000, 680000}, {79, 693334, 733333}, {96, 795000, 875000},
            {257, 2054166, 2104165}, {258, 2016667, 2070832}, {260, 2229166, 2279165},
            {261, 2070833, 2084999}
    };

    public BandwidthResolver() {
    }

    /**
     * Never null. The bandwidth is the cell's own (P+) when it is among thresholds, else the single
     * remaining value, else 99999 when several remain, else -1.
     */
    public CellParams resolveLte(CellIdentityLte id, ArrayList<Integer> thresholds) {
        int ownBandwidth = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ownBandwidth = id.getBandwidth();
        }

        int[] bands = null;
        int band = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bands = id.getBands();
            if (bands != null && bands.length > 0) {
                band = bands[0];
            }
        }
        if (band <= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            band = findBand(LTE_BANDS, id.getEarfcn());
        }

        CellParams params = new CellParams(band, -1, -1, -1, -1, bands, band);
        params.setBandwidth(pickBandwidth(ownBandwidth, thresholds));
        return params;
    }

    /**
     * Never null. NR cells report no bandwidth of their own, so only the remaining thresholds
     * decide it.
     */
    public CellParams resolveNr(CellIdentityNr id, ArrayList<Integer> thresholds) {
        int[] bands = null;
        int band = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bands = id.getBands();
            if (bands != null && bands.length > 0) {
                band = bands[0];
            }
        }
        if (band <= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            band = findBand(NR_BANDS, id.getNrarfcn());
        }

        CellParams params = new CellParams(band, -1, -1, -1, -1, bands, band);
        params.setBandwidth(pickBandwidth(-1, thresholds));
        return params;
    }

    /**
     * GSM band in MHz from the ARFCN (3GPP TS 45.005), -1 when unknown.
     */
    public static int getBandFromArfcn(int arfcn) {
        if ((arfcn >= 0 && arfcn <= 124) || (arfcn >= 975 && arfcn <= 1023)) {
            return 900;
        } else if (arfcn >= 128 && arfcn <= 251) {
            return 850;
        } else if (arfcn >= 512 && arfcn <= 885) {
            return 1800;
        } else if (arfcn >= 259 && arfcn <= 293) {
            return 450;
        } else if (arfcn >= 306 && arfcn <= 340) {
            return 480;
        }
        return -1;
    }

    private static int pickBandwidth(int ownBandwidth, ArrayList<Integer> thresholds) {
        if (thresholds == null || thresholds.isEmpty()) {
            return -1;
        }
        if (ownBandwidth > 0 && thresholds.contains(ownBandwidth)) {
            return ownBandwidth;
        }
        if (thresholds.size() == 1) {
            return thresholds.get(0);
        }
        // Several values remain and none is known to be this cell's.
        return 99999;
    }

    private static int findBand(int[][] table, int arfcn) {
        if (arfcn < 0) {
            return -1;
        }
        for (int[] row : table) {
            if (arfcn >= row[1] && arfcn <= row[2]) {
                return row[0];
            }
        }
        return -1;
    }
}

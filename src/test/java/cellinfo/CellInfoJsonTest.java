/*
 * Builds registered serving cells of five radio types with Robolectric builders and wraps each in
 * its cell class, with a status string and either resolver output or a plain bandwidth. toJson and
 * toCompactJson output is compared as exact strings, so key order is part of what is checked. The
 * compact form replaces the status with a rank in "a" (PrimaryServing 0, SecondaryServing 1,
 * SecondaryServingCandidate 2, empty status 3), and the other keys with letters given by position
 * within each cell type. Values outside their valid ranges, the platform's unavailable value, and
 * unknown bandwidths or bands are left out rather than written as placeholders. The status also
 * decides which identity fields appear.
 */
package cellinfo;

import static org.junit.Assert.assertEquals;

import android.telephony.CellIdentityTdscdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthTdscdma;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/** Serving-cell snapshots as NetworkInfoCollector builds them, written to JSON (toJson) and compact JSON (toCompactJson). */
@RunWith(RobolectricTestRunner.class)
public class CellInfoJsonTest {

    /**
     * Every LTE cell shares MCC 260, MNC 03 and TAC 1; the TAC never shows up in the expected
     * JSON.
     */
    private static CellInfoLte lte(int ci, int pci, int earfcn, int bandwidth, int[] bands, int rssi, int rsrp, int rsrq) {
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("260").setMnc("03").setCi(ci).setPci(pci)
                        .setTac(1).setEarfcn(earfcn).setBandwidth(bandwidth).setBands(bands).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(rssi).setRsrp(rsrp).setRsrq(rsrq).build())
                .build();
    }

    /**
     * signal must hold exactly six values, in the order CSI-RSRP, CSI-RSRQ, CSI-SINR, SS-RSRP,
     * SS-RSRQ, SS-SINR; fewer throws ArrayIndexOutOfBoundsException.
     */
    private static CellInfoNr nr(long nci, int pci, int nrarfcn, int[] bands, int... signal) {
        return CellInfoNrBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("260").setMnc("03").setNci(nci).setPci(pci)
                        .setNrarfcn(nrarfcn).setBands(bands).build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setCsiRsrp(signal[0]).setCsiRsrq(signal[1])
                        .setCsiSinr(signal[2]).setSsRsrp(signal[3]).setSsRsrq(signal[4]).setSsSinr(signal[5]).build())
                .build();
    }

    private static CellInfoGsm gsm(int lac, int cid, int bsic, int arfcn, int rssi) {
        return CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("260").setMnc("03").setLac(lac).setCid(cid)
                        .setBsic(bsic).setArfcn(arfcn).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())
                .build();
    }

    /**
     * The RSCP given here is what the expected JSON shows under "rssi".
     */
    private static CellInfoWcdma wcdma(int lac, int cid, int psc, int uarfcn, int rscp) {
        return CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("260").setMnc("03").setLac(lac).setCid(cid)
                        .setPsc(psc).setUarfcn(uarfcn).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(rscp).build())
                .build();
    }

    /** No Robolectric builder for TD-SCDMA: the platform's own (hidden) constructors. */
    private static CellInfoTdscdma tdscdma(int lac, int cid, int cpid, int uarfcn, int rscp) {
        CellInfoTdscdma info = new CellInfoTdscdma();
        // Only LAC, CID, CPID and UARFCN matter to the assertions; the other identity fields are
        // null or empty.
        info.setCellIdentity(new CellIdentityTdscdma("460", "00", lac, cid, cpid, uarfcn, null, null, new ArrayList<>(), null));
        // The third argument is the value that appears as "rssi" in the expected JSON; the first
        // two never appear in the expected output.
        info.setCellSignalStrength(new CellSignalStrengthTdscdma(-80, 99, rscp));
        return info;
    }

    private static ArrayList<Integer> kHz(Integer... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    @Test
    public void lteServingCellToJson() {
        // With reported band 3 and the list (10000, 5000), the resolver alone would give band 3
        // and bandwidth 99999.
        CellInfoLte info = lte(25857, 310, 1850, 20000, new int[] {3}, -70, -95, -10);
        CellParams cp = new BandwidthResolver().resolveLte(info.getCellIdentity(), kHz(10000, 5000));
        LteCellInfo cell = new LteCellInfo("PrimaryServing", info, cp);
        // the primary writes its own 20 MHz, not the resolver's guess

        // ci 25857 = eNB 101 * 256 + local cell id 1
        assertEquals("{\"status\":\"PrimaryServing\",\"type\":\"lte\",\"bandwidth\":20000,\"band\":3,\"band_numbers\":[3],"
                + "\"ci\":25857,\"cid\":1,\"enb\":101,\"pci\":310,\"earfcn\":1850,\"rssi\":-70,\"rsrp\":-95,\"rsrq\":-10}",
                cell.toJson().toString());
        // The compact letters follow the long-form key order: c bandwidth, d band, e band_numbers,
        // f ci, and so on up to m for rsrq.
        assertEquals("{\"a\":0,\"b\":\"lte\",\"c\":20000,\"d\":3,\"e\":[3],\"f\":25857,\"g\":1,\"h\":101,\"i\":310,\"j\":1850,"
                + "\"k\":-70,\"l\":-95,\"m\":-10}", cell.toCompactJson().toString());
    }

    @Test
    public void nrServingCellToJson() {
        CellInfoNr info = nr(123456789L, 500, 632628, new int[] {78}, -100, -12, 15, -98, -11, 16);
        // One value in the list and no own NR bandwidth, so the resolver yields 100000.
        CellParams cp = new BandwidthResolver().resolveNr((android.telephony.CellIdentityNr) info.getCellIdentity(), kHz(100000));
        NrCellInfo cell = new NrCellInfo("PrimaryServing", info, cp);

        assertEquals("{\"status\":\"PrimaryServing\",\"type\":\"nr\",\"bandwidth\":100000,\"band\":78,\"band_numbers\":[78],"
                + "\"nci\":123456789,\"nrarfcn\":632628,\"pci\":500,\"csi_rsrp\":-100,\"csi_rsrq\":-12,\"csi_sinr\":15,"
                + "\"ss_rsrp\":-98,\"ss_rsrq\":-11,\"ss_sinr\":16}", cell.toJson().toString());
        // NR letters run one further than LTE, up to n, because of its six signal values.
        assertEquals("{\"a\":0,\"b\":\"nr\",\"c\":100000,\"d\":78,\"e\":[78],\"f\":123456789,\"g\":632628,\"h\":500,"
                + "\"i\":-100,\"j\":-12,\"k\":15,\"l\":-98,\"m\":-11,\"n\":16}", cell.toCompactJson().toString());
    }

    @Test
    public void gsmWcdmaTdscdmaServingCellsToJson() {
        // The bandwidth 200 is passed straight in, and band 1800 follows from ARFCN 600, which
        // falls in 512..885.
        GsmCellInfo g = new GsmCellInfo("PrimaryServing", gsm(1234, 5678, 20, 600, -80), 200);
        assertEquals("{\"status\":\"PrimaryServing\",\"type\":\"gsm\",\"bandwidth\":200,\"band\":1800,\"cid\":5678,\"lac\":1234,"
                + "\"bsic\":20,\"arfcn\":600,\"rssi\":-80}", g.toJson().toString());
        // GSM has no band_numbers, so e already holds the cid: the same letter means a different
        // field per type.
        assertEquals("{\"a\":0,\"b\":\"gsm\",\"c\":200,\"d\":1800,\"e\":5678,\"f\":1234,\"g\":20,\"h\":600,\"i\":-80}",
                g.toCompactJson().toString());

        WcdmaServingCell w = new WcdmaServingCell("PrimaryServing", wcdma(4321, 12345678, 300, 10700, -90), 5000);
        assertEquals("{\"status\":\"PrimaryServing\",\"type\":\"wcdma\",\"bandwidth\":5000,\"cid\":12345678,\"lac\":4321,"
                + "\"psc\":300,\"uarfcn\":10700,\"rssi\":-90}", w.toJson().toString());
        // WCDMA writes no band, yet d stays unused and the cid is still e, so letters are fixed
        // per type rather than packed.
        assertEquals("{\"a\":0,\"b\":\"wcdma\",\"c\":5000,\"e\":12345678,\"f\":4321,\"g\":300,\"h\":10700,\"i\":-90}",
                w.toCompactJson().toString());

        TdscdmaServingCell t = new TdscdmaServingCell("PrimaryServing", tdscdma(100, 2000, 64, 10100, -85), -1);
        assertEquals("{\"status\":\"PrimaryServing\",\"type\":\"tdscdma\",\"cid\":2000,\"lac\":100,\"cpid\":64,"
                + "\"uarfcn\":10100,\"rssi\":-85}", t.toJson().toString());
        // A bandwidth of -1 writes no bandwidth key, and TD-SCDMA writes no band, so its compact
        // form skips both c and d.
        assertEquals("{\"a\":0,\"b\":\"tdscdma\",\"e\":2000,\"f\":100,\"g\":64,\"h\":10100,\"i\":-85}",
                t.toCompactJson().toString());
    }

    /**
     * Each case sets values just past a valid range and expects only those keys to drop. In the
     * GSM case bsic 63 and rssi -113 stay; in the WCDMA case psc 511 and rssi -120 stay; in the
     * TD-SCDMA case lac 65534, cpid 127 and rssi -24 stay.
     */
    @Test
    public void valuesOutsideTheValidRangesAreLeftOut() {
        // LTE: bandwidth not a multiple of 10 kHz, local cell id 0, RSRQ -25 dB, no band
        CellInfoLte lteInfo = lte(25856, 310, 1850, 1405, new int[0], -70, -95, -25);
        // ci and enb remain, since 25856 = 101 * 256 + 0; only cid 0 is dropped. With empty
        // CellParams and no reported bands, no band key appears either.
        assertEquals("{\"status\":\"PrimaryServing\",\"type\":\"lte\",\"ci\":25856,\"enb\":101,\"pci\":310,\"earfcn\":1850,"
                + "\"rssi\":-70,\"rsrp\":-95}", new LteCellInfo("PrimaryServing", lteInfo, new CellParams()).toJson().toString());
        // NR: nci 0, CSI-RSRP -150, CSI-SINR 30, SS-RSRP -35, SS-RSRQ -25, SS-SINR 24
        CellInfoNr nrInfo = nr(0L, 1007, 632628, new int[0], -150, -12, 30, -35, -25, 24);
        // pci 1007, the NR-ARFCN and CSI-RSRQ -12 are kept; nci 0 and the five listed signal
        // values are dropped.
        assertEquals("{\"status\":\"PrimaryServing\",\"type\":\"nr\",\"nrarfcn\":632628,\"pci\":1007,\"csi_rsrq\":-12}",
                new NrCellInfo("PrimaryServing", nrInfo, new CellParams()).toJson().toString());
        // GSM: cid 65535, lac 0, an ARFCN of no known band, bandwidth 0
        assertEquals("{\"status\":\"PrimaryServing\",\"type\":\"gsm\",\"bsic\":63,\"arfcn\":125,\"rssi\":-113}",
                new GsmCellInfo("PrimaryServing", gsm(0, 65535, 63, 125, -113), 0).toJson().toString());
        // WCDMA: 28-bit cid all ones, lac 65535, UARFCN over 16383, bandwidth not a multiple of 10
        assertEquals("{\"status\":\"PrimaryServing\",\"type\":\"wcdma\",\"psc\":511,\"rssi\":-120}",
                new WcdmaServingCell("PrimaryServing", wcdma(65535, 268435455, 511, 16384, -120), 4999).toJson().toString());
        // TD-SCDMA: cid 0, UARFCN over 16383
        assertEquals("{\"status\":\"PrimaryServing\",\"type\":\"tdscdma\",\"lac\":65534,\"cpid\":127,\"rssi\":-24}",
                new TdscdmaServingCell("PrimaryServing", tdscdma(65534, 0, 127, 20000, -24), -1).toJson().toString());
        // the platform's "unavailable" (Integer.MAX_VALUE) cell identity and channel numbers
        int unavailable = Integer.MAX_VALUE;
        // An unavailable ci removes ci, cid and enb together, an unavailable EARFCN removes
        // earfcn, and bandwidth 0 is not written.
        assertEquals("{\"status\":\"PrimaryServing\",\"type\":\"lte\",\"pci\":310,\"rssi\":-70,\"rsrp\":-95,\"rsrq\":-10}",
                new LteCellInfo("PrimaryServing", lte(unavailable, 310, unavailable, 0, new int[0], -70, -95, -10),
                        new CellParams()).toJson().toString());
        // Letters keep their positions when keys drop: only f (nci) and h (pci) remain, with g,
        // the unavailable NR-ARFCN, absent.
        assertEquals("{\"a\":0,\"b\":\"nr\",\"f\":123456789,\"h\":500}", new NrCellInfo("PrimaryServing",
                nr(123456789L, 500, unavailable, new int[0], -150, -25, 30, -150, -25, 30), new CellParams()).toCompactJson().toString());
        // An unavailable ARFCN drops both arfcn and the band derived from it, and bandwidth -1 is
        // not written.
        assertEquals("{\"status\":\"PrimaryServing\",\"type\":\"gsm\",\"cid\":5678,\"lac\":1234,\"bsic\":20,\"rssi\":-80}",
                new GsmCellInfo("PrimaryServing", gsm(1234, 5678, 20, unavailable, -80), -1).toJson().toString());
    }

    @Test
    public void statusDecidesTheRankAndWhichIdentityIsWritten() {
        // an LTE secondary keeps pci, EARFCN and signal but not ci/cid/enb; several candidate
        // bandwidths give 99999, which is never written
        CellInfoLte lteInfo = lte(25857, 311, 6300, 20000, new int[0], -80, -100, -12);
        // There are no reported bands, so the expected band 20 comes from EARFCN 6300 through the
        // table.
        CellParams cp = new BandwidthResolver().resolveLte(lteInfo.getCellIdentity(), kHz(10000, 5000));
        assertEquals("{\"a\":2,\"b\":\"lte\",\"d\":20,\"i\":311,\"j\":6300,\"k\":-80,\"l\":-100,\"m\":-12}",
                new LteCellInfo("SecondaryServingCandidate", lteInfo, cp).toCompactJson().toString());
        // an NR secondary keeps every identity value
        CellInfoNr nrInfo = nr(99L, 1, 632628, new int[0], -100, -12, 15, -98, -11, 16);
        // Rank 1 for SecondaryServing. The null bandwidth list gives -1, so there is no c, and
        // band 78 comes from NR-ARFCN 632628.
        assertEquals("{\"a\":1,\"b\":\"nr\",\"d\":78,\"f\":99,\"g\":632628,\"h\":1,\"i\":-100,\"j\":-12,\"k\":15,\"l\":-98,\"m\":-11,\"n\":16}",
                new NrCellInfo("SecondaryServing", nrInfo, new BandwidthResolver().resolveNr(
                        (android.telephony.CellIdentityNr) nrInfo.getCellIdentity(), null)).toCompactJson().toString());
        // an NR entry from signal strength alone
        assertEquals("{\"status\":\"SecondaryServing\",\"type\":\"nr\",\"ss_rsrp\":-98,\"ss_rsrq\":-11,\"ss_sinr\":16}",
                new NrCellInfo("SecondaryServing", CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-98).setSsRsrq(-11)
                        .setSsSinr(16).build()).toJson().toString());
        // GSM / WCDMA / TD-SCDMA write identity and signal only for the primary serving cell
        assertEquals("{\"a\":3,\"b\":\"gsm\",\"d\":1800}",
                new GsmCellInfo("", gsm(1234, 5678, 20, 600, -80), -1).toCompactJson().toString());
        // A secondary WCDMA cell writes only status and type, and the -1 bandwidth adds nothing
        // either.
        assertEquals("{\"status\":\"SecondaryServing\",\"type\":\"wcdma\"}",
                new WcdmaServingCell("SecondaryServing", wcdma(4321, 12345678, 300, 10700, -90), -1).toJson().toString());
        // The same holds for TD-SCDMA: nothing beyond status and type.
        assertEquals("{\"status\":\"SecondaryServing\",\"type\":\"tdscdma\"}",
                new TdscdmaServingCell("SecondaryServing", tdscdma(100, 2000, 64, 10100, -85), -1).toJson().toString());
    }
}

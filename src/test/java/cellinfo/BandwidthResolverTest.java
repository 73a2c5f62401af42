/*
 * Checks BandwidthResolver against fixed cells built with Robolectric's identity builders. The
 * expected band comes from the cell's reported bands when it has any. Otherwise it comes from
 * EARFCN / NR-ARFCN ranges, where the earlier entry wins on overlaps and gaps give -1. The
 * expected bandwidth comes from the list of bandwidths in kHz, matched against the cell's own LTE
 * bandwidth, and GSM bands come from the static ARFCN lookup.
 */
package cellinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/** Band and bandwidth of LTE / NR cells from the modem's cell bandwidths (kHz), and GSM bands from the ARFCN. */
@RunWith(RobolectricTestRunner.class)
public class BandwidthResolverTest {

    /**
     * JUnit creates a fresh test instance for each test method, so every test starts with its own
     * resolver.
     */
    private final BandwidthResolver resolver = new BandwidthResolver();

    /**
     * An empty bands argument means no reported band, which leaves the choice to the EARFCN table.
     */
    private static CellIdentityLte lte(int earfcn, int bandwidth, int... bands) {
        return CellIdentityLteBuilder.newBuilder().setEarfcn(earfcn).setBandwidth(bandwidth).setBands(bands).build();
    }

    private static CellIdentityNr nr(int nrarfcn, int... bands) {
        return CellIdentityNrBuilder.newBuilder().setNrarfcn(nrarfcn).setBands(bands).build();
    }

    /**
     * Builds a mutable ArrayList, the type the resolver takes for the bandwidth list.
     */
    private static ArrayList<Integer> kHz(Integer... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Uses a fixed 20000 kHz and no list, since these helpers check only the band.
     */
    private int lteBand(int earfcn) {
        return resolver.resolveLte(lte(earfcn, 20000), null).getBand();
    }

    private int nrBand(int nrarfcn) {
        return resolver.resolveNr(nr(nrarfcn), null).getBand();
    }

    @Test
    public void resolvesBandAndBandwidthOfLteAndNrCells() {
        // EARFCN 1850 lies in band 3; the cell's own 15 MHz is among the reported bandwidths
        CellParams lte = resolver.resolveLte(lte(1850, 15000), kHz(20000, 15000));
        assertEquals(3, lte.getBand());
        assertEquals("caBand carries the band", 3, lte.getCaBand());
        // 15000 is picked because it matches the cell's own bandwidth, although 20000 comes first
        // in the list.
        assertEquals(15000, lte.getBandwidth());

        // NR-ARFCN 632628 (3.49 GHz) lies in n78; the one remaining bandwidth is this cell's
        CellParams nr = resolver.resolveNr(nr(632628), kHz(100000));
        assertEquals(78, nr.getBand());
        assertEquals(78, nr.getCaBand());
        assertEquals(100000, nr.getBandwidth());
    }

    @Test
    public void bandwidthRules() {
        // The rules expected here are: the own bandwidth in the list wins; otherwise a single
        // value is taken; two or more values give 99999; an empty list or null gives -1. NR has no
        // own bandwidth, so two values already give 99999.
        assertEquals("own bandwidth not reported, one value left", 10000,
                resolver.resolveLte(lte(1850, 15000), kHz(10000)).getBandwidth());
        assertEquals("several values left", 99999, resolver.resolveLte(lte(1850, 15000), kHz(10000, 5000)).getBandwidth());
        assertEquals("none left", -1, resolver.resolveLte(lte(1850, 15000), kHz()).getBandwidth());
        assertEquals("no list", -1, resolver.resolveNr(nr(632628), null).getBandwidth());
        assertEquals("NR has no own bandwidth", 99999, resolver.resolveNr(nr(632628), kHz(100000, 40000)).getBandwidth());
    }

    @Test
    public void reportedBandsComeBeforeTheChannelTables() {
        // EARFCN 1850 alone would give band 3, but the reported bands 28 and 3 win and the first
        // one is used; getBands returns them in reported order.
        CellParams lte = resolver.resolveLte(lte(1850, 20000, 28, 3), null);
        assertEquals("the first reported band", 28, lte.getBand());
        assertArrayEquals(new int[] {28, 3}, lte.getBands());
        assertEquals(41, resolver.resolveNr(nr(632628, 41), null).getBand());
    }

    @Test
    public void bandTableEdgesGapsAndOverlaps() {
        // Ranges are inclusive at both ends: 599 is the last EARFCN of band 1 and 600 the first of
        // band 2.
        assertEquals(1, lteBand(0));
        assertEquals(1, lteBand(599));
        assertEquals(2, lteBand(600));
        assertEquals(20, lteBand(6449));
        assertEquals(32, lteBand(10359));
        assertEquals("gap between bands 32 and 33", -1, lteBand(10360));
        assertEquals(38, lteBand(37750));
        assertEquals(66, lteBand(66436));
        assertEquals(85, lteBand(70545));
        assertEquals(-1, lteBand(70546));

        // Table order decides on overlaps: 422000 lies in both n1 and n66 and gives 1, while
        // 434001 is covered only by n66.
        assertEquals(71, nrBand(123400));
        assertEquals("n1 before n66", 1, nrBand(422000));
        assertEquals(66, nrBand(434001));
        assertEquals("n7 before n41", 7, nrBand(530000));
        assertEquals(41, nrBand(510000));
        assertEquals("n78 before n77", 78, nrBand(653333));
        assertEquals(77, nrBand(653334));
        assertEquals(79, nrBand(733333));
        assertEquals(258, nrBand(2016667));
        assertEquals("between n78/n77 and n79", -1, nrBand(690000));
    }

    @Test
    public void gsmBandFromArfcn() {
        // Endpoints checked: 0..124 and 975..1023 give 900, 128..251 give 850, 259..293 give 450,
        // 306..340 give 480 and 512..885 give 1800; 125, 886, 1024 and -1 give -1.
        assertEquals(900, BandwidthResolver.getBandFromArfcn(0));
        assertEquals(900, BandwidthResolver.getBandFromArfcn(124));
        assertEquals(-1, BandwidthResolver.getBandFromArfcn(125));
        assertEquals(850, BandwidthResolver.getBandFromArfcn(128));
        assertEquals(850, BandwidthResolver.getBandFromArfcn(251));
        assertEquals(450, BandwidthResolver.getBandFromArfcn(259));
        assertEquals(450, BandwidthResolver.getBandFromArfcn(293));
        assertEquals(480, BandwidthResolver.getBandFromArfcn(306));
        assertEquals(480, BandwidthResolver.getBandFromArfcn(340));
        assertEquals(1800, BandwidthResolver.getBandFromArfcn(512));
        assertEquals(1800, BandwidthResolver.getBandFromArfcn(885));
        assertEquals(-1, BandwidthResolver.getBandFromArfcn(886));
        assertEquals(900, BandwidthResolver.getBandFromArfcn(975));
        assertEquals(900, BandwidthResolver.getBandFromArfcn(1023));
        assertEquals(-1, BandwidthResolver.getBandFromArfcn(1024));
        assertEquals(-1, BandwidthResolver.getBandFromArfcn(-1));
    }
}

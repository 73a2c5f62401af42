/*
 * Robolectric test of IpAddressValidator.isValidIp on IPv4 dotted quads. It checks both ends of
 * the octet range, and rejects octets over 255, leading zeros, three or five octets, four-digit
 * octets, IPv6, a trailing newline, and empty and null input.
 */
package net.bradetec.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IPv4 check used by NetworkInfoCollector.getLocalIpAddress (through RegexSplitter). */
@RunWith(RobolectricTestRunner.class)
public class IpAddressValidatorTest {

    /**
     * Uses the shared instance from getInstance.
     */
    private final IpAddressValidator validator = IpAddressValidator.getInstance();

    @Test
    public void acceptsDottedQuadsOnly() {
        assertTrue(validator.isValidIp("192.168.1.10"));
        assertTrue(validator.isValidIp("0.0.0.0"));
        assertTrue(validator.isValidIp("255.255.255.255"));

        assertFalse("octet over 255", validator.isValidIp("256.1.1.1"));
        assertFalse("leading zero", validator.isValidIp("10.01.0.1"));
        assertFalse("three octets", validator.isValidIp("10.0.1"));
        assertFalse("five octets", validator.isValidIp("10.0.0.1.5"));
        assertFalse("four digits", validator.isValidIp("1000.0.0.1"));
        assertFalse("IPv6", validator.isValidIp("fe80::1"));
        // A trailing newline fails, so the whole string has to match, not just a prefix.
        assertFalse("trailing text", validator.isValidIp("10.0.0.1\n"));
        assertFalse("empty", validator.isValidIp(""));
        assertFalse("null", validator.isValidIp(null));
    }
}

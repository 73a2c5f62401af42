package net.bradetec.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** IPv4 check used by NetworkInfoCollector.getLocalIpAddress (through RegexSplitter). */
@RunWith(RobolectricTestRunner.class)
public class IpAddressValidatorTest {

    private final IpAddressValidator validator = IpAddressValidator.getInstance();

    @Test
    public void acceptsDottedQuads() {
        assertTrue(validator.isValidIp("192.168.1.10"));
        assertTrue(validator.isValidIp("0.0.0.0"));
        assertTrue(validator.isValidIp("255.255.255.255"));
    }

    @Test
    public void rejectsEverythingElse() {
        assertFalse("octet over 255", validator.isValidIp("256.1.1.1"));
        assertFalse("leading zero", validator.isValidIp("10.01.0.1"));
        assertFalse("three octets", validator.isValidIp("10.0.1"));
        assertFalse("five octets", validator.isValidIp("10.0.0.1.5"));
        assertFalse("four digits", validator.isValidIp("1000.0.0.1"));
        assertFalse("IPv6", validator.isValidIp("fe80::1"));
        assertFalse("trailing text", validator.isValidIp("10.0.0.1\n"));
        assertFalse("empty", validator.isValidIp(""));
        assertFalse("null", validator.isValidIp(null));
    }

    @Test
    public void survivesSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(validator);
        }
        IpAddressValidator copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (IpAddressValidator) in.readObject();
        }
        assertTrue(copy.isValidIp("172.16.0.1"));
        assertFalse(copy.isValidIp("172.16.0.256"));
    }
}

/*
 * Checks Address.parse on comma-separated lists, and that malformed entries raise
 * IllegalArgumentException.
 */
package com.meltatra.portalserver.netmail.protocol;

import static org.junit.Assert.*;

import org.junit.Test;

public class AddressTest {
    @Test public void parsesPhraseAndBareAddresses() {
        Address[] a = Address.parse("\"John Doe\" <j.doe@example.org>, k@y.org");
        assertEquals(2, a.length);
        assertEquals("j.doe@example.org", a[0].getEmail());
        assertEquals("John Doe", a[0].getComment());
        // With true, the quoted phrase comes before the address; the bare address prints only in
        // angle brackets.
        assertEquals("\"John Doe\" <j.doe@example.org>", a[0].getAddress(true));
        assertEquals("<k@y.org>", a[1].getAddress());
    }

    @Test public void strictModeRefusesMalformedAddresses() {
        // An unclosed bracket, an empty local part, an empty domain and an unbalanced parenthesis.
        for (String bad : new String[] {"John <j@x.org", "@x.org", "j@", "a(b@x.org"}) {
            try {
                Address.parse(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}

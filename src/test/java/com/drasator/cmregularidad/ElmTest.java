/*
 * Feeds raw ELM text replies, with carriage returns, to Elm's static parsers and checks line
 * splitting, data extraction, fault-code decoding and multi-frame VIN assembly.
 */
package com.drasator.cmregularidad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Reglas de parseo de las respuestas del ELM. */
public class ElmTest {
    @Test
    public void lineasQuitaSearchingYVacias() {
        // The SEARCHING... banner and the empty lines between carriage returns are dropped,
        // leaving only the data line.
        assertEquals(Arrays.asList("41 0D 32"), Elm.lineas("SEARCHING...\r\r41 0D 32\r\r"));
        assertArrayEquals(new int[]{0x32}, Elm.datos("SEARCHING...\r41 0D 32\r", "410D"));
        // When no line starts with the expected header, the result is null rather than an empty
        // array.
        assertNull(Elm.datos("NO DATA\r", "410D"));
    }

    @Test
    public void averiasCanYNoCan() {
        // Without CAN, every byte pair after 43 is a code, and zero pairs are skipped; with CAN,
        // the byte after 43 is skipped.
        assertEquals(Arrays.asList("P0120", "P0130"), Elm.averiasDe("43 01 20 01 30 00 00\r", false));
        assertEquals(Arrays.asList("P0120"), Elm.averiasDe("43 01 01 20\r", true));
        // The numbered frames 0: and 1: are joined, and the pair C1 23 becomes U0123, so the
        // letter comes from the first byte and is not fixed at P.
        assertEquals(Arrays.asList("P0120", "U0123"), Elm.averiasDe("00A\r0: 43 02 01 20 C1\r1: 23 00 00\r", true));
        assertEquals(Collections.emptyList(), Elm.averiasDe("NO DATA\r", true));
    }

    @Test
    public void vinEnVariasTramas() {
        String r = "014\r0: 49 02 01 31 47 31\r1: 4A 43 35 34 34 34 52\r2: 37 32 35 32 33 36 37\r";
        assertEquals("1G1JC5444R7252367", Elm.vinDe(r));
    }
}

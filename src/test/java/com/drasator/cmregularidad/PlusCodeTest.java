package com.drasator.cmregularidad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Ubicaciones sacadas de un texto: coordenadas o plus codes. */
public class PlusCodeTest {

    /** Coordenadas decimales, un plus code completo y uno corto (sin coordenadas propias). */
    @Test
    public void buscaCoordenadasYCodigos() {
        assertArrayEquals(new Object[]{40.416775, -3.70379, ""}, PlusCode.buscar("Salida en 40.416775, -3.703790 junto a la plaza"));
        Object[] completo = PlusCode.buscar("Control 8CGRCPJ3+6Q");
        assertEquals("8CGRCPJ3+6Q", completo[2]);
        assertEquals(PlusCode.codificar((Double) completo[0], (Double) completo[1]), "8CGRCPJ3+6Q");
        assertArrayEquals(new Object[]{0.0, 0.0, "CPJ3+6Q"}, PlusCode.buscar("Control cpj3+6q Madrid"));
        assertNull(PlusCode.buscar("Sin ubicación"));
    }

    /** Un código corto se completa con la referencia, también al otro lado del borde de la celda. */
    @Test
    public void recuperaElCodigoCortoCercaDeLaReferencia() {
        double[] c = PlusCode.decodificar("8CGRCPJ3+6Q");
        assertArrayEquals(c, PlusCode.recuperar("CPJ3+6Q", 40.3, -3.2), 1e-9);
        assertArrayEquals(c, PlusCode.recuperar("CPJ3+6Q", 39.95, -3.2), 1e-9);
        assertArrayEquals(c, PlusCode.recuperar("8CGRCPJ3+6Q", 0, 0), 1e-9);
        // Con dos cifras antes del '+', el prefijo sale de la propia referencia, no del borde de su celda.
        assertEquals(40.000313, PlusCode.recuperar("22+42", 39.98, -3.70)[0], 1e-6);
    }
}

/*
 * Declares a communication link that can be connected, sent text, read up to a prompt within a
 * time limit in milliseconds, emptied of pending data, and closed.
 */
package com.drasator.cmregularidad;

import java.io.IOException;

/** Enlace de comunicación con el equipo. */
interface Transporte {
    void conectar() throws IOException;

    /** Cierra el enlace. */
    void cerrar();

    /** Descarta lo que haya pendiente en el enlace. */
    void vaciar();

    void escribir(String texto) throws IOException;

    /** Lee hasta el prompt que cierra cada respuesta. */
    String leerHastaPrompt(int tiempoMs) throws IOException;
}

/*
 * Maps each OBD-II PID used to the number of data bytes its reply carries.
 */
package com.drasator.cmregularidad;

/** Los pids OBD-II que se usan y cuántos bytes de datos trae la respuesta de cada uno. */
final class Pids {
    private Pids() {}

    static final int RPM = 0x0C;
    static final int VELOCIDAD = 0x0D;

    /**
     * Returns 0 for any PID it does not know.
     */
    static int bytes(int pid) {
        switch (pid) {
            case RPM: return 2;
            case VELOCIDAD: return 1;
            default: return 0;
        }
    }
}

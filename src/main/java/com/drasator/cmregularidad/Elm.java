/*
 * Drives an ELM-style adapter through a Transporte. Every command goes through cmd, which writes
 * it with a carriage return and waits for the prompt, raising SinRespuesta when nothing arrives.
 * iniciar sets version, protocolo, protocoloNum and the can flag; despierto is a lighter liveness
 * check. averias later hands can to the parser. The static helpers lineas, hex, datos and bytes
 * turn raw text into clean lines, bare hex and int arrays, and averiasDe and vinDe build trouble
 * codes and the VIN on top of them.
 */
package com.drasator.cmregularidad;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comandos AT y OBD-II sobre un adaptador ELM, y parseo de sus
 * respuestas en texto hex.
 */
class Elm {
    /**
     * Keeps silence apart from other I/O failures, so callers can retry or ignore just this case.
     */
    public static class SinRespuesta extends IOException {
        /** El adaptador no contestó al comando. */
        public SinRespuesta(String cmd) {
            super(cmd);
        }
    }

    private final Transporte transporte;
    /**
     * Set by iniciar and false until then; averias passes it to averiasDe.
     */
    boolean can;
    String version = "", protocolo = "", protocoloNum = "";

    public Elm(Transporte transporte) {
        this.transporte = transporte;
    }

    /** Envía un comando y devuelve la respuesta hasta el prompt. */
    public String cmd(String orden, int espera) throws IOException {
        // A null read, meaning no prompt within espera ms, becomes SinRespuesta carrying the
        // command text.
        transporte.vaciar();
        transporte.escribir(orden + "\r");
        String resp = transporte.leerHastaPrompt(espera);
        if (resp == null) throw new SinRespuesta(orden);
        return resp;
    }

    /** Una línea como hex sin espacios ni prefijo "n:", o null si no es hex. */
    public static String hex(String resp) {
        String h = resp.replace(" ", "");
        int dosPuntos = h.indexOf(':');
        // Only a colon within the first three characters counts as a frame prefix: "0: 49 02 01"
        // gives "490201" and "10:4A" gives "4A".
        if (dosPuntos >= 0 && dosPuntos <= 2) h = h.substring(dosPuntos + 1);
        // Lines such as "NO DATA" or "OK" give null.
        if (h.isEmpty() || !h.matches("[0-9A-Fa-f]+")) return null;
        return h.toUpperCase();
    }

    /** ¿Está viva la ELM y el coche contesta? */
    public boolean despierto(int protocolo) throws IOException {
        // ATZ is retried once after silence; a second silence propagates to the caller.
        try { cmd("ATZ", 4000); } catch (SinRespuesta e) { cmd("ATZ", 4000); }
        cmd("ATE0", 1500);
        // Con ≥13.2 V se da por despierto; por debajo se comprueba con 0100.
        Double bat = bateria();
        if (bat != null && bat >= 13.2) return true;
        try {
            // The protocol number is sent in hex, so 10 becomes "ATSPA". Zero or less asks for
            // automatic search, which gets 12 s for the 0100 reply instead of 4.
            cmd(protocolo > 0 ? "ATSP" + Integer.toHexString(protocolo).toUpperCase() : "ATSP0", 1500);
            return datos(cmd("0100", protocolo > 0 ? 4000 : 12000), "4100") != null;
        } catch (SinRespuesta e) {
            // Only silence counts as asleep; other IOExceptions propagate.
            return false;
        }
    }

    /** Inicialización completa. False si el coche no contesta al 0100. */
    public boolean iniciar() throws IOException {
        try { version = lineaTexto(cmd("ATZ", 4000)); }
        catch (SinRespuesta e) { version = lineaTexto(cmd("ATZ", 4000)); }
        // These four commands must answer; any silent one aborts with SinRespuesta.
        cmd("ATE0", 1500); cmd("ATL0", 1500); cmd("ATS0", 1500); cmd("ATH0", 1500);
        // ATAT1 is optional, so silence here is ignored.
        try { cmd("ATAT1", 1500); } catch (SinRespuesta ignorar) {}
        cmd("ATSP0", 1500);
        if (datos(cmd("0100", 12000), "4100") == null) return false;

        // A reply of "A6" becomes "6", parses as 6 and sets can to true. A reply that isn't hex
        // falls back to looking for "CAN" in the ATDP text.
        protocoloNum = lineaTexto(cmd("ATDPN", 1500)).replace("A", "");
        protocolo = lineaTexto(cmd("ATDP", 1500)).replace("AUTO, ", "");
        try {
            int num = Integer.parseInt(protocoloNum, 16);
            can = num >= 6 && num <= 9;
        } catch (NumberFormatException e) {
            can = protocolo.contains("CAN");
        }
        return true;
    }

    /** Valor crudo de un PID ("41 xx"), o null si no responde con eso. */
    public int[] pid(int pid) throws IOException {
        // Only the low byte is used: 0x10C becomes "0C", so "010C" is sent and "410C" is expected.
        String p = String.format("%02X", pid & 0xFF);
        return datos(cmd("01" + p, 2000), "41" + p);
    }

    /** PIDs que el ECU declara soportar (0x00, 0x20, … 0xC0). */
    public List<Integer> soportados() throws IOException {
        List<Integer> r = new ArrayList<>();
        // Asks for the ranges starting at 0x00, 0x20 … 0xC0; each reply carries 4 mask bytes.
        for (int base = 0x00; base <= 0xC0; base += 0x20) {
            String p = String.format("%02X", base);
            int[] b = datos(cmd("01" + p, 3000), "41" + p);
            if (b == null || b.length < 4) break;
            long mask = ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
            for (int bit = 0; bit < 32; bit++) {
                // The top bit stands for base+1 and the lowest for base+32, so mask 0x80000001 at
                // base 0x00 adds PIDs 1 and 32.
                if ((mask & (1L << (31 - bit))) != 0) r.add(base + bit + 1);
            }
            // A clear lowest bit means the next range isn't declared, so the walk stops. A missing
            // or short reply also stops it, and what was gathered is returned.
            if ((mask & 0x1) == 0) break;
        }
        return r;
    }

    /** Varios PIDs en un solo 01xxyy…; null si no llega ninguno. */
    public Map<Integer, int[]> varios(List<Integer> pids) throws IOException {
        StringBuilder orden = new StringBuilder("01");
        for (int p : pids) orden.append(HEX2[p & 0xFF]);
        String resp = cmd(orden.toString(), 2000);
        Map<Integer, int[]> r = new HashMap<>();
        for (String l : lineas(resp)) {
            String h = hex(l);
            if (h == null || !h.startsWith("41")) continue;
            int[] b = bytes(h);
            int i = 1;
            // Walks PID-then-data groups after the leading 41, taking lengths from Pids.bytes. If
            // that gives 2 for 0x0C and 1 for 0x0D, "410C1AF80D32" yields 0x0C→[0x1A,0xF8] and
            // 0x0D→[0x32].
            while (i + 1 <= b.length) {
                int pid = b[i] & 0xFF, n = Pids.bytes(pid);
                // A line is abandoned at an unknown length, an unrequested PID or a truncated
                // payload; values already read are kept.
                if (n <= 0 || !pids.contains(pid) || i + 1 + n > b.length) break;
                // When several ECUs answer the same PID, the first value seen is kept.
                if (!r.containsKey(pid)) r.put(pid, Arrays.copyOfRange(b, i + 1, i + 1 + n));
                i += 1 + n;
            }
        }
        return r.isEmpty() ? null : r;
    }

    private static final String[] HEX2 = new String[256];
    static { for (int i = 0; i < 256; i++) HEX2[i] = String.format("%02X", i); }

    /** DTCs guardados en el ECU (modo 03). Lista vacía si falla. */
    public List<String> averias() {
        try {
            // Any failure, including silence, yields an empty list.
            return averiasDe(cmd("03", 5000), can);
        } catch (Exception e) { return new ArrayList<>(); }
    }

    /** VIN del ECU (OBD 0902). Vacío si no se obtiene. */
    public String vin() {
        try { return vinDe(cmd("0902", 5000)); }
        catch (Exception e) { return ""; }
    }

    /** Voltaje que da el adaptador (ATRV). Null si no lo da. */
    public Double bateria() {
        try {
            // "12,6V" becomes "12.6" and parses to 12.6; text that won't parse gives null.
            return Double.parseDouble(lineaTexto(cmd("ATRV", 1500)).replace("V", "").replace(",", ".").trim());
        } catch (Exception e) { return null; }
    }

    /** Pone el ELM en bajo consumo (ATLP); true si contesta OK. */
    public boolean aDormir() {
        try {
            // Any line containing OK counts; silence or errors give false.
            for (String l : lineas(cmd("ATLP", 1500)))
                if (l.toUpperCase().contains("OK")) return true;
        } catch (Exception ignorado) {}
        return false;
    }

    /** Lista con las líneas de la respuesta, sin vacías ni centinelas. */
    public static List<String> lineas(String texto) {
        List<String> r = new ArrayList<>();
        for (String l : texto.split("[\\r\\n]+")) {
            l = l.trim();
            if (!l.isEmpty() && !l.startsWith("SEARCHING")) r.add(l);
        }
        return r;
    }

    private static String lineaTexto(String resp) {
        List<String> l = lineas(resp);
        // Takes the last line, so the answer follows any banner; gives "" when nothing is left.
        return l.isEmpty() ? "" : l.get(l.size() - 1);
    }

    /** DTCs desde la respuesta cruda a 03: "43 01 20" → P0120. */
    public static List<String> averiasDe(String resp, boolean can) {
        List<String> r = new ArrayList<>();
        StringBuilder unido = new StringBuilder();
        // A colon anywhere marks a multi-frame reply. Only its "n:" lines are joined, and the 43
        // header is searched for afterwards.
        boolean multilinea = resp.contains(":");
        for (String l : lineas(resp)) {
            String h = hex(l);
            if (h == null) continue;
            if (multilinea) {
                if (l.contains(":")) unido.append(h);
                continue;
            }
            if (!h.startsWith("43")) continue;
            // En CAN se salta también el byte que sigue al 43.
            unido.append(h.substring(can ? Math.min(h.length(), 4) : 2));
        }
        String s = unido.toString();
        if (multilinea) {
            int p = s.indexOf("43");
            if (p < 0) return r;
            // Skips "43" and the byte after it. Joined "430201200130" leaves "01200130", which
            // yields P0120 and P0130.
            s = s.substring(Math.min(s.length(), p + 4));
        }
        for (int i = 0; i + 3 < s.length(); i += 4) {
            String grupo = s.substring(i, i + 4);
            // "0000" groups are padding.
            if (grupo.equals("0000")) continue;
            int dig1 = Integer.parseInt(grupo.substring(0, 1), 16);
            // The top two bits of the first digit choose the letter and the next two give the
            // first digit. "0120" becomes P0120, and "C123" becomes U0123 (12>>2 = 3, 12&3 = 0).
            String dtc = "PCBU".charAt(dig1 >> 2) + Integer.toString(dig1 & 0x3) + grupo.substring(1);
            // A code repeated across frames or ECUs is kept once, in first-seen order.
            if (!r.contains(dtc)) r.add(dtc);
        }
        return r;
    }

    /** VIN desde la respuesta cruda a 0902, en varias tramas ("n:") o en
     *  líneas "4902…" sueltas. Como mucho los últimos 17 caracteres. */
    public static String vinDe(String resp) {
        StringBuilder unido = new StringBuilder();
        boolean multilinea = resp.contains(":");
        for (String l : lineas(resp)) {
            String h = hex(l);
            if (h == null) continue;
            if (multilinea) {
                if (l.contains(":")) unido.append(h);
            } else if (h.startsWith("4902")) {
                // Each single line drops "4902" and the byte after it.
                unido.append(h.substring(Math.min(h.length(), 6)));
            }
        }
        String s = unido.toString();
        if (multilinea) {
            int p = s.indexOf("4902");
            if (p < 0) return "";
            // The same skip is applied once to the joined frames.
            s = s.substring(Math.min(s.length(), p + 6));
        }
        StringBuilder vin = new StringBuilder();
        for (int i = 0; i + 1 < s.length(); i += 2) {
            int b = Integer.parseInt(s.substring(i, i + 2), 16);
            // Only digits and uppercase letters are kept, so padding and separator bytes vanish.
            if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z')) vin.append((char) b);
        }
        String v = vin.toString();
        // If 18 valid characters come through, the first one is dropped.
        return v.length() > 17 ? v.substring(v.length() - 17) : v;
    }

    /** Bytes que siguen al prefijo en la primera línea que empiece por él, o null. */
    public static int[] datos(String resp, String prefijo) {
        for (String l : lineas(resp)) {
            String h = hex(l);
            // The prefix must sit at position 0 of the cleaned hex.
            if (h != null && h.indexOf(prefijo) == 0) {
                return bytes(h.substring(prefijo.length()));
            }
        }
        return null;
    }

    public static int[] bytes(String h) {
        // An odd-length string loses its last nibble: "41A" gives [0x41].
        int[] b = new int[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
        return b;
    }
}

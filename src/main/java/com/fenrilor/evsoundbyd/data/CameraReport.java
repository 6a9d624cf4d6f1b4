package com.fenrilor.evsoundbyd.data;

import java.io.IOException;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CameraReport {

    private CameraReport() {}

    /** Teto do relatório em chars. */
    public static final int MAX_CHARS   = 1_800_000;
    public static final int TAIL_RESERVE = 450_000;
    /** Teto do relatório em bytes UTF-8. */
    public static final int MAX_BYTES   = 1_950_000;
    /** Marca de reinício do servidor no texto. */
    public static final String SERVER_RESTARTED = "# SERVIDOR REINICIOU";

    private static final Pattern AVM_APPS = Pattern.compile("(?i)(overdrive|dasharc)");
    private static final Pattern BYD_CAM_FOCUS = Pattern.compile(
            "(?i)(com\\.byd\\.(avc|auto_camera|bydcamera|cameramanager|pano[a-z_]*|avm[a-z_]*|apa[a-z_]*))");

    /** Primeiros dígitos da saída (pidof) → PID; -1 se ilegível. */
    private static long firstPid(String pidofOut) {
        if (pidofOut == null) return -1;
        // pidof can list several PIDs. Only the leading run of digits is read, which is the first
        // PID.
        String s = pidofOut.trim();
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        if (i == 0) return -1;
        try { return Long.parseLong(s.substring(0, i)); } catch (NumberFormatException e) { return -1; }
    }

    /** O processo mudou de PID (só conta se o PID anterior era legível). */
    public static boolean pidChanged(String before, String after) {
        long pidBefore = firstPid(before);
        long pidAfter = firstPid(after);
        // An unreadable "before" PID means no change can be judged, so the result is false. An
        // unreadable "after" PID with a readable "before" PID counts as a change.
        return pidBefore > 0 && pidAfter != pidBefore;
    }

    public static boolean serverRestarted(String log) {
        return log != null && log.contains(SERVER_RESTARTED);
    }

    /** BEAT (epoch em ms) ainda fresco: idade entre -100 ms e staleMs. */
    public static boolean beatFresh(String beat, long now, long staleMs) {
        if (beat == null) return false;
        String s = beat.trim();
        if (s.isEmpty()) return false;
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        if (i == 0) return false;
        try {
            long age = now - Long.parseLong(s.substring(0, i));
            // Up to 100 ms of negative age is accepted as fresh, so a beat slightly ahead of now
            // still passes. Digit runs too long for a long fail the parse and give false.
            return age >= -100 && age <= staleMs;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public enum Gate { OK, NOT_BYD, NO_GEAR, NOT_PARK, NO_SPEED, MOVING }

    /** Ordem FIXA: BYD → marcha → estacionada (marcha 3) → velocidade (< 1). */
    public static Gate gate(boolean byd, boolean gearKnown, int gear, boolean speedKnown,
                            double speedKmh) {
        // The first failing check decides the result. For example, an unknown gear reports NO_GEAR
        // even when speed is known and high.
        if (!byd)          return Gate.NOT_BYD;
        if (!gearKnown)    return Gate.NO_GEAR;
        if (gear != 3)     return Gate.NOT_PARK;
        if (!speedKnown)   return Gate.NO_SPEED;
        if (speedKmh >= 1) return Gate.MOVING;
        return Gate.OK;
    }

    /** Só OK abre a câmera. */
    public static boolean canOpen(Gate g) { return g == Gate.OK; }

    public enum Start { NOT_TEST, REFUSE_GATE, ASK_NO_ADB, GO_ADB, GO_PASSIVE }

    /** Precisa de pm grant se a saída não mostra CAMERA concedida (null também). */
    public static boolean needsPmGrant(String appOpsAll) {
        return appOpsAll == null || !appOpsAll.contains("android.permission.CAMERA: granted=true");
    }

    /** Sem ADB vivo: GO_PASSIVE se a fonte de dados foi declarada, senão pergunta. */
    public static Start start(boolean testOn, Gate gate, boolean adbAlive, boolean dataSourceDeclared) {
        // The test flag is checked before the gate, and the gate before ADB. A live ADB takes
        // precedence over a declared data source.
        if (!testOn) return Start.NOT_TEST;
        if (!canOpen(gate)) return Start.REFUSE_GATE;
        if (adbAlive) return Start.GO_ADB;
        return dataSourceDeclared ? Start.GO_PASSIVE : Start.ASK_NO_ADB;
    }

    /**
     * Chamada ADB que degrada UMA VEZ: o 1º throw desliga o latch; dali em diante
     * devolve o marcador de uma linha, SEM voltar a chamar o comando.
     */
    public interface Cmd { String run(String cmd) throws IOException; }

    public static final class Latch {
        private final Cmd cmd;
        private volatile String dead;   // null = vivo

        public Latch(Cmd cmd) {
            this.cmd = cmd;
            if (cmd == null) dead = "desligada";
        }

        public boolean alive() { return dead == null; }
        public String why() { return dead; }

        /** Executa, ou devolve o marcador se o ADB já caiu. Engole qualquer Throwable. */
        public String run(String cmdline) {
            String reason = dead;
            // Once dead is set it is never cleared, so every later call returns the marker without
            // running the command. A null cmd starts out dead, so cmd.run is never reached with a
            // null cmd.
            if (reason != null) return "(sem ADB: " + reason + ")";
            try {
                String out = cmd.run(cmdline);
                return out != null ? out : "";
            } catch (Throwable e) {
                dead = e.getClass().getSimpleName()
                        + (e.getMessage() != null ? ": " + e.getMessage() : "");
                return "(sem ADB: " + dead + ")";
            }
        }
    }

    /**
     * Fecha o relatório dentro dos tetos de chars e de bytes UTF-8, cortando em fronteira
     * de linha e anotando o corte.
     */
    public static String finish(CharSequence body) {
        String s = body.toString();
        boolean truncated = false;
        // The closing note appended below is exactly 42 chars, so the char cap reserves 42 for it.
        // In UTF-8 it is 43 bytes, because "ó" takes two, so the byte cap reserves 43.
        if (s.length() > MAX_CHARS) { s = safeCut(s, MAX_CHARS - 42); truncated = true; }
        if (CameraReport.utf8Len(s) > MAX_BYTES - 43) {
            long bytes = 0;
            int idx = 0;
            while (idx < s.length()) {
                char c = s.charAt(idx);
                if (c < 0x80) bytes += 1; else if (c < 0x800) bytes += 2;
                else if (Character.isHighSurrogate(c)) bytes += 4; else bytes += 3;
                // The loop stops at the first char that pushes the total past MAX_BYTES - 50, and
                // idx then points at that char, so the char is excluded. The extra headroom beyond
                // 42 covers the 43-byte note. A high surrogate is counted as 4 bytes and skips its
                // pair.
                if (bytes > MAX_BYTES - 50) break;
                idx += Character.isHighSurrogate(c) ? 2 : 1;
            }
            // safeCut then backs idx up to a line start and out of any unfinished image, so the
            // result can be shorter than idx.
            s = safeCut(s, idx);
            truncated = true;
        }
        if (truncated) {
            s += "\n# (relatório cortado no teto de tamanho)\n";
        }
        return s;
    }

    /** Marcadores de imagem, cada um no início de uma linha. */
    public static final String BEGIN = "-----BEGIN IMAGE ";
    public static final String END   = "-----END IMAGE-----";

    /** Tamanho do base64 MIME de n bytes, com '\n' entre linhas de 76. */
    public static int base64Len(int n) {
        // For example, n = 100 gives 136 base64 chars, split into two lines with one '\n' between
        // them, for a total of 137. With n = 57 the output is exactly 76 chars and has no
        // separator, matching the encoder, which puts no trailing separator after the last line.
        int b64 = (n + 2) / 3 * 4;
        return b64 + Math.max(0, (b64 + 75) / 76 - 1);   // '\n' entre linhas (MIME)
    }

    /** Linha que pode ser do corpo base64 (até 76 chars do alfabeto padrão). */
    public static boolean isBase64Line(String line) {
        if (line.length() > 76) return false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9')
                    && c != '+' && c != '/' && c != '=' && c != '\r') {
                return false;
            }
        }
        return true;
    }

    /** Nome seguro para o marcador: só [A-Za-z0-9_.-]; vazio ou null vira "cam". */
    public static String safe(String name) {
        if (name == null || name.isEmpty()) return "cam";
        StringBuilder out = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9')
                    && c != '_' && c != '.' && c != '-') {
                // Each disallowed char becomes one '_', so the length is preserved.
                c = '_';
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Corta na fronteira de LINHA, até max chars. Nunca retorna nulo. */
    public static String safeCut(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        if (max <= 0) return "";
        // Uma imagem NUNCA é cortada pela metade: se o corte cai dentro de uma imagem,
        // ela sai inteira, junto com a linha [frame ...] que a precede.
        int cut = 0;
        // Searching from max - 1 keeps the newline inside the limit, so cut is at most max and the
        // kept text ends right after a '\n'. Without any newline before max, nothing is kept.
        int nl = s.lastIndexOf('\n', max - 1);
        if (nl >= 0) cut = nl + 1;
        String head = s.substring(0, cut);
        int open = lineStartIndex(head, BEGIN);
        int close = lineStartIndex(head, END);
        // The last BEGIN line coming after the last END line (or with no END at all) means the cut
        // fell inside an image.
        if (open >= 0 && open > close) {
            // open - 1 is the '\n' that ends the previous line, so searching from open - 2 finds
            // the start of the line before BEGIN. If there is no earlier newline, this yields 0.
            int frameLineStart = open > 0 ? head.lastIndexOf('\n', open - 2) + 1 : 0;
            if (head.substring(frameLineStart, open).contains("[frame ")) open = frameLineStart;
            head = head.substring(0, open);
        }
        return head;
    }

    /** Conta imagens COMPLETAS (BEGIN no início da linha seguido de END). */
    public static int countImages(String text) {
        if (text == null) return 0;
        int n = 0;
        boolean inImg = false;
        for (String line : text.split("\n")) {
            if (line.startsWith(BEGIN)) { inImg = true; continue; }
            // A BEGIN line without an END line is never counted. A later BEGIN line just restarts
            // the scan.
            if (inImg && line.equals(END)) { n++; inImg = false; }
        }
        return n;
    }

    /** Troca cada imagem sem END (ou com corpo não-base64) por uma nota de uma linha. */
    public static String dropOpenImages(String text) {
        if (text == null || text.indexOf(BEGIN) < 0) return text == null ? "" : text;
        // The -1 limit keeps trailing empty strings, so a trailing newline in text survives the
        // rebuild.
        String[] lines = text.split("\n", -1);
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < lines.length) {
            String line = lines[i];
            if (!line.startsWith(BEGIN)) {
                out.append(line);
                if (i < lines.length - 1) out.append('\n');
                i++;
                continue;
            }
            int j = i + 1;
            // An empty line, or a line ending in '\r', still passes isBase64Line. A new BEGIN line
            // or any non-base64 line ends the body.
            while (j < lines.length && !lines[j].equals(END)
                    && !lines[j].startsWith(BEGIN) && isBase64Line(lines[j])) {
                j++;
            }
            if (j < lines.length && lines[j].equals(END)) {
                for (; i <= j; i++) {
                    out.append(lines[i]);
                    if (i < lines.length - 1) out.append('\n');
                }
            } else {
                // A marker line such as "-----BEGIN IMAGE cam0.jpg-----" yields the name
                // "cam0.jpg".
                String name = line.substring(BEGIN.length()).replace("-----", "").trim();
                out.append("(imagem ").append(name).append(" incompleta, fora)\n");
                // Setting i = j keeps the line that ended the body, so a following BEGIN line or
                // ordinary text is still processed.
                i = j;
            }
        }
        return out.toString();
    }

    /** Índice do início da LINHA onde `marker` começa, ou -1. */
    private static int lineStartIndex(String s, String marker) {
        // The "\n" prefix limits matches to line starts, and +1 moves from that newline to the
        // marker. Position 0 is only checked when no later line-start match exists.
        int p = s.lastIndexOf("\n" + marker);
        if (p >= 0) return p + 1;
        return s.startsWith(marker) ? 0 : -1;
    }

    /** UTF-8 real (não chars). */
    public static long utf8Len(CharSequence s) {
        long n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) n += 1;
            else if (c < 0x800) n += 2;
            else if (Character.isHighSurrogate(c) && i + 1 < s.length()
                    && Character.isLowSurrogate(s.charAt(i + 1))) { n += 4; i++; }
            else n += 3;
        }
        return n;
    }

    /** Seção "## título" com o corpo cortado para caber no teto. */
    public static void section(StringBuilder r, String title, String body) {
        section(r, title, body, 0);
    }

    public static void section(StringBuilder r, String title, String body, int usedChars) {
        String head = "\n## " + title + "\n";
        // The 16 chars of slack leave room for the 10-char "…(cortado)" suffix plus the trailing
        // newline.
        int room = MAX_CHARS - usedChars - r.length() - head.length() - 16;
        if (room <= 0) {
            // With no room left, only the title and the short note are written, and only if they
            // fit within a 40-char allowance.
            if (usedChars + r.length() + head.length() + 40 <= MAX_CHARS) {
                r.append(head);
                r.append("(fora: teto de tamanho)\n");
            }
            return;
        }
        r.append(head);
        String text = body == null ? "" : body.trim();
        r.append(text.length() > room ? safeCut(text, room) + "\u2026(cortado)" : text);
        r.append('\n');
    }

    /**
     * Cabeçalho [frame ...] + imagem JPEG em base64 MIME entre BEGIN/END. Sem imagem, vai só
     * o cabeçalho. Devolve false, sem escrever nada, se não couber no teto.
     */
    public static boolean appendImage(StringBuilder r, String cam, int w, int h, String fmt,
            long ms, double luma, byte[] jpg, int usedChars) {
        String head = String.format(Locale.US,
                "[frame cam=%s w=%d h=%d fmt=%s ms=%d luma=%.1f bytes=%d]\n",
                safe(cam), w, h, fmt != null ? fmt : "?", ms, luma, jpg != null ? jpg.length : 0);
        if (jpg == null || jpg.length == 0) {
            String only = head + "(sem imagem)\n";
            if (r.length() + only.length() > MAX_CHARS - usedChars) return false;
            r.append(only);
            return true;
        }
        String markerBegin = BEGIN + safe(cam) + ".jpg-----\n";
        // This must equal exactly what is appended below: the head, the BEGIN line, the body, a
        // '\n', END and a '\n'. Otherwise the cap check drifts from the real length. usedChars
        // counts text held outside r.
        long expected = (long) head.length() + markerBegin.length()
                + CameraReport.base64Len(jpg.length) + 1 + END.length() + 1;
        if (r.length() + expected > MAX_CHARS - usedChars) return false;
        r.append(head).append(markerBegin);
        r.append(Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(jpg));
        r.append('\n').append(END).append('\n');
        return true;
    }

    public static boolean appendImage(StringBuilder r, String cam, int w, int h, String fmt,
            long ms, double luma, byte[] jpg) {
        return appendImage(r, cam, w, h, fmt, ms, luma, jpg, 0);
    }

    /** Como appendImage, mas anota o motivo em vez de sumir em silêncio. */
    public static boolean appendImageOrNote(StringBuilder r, String cam, int w, int h, String fmt,
            long ms, double luma, byte[] jpg, int usedChars) {
        if (appendImage(r, cam, w, h, fmt, ms, luma, jpg, usedChars)) return true;
        String note = "(imagem " + safe(cam) + " fora: teto de tamanho, "
                + (jpg != null ? jpg.length : 0) + " bytes)\n";
        if (usedChars + r.length() + note.length() <= MAX_CHARS) r.append(note);
        return false;
    }

    /** AppOps de CAMERA negado: ignore/deny/errored. */
    public static boolean needsAppOp(String appops) {
        if (appops == null) return false;
        String s = appops.toLowerCase(Locale.US);
        return s.contains("camera: ignore") || s.contains("camera: deny") || s.contains("camera: errored");
    }

    /**
     * Quem ocupa as câmeras: Overdrive/DashArc na lista de processos (ignorando a própria sonda
     * e o grep) e a janela de câmera da BYD em foco. null se nada.
     */
    public static String avmBusy(String processes, String windows) {
        StringBuilder out = new StringBuilder();
        if (processes != null) {
            boolean overdrive = false;
            boolean dashArc = false;
            for (String line : processes.split("\n")) {
                // These lines are skipped so the probe's own process line and the grep used to
                // list processes do not match the app names.
                if (line.contains("evscamprobe") || line.contains(" grep ")) continue;
                Matcher m = AVM_APPS.matcher(line);
                while (m.find()) {
                    if (m.group(1).equalsIgnoreCase("overdrive")) overdrive = true;
                    else dashArc = true;
                }
            }
            if (overdrive) out.append("Overdrive");
            if (dashArc) {
                out.append(out.length() > 0 ? ", " : "");
                out.append("DashArc");
            }
            if (out.length() > 0) out.append(" rodando");
        }
        String focus = bydCamFocus(windows);
        if (focus != null) {
            out.append(out.length() > 0 ? "; " : "");
            out.append("visão de câmera da BYD em foco (");
            out.append(focus);
            out.append(')');
        }
        return out.length() == 0 ? null : out.toString();
    }

    /** Pacote de câmera da BYD na linha mCurrentFocus, ou null. */
    public static String bydCamFocus(String windows) {
        if (windows == null) return null;
        for (String line : windows.split("\n")) {
            // Only the first mCurrentFocus line that matches is returned.
            if (line.contains("mCurrentFocus")) {
                Matcher m = BYD_CAM_FOCUS.matcher(line);
                if (m.find()) return m.group(1);
            }
        }
        return null;
    }

    /** Ids de câmera 0..5, sem repetição, na ordem de chegada. */
    public static int[] panoIds(int[] autoIds) {
        if (autoIds == null) return new int[0];
        int[] g = new int[autoIds.length];
        int n = 0;
        panoInputs:
        for (int c : autoIds) {
            if (c < 0 || c > 5) continue;
            // The labelled continue skips duplicates. Ids outside 0..5 are dropped, so {3, 7, 3,
            // 0} becomes {3, 0}.
            for (int i = 0; i < n; i++) if (g[i] == c) continue panoInputs;
            g[n++] = c;
        }
        int[] out = new int[n];
        System.arraycopy(g, 0, out, 0, n);
        return out;
    }
}

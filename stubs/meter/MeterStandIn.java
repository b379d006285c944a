/*
 * Stand-in for the meter, a device that is not rebuilt. It keeps the meter's state in memory (serials,
 * MAC, software version, zone, channel plans, quality profiles, spans, datalogs and the current plan,
 * channel, profile and span) and computes every reply from that state, so that what the app changes
 * shows in what it reads next. It listens on 127.0.0.1 only: HTTP on port 80, framed TCP on port 1111
 * and UDP discovery on port 1111.
 *
 * A person runs it with `java stubs/meter/MeterStandIn.java` (it runs until killed); tests call
 * MeterStandIn.start() and stop(), which may be repeated.
 *
 * TCP frame both ways: 0x33, length low, length high, payload, 0x63; each reply goes out in one write,
 * or in two with a short pause between while splitReplies is set (as on a slow wireless link).
 * Measurements are derived from the current channel (its index and frequency), so they differ from
 * channel to channel; analog or digital comes from the channel, annex A (8 and 7 MHz channels) or
 * annex B (6 MHz) from its bandwidth. Lists and records in HTTP replies use the meter's `|` format.
 */
package meter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class MeterStandIn {

    static final String HOST = "127.0.0.1";
    static final int HTTP_PORT = 80, TCP_PORT = 1111, UDP_PORT = 1111;

    // Quality marks, in the order of the binary profile record
    static final int LEVEL = 0, CN = 1, VA = 2, TILT = 3, CSO = 4, CTB = 5, HUM = 6,
            DLEVEL = 7, DCN = 8, MER = 9, BER = 10, DTILT = 11;
    // Order of the readprofile.cgi groups and of saveprofile.cgi's 0..11 (BER before MER)
    static final int[] HTTP_ORDER = {LEVEL, CN, VA, TILT, CSO, CTB, HUM, DLEVEL, DCN, BER, MER, DTILT};
    static final String[] MARK_LABELS = {"Level", "C/N", "V/A", "Tilt", "CSO", "CTB", "HUM",
            "Power", "C/N", "MER", "BER", "Tilt"};
    static final String[] MARK_UNITS = {"dBmV", "dB", "dB", "dB", "dB", "dB", "%",
            "dBmV", "dB", "dB", "BER", "dB"};
    // Range the meter measures for each mark, in the units of the mark
    static final int[][] MARK_RANGES = {{-600, 700}, {10, 500}, {10, 300}, {-100, 100}, {0, 540}, {10, 540},
            {100, 1000}, {-600, 700}, {10, 500}, {180, 400}, {810, 210}, {-100, 100}};

    /** A channel of a plan: centre frequency and bandwidth in kHz, video offset in Hz. */
    record Ch(String name, int freqKHz, int bwKHz, int offsetHz, boolean analog) {
    }

    static class Plan {
        String title;
        boolean user;
        List<Ch> channels;

        Plan(String title, boolean user, Ch... channels) {
            this.title = title;
            this.user = user;
            this.channels = new ArrayList<>(List.of(channels));
        }
    }

    static class Profile {
        String name, shortName, icon;
        boolean user;
        int[][] marks = new int[12][]; // [mark][min, max, tolerance]

        Profile(String name, String shortName, String icon, boolean user, int[][] marks) {
            this.name = name;
            this.shortName = shortName;
            this.icon = icon;
            this.user = user;
            for (int k = 0; k < 12; k++) {
                this.marks[k] = marks[k].clone();
            }
        }
    }

    /** One measurement of a channel, in the units of the 140-byte reply. */
    static class Measure {
        int index;
        Ch ch;
        String plan;
        int power, dcn, cber, preber, postber, mer, dbw, sr, status, modulation, mode;
        int levelV, levelA, acn, va, ctb, cso, hum, volt, ac, tilt, temp, audioKHz;
    }

    /** A logged channel: its measurement and a copy of the profile that judged it. */
    record Entry(Measure m, Profile profile, String date) {
    }

    static class Datalog {
        String file, description, date;
        List<Entry> entries = new ArrayList<>();
    }

    // ---- state ----
    final String[] serials = {"SN0001234", "MB0005678", "KB0009012", "PS0003456"};
    final byte[] mac = {0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E};
    final String version = "1.30";
    final String zone = "Zone 1";
    final List<Plan> plans = new ArrayList<>();
    final List<Profile> profiles = new ArrayList<>();
    final List<String> spans = List.of("1 MHz", "2 MHz", "5 MHz", "10 MHz", "20 MHz", "50 MHz", "100 MHz");
    final List<Datalog> datalogs = new ArrayList<>();
    int plan, channel, profile, span = 3, remoteMode, logCounter;
    /** Set by a test: each TCP reply is written in two parts, its first half flushed 100 ms before the rest. */
    public volatile boolean splitReplies;

    // ---- servers ----
    private HttpServer http;
    private ExecutorService httpPool;
    private ServerSocket tcp;
    private DatagramSocket udp;
    private final List<Thread> servers = new ArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    MeterStandIn() {
        plans.add(new Plan("Cable US", false,
                new Ch("2", 57000, 6000, 0, true), new Ch("3", 63000, 6000, 0, true),
                new Ch("4", 69000, 6000, 0, true), new Ch("5", 79000, 6000, 0, true),
                new Ch("6", 85000, 6000, 12500, true), new Ch("95", 93000, 6000, 0, false),
                new Ch("14", 123000, 6000, 0, false), new Ch("15", 129000, 6000, 0, false),
                new Ch("116", 753000, 6000, 0, false),
                new Ch("135", 867000, 6000, 0, false))); // above the 862 MHz passband: unlocked
        plans.add(new Plan("Cable EU", false,
                new Ch("E5", 177500, 7000, 0, true), new Ch("E6", 184500, 7000, 0, true),
                new Ch("S21", 306000, 8000, 0, true), new Ch("21", 474000, 8000, 0, false),
                new Ch("22", 482000, 8000, 0, false), new Ch("23", 490000, 8000, 0, false)));
        plans.add(new Plan("My plan", true,
                new Ch("7", 177000, 6000, 0, true), new Ch("8", 183000, 6000, 0, true),
                new Ch("60", 441000, 6000, 0, false)));

        // Levels in tenths of dBmV, C/N, V/A, tilt, CSO, CTB, MER in tenths of dB, HUM in hundredths of %,
        // BER as exponent*100 + mantissa (min is the good side: 810 = 1.0E-8, max 410 = 1.0E-4)
        int[][] standard = {{0, 200, 30}, {430, 0, 20}, {60, 170, 10}, {0, 100, 20}, {510, 0, 20}, {510, 0, 20},
                {0, 300, 50}, {-150, 150, 30}, {300, 0, 30}, {300, 0, 30}, {810, 410, 0}, {0, 100, 20}};
        int[][] strict = {{50, 170, 30}, {450, 0, 20}, {70, 150, 10}, {0, 60, 10}, {530, 0, 20}, {530, 0, 20},
                {0, 200, 50}, {-100, 100, 30}, {330, 0, 30}, {340, 0, 20}, {910, 610, 0}, {0, 60, 10}};
        profiles.add(new Profile("Standard", "STD", "std", false, standard));
        profiles.add(new Profile("Strict", "STRICT", "str", false, strict));
        profiles.add(new Profile("My profile", "MINE", "usr", true, standard));
        profiles.get(2).marks[LEVEL] = new int[]{-20, 220, 30};

        // Two datalogs: analog and digital, locked and not, annex B (Cable US) and annex A (Cable EU)
        Datalog first = newDatalog("Street cabinet", "2024-03-15 10:15:00");
        first.entries.add(entry(0, 0, "2024-03-15 10:15:00"));
        first.entries.add(entry(0, 5, "2024-03-15 10:15:20"));
        first.entries.add(entry(0, 9, "2024-03-15 10:15:40"));
        first.entries.add(entry(1, 3, "2024-03-15 10:16:05"));
        Datalog second = newDatalog("Home outlet", "2024-03-16 09:30:00");
        second.entries.add(entry(1, 0, "2024-03-16 09:30:00"));
        second.entries.add(entry(1, 4, "2024-03-16 09:30:30"));
    }

    Datalog newDatalog(String description, String date) {
        Datalog d = new Datalog();
        d.file = String.format("LOG%03d.xml", ++logCounter);
        d.description = description;
        d.date = date;
        datalogs.add(d);
        return d;
    }

    Entry entry(int planIdx, int chIdx, String date) {
        Profile p = profiles.get(profile);
        return new Entry(measure(planIdx, chIdx), new Profile(p.name, p.shortName, p.icon, p.user, p.marks), date);
    }

    // ---- measurements ----

    Measure measure(int planIdx, int chIdx) {
        Plan p = plans.get(planIdx);
        Ch c = p.channels.get(chIdx);
        Measure m = new Measure();
        m.index = chIdx;
        m.ch = c;
        m.plan = p.title;
        int f = c.freqKHz() / 1000;
        int h = (f * 3 + chIdx * 7) % 10;
        m.tilt = 10 + 2 * h;
        m.temp = 31 + h % 3;
        if (c.analog()) {
            m.levelV = 740 + 4 * h;
            m.va = 80 + 5 * (h % 5);
            m.levelA = m.levelV - m.va;
            m.acn = 440 + 6 * h;
            m.ctb = 520 + 3 * h;
            m.cso = 530 + 2 * h;
            m.hum = 100 + 15 * h;
            m.audioKHz = c.bwKHz() <= 6000 ? 4500 : 5500;
            return m;
        }
        int rolloff = f > 862 ? (f - 862) * 40 : 0;
        m.power = 560 + 9 * h - rolloff;
        m.dcn = 340 + 6 * h - rolloff;
        m.status = m.power >= 450 ? 1 : 0;
        m.mode = c.bwKHz() >= 7000 ? 0 : 1;
        m.modulation = 256;
        m.sr = m.mode == 0 ? 6952 : 5361;
        m.dbw = c.bwKHz() * 1000;
        if (m.status == 1) {
            m.mer = 320 + 7 * h;
            if (m.mode == 0) {
                m.cber = h % 3 == 0 ? 725 : 912;
            } else {
                m.preber = h % 2 == 0 ? 735 : 930;
                m.postber = 950;
            }
        }
        return m;
    }

    static byte[] measurePayload(Measure m) {
        byte[] b = new byte[140];
        b[0] = 0x1E;
        putShort(b, 4, m.index);
        putInt(b, 6, m.ch.freqKHz() * 1000);
        putInt(b, 10, m.ch.bwKHz() * 1000);
        putString(b, 14, m.ch.name(), 11);
        putString(b, 25, m.plan, 11);
        putInt(b, 36, m.ch.offsetHz() / 1000000); // the app adds it raw, as MHz
        b[45] = (byte) (m.ch.analog() ? 0 : 1);
        int[] fields = {m.power, m.dcn, m.cber, m.preber, m.postber, m.mer, m.dbw, m.sr, m.status, m.modulation,
                m.mode, m.levelV, m.levelA, m.acn, m.va, m.ctb, m.cso, m.hum, m.volt, m.ac, m.tilt, m.temp,
                m.audioKHz};
        for (int i = 0; i < fields.length; i++) {
            putInt(b, 46 + 4 * i, fields[i]);
        }
        return b;
    }

    /** 264 points in 1/32 dB centred on the current channel; as the app draws it, the 264 points are a span. */
    byte[] spectrumPayload() {
        Measure cur = measure(plan, channel);
        double step = Double.parseDouble(spans.get(span).split(" ")[0]) / 264;
        double center = cur.ch.analog() ? videoCarrier(cur.ch) : cur.ch.freqKHz() / 1000.0;
        List<Measure> shown = new ArrayList<>();
        double top = 0;
        for (int i = 0; i < plans.get(plan).channels.size(); i++) {
            Measure m = measure(plan, i);
            double lo = (m.ch.freqKHz() - m.ch.bwKHz() / 2.0) / 1000, hi = lo + m.ch.bwKHz() / 1000.0;
            if (hi >= center - 131 * step && lo <= center + 132 * step) {
                shown.add(m);
                top = Math.max(top, (m.ch.analog() ? m.levelV : m.power) / 10.0);
            }
        }
        int ref = (int) Math.ceil((top + 5) / 10) * 10;
        byte[] b = new byte[534];
        b[0] = 0x52;
        for (int x = 0; x < 264; x++) {
            double fx = center + (x - 131) * step;
            double db = ref - 45 + ((x * 37) % 5) * 0.4;
            for (Measure m : shown) {
                db = Math.max(db, channelLevel(m, fx, step));
            }
            putShort(b, 3 + 2 * x, (int) Math.round(db * 32));
        }
        putShort(b, 531, ref);
        b[533] = (byte) span;
        return b;
    }

    static double videoCarrier(Ch c) {
        return (c.freqKHz() - c.bwKHz() / 2.0) / 1000 + 1.25 + c.offsetHz() / 1e6;
    }

    /** Level in dBuV at fx MHz: analog video and audio carriers over a sideband, or a flat digital block. */
    static double channelLevel(Measure m, double fx, double step) {
        if (m.ch.analog()) {
            double vc = videoCarrier(m.ch), ac = vc + m.audioKHz / 1000.0, w = Math.max(step, 0.3);
            double level = fx > vc + 0.5 && fx < vc + 4.2 ? m.levelV / 10.0 - 25 : -100;
            level = Math.max(level, m.levelV / 10.0 - 60 * Math.pow((fx - vc) / w, 2));
            return Math.max(level, m.levelA / 10.0 - 60 * Math.pow((fx - ac) / w, 2));
        }
        double d = Math.abs(fx - m.ch.freqKHz() / 1000.0), flat = m.ch.bwKHz() / 2000.0 - 0.25;
        return m.power / 10.0 - (d <= flat ? 0 : (d - flat) * 60);
    }

    /** 255 bytes: id, name (20), short name (10), icon (5), version, units, twelve 17-byte marks from 51. */
    byte[] profilePayload(int id) {
        Profile p = profiles.get(id);
        byte[] b = new byte[255];
        b[0] = 0x53;
        putInt(b, 4, id);
        putString(b, 8, p.name, 20);
        putString(b, 28, p.shortName, 10);
        putString(b, 38, p.icon, 5);
        putInt(b, 43, 1);
        putInt(b, 47, 0);
        for (int k = 0; k < 12; k++) {
            for (int j = 0; j < 3; j++) {
                putInt(b, 51 + 17 * k + 4 * j, p.marks[k][j]); // min, max, tolerance; bytes 12..16 stay 0
            }
        }
        return b;
    }

    static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    /** Writes s into a NUL-padded field, leaving at least one NUL. */
    static void putString(byte[] b, int at, String s, int width) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(t, 0, b, at, Math.min(t.length, width - 1));
    }

    // ---- TCP ----

    synchronized byte[] tcpReply(byte[] req) {
        int cmd = req.length > 0 ? req[0] & 0xFF : 0, arg = req.length > 1 ? req[1] & 0xFF : 0;
        switch (cmd) {
            case 0x53:
                return profilePayload(profile);
            case 0x1E:
                return measurePayload(measure(plan, channel));
            case 0x52:
                return spectrumPayload();
            case 0x0D: // channel up from the last one sends n, down from 0 sends 0xFF
                int n = plans.get(plan).channels.size();
                channel = arg == 0xFF ? n - 1 : arg % n;
                break;
            case 0x0E:
                plan = Math.min(arg, plans.size() - 1);
                channel = 0;
                break;
            case 0x24:
                profile = Math.min(arg, profiles.size() - 1);
                break;
            case 0x25:
                span = arg == 0xFF ? 0 : Math.min(arg, spans.size() - 1);
                break;
            case 0x0F:
                remoteMode = arg;
                break;
            case 0x20:
                String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                Plan p = plans.get(plan);
                newDatalog(p.title + " CH " + p.channels.get(channel).name(), now).entries.add(entry(plan, channel, now));
                break;
            default:
                break;
        }
        return new byte[]{0x30};
    }

    static byte[] frame(byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = 0x33;
        putShort(f, 1, payload.length);
        System.arraycopy(payload, 0, f, 3, payload.length);
        f[f.length - 1] = 0x63;
        return f;
    }

    void serveTcp(Socket s) {
        try (s) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[3];
                in.readFully(header);
                if (header[0] != 0x33) {
                    return;
                }
                byte[] body = new byte[(header[1] & 0xFF) | (header[2] & 0xFF) << 8];
                in.readFully(body);
                if (in.readByte() != 0x63) {
                    return;
                }
                byte[] reply = frame(tcpReply(body));
                int half = splitReplies ? reply.length / 2 : reply.length;
                out.write(reply, 0, half);
                out.flush();
                if (half < reply.length) {
                    Thread.sleep(100);
                    out.write(reply, half, reply.length - half);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // connection closed
        } finally {
            clients.remove(s);
        }
    }

    // ---- UDP ----

    /** 41 bytes: header, serial (16), MAC (6), software version (15), end byte. */
    synchronized byte[] discoveryReply() {
        byte[] payload = new byte[37];
        putString(payload, 0, serials[0], 16 + 1); // the serial and version may fill their fields
        System.arraycopy(mac, 0, payload, 16, 6);
        putString(payload, 22, version, 15 + 1);
        return frame(payload);
    }

    void serveUdp() {
        byte[] buf = new byte[64];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() >= 4 && buf[0] == 0x33 && buf[p.getLength() - 1] == 0x63) {
                    byte[] r = discoveryReply();
                    udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    // ---- HTTP ----

    static Map<String, String> form(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The list position in q's key, or -1 when missing or not in 0..size-1. */
    static int index(Map<String, String> q, String key, int size) {
        try {
            int i = Integer.parseInt(q.getOrDefault(key, "").trim());
            return i < size ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Records joined by "\n", each field followed by "|". */
    static String records(List<List<Object>> rows) {
        return rows.stream().map(row -> row.stream().map(field -> field + "|").collect(Collectors.joining()))
                .collect(Collectors.joining("\n"));
    }

    /** Keeps names from breaking the `|`, `;` and line formats. */
    static String clean(String s) {
        return s.replaceAll("[|;\\r\\n]", " ").trim();
    }

    /** The reply body for path; NoSuchElementException for 404 (unknown path, file or list position). */
    synchronized String httpReply(String path, Map<String, String> q) {
        List<List<Object>> rows = new ArrayList<>();
        int pl = index(q, "plan", plans.size()), pr = index(q, "profile", profiles.size());
        String name = clean(q.getOrDefault("name", ""));
        switch (path) {
            case "readserial.cgi":
                int id = need(index(q, "id", 5));
                return id < 4 ? serials[id] : String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                        mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
            case "version.cgi":
                return version;
            case "readzone.cgi":
                return zone;
            case "data/channels":
                return String.join(";", plans.get(plan).channels.stream().map(Ch::name).toList());
            case "channel.cgi":
                channel = need(index(q, "channel", plans.get(plan).channels.size()));
                return "OK";
            case "data/profiles":
                for (int k = 0; k < profiles.size(); k++) {
                    Profile p = profiles.get(k);
                    rows.add(List.of(k, p.name, p.shortName, p.user ? "user" : "fixed", p.icon));
                }
                return records(rows);
            case "profile.cgi":
                profile = need(pr);
                return "OK";
            case "data/spans":
                for (int k = 0; k < spans.size(); k++) {
                    rows.add(List.of(k, spans.get(k)));
                }
                return records(rows);
            case "span.cgi":
                span = need(index(q, "span", spans.size()));
                return "OK";
            case "data/plans":
                for (int k = 0; k < plans.size(); k++) {
                    Plan p = plans.get(k);
                    rows.add(List.of(k, p.title, p.user ? "user" : "fixed", p.channels.size()));
                }
                return records(rows);
            case "readplan.cgi":
                for (Ch c : plans.get(need(pl)).channels) {
                    rows.add(List.of(c.name(), c.freqKHz(), c.bwKHz(), c.offsetHz()));
                }
                return records(rows);
            case "saveplan.cgi":
                return savePlan(need(pl), q);
            case "renameplan.cgi":
                plans.get(need(name.isEmpty() ? -1 : pl)).title = name;
                return "OK";
            case "rmplan.cgi":
                plans.remove(need(plans.size() == 1 ? -1 : pl));
                channel = plan == pl ? 0 : channel;
                plan = plan == pl ? 0 : plan > pl ? plan - 1 : plan;
                return "OK";
            case "newprofile.cgi":
                Profile src = profiles.get(need(pr));
                String copy = (src.name.length() > 12 ? src.name.substring(0, 12) : src.name) + " (copy)";
                profiles.add(new Profile(copy, "USER" + profiles.size(), "usr", true, src.marks));
                return "OK";
            case "renameprofile.cgi":
                Profile renamed = profiles.get(need(name.isEmpty() ? -1 : pr));
                renamed.name = name;
                renamed.shortName = clean(q.getOrDefault("shortname", renamed.shortName));
                return "OK";
            case "rmprofile.cgi":
                profiles.remove(need(profiles.size() == 1 ? -1 : pr));
                profile = profile == pr ? 0 : profile > pr ? profile - 1 : profile;
                return "OK";
            case "readprofile.cgi":
                int[][] marks = profiles.get(need(pr)).marks;
                for (int g = 0; g < 12; g++) {
                    int k = HTTP_ORDER[g];
                    int[] mk = marks[k];
                    rows.add(List.of(MARK_LABELS[k], MARK_UNITS[k], g, markText(k, MARK_RANGES[k][0]),
                            markText(k, MARK_RANGES[k][1]), markText(k, mk[0]), markText(k, mk[1]),
                            markText(k, mk[2]), k, pr));
                }
                return records(rows);
            case "saveprofile.cgi":
                return saveProfile(need(pr), q);
            case "datalogs/files":
                List<String> lines = new ArrayList<>();
                for (Datalog d : datalogs) {
                    lines.add(d.file + "|" + d.date + "|" + d.entries.size() + "|" + d.description);
                }
                // With no datalog there is no list to serve
                return lines.isEmpty() ? null : String.join("\n", lines);
            case "datalog.cgi":
                Datalog d = datalog(q.getOrDefault("file", ""));
                if ("1".equals(q.get("cmd"))) {
                    datalogs.remove(d);
                } else if ("2".equals(q.get("cmd")) && q.containsKey("description")) {
                    d.description = clean(q.get("description"));
                } else {
                    throw new NoSuchElementException(path);
                }
                return "OK";
            default:
                return datalogXml(datalog(path.startsWith("datalogs/") ? path.substring(9) : ""));
        }
    }

    /** A list position that must be valid; otherwise the reply is 404. */
    static int need(int index) {
        if (index < 0) {
            throw new NoSuchElementException();
        }
        return index;
    }

    Datalog datalog(String file) {
        return datalogs.stream().filter(d -> d.file.equals(file)).findFirst().orElseThrow();
    }

    /** Form fields ch<i>, freq<i>, bw<i>, vo<i> with MHz values; a known name keeps its analog/digital type. */
    String savePlan(int pl, Map<String, String> q) {
        List<Ch> channels = new ArrayList<>();
        try {
            for (int i = 0; q.containsKey("ch" + i); i++) {
                String name = clean(q.get("ch" + i));
                boolean analog = plans.get(pl).channels.stream().anyMatch(c -> c.name().equals(name) && c.analog());
                channels.add(new Ch(name, (int) Math.round(Double.parseDouble(q.get("freq" + i)) * 1000),
                        (int) Math.round(Double.parseDouble(q.get("bw" + i)) * 1000),
                        (int) Math.round(Double.parseDouble(q.get("vo" + i)) * 1e6), analog));
            }
        } catch (RuntimeException e) {
            return "Error";
        }
        if (channels.isEmpty()) {
            return "Error";
        }
        plans.get(pl).channels = channels;
        channel = plan == pl ? Math.min(channel, channels.size() - 1) : channel;
        return "Plan=" + pl + "\n";
    }

    /** min<g>, max<g>, tol<g> in the text units of readprofile.cgi, g in the readprofile order. */
    String saveProfile(int pr, Map<String, String> q) {
        int[][] marks = new int[12][];
        try {
            for (int g = 0; g < 12; g++) {
                int k = HTTP_ORDER[g];
                marks[k] = profiles.get(pr).marks[k].clone();
                String[] keys = {"min" + g, "max" + g, "tol" + g};
                for (int j = 0; j < 3; j++) {
                    if (q.containsKey(keys[j])) {
                        marks[k][j] = parseMark(k, q.get(keys[j]));
                    }
                }
            }
        } catch (NumberFormatException e) {
            return "Error";
        }
        profiles.get(pr).marks = marks;
        return "OK";
    }

    // ---- units ----

    static String tenths(int v) {
        return (v < 0 ? "-" : "") + Math.abs(v) / 10 + "." + Math.abs(v) % 10;
    }

    static String hundredths(int v) {
        return (v < 0 ? "-" : "") + Math.abs(v) / 100 + "." + String.format("%02d", Math.abs(v) % 100);
    }

    /** BER code exponent*100 + mantissa (10..99 for 1.0..9.9) as text, e.g. 810 -> 1.0E-8. */
    static String berText(int code) {
        return code == 0 ? "0" : (code % 100) / 10 + "." + (code % 10) + "E-" + code / 100;
    }

    static String markText(int k, int v) {
        return k == BER ? berText(v) : k == HUM ? hundredths(v) : tenths(v);
    }

    static int parseMark(int k, String s) {
        double d = Double.parseDouble(s.trim());
        if (k != BER) {
            return (int) Math.round(d * (k == HUM ? 100 : 10));
        }
        if (d <= 0) {
            return 0;
        }
        int exp = (int) Math.floor(Math.log10(d) + 1e-9);
        int mant = (int) Math.round(d / Math.pow(10, exp) * 10);
        return mant >= 100 ? -(exp + 1) * 100 + mant / 10 : -exp * 100 + mant;
    }

    // ---- datalog XML ----

    static String rangeCheck(int v, int[] mk) {
        return v > mk[0] + mk[2] && v < mk[1] - mk[2] ? "pass" : v > mk[0] && v < mk[1] ? "warning" : "fail";
    }

    static String minCheck(int v, int[] mk) {
        return v > mk[0] + mk[2] ? "pass" : v > mk[0] ? "warning" : "fail";
    }

    /** As the app judges BER: pass below the min rate, warning up to the max rate. */
    static String berCheck(int code, int[] mk) {
        int exp = code / 100, minExp = mk[0] / 100, maxExp = mk[1] / 100;
        if (code == 0) {
            return "fail";
        }
        if (exp > minExp || (exp == minExp && code % 100 < mk[0] % 100)) {
            return "pass";
        }
        return exp >= maxExp && (exp != maxExp || code % 100 <= mk[1] % 100) ? "warning" : "fail";
    }

    /** BER as the meter's screen shows it, clipped below 1.0E-8 and above 1.0E-2. */
    static String berValue(int code) {
        return code == 0 ? "___" : code / 100 > 8 ? "<1.0E-8" : code / 100 < 2 ? ">1.0E-2" : berText(code);
    }

    static int bars(int tenthsDbuv) {
        return Math.max(0, Math.min(20, tenthsDbuv * 20 / 1300));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String param(String tag, String value, String check, int bars) {
        return "      <" + tag + " value=\"" + esc(value) + "\" check=\"" + check + "\" bars=\"" + bars + "\"/>\n";
    }

    /** Level in tenths of dBuV shown in dBmV and judged against a level mark in tenths of dBmV. */
    static String level(String tag, int tenthsDbuv, int[] mk) {
        return param(tag, tenths(tenthsDbuv - 600) + " dBmV", rangeCheck(tenthsDbuv - 600, mk), bars(tenthsDbuv));
    }

    static String datalogXml(Datalog d) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<datalog file=\"").append(esc(d.file)).append("\" description=\"").append(esc(d.description))
                .append("\" date=\"").append(d.date).append("\">\n");
        for (Entry e : d.entries) {
            Measure m = e.m();
            int[][] mk = e.profile().marks;
            double shown = m.ch.analog() ? videoCarrier(m.ch) : m.ch.freqKHz() / 1000.0;
            sb.append("  <channel plan=\"").append(esc(m.plan)).append("\" name=\"").append(esc(m.ch.name()))
                    .append("\" frequency=\"").append(String.format("%.2f MHz", shown))
                    .append("\" offset=\"").append(String.format("%.4f MHz", m.ch.offsetHz() / 1e6))
                    .append("\" type=\"").append(m.ch.analog() ? "ANALOG" : "DIGITAL").append("\">\n");
            String common = " profile=\"" + esc(e.profile().name) + "\" date=\"" + e.date() + "\" bw=\""
                    + String.format("%.2f MHz", m.ch.bwKHz() / 1000.0) + "\"";
            if (m.ch.analog()) {
                sb.append("    <analog").append(common).append(">\n")
                        .append(level("level", m.levelV, mk[LEVEL]))
                        .append(level("audio", m.levelA, mk[LEVEL]))
                        .append(param("va", tenths(m.va) + " dB", rangeCheck(m.va, mk[VA]), 0))
                        .append(param("cn", tenths(m.acn) + " dB", minCheck(m.acn, mk[CN]), 0))
                        .append("    </analog>\n");
            } else {
                sb.append("    <digital").append(common).append(" mode=\"").append(m.mode == 0 ? "ANNEXA" : "ANNEXB")
                        .append("\" status=\"").append(m.status == 1 ? "LOCK" : "UNLOCK")
                        .append("\" modulation=\"").append(m.modulation).append("QAM\" sr=\"")
                        .append(m.sr).append(" kS/s\">\n")
                        .append(level("power", m.power, mk[DLEVEL]))
                        .append(param("cn", tenths(m.dcn) + " dB", minCheck(m.dcn, mk[DCN]), 0));
                if (m.status == 1) { // an unlocked channel has no MER nor BER
                    sb.append(param("mer", tenths(m.mer) + " dB", minCheck(m.mer, mk[MER]), 0));
                    if (m.mode == 0) {
                        sb.append(param("cber", berValue(m.cber), berCheck(m.cber, mk[BER]), 0));
                    } else {
                        sb.append(param("preber", berValue(m.preber), berCheck(m.preber, mk[BER]), 0))
                                .append(param("postber", berValue(m.postber), berCheck(m.postber, mk[BER]), 0));
                    }
                }
                sb.append("    </digital>\n");
            }
            sb.append("  </channel>\n");
        }
        return sb.append("</datalog>\n").toString();
    }

    void serveHttp(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath().replaceFirst("^/+", ""), raw = x.getRequestURI().getRawQuery();
            if ("POST".equals(x.getRequestMethod())) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                raw = raw == null || raw.isEmpty() ? body : raw + "&" + body;
            }
            String reply;
            try {
                reply = httpReply(path, form(raw));
            } catch (NoSuchElementException e) {
                reply = null;
            }
            boolean xml = reply != null && path.startsWith("datalogs/") && !path.equals("datalogs/files");
            byte[] bytes = (reply == null ? "Not found" : reply).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", (xml ? "text/xml" : "text/plain") + "; charset=UTF-8");
            x.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                x.getResponseBody().write(bytes);
            }
        }
    }

    // ---- start / stop ----

    /** Binds HTTP port 80, TCP port 1111 and UDP port 1111 on 127.0.0.1 and serves them until stop(). */
    public static MeterStandIn start() {
        MeterStandIn m = new MeterStandIn();
        try {
            InetAddress host = InetAddress.getByName(HOST);
            m.udp = new DatagramSocket(null);
            m.udp.setReuseAddress(true);
            m.udp.bind(new InetSocketAddress(host, UDP_PORT));
            m.tcp = new ServerSocket();
            m.tcp.setReuseAddress(true);
            m.tcp.bind(new InetSocketAddress(host, TCP_PORT));
            m.http = HttpServer.create(new InetSocketAddress(host, HTTP_PORT), 0); // binds with SO_REUSEADDR
        } catch (IOException e) {
            m.stop();
            throw new UncheckedIOException(e);
        }
        m.httpPool = Executors.newCachedThreadPool(r -> daemon(r, "meter-http"));
        m.http.setExecutor(m.httpPool);
        m.http.createContext("/", m::serveHttp);
        m.http.start();
        m.servers.add(daemon(m::serveUdp, "meter-udp"));
        m.servers.add(daemon(() -> {
            while (!m.tcp.isClosed()) {
                try {
                    Socket s = m.tcp.accept();
                    m.clients.add(s);
                    daemon(() -> m.serveTcp(s), "meter-tcp-client").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "meter-tcp"));
        m.servers.forEach(Thread::start);
        return m;
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Closes the three servers and every open TCP connection. */
    public void stop() {
        if (http != null) {
            http.stop(0);
            httpPool.shutdownNow();
        }
        quietly(tcp);
        clients.forEach(MeterStandIn::quietly);
        quietly(udp);
        // The ports are free again only once the threads blocked on them have left
        for (Thread t : servers) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void quietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Meter stand-in listening on " + HOST + ": HTTP port " + HTTP_PORT + ", TCP port "
                + TCP_PORT + ", UDP port " + UDP_PORT);
        Thread.currentThread().join();
    }
}

// Stand-in for the dash camera itself: a small HTTP server on loopback that answers the camera
// commands of the vendor SDK stand-in (com.ntk.nvtkit.NVTKitModel lists the numbers) from its own
// settings and media folder, serves the folder's files (with Range) and takes a firmware upload
// (8009 names where). Point the app at it with
// System.setProperty(Util.CAMERA_PROPERTY, "127.0.0.1:" + server.getPort()).
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class CameraServer {
    private final HttpServer server;
    private final File media;
    private final String model;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private File recording;
    private long recordingSince;
    private int fileNumber;
    private long stopAfter = -1;
    private long holdAfter = -1;
    private CountDownLatch held;

    /**
     * media: the camera's card (created with its folders model/NORMAL, EMGREC, PHOTO);
     * model: ADR820, ADR730i or ADR920. Listens on a free loopback port at once.
     */
    public CameraServer(File media, String model) throws IOException {
        this.media = media;
        this.model = model;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        reset();
        makeFolders();
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The next file served breaks off after that many bytes, as when the camera drops the link: it
     * answers in chunks, so the phone sees the stream end early.
     */
    public synchronized void stopSendingAfter(long bytes) {
        stopAfter = bytes;
    }

    /**
     * The next file served holds after that many bytes until goOnSending, as a slow link does; the
     * camera answers nothing else meanwhile.
     */
    public synchronized void holdSendingAfter(long bytes) {
        holdAfter = bytes;
        held = new CountDownLatch(1);
    }

    public void goOnSending() {
        held.countDown();
    }

    /** Factory settings: the values each command number starts with. */
    private void reset() {
        settings.clear();
        String[] defaults = {"1002", "0", "2002", "0", "2003", "1", "2004", "0", "2005", "6", "2006", "0",
                "2007", "1", "2008", "1", "2011", "1", "2012", "1", "2016", "0", "3007", "0", "8005", "0",
                "8007", "0", "8012", "0", "8013", "0", "8014", "0", "8020", "0", "8004", "21", "8006", "0",
                "2009", "1920x1080P30,1280x720P30", "3004", "DASHCAM_" + model, "3005", "12345678",
                "3012", model + (model.contains("920") ? "VR" : "") + ".V1.0", "3020", "8",
                "3019", String.format("02:00:00:00:%02x:%02x", getPort() >> 8, getPort() & 0xff)};
        for (int i = 0; i < defaults.length; i += 2) {
            settings.put(defaults[i], defaults[i + 1]);
        }
    }

    private void makeFolders() {
        for (String folder : new String[]{"NORMAL", "EMGREC", "PHOTO"}) {
            new File(media, model + "/" + folder).mkdirs();
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            if ("POST".equals(exchange.getRequestMethod())) {
                receiveFirmware(exchange);
                return;
            }
            if (query == null) {
                serveFile(exchange);
                return;
            }
            Map<String, String> params = new HashMap<>();
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String cmd = params.getOrDefault("cmd", "");
            String value = params.containsKey("par") ? params.get("par") : params.get("str");
            StringBuilder body = new StringBuilder();
            int status = command(cmd, value, body, exchange.getRequestHeaders().getFirst("Host"));
            reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd
                    + "</Cmd>\n<Status>" + status + "</Status>\n" + body + "</Function>\n");
        } catch (RuntimeException | IOException e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    /** Carries out one command; returns its status, writes what it answers into body. */
    private int command(String cmd, String value, StringBuilder body, String host) throws IOException {
        switch (cmd) {
            case "1001":
                File photo = takePhoto();
                element(body, "NAME", photo.getName());
                element(body, "FPATH", fpath(photo));
                element(body, "FREEPICNUM", String.valueOf(media.getUsableSpace() / Math.max(1, photo.length())));
                return 0;
            case "2016":
                if (!media.isDirectory()) {
                    return -8;
                }
                record("1".equals(value));
                return 0;
            case "2017":
                if (recording == null) {
                    return -1;
                }
                takePhoto();
                return 0;
            case "2019":
                element(body, "MovieLiveViewLink", "http://" + host + "/live");
                element(body, "PhotoLiveViewLink", "http://" + host + "/live");
                return 0;
            case "3010":
                record(false);
                try (Stream<java.nio.file.Path> paths = Files.walk(media.toPath())) {
                    paths.sorted((a, b) -> b.compareTo(a)).filter(p -> !p.equals(media.toPath()))
                            .forEach(p -> p.toFile().delete());
                }
                makeFolders();
                return 0;
            case "3011":
                record(false);
                reset();
                return 0;
            case "8021":
            case "8022":
            case "8023":
            case "8024":
                element(body, "Value", String.valueOf(space(cmd)));
                return 0;
            case "3014":
                for (Map.Entry<String, String> setting : settings.entrySet()) {
                    element(body, "Cmd", setting.getKey());
                    element(body, "Status", setting.getValue());
                }
                return 0;
            case "3015":
                for (File file : files()) {
                    body.append("<File>\n");
                    element(body, "NAME", file.getName());
                    element(body, "FPATH", fpath(file));
                    element(body, "SIZE", String.valueOf(file.length()));
                    element(body, "TIME", String.format("%tY/%<tm/%<td %<tH:%<tM:%<tS", file.lastModified()));
                    body.append("</File>\n");
                }
                return 0;
            case "3017":
                element(body, "Value", media.isDirectory() ? "1" : "0");
                return 0;
            case "8009":
                element(body, "String", "http://" + host + "/" + firmwareName());
                return 0;
            case "4003":
                File file = value == null ? null : new File(media, value.replaceFirst("^A:\\\\", "").replace('\\', '/'));
                return file != null && file.isFile() && file.delete() ? 0 : -1;
            default:
                if (value != null) {
                    settings.put(cmd, value);
                } else if (settings.containsKey(cmd)) {
                    element(body, "Value", settings.get(cmd));
                }
                return 0;
        }
    }

    /** The firmware file name this camera takes (8009 answers where to post it). */
    private String firmwareName() {
        return "FW" + model + ".bin";
    }

    /**
     * A multipart POST of the firmware: its file part is written to the card under its file name;
     * Status 0 when that is the camera's firmware name and the card is in, else -1.
     */
    private void receiveFirmware(HttpExchange exchange) throws IOException {
        String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(body);
        int start = body.indexOf("\r\n\r\n") + 4;
        int end = body.indexOf("\r\n--" + boundary + "--", start);
        int status = -1;
        if (name.find() && name.group(1).equals(firmwareName()) && end > start && media.isDirectory()) {
            Files.write(new File(media, name.group(1)).toPath(), body.substring(start, end).getBytes("ISO-8859-1"));
            status = 0;
        }
        reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Status>" + status
                + "</Status>\n</Function>\n");
    }

    private File newFile(String folder, String extension) {
        String name = String.format("%tY_%<tm%<td_%<tH%<tM%<tS_%03d.%s", new Date(), ++fileNumber, extension);
        return new File(media, model + "/" + folder + "/" + name);
    }

    private File takePhoto() throws IOException {
        File photo = newFile("PHOTO", "JPG");
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return photo;
    }

    /** Starts a recording in NORMAL, or ends the one running: 1 KB of stream per second recorded. */
    private void record(boolean on) throws IOException {
        if (on && recording == null) {
            recording = newFile("NORMAL", "MP4");
            recording.createNewFile();
            recordingSince = System.currentTimeMillis();
        } else if (!on && recording != null) {
            long seconds = Math.max(1, (System.currentTimeMillis() - recordingSince) / 1000);
            Files.write(recording.toPath(), new byte[(int) (1024 * seconds)]);
            recording = null;
        }
        settings.put("2016", recording == null ? "0" : "1");
    }

    private List<File> files() throws IOException {
        try (Stream<java.nio.file.Path> paths = Files.walk(media.toPath())) {
            return paths.filter(Files::isRegularFile).sorted().map(java.nio.file.Path::toFile).collect(Collectors.toList());
        }
    }

    /** Card space in MB: 8021 total, 8022 videos, 8023 photos, 8024 other files. */
    private long space(String cmd) throws IOException {
        if ("8021".equals(cmd)) {
            return media.getTotalSpace() >> 20;
        }
        long bytes = 0;
        for (File file : files()) {
            String name = file.getName();
            if (cmd.equals(name.endsWith(".MP4") ? "8022" : name.endsWith(".JPG") ? "8023" : "8024")) {
                bytes += file.length();
            }
        }
        return bytes >> 20;
    }

    private String fpath(File file) {
        return "A:\\" + media.toPath().relativize(file.toPath()).toString().replace('/', '\\');
    }

    private static void element(StringBuilder body, String tag, String text) {
        body.append('<').append(tag).append('>')
                .append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(tag).append(">\n");
    }

    /** GET of a file on the card (/live: the newest recording), whole or from a Range. */
    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(media, path);
        if ("/live".equals(path)) {
            List<File> movies = files().stream().filter(f -> f.getName().endsWith(".MP4")).collect(Collectors.toList());
            file = movies.isEmpty() ? null : movies.get(movies.size() - 1);
        }
        if (file == null || !file.isFile()) {
            reply(exchange, 404, "no file " + path);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (matcher.matches()) {
            from = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                to = Math.min(to, Long.parseLong(matcher.group(2)));
            }
            if (from > to && length > 0) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
                reply(exchange, 416, "");
                return;
            }
            code = 206;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = Math.max(0, to - from + 1);
        long stop = stopAfter;
        stopAfter = -1;
        long hold = holdAfter;
        holdAfter = -1;
        exchange.sendResponseHeaders(code, stop >= 0 ? 0 : count == 0 ? -1 : count);
        count = stop >= 0 ? Math.min(stop, count) : count;
        OutputStream out = exchange.getResponseBody();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            for (int n; count > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, hold > 0 ? Math.min(hold, count) : count))) > 0; count -= n) {
                out.write(buffer, 0, n);
                if (hold > 0 && (hold -= n) == 0) {
                    out.flush();
                    try {
                        held.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        if (stop >= 0) {
            // no closing chunk: the connection drops
            out.flush();
            throw new IOException("the camera stopped sending " + path);
        }
        out.close();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

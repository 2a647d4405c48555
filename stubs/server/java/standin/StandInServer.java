/*
 * StandInServer: a stand-in for the app's remote servers (not part of the app).
 *
 * The app reaches fixed hosts (stream provisioning, song history, player web admin, now-playing
 * enhancer, weather) and the hosts named by its config. This small program (the JDK and org.json)
 * answers for all of them on the loopback interface, from a data folder. The JVM under test
 * resolves the host names to 127.0.0.1 through the hosts file stubs/hosts (-Djdk.net.hosts.file),
 * and the server tells the hosts apart by the request's Host header. The documents are served on
 * port 443 over TLS too, with the JVM's default key store (-Djavax.net.ssl.keyStore: the pom makes
 * a certificate for the https hosts of the app, which the JVM under test trusts).
 *
 * Start:  StandInServer server = StandInServer.start(new File("stubs/data"));  // 127.0.0.1:80, 443
 *         ... server.stop();
 *
 * Data folder layout (default stubs/data):
 *   <host>/<path>                      static documents, served for http://<host>/<path> (the query
 *                                      is ignored; a folder serves its index.html; "<path>.html" is
 *                                      tried when "<path>" does not exist). Content type from the
 *                                      extension.
 *   streams/<CALLSIGN>/audio.mp3       the station's audio (MPEG audio layer III, CBR)
 *   streams/<CALLSIGN>/cuepoints.json  [{"time_ms": 0, "type": "track"|"ad", "parameters": {...}}]:
 *                                      times are relative to the start of audio.mp3
 *   pwav4.brivalor.com/xmlconfig/<station id>[_<stream id>].xml   player web admin documents
 *   npe.example/static/{song,album,artist,picture}/<id>.json        now-playing enhancer documents
 *   api.wunderground.com/forecasts/<place>.json                     weather forecast data of a place
 *   README.txt                         what the sample data contains
 *
 * Computed answers (everything else is a static file):
 *   GET http://playerservices.streamtheworld.com/api/livestream?version=1.5&callsign=CS (also on
 *       playerservices.preprod01.streamtheworld.net and playerservices.example): the provisioning
 *       XML for CS. A callsign with a stream folder gets status 200, this server's address
 *       (127.0.0.1 and port), container flv, cue points "stwcue" and the audio format read from
 *       the first frame header of audio.mp3. Any other callsign gets a mount point with status 404
 *       and no server.
 *   GET http://127.0.0.1:PORT/CS?...: the live stream of CS, "video/x-flv", close-delimited (the
 *       response has no length and ends when the server closes the connection). FLV header, an
 *       onMetaData script tag, then one audio tag per MP3 frame paced in real time (the first
 *       second is sent at once) and, at their times, the cue points as AMF0 script tags:
 *           "onCuePoint", object {name: <cue point type, e.g. "track" or "ad">, time: <seconds in
 *           the stream>, type: "event", parameters: object of strings (the cuepoints.json
 *           parameters plus cue_time_start = the send time in epoch milliseconds)}.
 *       The file is played once (setStreamSpeed paces it faster for tests) and the connection is
 *       closed. Every cue point sent is recorded per callsign
 *       (getSentCuePoints and the history below).
 *   GET http://playerservices.streamtheworld.com/public/nowplaying?mountName=CS&numberToFetch=N
 *       [&eventType=track] (the callsign may also come as "callsign"): the last N cue points that
 *       the streams of CS have sent (of the given type), newest first, as
 *       <nowplaying-info-list><nowplaying-info mountName= timestamp=<send time, epoch s> type=>
 *       <property name="...">value</property>... ; an empty list when there is none.
 *   GET http://pwav4.brivalor.com/xmlconfig.php?callsign=<station id>[&streamid=N]: the file
 *       xmlconfig/<station id>_<N>.xml, else xmlconfig/<station id>.xml; 404 when neither exists.
 *   GET http://npe.example/services/song?artist=A&title=T: the song document of
 *       static/song/*.json whose track title and an artist name match; services/album/<id>,
 *       services/artist/<id>, services/{album,artist}/<x>/picture/<id>: static/<kind>/<id>.json.
 *   GET http://api.wunderground.com/api/<key>/conditions/alerts/forecast10day/hourly/lang:XX/q/
 *       LAT,LON.json: a weather document in that API's shape, from the forecast data of the place
 *       nearest to LAT,LON within 50 km, api.wunderground.com/forecasts/<place>.json (daily
 *       forecasts from today in the place's time zone, a day profile by local hour, alerts that
 *       expire some hours after the request), laid on the current time. Another position gets
 *       the API's "querynotfound" error document. Any key and language are accepted.
 *
 * Every document request is recorded (getRequests: what a test sees of the ad tracking hits, which are also
 * printed).
 *
 * Only GET is answered. The com.sun.net.httpserver server answers the documents; it
 * sends a response of unknown length chunked, so a small front listener owns the public port: it
 * reads each request head, serves stream requests itself (close-delimited), and passes every other
 * request to the HttpServer on an internal loopback port, one request per connection.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final int DEFAULT_PORT = 80;
    public static final int TLS_PORT = 443;
    public static final String LOOPBACK_IP = System.getProperty("standin.address", "127.0.0.1");

    private static final Set<String> PLAYER_SERVICES_HOSTS = new HashSet<String>(Arrays.asList(
            "playerservices.streamtheworld.com",
            "playerservices.preprod01.streamtheworld.net",
            "playerservices.example"));
    private static final Set<String> LOOPBACK_HOSTS = new HashSet<String>(Arrays.asList(
            "", LOOPBACK_IP, "localhost"));
    private static final String WEB_ADMIN_HOST = "pwav4.brivalor.com";
    private static final String NPE_HOST = "npe.example";
    private static final String WEATHER_HOST = "api.wunderground.com";

    /** Cue points kept per callsign for the history. */
    private static final int MAX_SENT_CUE_POINTS = 200;
    /** Audio sent at once when a stream starts, so that the player can fill its buffer. */
    private static final long STREAM_BURST_MS = 1000;
    private static final int MAX_HEAD_BYTES = 32 * 1024;
    private static final int SOCKET_TIMEOUT_MS = 30000;

    private final File mDataDir;
    private final ServerSocket mFrontSocket;
    private final HttpServer mHttpServer;
    private final HttpsServer mHttpsServer;
    private final ExecutorService mConnectionPool;
    private final ExecutorService mHttpPool;
    private final Thread mAcceptThread;
    private final Set<Socket> mOpenSockets = Collections.synchronizedSet(new HashSet<Socket>());
    private final Map<String, Deque<SentCuePoint>> mSentCuePoints = new HashMap<String, Deque<SentCuePoint>>();
    private final Deque<String> mRequests = new ArrayDeque<String>();
    private volatile double mStreamSpeed = 1.0;
    private volatile boolean mStopped;

    /**
     * Starts a server on 127.0.0.1 port 80 (needs root).
     *
     * @param dataDir The data folder
     * @return the running server
     * @throws IOException when a port cannot be bound
     */
    public static StandInServer start(File dataDir) throws IOException {
        return new StandInServer(dataDir, DEFAULT_PORT);
    }

    private StandInServer(File dataDir, int port) throws IOException {
        if (!dataDir.isDirectory()) {
            throw new IOException("No data folder: " + dataDir.getAbsolutePath());
        }
        mDataDir = dataDir.getCanonicalFile();
        InetAddress loopback = InetAddress.getByName(LOOPBACK_IP);

        mHttpPool = Executors.newFixedThreadPool(4, new NamedThreadFactory("standin-http"));
        mHttpServer = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        mHttpServer.createContext("/", this::handleDocument);
        mHttpServer.setExecutor(mHttpPool);
        try {
            mHttpsServer = HttpsServer.create(new InetSocketAddress(loopback, TLS_PORT), 50);
            mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        mHttpsServer.createContext("/", this::handleDocument);
        mHttpsServer.setExecutor(mHttpPool);

        mConnectionPool = Executors.newFixedThreadPool(32, new NamedThreadFactory("standin-connection"));
        mFrontSocket = new ServerSocket();
        mFrontSocket.setReuseAddress(true);
        try {
            mFrontSocket.bind(new InetSocketAddress(loopback, port), 50);
        } catch (IOException e) {
            mHttpsServer.stop(0);
            mConnectionPool.shutdownNow();
            mHttpPool.shutdownNow();
            throw e;
        }
        mHttpServer.start();
        mHttpsServer.start();

        mAcceptThread = new NamedThreadFactory("standin-accept").newThread(this::acceptLoop);
        mAcceptThread.start();
    }

    /** The public port. */
    public int getPort() {
        return mFrontSocket.getLocalPort();
    }

    public File getDataDir() {
        return mDataDir;
    }

    /**
     * Sets the pace of the streams: 1 is real time (default), 2 twice as fast, and so on.
     *
     * @param speed Speed factor, 0.1 to 100
     */
    public void setStreamSpeed(double speed) {
        mStreamSpeed = Math.max(0.1, Math.min(100.0, speed));
    }

    /**
     * The cue points that the streams of a callsign have sent, oldest first (at most the last
     * 200).
     *
     * @param callsign The callsign
     * @return a copy of the list, empty when none was sent
     */
    public List<SentCuePoint> getSentCuePoints(String callsign) {
        synchronized (mSentCuePoints) {
            Deque<SentCuePoint> sent = mSentCuePoints.get(callsign);
            return (sent == null) ? new ArrayList<SentCuePoint>() : new ArrayList<SentCuePoint>(sent);
        }
    }

    /**
     * The documents requested so far (every one but the streams), oldest first, as
     * "http://host/path?query" or "https://..." (at most the last 1000): a test sees the ad tracking hits here.
     *
     * @return a copy of the list
     */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    private void recordRequest(String uri) {
        // The ad tracking hits (impressions, clicks) are printed too, for the start command.
        if (uri.contains("/track/")) {
            log("ad tracking hit: " + uri);
        }
        synchronized (mRequests) {
            mRequests.addLast(uri);
            if (mRequests.size() > 1000) {
                mRequests.removeFirst();
            }
        }
    }

    /** Stops the server: closes the port, the open connections and the streams. Idempotent. */
    public void stop() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        closeQuietly(mFrontSocket);
        synchronized (mOpenSockets) {
            for (Socket socket : mOpenSockets) {
                closeQuietly(socket);
            }
        }
        mHttpServer.stop(0);
        mHttpsServer.stop(0);
        mConnectionPool.shutdownNow();
        mHttpPool.shutdownNow();
        try {
            mAcceptThread.join(2000);
            mConnectionPool.awaitTermination(2, TimeUnit.SECONDS);
            mHttpPool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // -------------------------------------------------------------------------------------------
    // Front listener: stream requests are served here, the others are passed to the HttpServer.
    // -------------------------------------------------------------------------------------------

    private void acceptLoop() {
        while (!mStopped) {
            try {
                final Socket socket = mFrontSocket.accept();
                mOpenSockets.add(socket);
                try {
                    mConnectionPool.execute(() -> handleConnection(socket));
                } catch (RuntimeException e) {
                    mOpenSockets.remove(socket);
                    closeQuietly(socket);
                }
            } catch (IOException e) {
                if (!mStopped) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private void handleConnection(Socket socket) {
        try {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            List<String> headLines = readHead(in);
            if (headLines == null || headLines.isEmpty()) {
                return;
            }
            String[] requestLine = headLines.get(0).split(" ");
            if (requestLine.length != 3) {
                writeSimpleResponse(socket.getOutputStream(), "400 Bad Request");
                return;
            }
            String method = requestLine[0];
            String target = requestLine[1];
            String host = hostName(headerValue(headLines, "Host"));
            String path = target;
            int queryIdx = target.indexOf('?');
            if (queryIdx >= 0) {
                path = target.substring(0, queryIdx);
            }

            File streamDir = streamDirOf(host, path);
            if (streamDir != null && method.equals("GET")) {
                serveStream(socket, streamDir);
            } else {
                relay(socket, headLines);
            }
        } catch (IOException e) {
            // The client went away or the server is stopping
        } finally {
            mOpenSockets.remove(socket);
            closeQuietly(socket);
        }
    }

    /** Reads the request line and the headers; null at end of input or when too long. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int total = 0;
        int b;
        while ((b = in.read()) != -1) {
            if (++total > MAX_HEAD_BYTES) {
                return null;
            }
            if (b == '\n') {
                String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
                if (text.endsWith("\r")) {
                    text = text.substring(0, text.length() - 1);
                }
                line.reset();
                if (text.isEmpty()) {
                    if (lines.isEmpty()) {
                        continue;   // Tolerate empty lines before the request line
                    }
                    return lines;
                }
                lines.add(text);
            } else {
                line.write(b);
            }
        }
        return null;
    }

    private static String headerValue(List<String> headLines, String name) {
        for (int i = 1; i < headLines.size(); ++i) {
            String line = headLines.get(i);
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** The host name of a Host header: lower case, without the port. */
    private static String hostName(String hostHeader) {
        if (hostHeader == null) {
            return "";
        }
        String host = hostHeader.trim().toLowerCase(Locale.ROOT);
        int colon = host.indexOf(':');
        return (colon >= 0) ? host.substring(0, colon) : host;
    }

    /** The stream folder named by a loopback request's path "/CALLSIGN", or null. */
    private File streamDirOf(String host, String path) {
        if (!LOOPBACK_HOSTS.contains(host) || !path.startsWith("/")) {
            return null;
        }
        String callsign = urlDecode(path.substring(1));
        return isSafeName(callsign) ? findStreamDir(callsign) : null;
    }

    private File findStreamDir(String callsign) {
        if (callsign == null || !isSafeName(callsign)) {
            return null;
        }
        File dir = new File(new File(mDataDir, "streams"), callsign);
        if (!new File(dir, "audio.mp3").isFile()) {
            dir = new File(new File(mDataDir, "streams"), callsign.toUpperCase(Locale.ROOT));
        }
        return new File(dir, "audio.mp3").isFile() ? dir : null;
    }

    /** Passes one request to the internal HttpServer and copies its answer back. */
    private void relay(Socket client, List<String> headLines) throws IOException {
        try (Socket inner = new Socket(InetAddress.getByName(LOOPBACK_IP), mHttpServer.getAddress().getPort())) {
            inner.setSoTimeout(SOCKET_TIMEOUT_MS);
            StringBuilder head = new StringBuilder(headLines.get(0)).append("\r\n");
            for (int i = 1; i < headLines.size(); ++i) {
                String line = headLines.get(i);
                String name = line.substring(0, Math.max(0, line.indexOf(':'))).trim();
                if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Keep-Alive")
                        && !name.equalsIgnoreCase("Proxy-Connection")) {
                    head.append(line).append("\r\n");
                }
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream innerOut = inner.getOutputStream();
            innerOut.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            innerOut.flush();

            InputStream innerIn = inner.getInputStream();
            OutputStream clientOut = client.getOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = innerIn.read(buffer)) != -1) {
                clientOut.write(buffer, 0, read);
            }
            clientOut.flush();
        }
    }

    private static void writeSimpleResponse(OutputStream out, String status) throws IOException {
        byte[] body = (status + "\n").getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // -------------------------------------------------------------------------------------------
    // Stream
    // -------------------------------------------------------------------------------------------

    private void serveStream(Socket socket, File streamDir) throws IOException {
        String callsign = streamDir.getName();
        Mp3Audio audio;
        List<CuePointDef> cuePoints;
        try {
            audio = Mp3Audio.read(new File(streamDir, "audio.mp3"));
            cuePoints = readCuePoints(new File(streamDir, "cuepoints.json"));
        } catch (IOException | JSONException | RuntimeException e) {
            log("stream " + callsign + ": bad data: " + e);
            writeSimpleResponse(socket.getOutputStream(), "500 Internal Server Error");
            return;
        }

        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 16 * 1024));
        out.write(("HTTP/1.1 200 OK\r\n"
                + "Content-Type: video/x-flv\r\n"
                + "Cache-Control: no-cache, no-store\r\n"
                + "Pragma: no-cache\r\n"
                + "Server: StandInServer\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));

        // FLV header: "FLV", version 1, audio only, header size 9, then PreviousTagSize0
        out.write(new byte[] {'F', 'L', 'V', 1, 0x04, 0, 0, 0, 9});
        out.writeInt(0);
        writeScriptTag(out, 0, "onMetaData", audio.metaData());

        int audioHeaderByte = audio.flvSoundHeaderByte();
        long startNanos = System.nanoTime();
        Iterator<CuePointDef> cueIterator = cuePoints.iterator();
        CuePointDef nextCue = cueIterator.hasNext() ? cueIterator.next() : null;
        long samples = 0;
        for (int frame = 0; frame < audio.frameCount() && !mStopped; ++frame) {
            long streamMs = samples * 1000L / audio.mSampleRate;
            while (nextCue != null && nextCue.mTimeMs <= streamMs) {
                sendCuePoint(out, callsign, nextCue, nextCue.mTimeMs);
                nextCue = cueIterator.hasNext() ? cueIterator.next() : null;
            }

            long dueNanos = startNanos + (long) ((streamMs - STREAM_BURST_MS) * 1000000.0 / mStreamSpeed);
            long waitNanos = dueNanos - System.nanoTime();
            if (waitNanos > 0) {
                out.flush();
                try {
                    TimeUnit.NANOSECONDS.sleep(waitNanos);
                } catch (InterruptedException e) {
                    return;
                }
            }
            writeTag(out, 8, streamMs, audio.frameTagData(frame, audioHeaderByte));
            samples += audio.mSamplesPerFrame;
        }
        // Cue points past the end of the audio are not sent
        out.flush();
    }

    private void sendCuePoint(DataOutputStream out, String callsign, CuePointDef cue, long streamMs) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<String, String>(cue.mParameters);
        long now = System.currentTimeMillis();
        if (!parameters.containsKey("cue_time_start")) {
            parameters.put("cue_time_start", String.valueOf(now));
        }

        Map<String, Object> cuePoint = new LinkedHashMap<String, Object>();
        cuePoint.put("name", cue.mType);
        cuePoint.put("time", streamMs / 1000.0);
        cuePoint.put("type", "event");
        cuePoint.put("parameters", parameters);
        writeScriptTag(out, streamMs, "onCuePoint", cuePoint);
        out.flush();

        synchronized (mSentCuePoints) {
            Deque<SentCuePoint> sent = mSentCuePoints.get(callsign);
            if (sent == null) {
                sent = new ArrayDeque<SentCuePoint>();
                mSentCuePoints.put(callsign, sent);
            }
            sent.addLast(new SentCuePoint(callsign, now, streamMs, cue.mType, parameters));
            while (sent.size() > MAX_SENT_CUE_POINTS) {
                sent.removeFirst();
            }
        }
    }

    private static void writeScriptTag(DataOutputStream out, long timestampMs, String name, Map<String, ?> value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        writeAmf(data, name);
        if (name.equals("onMetaData")) {
            // Conventionally an ECMA array
            data.writeByte(0x08);
            data.writeInt(value.size());
            writeAmfProperties(data, value);
        } else {
            writeAmf(data, value);
        }
        writeTag(out, 18, timestampMs, bytes.toByteArray());
    }

    /** Writes an FLV tag and its PreviousTagSize. */
    private static void writeTag(DataOutputStream out, int type, long timestampMs, byte[] data) throws IOException {
        out.writeByte(type);
        writeUInt24(out, data.length);
        writeUInt24(out, (int) (timestampMs & 0xFFFFFF));
        out.writeByte((int) ((timestampMs >> 24) & 0xFF));
        writeUInt24(out, 0);
        out.write(data);
        out.writeInt(11 + data.length);
    }

    private static void writeUInt24(DataOutputStream out, int value) throws IOException {
        out.writeByte((value >> 16) & 0xFF);
        out.writeByte((value >> 8) & 0xFF);
        out.writeByte(value & 0xFF);
    }

    /** AMF0 value: number, boolean, string, object (from a Map) or null. */
    private static void writeAmf(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Number) {
            out.writeByte(0x00);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.writeByte(0x01);
            out.writeByte(((Boolean) value) ? 1 : 0);
        } else if (value instanceof String) {
            byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
            if (utf8.length <= 0xFFFF) {
                out.writeByte(0x02);
                out.writeShort(utf8.length);
            } else {
                out.writeByte(0x0C);
                out.writeInt(utf8.length);
            }
            out.write(utf8);
        } else if (value instanceof Map) {
            out.writeByte(0x03);
            writeAmfProperties(out, (Map<?, ?>) value);
        } else {
            out.writeByte(0x05);
        }
    }

    private static void writeAmfProperties(DataOutputStream out, Map<?, ?> properties) throws IOException {
        for (Map.Entry<?, ?> entry : properties.entrySet()) {
            byte[] key = String.valueOf(entry.getKey()).getBytes(StandardCharsets.UTF_8);
            out.writeShort(key.length);
            out.write(key);
            writeAmf(out, entry.getValue());
        }
        out.write(new byte[] {0, 0, 0x09});
    }

    /** A cue point of cuepoints.json. */
    private static final class CuePointDef {
        final long mTimeMs;
        final String mType;
        final Map<String, String> mParameters;

        CuePointDef(long timeMs, String type, Map<String, String> parameters) {
            mTimeMs = timeMs;
            mType = type;
            mParameters = parameters;
        }
    }

    /** Reads cuepoints.json, sorted by time; an absent file gives no cue point. */
    private static List<CuePointDef> readCuePoints(File file) throws IOException, JSONException {
        List<CuePointDef> cuePoints = new ArrayList<CuePointDef>();
        if (!file.isFile()) {
            return cuePoints;
        }
        JSONArray root = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < root.length(); ++i) {
            JSONObject item = root.getJSONObject(i);
            long timeMs = item.getLong("time_ms");
            String type = item.isNull("type") ? "track" : item.getString("type");
            Map<String, String> parameters = new LinkedHashMap<String, String>();
            JSONObject params = item.optJSONObject("parameters");
            if (params != null) {
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!params.isNull(key)) {
                        parameters.put(key, scalarToString(params.get(key)));
                    }
                }
            }
            cuePoints.add(new CuePointDef(timeMs, type, parameters));
        }
        cuePoints.sort((a, b) -> Long.compare(a.mTimeMs, b.mTimeMs));
        return cuePoints;
    }

    /** A cue point sent by a stream. */
    public static final class SentCuePoint {
        private final String mCallsign;
        private final long mSentTimestampMs;
        private final long mStreamTimeMs;
        private final String mType;
        private final Map<String, String> mParameters;

        SentCuePoint(String callsign, long sentTimestampMs, long streamTimeMs, String type, Map<String, String> parameters) {
            mCallsign = callsign;
            mSentTimestampMs = sentTimestampMs;
            mStreamTimeMs = streamTimeMs;
            mType = type;
            mParameters = Collections.unmodifiableMap(new LinkedHashMap<String, String>(parameters));
        }

        public String getCallsign() {
            return mCallsign;
        }

        /** Epoch milliseconds when it was sent. */
        public long getSentTimestampMs() {
            return mSentTimestampMs;
        }

        /** Its FLV timestamp in the stream. */
        public long getStreamTimeMs() {
            return mStreamTimeMs;
        }

        /** "track", "ad", ... */
        public String getType() {
            return mType;
        }

        public Map<String, String> getParameters() {
            return mParameters;
        }

        @Override
        public String toString() {
            return mCallsign + "@" + mStreamTimeMs + "ms " + mType + " " + mParameters;
        }
    }

    /** An MP3 file split into frames by their headers (MPEG 1, 2 and 2.5 audio layer III). */
    private static final class Mp3Audio {
        private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        private static final int[][] SAMPLE_RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};

        private final byte[] mData;
        private final List<int[]> mFrames = new ArrayList<int[]>();   // {offset, length}
        int mSampleRate;
        int mBitrate;
        int mChannels;
        int mSamplesPerFrame;

        private Mp3Audio(byte[] data) {
            mData = data;
        }

        static Mp3Audio read(File file) throws IOException {
            Mp3Audio audio = new Mp3Audio(Files.readAllBytes(file.toPath()));
            audio.split();
            if (audio.mFrames.isEmpty()) {
                throw new IOException(file + ": no MPEG audio layer III frame");
            }
            return audio;
        }

        private void split() {
            int pos = 0;
            // ID3v2 tag: "ID3", version (2), flags, size (4 bytes of 7 bits)
            if (mData.length > 10 && mData[0] == 'I' && mData[1] == 'D' && mData[2] == '3') {
                pos = 10 + (((mData[6] & 0x7F) << 21) | ((mData[7] & 0x7F) << 14) | ((mData[8] & 0x7F) << 7) | (mData[9] & 0x7F));
            }
            while (pos + 4 <= mData.length) {
                int length = frameLength(pos);
                if (length > 0 && pos + length <= mData.length) {
                    mFrames.add(new int[] {pos, length});
                    pos += length;
                } else if (length > 0) {
                    break;  // Truncated last frame
                } else {
                    ++pos;  // Resynchronise
                }
            }
        }

        /** The length of the frame at pos, or 0 when there is no matching header there. */
        private int frameLength(int pos) {
            int h1 = mData[pos] & 0xFF;
            int h2 = mData[pos + 1] & 0xFF;
            int h3 = mData[pos + 2] & 0xFF;
            int h4 = mData[pos + 3] & 0xFF;
            int version = (h2 >> 3) & 0x03;     // 0: 2.5, 2: 2, 3: 1
            int layer = (h2 >> 1) & 0x03;       // 1: layer III
            int bitrateIdx = (h3 >> 4) & 0x0F;
            int sampleRateIdx = (h3 >> 2) & 0x03;
            if (h1 != 0xFF || (h2 & 0xE0) != 0xE0 || version == 1 || layer != 1
                    || bitrateIdx == 0 || bitrateIdx == 15 || sampleRateIdx == 3) {
                return 0;
            }
            int sampleRate = SAMPLE_RATES[version][sampleRateIdx];
            int bitrate = ((version == 3) ? BITRATES_V1 : BITRATES_V2)[bitrateIdx] * 1000;
            int padding = (h3 >> 1) & 0x01;
            int channels = (((h4 >> 6) & 0x03) == 3) ? 1 : 2;
            int samplesPerFrame = (version == 3) ? 1152 : 576;
            if (mFrames.isEmpty()) {
                mSampleRate = sampleRate;
                mBitrate = bitrate;
                mChannels = channels;
                mSamplesPerFrame = samplesPerFrame;
            } else if (sampleRate != mSampleRate || samplesPerFrame != mSamplesPerFrame) {
                return 0;
            }
            return samplesPerFrame / 8 * bitrate / sampleRate + padding;
        }

        int frameCount() {
            return mFrames.size();
        }

        /** FLV audio tag data: the sound header byte then the frame. */
        byte[] frameTagData(int frame, int headerByte) {
            int[] f = mFrames.get(frame);
            byte[] data = new byte[f[1] + 1];
            data[0] = (byte) headerByte;
            System.arraycopy(mData, f[0], data, 1, f[1]);
            return data;
        }

        /** FLV sound header: format (2 = MP3, 14 = MP3 8 kHz), rate, 16-bit, mono or stereo. */
        int flvSoundHeaderByte() {
            int format = (mSampleRate == 8000) ? 14 : 2;
            int rate = (mSampleRate >= 44100) ? 3 : (mSampleRate >= 22050) ? 2 : (mSampleRate >= 11025) ? 1 : 0;
            return (format << 4) | (rate << 2) | (1 << 1) | ((mChannels == 2) ? 1 : 0);
        }

        Map<String, Object> metaData() {
            Map<String, Object> metaData = new LinkedHashMap<String, Object>();
            metaData.put("duration", 0.0);
            metaData.put("audiocodecid", (double) ((mSampleRate == 8000) ? 14 : 2));
            metaData.put("audiodatarate", mBitrate / 1000.0);
            metaData.put("audiosamplerate", (double) mSampleRate);
            metaData.put("audiosamplesize", 16.0);
            metaData.put("stereo", mChannels == 2);
            return metaData;
        }
    }

    // -------------------------------------------------------------------------------------------
    // Documents (HttpServer)
    // -------------------------------------------------------------------------------------------

    private void handleDocument(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, "text/plain; charset=utf-8", "Only GET\n");
                return;
            }
            String host = hostName(exchange.getRequestHeaders().getFirst("Host"));
            String path = exchange.getRequestURI().getRawPath();
            recordRequest((exchange instanceof HttpsExchange ? "https://" : "http://") + host + exchange.getRequestURI());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

            if (PLAYER_SERVICES_HOSTS.contains(host) && path.equals("/api/livestream")) {
                send(exchange, 200, "text/xml; charset=utf-8", provisioningXml(query));
            } else if (PLAYER_SERVICES_HOSTS.contains(host) && path.equals("/public/nowplaying")) {
                send(exchange, 200, "text/xml; charset=utf-8", historyXml(query));
            } else if (host.equals(WEB_ADMIN_HOST) && path.equals("/xmlconfig.php")) {
                sendFile(exchange, webAdminFile(query));
            } else if (host.equals(NPE_HOST) && path.startsWith("/services/")) {
                sendFile(exchange, npeFile(path.substring("/services/".length()), query));
            } else if (host.equals(WEATHER_HOST) && path.startsWith("/api/")) {
                String weather = weatherJson(urlDecode(path));
                if (weather == null) {
                    send(exchange, 404, "text/plain; charset=utf-8", "Unknown weather request\n");
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", weather);
                }
            } else {
                sendFile(exchange, staticFile(host, urlDecode(path)));
            }
        } catch (RuntimeException | JSONException e) {
            log("error on " + exchange.getRequestURI() + ": " + e);
            send(exchange, 500, "text/plain; charset=utf-8", "Error: " + e + "\n");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.getResponseHeaders().set("Server", "StandInServer");
        exchange.sendResponseHeaders(status, (body.length == 0) ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found: " + exchange.getRequestURI() + "\n");
        } else {
            send(exchange, 200, contentTypeOf(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    private static String contentTypeOf(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        String ext = lower.substring(lower.lastIndexOf('.') + 1);
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "xml": return "text/xml; charset=utf-8";
            case "rss": return "application/rss+xml; charset=utf-8";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }

    /** data/<host>/<path>, its index.html or <path>.html; null when outside the host folder. */
    private File staticFile(String host, String path) {
        if (host.isEmpty() || !isSafeName(host)) {
            return null;
        }
        File hostDir = new File(mDataDir, host);
        File file = new File(hostDir, path);
        try {
            String hostDirPath = hostDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.equals(hostDirPath) && !filePath.startsWith(hostDirPath + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        } else if (!file.exists() && !path.endsWith("/")) {
            file = new File(file.getPath() + ".html");
        }
        return file;
    }

    /** Names used as file names: letters, digits and . _ - (no "..", no separators). */
    private static boolean isSafeName(String name) {
        return name != null && !name.isEmpty() && name.matches("[A-Za-z0-9._\\-]+") && !name.contains("..");
    }

    // --- Provisioning ---

    private String provisioningXml(Map<String, String> query) {
        String callsign = query.get("callsign");
        File streamDir = findStreamDir(callsign);
        String version = query.containsKey("version") ? query.get("version") : "1.5";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<live_stream_config version=\"").append(xmlEscape(version)).append("\">\n");
        xml.append("  <mountpoints>\n    <mountpoint>\n");

        Mp3Audio audio = null;
        if (streamDir != null) {
            try {
                audio = Mp3Audio.read(new File(streamDir, "audio.mp3"));
            } catch (IOException e) {
                log("provisioning " + callsign + ": " + e);
            }
        }

        if (audio == null) {
            xml.append("      <status><status-code>404</status-code><status-message>Mountpoint not found: ")
                    .append(xmlEscape(String.valueOf(callsign))).append("</status-message></status>\n");
            xml.append("      <mount>").append(xmlEscape(String.valueOf(callsign))).append("</mount>\n");
        } else {
            xml.append("      <status><status-code>200</status-code><status-message>OK</status-message></status>\n");
            xml.append("      <transports><transport>http</transport></transports>\n");
            xml.append("      <servers>\n        <server>\n          <ip>").append(LOOPBACK_IP).append("</ip>\n");
            xml.append("          <ports><port type=\"http\">").append(getPort()).append("</port></ports>\n");
            xml.append("        </server>\n      </servers>\n");
            xml.append("      <mount>").append(xmlEscape(streamDir.getName())).append("</mount>\n");
            xml.append("      <media-format container=\"flv\" cuepoints=\"stwcue\">\n");
            xml.append("        <audio index=\"0\" codec=\"mp3\" samplerate=\"").append(audio.mSampleRate)
                    .append("\" bitrate=\"").append(audio.mBitrate)
                    .append("\" channels=\"").append(audio.mChannels).append("\"/>\n");
            xml.append("      </media-format>\n");
        }
        xml.append("    </mountpoint>\n  </mountpoints>\n</live_stream_config>\n");
        return xml.toString();
    }

    // --- Cue point history ---

    private String historyXml(Map<String, String> query) {
        String callsign = query.containsKey("mountName") ? query.get("mountName") : query.get("callsign");
        String eventType = query.get("eventType");
        int count = 10;
        try {
            if (query.containsKey("numberToFetch")) {
                count = Integer.parseInt(query.get("numberToFetch").trim());
            }
        } catch (NumberFormatException e) {
            // Keep the default
        }
        count = Math.max(0, Math.min(MAX_SENT_CUE_POINTS, count));

        List<SentCuePoint> sent = new ArrayList<SentCuePoint>();
        if (callsign != null) {
            File streamDir = findStreamDir(callsign);
            sent = getSentCuePoints((streamDir != null) ? streamDir.getName() : callsign);
        }

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<nowplaying-info-list>\n");
        int written = 0;
        for (int i = sent.size() - 1; i >= 0 && written < count; --i) {
            SentCuePoint cue = sent.get(i);
            if (eventType != null && !eventType.isEmpty() && !eventType.equals(cue.getType())) {
                continue;
            }
            xml.append("<nowplaying-info mountName=\"").append(xmlEscape(cue.getCallsign()))
                    .append("\" timestamp=\"").append(cue.getSentTimestampMs() / 1000)
                    .append("\" type=\"").append(xmlEscape(cue.getType())).append("\">");
            for (Map.Entry<String, String> property : cue.getParameters().entrySet()) {
                if (!property.getValue().isEmpty()) {
                    xml.append("<property name=\"").append(xmlEscape(property.getKey())).append("\">")
                            .append(xmlEscape(property.getValue())).append("</property>");
                }
            }
            xml.append("</nowplaying-info>\n");
            ++written;
        }
        xml.append("</nowplaying-info-list>\n");
        return xml.toString();
    }

    // --- Player web admin ---

    private File webAdminFile(Map<String, String> query) {
        String stationId = query.get("callsign");
        if (!isSafeName(stationId)) {
            return null;
        }
        File dir = new File(new File(mDataDir, WEB_ADMIN_HOST), "xmlconfig");
        String streamId = query.get("streamid");
        if (isSafeName(streamId)) {
            File file = new File(dir, stationId + "_" + streamId + ".xml");
            if (file.isFile()) {
                return file;
            }
        }
        return new File(dir, stationId + ".xml");
    }

    // --- Now-playing enhancer ---

    private File npeFile(String servicePath, Map<String, String> query) {
        File staticDir = new File(new File(mDataDir, NPE_HOST), "static");
        String[] segments = servicePath.split("/");
        for (int i = 0; i < segments.length; ++i) {
            segments[i] = urlDecode(segments[i]);
        }
        if (segments.length == 1 && segments[0].equals("song")) {
            return findSong(new File(staticDir, "song"), query.get("artist"), query.get("title"));
        } else if (segments.length == 2 && (segments[0].equals("album") || segments[0].equals("artist"))
                && isSafeName(segments[1])) {
            return new File(new File(staticDir, segments[0]), segments[1] + ".json");
        } else if (segments.length == 4 && (segments[0].equals("album") || segments[0].equals("artist"))
                && segments[2].equals("picture") && isSafeName(segments[3])) {
            return new File(new File(staticDir, "picture"), segments[3] + ".json");
        }
        return null;
    }

    /** The song document whose track title and one of whose artist names match. */
    private static File findSong(File songDir, String artist, String title) {
        File[] files = songDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null || artist == null || title == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            try {
                JSONObject song = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject("song");
                JSONObject track = song.optJSONObject("track");
                if (track == null || !title.equalsIgnoreCase(track.optString("title"))) {
                    continue;
                }
                for (JSONArray artists : new JSONArray[] {song.optJSONArray("artists"), track.optJSONArray("artists")}) {
                    for (int i = 0; artists != null && i < artists.length(); ++i) {
                        JSONObject a = artists.optJSONObject(i);
                        if (a != null && artist.equalsIgnoreCase(a.optString("name"))) {
                            return file;
                        }
                    }
                }
            } catch (IOException | JSONException | RuntimeException e) {
                log("bad song document " + file + ": " + e);
            }
        }
        return null;
    }

    // --- Weather ---

    /** A position farther than this from every forecast place gets the API's "querynotfound" answer. */
    private static final double WEATHER_PLACE_RADIUS_KM = 50;

    /**
     * A weather document for ".../q/LAT,LON.json" in that API's shape, from the forecast data of
     * the nearest place in api.wunderground.com/forecasts/*.json, laid on the current time: days[0]
     * is today in the place's time zone, the hourly profile (by local hour) gives the current
     * conditions and the next 24 hours, and each alert expires expires_in_hours after now. A
     * position with no place within WEATHER_PLACE_RADIUS_KM gets the API's "querynotfound" error.
     * Null for a path that is not a position query.
     */
    private String weatherJson(String path) throws IOException, JSONException {
        int q = path.lastIndexOf("/q/");
        if (q < 0 || !path.endsWith(".json")) {
            return null;
        }
        String[] position = path.substring(q + 3, path.length() - ".json".length()).split(",");
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(position[0]);
            lon = Double.parseDouble(position[1]);
        } catch (RuntimeException e) {
            return null;
        }

        Map<String, Object> root = new LinkedHashMap<String, Object>();
        JSONObject place = nearestForecastPlace(lat, lon);
        if (place == null) {
            root.put("response", mapOf("version", "0.1", "features", mapOf(),
                    "error", mapOf("type", "querynotfound", "description", "No cities match your search query")));
            return new JSONObject(root).toString();
        }

        long nowMs = System.currentTimeMillis();
        TimeZone zone = TimeZone.getTimeZone(place.getString("time_zone"));
        Calendar local = Calendar.getInstance(zone, Locale.ROOT);
        local.setTimeInMillis(nowMs);
        int currentHour = local.get(Calendar.HOUR_OF_DAY);
        double hourFraction = local.get(Calendar.MINUTE) / 60.0;
        local.set(Calendar.MINUTE, 0);
        local.set(Calendar.SECOND, 0);
        local.set(Calendar.MILLISECOND, 0);
        JSONArray hourData = place.getJSONArray("hours");

        // Next 24 hours from the next full local hour, from the day profile
        List<Object> hours = new ArrayList<Object>();
        Calendar hour = (Calendar) local.clone();
        // Only 24 hours are built here, while the API's hourly feature gives the 36 hours after
        // the request.
        for (int h = 0; h < 24; ++h) {
            hour.add(Calendar.HOUR_OF_DAY, 1);
            JSONObject data = hourProfile(hourData, hour.get(Calendar.HOUR_OF_DAY));
            double temp = data.getDouble("temp");
            double feelsLike = data.getDouble("feelslike");
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("FCTTIME", mapOf("hour", String.valueOf(hour.get(Calendar.HOUR_OF_DAY)),
                    "epoch", String.valueOf(hour.getTimeInMillis() / 1000)));
            entry.put("temp", mapOf("english", fahrenheit(temp), "metric", scalarToString(temp)));
            entry.put("condition", data.opt("condition"));
            entry.put("icon", data.opt("icon"));
            entry.put("icon_url", weatherIconUrl(data.opt("icon")));
            entry.put("humidity", scalarToString(data.getDouble("humidity")));
            entry.put("feelslike", mapOf("english", fahrenheit(feelsLike), "metric", scalarToString(feelsLike)));
            entry.put("qpf", mapOf("metric", scalarToString(data.getDouble("qpf"))));
            entry.put("snow", mapOf("metric", scalarToString(data.getDouble("snow"))));
            entry.put("pop", scalarToString(data.getDouble("pop")));
            hours.add(entry);
        }

        // Days from today, local time, each dated at local noon
        List<Object> days = new ArrayList<Object>();
        JSONArray dayData = place.getJSONArray("days");
        // The day count follows the forecast file here, while the API's forecast10day feature
        // always gives ten days.
        for (int d = 0; d < dayData.length(); ++d) {
            JSONObject data = dayData.getJSONObject(d);
            Calendar day = (Calendar) local.clone();
            day.set(Calendar.HOUR_OF_DAY, 12);
            day.add(Calendar.DAY_OF_MONTH, d);
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("date", mapOf("epoch", String.valueOf(day.getTimeInMillis() / 1000),
                    "weekday", day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH),
                    "tz_long", zone.getID()));
            entry.put("period", d + 1);
            entry.put("high", mapOf("fahrenheit", fahrenheit(data.getDouble("high")), "celsius", scalarToString(data.getDouble("high"))));
            entry.put("low", mapOf("fahrenheit", fahrenheit(data.getDouble("low")), "celsius", scalarToString(data.getDouble("low"))));
            entry.put("conditions", data.opt("conditions"));
            entry.put("icon", data.opt("icon"));
            entry.put("icon_url", weatherIconUrl(data.opt("icon")));
            entry.put("pop", data.opt("pop"));
            entry.put("qpf_allday", mapOf("mm", data.opt("qpf_mm")));
            entry.put("snow_allday", mapOf("cm", data.opt("snow_cm")));
            entry.put("avehumidity", data.opt("avehumidity"));
            days.add(entry);
        }

        // Current conditions: the profile of this hour, the temperature drawn towards the next hour's
        JSONObject now = hourProfile(hourData, currentHour);
        JSONObject next = hourProfile(hourData, (currentHour + 1) % 24);
        double temp = Math.round((now.getDouble("temp") + (next.getDouble("temp") - now.getDouble("temp")) * hourFraction) * 10) / 10.0;
        JSONObject today = dayData.getJSONObject(0);
        Map<String, Object> current = new LinkedHashMap<String, Object>();
        current.put("display_location", mapOf("full", place.opt("place"), "city", place.opt("city"),
                "country", place.opt("country"), "latitude", scalarToString(place.opt("latitude")),
                "longitude", scalarToString(place.opt("longitude"))));
        current.put("observation_epoch", String.valueOf(nowMs / 1000));
        current.put("local_tz_long", zone.getID());
        current.put("weather", now.opt("condition"));
        current.put("temp_c", temp);
        current.put("temp_f", Math.round((temp * 9 / 5 + 32) * 10) / 10.0);
        current.put("relative_humidity", scalarToString(now.getDouble("humidity")) + "%");
        current.put("feelslike_c", scalarToString(now.getDouble("feelslike")));
        current.put("feelslike_f", fahrenheit(now.getDouble("feelslike")));
        current.put("precip_today_metric", scalarToString(today.getDouble("qpf_mm")));
        current.put("pop", scalarToString(now.getDouble("pop")));
        current.put("icon", now.opt("icon"));
        current.put("icon_url", weatherIconUrl(now.opt("icon")));

        List<Object> alerts = new ArrayList<Object>();
        JSONArray alertData = place.getJSONArray("alerts");
        for (int a = 0; a < alertData.length(); ++a) {
            JSONObject data = alertData.getJSONObject(a);
            long expires = nowMs / 1000 + Math.round(data.getDouble("expires_in_hours") * 3600);
            alerts.add(mapOf("type", data.opt("type"), "description", data.opt("description"),
                    "expires_epoch", String.valueOf(expires), "message", data.opt("message")));
        }

        root.put("response", mapOf("version", "0.1", "features", mapOf("conditions", 1, "alerts", 1, "forecast10day", 1, "hourly", 1)));
        root.put("current_observation", current);
        root.put("alerts", alerts);
        // The API's forecast also holds a txt_forecast of text periods, which is not built here:
        // only simpleforecast is given.
        root.put("forecast", mapOf("simpleforecast", mapOf("forecastday", days)));
        root.put("hourly_forecast", hours);
        return new JSONObject(root).toString();
    }

    /** The forecast data of the place nearest to the position within WEATHER_PLACE_RADIUS_KM, or null. */
    private JSONObject nearestForecastPlace(double lat, double lon) throws IOException, JSONException {
        File[] files = new File(new File(mDataDir, WEATHER_HOST), "forecasts").listFiles((dir, name) -> name.endsWith(".json"));
        JSONObject nearest = null;
        double nearestKm = WEATHER_PLACE_RADIUS_KM;
        if (files != null) {
            for (File file : files) {
                JSONObject place = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                double km = distanceKm(lat, lon, place.getDouble("latitude"), place.getDouble("longitude"));
                if (km <= nearestKm) {
                    nearest = place;
                    nearestKm = km;
                }
            }
        }
        return nearest;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The entry of the day profile for the local hour (0-23). */
    private static JSONObject hourProfile(JSONArray hourData, int localHour) throws JSONException {
        for (int i = 0; i < hourData.length(); ++i) {
            if (hourData.getJSONObject(i).getDouble("hour") == localHour) {
                return hourData.getJSONObject(i);
            }
        }
        throw new IllegalStateException("No forecast for the hour " + localHour);
    }

    /** A scalar as text: integral numbers without a decimal part. */
    private static String scalarToString(Object value) {
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !((Double) value).isInfinite()) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    private static String fahrenheit(double celsius) {
        return String.valueOf(Math.round(celsius * 9 / 5 + 32));
    }

    /** The API's icon URL (the app takes the name from it and fetches its own icon). */
    private static String weatherIconUrl(Object icon) {
        return "http://weather-icons.example/i/c/k/" + icon + ".gif";
    }

    private static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    // -------------------------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------------------------

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = urlDecode((eq < 0) ? pair : pair.substring(0, eq));
                String value = (eq < 0) ? "" : urlDecode(pair.substring(eq + 1));
                if (!query.containsKey(key)) {
                    query.put(key, value);
                }
            }
        }
        return query;
    }

    private static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return text;
        }
    }

    private static String xmlEscape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // Nothing to do
        }
    }

    private static void log(String message) {
        System.err.println("StandInServer: " + message);
    }

    private static final class NamedThreadFactory implements ThreadFactory {
        private final String mPrefix;
        private final AtomicInteger mCount = new AtomicInteger();

        NamedThreadFactory(String prefix) {
            mPrefix = prefix;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, mPrefix + "-" + mCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}

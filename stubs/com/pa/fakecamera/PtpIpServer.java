/*
 * Runs the camera's network side on one loopback address. start() binds a PTP/IP listener and,
 * when camera.isCanon() holds, also an SSDP responder and an HTTP server for the device
 * description, each on its own daemon thread. Each accepted PTP/IP connection is sorted by its
 * first packet into a command connection, whose operations go to FakeCamera with the replies sent
 * back as data and response packets, or an event connection. The newest command connection is kept
 * in commandSocket; when it closes, or stop() closes every socket in open, the camera's session is
 * closed under the camera's lock.
 */
package com.pa.fakecamera;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in camera (stubs/, not app code): its Wi-Fi side, bound to one loopback address
 * (e.g. 127.0.0.2) in place of a camera on the network. PTP/IP (CIPA DC-005) on TCP port 15740 with
 * the command and event connection handshake, and operations and data phases fed to
 * {@link FakeCamera} on the command connection. On the Canon path also an answer
 * to SSDP M-SEARCH on UDP port 1900 whose Location points at the device description XML, served
 * over HTTP (port {@link #httpPort}; 49152 is left to the phone's own description server).
 */
public class PtpIpServer {

    public static final int PTP_IP_PORT = 15740, SSDP_PORT = 1900;
    /** Largest payload of one Data packet the camera sends. */
    static final int DATA_CHUNK = 32 * 1024;

    public final FakeCamera camera;
    public final String address;
    public int httpPort = 49153;
    public final String udn;
    public final String friendlyName;

    private final List<java.io.Closeable> open = new ArrayList<>();
    private volatile boolean running;
    private int connectionNumber;
    private Socket commandSocket;

    public PtpIpServer(FakeCamera camera, String address) {
        this.camera = camera;
        this.address = address;
        this.udn = "uuid:00000000-0000-1000-8001-" + camera.serialNumber;
        this.friendlyName = camera.isCanon() ? "EOS Stand-in" : "Nikon Stand-in";
    }

    public String descriptionUrl() {
        return "http://" + address + ":" + httpPort + "/desc/CameraDevDesc.xml";
    }

    public synchronized void start() throws IOException {
        running = true;
        InetAddress host = InetAddress.getByName(address);
        if (!host.isLoopbackAddress()) {
            throw new IllegalArgumentException("the stand-in camera listens on loopback addresses only");
        }
        final ServerSocket ptp = new ServerSocket();
        ptp.setReuseAddress(true);
        ptp.bind(new InetSocketAddress(host, PTP_IP_PORT));
        open.add(ptp);
        thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket socket = ptp.accept();
                        remember(socket);
                        thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        if (!camera.isCanon()) {
            return;
        }
        final DatagramSocket ssdp = new DatagramSocket(null);
        ssdp.setReuseAddress(true);
        // The socket joins no multicast group, so only searches sent straight to this address
        // reach it, unlike SSDP on a network, where searches go to the multicast group.
        ssdp.bind(new InetSocketAddress(host, SSDP_PORT));
        open.add(ssdp);
        thread(new Runnable() {
            public void run() {
                answerSearches(ssdp);
            }
        });
        final ServerSocket http = new ServerSocket();
        http.setReuseAddress(true);
        http.bind(new InetSocketAddress(host, httpPort));
        open.add(http);
        thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        Socket client = http.accept();
                        serveDescription(client);
                    } catch (IOException e) {
                        if (http.isClosed()) {
                            return;
                        }
                    }
                }
            }
        });
    }

    /** Closes every socket; the camera's session ends. */
    public synchronized void stop() {
        running = false;
        for (java.io.Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
        synchronized (camera) {
            camera.closeSession();
        }
    }

    private synchronized void remember(java.io.Closeable c) {
        open.add(c);
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "stand-in camera");
        t.setDaemon(true);
        t.start();
    }

    // ---- PTP/IP ----

    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            ByteBuffer first = readPacket(in);
            int type = first.getInt(4);
            if (type == 1) { // InitCommandRequest
                int number;
                synchronized (this) {
                    number = ++connectionNumber;
                    commandSocket = socket;
                }
                PtpData ack = new PtpData().u32(number).bytes(guid()).str16(camera.model).u32(0x00010000);
                send(out, 2, ack.toBytes());
                commandLoop(in, out);
            } else if (type == 3) { // InitEventRequest
                send(out, 4, new byte[0]);
                eventLoop(in);
            } else {
                send(out, 5, new PtpData().u32(1).toBytes()); // InitFail
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (this) {
                if (socket == commandSocket) {
                    commandSocket = null;
                    synchronized (camera) {
                        camera.closeSession();
                    }
                }
            }
        }
    }

    private void commandLoop(DataInputStream in, OutputStream out) throws IOException {
        while (running) {
            ByteBuffer packet = readPacket(in);
            // Packets of any other type get no reply here, including a ProbeRequest, which CIPA
            // DC-005 answers with a ProbeResponse.
            if (packet.getInt(4) != 6) { // only an OperationRequest starts a transaction
                continue;
            }
            int dataPhase = packet.getInt(8);
            int code = packet.getShort(12) & 0xFFFF;
            int transaction = packet.getInt(14);
            int[] params = new int[(packet.limit() - 18) / 4];
            for (int i = 0; i < params.length; i++) {
                params[i] = packet.getInt(18 + 4 * i);
            }
            byte[] data = null;
            if (dataPhase == 2) {
                data = readData(in);
            }
            FakeCamera.Reply reply = camera.operation(code, params, data);
            if (reply.data != null) {
                send(out, 9, new PtpData().u32(transaction).u64(reply.data.length).toBytes());
                int pos = 0;
                do {
                    int n = Math.min(DATA_CHUNK, reply.data.length - pos);
                    boolean last = pos + n == reply.data.length;
                    PtpData chunk = new PtpData().u32(transaction);
                    chunk.bytes(java.util.Arrays.copyOfRange(reply.data, pos, pos + n));
                    send(out, last ? 12 : 10, chunk.toBytes());
                    pos += n;
                } while (pos < reply.data.length);
            }
            PtpData response = new PtpData().u16(reply.code).u32(transaction);
            for (int p : reply.params) {
                response.u32(p);
            }
            send(out, 7, response.toBytes());
        }
    }

    /** Reads StartData, Data... and EndData; returns the data they carry. */
    private byte[] readData(DataInputStream in) throws IOException {
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        while (true) {
            ByteBuffer packet = readPacket(in);
            int type = packet.getInt(4);
            if (type == 10 || type == 12) {
                data.write(packet.array(), 12, packet.limit() - 12);
            }
            if (type == 12) {
                return data.toByteArray();
            }
        }
    }

    /** The event connection carries nothing the app reads; it is held until either side closes it. */
    private void eventLoop(DataInputStream in) throws IOException {
        // No Event packet is ever sent, while a PTP/IP responder reports device events on this
        // connection.
        while (running) {
            readPacket(in);
        }
    }

    /** Reads one whole packet (length and type included). */
    private static ByteBuffer readPacket(DataInputStream in) throws IOException {
        byte[] header = new byte[8];
        in.readFully(header, 0, 4);
        int length = PtpData.le(header).getInt(0);
        if (length < 8) {
            throw new IOException("bad PTP/IP packet length " + length);
        }
        byte[] packet = new byte[length];
        System.arraycopy(header, 0, packet, 0, 4);
        in.readFully(packet, 4, length - 4);
        return PtpData.le(packet);
    }

    private static void send(OutputStream out, int type, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(new PtpData().u32(payload.length + 8).u32(type).bytes(payload).toBytes());
            out.flush();
        }
    }

    private byte[] guid() {
        byte[] guid = new byte[16];
        byte[] serial = camera.serialNumber.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(serial, 0, guid, 16 - Math.min(16, serial.length), Math.min(16, serial.length));
        return guid;
    }

    // ---- SSDP and the description ----

    private void answerSearches(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (running) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
            } catch (IOException e) {
                return;
            }
            String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
            if (!text.startsWith("M-SEARCH")) {
                continue;
            }
            String st = header(text, "ST");
            if (st == null || !(st.startsWith("urn:schemas-canon-com:") || st.equals("ssdp:all")
                    || st.equals("upnp:rootdevice"))) {
                continue;
            }
            String answer = "HTTP/1.1 200 OK\r\n"
                    + "Cache-Control: max-age=1800\r\n"
                    + "EXT:\r\n"
                    + "Location: " + descriptionUrl() + "\r\n"
                    + "Server: Camera OS/1.0 UPnP/1.0\r\n"
                    + "ST: " + st + "\r\n"
                    + "USN: " + udn + "::" + st + "\r\n"
                    + "\r\n";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            try {
                socket.send(new DatagramPacket(bytes, bytes.length, request.getSocketAddress()));
            } catch (IOException e) {
                // the searcher went away
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private void serveDescription(Socket client) throws IOException {
        try {
            client.setSoTimeout(3000);
            InputStream in = client.getInputStream();
            StringBuilder request = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                request.append((char) c);
                if (request.length() >= 4 && request.substring(request.length() - 4).equals("\r\n\r\n")) {
                    break;
                }
            }
            String line = request.toString().split("\r\n")[0];
            boolean found = line.startsWith("GET ") && line.contains("/CameraDevDesc.xml");
            byte[] body = (found ? description() : "").getBytes(StandardCharsets.UTF_8);
            String head = (found ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 404 Not Found\r\n")
                    + "Content-Type: text/xml; charset=\"utf-8\"\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = client.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        } finally {
            client.close();
        }
    }

    /** The UPnP device description; lines end in a bare newline, text sits right inside its tags. */
    String description() {
        String ns = " xmlns:ns=\"urn:schemas-canon-com:schema-upnp\"";
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion>\n<major>1</major>\n<minor>0</minor>\n</specVersion>\n"
                + "<URLBase>http://" + address + ":" + httpPort + "/</URLBase>\n"
                + "<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n"
                + "<friendlyName>" + friendlyName + "</friendlyName>\n"
                + "<manufacturer>" + camera.manufacturer + "</manufacturer>\n"
                + "<modelDescription>Digital Camera</modelDescription>\n"
                + "<modelName>" + camera.model + "</modelName>\n"
                + "<serialNumber>" + camera.serialNumber + "</serialNumber>\n"
                + "<UDN>" + udn + "</UDN>\n"
                + "<serviceList>\n<service>\n"
                + "<serviceType>urn:schemas-canon-com:service:ICPO-SmartPhoneEOSSystemService:1</serviceType>\n"
                + "<serviceId>urn:schemas-canon-com:serviceId:ICPO-SmartPhoneEOSSystemService</serviceId>\n"
                + "<controlURL>/SmartPhoneEOSSystemService/</controlURL>\n"
                + "<ns:X_targetId" + ns + ">" + udn + "</ns:X_targetId>\n"
                + "<ns:X_deviceUsbId" + ns + ">" + String.format("%04X", camera.vendorId) + "</ns:X_deviceUsbId>\n"
                + "</service>\n</serviceList>\n"
                + "<presentationURL>/</presentationURL>\n"
                + "</device>\n"
                + "</root>\n";
    }
}

package com.pa.fakecamera;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Part of the stand-in camera (stubs/, not app code): its USB side, in place of a camera on the USB
 * cable. It reads the PTP USB containers the app bulk-writes (a command container, then a data
 * container for operations that send data) and writes back the camera's data and response
 * containers from its one thread, as a camera's bulk IN endpoint sends them: in packets of 512
 * bytes, one write each, the last one short (empty when the container fills whole packets). In a
 * Robolectric test it joins the engine to the connection the app opened:
 * <pre>
 * UsbPump pump = UsbPump.wire(camera, shadowOf(connection));   // started; pump.stop() pulls the cable
 * </pre>
 * The shadow's pipes wake a waiting reader only about once a second, so wire() also flushes the
 * pipe of the app's UsbRequest after each packet, and the pump polls for the app's writes.
 */
public class UsbPump implements Runnable {

    /** Where the camera's packets go, e.g. ShadowUsbDeviceConnection::writeIncomingData. */
    public interface Sink {
        void write(byte[] packet);
    }

    /** The packet size of a high-speed bulk endpoint. */
    static final int PACKET_SIZE = 512;

    private final FakeCamera camera;
    private final DataInputStream fromHost;
    private final Sink toHost;
    private volatile boolean running;
    private Thread thread;

    public UsbPump(FakeCamera camera, InputStream fromHost, Sink toHost) {
        this.camera = camera;
        this.fromHost = new DataInputStream(fromHost);
        this.toHost = toHost;
    }

    /**
     * A started pump between the camera and a ShadowUsbDeviceConnection (an Object here, since
     * Robolectric is only on the tests' class path): its outgoing data stream and writeIncomingData.
     */
    public static UsbPump wire(FakeCamera camera, final Object shadowConnection) throws ReflectiveOperationException {
        InputStream fromHost = (InputStream) shadowConnection.getClass().getMethod("getOutgoingDataStream")
                .invoke(shadowConnection);
        final Method write = shadowConnection.getClass().getMethod("writeIncomingData", byte[].class);
        return new UsbPump(camera, fromHost, new Sink() {
            public void write(byte[] packet) {
                try {
                    write.invoke(shadowConnection, (Object) packet);
                    // the request's pipe: ShadowUsbDeviceConnection.dataListener -> its ShadowUsbRequest
                    Object listener = field(shadowConnection, "dataListener");
                    ((OutputStream) field(field(listener, "this$0"), "incomingDataPipedOutputStream")).flush();
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof IllegalStateException) {
                        throw (IllegalStateException) e.getCause();
                    }
                } catch (ReflectiveOperationException | IOException | RuntimeException e) {
                    // delivered; the app's read just wakes later
                }
            }
        }).start();
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public UsbPump start() {
        running = true;
        thread = new Thread(this, "stand-in camera USB");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Stops pumping; the camera's session ends as when the cable is pulled. */
    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
        synchronized (camera) {
            camera.closeSession();
        }
    }

    @Override
    public void run() {
        while (running) {
            ByteBuffer command;
            try {
                command = readContainer();
            } catch (IOException e) {
                // the app's writing thread ended (broken pipe): wait for the next one
                if (!pause()) {
                    return;
                }
                continue;
            }
            if (command == null) {
                return;
            }
            if (command.getShort(4) != 1) {
                continue;
            }
            int code = command.getShort(6) & 0xFFFF;
            int transaction = command.getInt(8);
            int[] params = new int[(command.limit() - 12) / 4];
            for (int i = 0; i < params.length; i++) {
                params[i] = command.getInt(12 + 4 * i);
            }
            byte[] data = null;
            try {
                if (camera.expectsData(code)) {
                    ByteBuffer container = readContainer();
                    if (container == null) {
                        return;
                    }
                    data = new byte[container.limit() - 12];
                    System.arraycopy(container.array(), 12, data, 0, data.length);
                }
            } catch (IOException e) {
                continue;
            }
            FakeCamera.Reply reply = camera.operation(code, params, data);
            if (reply.data != null) {
                deliver(new PtpData().u32(12 + reply.data.length).u16(2).u16(code).u32(transaction)
                        .bytes(reply.data).toBytes());
            }
            PtpData response = new PtpData().u32(12 + 4 * reply.params.length).u16(3).u16(reply.code).u32(transaction);
            for (int p : reply.params) {
                response.u32(p);
            }
            deliver(response.toBytes());
        }
    }

    /** One container, or null at the end of the stream or when stopped. */
    private ByteBuffer readContainer() throws IOException {
        byte[] header = new byte[4];
        while (fromHost.available() == 0) {
            if (!pause()) {
                return null;
            }
        }
        try {
            fromHost.readFully(header);
        } catch (java.io.EOFException e) {
            return null;
        }
        int length = PtpData.le(header).getInt(0);
        if (length < 12) {
            throw new IOException("bad container length " + length);
        }
        byte[] container = new byte[length];
        System.arraycopy(header, 0, container, 0, 4);
        fromHost.readFully(container, 4, length - 4);
        return PtpData.le(container);
    }

    /** Hands a container to the app in packets, waiting until it has a read (UsbRequest) set up. */
    private void deliver(byte[] container) {
        for (int off = 0; off <= container.length; off += PACKET_SIZE) {
            send(Arrays.copyOfRange(container, off, Math.min(container.length, off + PACKET_SIZE)));
        }
    }

    private void send(byte[] packet) {
        // After 2500 tries, each sleeping at least 2 ms, the packet is dropped without notice, so
        // a container the app starts reading only after about 5 seconds arrives incomplete. A real
        // camera's bulk IN endpoint holds the packet until the host reads it.
        for (int tries = 0; running && tries < 2500; tries++) {
            try {
                toHost.write(packet);
                return;
            } catch (IllegalStateException notYetReading) {
                if (!pause()) {
                    return;
                }
            }
        }
    }

    private boolean pause() {
        try {
            Thread.sleep(2);
            return running;
        } catch (InterruptedException e) {
            return false;
        }
    }
}

/*
 * Wraps one socket and carries PTP transactions over it as TcpPacket frames. connect must run
 * first; until it has, sendPacket and getResponse throw IOException. transaction sends a request
 * and any outgoing data, then reads packets until the operation response, writing incoming data to
 * the caller's stream.
 */
package com.pa.common_base.wireless;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * One PTP/IP socket to the camera (the command or the event channel).
 */
public class TcpConnection {
    /**
     * The operation code of the latest transaction. It is set before anything is sent, so it still
     * names the operation if the transaction throws.
     */
    public int lastOperation;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    public void connect(InetSocketAddress address) throws IOException {
        socket = new Socket();
        // Gives up connecting after 5 s; once connected, a read with no data for 15 s throws
        // SocketTimeoutException.
        socket.connect(address, 5000);
        socket.setSoTimeout(15000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    public void sendPacket(TcpPacket packet) throws IOException {
        if (out == null) throw new IOException("Not connected");
        out.write(packet.serializePacket());
        out.flush();
    }

    public TcpPacket getResponse() throws IOException {
        if (in == null) throw new IOException("Not connected");
        return TcpPacket.readPacket(in);
    }

    /**
     * Runs one PTP transaction: the request, the data going out (or null), the data coming in.
     * Returns the response code followed by the response parameters.
     */
    public int[] transaction(int code, int transactionId, byte[] dataOut, OutputStream dataIn, int... params) throws IOException {
        lastOperation = code;
        // The first argument tells the camera whether a data phase follows.
        sendPacket(new TcpPacket.OperationRequest(dataOut != null, code, transactionId, params));
        if (dataOut != null) {
            // Sends the whole payload as one StartData carrying its length, followed by one
            // EndData carrying all the bytes.
            sendPacket(new TcpPacket.StartData(transactionId, dataOut.length));
            sendPacket(new TcpPacket.EndData(transactionId, ByteBuffer.wrap(dataOut)));
        }
        while (true) {
            TcpPacket p = getResponse();
            if (p == null) {
                throw new IOException("PTP/IP connection lost");
            } else if (p instanceof TcpPacket.Data) {
                // Data and EndData payloads are appended in arrival order, and other packet types
                // are read and ignored; dataIn must be non-null for operations that return data.
                dataIn.write(((TcpPacket.Data) p).mDataPayload);
            } else if (p instanceof TcpPacket.EndData) {
                dataIn.write(((TcpPacket.EndData) p).mDataPayload);
            } else if (p instanceof TcpPacket.OperationResponse) {
                TcpPacket.OperationResponse r = (TcpPacket.OperationResponse) p;
                // Has one slot more than the parameters, with result[0] holding the code, so a
                // response with no parameters gives a one-element array.
                int[] result = new int[r.mParameters.length + 1];
                // Masking to 16 bits makes a code held as a negative short come out positive; for
                // example, (short) 0xA001 becomes 40961.
                result[0] = r.mResponseCode & 0xFFFF;
                System.arraycopy(r.mParameters, 0, result, 1, r.mParameters.length);
                return result;
            }
        }
    }

    public void close() {
        try {
            // Closing the socket also closes its streams; nothing happens when connect never ran.
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

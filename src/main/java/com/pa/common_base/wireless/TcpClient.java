/*
 * Opens a two-socket connection to a camera on port 15740 and runs a fixed handshake over it,
 * reporting success or a read failure to a CameraConnectedListener. Blocking socket work happens
 * in AsyncTasks on the thread pool. Their results return on the main thread through onTaskFinished
 * and onResponseReceived, and each result chains the next step: command socket, init command
 * request, ack with a connection number, event socket, init event request, ack, then an optional
 * operation request whose matching response finishes the connection. The last constructed client
 * is kept in a static field.
 */
package com.pa.common_base.wireless;

import android.os.AsyncTask;
import android.os.Build;

import com.pa.common_base.WirelessCameraInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class TcpClient implements Listener {
    public static final String SOCKET_CONNECTED = "wireless.TcpClient.SOCKET_CONNECTED";
    String ip_address;
    boolean openSession;
    int mConnectionNumber;
    Listener.CameraConnectedListener listener;
    String dev_id;
    public TcpConnection mCommandConnection;
    public TcpConnection mEventConnection;
    public WirelessCameraInfo info;

    /**
     * Set at the end of each constructor, so getInstance returns null before any client exists and
     * the newest client afterwards.
     */
    public static TcpClient instance;

    public static TcpClient getInstance() {
        return instance;
    }

    public TcpClient(WirelessCameraInfo ci, String dev_id, boolean openSession, Listener.CameraConnectedListener listener) {
        this.ip_address = ci.ip_address;
        this.dev_id = dev_id;
        this.listener = listener;
        this.info = ci;
        this.connect(openSession);
        instance = this;
    }

    public TcpClient(boolean openSession, String dev_id, Listener.CameraConnectedListener listener) {
        // With this constructor info is never assigned, so onCameraConnected receives null.
        this.ip_address = System.getProperty("camera.address", "192.168.1.1");
        this.dev_id = dev_id;
        this.listener = listener;
        this.connect(openSession);
        instance = this;
    }

    private void connect(boolean openSession) {
        this.openSession = openSession;
        (new TcpClient.SocketConnectTask(this.ip_address, 0, this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void sendPacket(TcpPacket packet, TcpConnection con) {
        // A null connection, as left by a failed connect, drops the packet, and no callback
        // follows.
        if (con != null) {
            if (packet instanceof TcpPacket.OperationRequest) {
                // Remembering the code lets onResponseReceived tell which request an
                // OperationResponse answers.
                con.lastOperation = ((TcpPacket.OperationRequest)packet).mOperationCode;
            }

            (new TcpClient.PacketSendTask(packet, con, this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    public void onResponseReceived(TcpPacket response) {
        if (response == null) {
            this.listener.onPacketReadFailed();
        } else {
            if (response instanceof TcpPacket.InitCommandAck) {
                // The camera-assigned connection number is needed for the event-channel init
                // request, so the second socket opens only after this ack.
                this.mConnectionNumber = ((TcpPacket.InitCommandAck)response).mConnectionNumber;
                (new TcpClient.SocketConnectTask(this.ip_address, 1,this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (response instanceof TcpPacket.InitEventAck) {
                if (this.openSession) {
                    this.sendPacket(new TcpPacket.OperationRequest(false, 4098, 0, 1), this.mCommandConnection);
                } else {
                    this.listener.onCameraConnected(this.info);
                }
            } else if (response instanceof TcpPacket.OperationResponse && this.mCommandConnection.lastOperation == 4098 && ((TcpPacket.OperationResponse)response).mResponseCode == 8193) {
                this.listener.onCameraConnected(this.info);
            }

        }
    }

    // channel 0 is the command connection, any other value the event connection
    public void onTaskFinished(String id,int channel) {
        switch(id) {
            case SOCKET_CONNECTED:

                    // Channel 0 sends the command init request with the device model and dev_id;
                    // otherwise the event init request carries the connection number from the
                    // command ack.
                    if(channel == 0)
                        sendPacket(new TcpPacket.InitCommandRequest(Build.MODEL, 1, 0, this.dev_id), this.mCommandConnection);
                    else sendPacket(new TcpPacket.InitEventRequest(this.mConnectionNumber), this.mEventConnection);

            default:
        }
    }

    class PacketSendTask extends AsyncTask<Void, Void, TcpPacket> {
        TcpConnection connection;
        TcpPacket packet;
        Listener listener;

        public PacketSendTask(TcpPacket packet,TcpConnection connection, Listener listener) {
            this.connection = connection;
            this.packet = packet;
            this.listener = listener;
        }

        @Override
        protected TcpPacket doInBackground(Void... params) {
            TcpPacket packet= null;
            try {
                // Blocks for exactly one response per packet; an IOException leaves packet null,
                // which onResponseReceived turns into onPacketReadFailed.
                connection.sendPacket(this.packet);
                packet = connection.getResponse();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //쓰레드에서 반환


            return packet;
        }

        @Override
        protected void onPostExecute(TcpPacket packet) {
            super.onPostExecute(packet);
            // Runs on the main thread, where onResponseReceived advances the handshake.
            listener.onResponseReceived(packet);

        }
    }



    public class SocketConnectTask extends AsyncTask<Void, Void, TcpConnection> {
        String target;
        Listener listener;
        int channel;

        public SocketConnectTask(String target,int channel, Listener listener) {
            this.target = target;
            this.listener = listener;
            this.channel = channel;
        }

        @Override
        protected TcpConnection doInBackground(Void... params) {
            TcpConnection con = null;

            try {
                InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(target), 15740);
                con = new TcpConnection();
                con.connect(address);
            }catch(Exception e) {
                e.printStackTrace();
            }
            //쓰레드에서 반환
            return con;
        }

        @Override
        protected void onPostExecute(TcpConnection connection) {
            super.onPostExecute(connection);
                // The connection, which is null if connect threw, is stored before onTaskFinished
                // runs, so that sendPacket finds it.
                if(channel == 0) {
                    mCommandConnection = connection;
                }else {
                    mEventConnection = connection;
                }
                listener.onTaskFinished(SOCKET_CONNECTED,channel);

        }
    }
}

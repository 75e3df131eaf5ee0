/*
 * Declares callback contracts for the wireless camera code. The outer pair is how TcpClient's
 * background socket tasks report back to it. The nested interfaces carry camera scan and
 * connection events to their listeners.
 */
package com.pa.common_base.wireless;

import android.net.wifi.WifiConfiguration;

import com.pa.common_base.WirelessCameraInfo;
import com.pa.common_base.util.WirelessProfile;

import java.util.List;

public interface Listener {
    /**
     * A null packet means sending or reading failed.
     */
    void onResponseReceived(TcpPacket packet);

    void onTaskFinished(String id,int channel);

    public interface CameraScannerListener {
        int checkIsConnectedToCamera(String ssid, WirelessProfile profile);

        void invalidateCameraList(int count, List<WirelessCameraInfo> cameras);

        void onDirectCameraFound(WirelessCameraInfo camera);

        void onNFCCameraFound(WirelessCameraInfo camera);

        void requestIPAddressUpdate();

        void onNFCConnectingStart(String name);

        void saveWpaConfig(WifiConfiguration config);

        void onNikonConnected();
    }

    public interface QuickCameraScannerListener {
        void invalidateCameraList(List<WirelessCameraInfo> cameras);
        void onNikonConnected();
    }

    public interface CameraConnectedListener {
        void onCameraConnected(WirelessCameraInfo camera);

        void onPacketReadFailed();
    }
}

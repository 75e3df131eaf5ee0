/*
 * Finds cameras on the local network and connects to them from NFC tags. An NFC intent is parsed
 * into a WirelessProfile, and a reply message is written back to the tag. The phone then joins the
 * camera's Wi-Fi using the profile's credentials. Once the listener reports the connection, a
 * repeating SSDP search locates the camera. Searches run as chained AsyncTasks that re-queue
 * themselves while keepScanning is true, sharing cameraInfosCache across rounds, and a separate
 * chained task answers one HTTP request per run on port 49152 with a device-description XML.
 * Results flow back through the CameraScannerListener, and a device id kept in shared preferences
 * goes into the tag reply.
 */
package com.pa.common_base.wireless;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.pa.common_base.R;
import com.pa.common_base.SetupActivity;
import com.pa.common_base.WirelessCameraInfo;
import com.pa.common_base.parser.NdefMessageParser;
import com.pa.common_base.record.ParsedNdefRecord;
import com.pa.common_base.util.WirelessProfile;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.SocketFactory;

/**
 * Holds the scan, NFC and Wi-Fi state for one screen; several methods cast the context to
 * SetupActivity, so it must be that activity for the NFC calls.
 */
public class CameraScanner
{
    /**
     * Set by startNFCScanning; stays null until then, which is why disableNFC checks it.
     */
    NfcAdapter nfcAdapter;

    /**
     * Filled from the last NFC tag read; the tag reply, beginWifiConnect and encodeSsid all
     * dereference it, so they need a tag to have been parsed first.
     */
    WirelessProfile targetProfile;

    /**
     * Shared SSDP request head; each query appends its own ST line and the blank line that ends
     * the request.
     */
    String m_search = "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: 3\r\n";

    String searchQueryOld = m_search + "ST: urn:schemas-canon-com:service:MobileConnectedCameraService:1\n\r\n";

    String searchQueryNew = m_search + "ST: urn:schemas-canon-com:service:ICPO-SmartPhoneEOSSystemService:1\r\n\r\n";

    /**
     * Read by each scan's onPostExecute to decide whether to queue another round; found callbacks
     * clear it, and every begin method sets it back.
     */
    boolean keepScanning = true;
    Context context;
    Listener.CameraScannerListener listener;

    /**
     * Packed IPv4 address for the description server; 0 means unknown, and the server then skips
     * serving and only retries.
     */
    int ipAddress = 0;
    /**
     * Sent both in the tag's vendor record and in the X_VendorExtVer element of the description
     * XML, so both stay in step.
     */
    public static final String IML_VENDOR_EXT_VERSION = "1-1502.0.0.0";

    /**
     * Cameras seen in recent scans, keyed by location; entries carry a timesMissing counter that
     * ages them out.
     */
    ArrayList<WirelessCameraInfo> cameraInfosCache = new ArrayList<>();

    public CameraScanner(Context context, Listener.CameraScannerListener listener)
    {
        this.context = context;
        this.listener = listener;

        // Must run here so mInitiatorGUIDSegmented is set before makeImLinkWriteUri parses it.
        getUID();
    }

    public void startDescServer()
    {
        // Uses the thread pool rather than execute(), so this long-blocking accept does not hold
        // up the serial executor that the UPnP scans use.
        new MobileDeviceDescriptionServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ipAddress);
    }

    public void updateIPAddress(int address) {
        ipAddress = address;
    }

    public void beginUPnPScan() {
        // Reset first; otherwise a scan stopped earlier would end after one round, because
        // onPostExecute checks this flag.
        keepScanning = true;
        new UPnPScanner(context).execute();
    }

    public void beginUPnPScan(int type) {
        keepScanning = true;
        new UPnPScanner(context, type).execute();
    }

    /**
     * Only stops re-queuing; a round already running finishes and may still call the listener.
     */
    public void stopUPnPScanner() {
        keepScanning = false;
    }

    public void onNewIntent(Intent intent)
    {
        // Parse the intent
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            // Tags with NDEF content arrive with their messages already decoded by the platform in
            // this extra.
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null)
            {
                NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++)
                {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
                parseMessages(msgs, intent);
            }
            else
            {
                // Unknown tag type
                byte[] empty = new byte[0];
                // No NDEF data: a single TNF_UNKNOWN record is built instead, with the tag ID as
                // record id and a text dump of the tag as payload, so parseMessages gets one path
                // for both cases.
                byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                byte[] payload = dumpTagData(tag).getBytes();
                // TNF_UNKNOWN requires an empty type array, hence the zero-length type.
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, id, payload);
                NdefMessage msg = new NdefMessage(new NdefRecord[] {
                        record
                });
                parseMessages(new NdefMessage[]{msg}, intent);
            }

        }
    }

    /**
     * Returns the socket factory of the first Wi-Fi network the ConnectivityManager lists, or null
     * below API 21 or when none is found; callers here use it only to test whether Wi-Fi is up.
     */
    private SocketFactory getSocketFactory(@Nullable Context context) {
        // Find the socket factory of a Wi-Fi network
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if (sdkVersion >= 21) {
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks == null) return null;
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return network.getSocketFactory();
                }
            }
        }
        return null;
    }

    private void parseMessages(NdefMessage[] messages, Intent intent)
    {
        if (messages == null || messages.length == 0)
        {
            return;
        }

        // Loop through every element in the tag
        StringBuilder sb = new StringBuilder();
        // Only the first message is read; any further messages in the array are ignored.
        List<ParsedNdefRecord> records = NdefMessageParser.parse(messages[0]);
        final int size = records.size();
        for (int i = 0; i < size; i++)
        {
            sb.append(records.get(i).str());
            sb.append("\n");
        }
        // Each parsed record becomes one line, and the joined text is what WirelessProfile.New
        // parses into SSID, key and other fields.
        targetProfile = WirelessProfile.New(sb.toString());

        // Passes the intent on so the reply can be written to the same tag that was just read.
        connectFromTag(intent);
    }

    /*
    This method writes the response message to the tag and connects to the camera automatically
     */
    private void connectFromTag(Intent intent)
    {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Ndef.get returns null for a tag without NDEF support; the resulting exception on connect
        // is caught below, and the flow still goes on to the Wi-Fi step.
        Ndef ndef = Ndef.get(tag);
        try
        {
            //write to the tag
            //Create an Ndef message
            NdefMessage ndefMessage = makeNdefMessage();

            NdefMessageParser.parse(ndefMessage);
            //connect to the card
            ndef.connect();
            //write the message
            ndef.writeNdefMessage(ndefMessage);
        }
        catch (Exception e)
        {
            // A failed write is only logged; connecting still proceeds from the profile already
            // read.
            e.printStackTrace();
        }
        finally
        {
            //close Ndef
            try
            {
                if (ndef != null)
                {
                    ndef.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // The decision uses the profile read from the tag, not the write result.
        if (targetProfile.isNfcAvailable())
        {
            beginWifiConnect();
        }
        else
        {
            AlertDialog dialog = (new AlertDialog.Builder(context))
                    .setTitle("Error")
                    .setMessage("Please turn on your camera, or exit your settings menu to use NFC Quick Connect")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

            dialog.show();
        }
    }

    void beginWifiConnect()
    {
        // Both values come straight from the tag's profile; a null key would fail in
        // generateWpaConfig's length check.
        String SSID = targetProfile.getSsid();
        String passcode = targetProfile.getNetwork_key();

        // unless the product type is "dv", the key is repeated eight times
        if (!targetProfile.getPdt().equals("dv"))
        {
            // For example an 8-character key becomes 64 characters, which generateWpaConfig then
            // passes unquoted.
            StringBuilder nikonPassCode = new StringBuilder();
            for (int i = 0; i < 8; i++)
            {
                nikonPassCode.append(passcode);
            }
            passcode = nikonPassCode.toString();
        }

        // Tells the UI which camera is being joined before the configuration is handed over.
        listener.onNFCConnectingStart(targetProfile.getName());
        generateWpaConfig(SSID, passcode);
    }

    /**
     * Builds a WPA/WPA2 configuration for the camera network, hands it to the listener to save,
     * and starts polling for the connection at once on the calling thread.
     */
    public void generateWpaConfig(String SSID, String password)
    {
        WifiConfiguration wpaConfig = new WifiConfiguration();
        // Android expects a plain-text SSID wrapped in double quotes; the same quoted form is what
        // the poll compares against.
        wpaConfig.SSID = "\"" + SSID + "\"";
        attemptingToConnect = wpaConfig.SSID;
        // Keys under 64 characters are passphrases and must be quoted; a 64-character key is taken
        // as a raw hex PSK and left bare.
        wpaConfig.preSharedKey = password.length()<64 ? "\"" + password + "\"" :  password;
        // All common group and pairwise ciphers and both WPA and RSN are allowed so the phone can
        // join whichever the camera offers.
        wpaConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wpaConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wpaConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wpaConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wpaConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wpaConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wpaConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wpaConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        wpaConfig.status = WifiConfiguration.Status.ENABLED;
        // A high priority favours this network over saved ones when the system picks which to
        // join.
        wpaConfig.priority = 1000;


        // Saving and enabling the network is left to the listener; this class never calls
        // WifiManager directly for it.
        listener.saveWpaConfig(wpaConfig);

        lookForNetwork.run();
    }

    /**
     * Bound to the main looper, so the polling runnable and the server restart both run on the UI
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Quoted SSID of the network being joined, passed to the listener on each poll; empty means no
     * attempt.
     */
    String attemptingToConnect = "";

    // checks the connection every 800ms until the camera network is joined
    Runnable lookForNetwork = new Runnable()
    {

        @Override
        public void run()
        {
            int openId = 0;
            // The listener returns -1 while not yet on the camera network; any other value ends
            // the polling.
            openId = listener.checkIsConnectedToCamera(attemptingToConnect, targetProfile);

            if (openId == -1)
            {
                handler.postDelayed(this, 800);
            }
            else
            {
                // With no profile the search is a direct-camera search (type 2); after an NFC tag
                // it is an NFC search (type 1), which reports the first camera found.
                if (targetProfile == null)
                {
                    keepScanning = true;
                    new UPnPScanner(context, 2).execute();
                }
                else
                {
                    keepScanning = true;
                    new UPnPScanner(context, 1).execute();
                }
            }
        }


    };

    /**
     * Clears the SSID handed to the listener; it does not remove a pending poll, so polling
     * continues until the listener returns something other than -1.
     */
    public void cancelAttemptToConnect()
    {
        attemptingToConnect = "";
    }

    public void startNFCScanning()
    {
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // Without an adapter the screen is left through the activity's back handling, since this
        // flow cannot work.
        if (nfcAdapter == null)
        {
            // Stop here, we definitely need NFC
            Toast.makeText(context, "NFC not supported by your device", Toast.LENGTH_LONG).show();
            ((SetupActivity) context).onBackPressed();
            return;
        }
        if (!nfcAdapter.isEnabled())
        {
            // Forward user to enable NFC at system settings
            Toast.makeText(context, "Please enable NFC", Toast.LENGTH_SHORT).show();
            // NFC is off: the user is sent to wireless settings, and foreground dispatch is not
            // enabled in this call.
            Intent gotoSettings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            context.startActivity(gotoSettings);
        }
        else
        {
            // NFC is enabled
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0,
                    new Intent(context, SetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0);
            // Null filters and tech lists route every tag to this activity while it is in the
            // foreground; the tag then comes back through onNewIntent.
            nfcAdapter.enableForegroundDispatch((SetupActivity) context, pendingIntent, null, null);
        }
    }

    /**
     * Counterpart to enableForegroundDispatch; only acts if startNFCScanning got an adapter.
     */
    public void disableNFC()
    {
        if (nfcAdapter != null)
        {
            nfcAdapter.disableForegroundDispatch((SetupActivity) context);
        }
    }

    private NdefMessage makeImLinkWriteUri()
    {
        // fromString needs the dashed 36-character form, which is why the segmented copy is kept
        // alongside the dashless one.
        UUID initiatorGUID = UUID.fromString(mInitiatorGUIDSegmented);
        String mModel = android.os.Build.MODEL;
        return makeNdefMessageForResponseForIml(initiatorGUID, mModel);
    }

    private NdefMessage makeNdefMessage()
    {
        return makeImLinkWriteUri();
    }

    public String mInitiatorGUID;

    public String mInitiatorGUIDSegmented;

    /**
     * Builds the three-record message written back to the tag: a URI record with connection
     * parameters, a vendor record carrying IML_VENDOR_EXT_VERSION, and a record carrying the
     * phone's GUID and model name.
     */
    public NdefMessage makeNdefMessageForResponseForIml(UUID initiatorGuid, String modelName)
    {
        // The URI has no scheme, only "://" and a query string of key=value pairs.
        String uri = "";
        uri += "://";
        uri += "?" + "vsn" + "=1.1";
        uri += "&" + "pdt" + "=sd";

        // The aid parameter is added only when the profile's gen field is "1403".
        if ("1403".equals(targetProfile.getGen()))
        {
            uri += "&aid=a01-cw";
        }

        uri += "&" + "_id" + "=" + initiatorGuid;
        // The SSID is percent-encoded; the network key is appended as read, without encoding.
        uri += "&" + "_ssid" + "=" + encodeSsid();
        uri += "&" + "_nkey" + "=" + targetProfile.getNetwork_key();

        byte[] mimeBytes = NdefRecord.RTD_URI;
        byte[] idBytes = new byte[0];
        // A leading zero byte is the URI record's prefix code for "no abbreviation", so the rest
        // of the payload is the URI text as is.
        char prefix = '\0';

        byte[] payload = (prefix + uri).getBytes();
        NdefRecord mainRecord = new NdefRecord(
                NdefRecord.TNF_WELL_KNOWN, mimeBytes, idBytes, payload);


        byte[] fixedBuffer =
                {
                        0x01, 0x01, 0x02, 0x02,
                        0x01, 0x01, 0x03, 0x02,
                        0x21, (byte) 0xa7, 0x04, 0x01,
                        0x10,
                };
        // After the fixed bytes comes a type byte, a one-byte length and the version string bytes:
        // 13 + 1 + 1 + 12 = 27 bytes for the current 12-byte version.
        byte[] typeBuffer = new byte[] {0x05};
        // The length is written as a 4-byte big-endian int, and index 3 below is its lowest byte.
        byte[] lengthBuffer = ByteBuffer.allocate(4).putInt(IML_VENDOR_EXT_VERSION.getBytes().length).array();
        byte[] ext = IML_VENDOR_EXT_VERSION.getBytes();
        byte[] buffer = new byte[fixedBuffer.length + typeBuffer.length + 1 + ext.length];

        int pos = 0;
        System.arraycopy(fixedBuffer, 0, buffer, 0, fixedBuffer.length);
        pos += fixedBuffer.length;
        System.arraycopy(typeBuffer, 0, buffer, pos, typeBuffer.length);
        pos += typeBuffer.length;
        // Only the low byte is copied, so the field holds the length modulo 256.
        System.arraycopy(lengthBuffer, 3, buffer, pos, 1);
        pos += 1;
        System.arraycopy(ext, 0, buffer, pos, ext.length);

        mimeBytes = new String("canon.com:imink").getBytes();

        // External-type record with no id; its type string names the vendor domain and record
        // kind.
        NdefRecord imInkRecord = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, mimeBytes, new byte[0], buffer);

        // The GUID is stored big-endian, most significant half first, as 16 raw bytes.
        ByteBuffer b1 = ByteBuffer.allocate(16);
        b1.putLong(initiatorGuid.getMostSignificantBits());
        b1.putLong(initiatorGuid.getLeastSignificantBits());
        byte[] uuidBuffer = b1.array();
        // A type byte and a length of 16 precede the GUID bytes.
        byte[] uuidTypeBuffer = new byte[] {0x07, 0x10};

        byte[] modelBuffer = new byte[] {0x08};
        byte[] modelLengthBuffer;
        byte[] modelStringBuffer = modelName.getBytes();
        modelLengthBuffer = ByteBuffer.allocate(4).putInt(modelStringBuffer.length).array();
        // Layout: 2 header bytes, 16 GUID bytes, a type byte, a one-byte length, then the model
        // name; a 7-byte model name gives 27 bytes.
        byte[] buffer2 = new byte[uuidTypeBuffer.length + uuidBuffer.length + modelBuffer.length + 1 + modelStringBuffer.length];

        pos = 0;
        System.arraycopy(uuidTypeBuffer, 0, buffer2, pos, uuidTypeBuffer.length);
        pos += uuidTypeBuffer.length;
        System.arraycopy(uuidBuffer, 0, buffer2, pos, uuidBuffer.length);
        pos += uuidBuffer.length;

        System.arraycopy(modelBuffer, 0, buffer2, pos, modelBuffer.length);
        pos += modelBuffer.length;
        // Again only the low byte of the model length is kept.
        System.arraycopy(modelLengthBuffer, 3, buffer2, pos, 1);
        pos += 1;
        System.arraycopy(modelStringBuffer, 0, buffer2, pos,
                modelStringBuffer.length);

        mimeBytes = new String("canon.com:Ni").getBytes();
        NdefRecord imInkRecord2 = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, mimeBytes, new byte[0], buffer2);
        // Order matters to the reader of the tag: the URI record first, then the two vendor
        // records.
        return new NdefMessage(new NdefRecord[]
                {
                        mainRecord, imInkRecord, imInkRecord2
                });

    }

    /**
     * Serves the phone's UPnP description to one HTTP client per run on port 49152, then schedules
     * itself again, so it keeps answering requests one at a time.
     */
    class MobileDeviceDescriptionServer extends AsyncTask<Integer, Object, Object> {
        @Override
        protected Object doInBackground(Integer... integers) {
            // With no address known the task returns at once and onPostExecute simply retries
            // after 200 ms.
            if (integers[0] != 0) {
                // Converts the packed IPv4 int into dotted form for URLBase.
                String ipaddr = Formatter.formatIpAddress(integers[0]);
                // Keeps only the major version: a release of 13.0.1 gives "Android 13", and "14"
                // stays "Android 14".
                String OSVersion = "Android " + android.os.Build.VERSION.RELEASE.split("\\.")[0];
                String modelName = Build.MODEL;

                ServerSocket socket = null;
                Socket client = null;
                try {
                    socket = new ServerSocket(49152);
                    // Blocks this pool thread until a client connects; only one request is
                    // answered per run.
                    client = socket.accept();
                    OutputStream outputStream = client.getOutputStream();
                    outputStream.write(new String("HTTP/1.1 200 OK\r\n").getBytes("UTF-8"));
                    // Content-Length is the byte length of the same XML written as the body below;
                    // any request data is never read.
                    outputStream.write(("Content-Length: " + new MobileDeviceDescription(ipaddr, OSVersion, modelName).getString().getBytes().length + "\r\n").getBytes("UTF-8"));
                    outputStream.write(new String("Connection: close\r\n").getBytes("UTF-8"));
                    outputStream.write(new String("Content-Type: text/xml\r\n").getBytes("UTF-8"));
                    outputStream.write(new String("\r\n").getBytes("UTF-8"));
                    outputStream.write(new MobileDeviceDescription(ipaddr, OSVersion, modelName).getString().getBytes("UTF-8"));
                    // The response ends here; Connection: close tells the client not to reuse the
                    // socket.
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (client != null) {
                        try {
                            client.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // release the port so the next run can bind it again
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Rebinding is delayed 200 ms, and the listener is first asked to refresh ipAddress so
            // the next run advertises the current address.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.requestIPAddressUpdate();
                    // Reads the field when the runnable runs, so an address set by updateIPAddress
                    // in between is picked up.
                    new MobileDeviceDescriptionServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ipAddress);
                }
            }, 200);

        }

        /**
         * Builds the UPnP root-device XML once in the constructor, inserting the address, friendly
         * name and model between fixed parts.
         */
        class MobileDeviceDescription {
            private String partOne = "<?xml version=\"1.0\"?>\r\n" +
                    "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\r\n" +
                    "<specVersion>\r\n" +
                    "<major>1</major>\r\n" +
                    "<minor>0</minor>\r\n" +
                    "</specVersion>\r\n";

            private String partTwo = "<device>\r\n" +
                    "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\r\n";

            private String partThree = "<manufacturer>CANON INC.</manufacturer>\r\n" +
                    "<manufacturerURL>http://www.canon.com/</manufacturerURL>\r\n" +
                    "<modelDescription>Canon Mobile Simulator</modelDescription>\r\n";

            private String partFour = "<UDN>uuid:6D1E8B7A-E5F8-4C99-BBBC-CCF97489333E</UDN>\r\n" +
                    "<serviceList>\r\n" +
                    "<service>\r\n" +
                    "<serviceType>urn:schemas-canon-com:service:CameraConnectedMobileService:1</serviceType>\r\n" +
                    "<serviceId>urn:schemas-canon-com:serviceId:CameraConnectedMobile</serviceId>\r\n" +
                    "<SCPDURL>desc/CameraConnectedMobile.xml</SCPDURL>\r\n" +
                    "<controlURL>CameraConnectedMobile/</controlURL>\r\n" +
                    "<eventSubURL> </eventSubURL>\r\n" +
                    "<ns:X_SCPDURL xmlns:ns=\"urn:schemas-canon-com:schema-imink\">desc_iml/CameraConnectedMobile.xml</ns:X_SCPDURL>\r\n" +
                    "<ns:X_ExtActionVer xmlns:ns=\"urn:schemas-canon-com:schema-imink\">1.0</ns:X_ExtActionVer>\r\n" +
                    "<ns:X_VendorExtVer xmlns:ns=\"urn:schemas-canon-com:schema-imink\">" + IML_VENDOR_EXT_VERSION + "</ns:X_VendorExtVer>\r\n" +
                    "</service>\r\n" +
                    "</serviceList>\r\n" +
                    "<presentationURL>/</presentationURL>\r\n" +
                    "</device>\r\n" +
                    "</root>\r\n";

            private String all;


            MobileDeviceDescription(String ipaddr, String OSVersion, String modelName) {
                // URLBase points clients back at this server's own port.
                String urlBase = "<URLBase>" + "http://" + ipaddr + ":" + "49152" + "/</URLBase>\r\n";
                // modelName pairs OS and device, for example "Android 13/" followed by
                // Build.MODEL.
                String modelDescription = "<modelName>" + OSVersion + "/" + modelName + "</modelName>\r\n";
                String friendlyName = "<friendlyName>" + modelName + "</friendlyName>\r\n";
                // Part order follows the XML element order: spec version, URLBase, device type,
                // friendly name, manufacturer fields, model name, then services.
                all = partOne + urlBase + partTwo + friendlyName + partThree + modelDescription + partFour;
            }


            public String getString() {
                return all;
            }

        }
    }

    /**
     * One SSDP search round; its type picks what is reported, and onPostExecute queues the next
     * round while keepScanning holds.
     */
    class UPnPScanner extends AsyncTask<Object, Object, Object>
    {
        Context ctx;
        /**
         * Defaults to 0, the plain LAN search that refreshes the list.
         */
        int type = 0;

        UPnPScanner(Context context)
        {
            super();
            this.ctx = context;
        }

        UPnPScanner(Context context, int type)
        {
            super();
            this.ctx = context;
            this.type = type;
        }

        //type 0 = normal search
        //type 1 = NFC search
        //type 2 = Camera Direct Search
        //type 3 = Nikon connection check


        @Override
        protected Object doInBackground(Object... objects)
        {
            //start the scans
            Context context = this.ctx;
            this.ctx.getApplicationContext();
            // If there is no Wi-Fi service the round only sleeps, so re-queuing does not spin.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null)
            {
                // Wi-Fi drops multicast packets by default; the lock lets SSDP replies through
                // until released at the end of the round.
                WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("The Lock");
                multicastLock.acquire();

                //the cache keeps devices between scans, so a camera that misses a few responses
                //is not dropped right away

                ArrayList<WirelessCameraInfo> tempWirelessCameraInfos = new ArrayList<>();

                // Type 3 does no SSDP: it checks for a Wi-Fi network, then pings one address with
                // a 3-second limit.
                if (type == 3)
                {
                    SocketFactory socketFactory = getSocketFactory(CameraScanner.this.context);
                    // A null factory means no Wi-Fi network was found, so no probe is made and the
                    // round ends with scanning still on.
                    if ( socketFactory != null)
                    {
                        try
                        {
                            // A Wi-Fi network is present; probe 192.168.1.1, and look again while it does not answer
                            if (InetAddress.getByName(System.getProperty("camera.address", "192.168.1.1")).isReachable(3000))
                            {
                                // keepScanning is cleared so onPostExecute stops the repeat once
                                // the address answers.
                                listener.onNikonConnected();
                                keepScanning = false;
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {


                    InetAddress inetAddress;
                    DatagramSocket socket = null;
                    try
                    {
                        // The target address can be overridden through a system property;
                        // otherwise it is the standard SSDP multicast group.
                        inetAddress = InetAddress.getByName(System.getProperty("camera.ssdp.address", "239.255.255.250"));
                        socket = new DatagramSocket(null);
                        // Reuse must be set before bind, since port 1900 may already be held by
                        // another SSDP user.
                        socket.setReuseAddress(true);
                        socket.bind(new InetSocketAddress(1900));

                        // Two queries are sent, one for each service type, so cameras of either
                        // kind reply.
                        DatagramPacket searchQuery_old = new DatagramPacket(searchQueryOld.getBytes(), searchQueryOld.length(), inetAddress, 1900);

                        DatagramPacket searchQuery_new = new DatagramPacket(searchQueryNew.getBytes(), searchQueryNew.length(), inetAddress, 1900);

                        // the new service query is sent after the old one
                        socket.send(searchQuery_old);
                        socket.send(searchQuery_new);

                        // Replies are collected for about one second; the 2-second receive timeout
                        // also ends the loop when nothing arrives.
                        long startScan = System.currentTimeMillis();
                        long currentScan = System.currentTimeMillis();

                        while (currentScan - startScan < 1000)
                        {
                            // A fresh zeroed 400-byte buffer per reply; longer replies are cut to
                            // 400 bytes.
                            DatagramPacket datagramPacket = new DatagramPacket(new byte[400], 400);
                            socket.setSoTimeout(2000);
                            try
                            {
                                socket.receive(datagramPacket);
                            }
                            catch (SocketTimeoutException f)
                            {
                                break;
                            }
                            // This form uses only the received length and is used to test the
                            // status line.
                            String response = new String(datagramPacket.getData(), 0, datagramPacket.getLength());

                            // This form decodes the whole buffer and strips the zero padding left
                            // after the reply, giving the text the camera info is parsed from.
                            String responseAsUtf8 = new String(datagramPacket.getData(), "UTF-8").replace("\0", "");

                            // Only successful SSDP responses are kept; anything else on the port
                            // is skipped.
                            if (response.toUpperCase().startsWith("HTTP/1.1 200"))
                            {
                                WirelessCameraInfo cameraInfo = new WirelessCameraInfo(responseAsUtf8);

                                tempWirelessCameraInfos.add(cameraInfo);

                                // Matched by location URL; a camera seen again has its miss count
                                // reset to 0 instead of being added twice.
                                if (!containsByLocation(cameraInfosCache, cameraInfo))
                                {
                                    cameraInfosCache.add(cameraInfo);
                                }
                                else
                                {
                                    //update the times missing so the camera doesn't disappear right away
                                    cameraInfosCache.get(getByLocation(cameraInfosCache, cameraInfo)).timesMissing = 0;
                                }
                            }
                            currentScan = System.currentTimeMillis();
                        }

                        // Iterates over a clone because entries are removed from and re-added to
                        // the real list inside the loop.
                        ArrayList<WirelessCameraInfo> copy = (ArrayList<WirelessCameraInfo>) cameraInfosCache.clone();

                        for (WirelessCameraInfo cameraInfo : copy)
                        {
                            // Each entry is taken out and re-added at the end if kept, so the
                            // order changes but the survivors stay.
                            cameraInfosCache.remove(cameraInfo);
                            cameraInfo.timesMissing++;

                            // The description file is fetched once; if it still cannot be parsed,
                            // the entry is left out of the cache for this round and may come back
                            // next scan.
                            if (!cameraInfo.parsed)
                            {
                                cameraInfo.downloadInfoFile();
                                if (!cameraInfo.parsed)
                                {
                                    continue;
                                }
                            }

                            // The counter goes up once per round, and a reply resets it to 0
                            // first; an entry seen once and then missing for two rounds reaches 3
                            // and is dropped.
                            if (cameraInfo.timesMissing != 3)
                            {
                                cameraInfosCache.add(cameraInfo);
                            }

                        }

                        // Different locations can belong to one device, so a second pass keeps
                        // only the first entry per UDN.
                        cameraInfosCache = removeDuplicatesByUDN(cameraInfosCache);


                        // For NFC and direct searches the first cached camera is taken as the
                        // target and scanning stops.
                        if (type == 1 && cameraInfosCache.size() > 0)
                        {
                            listener.onNFCCameraFound(cameraInfosCache.get(0));
                            keepScanning = false;
                        }
                        else if (type == 0)
                        {
                            // Plain scans hand the whole list over each round and keep scanning.
                            listener.invalidateCameraList(R.id.lan_scan_list, cameraInfosCache);
                        }
                        else if (type == 2 && cameraInfosCache.size() > 0)
                        {
                            listener.onDirectCameraFound(cameraInfosCache.get(0));
                            keepScanning = false;
                        }


                    }
                    catch (UnknownHostException e1)
                    {
                        e1.printStackTrace();
                    }
                    catch (IOException e2)
                    {
                        e2.printStackTrace();
                    }

                    // Closed outside the try so the port is freed even after a send or receive
                    // error.
                    if (socket != null)
                    {
                        socket.close();
                    }
                }

                multicastLock.release();
            }
            else
            {
                try
                {
                    // Pause before the next round when Wi-Fi is unavailable.
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            super.onPostExecute(o);
            // Runs on the main thread; chained rounds use execute(), which runs them one after
            // another on the serial executor.
            if (keepScanning)
            {
                new UPnPScanner(ctx, type).execute();
            }
        }
    }

    /**
     * Keeps the first item for each UDN in list order; for example entries with UDNs A, B, A give
     * A, B.
     */
    private ArrayList removeDuplicatesByUDN(ArrayList<WirelessCameraInfo> l)
    {
        ArrayList<WirelessCameraInfo> returnList = new ArrayList<>();
        ArrayList<String> udnList = new ArrayList<>();
        for (int i = 0; i < l.size(); i++)
        {
            if (!udnList.contains(l.get(i).UDN))
            {
                udnList.add(l.get(i).UDN);
                returnList.add(l.get(i));
            }
        }
        return returnList;
    }

    /**
     * Compares location strings with equals, so two entries with the same URL match even if they
     * are different objects.
     */
    private boolean containsByLocation(ArrayList<WirelessCameraInfo> list, WirelessCameraInfo camera)
    {
        ArrayList<String> locationList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
        {
            locationList.add(list.get(i).location);
        }

        if (locationList.contains(camera.location))
        {
            return true;
        }

        return false;
    }

    private int getByLocation(ArrayList<WirelessCameraInfo> list, WirelessCameraInfo camera)
    {
        ArrayList<String> locationList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
        {
            locationList.add(list.get(i).location);
        }

        // Returns -1 when absent; it is only called after containsByLocation has returned true.
        return locationList.indexOf(camera.location);
    }

    /**
     * Loads the phone's id from WIFI_PREFS, creating and storing a random UUID on first use, and
     * keeps both a dashless copy and the dashed form.
     */
    public void getUID()
    {
        SharedPreferences preferences = context.getSharedPreferences("WIFI_PREFS", context.MODE_PRIVATE);
        String temp;
        if (preferences.contains("dev_id"))
        {
            temp = preferences.getString("dev_id", "error");
        }
        else
        {
            String mUniqueId = UUID.randomUUID().toString();
            // apply() writes in the background; the value is used from memory right away.
            preferences.edit().putString("dev_id", mUniqueId).apply();
            temp = mUniqueId;
        }
        // A 36-character UUID becomes 32 hex characters once the four dashes are dropped.
        mInitiatorGUID = temp.replace("-","");
        mInitiatorGUIDSegmented = temp;
    }

    /**
     * Same stored id as getUID, so both return the same dashless value for a given install.
     */
    public static String getUIDStatic(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("WIFI_PREFS", context.MODE_PRIVATE);
        String temp;
        if (preferences.contains("dev_id"))
        {
            temp = preferences.getString("dev_id", "error");
        }
        else
        {
            String mUniqueId = UUID.randomUUID().toString();
            preferences.edit().putString("dev_id", mUniqueId).apply();
            temp = mUniqueId;
        }

        return temp.replace("-","");
    }

    /**
     * Returns the profile SSID percent-encoded for the tag URI, or an empty string when it is null
     * or empty.
     */
    public String encodeSsid()
    {
        if (targetProfile.getSsid() == null)
        {
            return "";
        }
        else if (targetProfile.getSsid().equals(""))
        {
            return "";
        }
        else
        {
            String encoded_ssid = URLEncoder.encode(targetProfile.getSsid());

            if (encoded_ssid == null)
            {
                return encoded_ssid;
            }
            else
            {
                // URLEncoder form-encodes spaces as "+", so "My Cam" becomes "My+Cam" and then
                // "My%20Cam"; a literal "+" was already turned into %2B, so this replace does not
                // touch it.
                return encoded_ssid.replace("+", "%20");
            }
        }
    }

    /**
     * Builds a text description of a non-NDEF tag: its ID in four byte orders and number forms,
     * then its technology names.
     */
    private String dumpTagData(Tag tag) {
        StringBuilder sb = new StringBuilder();
        byte[] id = tag.getId();
        sb.append("ID (hex): ").append(toHex(id)).append('\n');
        sb.append("ID (reversed hex): ").append(toReversedHex(id)).append('\n');
        sb.append("ID (dec): ").append(toDec(id)).append('\n');
        sb.append("ID (reversed dec): ").append(toReversedDec(id)).append('\n');

        // Every tech name starts with this package prefix, so "android.nfc.tech.NfcA" is shown as
        // "NfcA".
        String prefix = "android.nfc.tech.";
        sb.append("Technologies: ");
        for (String tech : tag.getTechList()) {
            sb.append(tech.substring(prefix.length()));
            sb.append(", ");
        }

        // Removes the trailing ", " left after the last technology.
        sb.delete(sb.length() - 2, sb.length());

        return sb.toString();
    }

    /**
     * Prints bytes from the last to the first, space-separated and zero-padded: {0x04, 0xA1} gives
     * "a1 04".
     */
    private String toHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; --i)
        {
            int b = bytes[i] & 0xff;
            if (b < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(b));
            if (i > 0)
            {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Prints bytes in array order: {0x04, 0xA1} gives "04 a1".
     */
    private String toReversedHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; ++i) {
            if (i > 0) {
                sb.append(" ");
            }
            int b = bytes[i] & 0xff;
            if (b < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(b));
        }
        return sb.toString();
    }

    /**
     * Treats byte 0 as least significant: {0x04, 0xA1} gives 4 + 161 * 256 = 41220; IDs longer
     * than 8 bytes overflow the long.
     */
    private long toDec(byte[] bytes) {
        long result = 0;
        long factor = 1;
        for (int i = 0; i < bytes.length; ++i) {
            long value = bytes[i] & 0xffl;
            result += value * factor;
            factor *= 256l;
        }
        return result;
    }

    /**
     * Treats the last byte as least significant: {0x04, 0xA1} gives 4 * 256 + 161 = 1185.
     */
    private long toReversedDec(byte[] bytes) {
        long result = 0;
        long factor = 1;
        for (int i = bytes.length - 1; i >= 0; --i) {
            long value = bytes[i] & 0xffl;
            result += value * factor;
            factor *= 256l;
        }
        return result;
    }

}

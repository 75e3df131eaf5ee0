/*
 * Builds a camera record from an SSDP reply. The constructor extracts the description URL, host
 * and port. downloadInfoFile then fetches that URL and passes the text to parseXml, which fills
 * the descriptive fields and sets parsed. readStream caps how much of the reply is read. All of
 * this shares public fields, so the constructor must have set location before downloadInfoFile can
 * work.
 */
package com.pa.common_base;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// Contains information about an IOT Wireless Camera
public class WirelessCameraInfo {
    /**
     * Set true only when parseXml reaches the end of the document without an exception.
     */
    public boolean parsed = false;
    public int timesMissing = 0;
    // Returned SSDP information, that contains what is passed below.
    public String SSDP_String;

    public String location;     // URL of the CameraDevDesc.xml description
    public String friendlyName;
    public String modelName;
    public String specMajor;
    public String specMinor;
    public String manufacturer;
    public String serialNumber;
    public String UDN;
    public String controlURL;
    public String targetId;
    public String deviceUsbId;

    public int type;
    public String ip_address;
    /**
     * Stays 0 when the constructor returns early or the port text is not an integer.
     */
    public int portNumber;

    public WirelessCameraInfo(String SSDP_String) {
        this.SSDP_String = SSDP_String;

        // Parse through the information to get the full location
        Log.d("PICKLES", SSDP_String.indexOf("Location: ") + "");
        Log.d("PICKLES", "Location: ".length() + "");
        Log.d("PICKLES", SSDP_String.indexOf("CameraDevDesc.xml") + "");
        Log.d("PICKLES", "CameraDevDesc.xml".length() + "");
        Log.d("PICKLES", SSDP_String + "");
        int locationStart = SSDP_String.indexOf("Location: ");
        int descIndex = SSDP_String.indexOf("CameraDevDesc.xml");
        // Returns early when there is no "Location: " header or the description name does not come
        // after it. location, ip_address and portNumber then stay unset.
        if (locationStart < 0 || descIndex < locationStart + "Location: ".length()) {
            return;
        }
        // Keeps everything from just after "Location: " up to and including "CameraDevDesc.xml",
        // so the URL ends with the file name.
        this.location =
                SSDP_String.substring(locationStart + "Location: ".length(),
                                      descIndex + "CameraDevDesc.xml".length());

        // Extract the ip address and the port number
        int hostStart = location.indexOf("/") + 1 + 1;
        int portSeparator = location.indexOf(":", 7);
        // With no port colon after the host, indexOf gives -1 or an earlier index, and the address
        // and port stay unset.
        if (portSeparator < hostStart) {
            return;
        }
        this.ip_address = location.substring(hostStart, portSeparator);
        int portStart = portSeparator + 1;
        int portEnd = location.indexOf("/", portStart);
        // When no path follows the port, the port runs to the end of the string.
        if (portEnd < 0) {
            portEnd = location.length();
        }
        try {
            this.portNumber = Integer.parseInt(location.substring(portStart, portEnd));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the description at location with 3-second connect and read timeouts and parses its
     * first 2048 characters. Any failure is only printed and leaves the fields as they were; this
     * includes a null or malformed location and a non-200 status. The finally block closes the
     * stream and disconnects either way.
     */
    public void downloadInfoFile() {
        HttpURLConnection inputConnect = null;
        InputStream xmlInputStream = null;
        try {
            // Connect to where the xml file that contains device information is
            URL deviceURL = new URL(location);
            inputConnect = (HttpURLConnection) deviceURL.openConnection();
            inputConnect.setReadTimeout(3000);
            inputConnect.setConnectTimeout(3000);
            inputConnect.setRequestMethod("GET");
            inputConnect.setDoInput(true);
            inputConnect.connect();
            int response = inputConnect.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + response);
            }
            // Retrieve the response
            xmlInputStream = inputConnect.getInputStream();
            if (xmlInputStream != null) {
                // Turn the file into a string and then parse it
                String contentVals = readStream(xmlInputStream, 2048);
                parseXml(contentVals);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (xmlInputStream != null) {
                try {
                    xmlInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputConnect != null) {
                inputConnect.disconnect();
            }
        }
    }

    // Parse the xml file stored in a String, and store it
    public void parseXml(String xmlFile) {
        // Walks the pull-parser events, keeping the latest start-tag name in field and storing
        // text under it when that name is a known element. Namespace awareness makes getName
        // return local names such as "UDN".
        XmlPullParserFactory parserFactory;
        try {
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(xmlFile));
            // Cursor for parsing, keep track of what field
            String field = "";
            int eventType = parser.getEventType();
            // Parse through the file until the end of the document is reached
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    field = parser.getName();
                }
                else if (eventType == XmlPullParser.TEXT) {
                    // Assign data to the proper variables depending on the field
                    if (parser.getText().getBytes()[0] != 0x0A) {
                        // Tag names not listed are ignored. When a tag repeats, the last text
                        // wins.
                        switch (field) {
                            case "manufacturer":
                                this.manufacturer = parser.getText();
                                break;
                            case "friendlyName":
                                this.friendlyName = parser.getText();
                                break;
                            case "modelName":
                                this.modelName = parser.getText();
                                break;
                            case "serialNumber":
                                this.serialNumber = parser.getText();
                                break;
                            case "UDN":
                                this.UDN = parser.getText();
                                break;
                            case "major":
                                this.specMajor = parser.getText();
                                break;
                            case "minor":
                                this.specMinor = parser.getText();
                                break;
                            case "controlURL":
                                this.controlURL = parser.getText();
                                break;
                            case "X_targetId":
                                this.targetId = parser.getText();
                                break;
                            case "X_deviceUsbId":
                                this.deviceUsbId = parser.getText();
                                break;
                        }
                    }
                }
                // Next event.
                eventType = parser.next();
            }
            // Reached only at END_DOCUMENT. An exception leaves parsed false but keeps any fields
            // already assigned.
            parsed = true;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String toString(){
        // Fields that were never filled appear as "null" in the joined text.
        return location + ", " + friendlyName + ", " + modelName + ", " + specMajor + ", "
                + specMinor + ", " + manufacturer + ", " + serialNumber + ", " + UDN + ", "
                + controlURL + ", " + targetId + ", " + deviceUsbId;
    }

    // Reads at most maxLength characters of UTF-8 text from the stream.
    public String readStream(InputStream stream, int maxLength) throws IOException, UnsupportedEncodingException {
        // maxLength is a budget that shrinks by each chunk, and a chunk larger than the remaining
        // budget is cut to fit. With 2048 and two reads of 1500, it keeps 1500 and then 548, and
        // the loop ends once the budget is 0. The caller closes the stream.
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        int numRead = 0;
        char[] rawBuffer = new char[maxLength];
        StringBuffer buffer = new StringBuffer();
        while ((numRead = reader.read(rawBuffer)) != -1 && maxLength > 0) {
            if (numRead > maxLength) {
                numRead = maxLength;
            }
            buffer.append(rawBuffer, 0, numRead);
            maxLength -= numRead;
        }
        return buffer.toString();
    }
}

package com.pa.common_base.util;

import android.net.Uri;

/**
 * The wireless settings that a camera's NFC tag carries, read from the text of its records:
 * "key=value" pairs joined by '?', '&' or line breaks, as in the URI that the app writes back
 * ("://?vsn=1.1&pdt=sd&_id=...&_ssid=...&_nkey=...").
 */
public class WirelessProfile {

    private String ssid = "";
    private String network_key = "";
    private String pdt = "";
    private String name = "";
    private String gen = "";

    /**
     * Splits on '?', '&' or '\n' and skips pieces without '='. Unknown keys are ignored, and a
     * repeated key keeps its last value. Fields not present stay "", so getters never return null.
     * A null text throws NullPointerException.
     */
    public static WirelessProfile New(String text) {
        WirelessProfile profile = new WirelessProfile();
        for (String pair : text.split("[?&\n]")) {
            // Only the first '=' separates, so "_nkey=a=b" gives the value "a=b".
            int separator = pair.indexOf('=');
            if (separator < 0) {
                continue;
            }
            // Values are percent-decoded, e.g. "my%20cam" becomes "my cam".
            String value = Uri.decode(pair.substring(separator + 1));
            switch (pair.substring(0, separator)) {
                case "_ssid":
                    profile.ssid = value;
                    break;
                case "_nkey":
                    profile.network_key = value;
                    break;
                case "pdt":
                    profile.pdt = value;
                    break;
                case "_name":
                    profile.name = value;
                    break;
                case "gen":
                    profile.gen = value;
                    break;
            }
        }
        return profile;
    }

    public String getSsid() {
        return ssid;
    }

    public String getNetwork_key() {
        return network_key;
    }

    public String getPdt() {
        return pdt;
    }

    public String getName() {
        return name;
    }

    public String getGen() {
        return gen;
    }

    // A camera that is off or in its menus writes its tag without a network to join
    public boolean isNfcAvailable() {
        // Both the SSID and the key must be non-empty.
        return !ssid.isEmpty() && !network_key.isEmpty();
    }
}

package com.pa.common_base.record;

import android.net.Uri;
import android.nfc.NdefRecord;

/**
 * A URI record: the camera's tag carries its wireless settings as the query of one.
 */
public class UriRecord implements ParsedNdefRecord {

    private final Uri uri;

    public UriRecord(Uri uri) {
        this.uri = uri;
    }

    public static UriRecord parse(NdefRecord record) {
        // NdefRecord.toUri gives null for a record that holds no URI, and parse passes that null
        // on.
        Uri uri = record.toUri();
        return uri == null ? null : new UriRecord(uri);
    }

    @Override
    public String str() {
        return uri.toString();
    }
}

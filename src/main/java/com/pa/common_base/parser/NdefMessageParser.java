package com.pa.common_base.parser;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.pa.common_base.record.ParsedNdefRecord;
import com.pa.common_base.record.UriRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the records of an NDEF message into ParsedNdefRecords; records of other types are skipped.
 */
public class NdefMessageParser {

    public static List<ParsedNdefRecord> parse(NdefMessage message) {
        List<ParsedNdefRecord> records = new ArrayList<>();
        // Records whose toUri gives null are skipped, so a message with no URI records yields an
        // empty list.
        for (NdefRecord record : message.getRecords()) {
            UriRecord uriRecord = UriRecord.parse(record);
            if (uriRecord != null) {
                records.add(uriRecord);
            }
        }
        return records;
    }
}

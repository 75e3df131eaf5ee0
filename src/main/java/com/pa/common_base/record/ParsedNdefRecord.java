package com.pa.common_base.record;

/**
 * Interface for all parsed NDEF records.
 */
public interface ParsedNdefRecord {

    /**
     * Returns a string form of the parsed record.
     */
    String str();

}

/*
 * Parses a camera device-property description from a ByteBuffer into the property's current value
 * and the list of values it may take. decode reads the data-type code and uses it to pick the
 * width and signedness of the default, current and form values. An enumeration form is read
 * through PacketUtil, while a range form is expanded here into every value from min in step
 * increments up to max. If description was null before decoding, it always ends as an array, empty
 * when nothing could be read.
 */
package com.pa.common_base.cameraPTPcontrols.model;

import com.pa.common_base.cameraPTPcontrols.PacketUtil;

import java.nio.ByteBuffer;

public class DevicePropDesc {

    /**
     * Allowed values of the property: in wire order for an enumeration, or min, min+step, and so
     * on for a range.
     */
    public int[] description;
    public int currentValue;
    public int datatype;

    /**
     * Builds a descriptor from values that are already known; currentValue stays 0 because nothing
     * is decoded.
     */
    public DevicePropDesc(int[] description, int dataTypeCode) {
        this.description = description;
        this.datatype = dataTypeCode;
    }

    /**
     * Reads the descriptor at the buffer's current position and leaves the position just past the
     * parsed bytes.
     */
    public DevicePropDesc(ByteBuffer buffer, int vendorExtensionID) {
        decode(buffer, vendorExtensionID);
    }

    /**
     * @param buffer
     */
    public void decode(ByteBuffer buffer, int vendorExtensionID) {
        buffer.getShort(); // Device property code
        // Masked so that the 16-bit code reads as unsigned.
        datatype = buffer.getShort() & 0xFFFF;
        // One byte between the data type and the default value is skipped without being read.
        buffer.get();
        // Codes 1 and 2 carry one-byte values, and the current value is read unsigned for both.
        if (datatype == 1 || datatype == 2) {
            buffer.get(); // Factory Default Value
            this.currentValue = buffer.get() & 0xFF;

            //	Get value form
            byte form_flag = buffer.get();
            if (form_flag == 2) {
                this.description = PacketUtil.readU8Enumeration(buffer);
            } else if (form_flag == 1) {//Range Form
                // For code 1 the mask -1 keeps the sign, so byte 0xF0 gives -16, while code 2
                // gives 240.
                int mask = datatype == 2 ? 0xFF : -1; // UINT8 values go up to 255
                int min = buffer.get() & mask;
                int max = buffer.get() & mask;
                int step = buffer.get() & mask;

                // Integer division drops a partial last step: min 0, max 9, step 2 gives steps 4
                // and values 0,2,4,6,8. A zero step, or a max below min with a positive step,
                // leaves description unset here.
                int steps = step == 0 ? -1 : (max - min) / step;
                if (steps >= 0) {
                    this.description = new int[steps + 1];
                    for (int i = 0; i < this.description.length; i++) {
                        this.description[i] = min + i * step;
                    }
                }
            }
        } else if (datatype == 4) {
            buffer.getShort(); // Factory Default Value
            currentValue = buffer.getShort() & 0xFFFF;
            byte formFlag = buffer.get();
            if (formFlag == 2) {
                this.description = PacketUtil.readU16Enumeration(buffer);
            } else if (formFlag == 1) {//Range Form
                int min = buffer.getShort() & 0xFFFF;
                int max = buffer.getShort() & 0xFFFF;
                int step = buffer.getShort() & 0xFFFF;

                int steps = step == 0 ? -1 : (max - min) / step;
                if (steps >= 0) {
                    this.description = new int[steps + 1];
                    for (int i = 0; i < this.description.length; i++) {
                        this.description[i] = min + i * step;
                    }
                }
            }
        } else if (datatype == 3) {
            buffer.getShort(); // Factory Default Value
            currentValue = buffer.getShort();
            byte formFlag = buffer.get();
            if (formFlag == 2) {
                this.description = PacketUtil.readS16Enumeration(buffer);
            } else if (formFlag == 1) {//Range Form
                // Signed 16-bit range: min -3, max 3, step 1 gives steps 6, so there are 7 values
                // from -3 to 3.
                short min = buffer.getShort();
                short max = buffer.getShort();
                short step = buffer.getShort();

                int steps = step == 0 ? -1 : (max - min) / step;
                if (steps >= 0) {
                    this.description = new int[steps + 1];
                    for (int i = 0; i < this.description.length; i++) {
                        this.description[i] = min + i * step;
                    }
                }
            }
        } else if (datatype == 5 || datatype == 6) {
            buffer.getInt(); // Factory Default Value
            currentValue = buffer.getInt();
            byte formFlag = buffer.get();
            if (formFlag == 2) {
                // get value
                description = PacketUtil.readU32Enumeration(buffer);
            }
        }

        // Unknown data types, forms other than 1 or 2, and empty ranges all end here with an empty
        // array.
        if (description == null) {
            description = new int[0];
        }
    }
}

/*
 * Encodes and decodes a contiguous range of channel definitions for a GATT characteristic. The
 * wire format is a start index byte, an inclusive end index byte, then one byte per channel in the
 * range. In each channel byte, bits 7-6 select a value type and bits 4-0 select a channel type.
 * Two static SparseArrays map codes to enum constants. parse looks the codes up by key, while
 * setData searches the maps by value to turn constants back into codes. setQueryData writes only
 * the two index bytes.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import android.util.SparseArray;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.UUID;

/**
 * Channel definition characteristic
 */
public class ChannelDefinitionCharacteristic extends AbstractCharacteristic {
    private static final String TAG = "ChannelDefinitionCharacteristic";

    public static final UUID sUuid = UUID.fromString("00008e03-a37d-e411-bedb-50ed7800a5a5");

    /**
     * The value-type codes occupy bits 7-6, so every result of masking with 0xC0 (0x00, 0x40, 0x80
     * or 0xC0) has an entry.
     */
    private static final int VALUE_TYPE_BIT = 0x00;
    private static final int VALUE_TYPE_OTHER = 0x40;
    private static final int VALUE_TYPE_MAX_100 = 0x80;
    private static final int VALUE_TYPE_MAX_255 = 0xC0;

    /**
     * The channel-type codes occupy bits 4-0, and only the codes listed here are mapped. Bit 5 is
     * read by neither mask.
     */
    private static final int CHANNEL_TYPE_GENERAL = 0x00;
    private static final int CHANNEL_TYPE_SWITCH = 0x01;
    private static final int CHANNEL_TYPE_HEATER = 0x02;
    private static final int CHANNEL_TYPE_FAN = 0x03;
    private static final int CHANNEL_TYPE_MOTOR = 0x04;
    private static final int CHANNEL_TYPE_WHITE_LED = 0x10;
    private static final int CHANNEL_TYPE_COLD_LIGHT_WHITE_LED = 0x11;
    private static final int CHANNEL_TYPE_WARM_LIGHT_WHITE_LED = 0x12;
    private static final int CHANNEL_TYPE_RED_LED = 0x13;
    private static final int CHANNEL_TYPE_GREEN_LED = 0x14;
    private static final int CHANNEL_TYPE_BLUE_LED = 0x15;
    private static final int CHANNEL_TYPE_YELLOW_LED = 0x16;
    private static final int CHANNEL_TYPE_PURPLE_LED = 0x17;
    private static final int CHANNEL_TYPE_LIGHT_GREEN_LED = 0x18;
    private static final int CHANNEL_TYPE_ORANGE_LED = 0x19;
    private static final int CHANNEL_TYPE_RESERVE = 0x1F;


    /**
     * This map is shared by all instances. It is filled once during class initialisation and only
     * read after that.
     */
    private static SparseArray<ChannelDefinition.ValueType> sValueTypeMap = new SparseArray<>();

    static {
        sValueTypeMap.put(VALUE_TYPE_BIT, ChannelDefinition.ValueType.BIT);
        sValueTypeMap.put(VALUE_TYPE_OTHER, ChannelDefinition.ValueType.OTHER);
        sValueTypeMap.put(VALUE_TYPE_MAX_100, ChannelDefinition.ValueType.MAX_100);
        sValueTypeMap.put(VALUE_TYPE_MAX_255, ChannelDefinition.ValueType.MAX_255);
    }

    private static SparseArray<ChannelDefinition.ChannelType> sChannelTypeMap = new SparseArray<>();

    static {
        sChannelTypeMap.put(CHANNEL_TYPE_GENERAL, ChannelDefinition.ChannelType.GENERAL);
        sChannelTypeMap.put(CHANNEL_TYPE_SWITCH, ChannelDefinition.ChannelType.SWITCH);
        sChannelTypeMap.put(CHANNEL_TYPE_HEATER, ChannelDefinition.ChannelType.HEATER);
        sChannelTypeMap.put(CHANNEL_TYPE_FAN, ChannelDefinition.ChannelType.FAN);
        sChannelTypeMap.put(CHANNEL_TYPE_MOTOR, ChannelDefinition.ChannelType.MOTOR);
        sChannelTypeMap.put(CHANNEL_TYPE_WHITE_LED, ChannelDefinition.ChannelType.WHITE_LED);
        sChannelTypeMap.put(CHANNEL_TYPE_COLD_LIGHT_WHITE_LED, ChannelDefinition.ChannelType.COLD_LIGHT_WHITE_LED);
        sChannelTypeMap.put(CHANNEL_TYPE_WARM_LIGHT_WHITE_LED, ChannelDefinition.ChannelType.WARM_LIGHT_WHITE_LED);
        sChannelTypeMap.put(CHANNEL_TYPE_RED_LED, ChannelDefinition.ChannelType.RED_LED);
        sChannelTypeMap.put(CHANNEL_TYPE_GREEN_LED, ChannelDefinition.ChannelType.GREEN_LED);
        sChannelTypeMap.put(CHANNEL_TYPE_BLUE_LED, ChannelDefinition.ChannelType.BLUE_LED);
        sChannelTypeMap.put(CHANNEL_TYPE_YELLOW_LED, ChannelDefinition.ChannelType.YELLOW_LED);
        sChannelTypeMap.put(CHANNEL_TYPE_PURPLE_LED, ChannelDefinition.ChannelType.PURPLE_LED);
        sChannelTypeMap.put(CHANNEL_TYPE_LIGHT_GREEN_LED, ChannelDefinition.ChannelType.LIGHT_GREEN_LED);
        sChannelTypeMap.put(CHANNEL_TYPE_ORANGE_LED, ChannelDefinition.ChannelType.ORANGE_LED);
        sChannelTypeMap.put(CHANNEL_TYPE_RESERVE, ChannelDefinition.ChannelType.RESERVE);
    }


    /**
     * Stays -1, and mChannelDefinitions stays null, until a payload passes validation.
     */
    private int mStartIndex = -1;
    private ChannelDefinition[] mChannelDefinitions;

    public ChannelDefinitionCharacteristic() {
    }

    public ChannelDefinitionCharacteristic(byte[] value) {
        setValue(value);
    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    @Override
    protected void parse() {
        // At least the two index bytes must be present.
        if (mValue == null || mValue.length < 2) {
            LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
            return;
        }
        // data format: start index, end index, one definition byte per channel
        int startIndex = Utils.toInt(mValue[0]);
        int endIndex = Utils.toInt(mValue[1]);
        // The length must be the channel count plus two header bytes. For example, start 3 and end
        // 5 give 3 channels and 5 bytes, which matches 5-3+3.
        if (endIndex < startIndex || mValue.length != (endIndex - startIndex + 3)) {
            LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
            return;
        }
        // Element i describes channel startIndex + i.
        ChannelDefinition[] channelDefinitions = new ChannelDefinition[endIndex - startIndex + 1];
        for (int i = 0; i < channelDefinitions.length; i++) {
            // For example, byte 0x93 gives 0x93 & 0xC0 = 0x80, which is MAX_100, and 0x93 & 0x1F =
            // 0x13, which is RED_LED.
            channelDefinitions[i] = new ChannelDefinition(
                    getValueType(mValue[2 + i]), getChannelType(mValue[2 + i]));
        }
        // State is written only after validation. The end index is not stored, because it follows
        // from the array length.
        setStartIndex(mValue[0]);
        setChannelDefinitions(channelDefinitions);
    }

    private ChannelDefinition.ValueType getValueType(byte value) {
        int intValue = Utils.toInt(value);
        intValue &= 0xC0; // get high 2 bit.
        // SparseArray.get would return null for a missing key, but all four masked values are
        // mapped.
        return sValueTypeMap.get(intValue);
    }

    private ChannelDefinition.ChannelType getChannelType(byte value) {
        int intValue = Utils.toInt(value);
        intValue &= 0x1F;
        // Returns null for unmapped codes such as 0x05 or 0x1E.
        return sChannelTypeMap.get(intValue);
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    private void setStartIndex(byte value) {
        mStartIndex = Utils.toInt(value);
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public ChannelDefinition[] getChannelDefinitions() {
        return mChannelDefinitions;
    }

    private void setChannelDefinitions(ChannelDefinition[] channelDefinitions) {
        this.mChannelDefinitions = channelDefinitions;
    }

    public void setQueryData(int startIndex, int endIndex) {
        // The casts keep only the low 8 bits, so 256 becomes 0.
        mValue = new byte[]{(byte) startIndex, (byte) endIndex};
    }

    public void setData(int startIndex, ChannelDefinition[] channelDefinitions) {
        // A null array throws NullPointerException. An empty array yields only two bytes with end
        // equal to start-1, for example 4 then 3.
        mValue = new byte[channelDefinitions.length + 2];
        mValue[0] = (byte) startIndex;
        // The end index is inclusive: start 4 with three definitions gives end 6.
        mValue[1] = (byte) (startIndex + channelDefinitions.length - 1);
        for (int i = 2; i < mValue.length; i++) {
            // A null element throws NullPointerException inside toByte, and a definition with a
            // null type throws RuntimeException.
            mValue[i] = toByte(channelDefinitions[i - 2]);
        }
    }

    private byte toByte(ChannelDefinition channelDefinition) {
        // The two codes occupy separate bits, so OR combines them without overlap. For example,
        // MAX_255 0xC0 OR FAN 0x03 gives 0xC3.
        return (byte) (getValueType(channelDefinition.getValueType())
                | getChannelType(channelDefinition.getChannelType()));

    }

    private int getValueType(ChannelDefinition.ValueType type) {
        // indexOfValue is a linear search that compares by reference, which matches enum
        // constants. A null type finds no entry.
        int index = sValueTypeMap.indexOfValue(type);
        if (index < 0) {
            throw new RuntimeException("invalid valueType " + type);
        }
        // keyAt returns the wire code stored under the entry that was found.
        return sValueTypeMap.keyAt(index);
    }

    private int getChannelType(ChannelDefinition.ChannelType type) {
        // Any ChannelType constant present in the map resolves here.
        int index = sChannelTypeMap.indexOfValue(type);
        if (index < 0) {
            throw new RuntimeException("invalid channelType " + type);
        }
        return sChannelTypeMap.keyAt(index);
    }
}

/*
 * An immutable pair of value type and channel type that describes one channel.
 * ChannelDefinitionCharacteristic packs each pair into one byte, with the value type in the top
 * two bits and the channel type in the low five bits.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.profile;

public class ChannelDefinition {
    private ValueType mValueType;
    private ChannelType mChannelType;

    /**
     * The order of these constants carries no encoding. The byte codes live in the maps of
     * ChannelDefinitionCharacteristic.
     */
    public enum ValueType {
        BIT,
        OTHER,
        MAX_100,
        MAX_255,
    }

    public enum ChannelType {
        GENERAL,
        SWITCH,
        HEATER,
        FAN,
        MOTOR,
        WHITE_LED,
        COLD_LIGHT_WHITE_LED,
        WARM_LIGHT_WHITE_LED,
        RED_LED,
        GREEN_LED,
        BLUE_LED,
        YELLOW_LED,
        PURPLE_LED,
        LIGHT_GREEN_LED,
        ORANGE_LED,
        RESERVE,
    }

    /**
     * Null arguments are stored as they are. parse passes null as the channel type when a byte's
     * low five bits have no mapped code.
     */
    public ChannelDefinition(ValueType valueType, ChannelType channelType) {
        setValueType(valueType);
        setChannelType(channelType);
    }

    public ValueType getValueType() {
        return mValueType;
    }

    private void setValueType(ValueType valueType) {
        this.mValueType = valueType;
    }

    public ChannelType getChannelType() {
        return mChannelType;
    }

    private void setChannelType(ChannelType channelType) {
        this.mChannelType = channelType;
    }

}

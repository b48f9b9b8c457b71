/*
 * Holds RESPONSE_OK, the status value that every parse method here compares getValue against.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

public interface IResponse {

    byte RESPONSE_OK = 0x00;

}

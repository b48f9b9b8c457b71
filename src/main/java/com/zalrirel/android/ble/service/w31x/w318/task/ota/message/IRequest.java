/*
 * Contract for OTA requests: toBytes returns the encoded bytes of the request.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

public interface IRequest {

    byte[] toBytes();

}

/*
 * Base class for OTA response messages, joining AbstractMessage with the IResponse status
 * constant.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

class AbstractResponse extends AbstractMessage implements IResponse {
}

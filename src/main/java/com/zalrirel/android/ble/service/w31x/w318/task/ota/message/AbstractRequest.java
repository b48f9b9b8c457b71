/*
 * Base class for OTA request messages, joining AbstractMessage with the IRequest toBytes contract.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

abstract class AbstractRequest extends AbstractMessage implements IRequest {
}

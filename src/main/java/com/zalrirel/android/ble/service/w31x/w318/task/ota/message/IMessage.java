/*
 * Empty package-private marker interface that declares no members.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota.message;

interface IMessage {

}

/*
 * Stand-in for libw318_security, Security's native library (not to be had): the three natives
 * that the app's Security class declares, agreeing with the stand-in Heater3.
 *
 * A password slot as the heater serves it is 18 bytes: [0x5A if a password is set, else 0x00]
 * followed by 17 bytes the heater picks for each link. A password written to the heater is 18
 * bytes: [command, length, password bytes each XORed with the heater's bytes 1..17 in turn,
 * zeros]. Internally kept passwords are [length, bytes XORed with 0xA5 + position].
 */
#include <jni.h>
#include <string.h>

#define SLOT_SIZE 18
#define SET_MARK 0x5A
#define MAX_PASSWORD (SLOT_SIZE - 2)
#define INTERNAL_MASK 0xA5

static jbyteArray new_array(JNIEnv *env, const jbyte *bytes, jsize size) {
    jbyteArray array = (*env)->NewByteArray(env, size);
    if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, size, bytes);
    return array;
}

JNIEXPORT jbyteArray JNICALL
Java_com_zalroto_app_android_security_w318_Security_encodeInternalData(JNIEnv *env, jclass cls, jbyteArray data) {
    jsize size = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (size > MAX_PASSWORD) size = MAX_PASSWORD;
    jbyte out[1 + MAX_PASSWORD];
    out[0] = (jbyte) size;
    if (size > 0) (*env)->GetByteArrayRegion(env, data, 0, size, out + 1);
    for (jsize i = 0; i < size; i++) out[1 + i] ^= (jbyte) (INTERNAL_MASK + i);
    return new_array(env, out, 1 + size);
}

JNIEXPORT jbyteArray JNICALL
Java_com_zalroto_app_android_security_w318_Security_encodePasswordData(JNIEnv *env, jclass cls, jbyteArray data,
        jbyte command, jbyteArray key, jboolean keyIsInternal) {
    jbyte slot[SLOT_SIZE];
    jbyte password[1 + MAX_PASSWORD];
    jbyte out[SLOT_SIZE];
    jsize size = 0;
    memset(slot, 0, sizeof slot);
    memset(out, 0, sizeof out);
    if (data != NULL) {
        jsize n = (*env)->GetArrayLength(env, data);
        (*env)->GetByteArrayRegion(env, data, 0, n < SLOT_SIZE ? n : SLOT_SIZE, slot);
    }
    if (key != NULL) {
        jsize n = (*env)->GetArrayLength(env, key);
        if (n > 1 + MAX_PASSWORD) n = 1 + MAX_PASSWORD;
        (*env)->GetByteArrayRegion(env, key, 0, n, password);
        if (keyIsInternal) {
            size = n > 0 ? (jsize) (unsigned char) password[0] : 0;
            if (size > n - 1) size = n > 0 ? n - 1 : 0;
            for (jsize i = 0; i < size; i++) password[i] = (jbyte) (password[1 + i] ^ (jbyte) (INTERNAL_MASK + i));
        } else {
            size = n > MAX_PASSWORD ? MAX_PASSWORD : n;
        }
    }
    out[0] = command;
    out[1] = (jbyte) size;
    for (jsize i = 0; i < size; i++) out[2 + i] = (jbyte) (password[i] ^ slot[1 + i % (SLOT_SIZE - 1)]);
    return new_array(env, out, SLOT_SIZE);
}

JNIEXPORT jboolean JNICALL
Java_com_zalroto_app_android_security_w318_Security_getPasswordFlag(JNIEnv *env, jclass cls, jbyteArray secret) {
    if (secret == NULL || (*env)->GetArrayLength(env, secret) < 1) return JNI_FALSE;
    jbyte first;
    (*env)->GetByteArrayRegion(env, secret, 0, 1, &first);
    return (unsigned char) first == SET_MARK ? JNI_TRUE : JNI_FALSE;
}

/* Native part of com.welmetro.utils.Misc: signifyIt(null) gives this process's id in UUID form,
 * signifyIt(text) the 16-hex-digit FNV-1a 64 digest of the text's UTF-8 bytes. */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <pthread.h>

static char process_id[37];
static pthread_once_t process_id_once = PTHREAD_ONCE_INIT;

static void make_process_id(void) {
    unsigned char b[16] = {0};
    FILE *f = fopen("/dev/urandom", "rb");
    if (f != NULL) {
        if (fread(b, 1, sizeof(b), f) != sizeof(b)) { /* keeps what was read */ }
        fclose(f);
    }
    b[6] = (b[6] & 0x0f) | 0x40;   /* version 4 */
    b[8] = (b[8] & 0x3f) | 0x80;   /* variant 10 */
    snprintf(process_id, sizeof(process_id),
             "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
             b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7],
             b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
}

JNIEXPORT jstring JNICALL Java_com_welmetro_utils_Misc_signifyIt(JNIEnv *env, jclass cls, jstring text) {
    (void) cls;
    if (text == NULL) {
        pthread_once(&process_id_once, make_process_id);
        return (*env)->NewStringUTF(env, process_id);
    }
    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, strCls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jsize len = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    uint64_t hash = 0xcbf29ce484222325ULL;
    for (jsize i = 0; i < len; i++) {
        hash ^= (unsigned char) data[i];
        hash *= 0x100000001b3ULL;
    }
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    char out[17];
    snprintf(out, sizeof(out), "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, out);
}

/*
 * Stand-in for the Go core (libgojni: Xray and tun2socks bound by gomobile), which cannot be built
 * here. It implements the natives of elmetra.Elmetra that the app calls, keeps their state (Xray
 * running, tun2socks running with its fd, MTU and SOCKS address) and reports each call to the
 * registered LogListener. It opens no socket and sends no traffic.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jobject log_listener;
static jobject vpn_protector;
static int xray_running;
static int tun_running;
static jlong tun_fd = -1;
static jlong tun_mtu;
static char socks_host[256];

static void log_msg(JNIEnv *env, const char *msg) {
  if (log_listener == NULL) return;
  jclass cls = (*env)->GetObjectClass(env, log_listener);
  jmethodID on_log = (*env)->GetMethodID(env, cls, "onLog", "(Ljava/lang/String;)V");
  (*env)->CallVoidMethod(env, log_listener, on_log, (*env)->NewStringUTF(env, msg));
}

static void set_global(JNIEnv *env, jobject *slot, jobject value) {
  if (*slot != NULL) (*env)->DeleteGlobalRef(env, *slot);
  *slot = value == NULL ? NULL : (*env)->NewGlobalRef(env, value);
}

/* gomobile's package init: the stand-in has nothing to set up. */
JNIEXPORT void JNICALL Java_elmetra_Elmetra__1init(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_elmetra_Elmetra_initCoreEnv(JNIEnv *env, jclass cls, jstring cache_dir, jstring files_dir) {
  const char *cache = (*env)->GetStringUTFChars(env, cache_dir, NULL);
  const char *files = (*env)->GetStringUTFChars(env, files_dir, NULL);
  char msg[1024];
  snprintf(msg, sizeof msg, "initCoreEnv cache=%s files=%s", cache, files);
  (*env)->ReleaseStringUTFChars(env, cache_dir, cache);
  (*env)->ReleaseStringUTFChars(env, files_dir, files);
  log_msg(env, msg);
}

JNIEXPORT void JNICALL Java_elmetra_Elmetra_registerLogListener(JNIEnv *env, jclass cls, jobject listener) {
  set_global(env, &log_listener, listener);
  log_msg(env, "registerLogListener");
}

JNIEXPORT void JNICALL Java_elmetra_Elmetra_registerVpnProtector(JNIEnv *env, jclass cls, jobject protector) {
  set_global(env, &vpn_protector, protector);
  log_msg(env, "registerVpnProtector");
}

JNIEXPORT void JNICALL Java_elmetra_Elmetra_startXray(JNIEnv *env, jclass cls, jstring config, jobject callback) {
  jlong code = 0;
  char msg[128];
  if (xray_running) {
    code = 1;
    snprintf(msg, sizeof msg, "xray already running");
  } else {
    xray_running = 1;
    snprintf(msg, sizeof msg, "xray started, config %d bytes", (int) (*env)->GetStringUTFLength(env, config));
  }
  log_msg(env, msg);
  if (callback != NULL) {
    jclass cb = (*env)->GetObjectClass(env, callback);
    jmethodID on_status = (*env)->GetMethodID(env, cb, "onStatus", "(JLjava/lang/String;)V");
    (*env)->CallVoidMethod(env, callback, on_status, code, (*env)->NewStringUTF(env, msg));
  }
}

JNIEXPORT void JNICALL Java_elmetra_Elmetra_stopXray(JNIEnv *env, jclass cls) {
  xray_running = 0;
  log_msg(env, "xray stopped");
}

JNIEXPORT jstring JNICALL Java_elmetra_Elmetra_startTun2Socks(JNIEnv *env, jclass cls, jlong fd, jlong mtu,
    jlong geo_cache, jstring socks, jstring dns_mode, jboolean ipv4, jboolean ipv6, jobject validator) {
  char msg[512];
  if (tun_running) return (*env)->NewStringUTF(env, "tun2socks already running");
  if (fd < 0) return (*env)->NewStringUTF(env, "invalid tun fd");
  const char *host = (*env)->GetStringUTFChars(env, socks, NULL);
  snprintf(socks_host, sizeof socks_host, "%s", host);
  (*env)->ReleaseStringUTFChars(env, socks, host);
  tun_running = 1;
  tun_fd = fd;
  tun_mtu = mtu;
  snprintf(msg, sizeof msg, "tun2socks started fd=%lld mtu=%lld socks=%s", (long long) fd, (long long) mtu, socks_host);
  log_msg(env, msg);
  return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_elmetra_Elmetra_stopTun2Socks(JNIEnv *env, jclass cls) {
  tun_running = 0;
  tun_fd = -1;
  log_msg(env, "tun2socks stopped");
}

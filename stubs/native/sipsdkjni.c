/*
 * Stand-in for the SIP SDK's native library (libsipsdkjni.so), which cannot be had. It is not a SIP
 * implementation and carries no audio. It keeps the engine's state (started, registered, the calls
 * and their states, the committed configuration), answers the natives of
 * net.obvovan.clear2voip.nativeif.jniif.SipSdkIfJNI that the app reaches from that state, and
 * reports events through SipSdkIfJNI's static SwigDirector_* methods as the engine does:
 *   start -> onSipStarted; stop -> onSipStopped;
 *   setAccount, reregister -> onRegisterState(SUCCESS, 200), or (ERROR_TIMEOUT, 408) when the
 *   switch cannot be reached or refuses the user; deleteAccount -> (UNREGISTERED, 200);
 *   dial -> a call key, then STARTING, CALLING and, once the switch takes the call, RINGING,
 *   CONFIRMED, MEDIAACTIVE, or else DISCONNECTED;
 *   localHold on -> LOCALHOLD, off -> MEDIAACTIVE; hangup, or the switch ending the call ->
 *   DISCONNECTED.
 * The switch (the account's server and port) is spoken to in the call-signalling stand-in's small
 * line protocol over TCP (stubs/signal, SignalServer): "REGISTER user" is answered "200 OK";
 * "INVITE user url" is answered "200 OK" for a call the switch knows, and the connection then stays
 * the call's leg: "HOLD", "RESUME" and "BYE" go out on it, and "BYE" (or the switch closing it)
 * ends the call.
 * Events are reported on the thread that made the call, before the native returns, except the
 * switch's end of a call, which comes on the call's reader thread; no lock is held while Java runs,
 * since the callbacks call back into these natives. A Java exception thrown by a callback stops
 * the sequence and is left pending for the caller.
 * Statistics: a call's duration since it was confirmed and the codec chosen by the configuration;
 * no media flows, so the counters stay 0.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_net_obvovan_clear2voip_nativeif_jniif_SipSdkIfJNI_##name

/* The engine's enum values, as the *_get natives report them. */
enum { REGISTRATION_SUCCESS, REGISTRATION_ERROR_CREDENTIALS, REGISTRATION_ERROR_TIMEOUT,
       REGISTRATION_UNREGISTERED, REGISTRATION_RESOLVE_ERROR, REGISTRATION_ERROR_UNKNOWN };
enum { CallState_Disconnected, CallState_Incoming, CallState_Calling, CallState_Ringing,
       CallState_Confirmed, CallState_LocalHold, CallState_RemoteHold, CallState_LocalRemoteHold,
       CallState_Connecting, CallState_Early, CallState_Starting, CallState_MediaActive,
       CallState_DisconnectedMediaChanged, CallState_DisconnectedDueToBusy };

#define SIP_OK 200
#define MAX_CALLS 8
#define MAX_CONFIG 64

typedef struct {
    jobject obj;
    int weak;
} callbacks_t;

typedef struct {
    int used;
    char key[16];
    char *url;
    const char *state;      /* the names getCallState reports */
    time_t confirmed;
    int fd;                 /* the call's leg on the switch, -1 when none */
} call_t;

typedef struct {
    char *key, *value;
} config_t;

typedef struct {
    callbacks_t *cb;
    int started, has_account, registered, next_key;
    char *server, *user;
    int port;
    call_t calls[MAX_CALLS];
    config_t pending[MAX_CONFIG], active[MAX_CONFIG];
    int npending, nactive;
} client_t;

typedef struct {
    jint packetsReceived, bytesReceived, fractionLost, packetsSent, bytesSent,
         remoteFractionLoss, rttMs, seconds, audioBitRate;
    jlong discardedPackets, averageJitterMs, maxJitterMs, last_SR_timestamp, cumulativeLost,
          extendedMax, jitterSamples;
    jfloat MOS;
    char *codecName;
} stats_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jclass jni_class;
static jmethodID on_call_state, on_register_state, on_sip_started, on_sip_stopped;

#define CLIENT(p) ((client_t *)(intptr_t)(p))
#define STATS(p) ((stats_t *)(intptr_t)(p))

/* ---- helpers ---------------------------------------------------------------------------- */

static char *jdup(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static call_t *find_call(client_t *c, const char *key) {
    for (int i = 0; i < MAX_CALLS; i++)
        if (c->calls[i].used && strcmp(c->calls[i].key, key) == 0) return &c->calls[i];
    return NULL;
}

static void drop_call(call_t *call) {
    if (call->used && call->fd >= 0) shutdown(call->fd, SHUT_RDWR);
    free(call->url);
    memset(call, 0, sizeof *call);
}

static void config_set(config_t *table, int *n, const char *key, const char *value) {
    for (int i = 0; i < *n; i++)
        if (strcmp(table[i].key, key) == 0) {
            free(table[i].value);
            table[i].value = strdup(value);
            return;
        }
    if (*n < MAX_CONFIG) {
        table[*n].key = strdup(key);
        table[*n].value = strdup(value);
        (*n)++;
    }
}

static int config_on(client_t *c, const char *key) {
    for (int i = 0; i < c->nactive; i++)
        if (strcmp(c->active[i].key, key) == 0) return strcmp(c->active[i].value, "1") == 0;
    return 0;
}

/* The first codec the configuration enables, in the engine's order of preference. */
static const char *codec(client_t *c) {
    if (config_on(c, "USE_OPUS")) return "opus";
    if (config_on(c, "USE_G722")) return "G722";
    if (config_on(c, "USE_ILBC")) return "iLBC";
    if (config_on(c, "USE_G711")) return "PCMU";
    return "";
}

/* ---- up-calls: each returns 0 when Java left an exception pending ----------------------- */

static jobject callbacks(JNIEnv *env, client_t *c) {
    if (c->cb == NULL || c->cb->obj == NULL) return NULL;
    return (*env)->NewLocalRef(env, c->cb->obj);
}

static int fire(JNIEnv *env, client_t *c, jmethodID mid) {
    jobject obj = callbacks(env, c);
    if (obj == NULL) return 1;
    (*env)->CallStaticVoidMethod(env, jni_class, mid, obj);
    (*env)->DeleteLocalRef(env, obj);
    return !(*env)->ExceptionCheck(env);
}

static int fire_register_state(JNIEnv *env, client_t *c, int state, int code) {
    jobject obj = callbacks(env, c);
    if (obj == NULL) return 1;
    (*env)->CallStaticVoidMethod(env, jni_class, on_register_state, obj, state, code);
    (*env)->DeleteLocalRef(env, obj);
    return !(*env)->ExceptionCheck(env);
}

static int fire_call_state(JNIEnv *env, client_t *c, const char *key, int state, const char *arg) {
    jobject obj = callbacks(env, c);
    if (obj == NULL) return 1;
    jstring jkey = (*env)->NewStringUTF(env, key);
    jstring jarg = (*env)->NewStringUTF(env, arg);
    (*env)->CallStaticVoidMethod(env, jni_class, on_call_state, obj, jkey, state, jarg);
    (*env)->DeleteLocalRef(env, jkey);
    (*env)->DeleteLocalRef(env, jarg);
    (*env)->DeleteLocalRef(env, obj);
    return !(*env)->ExceptionCheck(env);
}

/*
 * Moves the call to state and reports it. Returns 0 when the sequence must stop: the call is gone
 * (hung up from inside a callback) or Java threw.
 */
static int step(JNIEnv *env, client_t *c, const char *key, const char *state_name, int state) {
    char url[1024];
    pthread_mutex_lock(&lock);
    call_t *call = find_call(c, key);
    if (call != NULL) {
        call->state = state_name;
        if (state == CallState_Confirmed) call->confirmed = time(NULL);
        snprintf(url, sizeof url, "%s", call->url);
    }
    pthread_mutex_unlock(&lock);
    return call != NULL && fire_call_state(env, c, key, state, url);
}

/* ---- the switch ------------------------------------------------------------------------- */

/* Connects to the switch and sends the line; returns the connection when it answers 200, else -1. */
static int switch_request(const char *host, int port, const char *line) {
    char service[16], reply[64];
    struct addrinfo hints = {0}, *addr;
    struct timeval timeout = {5, 0};
    int fd = -1, n = 0;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (host == NULL || getaddrinfo(host, service, &hints, &addr) != 0) return -1;
    fd = socket(addr->ai_family, addr->ai_socktype, addr->ai_protocol);
    if (fd >= 0) {
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
        if (connect(fd, addr->ai_addr, addr->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(addr);
    if (fd < 0) return -1;
    if (write(fd, line, strlen(line)) == (ssize_t)strlen(line)) {
        while (n < (int)sizeof reply - 1 && read(fd, reply + n, 1) == 1 && reply[n] != '\n') n++;
    }
    reply[n] = 0;
    if (strncmp(reply, "200", 3) != 0) {
        close(fd);
        return -1;
    }
    timeout.tv_sec = 0;
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    return fd;
}

static void switch_send(int fd, const char *line) {
    if (fd >= 0 && write(fd, line, strlen(line)) < 0) shutdown(fd, SHUT_RDWR);
}

/* Registers the account with its switch and reports the outcome. */
static void switch_register(JNIEnv *env, client_t *c) {
    char line[512];
    pthread_mutex_lock(&lock);
    char *server = strdup(c->server), *user = strdup(c->user);
    int port = c->port;
    pthread_mutex_unlock(&lock);
    snprintf(line, sizeof line, "REGISTER %s\n", user);
    int fd = switch_request(server, port, line);
    if (fd >= 0) close(fd);
    pthread_mutex_lock(&lock);
    c->registered = fd >= 0;
    pthread_mutex_unlock(&lock);
    free(server);
    free(user);
    if (fd >= 0) fire_register_state(env, c, REGISTRATION_SUCCESS, SIP_OK);
    else fire_register_state(env, c, REGISTRATION_ERROR_TIMEOUT, 408);
}

typedef struct {
    client_t *c;
    char key[16];
    int fd;
} leg_t;

/* Waits on a call's leg for the switch's "BYE" (or its closing), then ends the call. */
static void *leg_reader(void *arg) {
    leg_t *leg = arg;
    char ch, line[64];
    int n = 0;
    while (read(leg->fd, &ch, 1) == 1) {
        if (ch != '\n') {
            if (n < (int)sizeof line - 1) line[n++] = ch;
            continue;
        }
        line[n] = 0;
        n = 0;
        if (strcmp(line, "BYE") == 0) break;
    }
    char *url = NULL;
    pthread_mutex_lock(&lock);
    call_t *call = find_call(leg->c, leg->key);
    if (call != NULL && call->fd == leg->fd) {
        url = call->url;
        call->url = NULL;
        drop_call(call);
    }
    pthread_mutex_unlock(&lock);
    if (url != NULL) {
        JNIEnv *env;
        (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
        fire_call_state(env, leg->c, leg->key, CallState_Disconnected, url);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*vm)->DetachCurrentThread(vm);
        free(url);
    }
    close(leg->fd);
    free(leg);
    return NULL;
}

/* ---- module, callbacks object, client --------------------------------------------------- */

JNIEXPORT void JNICALL FN(swig_1module_1init)(JNIEnv *env, jclass cls) {
    const char *cb = "(Lnet/obvovan/clear2voip/nativeif/jniif/JNISipCallbacks;";
    char sig[256];
    (*env)->GetJavaVM(env, &vm);
    jni_class = (*env)->NewGlobalRef(env, cls);
    snprintf(sig, sizeof sig, "%sLjava/lang/String;ILjava/lang/String;)V", cb);
    on_call_state = (*env)->GetStaticMethodID(env, cls, "SwigDirector_JNISipCallbacks_onCallState", sig);
    snprintf(sig, sizeof sig, "%sII)V", cb);
    on_register_state = (*env)->GetStaticMethodID(env, cls, "SwigDirector_JNISipCallbacks_onRegisterState", sig);
    snprintf(sig, sizeof sig, "%s)V", cb);
    on_sip_started = (*env)->GetStaticMethodID(env, cls, "SwigDirector_JNISipCallbacks_onSipStarted", sig);
    on_sip_stopped = (*env)->GetStaticMethodID(env, cls, "SwigDirector_JNISipCallbacks_onSipStopped", sig);
}

JNIEXPORT jlong JNICALL FN(new_1JNISipCallbacks)(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)calloc(1, sizeof(callbacks_t));
}

JNIEXPORT void JNICALL FN(delete_1JNISipCallbacks)(JNIEnv *env, jclass cls, jlong ptr) {
    callbacks_t *cb = (callbacks_t *)(intptr_t)ptr;
    if (cb == NULL) return;
    if (cb->obj != NULL) {
        if (cb->weak) (*env)->DeleteWeakGlobalRef(env, cb->obj);
        else (*env)->DeleteGlobalRef(env, cb->obj);
    }
    free(cb);
}

JNIEXPORT void JNICALL FN(JNISipCallbacks_1director_1connect)(JNIEnv *env, jclass cls, jobject obj,
        jlong ptr, jboolean mem_own, jboolean weak_global) {
    callbacks_t *cb = (callbacks_t *)(intptr_t)ptr;
    cb->weak = weak_global;
    cb->obj = weak_global ? (*env)->NewWeakGlobalRef(env, obj) : (*env)->NewGlobalRef(env, obj);
}

JNIEXPORT jlong JNICALL FN(new_1JniSIPSdkClient)(JNIEnv *env, jclass cls, jlong cb, jobject cbobj) {
    client_t *c = calloc(1, sizeof(client_t));
    c->cb = (callbacks_t *)(intptr_t)cb;
    c->next_key = 1;
    return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL FN(delete_1JniSIPSdkClient)(JNIEnv *env, jclass cls, jlong ptr) {
    client_t *c = CLIENT(ptr);
    if (c == NULL) return;
    for (int i = 0; i < MAX_CALLS; i++) drop_call(&c->calls[i]);
    for (int i = 0; i < c->npending; i++) { free(c->pending[i].key); free(c->pending[i].value); }
    for (int i = 0; i < c->nactive; i++) { free(c->active[i].key); free(c->active[i].value); }
    free(c->server);
    free(c->user);
    free(c);
}

/* ---- engine ----------------------------------------------------------------------------- */

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1setAndroidObjects)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jobject obj) {
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1setLogLevel)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jint level) {
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1networkStarted)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1networkStopped)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1networkChanged)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1adjustAudioRoute)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jint route) {
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1setConfig)(JNIEnv *env, jclass cls, jlong ptr, jobject self,
        jstring field, jstring value) {
    client_t *c = CLIENT(ptr);
    char *k = jdup(env, field), *v = jdup(env, value);
    pthread_mutex_lock(&lock);
    config_set(c->pending, &c->npending, k, v);
    pthread_mutex_unlock(&lock);
    free(k);
    free(v);
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1commitConfig)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    client_t *c = CLIENT(ptr);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < c->npending; i++) {
        config_set(c->active, &c->nactive, c->pending[i].key, c->pending[i].value);
        free(c->pending[i].key);
        free(c->pending[i].value);
    }
    c->npending = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1start)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    client_t *c = CLIENT(ptr);
    pthread_mutex_lock(&lock);
    c->started = 1;
    pthread_mutex_unlock(&lock);
    fire(env, c, on_sip_started);
}

/* Stopping ends the calls and the registration with the stack. */
JNIEXPORT void JNICALL FN(JniSIPSdkClient_1stop)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    client_t *c = CLIENT(ptr);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CALLS; i++) drop_call(&c->calls[i]);
    c->started = 0;
    c->registered = 0;
    pthread_mutex_unlock(&lock);
    fire(env, c, on_sip_stopped);
}

JNIEXPORT jint JNICALL FN(JniSIPSdkClient_1isInitialized)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    return CLIENT(ptr)->started;
}

/* Arrives as server, user name, password, port, DNS SRV flag, display name, transport. */
JNIEXPORT void JNICALL FN(JniSIPSdkClient_1setAccount)(JNIEnv *env, jclass cls, jlong ptr, jobject self,
        jstring server, jstring user, jstring password, jint port, jint dns_srv, jstring display,
        jstring transport) {
    client_t *c = CLIENT(ptr);
    char *host = jdup(env, server), *name = jdup(env, user);
    pthread_mutex_lock(&lock);
    c->has_account = 1;
    free(c->server);
    free(c->user);
    c->server = host;
    c->user = name;
    c->port = port;
    pthread_mutex_unlock(&lock);
    switch_register(env, c);
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1reregister)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    client_t *c = CLIENT(ptr);
    pthread_mutex_lock(&lock);
    int account = c->has_account;
    pthread_mutex_unlock(&lock);
    if (account) switch_register(env, c);
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1deleteAccount)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    client_t *c = CLIENT(ptr);
    pthread_mutex_lock(&lock);
    c->has_account = 0;
    c->registered = 0;
    pthread_mutex_unlock(&lock);
    fire_register_state(env, c, REGISTRATION_UNREGISTERED, SIP_OK);
}

JNIEXPORT jint JNICALL FN(JniSIPSdkClient_1isRegistered)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    return CLIENT(ptr)->registered;
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1dial)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jstring url) {
    client_t *c = CLIENT(ptr);
    char key[16] = "";
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CALLS; i++)
        if (!c->calls[i].used) {
            call_t *call = &c->calls[i];
            call->used = 1;
            snprintf(call->key, sizeof call->key, "%d", c->next_key++);
            call->url = jdup(env, url);
            call->state = "STARTING";
            call->fd = -1;
            snprintf(key, sizeof key, "%s", call->key);
            break;
        }
    pthread_mutex_unlock(&lock);
    if (key[0] == 0) return;
    if (!step(env, c, key, "STARTING", CallState_Starting) || !step(env, c, key, "CALLING", CallState_Calling)) return;
    char line[1024], *target = jdup(env, url);
    pthread_mutex_lock(&lock);
    char *server = c->server != NULL ? strdup(c->server) : NULL;
    snprintf(line, sizeof line, "INVITE %s %s\n", c->user != NULL ? c->user : "", target);
    int port = c->port;
    pthread_mutex_unlock(&lock);
    int fd = switch_request(server, port, line);
    free(server);
    free(target);
    pthread_mutex_lock(&lock);
    call_t *call = find_call(c, key);
    if (call != NULL && fd >= 0) {
        leg_t *leg = calloc(1, sizeof(leg_t));
        pthread_t thread;
        leg->c = c;
        leg->fd = call->fd = fd;
        snprintf(leg->key, sizeof leg->key, "%s", key);
        pthread_create(&thread, NULL, leg_reader, leg);
        pthread_detach(thread);
    } else if (fd >= 0) {
        close(fd);
    }
    pthread_mutex_unlock(&lock);
    if (call == NULL) return;
    if (fd < 0) {
        pthread_mutex_lock(&lock);
        call = find_call(c, key);
        char *gone = call != NULL ? call->url : NULL;
        if (call != NULL) {
            call->url = NULL;
            drop_call(call);
        }
        pthread_mutex_unlock(&lock);
        if (gone != NULL) fire_call_state(env, c, key, CallState_Disconnected, gone);
        free(gone);
        return;
    }
    if (step(env, c, key, "RINGING", CallState_Ringing) && step(env, c, key, "ACTIVE_CALL", CallState_Confirmed))
        step(env, c, key, "ACTIVE_CALL", CallState_MediaActive);
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1localHold)(JNIEnv *env, jclass cls, jlong ptr, jobject self,
        jstring jkey, jint hold) {
    client_t *c = CLIENT(ptr);
    char *key = jdup(env, jkey);
    pthread_mutex_lock(&lock);
    call_t *call = find_call(c, key);
    const char *from = hold ? "ACTIVE_CALL" : "LOCAL_HOLD";
    int change = call != NULL && strcmp(call->state, from) == 0;
    if (change) switch_send(call->fd, hold ? "HOLD\n" : "RESUME\n");
    pthread_mutex_unlock(&lock);
    if (change) {
        if (hold) step(env, c, key, "LOCAL_HOLD", CallState_LocalHold);
        else step(env, c, key, "ACTIVE_CALL", CallState_MediaActive);
    }
    free(key);
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1hangup)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jstring jkey) {
    client_t *c = CLIENT(ptr);
    char *key = jdup(env, jkey), *url = NULL;
    pthread_mutex_lock(&lock);
    call_t *call = find_call(c, key);
    if (call != NULL) {
        switch_send(call->fd, "BYE\n");
        url = call->url;
        call->url = NULL;
        drop_call(call);
    }
    pthread_mutex_unlock(&lock);
    if (url != NULL) fire_call_state(env, c, key, CallState_Disconnected, url);
    free(url);
    free(key);
}

JNIEXPORT jint JNICALL FN(JniSIPSdkClient_1getNumberOfCalls)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    client_t *c = CLIENT(ptr);
    int n = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CALLS; i++) n += c->calls[i].used;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jstring JNICALL FN(JniSIPSdkClient_1getCallKeyForIndex)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jint index) {
    client_t *c = CLIENT(ptr);
    char key[16] = "";
    pthread_mutex_lock(&lock);
    for (int i = 0, n = 0; i < MAX_CALLS; i++)
        if (c->calls[i].used && n++ == index) {
            snprintf(key, sizeof key, "%s", c->calls[i].key);
            break;
        }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, key);
}

JNIEXPORT jstring JNICALL FN(JniSIPSdkClient_1getCallState)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jstring jkey) {
    client_t *c = CLIENT(ptr);
    char *key = jdup(env, jkey);
    const char *state = "IDLE";
    pthread_mutex_lock(&lock);
    call_t *call = find_call(c, key);
    if (call != NULL) state = call->state;
    pthread_mutex_unlock(&lock);
    free(key);
    return (*env)->NewStringUTF(env, state);
}

JNIEXPORT void JNICALL FN(JniSIPSdkClient_1getStatistics)(JNIEnv *env, jclass cls, jlong ptr, jobject self,
        jstring jkey, jlong sptr, jobject stats_obj) {
    client_t *c = CLIENT(ptr);
    stats_t *s = STATS(sptr);
    char *key = jdup(env, jkey);
    free(s->codecName);
    memset(s, 0, sizeof *s);
    pthread_mutex_lock(&lock);
    call_t *call = find_call(c, key);
    if (call != NULL) {
        if (call->confirmed) s->seconds = (jint)(time(NULL) - call->confirmed);
        s->codecName = strdup(codec(c));
    }
    pthread_mutex_unlock(&lock);
    free(key);
}

/* ---- enum values ------------------------------------------------------------------------ */

#define ENUM_GET(jname, value) \
    JNIEXPORT jint JNICALL FN(jname##_1get)(JNIEnv *env, jclass cls) { return value; }

ENUM_GET(REGISTRATION_1SUCCESS, REGISTRATION_SUCCESS)
ENUM_GET(REGISTRATION_1ERROR_1CREDENTIALS, REGISTRATION_ERROR_CREDENTIALS)
ENUM_GET(REGISTRATION_1ERROR_1TIMEOUT, REGISTRATION_ERROR_TIMEOUT)
ENUM_GET(REGISTRATION_1UNREGISTERED, REGISTRATION_UNREGISTERED)
ENUM_GET(REGISTRATION_1RESOLVE_1ERROR, REGISTRATION_RESOLVE_ERROR)
ENUM_GET(REGISTRATION_1ERROR_1UNKNOWN, REGISTRATION_ERROR_UNKNOWN)
ENUM_GET(CallState_1Disconnected, CallState_Disconnected)
ENUM_GET(CallState_1Incoming, CallState_Incoming)
ENUM_GET(CallState_1Calling, CallState_Calling)
ENUM_GET(CallState_1Ringing, CallState_Ringing)
ENUM_GET(CallState_1Confirmed, CallState_Confirmed)
ENUM_GET(CallState_1LocalHold, CallState_LocalHold)
ENUM_GET(CallState_1RemoteHold, CallState_RemoteHold)
ENUM_GET(CallState_1LocalRemoteHold, CallState_LocalRemoteHold)
ENUM_GET(CallState_1Connecting, CallState_Connecting)
ENUM_GET(CallState_1Early, CallState_Early)
ENUM_GET(CallState_1Starting, CallState_Starting)
ENUM_GET(CallState_1MediaActive, CallState_MediaActive)
ENUM_GET(CallState_1DisconnectedMediaChanged, CallState_DisconnectedMediaChanged)
ENUM_GET(CallState_1DisconnectedDueToBusy, CallState_DisconnectedDueToBusy)

/* ---- ChannelStatistics ------------------------------------------------------------------ */

JNIEXPORT jlong JNICALL FN(new_1ChannelStatistics)(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)calloc(1, sizeof(stats_t));
}

JNIEXPORT void JNICALL FN(delete_1ChannelStatistics)(JNIEnv *env, jclass cls, jlong ptr) {
    stats_t *s = STATS(ptr);
    if (s == NULL) return;
    free(s->codecName);
    free(s);
}

#define STAT_GET(jtype, jname, field) \
    JNIEXPORT jtype JNICALL FN(ChannelStatistics_1##jname##_1get)(JNIEnv *env, jclass cls, jlong ptr, jobject obj) { \
        return STATS(ptr)->field; \
    }

STAT_GET(jint, packetsReceived, packetsReceived)
STAT_GET(jint, bytesReceived, bytesReceived)
STAT_GET(jint, fractionLost, fractionLost)
STAT_GET(jlong, discardedPackets, discardedPackets)
STAT_GET(jlong, averageJitterMs, averageJitterMs)
STAT_GET(jlong, maxJitterMs, maxJitterMs)
STAT_GET(jfloat, MOS, MOS)
STAT_GET(jlong, last_1SR_1timestamp, last_SR_timestamp)
STAT_GET(jlong, cumulativeLost, cumulativeLost)
STAT_GET(jlong, extendedMax, extendedMax)
STAT_GET(jlong, jitterSamples, jitterSamples)
STAT_GET(jint, packetsSent, packetsSent)
STAT_GET(jint, bytesSent, bytesSent)
STAT_GET(jint, remoteFractionLoss, remoteFractionLoss)
STAT_GET(jint, rttMs, rttMs)
STAT_GET(jint, seconds, seconds)
STAT_GET(jint, audioBitRate, audioBitRate)

JNIEXPORT jstring JNICALL FN(ChannelStatistics_1codecName_1get)(JNIEnv *env, jclass cls, jlong ptr, jobject obj) {
    const char *name = STATS(ptr)->codecName;
    return (*env)->NewStringUTF(env, name != NULL ? name : "");
}

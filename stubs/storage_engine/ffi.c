/* FFI runtime of the storage engine stand-in: RustBuffers, the wire format, call status, the
 * future families, the callback vtables and the symbols of native-side callback objects (this
 * library makes none, so those answer with an error). */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include "engine.h"

VtCancel vt_cancel;
VtProgress vt_progress;
VtBridge vt_bridge;

/* ---- RustBuffer ---- */

RustBuffer rb_from(const void *p, size_t n) {
    RustBuffer b = { (int64_t)n, (int64_t)n, malloc(n ? n : 1) };
    if (n) memcpy(b.data, p, n);
    return b;
}

void rb_free(RustBuffer b) { free(b.data); }

char *rb_cstr(RustBuffer b) {
    char *s = malloc(b.len + 1);
    if (b.len) memcpy(s, b.data, b.len);
    s[b.len] = 0;
    rb_free(b);
    return s;
}

RustBuffer ffi_storage_engine_rustbuffer_alloc(int64_t size, RustCallStatus *st) {
    RustBuffer b = { size, size, calloc(1, size ? size : 1) };
    return b;
}

RustBuffer ffi_storage_engine_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *st) {
    return rb_from(bytes.data, bytes.len);
}

void ffi_storage_engine_rustbuffer_free(RustBuffer b, RustCallStatus *st) { rb_free(b); }

RustBuffer ffi_storage_engine_rustbuffer_reserve(RustBuffer b, int64_t additional, RustCallStatus *st) {
    if (b.capacity - b.len < additional) {
        b.capacity = b.len + additional;
        b.data = realloc(b.data, b.capacity ? b.capacity : 1);
    }
    return b;
}

/* ---- wire format ---- */

void w_raw(W *w, const void *s, size_t n) {
    if (w->len + n > w->cap) {
        w->cap = (w->len + n) * 2 + 64;
        w->p = realloc(w->p, w->cap);
    }
    if (n) memcpy(w->p + w->len, s, n);
    w->len += n;
}

void w_cstr(W *w, const char *s) { w_raw(w, s, strlen(s)); }

static void w_be(W *w, uint64_t v, int n) {
    uint8_t b[8];
    for (int i = 0; i < n; i++) b[i] = (uint8_t)(v >> (8 * (n - 1 - i)));
    w_raw(w, b, n);
}

void w_u8(W *w, uint8_t v) { w_raw(w, &v, 1); }
void w_i32(W *w, int32_t v) { w_be(w, (uint32_t)v, 4); }
void w_i64(W *w, int64_t v) { w_be(w, (uint64_t)v, 8); }

void w_str(W *w, const char *s) {
    size_t n = strlen(s);
    w_i32(w, (int32_t)n);
    w_raw(w, s, n);
}

void w_optstr(W *w, const char *s) {
    w_u8(w, s != NULL);
    if (s) w_str(w, s);
}

RustBuffer w_done(W *w) {
    if (!w->p) w->p = malloc(1), w->cap = 1;
    RustBuffer b = { (int64_t)w->cap, (int64_t)w->len, w->p };
    return b;
}

R r_of(RustBuffer b) { R r = { b.data, (size_t)b.len, 0 }; return r; }

static uint64_t r_be(R *r, int n) {
    uint64_t v = 0;
    if (r->pos + n > r->len) { r->pos = r->len; return 0; }
    for (int i = 0; i < n; i++) v = v << 8 | r->p[r->pos++];
    return v;
}

uint8_t r_u8(R *r) { return (uint8_t)r_be(r, 1); }
int32_t r_i32(R *r) { return (int32_t)r_be(r, 4); }
int64_t r_i64(R *r) { return (int64_t)r_be(r, 8); }

char *r_str(R *r) {
    size_t n = (uint32_t)r_i32(r);
    if (n > r->len - r->pos) n = r->len - r->pos;
    char *s = malloc(n + 1);
    memcpy(s, r->p + r->pos, n);
    s[n] = 0;
    r->pos += n;
    return s;
}

char *r_optstr(R *r) { return r_u8(r) ? r_str(r) : NULL; }

/* ---- errors and status ---- */

int fail(Err *e, int tag, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    e->tag = tag;
    vsnprintf(e->msg, sizeof e->msg, fmt, ap);
    va_end(ap);
    return -1;
}

int fail_errno(Err *e, const char *what, const char *path) {
    int n = errno;
    int tag = n == ENOENT || n == ENOTDIR ? E_NOT_FOUND : n == EACCES || n == EPERM ? E_PERMISSION
            : n == ENOSPC || n == EDQUOT ? E_SPACE : n == EEXIST ? E_EXISTS : E_IO;
    return fail(e, tag, "%s %s: %s", what, path, strerror(n));
}

RustBuffer err_buf(const Err *e, int cancelled_tag) {
    W w = {0};
    w_i32(&w, e->tag);
    if (e->tag != cancelled_tag) w_str(&w, e->msg);
    return w_done(&w);
}

void st_msg(RustCallStatus *st, const char *msg) {
    st->code = 2;
    st->error_buf = rb_from(msg, strlen(msg));
}

/* Turns the status of a Kotlin callback into an error: a BridgeError maps to its StorageError,
 * a CallbackError or an exception's text to callback_tag. Frees the error buffer. */
int cb_check(RustCallStatus *st, int bridge, int callback_tag, Err *e) {
    static const int from_bridge[] = { E_IO, E_NOT_FOUND, E_PERMISSION, E_DETACHED, E_SPACE, E_IO };
    if (st->code == 0) return 0;
    R r = r_of(st->error_buf);
    int tag = callback_tag, t;
    char *m;
    if (st->code == 1) {
        t = r_i32(&r);
        if (bridge) tag = from_bridge[t >= 1 && t <= 5 ? t : 0];
        m = r_str(&r);
    } else {
        m = malloc(st->error_buf.len + 1);
        memcpy(m, st->error_buf.data, st->error_buf.len);
        m[st->error_buf.len] = 0;
    }
    fail(e, tag, "%s", *m ? m : "callback failed");
    free(m);
    rb_free(st->error_buf);
    return -1;
}

/* ---- progress and cancellation ---- */

void xfer_init(Xfer *x, RustBuffer progress, RustBuffer cancel, Future *f, int t_cancel, int t_callback) {
    R p = r_of(progress), c = r_of(cancel);
    x->has_progress = r_u8(&p);
    x->progress = r_i64(&p);
    x->has_cancel = r_u8(&c);
    x->cancel = r_i64(&c);
    x->f = f;
    x->t_cancel = t_cancel;
    x->t_callback = t_callback;
    rb_free(progress);
    rb_free(cancel);
}

int xfer_cancelled(Xfer *x, Err *e) {
    int8_t yes = 0;
    if (x->has_cancel) {
        RustCallStatus st = {0};
        vt_cancel.is_cancelled(x->cancel, &yes, &st);
        if (cb_check(&st, 0, x->t_callback, e)) return -1;
    }
    if (yes || __atomic_load_n(&x->f->cancelled, __ATOMIC_SEQ_CST)) return fail(e, x->t_cancel, "cancelled");
    return 0;
}

int xfer_progress(Xfer *x, uint64_t done, uint64_t total, Err *e) {
    uint8_t out[8];
    RustCallStatus st = {0};
    if (!x->has_progress) return 0;
    vt_progress.on_progress(x->progress, done, total, out, &st);
    return cb_check(&st, 0, x->t_callback, e);
}

void xfer_end(Xfer *x) {
    if (x->has_progress) vt_progress.free(x->progress);
    if (x->has_cancel) vt_cancel.free(x->cancel);
}

int64_t now_ms(int monotonic) {
    struct timespec t;
    clock_gettime(monotonic ? CLOCK_MONOTONIC : CLOCK_REALTIME, &t);
    return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* ---- futures ---- */

Future *fut_new(void) {
    Future *f = calloc(1, sizeof *f);
    pthread_mutex_init(&f->mu, NULL);
    f->refs = 2; /* the Kotlin handle and the worker */
    return f;
}

static void fut_unref(Future *f) {
    pthread_mutex_lock(&f->mu);
    int last = --f->refs == 0;
    pthread_mutex_unlock(&f->mu);
    if (!last) return;
    rb_free(f->rb);
    if (f->st.code) rb_free(f->st.error_buf);
    pthread_mutex_destroy(&f->mu);
    free(f);
}

uint64_t fut_spawn(Future *f, void *(*run)(void *), void *arg) {
    pthread_t t;
    pthread_attr_t a;
    pthread_attr_init(&a);
    pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&t, &a, run, arg)) run(arg);
    pthread_attr_destroy(&a);
    return (uint64_t)(uintptr_t)f;
}

void fut_done(Future *f) {
    pthread_mutex_lock(&f->mu);
    f->done = 1;
    ContinuationCb cb = f->cb;
    f->cb = NULL;
    pthread_mutex_unlock(&f->mu);
    if (cb) cb(f->cb_data, 0);
    fut_unref(f);
}

static void fut_poll(uint64_t h, ContinuationCb cb, uint64_t data) {
    Future *f = (Future *)(uintptr_t)h;
    pthread_mutex_lock(&f->mu);
    int done = f->done;
    if (!done) f->cb = cb, f->cb_data = data;
    pthread_mutex_unlock(&f->mu);
    if (done) cb(data, 0);
}

/* Hands over the result or the error once; a second call gets an empty one. */
static Future *fut_complete(uint64_t h, RustCallStatus *st) {
    Future *f = (Future *)(uintptr_t)h;
    pthread_mutex_lock(&f->mu);
    if (!f->done) st_msg(st, "future completed before it was ready");
    else if (f->st.code) *st = f->st, f->st.code = 0;
    pthread_mutex_unlock(&f->mu);
    return f;
}

static RustBuffer fut_take(Future *f, RustCallStatus *st) {
    RustBuffer b = f->rb;
    if (st->code) return (RustBuffer){0};
    if (!b.data) b = rb_from("", 0);
    f->rb = (RustBuffer){0};
    return b;
}

#define FUTURE_FAMILY(name) \
    void ffi_storage_engine_rust_future_poll_##name(uint64_t h, ContinuationCb cb, uint64_t data) { fut_poll(h, cb, data); } \
    void ffi_storage_engine_rust_future_cancel_##name(uint64_t h) { __atomic_store_n(&((Future *)(uintptr_t)h)->cancelled, 1, __ATOMIC_SEQ_CST); } \
    void ffi_storage_engine_rust_future_free_##name(uint64_t h) { fut_unref((Future *)(uintptr_t)h); }
#define COMPLETE(name, type, value) \
    FUTURE_FAMILY(name) \
    type ffi_storage_engine_rust_future_complete_##name(uint64_t h, RustCallStatus *st) { Future *f = fut_complete(h, st); return value; }

COMPLETE(u8, int32_t, (uint8_t)f->iv)
COMPLETE(i8, int8_t, (int8_t)f->iv)
COMPLETE(u16, int32_t, (uint16_t)f->iv)
COMPLETE(i16, int16_t, (int16_t)f->iv)
COMPLETE(u32, int32_t, (int32_t)f->iv)
COMPLETE(i32, int32_t, (int32_t)f->iv)
COMPLETE(u64, int64_t, f->iv)
COMPLETE(i64, int64_t, f->iv)
COMPLETE(f32, float, (float)f->iv)
COMPLETE(f64, double, (double)f->iv)
COMPLETE(rust_buffer, RustBuffer, fut_take(f, st))
FUTURE_FAMILY(void)
void ffi_storage_engine_rust_future_complete_void(uint64_t h, RustCallStatus *st) { fut_complete(h, st); }

/* ---- callback vtables ---- */

void uniffi_storage_engine_fn_init_callback_vtable_canceltoken(const VtCancel *vt) { vt_cancel = *vt; }
void uniffi_storage_engine_fn_init_callback_vtable_progresslistener(const VtProgress *vt) { vt_progress = *vt; }
void uniffi_storage_engine_fn_init_callback_vtable_filebridge(const VtBridge *vt) { vt_bridge = *vt; }

/* Native-side CancelToken, ProgressListener and FileBridge objects: this library hands none out,
 * so a handle reaching these came from nowhere. */
#define NONE(what) st_msg(st, "no native-side " what " objects exist")
uint64_t uniffi_storage_engine_fn_clone_canceltoken(uint64_t h, RustCallStatus *st) { NONE("CancelToken"); return 0; }
void uniffi_storage_engine_fn_free_canceltoken(uint64_t h, RustCallStatus *st) { NONE("CancelToken"); }
int8_t uniffi_storage_engine_fn_method_canceltoken_is_cancelled(uint64_t h, RustCallStatus *st) { NONE("CancelToken"); return 0; }
uint64_t uniffi_storage_engine_fn_clone_progresslistener(uint64_t h, RustCallStatus *st) { NONE("ProgressListener"); return 0; }
void uniffi_storage_engine_fn_free_progresslistener(uint64_t h, RustCallStatus *st) { NONE("ProgressListener"); }
void uniffi_storage_engine_fn_method_progresslistener_on_progress(uint64_t h, uint64_t done, uint64_t total, RustCallStatus *st) { NONE("ProgressListener"); }
uint64_t uniffi_storage_engine_fn_clone_filebridge(uint64_t h, RustCallStatus *st) { NONE("FileBridge"); return 0; }
void uniffi_storage_engine_fn_free_filebridge(uint64_t h, RustCallStatus *st) { NONE("FileBridge"); }
void uniffi_storage_engine_fn_method_filebridge_close(uint64_t p, uint64_t h, RustCallStatus *st) { NONE("FileBridge"); }
void uniffi_storage_engine_fn_method_filebridge_create_dir(uint64_t p, RustBuffer path, RustCallStatus *st) { rb_free(path); NONE("FileBridge"); }
void uniffi_storage_engine_fn_method_filebridge_delete(uint64_t p, RustBuffer path, int8_t rec, RustCallStatus *st) { rb_free(path); NONE("FileBridge"); }
RustBuffer uniffi_storage_engine_fn_method_filebridge_list(uint64_t p, RustBuffer path, RustCallStatus *st) { rb_free(path); NONE("FileBridge"); return (RustBuffer){0}; }
uint64_t uniffi_storage_engine_fn_method_filebridge_open_read(uint64_t p, RustBuffer path, RustCallStatus *st) { rb_free(path); NONE("FileBridge"); return 0; }
uint64_t uniffi_storage_engine_fn_method_filebridge_open_write(uint64_t p, RustBuffer path, int8_t append, RustCallStatus *st) { rb_free(path); NONE("FileBridge"); return 0; }
RustBuffer uniffi_storage_engine_fn_method_filebridge_read_at(uint64_t p, uint64_t h, uint64_t off, int32_t len, RustCallStatus *st) { NONE("FileBridge"); return (RustBuffer){0}; }
void uniffi_storage_engine_fn_method_filebridge_rename(uint64_t p, RustBuffer from, RustBuffer to, RustCallStatus *st) { rb_free(from); rb_free(to); NONE("FileBridge"); }
RustBuffer uniffi_storage_engine_fn_method_filebridge_space(uint64_t p, RustCallStatus *st) { NONE("FileBridge"); return (RustBuffer){0}; }
RustBuffer uniffi_storage_engine_fn_method_filebridge_stat(uint64_t p, RustBuffer path, RustCallStatus *st) { rb_free(path); NONE("FileBridge"); return (RustBuffer){0}; }
void uniffi_storage_engine_fn_method_filebridge_write_chunk(uint64_t p, uint64_t h, RustBuffer data, RustCallStatus *st) { rb_free(data); NONE("FileBridge"); }

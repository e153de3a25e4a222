/* Pieces shared by the files of the storage engine stand-in: the FFI structs that JNA passes, the
 * big-endian wire format, errors, futures, the Kotlin callback vtables and MD5. */
#include <stddef.h>
#include <stdint.h>
#include <pthread.h>

#pragma GCC visibility push(hidden) /* only the UniffiLib symbols leave the library */

typedef struct { int64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef void (*ContinuationCb)(uint64_t data, int8_t poll);

/* Wire writer and reader; a reader past its end yields zeros. */
typedef struct { uint8_t *p; size_t len, cap; } W;
typedef struct { const uint8_t *p; size_t len, pos; } R;
void w_raw(W *w, const void *s, size_t n);
void w_cstr(W *w, const char *s); /* raw bytes, no length */
void w_u8(W *w, uint8_t v);
void w_i32(W *w, int32_t v);
void w_i64(W *w, int64_t v);
void w_str(W *w, const char *s);
void w_optstr(W *w, const char *s);
RustBuffer w_done(W *w);
R r_of(RustBuffer b);
uint8_t r_u8(R *r);
int32_t r_i32(R *r);
int64_t r_i64(R *r);
char *r_str(R *r);
char *r_optstr(R *r);
RustBuffer rb_from(const void *p, size_t n);
void rb_free(RustBuffer b);
char *rb_cstr(RustBuffer b); /* a top-level string argument; frees b */

/* An error: tag of StorageError or TranscodeError, 0 while there is none. */
typedef struct { int tag; char msg[1024]; } Err;
enum { E_UNSUPPORTED_PROVIDER = 1, E_INVALID_CONFIG, E_NOT_FOUND, E_PERMISSION, E_EXISTS, E_CANCELLED,
       E_UNSUPPORTED, E_IO, E_DETACHED, E_SPACE, E_NETWORK, E_CALLBACK, E_OTHER };
enum { T_FFMPEG = 3, T_IO, T_CANCELLED, T_INVALID_OPTION, T_NOT_FOUND, T_OTHER };
int fail(Err *e, int tag, const char *fmt, ...) __attribute__((format(printf, 3, 4)));
int fail_errno(Err *e, const char *what, const char *path);
RustBuffer err_buf(const Err *e, int cancelled_tag);
void st_msg(RustCallStatus *st, const char *msg);

/* Futures: one kind for all twelve families; the work runs on a thread of its own. */
typedef struct Future {
    pthread_mutex_t mu;
    int refs, done, cancelled;
    ContinuationCb cb;
    uint64_t cb_data;
    RustCallStatus st;
    RustBuffer rb;
    int64_t iv;
} Future;
Future *fut_new(void);
uint64_t fut_spawn(Future *f, void *(*run)(void *), void *arg);
void fut_done(Future *f);

/* The Kotlin callback interfaces, stored at init. Handles come from Kotlin; C frees each once. */
typedef void (*FreeFn)(uint64_t h);
typedef uint64_t (*CloneFn)(uint64_t h);
typedef struct { FreeFn free; CloneFn clone; void (*is_cancelled)(uint64_t h, int8_t *out, RustCallStatus *st); } VtCancel;
typedef struct { FreeFn free; CloneFn clone; void (*on_progress)(uint64_t h, uint64_t done, uint64_t total, void *out, RustCallStatus *st); } VtProgress;
typedef struct {
    FreeFn free; CloneFn clone;
    void (*stat)(uint64_t h, RustBuffer path, RustBuffer *out, RustCallStatus *st);
    void (*list)(uint64_t h, RustBuffer path, RustBuffer *out, RustCallStatus *st);
    void (*create_dir)(uint64_t h, RustBuffer path, void *out, RustCallStatus *st);
    void (*del)(uint64_t h, RustBuffer path, int8_t recursive, void *out, RustCallStatus *st);
    void (*rename)(uint64_t h, RustBuffer from, RustBuffer to, void *out, RustCallStatus *st);
    void (*open_read)(uint64_t h, RustBuffer path, uint64_t *out, RustCallStatus *st);
    void (*read_at)(uint64_t h, uint64_t fh, uint64_t off, int32_t len, RustBuffer *out, RustCallStatus *st);
    void (*open_write)(uint64_t h, RustBuffer path, int8_t append, uint64_t *out, RustCallStatus *st);
    void (*write_chunk)(uint64_t h, uint64_t fh, RustBuffer data, void *out, RustCallStatus *st);
    void (*close)(uint64_t h, uint64_t fh, void *out, RustCallStatus *st);
    void (*space)(uint64_t h, RustBuffer *out, RustCallStatus *st);
} VtBridge;
extern VtCancel vt_cancel;
extern VtProgress vt_progress;
extern VtBridge vt_bridge;
int cb_check(RustCallStatus *st, int bridge, int callback_tag, Err *e);

/* Progress and cancellation of one transfer: optional Kotlin handles, plus the future's cancel. */
typedef struct { int has_progress, has_cancel; uint64_t progress, cancel; Future *f; int t_cancel, t_callback; } Xfer;
void xfer_init(Xfer *x, RustBuffer progress, RustBuffer cancel, Future *f, int t_cancel, int t_callback);
int xfer_cancelled(Xfer *x, Err *e);
int xfer_progress(Xfer *x, uint64_t done, uint64_t total, Err *e);
void xfer_end(Xfer *x);

typedef struct { uint32_t h[4]; uint64_t n; uint8_t buf[64]; } Md5;
void md5_init(Md5 *m);
void md5_update(Md5 *m, const void *p, size_t n);
void md5_hex(Md5 *m, char out[33]);

int64_t now_ms(int monotonic);

#pragma GCC visibility pop

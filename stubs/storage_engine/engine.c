/* Stand-in for the native storage engine library (libstorage_engine), which cannot be had: the
 * C functions that com.tellerel.storage.UniffiLib binds through JNA. The build compiles this
 * folder into libstorage_engine.so.
 *
 * Providers cos, oss, s3 and samba keep their objects in a local folder: $STORAGE_ENGINE_ROOT
 * (default $TMPDIR/storage-engine, or /tmp/storage-engine) / <provider> / <endpoint> / <bucket> /
 * <root>, where endpoint and bucket become one folder name each (scheme dropped, characters other
 * than letters, digits, '.', '_' and '-' turned into '_', "_" when empty) and root keeps its
 * segments. Provider usb reaches its files only through the FileBridge that the app registers,
 * at <root>/<key> relative to the bridge's volume. A cos, oss or s3 target without a bucket, and a
 * samba target without a host (endpoint) or share (bucket), are refused with InvalidConfig.
 *
 * Metadata of the object <dir>/<name> sits beside it in the sidecar <dir>/.<name>.meta: UTF-8
 * lines "name: value" with lower-case names: content-type, content-disposition, cache-control,
 * content-md5 (32 lower-case hex digits of the MD5 of the bytes) and one x-storage-meta-<key>
 * line per user metadata entry. Names starting with '.' are not listed.
 *
 * Presigned PUTs: when $STORAGE_ENGINE_PRESIGN_BASE names a base URL (the server stand-in),
 * providers cos, oss and s3 report presignWrite and presignPut answers method PUT and the URL
 * <base>/<folder>/<key>?expires=<unix seconds>, where <folder>/<key> is the object's path below
 * $STORAGE_ENGINE_ROOT (each byte other than A-Z a-z 0-9 - . _ ~ / percent-encoded), with the
 * headers content-type, content-disposition and cache-control (those given) and
 * x-storage-meta-<key> per user metadata entry. The server accepts such a PUT until the expiry,
 * refuses paths with empty, "." or ".." segments or a segment starting with '.', writes the body
 * to $STORAGE_ENGINE_ROOT/<folder>/<key> (creating folders) and the sidecar from the headers it
 * got, adding content-md5 of the body.
 *
 * HEIC to JPEG and MOV to MP4 are handed to heif-convert and ffmpeg. */
#define _GNU_SOURCE
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/wait.h>
#include <unistd.h>
#include "engine.h"

typedef struct { int refs, usb; char provider[8]; char *base, *rel; } Engine;
typedef struct { int usb; uint64_t bridge; } Vol;
typedef struct { int is_dir, has_mtime; uint64_t size; int64_t mtime; } FInfo;
typedef struct { char *name; FInfo fi; } Ent;
typedef struct { Ent *a; size_t n, cap; } Vec;

static pthread_mutex_t bridge_mu = PTHREAD_MUTEX_INITIALIZER;
static uint64_t bridge;
static int has_bridge;

static char *fmt(const char *f, ...) {
    char *s;
    va_list ap;
    va_start(ap, f);
    if (vasprintf(&s, f, ap) < 0) s = NULL;
    va_end(ap);
    return s;
}

static char *join(const char *a, const char *b) { return !*a ? strdup(b) : !*b ? strdup(a) : fmt("%s/%s", a, b); }
static char *parent_of(const char *p) { const char *s = strrchr(p, '/'); return strndup(p, s ? (size_t)(s - p) : 0); }
static RustBuffer str_rb(const char *s) { return rb_from(s, strlen(s)); }

static char *side_of(const char *path) {
    const char *s = strrchr(path, '/');
    return s ? fmt("%.*s/.%s.meta", (int)(s - path), path, s + 1) : fmt(".%s.meta", path);
}

/* A key or root as slash-joined segments without empty or "." ones; NULL when one is "..". */
static char *norm(const char *key) {
    char *out = malloc(strlen(key) + 1), *o = out;
    for (const char *s = key; *s; ) {
        size_t n = strcspn(s, "/");
        if (n == 2 && s[0] == '.' && s[1] == '.') { free(out); return NULL; }
        if (n && !(n == 1 && *s == '.')) {
            if (o != out) *o++ = '/';
            memcpy(o, s, n);
            o += n;
        }
        s += n + (s[n] == '/');
    }
    *o = 0;
    return out;
}

static char *folder_name(const char *s) {
    const char *scheme = s ? strstr(s, "://") : NULL;
    char *out = strdup(scheme ? scheme + 3 : s ? s : "");
    for (char *p = out; *p; p++) if (!isalnum((unsigned char)*p) && !strchr("._-", *p)) *p = '_';
    if (strspn(out, ".") == strlen(out)) { free(out); out = strdup("_"); }
    return out;
}

static char *obj_path(Engine *g, const char *key, Err *e) {
    char *k = norm(key), *p;
    if (!k) { fail(e, E_OTHER, "invalid key %s", key); return NULL; }
    p = join(g->base, k);
    free(k);
    return p;
}

/* ---- volumes: the local file system, or the registered FileBridge for usb ---- */

static int vol_open(Engine *g, Vol *v, Err *e) {
    v->usb = g->usb;
    if (!v->usb) return 0;
    pthread_mutex_lock(&bridge_mu);
    if (has_bridge) v->bridge = vt_bridge.clone(bridge);
    int ok = has_bridge;
    pthread_mutex_unlock(&bridge_mu);
    return ok ? 0 : fail(e, E_DETACHED, "no file bridge registered");
}

static void vol_close(Vol *v) { if (v->usb) vt_bridge.free(v->bridge); }

static void r_entry(R *r, char **path, FInfo *fi) {
    *path = r_str(r);
    fi->is_dir = r_u8(r);
    fi->size = r_i64(r);
    fi->has_mtime = r_u8(r);
    fi->mtime = fi->has_mtime ? r_i64(r) : 0;
}

static void stat_info(const struct stat *s, FInfo *fi) {
    fi->is_dir = S_ISDIR(s->st_mode);
    fi->size = fi->is_dir ? 0 : s->st_size;
    fi->has_mtime = 1;
    fi->mtime = (int64_t)s->st_mtim.tv_sec * 1000 + s->st_mtim.tv_nsec / 1000000;
}

static int vol_stat(Vol *v, const char *path, FInfo *fi, Err *e) {
    if (v->usb) {
        RustBuffer out = {0};
        RustCallStatus st = {0};
        char *p;
        vt_bridge.stat(v->bridge, str_rb(path), &out, &st);
        if (cb_check(&st, 1, E_CALLBACK, e)) return -1;
        R r = r_of(out);
        r_entry(&r, &p, fi);
        free(p);
        rb_free(out);
        return 0;
    }
    struct stat s;
    if (stat(path, &s)) return fail_errno(e, "stat", path);
    stat_info(&s, fi);
    return 0;
}

static void vec_push(Vec *v, char *name, const FInfo *fi) {
    if (v->n == v->cap) v->a = realloc(v->a, (v->cap = v->cap * 2 + 16) * sizeof *v->a);
    v->a[v->n].name = name;
    v->a[v->n++].fi = *fi;
}

static void vec_free(Vec *v) {
    for (size_t i = 0; i < v->n; i++) free(v->a[i].name);
    free(v->a);
    *v = (Vec){0};
}

/* The entries of a folder by name. */
static int vol_list(Vol *v, const char *dir, Vec *out, Err *e) {
    FInfo fi;
    if (v->usb) {
        RustBuffer buf = {0};
        RustCallStatus st = {0};
        char *p;
        vt_bridge.list(v->bridge, str_rb(dir), &buf, &st);
        if (cb_check(&st, 1, E_CALLBACK, e)) return -1;
        R r = r_of(buf);
        for (int n = r_i32(&r); n > 0; n--) {
            r_entry(&r, &p, &fi);
            size_t len = strlen(p);
            while (len && p[len - 1] == '/') p[--len] = 0;
            char *s = strrchr(p, '/');
            vec_push(out, strdup(s ? s + 1 : p), &fi);
            free(p);
        }
        rb_free(buf);
        return 0;
    }
    DIR *d = opendir(dir);
    struct dirent *de;
    struct stat s;
    if (!d) return fail_errno(e, "list", dir);
    while ((de = readdir(d))) {
        if (!strcmp(de->d_name, ".") || !strcmp(de->d_name, "..") || fstatat(dirfd(d), de->d_name, &s, 0)) continue;
        stat_info(&s, &fi);
        vec_push(out, strdup(de->d_name), &fi);
    }
    closedir(d);
    return 0;
}

static int vol_mkdir(Vol *v, const char *path, Err *e) {
    if (v->usb) {
        RustCallStatus st = {0};
        uint8_t out[8];
        vt_bridge.create_dir(v->bridge, str_rb(path), out, &st);
        return cb_check(&st, 1, E_CALLBACK, e);
    }
    return mkdir(path, 0777) && errno != EEXIST ? fail_errno(e, "mkdir", path) : 0;
}

static int vol_remove(Vol *v, const char *path, Err *e) {
    if (v->usb) {
        RustCallStatus st = {0};
        uint8_t out[8];
        vt_bridge.del(v->bridge, str_rb(path), 0, out, &st);
        return cb_check(&st, 1, E_CALLBACK, e);
    }
    return remove(path) ? fail_errno(e, "delete", path) : 0;
}

/* Removes a file; one that is missing already is no error. */
static int vol_drop(Vol *v, const char *path, Err *e) {
    if (!vol_remove(v, path, e)) return 0;
    if (e->tag != E_NOT_FOUND) return -1;
    e->tag = 0;
    return 0;
}

static int vol_fopen(Vol *v, const char *path, int write, uint64_t *h, Err *e) {
    if (v->usb) {
        RustCallStatus st = {0};
        if (write) vt_bridge.open_write(v->bridge, str_rb(path), 0, h, &st);
        else vt_bridge.open_read(v->bridge, str_rb(path), h, &st);
        return cb_check(&st, 1, E_CALLBACK, e);
    }
    int fd = write ? open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0666) : open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return fail_errno(e, "open", path);
    *h = fd;
    return 0;
}

static int64_t vol_read(Vol *v, uint64_t h, uint64_t off, uint8_t *buf, size_t n, Err *e) {
    if (v->usb) {
        RustBuffer out = {0};
        RustCallStatus st = {0};
        vt_bridge.read_at(v->bridge, h, off, (int32_t)n, &out, &st);
        if (cb_check(&st, 1, E_CALLBACK, e)) return -1;
        R r = r_of(out);
        size_t got = (uint32_t)r_i32(&r);
        if (got > n || got > r.len - r.pos) got = n < r.len - r.pos ? n : r.len - r.pos;
        memcpy(buf, out.data + r.pos, got);
        rb_free(out);
        return got;
    }
    ssize_t got = pread((int)h, buf, n, off);
    return got < 0 ? fail_errno(e, "read", "") : got;
}

static int vol_write(Vol *v, uint64_t h, const uint8_t *p, size_t n, Err *e) {
    if (v->usb) {
        RustCallStatus st = {0};
        uint8_t out[8];
        W w = {0};
        w_i32(&w, (int32_t)n);
        w_raw(&w, p, n);
        vt_bridge.write_chunk(v->bridge, h, w_done(&w), out, &st);
        return cb_check(&st, 1, E_CALLBACK, e);
    }
    for (ssize_t k; n; p += k, n -= k)
        if ((k = write((int)h, p, n)) < 0) return fail_errno(e, "write", "");
    return 0;
}

static int vol_fclose(Vol *v, uint64_t h, Err *e) {
    if (v->usb) {
        RustCallStatus st = {0};
        uint8_t out[8];
        vt_bridge.close(v->bridge, h, out, &st);
        return cb_check(&st, 1, E_CALLBACK, e);
    }
    return close((int)h) ? fail_errno(e, "close", "") : 0;
}

static int vol_space(Vol *v, const char *path, uint64_t *total, uint64_t *avail, Err *e) {
    if (v->usb) {
        RustBuffer out = {0};
        RustCallStatus st = {0};
        vt_bridge.space(v->bridge, &out, &st);
        if (cb_check(&st, 1, E_CALLBACK, e)) return -1;
        R r = r_of(out);
        *total = r_i64(&r);
        *avail = r_i64(&r);
        rb_free(out);
        return 0;
    }
    struct statvfs s;
    if (statvfs(path, &s)) return fail_errno(e, "statvfs", path);
    *total = (uint64_t)s.f_blocks * s.f_frsize;
    *avail = (uint64_t)s.f_bavail * s.f_frsize;
    return 0;
}

static int mkdirs(Vol *v, const char *path, Err *e) {
    FInfo fi;
    if (!*path || !strcmp(path, "/")) return 0;
    if (!vol_stat(v, path, &fi, e)) return fi.is_dir ? 0 : fail(e, E_EXISTS, "%s is a file", path);
    if (e->tag != E_NOT_FOUND) return -1;
    e->tag = 0;
    char *parent = parent_of(path);
    int rc = mkdirs(v, parent, e);
    free(parent);
    return rc ? rc : vol_mkdir(v, path, e);
}

/* One side of a transfer: an open file of a volume, or memory. */
typedef struct { Vol *v; uint64_t h; const uint8_t *mem; W *out; } End;

/* Moves len bytes from offset off of `from` to `to` in chunks; between chunks the cancel token
 * is asked and progress is told (when x is given). */
static int pump(End *from, End *to, uint64_t off, uint64_t len, size_t chunk, Md5 *m, Xfer *x, Err *e) {
    uint8_t *buf = from->mem ? NULL : malloc(chunk);
    int rc = 0;
    for (uint64_t done = 0; done < len && !rc; ) {
        int64_t k = len - done < chunk ? len - done : chunk;
        const uint8_t *p = from->mem ? from->mem + off + done : buf;
        if ((x && xfer_cancelled(x, e)) || (!from->mem && (k = vol_read(from->v, from->h, off + done, buf, k, e)) < 0)) rc = -1;
        else if (!k) rc = fail(e, E_IO, "unexpected end of file");
        else {
            if (m) md5_update(m, p, k);
            if (to->out) w_raw(to->out, p, k);
            else rc = vol_write(to->v, to->h, p, k, e);
            done += k;
            if (!rc && x) rc = xfer_progress(x, done, len, e);
        }
    }
    free(buf);
    return rc;
}

/* A whole file as a NUL-terminated string. */
static char *read_all(Vol *v, const char *path, Err *e) {
    FInfo fi;
    uint64_t h;
    W w = {0};
    End from = { v }, to = { .out = &w };
    if (vol_stat(v, path, &fi, e) || vol_fopen(v, path, 0, &h, e)) return NULL;
    from.h = h;
    int rc = pump(&from, &to, 0, fi.size, 1 << 20, NULL, NULL, e);
    vol_fclose(v, h, e);
    w_u8(&w, 0);
    if (!rc) return (char *)w.p;
    free(w.p);
    return NULL;
}

/* The sidecar of an object, or NULL when it has none. */
static int read_side(Vol *v, const char *path, char **side, Err *e) {
    char *s = side_of(path);
    *side = read_all(v, s, e);
    free(s);
    if (*side || e->tag != E_NOT_FOUND) return *side ? 0 : -1;
    e->tag = 0;
    return 0;
}

static char *meta_get(const char *text, const char *name) {
    size_t n = strlen(name);
    for (const char *l = text; l && *l; l = strchr(l, '\n'), l = l ? l + 1 : NULL)
        if (!strncasecmp(l, name, n) && l[n] == ':') {
            const char *v = l + n + 1 + strspn(l + n + 1, " ");
            return strndup(v, strcspn(v, "\r\n"));
        }
    return NULL;
}

/* The "name: value" lines of text whose name starts with prefix, as a map without the prefix. */
static void w_lines(W *w, const char *text, const char *prefix) {
    size_t np = strlen(prefix);
    for (int pass = 0, n = 0; pass < 2; pass++) {
        if (pass) w_i32(w, n);
        for (const char *l = text; l && *l; l = strchr(l, '\n'), l = l ? l + 1 : NULL) {
            size_t k = strcspn(l, ":\n");
            if (l[k] != ':' || k <= np || strncasecmp(l, prefix, np)) continue;
            if (!pass) { n++; continue; }
            const char *v = l + k + 1 + strspn(l + k + 1, " ");
            w_i32(w, (int32_t)(k - np));
            w_raw(w, l + np, k - np);
            w_i32(w, (int32_t)strcspn(v, "\r\n"));
            w_raw(w, v, strcspn(v, "\r\n"));
        }
    }
}

/* ObjectMeta; ObjectMode 1 file, 2 folder; Md5Source 1 none, 4 computed (by the engine at write). */
static void w_meta(W *w, const char *key, const FInfo *fi, const char *side) {
    char *ct = meta_get(side, "content-type"), *md5 = meta_get(side, "content-md5");
    char *cd = meta_get(side, "content-disposition"), *cc = meta_get(side, "cache-control");
    w_str(w, key);
    w_i32(w, fi->is_dir ? 2 : 1);
    w_i64(w, fi->size);
    w_optstr(w, ct);
    w_optstr(w, md5);
    w_i32(w, md5 ? 4 : 1);
    w_optstr(w, md5);
    w_u8(w, fi->has_mtime);
    if (fi->has_mtime) w_i64(w, fi->mtime);
    w_optstr(w, cd);
    w_optstr(w, cc);
    w_optstr(w, NULL);
    w_lines(w, side, "x-storage-meta-");
    free(ct), free(md5), free(cd), free(cc);
}

static int stat_obj(Engine *g, Vol *v, const char *key, W *w, Err *e) {
    char *path = obj_path(g, key, e), *side = NULL;
    FInfo fi;
    int rc = !path || vol_stat(v, path, &fi, e) || (!fi.is_dir && read_side(v, path, &side, e)) ? -1 : 0;
    if (!rc) w_meta(w, key, &fi, side);
    free(path), free(side);
    return rc;
}

/* Objects under a prefix: a folder part up to its last '/', then a start of names. Recursive
 * listings give objects only, one-level listings also folders (key ending in '/'). */
static int walk(Vol *v, const char *dir, const char *keydir, const char *start, int recursive, Vec *out, Err *e) {
    Vec es = {0};
    int rc = 0;
    if (vol_list(v, dir, &es, e)) {
        vec_free(&es);
        if (e->tag != E_NOT_FOUND) return -1;
        e->tag = 0;
        return 0;
    }
    for (size_t i = 0; i < es.n && !rc; i++) {
        Ent *x = &es.a[i];
        if (x->name[0] == '.' || strncmp(x->name, start, strlen(start))) continue;
        char *key = join(keydir, x->name);
        if (x->fi.is_dir && recursive) {
            char *sub = join(dir, x->name);
            rc = walk(v, sub, key, "", 1, out, e);
            free(sub), free(key);
        } else {
            if (x->fi.is_dir) { char *k = fmt("%s/", key); free(key); key = k; }
            vec_push(out, key, &x->fi);
        }
    }
    vec_free(&es);
    return rc;
}

static int by_name(const void *a, const void *b) { return strcmp(((const Ent *)a)->name, ((const Ent *)b)->name); }

static int collect(Engine *g, Vol *v, const char *prefix, int recursive, uint32_t max_keys, Vec *out, Err *e) {
    const char *slash = strrchr(prefix, '/');
    char *d = strndup(prefix, slash ? (size_t)(slash - prefix) : 0), *keydir = norm(d);
    free(d);
    if (!keydir) return fail(e, E_OTHER, "invalid prefix %s", prefix);
    char *dir = join(g->base, keydir);
    int rc = walk(v, dir, keydir, slash ? slash + 1 : prefix, recursive, out, e);
    free(dir), free(keydir);
    qsort(out->a, out->n, sizeof *out->a, by_name);
    while (!rc && max_keys && out->n > max_keys) free(out->a[--out->n].name);
    return rc;
}

/* ObjectEntry list; the sidecars are read only for full metadata. */
static int w_entries(W *w, Engine *g, Vol *v, Ent *a, size_t n, int full, Err *e) {
    w_i32(w, (int32_t)n);
    for (size_t i = 0; i < n; i++) {
        char *side = NULL, *path = join(g->base, a[i].name);
        size_t len = strlen(a[i].name) - a[i].fi.is_dir;
        const char *name = a[i].name + len;
        while (name > a[i].name && name[-1] != '/') name--;
        int rc = full && !a[i].fi.is_dir ? read_side(v, path, &side, e) : 0;
        free(path);
        if (rc) return -1;
        w_str(w, a[i].name);
        w_str(w, name);
        w_meta(w, a[i].name, &a[i].fi, side);
        free(side);
    }
    return 0;
}

/* ---- calls: each async method runs on a thread of its own and completes its future ---- */

typedef struct Call Call;
struct Call {
    Future *f;
    Engine *g;
    int (*op)(Call *c, Vol *v, W *w, Err *e);
    int novol, has_end, recursive, full, video;
    char *key, *path, *dest, *side;
    RustBuffer data;
    uint64_t chunk, start, end, expire;
    uint32_t max_keys;
    uint8_t quality, preserve, overwrite;
    int64_t iv;
    Xfer x;
};

static void eng_unref(Engine *g) {
    if (__atomic_sub_fetch(&g->refs, 1, __ATOMIC_SEQ_CST)) return;
    free(g->base), free(g->rel), free(g);
}

static void *run(void *p) {
    Call *c = p;
    Future *f = c->f;
    Vol v = {0};
    W w = {0};
    Err e = {0};
    int rc = c->g && !c->novol ? vol_open(c->g, &v, &e) : 0;
    if (!rc) {
        rc = c->op(c, &v, &w, &e);
        if (c->g && !c->novol) vol_close(&v);
    }
    if (rc) {
        free(w.p);
        f->st.code = 1;
        f->st.error_buf = err_buf(&e, c->x.t_cancel);
    } else {
        if (w.p) f->rb = w_done(&w);
        f->iv = c->iv;
    }
    xfer_end(&c->x);
    if (c->g) eng_unref(c->g);
    free(c->key), free(c->path), free(c->dest), free(c->side), rb_free(c->data), free(c);
    fut_done(f);
    return NULL;
}

static Call *call(uint64_t engine, int (*op)(Call *, Vol *, W *, Err *)) {
    Call *c = calloc(1, sizeof *c);
    c->f = fut_new();
    c->g = (Engine *)(uintptr_t)engine;
    c->op = op;
    c->chunk = 1 << 20;
    c->x = (Xfer){ .f = c->f, .t_cancel = E_CANCELLED, .t_callback = E_CALLBACK };
    return c;
}

static uint64_t start(Call *c) { return fut_spawn(c->f, run, c); }

static void set_chunk(Call *c, uint64_t n) { if (n) c->chunk = n < (64u << 20) ? n : 64u << 20; }

static void side_line(W *s, const char *name, const char *key, char *value) {
    for (char *p = value; *p; p++) if (*p == '\n' || *p == '\r') *p = ' ';
    w_cstr(s, name), w_cstr(s, key), w_cstr(s, ": "), w_cstr(s, value), w_cstr(s, "\n");
    free(value);
}

/* WriteOptions: the sidecar lines (all but content-md5) and the chunk size. */
static void write_opts(Call *c, RustBuffer opts) {
    static const char *names[] = { "content-type", "content-disposition", "cache-control" };
    R r = r_of(opts);
    W s = {0};
    for (int i = 0; i < 3; i++) {
        char *v = r_optstr(&r);
        if (v) side_line(&s, names[i], "", v);
    }
    r_u8(&r);
    set_chunk(c, r_i64(&r));
    r_i32(&r);
    for (int n = r_i32(&r); n > 0; n--) {
        char *k = r_str(&r);
        for (char *p = k; *p; p++) *p = tolower((unsigned char)*p);
        side_line(&s, "x-storage-meta-", k, r_str(&r));
        free(k);
    }
    w_u8(&s, 0);
    c->side = (char *)s.p;
    rb_free(opts);
}

static int op_stat(Call *c, Vol *v, W *w, Err *e) { return stat_obj(c->g, v, c->key, w, e); }

static int op_exists(Call *c, Vol *v, W *w, Err *e) {
    FInfo fi;
    char *path = obj_path(c->g, c->key, e);
    int rc = !path ? -1 : vol_stat(v, path, &fi, e) ? (e->tag == E_NOT_FOUND ? (e->tag = 0) : -1) : (c->iv = 1, 0);
    free(path);
    return rc;
}

static int op_read(Call *c, Vol *v, W *w, Err *e) {
    FInfo fi;
    uint64_t h;
    W body = {0};
    End from = { v }, to = { .out = &body };
    char *path = obj_path(c->g, c->key, e);
    int rc = !path || vol_stat(v, path, &fi, e) ? -1 : fi.is_dir ? fail(e, E_IO, "%s is a folder", c->key) : 0;
    if (!rc && !(rc = vol_fopen(v, path, 0, &h, e))) {
        uint64_t end = c->has_end && c->end < fi.size ? c->end : fi.size, off = c->start < end ? c->start : end;
        from.h = h;
        rc = pump(&from, &to, off, end - off, c->chunk, NULL, NULL, e);
        vol_fclose(v, h, e);
    }
    w_i32(w, (int32_t)body.len);
    w_raw(w, body.p, body.len);
    free(body.p), free(path);
    return rc;
}

/* write and uploadFile: the bytes to <path>, then its sidecar; a failed copy leaves no object. */
static int op_put(Call *c, Vol *v, W *w, Err *e) {
    Vol local = {0};
    End from = { &local }, to = { v };
    FInfo fi = {0};
    Md5 m;
    char md5[33], *path = obj_path(c->g, c->key, e), *side = path ? side_of(path) : NULL, *dir = path ? parent_of(path) : NULL;
    int rc = !path ? -1 : 0, src = 0;
    if (!rc && c->path) {
        rc = vol_stat(&local, c->path, &fi, e) || vol_fopen(&local, c->path, 0, &from.h, e);
        src = !rc;
    } else if (!rc) {
        R r = r_of(c->data);
        fi.size = (uint32_t)r_i32(&r);
        if (fi.size > r.len - r.pos) fi.size = r.len - r.pos;
        from.mem = c->data.data + r.pos;
    }
    if (!rc) rc = mkdirs(v, dir, e) || vol_drop(v, side, e) || vol_fopen(v, path, 1, &to.h, e);
    if (!rc) {
        md5_init(&m);
        rc = pump(&from, &to, 0, fi.size, c->chunk, &m, &c->x, e);
        rc = vol_fclose(v, to.h, rc ? &(Err){0} : e) || rc;
        if (rc) vol_remove(v, path, &(Err){0});
    }
    if (!rc) {
        md5_hex(&m, md5);
        char *text = fmt("%scontent-md5: %s\n", c->side, md5);
        uint64_t h;
        if (!(rc = vol_fopen(v, side, 1, &h, e))) {
            rc = vol_write(v, h, (uint8_t *)text, strlen(text), e);
            rc = vol_fclose(v, h, rc ? &(Err){0} : e) || rc;
        }
        free(text);
    }
    if (!rc) rc = stat_obj(c->g, v, c->key, w, e);
    if (src) vol_fclose(&local, from.h, &(Err){0});
    free(path), free(side), free(dir);
    return rc;
}

static int op_download(Call *c, Vol *v, W *w, Err *e) {
    Vol local = {0};
    End from = { v }, to = { &local };
    FInfo fi;
    char *path = obj_path(c->g, c->key, e);
    int rc = !path || vol_stat(v, path, &fi, e) ? -1 : fi.is_dir ? fail(e, E_IO, "%s is a folder", c->key) : 0;
    if (!rc && !(rc = vol_fopen(v, path, 0, &from.h, e))) {
        if ((rc = vol_fopen(&local, c->path, 1, &to.h, e)) && e->tag == E_NOT_FOUND) e->tag = E_IO;
        if (!rc) {
            rc = pump(&from, &to, 0, fi.size, c->chunk, NULL, &c->x, e);
            rc = vol_fclose(&local, to.h, rc ? &(Err){0} : e) || rc;
            if (rc) unlink(c->path);
        }
        vol_fclose(v, from.h, &(Err){0});
    }
    if (!rc) rc = stat_obj(c->g, v, c->key, w, e);
    free(path);
    return rc;
}

static int op_delete(Call *c, Vol *v, W *w, Err *e) {
    char *path = obj_path(c->g, c->key, e), *side = path ? side_of(path) : NULL;
    int rc = !path || vol_drop(v, path, e) || vol_drop(v, side, e) ? -1 : 0;
    free(path), free(side);
    return rc;
}

static int op_list(Call *c, Vol *v, W *w, Err *e) {
    Vec out = {0};
    int rc = collect(c->g, v, c->key, c->recursive, c->max_keys, &out, e) || w_entries(w, c->g, v, out.a, out.n, c->full, e);
    vec_free(&out);
    return rc;
}

static int op_no_pages(Call *c, Vol *v, W *w, Err *e) { return fail(e, E_UNSUPPORTED, "list sessions serve no pages; use list"); }

static int presigns(Engine *g) {
    const char *base = getenv("STORAGE_ENGINE_PRESIGN_BASE");
    return base && *base && (!strcmp(g->provider, "cos") || !strcmp(g->provider, "oss") || !strcmp(g->provider, "s3"));
}

static int op_presign(Call *c, Vol *v, W *w, Err *e) {
    if (!presigns(c->g)) return fail(e, E_UNSUPPORTED, "presigned writes need provider cos, oss or s3 and STORAGE_ENGINE_PRESIGN_BASE");
    const char *base = getenv("STORAGE_ENGINE_PRESIGN_BASE");
    char *k = norm(c->key), *rel = k ? join(c->g->rel, k) : NULL, hex[4], *q;
    if (!k) return fail(e, E_OTHER, "invalid key %s", c->key);
    W u = {0};
    w_raw(&u, base, strlen(base) - (base[strlen(base) - 1] == '/'));
    w_cstr(&u, "/");
    for (const unsigned char *p = (unsigned char *)rel; *p; p++)
        if (isalnum(*p) || strchr("-._~/", *p)) w_raw(&u, p, 1);
        else snprintf(hex, sizeof hex, "%%%02X", *p), w_cstr(&u, hex);
    q = fmt("?expires=%lld", (long long)(now_ms(0) / 1000 + c->expire));
    w_cstr(&u, q);
    w_u8(&u, 0);
    w_str(w, (char *)u.p);
    w_str(w, "PUT");
    w_lines(w, c->side, "");
    free(k), free(rel), free(q), free(u.p);
    return 0;
}

/* A missing bridge or folder is a volume not mounted rather than an error. */
static int op_probe(Call *c, Vol *unused, W *w, Err *e) {
    Vol v;
    uint64_t total = 0, avail = 0;
    int mounted = !vol_open(c->g, &v, e), writable = 0;
    if (mounted) {
        writable = !mkdirs(&v, c->g->base, &(Err){0}) && (v.usb || !access(c->g->base, W_OK));
        mounted = !vol_space(&v, c->g->base, &total, &avail, e);
        vol_close(&v);
    }
    if (!mounted && e->tag != E_DETACHED && e->tag != E_NOT_FOUND) return -1;
    w_u8(w, mounted);
    w_u8(w, mounted && writable);
    w_i64(w, total);
    w_i64(w, avail);
    w_optstr(w, NULL);
    return 0;
}

/* This engine keeps no manifest: nothing to compact. */
static int op_compact(Call *c, Vol *v, W *w, Err *e) { w_u8(w, 0); return 0; }
static int op_needs_compaction(Call *c, Vol *v, W *w, Err *e) { return 0; }

/* Runs a tool, its output kept for the error text; the cancel token is asked while it runs. */
static int run_tool(char *const argv[], Xfer *x, int fail_tag, Err *e) {
    FILE *log = tmpfile();
    int fd = log ? fileno(log) : -1, status = 0, rc = 0;
    pid_t pid = log ? fork() : -1, r = 0;
    if (pid == 0) {
        dup2(fd, 1), dup2(fd, 2);
        execvp(argv[0], argv);
        _exit(127);
    }
    if (pid < 0) rc = fail(e, T_IO, "cannot start %s: %s", argv[0], strerror(errno));
    while (!rc && (r = waitpid(pid, &status, WNOHANG)) == 0) {
        if (xfer_cancelled(x, e)) {
            kill(pid, SIGKILL);
            waitpid(pid, &status, 0);
            rc = -1;
        } else usleep(50000);
    }
    if (!rc && r < 0) rc = fail(e, T_IO, "waiting for %s: %s", argv[0], strerror(errno));
    if (!rc && !(WIFEXITED(status) && WEXITSTATUS(status) == 0)) {
        char tail[600] = "";
        long end = lseek(fd, 0, SEEK_END), from = end > 599 ? end - 599 : 0;
        ssize_t n = pread(fd, tail, end - from, from);
        tail[n > 0 ? n : 0] = 0;
        rc = fail(e, fail_tag, "%s failed (exit %d): %s", argv[0], WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status), tail);
    }
    if (log) fclose(log);
    return rc;
}

/* HEIC to JPEG with heif-convert, MOV to MP4 with ffmpeg (video copied, audio to AAC), written
 * under a hidden name beside dest and renamed into place when the tool succeeds. */
static int op_transcode(Call *c, Vol *v, W *w, Err *e) {
    int64_t t0 = now_ms(1);
    struct stat s = {0};
    char q[8], *dir = parent_of(c->dest), *base = strrchr(c->dest, '/'), *tmp;
    tmp = fmt("%s%s.%s", dir, *dir || base ? "/" : "", base ? base + 1 : c->dest);
    snprintf(q, sizeof q, "%d", c->quality);
    char *heif[] = { "heif-convert", "--quiet", "-q", q, c->path, tmp, NULL };
    char *ff[] = { "ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", c->path, "-map", "0:v:0", "-map", "0:a?",
                   "-c:v", "copy", "-c:a", "aac", "-map_metadata", c->preserve ? "0" : "-1", "-movflags", "+faststart", tmp, NULL };
    int rc = stat(c->path, &s) ? fail(e, errno == ENOENT || errno == ENOTDIR ? T_NOT_FOUND : T_IO, "%s: %s", c->path, strerror(errno))
           : c->quality > 100 ? fail(e, T_INVALID_OPTION, "image quality %d is over 100", c->quality)
           : !c->overwrite && !access(c->dest, F_OK) ? fail(e, T_IO, "%s exists", c->dest)
           : xfer_cancelled(&c->x, e) || xfer_progress(&c->x, 0, s.st_size, e)
             || run_tool(c->video ? ff : heif, &c->x, c->video ? T_FFMPEG : T_OTHER, e);
    uint64_t size = s.st_size;
    if (!rc && rename(tmp, c->dest)) rc = fail(e, T_IO, "rename %s: %s", c->dest, strerror(errno));
    if (rc) unlink(tmp);
    if (!rc && stat(c->dest, &s)) rc = fail(e, T_IO, "%s: %s", c->dest, strerror(errno));
    if (!rc) rc = xfer_progress(&c->x, size, size, e);
    if (!rc) {
        w_str(w, c->path);
        w_str(w, c->dest);
        w_i64(w, s.st_size);
        w_i64(w, now_ms(1) - t0);
    }
    free(dir), free(tmp);
    return rc;
}

/* ---- exported: engine ---- */

static const char *providers[] = { "cos", "oss", "s3", "samba", "usb" };

uint64_t uniffi_storage_engine_fn_constructor_storageengine_new(RustBuffer config, RustCallStatus *st) {
    R r = r_of(config);
    char *f[8];
    for (int i = 0; i < 8; i++) f[i] = i < 2 ? r_str(&r) : r_optstr(&r);
    rb_free(config);
    Engine *g = calloc(1, sizeof *g);
    char *root = norm(f[7] ? f[7] : "");
    Err e = {0};
    for (int i = 0; i < 5; i++) if (!strcmp(f[0], providers[i])) strcpy(g->provider, providers[i]);
    if (!*g->provider) fail(&e, E_UNSUPPORTED_PROVIDER, "provider %s is not supported", f[0]);
    else if (!root) fail(&e, E_INVALID_CONFIG, "invalid root %s", f[7]);
    else if (strcmp(g->provider, "usb") && !*f[1]) fail(&e, E_INVALID_CONFIG, "%s needs a %s", g->provider, strcmp(g->provider, "samba") ? "bucket" : "share");
    else if (!strcmp(g->provider, "samba") && !(f[2] && *f[2])) fail(&e, E_INVALID_CONFIG, "samba needs a host");
    else if ((g->usb = !strcmp(g->provider, "usb"))) g->base = strdup(root), g->rel = strdup("");
    else {
        const char *env = getenv("STORAGE_ENGINE_ROOT"), *tmp = getenv("TMPDIR");
        char *ep = folder_name(f[2]), *bucket = folder_name(f[1]), *top = env && *env ? strdup(env) : fmt("%s/storage-engine", tmp && *tmp ? tmp : "/tmp");
        char *rel = fmt("%s/%s/%s", g->provider, ep, bucket);
        g->rel = join(rel, root);
        g->base = join(top, g->rel);
        free(ep), free(bucket), free(top), free(rel);
    }
    for (int i = 0; i < 8; i++) free(f[i]);
    free(root);
    if (e.tag) {
        st->code = 1;
        st->error_buf = err_buf(&e, E_CANCELLED);
        free(g);
        return 0;
    }
    g->refs = 1;
    return (uint64_t)(uintptr_t)g;
}

uint64_t uniffi_storage_engine_fn_clone_storageengine(uint64_t h, RustCallStatus *st) {
    __atomic_add_fetch(&((Engine *)(uintptr_t)h)->refs, 1, __ATOMIC_SEQ_CST);
    return h;
}

void uniffi_storage_engine_fn_free_storageengine(uint64_t h, RustCallStatus *st) { eng_unref((Engine *)(uintptr_t)h); }

RustBuffer uniffi_storage_engine_fn_method_storageengine_provider(uint64_t h, RustCallStatus *st) {
    Engine *g = (Engine *)(uintptr_t)h;
    RustBuffer b = str_rb(g->provider);
    eng_unref(g);
    return b;
}

/* No append, no multipart sizes, no copy or rename. */
RustBuffer uniffi_storage_engine_fn_method_storageengine_capabilities(uint64_t h, RustCallStatus *st) {
    Engine *g = (Engine *)(uintptr_t)h;
    W w = {0};
    w_str(&w, g->provider);
    w_raw(&w, "\1\0\1\0", 4);
    w_i64(&w, 0);
    w_i64(&w, 0);
    w_raw(&w, "\1\1\1\0\0\1", 6);
    w_u8(&w, presigns(g));
    eng_unref(g);
    return w_done(&w);
}

uint64_t uniffi_storage_engine_fn_method_storageengine_stat(uint64_t h, RustBuffer key) {
    Call *c = call(h, op_stat);
    c->key = rb_cstr(key);
    return start(c);
}

uint64_t uniffi_storage_engine_fn_method_storageengine_exists(uint64_t h, RustBuffer key) {
    Call *c = call(h, op_exists);
    c->key = rb_cstr(key);
    return start(c);
}

uint64_t uniffi_storage_engine_fn_method_storageengine_read(uint64_t h, RustBuffer key, RustBuffer range) {
    Call *c = call(h, op_read);
    R r = r_of(range);
    c->key = rb_cstr(key);
    if (r_u8(&r)) {
        c->start = r_i64(&r);
        if ((c->has_end = r_u8(&r))) c->end = r_i64(&r);
    }
    rb_free(range);
    return start(c);
}

uint64_t uniffi_storage_engine_fn_method_storageengine_delete(uint64_t h, RustBuffer key) {
    Call *c = call(h, op_delete);
    c->key = rb_cstr(key);
    return start(c);
}

uint64_t uniffi_storage_engine_fn_method_storageengine_write(uint64_t h, RustBuffer key, RustBuffer data, RustBuffer opts, RustBuffer progress, RustBuffer cancel) {
    Call *c = call(h, op_put);
    c->key = rb_cstr(key);
    c->data = data;
    write_opts(c, opts);
    xfer_init(&c->x, progress, cancel, c->f, E_CANCELLED, E_CALLBACK);
    return start(c);
}

uint64_t uniffi_storage_engine_fn_method_storageengine_upload_file(uint64_t h, RustBuffer key, RustBuffer src, RustBuffer opts, RustBuffer progress, RustBuffer cancel) {
    Call *c = call(h, op_put);
    c->key = rb_cstr(key);
    c->path = rb_cstr(src);
    write_opts(c, opts);
    xfer_init(&c->x, progress, cancel, c->f, E_CANCELLED, E_CALLBACK);
    return start(c);
}

uint64_t uniffi_storage_engine_fn_method_storageengine_download_to_file(uint64_t h, RustBuffer key, RustBuffer dest, RustBuffer opts, RustBuffer progress, RustBuffer cancel) {
    Call *c = call(h, op_download);
    R r = r_of(opts);
    c->key = rb_cstr(key);
    c->path = rb_cstr(dest);
    set_chunk(c, r_i64(&r));
    rb_free(opts);
    xfer_init(&c->x, progress, cancel, c->f, E_CANCELLED, E_CALLBACK);
    return start(c);
}

static void list_opts(RustBuffer opts, int *recursive, uint32_t *max_keys, int *full) {
    R r = r_of(opts);
    *recursive = r_u8(&r);
    *max_keys = r_i32(&r);
    *full = r_u8(&r);
    rb_free(opts);
}

uint64_t uniffi_storage_engine_fn_method_storageengine_list(uint64_t h, RustBuffer prefix, RustBuffer opts) {
    Call *c = call(h, op_list);
    c->key = rb_cstr(prefix);
    list_opts(opts, &c->recursive, &c->max_keys, &c->full);
    return start(c);
}

uint64_t uniffi_storage_engine_fn_method_storageengine_presign_put(uint64_t h, RustBuffer key, uint64_t expire_secs, RustBuffer opts) {
    Call *c = call(h, op_presign);
    c->key = rb_cstr(key);
    c->expire = expire_secs;
    c->novol = 1;
    write_opts(c, opts);
    return start(c);
}

uint64_t uniffi_storage_engine_fn_method_storageengine_probe(uint64_t h) {
    Call *c = call(h, op_probe);
    c->novol = 1;
    return start(c);
}

uint64_t uniffi_storage_engine_fn_method_storageengine_compact_manifest(uint64_t h) {
    Call *c = call(h, op_compact);
    c->novol = 1;
    return start(c);
}

uint64_t uniffi_storage_engine_fn_method_storageengine_needs_compaction(uint64_t h) {
    Call *c = call(h, op_needs_compaction);
    c->novol = 1;
    return start(c);
}

/* ---- exported: list sessions. The app lists with list, so a session is the engine handle passed
 * in, and its calls fail with Unsupported. ---- */

uint64_t uniffi_storage_engine_fn_method_storageengine_open_list_session(uint64_t h, RustBuffer prefix, RustBuffer opts, RustCallStatus *st) {
    rb_free(prefix), rb_free(opts);
    return h;
}

uint64_t uniffi_storage_engine_fn_clone_listsession(uint64_t h, RustCallStatus *st) { return uniffi_storage_engine_fn_clone_storageengine(h, st); }

void uniffi_storage_engine_fn_free_listsession(uint64_t h, RustCallStatus *st) { eng_unref((Engine *)(uintptr_t)h); }

static uint64_t no_pages(uint64_t h) {
    Call *c = call(h, op_no_pages);
    c->novol = 1;
    return start(c);
}

uint64_t uniffi_storage_engine_fn_method_listsession_next_page(uint64_t h, int32_t max) { return no_pages(h); }
uint64_t uniffi_storage_engine_fn_method_listsession_is_done(uint64_t h) { return no_pages(h); }

/* ---- exported: free functions ---- */

/* Nothing to set up: each engine reads its settings when it is built. */
void uniffi_storage_engine_fn_func_initialize(RustCallStatus *st) {}

void uniffi_storage_engine_fn_func_register_file_bridge(uint64_t h, RustCallStatus *st) {
    pthread_mutex_lock(&bridge_mu);
    uint64_t old = bridge;
    int had = has_bridge;
    bridge = h, has_bridge = 1;
    pthread_mutex_unlock(&bridge_mu);
    if (had) vt_bridge.free(old);
}

void uniffi_storage_engine_fn_func_clear_file_bridge(RustCallStatus *st) {
    pthread_mutex_lock(&bridge_mu);
    int had = has_bridge;
    has_bridge = 0;
    pthread_mutex_unlock(&bridge_mu);
    if (had) vt_bridge.free(bridge);
}

/* Each provider with its id for a name. */
RustBuffer uniffi_storage_engine_fn_func_supported_providers(RustCallStatus *st) {
    W w = {0};
    w_i32(&w, 5);
    for (int i = 0; i < 5; i++) w_str(&w, providers[i]), w_str(&w, providers[i]);
    return w_done(&w);
}

static uint64_t transcode(RustBuffer src, RustBuffer dest, RustBuffer opts, RustBuffer progress, RustBuffer cancel, int video) {
    Call *c = call(0, op_transcode);
    R r = r_of(opts);
    c->path = rb_cstr(src);
    c->dest = rb_cstr(dest);
    c->quality = r_u8(&r);
    c->preserve = r_u8(&r);
    c->overwrite = r_u8(&r);
    c->video = video;
    rb_free(opts);
    xfer_init(&c->x, progress, cancel, c->f, T_CANCELLED, T_OTHER);
    return start(c);
}

uint64_t uniffi_storage_engine_fn_func_transcode_heic_to_jpg(RustBuffer src, RustBuffer dest, RustBuffer opts, RustBuffer progress, RustBuffer cancel) {
    return transcode(src, dest, opts, progress, cancel, 0);
}

uint64_t uniffi_storage_engine_fn_func_transcode_mov_to_mp4(RustBuffer src, RustBuffer dest, RustBuffer opts, RustBuffer progress, RustBuffer cancel) {
    return transcode(src, dest, opts, progress, cancel, 1);
}

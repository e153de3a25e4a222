/*
 * Stand-in for libsale_license, the native licence client the app loads through JNA
 * (net.norvezo.salelicense), and for the licence server behind it; neither can be had here.
 *
 * It speaks the client's binding contract (version 26, the same method checksums) and keeps each
 * client's apiBase and productSlug, but no licence server is reachable from it and it holds no key:
 * requesting a code, activating and refreshing fail with a Network error, a stored token is never
 * trusted (cachedStatus is always Unlicensed), and purchaseUrl points at the product's page under
 * apiBase. It never grants a licence.
 */
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    uint64_t capacity;
    uint64_t len;
    uint8_t *data;
} RustBuffer;

typedef struct {
    int8_t code;
    RustBuffer error_buf;
} RustCallStatus;

typedef struct {
    atomic_long refs;
    char *api_base;
    char *product_slug;
} LicenseClient;

enum { CALL_ERROR = 1 };
enum { ERR_NETWORK = 1 };
enum { STATUS_UNLICENSED = 1 };

static const char NO_SERVER[] = "no licence server is reachable: this build carries only a stand-in licence client";

uint32_t ffi_sale_license_uniffi_contract_version(void) { return 26; }
uint16_t uniffi_sale_license_checksum_method_licenseclient_activate(void) { return 53116; }
uint16_t uniffi_sale_license_checksum_method_licenseclient_cached_status(void) { return 47493; }
uint16_t uniffi_sale_license_checksum_method_licenseclient_purchase_url(void) { return 37815; }
uint16_t uniffi_sale_license_checksum_method_licenseclient_refresh(void) { return 46858; }
uint16_t uniffi_sale_license_checksum_method_licenseclient_request_otp(void) { return 12344; }
uint16_t uniffi_sale_license_checksum_constructor_licenseclient_new(void) { return 64793; }

/* data is never NULL, even for size 0, and len is exact: the Kotlin side relies on both. */
RustBuffer ffi_sale_license_rustbuffer_alloc(uint64_t size, RustCallStatus *st) {
    (void)st;
    RustBuffer b = { size, size, calloc(size ? size : 1, 1) };
    return b;
}

void ffi_sale_license_rustbuffer_free(RustBuffer buf, RustCallStatus *st) {
    (void)st;
    free(buf.data);
}

/* Arguments arrive owned by the callee, so each one is consumed here. */
static char *take_string(RustBuffer b) {
    char *s = malloc(b.len + 1);
    memcpy(s, b.data, b.len);
    s[b.len] = 0;
    ffi_sale_license_rustbuffer_free(b, NULL);
    return s;
}

static void put_i32(uint8_t *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

/* LicenseError::Network(msg): i32 tag, then the message as i32 length + UTF-8. */
static void fail_network(RustCallStatus *st) {
    uint32_t n = sizeof NO_SERVER - 1;
    RustBuffer b = ffi_sale_license_rustbuffer_alloc(8 + n, NULL);
    put_i32(b.data, ERR_NETWORK);
    put_i32(b.data + 4, n);
    memcpy(b.data + 8, NO_SERVER, n);
    st->code = CALL_ERROR;
    st->error_buf = b;
}

static void release(LicenseClient *c) {
    if (atomic_fetch_sub(&c->refs, 1) == 1) {
        free(c->api_base);
        free(c->product_slug);
        free(c);
    }
}

void *uniffi_sale_license_fn_constructor_licenseclient_new(RustBuffer api_base, RustBuffer product_slug,
        RustBuffer product_api_token, RustBuffer public_key_hex, RustCallStatus *st) {
    (void)st;
    LicenseClient *c = malloc(sizeof *c);
    atomic_init(&c->refs, 1);
    c->api_base = take_string(api_base);
    c->product_slug = take_string(product_slug);
    /* Token and key would only serve talks with the server, which this client never has. */
    ffi_sale_license_rustbuffer_free(product_api_token, NULL);
    ffi_sale_license_rustbuffer_free(public_key_hex, NULL);
    return c;
}

void *uniffi_sale_license_fn_clone_licenseclient(void *ptr, RustCallStatus *st) {
    (void)st;
    atomic_fetch_add(&((LicenseClient *)ptr)->refs, 1);
    return ptr;
}

void uniffi_sale_license_fn_free_licenseclient(void *ptr, RustCallStatus *st) {
    (void)st;
    release(ptr);
}

/* Each method receives its own reference to the client and drops it when done. */
void uniffi_sale_license_fn_method_licenseclient_request_otp(void *ptr, RustBuffer email, RustCallStatus *st) {
    ffi_sale_license_rustbuffer_free(email, NULL);
    fail_network(st);
    release(ptr);
}

RustBuffer uniffi_sale_license_fn_method_licenseclient_activate(void *ptr, RustBuffer email, RustBuffer code,
        RustBuffer device_id, RustBuffer device_name, RustBuffer platform, RustCallStatus *st) {
    RustBuffer none = { 0, 0, NULL };
    ffi_sale_license_rustbuffer_free(email, NULL);
    ffi_sale_license_rustbuffer_free(code, NULL);
    ffi_sale_license_rustbuffer_free(device_id, NULL);
    ffi_sale_license_rustbuffer_free(device_name, NULL);
    ffi_sale_license_rustbuffer_free(platform, NULL);
    fail_network(st);
    release(ptr);
    return none;
}

RustBuffer uniffi_sale_license_fn_method_licenseclient_refresh(void *ptr, RustBuffer token, RustCallStatus *st) {
    RustBuffer none = { 0, 0, NULL };
    ffi_sale_license_rustbuffer_free(token, NULL);
    fail_network(st);
    release(ptr);
    return none;
}

/* A token counts only when its signature checks against the server's key; without a key none does. */
RustBuffer uniffi_sale_license_fn_method_licenseclient_cached_status(void *ptr, RustBuffer token, RustCallStatus *st) {
    (void)st;
    RustBuffer b = ffi_sale_license_rustbuffer_alloc(4, NULL);
    ffi_sale_license_rustbuffer_free(token, NULL);
    put_i32(b.data, STATUS_UNLICENSED);
    release(ptr);
    return b;
}

RustBuffer uniffi_sale_license_fn_method_licenseclient_purchase_url(void *ptr, RustCallStatus *st) {
    LicenseClient *c = ptr;
    size_t base = strlen(c->api_base);
    (void)st;
    while (base > 0 && c->api_base[base - 1] == '/')
        base--;
    int n = snprintf(NULL, 0, "%.*s/zh/apps/%s", (int)base, c->api_base, c->product_slug);
    RustBuffer b = ffi_sale_license_rustbuffer_alloc(n + 1, NULL);
    snprintf((char *)b.data, n + 1, "%.*s/zh/apps/%s", (int)base, c->api_base, c->product_slug);
    b.len = n; /* a top-level string has no terminator */
    release(ptr);
    return b;
}

/*
 * Binds the storage_engine native library to Kotlin through JNA direct mapping and declares the
 * native entry points the bindings call. Native objects are addressed by Long handles, each with
 * its own clone and free function, and their methods take that handle first as ptr. A function
 * whose last argument is a UniffiRustCallStatus runs synchronously and reports failure through
 * that structure. One that returns a Long without a status starts a Rust future, which is then
 * driven with the matching rust_future poll, complete and free functions. Compound values cross as
 * RustBuffer and are managed with the rustbuffer functions.
 */
package com.tellerel.storage

import com.sun.jna.Native

/**
 * The init block runs once, on the first access to this object, and none of the external functions
 * below can be called before it finishes.
 */
internal object UniffiLib {
    // Cleaner shared by all native objects of the library
    internal val CLEANER: UniffiCleaner by lazy { UniffiCleaner.create() }
    /**
     * Native.register binds each external function here to the symbol of the same name in the
     * library that findLibraryName picks. The three callback-interface objects are handed this
     * object only after that binding, so any external call they make is already linked. If the
     * library fails to load, this initializer throws and the object stays unusable.
     */
    init { Native.register(UniffiLib::class.java, findLibraryName(componentName = "storage_engine")); uniffiCallbackInterfaceCancelToken.register(this); uniffiCallbackInterfaceFileBridge.register(this); uniffiCallbackInterfaceProgressListener.register(this) }
    /**
     * clone gives a further handle to the cancel token and free releases one handle, so every
     * handle, including each one clone returns, needs its own free.
     */
    external fun uniffi_storage_engine_fn_clone_canceltoken(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun uniffi_storage_engine_fn_free_canceltoken(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The Boolean result comes back as a Byte for the caller to convert. It is meaningful only
     * when the status written into uniffi_out_err reports success.
     */
    external fun uniffi_storage_engine_fn_method_canceltoken_is_cancelled(`ptr`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    external fun uniffi_storage_engine_fn_clone_filebridge(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun uniffi_storage_engine_fn_free_filebridge(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Every filebridge method takes the bridge handle as ptr. close, read_at and write_chunk also
     * take a second Long, the open-file handle returned by open_read or open_write.
     */
    external fun uniffi_storage_engine_fn_method_filebridge_close(`ptr`: Long,`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_storage_engine_fn_method_filebridge_create_dir(`ptr`: Long,`path`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * recursive and append cross as a Byte, the form a Boolean takes at this boundary.
     */
    external fun uniffi_storage_engine_fn_method_filebridge_delete(`ptr`: Long,`path`: RustBuffer.ByValue,`recursive`: Byte,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * list, space and stat return their result serialized in a RustBuffer that belongs to the
     * caller once the call returns.
     */
    external fun uniffi_storage_engine_fn_method_filebridge_list(`ptr`: Long,`path`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_storage_engine_fn_method_filebridge_open_read(`ptr`: Long,`path`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun uniffi_storage_engine_fn_method_filebridge_open_write(`ptr`: Long,`path`: RustBuffer.ByValue,`append`: Byte,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * offset is a Long but len is an Int, so a single read asks for at most Int.MAX_VALUE bytes.
     * The bytes come back in a RustBuffer.
     */
    external fun uniffi_storage_engine_fn_method_filebridge_read_at(`ptr`: Long,`handle`: Long,`offset`: Long,`len`: Int,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_storage_engine_fn_method_filebridge_rename(`ptr`: Long,`from`: RustBuffer.ByValue,`to`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_storage_engine_fn_method_filebridge_space(`ptr`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_storage_engine_fn_method_filebridge_stat(`ptr`: Long,`path`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_storage_engine_fn_method_filebridge_write_chunk(`ptr`: Long,`handle`: Long,`data`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_storage_engine_fn_clone_listsession(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun uniffi_storage_engine_fn_free_listsession(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The list-session methods take no uniffi_out_err and return a future handle. Their errors
     * appear only when the matching rust_future complete function is called.
     */
    external fun uniffi_storage_engine_fn_method_listsession_is_done(`ptr`: Long,
    ): Long
    external fun uniffi_storage_engine_fn_method_listsession_next_page(`ptr`: Long,`max`: Int,
    ): Long
    external fun uniffi_storage_engine_fn_clone_progresslistener(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun uniffi_storage_engine_fn_free_progresslistener(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The two counts pass as plain Longs to the listener behind ptr.
     */
    external fun uniffi_storage_engine_fn_method_progresslistener_on_progress(`ptr`: Long,`transferred`: Long,`total`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_storage_engine_fn_clone_storageengine(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun uniffi_storage_engine_fn_free_storageengine(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The constructor takes the serialized config and returns the new engine handle, which is
     * released later with free_storageengine.
     */
    external fun uniffi_storage_engine_fn_constructor_storageengine_new(`config`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * capabilities, provider and open_list_session are the only engine methods called with
     * uniffi_out_err. The engine's other methods each return a future handle.
     */
    external fun uniffi_storage_engine_fn_method_storageengine_capabilities(`ptr`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_storage_engine_fn_method_storageengine_compact_manifest(`ptr`: Long,
    ): Long
    external fun uniffi_storage_engine_fn_method_storageengine_delete(`ptr`: Long,`key`: RustBuffer.ByValue,
    ): Long
    /**
     * progress and cancel arrive as RustBuffer rather than as Long handles, so they are serialized
     * along with key, dest and opts.
     */
    external fun uniffi_storage_engine_fn_method_storageengine_download_to_file(`ptr`: Long,`key`: RustBuffer.ByValue,`dest`: RustBuffer.ByValue,`opts`: RustBuffer.ByValue,`progress`: RustBuffer.ByValue,`cancel`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_storage_engine_fn_method_storageengine_exists(`ptr`: Long,`key`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_storage_engine_fn_method_storageengine_list(`ptr`: Long,`prefix`: RustBuffer.ByValue,`opts`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_storage_engine_fn_method_storageengine_needs_compaction(`ptr`: Long,
    ): Long
    /**
     * Returns the list session handle synchronously; the session is then paged through with
     * listsession_next_page.
     */
    external fun uniffi_storage_engine_fn_method_storageengine_open_list_session(`ptr`: Long,`prefix`: RustBuffer.ByValue,`opts`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * expireSecs passes as a plain Long, while key and opts are serialized.
     */
    external fun uniffi_storage_engine_fn_method_storageengine_presign_put(`ptr`: Long,`key`: RustBuffer.ByValue,`expireSecs`: Long,`opts`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_storage_engine_fn_method_storageengine_probe(`ptr`: Long,
    ): Long
    external fun uniffi_storage_engine_fn_method_storageengine_provider(`ptr`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_storage_engine_fn_method_storageengine_read(`ptr`: Long,`key`: RustBuffer.ByValue,`range`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_storage_engine_fn_method_storageengine_stat(`ptr`: Long,`key`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_storage_engine_fn_method_storageengine_upload_file(`ptr`: Long,`key`: RustBuffer.ByValue,`src`: RustBuffer.ByValue,`opts`: RustBuffer.ByValue,`progress`: RustBuffer.ByValue,`cancel`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_storage_engine_fn_method_storageengine_write(`ptr`: Long,`key`: RustBuffer.ByValue,`data`: RustBuffer.ByValue,`opts`: RustBuffer.ByValue,`progress`: RustBuffer.ByValue,`cancel`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_storage_engine_fn_func_clear_file_bridge(uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * initialize and clear_file_bridge take no argument apart from the call status.
     */
    external fun uniffi_storage_engine_fn_func_initialize(uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The bridge passes as a Long handle, not as a RustBuffer.
     */
    external fun uniffi_storage_engine_fn_func_register_file_bridge(`bridge`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_storage_engine_fn_func_supported_providers(uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Both transcoders are free functions that return a future handle and take the same progress
     * and cancel arguments as the engine's transfer methods.
     */
    external fun uniffi_storage_engine_fn_func_transcode_heic_to_jpg(`src`: RustBuffer.ByValue,`dest`: RustBuffer.ByValue,`opts`: RustBuffer.ByValue,`progress`: RustBuffer.ByValue,`cancel`: RustBuffer.ByValue,
    ): Long
    external fun uniffi_storage_engine_fn_func_transcode_mov_to_mp4(`src`: RustBuffer.ByValue,`dest`: RustBuffer.ByValue,`opts`: RustBuffer.ByValue,`progress`: RustBuffer.ByValue,`cancel`: RustBuffer.ByValue,
    ): Long
    /**
     * alloc, from_bytes and reserve each hand back a RustBuffer.ByValue. After reserve, the
     * returned buffer is the one to keep using, and each buffer goes to rustbuffer_free exactly
     * once.
     */
    external fun ffi_storage_engine_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun ffi_storage_engine_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun ffi_storage_engine_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun ffi_storage_engine_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Each result type has four functions used in a fixed order. poll registers callback with
     * callbackData and is repeated until the callback reports the future ready. complete then
     * yields the value and fills uniffi_out_err, and free releases the handle last. cancel may be
     * called before completion.
     */
    external fun ffi_storage_engine_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * The suffix used for poll, complete and free must match the return type of the native call
     * that produced the handle.
     */
    external fun ffi_storage_engine_rust_future_complete_u8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    external fun ffi_storage_engine_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_free_i8(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_complete_i8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    external fun ffi_storage_engine_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_free_u16(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_complete_u16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    external fun ffi_storage_engine_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_free_i16(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_complete_i16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Short
    external fun ffi_storage_engine_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_free_u32(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_complete_u32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    external fun ffi_storage_engine_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_free_i32(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_complete_i32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    external fun ffi_storage_engine_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_free_u64(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_complete_u64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun ffi_storage_engine_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_free_i64(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_complete_i64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun ffi_storage_engine_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_free_f32(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_complete_f32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Float
    external fun ffi_storage_engine_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_free_f64(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_complete_f64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Double
    external fun ffi_storage_engine_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    /**
     * Every future whose result is a RustBuffer completes through this variant, and the caller
     * owns the returned buffer.
     */
    external fun ffi_storage_engine_rust_future_complete_rust_buffer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun ffi_storage_engine_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_cancel_void(`handle`: Long,
    ): Unit
    external fun ffi_storage_engine_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * The void variant returns nothing, so after complete only the status in uniffi_out_err tells
     * success from error.
     */
    external fun ffi_storage_engine_rust_future_complete_void(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * These pass the vtables through which native code calls into Kotlin for the three callback
     * interfaces. Under JNA, a callback object must stay strongly referenced for as long as native
     * code may call it.
     */
    external fun uniffi_storage_engine_fn_init_callback_vtable_canceltoken(`vtable`: UniffiVTableCallbackInterfaceCancelToken,
    ): Unit
    external fun uniffi_storage_engine_fn_init_callback_vtable_filebridge(`vtable`: UniffiVTableCallbackInterfaceFileBridge,
    ): Unit
    external fun uniffi_storage_engine_fn_init_callback_vtable_progresslistener(`vtable`: UniffiVTableCallbackInterfaceProgressListener,
    ): Unit
    
}

/*
 * Declares the JNA binding for the library's integrity entry points: one no-argument function
 * returning the contract version as an Int, and 37 no-argument functions each returning a Short
 * checksum. JNA resolves each method by its exact name against the library's exported symbols, so
 * these names must match the native exports character for character. uniffiCheckContractApiVersion
 * and uniffiCheckApiChecksums call these and compare each result with a fixed constant, throwing
 * RuntimeException on the first mismatch.
 */
package app.galretro.core

import com.sun.jna.Library

/**
 * Contract-version and checksum entry points used to verify the loaded native library.
 */
internal interface IntegrityCheckingUniffiLib : Library {
    
    /**
     * Compared with the hard-coded 29 in uniffiCheckContractApiVersion.
     */
    fun ffi_gc_core_uniffi_contract_version(
    ): kotlin.Int
    
    /**
     * The only checksum here for something other than the client type; the rest cover client
     * methods and, last, its constructor.
     */
    fun uniffi_gc_core_checksum_method_eventlistener_on_event(
    ): kotlin.Short
    
    /**
     * JNA looks up each symbol when the method is first invoked, so a name absent from the loaded
     * library surfaces as UnsatisfiedLinkError at that call, not when Native.load returns.
     */
    fun uniffi_gc_core_checksum_method_gcclient_add_reaction(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_connect(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_connect_with_token(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_delete_message(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_disconnect(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_edit_message(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_fetch(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_logout(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_mark_read(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_register(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_remove_reaction(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_request_history(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_request_private_history(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_send_message(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_send_message_inner(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_send_typing(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_send_typing_dm(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_set_display_name(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_set_identity_color(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_upload(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_upload_avatar(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_is_active(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_join(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_leave(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_pull_playback(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_push_capture(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_self_transmitting(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_set_deafened(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_set_muted(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_set_ptt_active(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_set_ptt_enabled(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_set_user_muted(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_set_user_volume(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_set_vad_sensitivity(
    ): kotlin.Short
    
    fun uniffi_gc_core_checksum_method_gcclient_voice_speaking(
    ): kotlin.Short
    
    /**
     * Checked last by uniffiCheckApiChecksums.
     */
    fun uniffi_gc_core_checksum_constructor_gcclient_new(
    ): kotlin.Short
    
}

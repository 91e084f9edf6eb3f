//! gc_core: the native engine behind the Kotlin bindings in app.galretro.core (loaded by JNA).
//! This file holds the C ABI: RustBuffer, RustCallStatus, the callback vtable and every exported
//! symbol the bindings call, with the checksums their loader expects.

// The exported functions are C entry points: their raw pointers come from the bindings.
#![allow(clippy::not_unsafe_ptr_arg_deref)]

mod client;
mod codec;
mod http;
mod voice;

use client::*;
use codec::{AttachmentInfo, Reader, Writer};
use std::ffi::c_void;
use std::panic::{catch_unwind, AssertUnwindSafe};
use std::sync::{Arc, Mutex};

/// A byte buffer owned by this library: `data` is a boxed slice of `capacity` bytes, `len` used.
#[repr(C)]
pub struct RustBuffer {
    capacity: u64,
    len: u64,
    data: *mut u8,
}

impl RustBuffer {
    fn from_vec(v: Vec<u8>) -> Self {
        let len = v.len() as u64;
        let data = Box::into_raw(v.into_boxed_slice()) as *mut u8;
        RustBuffer { capacity: len, len, data }
    }

    /// Takes ownership of a buffer handed in (allocated by ffi_gc_core_rustbuffer_alloc).
    fn into_vec(self) -> Vec<u8> {
        if self.data.is_null() {
            return Vec::new();
        }
        let slice = std::ptr::slice_from_raw_parts_mut(self.data, self.capacity as usize);
        let mut v = unsafe { Box::from_raw(slice) }.into_vec();
        v.truncate(self.len as usize);
        v
    }

    fn empty() -> Self {
        RustBuffer { capacity: 0, len: 0, data: std::ptr::null_mut() }
    }
}

#[repr(C)]
pub struct RustCallStatus {
    code: i8,
    error_buf: RustBuffer,
}

/// The EventListener vtable as the bindings lay it out (UniffiVTableCallbackInterfaceEventListener).
#[repr(C)]
#[derive(Clone, Copy)]
pub struct VTable {
    on_event: extern "C" fn(u64, RustBuffer, *mut c_void, *mut RustCallStatus),
    free: extern "C" fn(u64),
}

impl VTable {
    fn on_event(&self, handle: u64, event: Vec<u8>) {
        let mut status = RustCallStatus { code: 0, error_buf: RustBuffer::empty() };
        let mut out = 0u64;
        (self.on_event)(handle, RustBuffer::from_vec(event), &mut out as *mut u64 as *mut c_void, &mut status);
        if status.code != 0 {
            drop(status.error_buf.into_vec());
        }
    }
}

/// The vtable registered last; each client keeps the one current when it was made.
static VTABLE: Mutex<Option<VTable>> = Mutex::new(None);

trait FfiDefault {
    fn ffi_default() -> Self;
}
impl FfiDefault for () {
    fn ffi_default() {}
}
impl FfiDefault for i8 {
    fn ffi_default() -> i8 {
        0
    }
}
impl FfiDefault for RustBuffer {
    fn ffi_default() -> Self {
        RustBuffer::empty()
    }
}
impl FfiDefault for *const c_void {
    fn ffi_default() -> Self {
        std::ptr::null()
    }
}

/// Runs `f`: an Err becomes code 1 with CoreError.Http(detail), a panic code 2 with its message.
fn call<R: FfiDefault>(status: *mut RustCallStatus, f: impl FnOnce() -> codec::Result<R>) -> R {
    let (code, buf) = match catch_unwind(AssertUnwindSafe(f)) {
        Ok(Ok(v)) => return v,
        Ok(Err(detail)) => {
            let mut w = Writer::new();
            w.i32(1);
            w.str(&detail);
            (1, w.0)
        }
        Err(p) => {
            let msg = p
                .downcast_ref::<&str>()
                .map(|s| s.to_string())
                .or_else(|| p.downcast_ref::<String>().cloned())
                .unwrap_or_else(|| "panic".into());
            (2, msg.into_bytes())
        }
    };
    if let Some(s) = unsafe { status.as_mut() } {
        s.code = code;
        s.error_buf = RustBuffer::from_vec(buf);
    }
    R::ffi_default()
}

/// The client behind a pointer the bindings cloned for this call; the call consumes that clone.
fn client(ptr: *const c_void) -> Arc<GcClient> {
    unsafe { Arc::from_raw(ptr as *const GcClient) }
}

/// A top-level string argument: its bytes without a length prefix.
fn string(b: RustBuffer) -> String {
    String::from_utf8(b.into_vec()).unwrap_or_else(|e| String::from_utf8_lossy(e.as_bytes()).into_owned())
}

fn list_i64(v: &[i64]) -> RustBuffer {
    let mut w = Writer::new();
    w.i32(v.len() as i32);
    v.iter().for_each(|&x| w.i64(x));
    RustBuffer::from_vec(w.0)
}

macro_rules! checksums {
    ($($name:ident = $value:expr;)*) => {$(
        #[no_mangle]
        pub extern "C" fn $name() -> i16 {
            $value
        }
    )*};
}

checksums! {
    uniffi_gc_core_checksum_method_eventlistener_on_event = 20905;
    uniffi_gc_core_checksum_method_gcclient_add_reaction = -1817;
    uniffi_gc_core_checksum_method_gcclient_connect = 16272;
    uniffi_gc_core_checksum_method_gcclient_connect_with_token = -27594;
    uniffi_gc_core_checksum_method_gcclient_delete_message = -23024;
    uniffi_gc_core_checksum_method_gcclient_disconnect = 20246;
    uniffi_gc_core_checksum_method_gcclient_edit_message = -3523;
    uniffi_gc_core_checksum_method_gcclient_fetch = -14909;
    uniffi_gc_core_checksum_method_gcclient_logout = -28252;
    uniffi_gc_core_checksum_method_gcclient_mark_read = -12331;
    uniffi_gc_core_checksum_method_gcclient_register = -17724;
    uniffi_gc_core_checksum_method_gcclient_remove_reaction = -5212;
    uniffi_gc_core_checksum_method_gcclient_request_history = -18011;
    uniffi_gc_core_checksum_method_gcclient_request_private_history = -11240;
    uniffi_gc_core_checksum_method_gcclient_send_message = -24568;
    uniffi_gc_core_checksum_method_gcclient_send_message_inner = -29287;
    uniffi_gc_core_checksum_method_gcclient_send_typing = -6913;
    uniffi_gc_core_checksum_method_gcclient_send_typing_dm = 14566;
    uniffi_gc_core_checksum_method_gcclient_set_display_name = 3477;
    uniffi_gc_core_checksum_method_gcclient_set_identity_color = 25959;
    uniffi_gc_core_checksum_method_gcclient_upload = 14558;
    uniffi_gc_core_checksum_method_gcclient_upload_avatar = -11423;
    uniffi_gc_core_checksum_method_gcclient_voice_is_active = 14282;
    uniffi_gc_core_checksum_method_gcclient_voice_join = -31998;
    uniffi_gc_core_checksum_method_gcclient_voice_leave = 4676;
    uniffi_gc_core_checksum_method_gcclient_voice_pull_playback = 17650;
    uniffi_gc_core_checksum_method_gcclient_voice_push_capture = -19367;
    uniffi_gc_core_checksum_method_gcclient_voice_self_transmitting = -11641;
    uniffi_gc_core_checksum_method_gcclient_voice_set_deafened = -18850;
    uniffi_gc_core_checksum_method_gcclient_voice_set_muted = -6687;
    uniffi_gc_core_checksum_method_gcclient_voice_set_ptt_active = 14928;
    uniffi_gc_core_checksum_method_gcclient_voice_set_ptt_enabled = 18441;
    uniffi_gc_core_checksum_method_gcclient_voice_set_user_muted = 32701;
    uniffi_gc_core_checksum_method_gcclient_voice_set_user_volume = -8361;
    uniffi_gc_core_checksum_method_gcclient_voice_set_vad_sensitivity = 9096;
    uniffi_gc_core_checksum_method_gcclient_voice_speaking = 24311;
    uniffi_gc_core_checksum_constructor_gcclient_new = -13732;
}

#[no_mangle]
pub extern "C" fn ffi_gc_core_uniffi_contract_version() -> u32 {
    29
}

#[no_mangle]
pub extern "C" fn ffi_gc_core_rustbuffer_alloc(size: i64, status: *mut RustCallStatus) -> RustBuffer {
    call(status, || Ok(RustBuffer::from_vec(vec![0; size.max(0) as usize])))
}

#[no_mangle]
pub extern "C" fn ffi_gc_core_rustbuffer_free(buf: RustBuffer, status: *mut RustCallStatus) {
    call(status, || {
        drop(buf.into_vec());
        Ok(())
    })
}

/// Keeps a copy of the vtable the bindings pass by pointer.
#[no_mangle]
pub extern "C" fn uniffi_gc_core_fn_init_callback_vtable_eventlistener(vtable: *const VTable) {
    if let Some(v) = unsafe { vtable.as_ref() } {
        *VTABLE.lock().unwrap_or_else(|e| e.into_inner()) = Some(*v);
    }
}

/// `listener` is the EventListener's handle (a number, passed as a pointer-sized value).
#[no_mangle]
pub extern "C" fn uniffi_gc_core_fn_constructor_gcclient_new(listener: *const c_void, status: *mut RustCallStatus) -> *const c_void {
    call(status, || {
        let vtable = VTABLE.lock().unwrap_or_else(|e| e.into_inner()).ok_or("no EventListener vtable registered")?;
        Ok(Arc::into_raw(Arc::new(GcClient::new(vtable, listener as u64))) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_gc_core_fn_clone_gcclient(ptr: *const c_void, status: *mut RustCallStatus) -> *const c_void {
    call(status, || {
        unsafe { Arc::increment_strong_count(ptr as *const GcClient) };
        Ok(ptr)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_gc_core_fn_free_gcclient(ptr: *const c_void, status: *mut RustCallStatus) {
    call(status, || {
        drop(client(ptr));
        Ok(())
    })
}

/// An EventListener reached from the bindings' side is the foreign handle itself: its calls go
/// back through the registered vtable.
#[no_mangle]
pub extern "C" fn uniffi_gc_core_fn_clone_eventlistener(ptr: *const c_void, status: *mut RustCallStatus) -> *const c_void {
    call(status, || Ok(ptr))
}

#[no_mangle]
pub extern "C" fn uniffi_gc_core_fn_free_eventlistener(ptr: *const c_void, status: *mut RustCallStatus) {
    call(status, || {
        let vtable = VTABLE.lock().unwrap_or_else(|e| e.into_inner()).ok_or("no EventListener vtable registered")?;
        (vtable.free)(ptr as u64);
        Ok(())
    })
}

#[no_mangle]
pub extern "C" fn uniffi_gc_core_fn_method_eventlistener_on_event(ptr: *const c_void, event: RustBuffer, status: *mut RustCallStatus) {
    call(status, || {
        let vtable = VTABLE.lock().unwrap_or_else(|e| e.into_inner()).ok_or("no EventListener vtable registered")?;
        vtable.on_event(ptr as u64, event.into_vec());
        Ok(())
    })
}

/// One exported GcClient method: `ptr` (a clone, consumed) and the arguments, then the status.
macro_rules! method {
    ($name:ident($($arg:ident: $ty:ty),*) $(-> $ret:ty)?, |$c:ident| $body:expr) => {
        #[no_mangle]
        pub extern "C" fn $name(ptr: *const c_void, $($arg: $ty,)* status: *mut RustCallStatus) $(-> $ret)? {
            call(status, || {
                let $c = client(ptr);
                $body
            })
        }
    };
}

fn login_frame(op: u8, username: RustBuffer, password: RustBuffer) -> Vec<u8> {
    let (u, p) = (string(username), string(password));
    frame(op, |w| {
        w.str(&u);
        w.str(&p);
    })
}

method!(uniffi_gc_core_fn_method_gcclient_connect(server: RustBuffer, username: RustBuffer, password: RustBuffer), |c| {
    let server = string(server);
    c.start(server, login_frame(LOGIN, username, password));
    Ok(())
});

method!(uniffi_gc_core_fn_method_gcclient_connect_with_token(server: RustBuffer, token: RustBuffer), |c| {
    let (server, token) = (string(server), string(token));
    c.start(server, frame(LOGIN_TOKEN, |w| w.str(&token)));
    Ok(())
});

method!(uniffi_gc_core_fn_method_gcclient_register(server: RustBuffer, username: RustBuffer, password: RustBuffer, display_name: RustBuffer), |c| {
    let (server, u, p, d) = (string(server), string(username), string(password), display_name.into_vec());
    let d = Reader::new(&d).opt_str()?;
    c.start(server, frame(REGISTER, |w| {
        w.str(&u);
        w.str(&p);
        w.opt_str(d.as_deref());
    }));
    Ok(())
});

method!(uniffi_gc_core_fn_method_gcclient_disconnect(), |c| {
    c.disconnect();
    Ok(())
});
method!(uniffi_gc_core_fn_method_gcclient_logout(), |c| {
    c.logout();
    Ok(())
});

fn send_message(c: &GcClient, bufs: [RustBuffer; 7]) -> codec::Result<()> {
    let [channel, recipient, content, parent_id, parent_author, parent_content, attachments] = bufs;
    let content = string(content);
    let (channel, recipient, parent_id) = (channel.into_vec(), recipient.into_vec(), parent_id.into_vec());
    let (parent_author, parent_content, attachments) = (parent_author.into_vec(), parent_content.into_vec(), attachments.into_vec());
    let attachments = AttachmentInfo::read_list(&mut Reader::new(&attachments))?;
    let (channel, recipient) = (Reader::new(&channel).opt_i64()?, Reader::new(&recipient).opt_i64()?);
    let parent_id = Reader::new(&parent_id).opt_i64()?;
    let parent_author = Reader::new(&parent_author).opt_str()?;
    let parent_content = Reader::new(&parent_content).opt_str()?;
    c.send(frame(SEND, |w| {
        w.opt_i64(channel);
        w.opt_i64(recipient);
        w.str(&content);
        w.opt_i64(parent_id);
        w.opt_str(parent_author.as_deref());
        w.opt_str(parent_content.as_deref());
        w.i32(attachments.len() as i32);
        attachments.iter().for_each(|a| a.write(w));
    }));
    Ok(())
}

method!(uniffi_gc_core_fn_method_gcclient_send_message(channel_id: RustBuffer, recipient_id: RustBuffer, content: RustBuffer, parent_id: RustBuffer, parent_author: RustBuffer, parent_content: RustBuffer, attachments: RustBuffer), |c| {
    send_message(&c, [channel_id, recipient_id, content, parent_id, parent_author, parent_content, attachments])
});

method!(uniffi_gc_core_fn_method_gcclient_send_message_inner(channel_id: RustBuffer, recipient_id: RustBuffer, content: RustBuffer, parent_id: RustBuffer, parent_author: RustBuffer, parent_content: RustBuffer, attachments: RustBuffer), |c| {
    send_message(&c, [channel_id, recipient_id, content, parent_id, parent_author, parent_content, attachments])
});

fn history(c: &GcClient, op: u8, id: i64, before: RustBuffer) -> codec::Result<()> {
    let before = Reader::new(&before.into_vec()).opt_i64()?;
    c.send(frame(op, |w| {
        w.i64(id);
        w.opt_i64(before);
    }));
    Ok(())
}

method!(uniffi_gc_core_fn_method_gcclient_request_history(channel_id: i64, before_id: RustBuffer), |c| {
    history(&c, HISTORY, channel_id, before_id)
});

method!(uniffi_gc_core_fn_method_gcclient_request_private_history(other_user_id: i64, before_id: RustBuffer), |c| {
    history(&c, PRIVATE_HISTORY, other_user_id, before_id)
});

fn typing(c: &GcClient, op: u8, id: i64, is_typing: i8) -> codec::Result<()> {
    c.send(frame(op, |w| {
        w.i64(id);
        w.bool(is_typing != 0);
    }));
    Ok(())
}

method!(uniffi_gc_core_fn_method_gcclient_send_typing(channel_id: i64, is_typing: i8), |c| {
    typing(&c, TYPING, channel_id, is_typing)
});

method!(uniffi_gc_core_fn_method_gcclient_send_typing_dm(recipient_id: i64, is_typing: i8), |c| {
    typing(&c, TYPING_DM, recipient_id, is_typing)
});

method!(uniffi_gc_core_fn_method_gcclient_mark_read(channel_id: i64), |c| {
    c.send(frame(MARK_READ, |w| w.i64(channel_id)));
    Ok(())
});

fn id_and_text(c: &GcClient, op: u8, id: i64, text: RustBuffer) -> codec::Result<()> {
    let text = string(text);
    c.send(frame(op, |w| {
        w.i64(id);
        w.str(&text);
    }));
    Ok(())
}

method!(uniffi_gc_core_fn_method_gcclient_add_reaction(message_id: i64, emoji: RustBuffer), |c| {
    id_and_text(&c, REACT_ADD, message_id, emoji)
});

method!(uniffi_gc_core_fn_method_gcclient_remove_reaction(message_id: i64, emoji: RustBuffer), |c| {
    id_and_text(&c, REACT_REMOVE, message_id, emoji)
});

method!(uniffi_gc_core_fn_method_gcclient_edit_message(message_id: i64, new_content: RustBuffer), |c| {
    id_and_text(&c, EDIT, message_id, new_content)
});

method!(uniffi_gc_core_fn_method_gcclient_delete_message(message_id: i64), |c| {
    c.send(frame(DELETE, |w| w.i64(message_id)));
    Ok(())
});

method!(uniffi_gc_core_fn_method_gcclient_set_display_name(display_name: RustBuffer), |c| {
    let name = string(display_name);
    c.send(frame(SET_NAME, |w| w.str(&name)));
    Ok(())
});

method!(uniffi_gc_core_fn_method_gcclient_set_identity_color(color: RustBuffer), |c| {
    let color = string(color);
    c.send(frame(SET_COLOR, |w| w.str(&color)));
    Ok(())
});

/// A ByteArray argument: i32 length, then the bytes.
fn byte_array(b: RustBuffer) -> codec::Result<Vec<u8>> {
    let v = b.into_vec();
    let mut r = Reader::new(&v);
    let n = r.i32()?.max(0) as usize;
    Ok(r.take(n)?.to_vec())
}

method!(uniffi_gc_core_fn_method_gcclient_upload(filename: RustBuffer, mime: RustBuffer, data: RustBuffer) -> RustBuffer, |c| {
    let (filename, mime, data) = (string(filename), string(mime), byte_array(data)?);
    let info = c.upload(&filename, &mime, &data)?;
    let mut w = Writer::new();
    info.write(&mut w);
    Ok(RustBuffer::from_vec(w.0))
});

method!(uniffi_gc_core_fn_method_gcclient_upload_avatar(filename: RustBuffer, mime: RustBuffer, data: RustBuffer), |c| {
    let (filename, mime, data) = (string(filename), string(mime), byte_array(data)?);
    c.upload_avatar(&filename, &mime, &data)
});

method!(uniffi_gc_core_fn_method_gcclient_fetch(url: RustBuffer) -> RustBuffer, |c| {
    let url = string(url);
    drop(c);
    let body = http::fetch(&url)?;
    let mut w = Writer::new();
    w.i32(body.len() as i32);
    w.raw(&body);
    Ok(RustBuffer::from_vec(w.0))
});

method!(uniffi_gc_core_fn_method_gcclient_voice_join(channel_id: i64), |c| {
    c.voice_join(channel_id);
    Ok(())
});
method!(uniffi_gc_core_fn_method_gcclient_voice_leave(), |c| {
    c.voice_leave();
    Ok(())
});
method!(uniffi_gc_core_fn_method_gcclient_voice_is_active() -> i8, |c| Ok(c.voice().is_active() as i8));

method!(uniffi_gc_core_fn_method_gcclient_voice_push_capture(pcm: RustBuffer), |c| {
    let v = pcm.into_vec();
    let mut r = Reader::new(&v);
    let samples = (0..r.i32()?).map(|_| r.i16()).collect::<codec::Result<Vec<i16>>>()?;
    c.voice().push_capture(&samples);
    Ok(())
});

method!(uniffi_gc_core_fn_method_gcclient_voice_pull_playback() -> RustBuffer, |c| {
    let mix = c.voice().pull_playback();
    let mut w = Writer::new();
    w.i32(mix.len() as i32);
    mix.iter().for_each(|&s| w.i16(s));
    Ok(RustBuffer::from_vec(w.0))
});

method!(uniffi_gc_core_fn_method_gcclient_voice_self_transmitting() -> i8, |c| Ok(c.voice().self_transmitting() as i8));
method!(uniffi_gc_core_fn_method_gcclient_voice_speaking() -> RustBuffer, |c| Ok(list_i64(&c.voice().speaking())));

method!(uniffi_gc_core_fn_method_gcclient_voice_set_muted(muted: i8), |c| {
    let state = c.voice().set_muted(muted != 0);
    c.voice_state(state);
    Ok(())
});

method!(uniffi_gc_core_fn_method_gcclient_voice_set_deafened(deafened: i8), |c| {
    let state = c.voice().set_deafened(deafened != 0);
    c.voice_state(state);
    Ok(())
});

method!(uniffi_gc_core_fn_method_gcclient_voice_set_ptt_enabled(enabled: i8), |c| {
    c.voice().set_ptt_enabled(enabled != 0);
    Ok(())
});
method!(uniffi_gc_core_fn_method_gcclient_voice_set_ptt_active(active: i8), |c| {
    c.voice().set_ptt_active(active != 0);
    Ok(())
});

method!(uniffi_gc_core_fn_method_gcclient_voice_set_user_muted(user_id: i64, muted: i8), |c| {
    c.voice().set_user_muted(user_id, muted != 0);
    Ok(())
});

method!(uniffi_gc_core_fn_method_gcclient_voice_set_user_volume(user_id: i64, volume: f32), |c| {
    c.voice().set_user_volume(user_id, volume);
    Ok(())
});

method!(uniffi_gc_core_fn_method_gcclient_voice_set_vad_sensitivity(sensitivity: i32), |c| {
    c.voice().set_sensitivity(sensitivity);
    Ok(())
});

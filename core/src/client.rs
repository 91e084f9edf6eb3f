//! The control connection (PROTOCOL.md): a background thread per connection reads the server's
//! frames and turns them into CoreEvents, which one dispatcher thread per client delivers to the
//! EventListener through the foreign vtable.

use crate::codec::{AttachmentInfo, Reader, Result, Writer};
use crate::voice::Voice;
use crate::{http, VTable};
use std::io::{BufReader, ErrorKind, Read, Write};
use std::net::{IpAddr, Shutdown, SocketAddr, TcpStream};
use std::sync::mpsc::{channel, Sender};
use std::sync::{Arc, Mutex, MutexGuard};
use std::thread;

// Client -> server opcodes.
pub const REGISTER: u8 = 1;
pub const LOGIN: u8 = 2;
pub const LOGIN_TOKEN: u8 = 3;
const LOGOUT: u8 = 4;
pub const SEND: u8 = 5;
pub const HISTORY: u8 = 6;
pub const PRIVATE_HISTORY: u8 = 7;
pub const TYPING: u8 = 8;
pub const TYPING_DM: u8 = 9;
pub const MARK_READ: u8 = 10;
pub const REACT_ADD: u8 = 11;
pub const REACT_REMOVE: u8 = 12;
pub const SET_NAME: u8 = 13;
pub const SET_COLOR: u8 = 14;
pub const EDIT: u8 = 15;
pub const DELETE: u8 = 16;
const VOICE_JOIN: u8 = 17;
const VOICE_LEAVE: u8 = 18;
const VOICE_STATE: u8 = 19;

// CoreEvent variant tags (FfiConverterTypeCoreEvent).
const EV_HELLO: i32 = 1;
const EV_DISCONNECTED: i32 = 16;

/// Server opcode -> CoreEvent tag for the frames whose payload is the event's fields as they are.
fn event_tag(op: u8) -> Option<i32> {
    Some(match op {
        102 => 2,   // LOGGED_IN -> LoggedIn
        103 => 12,  // TOKEN_REFRESHED
        104 => 13,  // AUTH_FAILED
        105 => 3,   // SESSION_READY
        106 => 6,   // CHAT
        107 => 7,   // HISTORY
        108 => 11,  // TYPING
        109 => 4,   // USER_STATUS
        110 => 8,   // EDITED -> MessageEdited
        111 => 9,   // DELETED -> MessageDeleted
        112 => 10,  // REACTIONS -> ReactionsUpdated
        113 => 5,   // VOICE_PARTICIPANTS
        114 => 14,  // ERROR -> ServerError
        115 => 15,  // KICKED
        _ => return None,
    })
}

/// One frame: u32 payload length, then u8 opcode and the fields `f` writes.
pub fn frame(op: u8, f: impl FnOnce(&mut Writer)) -> Vec<u8> {
    let mut w = Writer::new();
    w.u32(0);
    w.u8(op);
    f(&mut w);
    let len = (w.0.len() - 4) as u32;
    w.0[..4].copy_from_slice(&len.to_be_bytes());
    w.0
}

#[derive(Default)]
struct Conn {
    gen: u64,
    /// A connection (being opened or open) of generation `gen` is current.
    active: bool,
    host: String,
    stream: Option<TcpStream>,
    peer: Option<IpAddr>,
    http_port: u16,
    voice_port: u16,
    user_id: i64,
    token: Option<String>,
}

enum Msg {
    Event(Vec<u8>),
    Stop,
}

struct Inner {
    conn: Mutex<Conn>,
    voice: Voice,
    events: Sender<Msg>,
}

pub struct GcClient {
    inner: Arc<Inner>,
}

impl Inner {
    fn conn(&self) -> MutexGuard<'_, Conn> {
        self.conn.lock().unwrap_or_else(|e| e.into_inner())
    }

    fn emit(&self, tag: i32, payload: &[u8]) {
        let mut w = Writer::new();
        w.i32(tag);
        w.raw(payload);
        let _ = self.events.send(Msg::Event(w.0));
    }

    fn emit_disconnected(&self, reason: &str) {
        let mut w = Writer::new();
        w.str(reason);
        self.emit(EV_DISCONNECTED, &w.0);
    }

    /// Ends the current connection without an event (the caller holds the conn lock).
    fn close(&self, c: &mut Conn, how: Shutdown) {
        c.gen += 1;
        c.active = false;
        if let Some(s) = c.stream.take() {
            let _ = s.shutdown(how);
        }
        self.voice.leave();
    }

    /// Connection thread: connect, HELLO, request, then the server's frames until the end.
    fn run(self: Arc<Self>, gen: u64, server: String, request: Vec<u8>) {
        if let Err(reason) = self.session(gen, &server, &request) {
            let mut c = self.conn();
            if c.gen == gen && c.active {
                self.close(&mut c, Shutdown::Both);
                self.emit_disconnected(&reason);
            }
        }
    }

    /// Ok when the connection ended without a Disconnected (replaced, kicked, auth failed).
    fn session(&self, gen: u64, server: &str, request: &[u8]) -> std::result::Result<(), String> {
        let stream = TcpStream::connect(server).map_err(|e| format!("connect failed: {e}"))?;
        let _ = stream.set_nodelay(true);
        {
            let mut c = self.conn();
            if c.gen != gen {
                return Ok(());
            }
            c.peer = stream.peer_addr().ok().map(|a| a.ip());
            c.stream = Some(stream.try_clone().map_err(|e| e.to_string())?);
        }
        let mut reader = BufReader::new(stream);
        loop {
            let mut len = [0u8; 4];
            let read = reader.read_exact(&mut len).and_then(|_| {
                let mut payload = vec![0u8; u32::from_be_bytes(len) as usize];
                reader.read_exact(&mut payload).map(|_| payload)
            });
            let payload = read.map_err(|e| match e.kind() {
                ErrorKind::UnexpectedEof => "connection closed".to_string(),
                _ => e.to_string(),
            })?;
            let mut c = self.conn();
            if c.gen != gen {
                return Ok(());
            }
            let (op, body) = match payload.split_first() {
                Some((&op, body)) => (op, body),
                None => continue,
            };
            match op {
                101 if body.len() >= 2 => {
                    let (hello, port) = body.split_at(body.len() - 2);
                    c.http_port = u16::from_be_bytes([port[0], port[1]]);
                    self.emit(EV_HELLO, hello);
                    if let Some(s) = c.stream.as_ref() {
                        let _ = (&*s).write_all(request);
                    }
                    continue;
                }
                102 => {
                    let mut r = Reader::new(body);
                    let user_id = r.i64()?;
                    let _ = (r.str()?, r.opt_str()?, r.opt_str()?);
                    c.user_id = user_id;
                    c.token = Some(r.str()?);
                }
                103 => c.token = Some(Reader::new(body).str()?),
                // SESSION_READY ends with u16 voicePort, u16 videoPort.
                105 if body.len() >= 4 => {
                    let p = &body[body.len() - 4..];
                    c.voice_port = u16::from_be_bytes([p[0], p[1]]);
                }
                _ => {}
            }
            if let Some(tag) = event_tag(op) {
                self.emit(tag, body);
            }
            // No Disconnected follows AUTH_FAILED or KICKED: the engine ends that connection.
            if op == 104 || op == 115 {
                self.close(&mut c, Shutdown::Both);
                return Ok(());
            }
        }
    }

    /// Sends a frame on the current connection; nothing when there is none.
    fn send(&self, frame: &[u8]) {
        if let Some(s) = self.conn().stream.as_ref() {
            let _ = (&*s).write_all(frame);
        }
    }
}

impl GcClient {
    pub fn new(vtable: VTable, handle: u64) -> Self {
        let (tx, rx) = channel::<Msg>();
        thread::Builder::new()
            .name("gc-events".into())
            .spawn(move || {
                for msg in rx {
                    match msg {
                        Msg::Event(bytes) => vtable.on_event(handle, bytes),
                        Msg::Stop => break,
                    }
                }
                (vtable.free)(handle);
            })
            .expect("spawn event thread");
        GcClient {
            inner: Arc::new(Inner { conn: Mutex::default(), voice: Voice::new(), events: tx }),
        }
    }

    /// Starts a connection on its own thread; a current one is closed first without an event.
    pub fn start(&self, server: String, request: Vec<u8>) {
        let gen = {
            let mut c = self.inner.conn();
            if c.active {
                self.inner.close(&mut c, Shutdown::Both);
            }
            let host = server.rsplit_once(':').map_or(server.as_str(), |(h, _)| h).to_string();
            *c = Conn { gen: c.gen + 1, active: true, host, ..Conn::default() };
            c.gen
        };
        let inner = self.inner.clone();
        thread::Builder::new()
            .name("gc-conn".into())
            .spawn(move || inner.run(gen, server, request))
            .expect("spawn connection thread");
    }

    pub fn send(&self, frame: Vec<u8>) {
        self.inner.send(&frame);
    }

    pub fn disconnect(&self) {
        let mut c = self.inner.conn();
        if c.active {
            self.inner.close(&mut c, Shutdown::Both);
            self.inner.emit_disconnected("disconnected");
        }
    }

    /// LOGOUT, then the connection ends (the write side closes so the frame still arrives).
    pub fn logout(&self) {
        let mut c = self.inner.conn();
        if c.active {
            if let Some(s) = c.stream.as_ref() {
                let _ = (&*s).write_all(&frame(LOGOUT, |_| {}));
            }
            self.inner.close(&mut c, Shutdown::Write);
            self.inner.emit_disconnected("logged out");
        }
    }

    /// POST to the server's HTTP port with the session's token; the answer's body.
    fn post(&self, path: &str, filename: &str, mime: &str, data: &[u8]) -> Result<Vec<u8>> {
        let (addr, host, token) = {
            let c = self.inner.conn();
            match (c.stream.is_some(), c.peer, c.http_port, c.token.clone()) {
                (true, Some(ip), port, Some(t)) if port != 0 => (SocketAddr::new(ip, port), format!("{}:{port}", c.host), t),
                _ => return Err("not connected".into()),
            }
        };
        let path = format!("{path}?name={}&mime={}", http::url_encode(filename), http::url_encode(mime));
        http::request(&[addr], &host, "POST", &path, Some(&token), data)
    }

    pub fn upload(&self, filename: &str, mime: &str, data: &[u8]) -> Result<AttachmentInfo> {
        let body = self.post("/upload", filename, mime, data)?;
        AttachmentInfo::read(&mut Reader::new(&body)).map_err(|e| format!("bad upload answer: {e}"))
    }

    pub fn upload_avatar(&self, filename: &str, mime: &str, data: &[u8]) -> Result<()> {
        self.post("/avatar", filename, mime, data).map(|_| ())
    }

    pub fn voice_join(&self, channel_id: i64) {
        let (addr, user_id, token) = {
            let c = self.inner.conn();
            match (c.stream.is_some(), c.peer, c.voice_port, c.token.clone()) {
                (true, Some(ip), port, Some(t)) if port != 0 => (SocketAddr::new(ip, port), c.user_id, t),
                _ => return,
            }
        };
        self.inner.send(&frame(VOICE_JOIN, |w| w.i64(channel_id)));
        let _ = self.inner.voice.join(addr, user_id, &token);
    }

    pub fn voice_leave(&self) {
        if self.inner.voice.leave() {
            self.inner.send(&frame(VOICE_LEAVE, |_| {}));
        }
    }

    pub fn voice(&self) -> &Voice {
        &self.inner.voice
    }

    /// VOICE_STATE with the state a setter returned (None: not in a voice session).
    pub fn voice_state(&self, state: Option<(bool, bool)>) {
        if let Some((muted, deafened)) = state {
            self.inner.send(&frame(VOICE_STATE, |w| {
                w.bool(muted);
                w.bool(deafened);
            }));
        }
    }
}

impl Drop for GcClient {
    fn drop(&mut self) {
        let mut c = self.inner.conn();
        self.inner.close(&mut c, Shutdown::Both);
        let _ = self.inner.events.send(Msg::Stop);
    }
}

//! Voice over UDP (PROTOCOL.md): REGISTER every second, AUDIO out from the capture, AUDIO in
//! queued per speaker and mixed on playback.

use crate::codec::{Reader, Writer};
use std::collections::{HashMap, HashSet, VecDeque};
use std::net::{SocketAddr, UdpSocket};
use std::sync::atomic::{AtomicBool, Ordering};
use std::sync::{Arc, Mutex, MutexGuard};
use std::thread;
use std::time::{Duration, Instant};

const KIND_REGISTER: u8 = 1;
const KIND_AUDIO: u8 = 2;
const CHUNK: usize = 960; // 20 ms at 48 kHz
const QUEUE_MAX: usize = 48_000; // 1 s per speaker
const PULL_MAX: usize = 4_800;
const SELF_WINDOW: Duration = Duration::from_millis(300);
const HEARD_WINDOW: Duration = Duration::from_millis(500);

struct Session {
    socket: UdpSocket,
    stop: Arc<AtomicBool>,
    user_id: i64,
}

struct State {
    session: Option<Session>,
    muted: bool,
    deafened: bool,
    ptt_enabled: bool,
    ptt_active: bool,
    sensitivity: i32,
    volumes: HashMap<i64, f32>,
    user_muted: HashSet<i64>,
    queues: HashMap<i64, VecDeque<i16>>,
    heard: HashMap<i64, Instant>,
    last_sent: Option<Instant>,
    seq: u32,
}

pub struct Voice(Arc<Mutex<State>>);

impl Voice {
    pub fn new() -> Self {
        Voice(Arc::new(Mutex::new(State {
            session: None,
            muted: false,
            deafened: false,
            ptt_enabled: false,
            ptt_active: false,
            sensitivity: 60,
            volumes: HashMap::new(),
            user_muted: HashSet::new(),
            queues: HashMap::new(),
            heard: HashMap::new(),
            last_sent: None,
            seq: 0,
        })))
    }

    fn lock(&self) -> MutexGuard<'_, State> {
        self.0.lock().unwrap_or_else(|e| e.into_inner())
    }

    /// Opens the UDP session to the server's voice port, registers and starts the receiver.
    /// A new session starts unmuted and undeafened.
    pub fn join(&self, server: SocketAddr, user_id: i64, token: &str) -> std::io::Result<()> {
        self.leave();
        let bind = if server.is_ipv4() { "0.0.0.0:0" } else { "[::]:0" };
        let socket = UdpSocket::bind(bind)?;
        socket.connect(server)?;
        socket.set_read_timeout(Some(Duration::from_millis(200)))?;
        let mut w = Writer::new();
        w.u8(KIND_REGISTER);
        w.i64(user_id);
        w.str(token);
        let register = w.0;
        let _ = socket.send(&register);
        let stop = Arc::new(AtomicBool::new(false));
        let (rx, stop2, state) = (socket.try_clone()?, stop.clone(), self.0.clone());
        let mut st = self.lock();
        st.session = Some(Session { socket, stop, user_id });
        st.muted = false;
        st.deafened = false;
        thread::Builder::new()
            .name("gc-voice".into())
            .spawn(move || receive(rx, stop2, state, user_id, register))?;
        Ok(())
    }

    /// Ends the session; true when there was one.
    pub fn leave(&self) -> bool {
        let mut st = self.lock();
        st.queues.clear();
        st.heard.clear();
        st.last_sent = None;
        match st.session.take() {
            Some(s) => {
                s.stop.store(true, Ordering::SeqCst);
                true
            }
            None => false,
        }
    }

    pub fn is_active(&self) -> bool {
        self.lock().session.is_some()
    }

    /// Sets the own state; returns (muted, deafened) to announce while a session is active.
    pub fn set_muted(&self, muted: bool) -> Option<(bool, bool)> {
        let mut st = self.lock();
        st.muted = muted;
        st.session.as_ref().map(|_| (st.muted, st.deafened))
    }

    pub fn set_deafened(&self, deafened: bool) -> Option<(bool, bool)> {
        let mut st = self.lock();
        st.deafened = deafened;
        if deafened {
            st.queues.clear();
        }
        st.session.as_ref().map(|_| (st.muted, st.deafened))
    }

    pub fn set_ptt_enabled(&self, v: bool) {
        self.lock().ptt_enabled = v;
    }

    pub fn set_ptt_active(&self, v: bool) {
        self.lock().ptt_active = v;
    }

    pub fn set_sensitivity(&self, s: i32) {
        self.lock().sensitivity = s.clamp(0, 100);
    }

    pub fn set_user_volume(&self, user: i64, volume: f32) {
        self.lock().volumes.insert(user, volume);
    }

    pub fn set_user_muted(&self, user: i64, muted: bool) {
        let mut st = self.lock();
        if muted {
            st.user_muted.insert(user);
        } else {
            st.user_muted.remove(&user);
        }
    }

    /// Sends the capture in chunks of at most 960 samples, each only when the gate lets it pass:
    /// push-to-talk held, or (without push-to-talk) its RMS at or above the VAD threshold.
    pub fn push_capture(&self, pcm: &[i16]) {
        let mut st = self.lock();
        if st.muted || st.deafened {
            return;
        }
        let threshold = ((100 - st.sensitivity) * 40) as f64;
        for chunk in pcm.chunks(CHUNK) {
            let pass = if st.ptt_enabled { st.ptt_active } else { rms(chunk) >= threshold };
            let Some(s) = st.session.as_ref().filter(|_| pass) else { continue };
            let mut w = Writer::new();
            w.u8(KIND_AUDIO);
            w.i64(s.user_id);
            w.u32(st.seq);
            chunk.iter().for_each(|&x| w.i16(x));
            if s.socket.send(&w.0).is_ok() {
                st.seq = st.seq.wrapping_add(1);
                st.last_sent = Some(Instant::now());
            }
        }
    }

    pub fn self_transmitting(&self) -> bool {
        let st = self.lock();
        st.session.is_some() && st.last_sent.is_some_and(|t| t.elapsed() < SELF_WINDOW)
    }

    /// Users heard in the last 500 ms, and oneself while transmitting.
    pub fn speaking(&self) -> Vec<i64> {
        let st = self.lock();
        let Some(s) = st.session.as_ref() else { return Vec::new() };
        let mut ids: Vec<i64> = st.heard.iter().filter(|(_, t)| t.elapsed() < HEARD_WINDOW).map(|(&u, _)| u).collect();
        if st.last_sent.is_some_and(|t| t.elapsed() < SELF_WINDOW) {
            ids.push(s.user_id);
        }
        ids.sort_unstable();
        ids
    }

    /// Mixes what is queued: as long as the longest queue (at most 4800 samples), each user
    /// scaled by its volume, muted users left out, clamped to 16 bits.
    pub fn pull_playback(&self) -> Vec<i16> {
        let mut st = self.lock();
        if st.session.is_none() || st.deafened {
            return Vec::new();
        }
        let State { queues, volumes, user_muted, .. } = &mut *st;
        queues.retain(|user, _| !user_muted.contains(user));
        let n = queues.values().map(VecDeque::len).max().unwrap_or(0).min(PULL_MAX);
        let mut mix = vec![0f32; n];
        for (user, q) in queues.iter_mut() {
            let k = q.len().min(n);
            let vol = volumes.get(user).copied().unwrap_or(1.0);
            for (m, s) in mix.iter_mut().zip(q.drain(..k)) {
                *m += s as f32 * vol;
            }
        }
        queues.retain(|_, q| !q.is_empty());
        mix.into_iter().map(|m| m.clamp(i16::MIN as f32, i16::MAX as f32) as i16).collect()
    }
}

fn rms(chunk: &[i16]) -> f64 {
    let sum: f64 = chunk.iter().map(|&s| (s as f64) * (s as f64)).sum();
    (sum / chunk.len().max(1) as f64).sqrt()
}

/// Receiver thread: re-registers every second and queues the audio of the others.
fn receive(socket: UdpSocket, stop: Arc<AtomicBool>, state: Arc<Mutex<State>>, me: i64, register: Vec<u8>) {
    let mut buf = vec![0u8; 65_536];
    let mut registered = Instant::now();
    while !stop.load(Ordering::SeqCst) {
        if registered.elapsed() >= Duration::from_secs(1) {
            let _ = socket.send(&register);
            registered = Instant::now();
        }
        let Ok(n) = socket.recv(&mut buf) else { continue };
        let mut r = Reader::new(&buf[..n]);
        let (Ok(KIND_AUDIO), Ok(user), Ok(_seq)) = (r.u8(), r.i64(), r.u32()) else { continue };
        if user == me {
            continue;
        }
        let pcm = r.rest();
        let mut st = state.lock().unwrap_or_else(|e| e.into_inner());
        if stop.load(Ordering::SeqCst) || st.deafened {
            continue;
        }
        let q = st.queues.entry(user).or_default();
        q.extend(pcm.chunks_exact(2).map(|b| i16::from_be_bytes([b[0], b[1]])));
        let over = q.len().saturating_sub(QUEUE_MAX);
        q.drain(..over);
        st.heard.insert(user, Instant::now());
    }
}

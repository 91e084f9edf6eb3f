//! Big-endian buffer encoding shared by the bindings' RustBuffers and the wire protocol
//! (PROTOCOL.md): str = i32 length + UTF-8, opt = i8 flag + value, list = i32 count + items.

pub type Result<T> = std::result::Result<T, String>;

#[derive(Default)]
pub struct Writer(pub Vec<u8>);

impl Writer {
    pub fn new() -> Self {
        Writer(Vec::new())
    }
    pub fn u8(&mut self, v: u8) {
        self.0.push(v);
    }
    pub fn bool(&mut self, v: bool) {
        self.0.push(v as u8);
    }
    pub fn i16(&mut self, v: i16) {
        self.0.extend_from_slice(&v.to_be_bytes());
    }
    pub fn u32(&mut self, v: u32) {
        self.0.extend_from_slice(&v.to_be_bytes());
    }
    pub fn i32(&mut self, v: i32) {
        self.0.extend_from_slice(&v.to_be_bytes());
    }
    pub fn i64(&mut self, v: i64) {
        self.0.extend_from_slice(&v.to_be_bytes());
    }
    pub fn u64(&mut self, v: u64) {
        self.0.extend_from_slice(&v.to_be_bytes());
    }
    pub fn raw(&mut self, b: &[u8]) {
        self.0.extend_from_slice(b);
    }
    pub fn str(&mut self, s: &str) {
        self.i32(s.len() as i32);
        self.raw(s.as_bytes());
    }
    pub fn opt_str(&mut self, v: Option<&str>) {
        self.bool(v.is_some());
        if let Some(s) = v {
            self.str(s);
        }
    }
    pub fn opt_i64(&mut self, v: Option<i64>) {
        self.bool(v.is_some());
        if let Some(x) = v {
            self.i64(x);
        }
    }
}

pub struct Reader<'a> {
    buf: &'a [u8],
    pos: usize,
}

impl<'a> Reader<'a> {
    pub fn new(buf: &'a [u8]) -> Self {
        Reader { buf, pos: 0 }
    }
    pub fn take(&mut self, n: usize) -> Result<&'a [u8]> {
        if self.buf.len() - self.pos < n {
            return Err("buffer too short".into());
        }
        self.pos += n;
        Ok(&self.buf[self.pos - n..self.pos])
    }
    fn arr<const N: usize>(&mut self) -> Result<[u8; N]> {
        Ok(self.take(N)?.try_into().unwrap())
    }
    pub fn u8(&mut self) -> Result<u8> {
        Ok(self.take(1)?[0])
    }
    pub fn bool(&mut self) -> Result<bool> {
        Ok(self.u8()? != 0)
    }
    pub fn u32(&mut self) -> Result<u32> {
        Ok(u32::from_be_bytes(self.arr()?))
    }
    pub fn i32(&mut self) -> Result<i32> {
        Ok(i32::from_be_bytes(self.arr()?))
    }
    pub fn i16(&mut self) -> Result<i16> {
        Ok(i16::from_be_bytes(self.arr()?))
    }
    pub fn i64(&mut self) -> Result<i64> {
        Ok(i64::from_be_bytes(self.arr()?))
    }
    pub fn u64(&mut self) -> Result<u64> {
        Ok(u64::from_be_bytes(self.arr()?))
    }
    pub fn str(&mut self) -> Result<String> {
        let n = self.i32()?.max(0) as usize;
        Ok(String::from_utf8_lossy(self.take(n)?).into_owned())
    }
    pub fn opt_str(&mut self) -> Result<Option<String>> {
        Ok(if self.bool()? { Some(self.str()?) } else { None })
    }
    pub fn opt_i64(&mut self) -> Result<Option<i64>> {
        Ok(if self.bool()? { Some(self.i64()?) } else { None })
    }
    pub fn rest(&mut self) -> &'a [u8] {
        let r = &self.buf[self.pos..];
        self.pos = self.buf.len();
        r
    }
}

/// The AttachmentInfo record, field order as FfiConverterTypeAttachmentInfo.
pub struct AttachmentInfo {
    pub id: i64,
    pub filename: String,
    pub file_type: String,
    pub size: u64,
    pub url: String,
    pub thumbnail_url: Option<String>,
}

impl AttachmentInfo {
    pub fn read(r: &mut Reader) -> Result<Self> {
        Ok(AttachmentInfo {
            id: r.i64()?,
            filename: r.str()?,
            file_type: r.str()?,
            size: r.u64()?,
            url: r.str()?,
            thumbnail_url: r.opt_str()?,
        })
    }
    pub fn write(&self, w: &mut Writer) {
        w.i64(self.id);
        w.str(&self.filename);
        w.str(&self.file_type);
        w.u64(self.size);
        w.str(&self.url);
        w.opt_str(self.thumbnail_url.as_deref());
    }
    pub fn read_list(r: &mut Reader) -> Result<Vec<Self>> {
        (0..r.i32()?).map(|_| Self::read(r)).collect()
    }
}

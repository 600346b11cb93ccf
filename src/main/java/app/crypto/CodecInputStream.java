/*
 * Decrypts a stream as it is read. open peeks at a fixed 37-byte header and checks its stored
 * hash; only if that passes does it skip past the header and return a CodecInputStream, otherwise
 * it returns the source. Reading pulls chunks of 256 cipher blocks into inBuffer, passes full
 * chunks through CryptoCipher.update and the first short one through doFinal, and appends the
 * plain bytes to outBuffer. bufferPos and bufferEnd bound the unread part of outBuffer; read, skip
 * and available work on that window, and mark moves it to the front so that reset can rewind to
 * index 0.
 */
package app.crypto;

import errors.CodecException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CodecInputStream extends InputStream {
	private boolean closed;
	private boolean endOfInput;
	private final InputStream source;
	private final CryptoCipher context;
	private final byte[] inBuffer;
	/**
	 * One block larger than inBuffer; mark may replace it with a larger array.
	 */
	private byte[] outBuffer;
	/**
	 * Offset in outBuffer where fillBuffer writes the next decrypted output.
	 */
	private int markPos;
	private int bufferPos;
	private int bufferEnd;
	private boolean markSet;

	private interface ByteCopier {
		public void copy(int offset, int length);
	}

	private static class HeaderInfo {
		public int length;
		public byte[] bytes;

		public HeaderInfo(byte[] bytes, int length) {
			this.bytes = bytes;
			this.length = length;
		}
	}

	private CodecInputStream(InputStream source, CryptoCipher context) {
		markPos = 0;
		this.source = source;
		this.context = context;

		int blockSize = context.getBlockSize();

		// With the 16-byte blocks that createCodecContext requires, each chunk is 4096 bytes.
		this.inBuffer = new byte[256 * blockSize];
		this.outBuffer = new byte[257 * blockSize];
		this.bufferEnd = 0;
		this.bufferPos = 0;
	}

	private final int fillBuffer() throws IOException, CodecException {
		int len;

		// Unread bytes are dropped; read and transfer call this only once bufferPos has reached
		// bufferEnd.
		bufferPos = bufferEnd;

		if (endOfInput)
			return -1;

		markPos = bufferEnd;

		// The window restarts at 0, losing any mark, when another 4096 bytes plus a 16-byte margin
		// would not fit; with the initial 4112-byte outBuffer, 4112 - 16 <= 0 + 4096 always holds,
		// so the window restarts on every refill until mark enlarges the array.
		if (outBuffer.length - 16 <= markPos + 4096) {
			markPos = 0;
			bufferPos = 0;
			bufferEnd = 0;
			markSet = false;
		}

		DebugLogger ctx = CryptoCipher.debugSink;
		if (ctx != null) {
			int seed = InternedStringDecoderB.randomLength();
			ctx.log(
					String.format(
							InternedStringDecoderB.decodeIntern(seed * 4 % seed == 0 ? "" : InternedStringDecoderA.decodeIntern(62, ""),
									72),
							markPos, outBuffer.length));
		}

		// readInto keeps reading until inBuffer is full or the source ends, so a short count means
		// end of input.
		len = readInto(inBuffer);

		if (len < inBuffer.length) {
			endOfInput = true;

			// A -1 from readInto becomes a zero-length final call, so the cipher is still
			// finished.
			len = context.doFinal(inBuffer, 0, len == -1 ? 0 : len,
					outBuffer, markPos);
			bufferEnd += len;

			return len != 0 ? len : -1;
		} else {
			len = context.update(inBuffer, 0, len, outBuffer, markPos);
			bufferEnd += len;

			return len;
		}
	}

	private final int readInto(byte[] buffer) throws IOException {
		int amt;
		int pos = 0;

		while (pos < buffer.length) {
			amt = source.read(buffer, pos, buffer.length - pos);
			if (amt == -1)
				break;
			pos += amt;
		}

		// -1 only when nothing at all was read; a partial fill returns its count.
		return pos == 0 ? -1 : pos;
	}

	private final long transfer(long total, ByteCopier handler) throws IOException, CodecException {
		int amt;
		long cmt = 0;

		// Each pass hands over what is in the window, up to the bytes still wanted, and stops when
		// total is reached or fillBuffer reports end. The handler runs before bufferPos advances,
		// so it sees where the piece starts.
		while (cmt < total && (bufferPos < bufferEnd || fillBuffer() != -1)) {
			amt = (int) Math.min(bufferEnd - bufferPos, total - cmt);
			if (handler != null) {
				handler.copy((int) cmt, amt);
			}
			bufferPos += amt;
			cmt += amt;
		}

		return cmt;
	}

	private static InputStream wrapIfNeeded(InputStream input) {
		// readHeader peeks with mark and reset, so a stream without them is wrapped in a
		// BufferedInputStream.
		return input.markSupported() ? input : new BufferedInputStream(input);
	}

	public static InputStream open(InputStream input, final String algorithm,
			final String key) {
		input = wrapIfNeeded(input);

		CryptoCipher context = createCodecContext(input, algorithm, key);

		// Without a valid header the data is not decrypted; the returned stream is the source,
		// possibly wrapped.
		return context != null ? new CodecInputStream(input, context) : input;
	}

	/**
	 * The copier in read fetches the array here on each call because mark may replace it.
	 */
	public static byte[] getBuffer(CodecInputStream instance) {
		return instance.outBuffer;
	}

	public static int getPosition(CodecInputStream instance) {
		return instance.bufferPos;
	}

	private static CryptoCipher createCodecContext(InputStream stream, final String algorithm,
			final String key) {
		// checked exceptions pass through undeclared
		try {
			HeaderInfo header = readHeader(stream);

			if (header == null) {
				return null;
			}

			// algorithm and key are required only once a valid header has been found.
			if (algorithm == null || key == null) {
				int seed = InternedStringDecoderB.randomLength();
				throw new CodecException(
						InternedStringDecoderB.decodeIntern(seed * 4 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 38),
								4));
			}

			CryptoCipher context = new CryptoCipher(algorithm, key);

			// Any block size other than 16 fails with a CodecException.
			int correctKeySize = 16;
			int currentKeySize = context.getBlockSize();

			if (correctKeySize != currentKeySize) {
				int seed = InternedStringDecoderB.randomLength();
				throw new CodecException(String.format(
						InternedStringDecoderB.decodeIntern(seed * 4 % seed == 0 ? "" : InternedStringDecoderA.decodeIntern(103, ""),
								105),
						correctKeySize, currentKeySize));
			}

			// Header layout: 4-byte stored hash, len bytes, then a 16-byte field; header.length
			// already includes the 4, so len 8 skips 4 + 8 + 16 = 28 bytes.
			int mark = header.length + 16;

			// A short skip is treated as an error, not retried.
			if (stream.skip(mark) != (long) mark) {
				int seed = InternedStringDecoderB.randomLength();
				throw new CodecException(
						InternedStringDecoderB.decodeIntern(seed * 4 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 2),
								69) + mark + "");
			}

			DebugLogger ctx = CryptoCipher.debugSink;
			if (ctx != null) {
				int seed = InternedStringDecoderB.randomLength();
				ctx.log(InternedStringDecoderB.decodeIntern(seed * 4 % seed == 0 ? "" : InternedStringDecoderA.decodeIntern(12, ""),
						1705) + header.length);
				int bytesSeed = InternedStringDecoderB.randomLength();
				CryptoCipher.logBytes(CryptoCipher.debugSink,
						InternedStringDecoderB.decodeIntern(bytesSeed * 5 % bytesSeed == 0 ? "" : InternedStringDecoderA.decodeIntern(106, ""),
								6),
						header.bytes);
			}

			context.initDecryptMode(header.bytes, header.length);

			return context;
		} catch (Throwable thrown) {
			// Every throwable, checked or not, reaches the caller of open unwrapped.
			throw rethrowUnchecked(thrown);
		}
	}

	private static HeaderInfo readHeader(InputStream stream) throws IOException {
		byte[] buffer = new byte[37];
		int amt;

		// The 74-byte limit covers the 37-byte read, so reset rewinds to the start and the peek
		// consumes nothing.
		stream.mark(74);
		amt = stream.read(buffer);
		stream.reset();

		// Fewer than 37 bytes from this single read is treated as no header.
		if (amt < buffer.length) {
			return null;
		}

		int bytes = 16;
		int len = CryptoCipher.scanLength(buffer, bytes);
		DebugLogger ctx = CryptoCipher.debugSink;
		if (ctx != null) {
			int seed = InternedStringDecoderB.randomLength();
			ctx.log(InternedStringDecoderB.decodeIntern(seed * 5 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 125), 147)
					+ len);
		}

		// A length over 16 means no header.
		if (len > bytes) {
			return null;
		}

		// The first four bytes hold the expected hash, compared with one computed over the len
		// bytes at offset 4 and the 16 bytes after them.
		int s_hash = CryptoCipher.readInt(buffer, 0);
		ctx = CryptoCipher.debugSink;
		if (ctx != null) {
			int seed = InternedStringDecoderB.randomLength();
			ctx.log(InternedStringDecoderB.decodeIntern(seed * 3 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 114), 795)
					+ s_hash);
		}

		int c_hash = CryptoCipher.hashBytes(buffer, 4, len, buffer, 4 + len, 16);
		ctx = CryptoCipher.debugSink;
		if (ctx != null) {
			int seed = InternedStringDecoderB.randomLength();
			ctx.log(InternedStringDecoderB.decodeIntern(seed * 5 % seed == 0 ? "" : InternedStringDecoderA.decodeIntern(24, ""),
					5) + c_hash);
		}

		if (s_hash != c_hash) {
			return null;
		}

		return new HeaderInfo(buffer, len + 4);
	}

	@Override
	public synchronized int available() {
		// Counts only bytes already decrypted; it never reads the source.
		return bufferEnd - bufferPos;
	}

	@Override
	public void close() throws IOException {
		closed = true;
		bufferEnd = 0;
		bufferPos = 0;
		markSet = false;
		source.close();
	}

	@Override
	public synchronized void mark(int limit) {
		if (closed)
			return;

		// A negative limit counts as 0.
		if (limit < 0) {
			limit = 0;
		}

		markSet = true;

		int amt = bufferPos;
		// The compacted array needs room for limit plus a 4096-byte chunk and a 16-byte margin;
		// e.g. limit 100 needs 4212 bytes, more than the initial 4112, so a larger array is made.
		int siz = limit + 4096;
		int len = siz + 16;

		if (len > outBuffer.length) {
			byte[] replace = new byte[len];
			// The unread bytes move to index 0, and bytes before bufferPos are discarded.
			System.arraycopy(outBuffer, amt, replace, 0, bufferEnd - amt);
			outBuffer = replace;
		} else {
			System.arraycopy(outBuffer, amt, outBuffer, 0, bufferEnd - amt);
		}

		markPos = 0;
		bufferPos = 0;

		bufferEnd -= amt;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized int read() throws IOException {
		int needed = 1;

		if (bufferPos >= bufferEnd) {
			try {
				needed = fillBuffer();
			} catch (CodecException ex) {
				int seed = InternedStringDecoderB.randomLength();
				throw (IOException) new IOException(
						InternedStringDecoderB.decodeIntern(seed * 5 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 27),
								36))
										.initCause(ex);
			}
		}

		if (needed == -1)
			return -1;

		// Masking gives 0..255, so a 0xFF byte is not mistaken for -1.
		return outBuffer[bufferPos++] & 255;
	}

	@Override
	public synchronized int read(final byte[] buffer, final int offset, final int length)
			throws IOException {

		// The OR is negative if any part is, catching a negative offset or length, an int overflow
		// of offset + length, and a range past the array end.
		if ((offset | length | (offset + length) | (buffer.length - (offset + length))) < 0)
			throw new IndexOutOfBoundsException();

		if (length == 0)
			return 0;

		try {
			// pos counts bytes already copied, so each piece lands at offset + pos in the caller's
			// array.
			long amt = transfer(length, new ByteCopier() {
				public void copy(int pos, int amt) {
					System.arraycopy(getBuffer(CodecInputStream.this), getPosition(CodecInputStream.this), buffer, offset + pos, amt);
				}
			});

			// Zero bytes copied means the stream ended before any data.
			return amt == 0 ? -1 : (int) amt;
		} catch (CodecException ex) {
			int seed = InternedStringDecoderB.randomLength();
			throw (IOException) new IOException(
					InternedStringDecoderB.decodeIntern(seed * 3 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 17),
							3))
									.initCause(ex);
		}
	}

	@Override
	public synchronized void reset() {
		try {
			if (closed) {
				int seed = InternedStringDecoderA.randomLength();
				throw new IOException(
						InternedStringDecoderA.decodeIntern(40, seed * 2 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 8)));
			}

			if (!markSet) {
				int seed = InternedStringDecoderA.randomLength();
				throw new IOException(
						InternedStringDecoderA.decodeIntern(3, seed * 5 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 19)));
			}

			// Rewinds to index 0, where mark moved the unread bytes.
			bufferPos = 0;
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	@Override public synchronized long skip(long skipped) throws IOException {
		if (skipped <= 0L) {
			return 0L;
		}

		try {
			// With no handler, transfer only advances bufferPos, so data is decrypted and
			// discarded.
			return transfer(skipped, null);
		} catch (CodecException ex) {
			int seed = InternedStringDecoderB.randomLength();
			throw (IOException) new IOException(InternedStringDecoderB.decodeIntern(seed * 3 % seed == 0 ? "" : InternedStringDecoderA.decodeIntern(96, ""), 9))
					.initCause(ex);
		}
	}

	// Rethrows any throwable without the caller having to declare it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown unchanged; the return type
		// only lets callers write throw.
		throw (T) thrown;
	}
}

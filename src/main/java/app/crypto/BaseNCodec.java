/*
 * Buffering shared by block codecs: subclasses supply isInAlphabet and encode, and write their
 * output into a Context2 whose buffer this class creates and grows on demand. Callers run encode
 * on a context one or more times, then drain ready bytes with readResults, which copies
 * buffer[readPos, writePos) and drops the buffer once it is empty. decode runs that cycle for a
 * whole array: one encode call with the data, one with length -1, then one read of everything
 * written. The policy chooses strict or lenient handling.
 */
package app.crypto;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.codec.CodecPolicy;

public abstract class BaseNCodec {
	public static final CodecPolicy DEFAULT_POLICY = CodecPolicy.LENIENT;

	/**
	 * Zero unless both lineLength and chunkSeparatorLength are positive; otherwise rounded down to
	 * whole encoded blocks, e.g. 10 with 4-byte blocks gives 10 / 4 * 4 = 8.
	 */
	public final int lineLength;

	public final byte pad;

	@Deprecated
	public final byte padDefault = 61;

	public static final byte[] CHUNK_SEPARATOR = { '\r', '\n' };

	private final int unencodedBlockSize;

	private final int encodedBlockSize;

	private final int maxLineLength;

	private final CodecPolicy policy;

	/**
	 * Stops at the first byte that equals pad or that the subclass accepts; null or empty input
	 * gives false.
	 */
	public boolean containsAlphabetOrPad(byte[] data) {
		if (data == null) {
			return false;
		}
		for (byte b : data) {
			if (pad == b) {
				return true;
			}
			if (isInAlphabet(b)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Per-stream state passed to encode and readResults; buffer, positions and eof change in
	 * place, so each independent stream needs its own instance.
	 */
	static class Context2 {
		public long totalBytes;
		public int pending;
		public boolean eof;
		public int modulus;
		public int lineIndex;
		public byte[] buffer;
		public int writePos; // buffer[readPos, writePos) is ready for the caller
		public int readPos;

		public Context2() {
		}

		@Override
		public String toString() {
			int seed = InternedStringDecoderB.randomLength();
			return String.format(
					InternedStringDecoderB.decodeIntern(seed * 2 % seed == 0 ? "" : InternedStringDecoderA.decodeIntern(112, ""), 48),
					this.getClass().getSimpleName(), Arrays.toString(buffer), lineIndex, eof, pending, totalBytes,
					modulus, writePos, readPos);
		}
	}

	public BaseNCodec(final int unencodedBlockSize, final int encodedBlockSize, final int lineLength,
			final int chunkSeparatorLength, final byte pad, final CodecPolicy policy) {
		this.unencodedBlockSize = unencodedBlockSize;
		this.encodedBlockSize = encodedBlockSize;

		final boolean useChunking = lineLength > 0 && chunkSeparatorLength > 0;
		this.lineLength = useChunking ? lineLength / encodedBlockSize * encodedBlockSize : 0;
		this.maxLineLength = chunkSeparatorLength;
		this.pad = pad;
		int seed = InternedStringDecoderB.randomLength();
		this.policy = Objects
				.requireNonNull(policy,
						InternedStringDecoderB.decodeIntern(seed * 5 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 8),
								-35));
	}

	public abstract boolean isInAlphabet(byte octet);

// --------------------------------------------
// buffer manipulation

	private static byte[] resizeBuffer(final Context2 context, final int minCapacity) {
		// Overflow-conscious code treats the min and new capacity as unsigned.
		int newCapacity = context.buffer.length << 1;
		// Comparisons are unsigned, so a doubled length that wraps past Integer.MAX_VALUE reads as
		// huge rather than negative and is then caught by the cap check below.
		if (compareUnsigned(newCapacity, minCapacity) < 0) {
			newCapacity = minCapacity;
		}

		if (compareUnsigned(newCapacity, MAX_BUFFER_SIZE) > 0) {
			newCapacity = capacityOf(minCapacity);
		}

		final byte[] b = new byte[newCapacity];
		System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
		context.buffer = b;
		return context.buffer;
	}

	private static int compareUnsigned(final int xInt, final int yInt) {
		// Adding Integer.MIN_VALUE flips the sign bit, so signed order of the results matches
		// unsigned order of the inputs; e.g. -1 (0xFFFFFFFF) becomes 0x7FFFFFFF and compares above
		// 1.
		return Integer.compare(xInt + Integer.MIN_VALUE, yInt + Integer.MIN_VALUE);
	}

	private static int capacityOf(final int minCapacity) {
		if (minCapacity < 0) {
			int seed = InternedStringDecoderA.randomLength();
			throw new OutOfMemoryError(
					InternedStringDecoderA.decodeIntern(2205, seed * 4 % seed == 0 ? "" : InternedStringDecoderA.decodeIntern(12, ""))
							+ (minCapacity & 0xffffffffL));
		}

		// A negative minCapacity throws above; a request up to the cap gets exactly the cap, and a
		// larger one is returned unchanged.
		return minCapacity <= 0x7ffffff7 ? 0x7ffffff7 : minCapacity;
	}

	private static final int MAX_BUFFER_SIZE = 0x7ffffff7;


	public int getDefaultBufferSize() {
		return DEFAULT_BUFFER_SIZE;
	}


	private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

	public abstract void encode(byte[] pArray, int i, int length, Context2 context);

	public byte[] decodeString(final String pArray) {
		return decode(Utf8Utils.toUtf8Bytes(pArray));
	}

	public final int availableBytes(final Context2 context) {
		return context.buffer != null ? context.writePos - context.readPos : 0;
	}

	public byte[] ensureBufferCapacity(final int minCapacity, final Context2 context) {
		if (context.buffer == null) {
			// The first allocation is at least 8 KiB, so small requests do not cause repeated
			// growth.
			context.buffer = new byte[Math.max(minCapacity, getDefaultBufferSize())];
			context.writePos = 0;
			context.readPos = 0;
		} else if (context.writePos + minCapacity - context.buffer.length > 0) {
			// Reached only when writePos + minCapacity exceeds the array length; that sum becomes
			// the minimum for the new array.
			return resizeBuffer(context, context.writePos + minCapacity);
		}

		return context.buffer;
	}

	public final int readResults(final byte[] b, final int bPos, final int bAvail, final Context2 context) {
		if (context.buffer != null) {
			final int len = Math.min(availableBytes(context), bAvail);
			System.arraycopy(context.buffer, context.readPos, b, bPos, len);
			context.readPos += len;
			if (context.readPos >= context.writePos) {
				context.buffer = null; // drained; later calls report eof or no data
			}
			return len;
		}
		// With no buffer, -1 means eof has been set and 0 means nothing is ready yet.
		return context.eof ? -1 : 0;
	}

	public boolean isStrictMode() {
		return policy == CodecPolicy.STRICT;
	}

	public byte[] decode(final byte[] pArray) {
		if (pArray == null || pArray.length == 0) {
			return pArray;
		}
		final Context2 context = new Context2();
		encode(pArray, 0, pArray.length, context);
		// A length of -1 is the end-of-input signal that lets the subclass finish any partial
		// block.
		encode(pArray, 0, -1, context);
		// readPos is still 0 on this fresh context, so writePos is the number of bytes produced.
		final int len = context.writePos;
		final byte[] out = new byte[len];
		readResults(out, 0, len, context);
		return out;
	}
}

/*
 * Wraps a stream and passes every read, mark, reset, skip and close call to it, but reports a
 * fixed length from available(); ImageDecoder supplies the HTTP content length.
 */
package io.selvedex.sdk.imagestream;

import java.io.IOException;
import java.io.InputStream;

public class SizedInputStream extends InputStream {
	public final InputStream stream;
	public final int length;
	
	public SizedInputStream(InputStream stream, int length) {
		this.stream = stream;
		this.length = length;
	}
	
	/**
	 * Returns the length given at construction no matter how much has been read, so the value can
	 * be -1 or larger than what remains.
	 */
	@Override
	public int available() {
		return length;
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}

	@Override
	public void mark(int readlimit) {
		stream.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return stream.markSupported();
	}

	@Override
	public int read() throws IOException {
		return stream.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return stream.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		return stream.read(buffer, offset, count);
	}

	@Override
	public void reset() throws IOException {
		stream.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return stream.skip(byteCount);
	}
	
	
}

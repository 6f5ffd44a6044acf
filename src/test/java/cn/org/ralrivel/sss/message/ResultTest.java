/*
 * Writes two Result frames back to back into one buffer and reads them back in order, checking
 * type, network ID, millisecond time and payload; a read after the last frame must throw
 * EOFException, and a frame cut short must fail with an IOException.
 */
package cn.org.ralrivel.sss.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class ResultTest {

	@Test
	public void framesReadBackOneByOneAndTruncationFails() throws IOException {
		byte[] xml = "<?xml version=\"1.0\"?><EQIM/>".getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Result.buildResult(true, 6, 65570, "GD", "localhost", 0, new Date(1700000000123L), xml).write(out);
		// The second frame has an empty payload, which must read back as a zero-length array
		// without breaking the framing of the stream.
		Result.buildResult(false, 1, 65576, "XJ", "h", 2, new Date(5), new byte[0]).write(out);
		byte[] buf = out.toByteArray();

		InputStream in = new ByteArrayInputStream(buf);
		Result a = Result.buildResult(in);
		assertEquals(65570, a.getType());
		assertEquals("GD", a.getNetworkID());
		assertEquals(1700000000123L, a.getMsgTime().getTime());
		assertArrayEquals(xml, a.getData());
		Result b = Result.buildResult(in);
		assertEquals(65576, b.getType());
		assertEquals("XJ", b.getNetworkID());
		assertEquals(0, b.getData().length);
		try {
			Result.buildResult(in);
			fail("read past the end");
		} catch (EOFException e) {
		}
		try {
			// Only the first 30 bytes are kept, so the first frame is incomplete; EOFException is
			// itself an IOException, so either passes.
			Result.buildResult(new ByteArrayInputStream(Arrays.copyOf(buf, 30)));
			fail("truncated frame read");
		} catch (IOException e) {
		}
	}
}

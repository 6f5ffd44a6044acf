/*
 * Stand-in for the outside library class posix.CPtr: a pointer to an attached shared memory
 * segment (see SharedMem). Ints are in native byte order, written with release and read with
 * acquire ordering, so a flag set after the data tells another process the data is complete.
 */
package posix;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CPtr {

	private static final VarHandle INT = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.nativeOrder());

	private final ByteBuffer buf;

	CPtr(ByteBuffer buf) {
		this.buf = buf;
	}

	public int getCInt(int off) {
		return (int) INT.getAcquire(buf, off);
	}

	public void setCInt(int off, int v) {
		INT.setRelease(buf, off, v);
	}

	public byte getByte(int off) {
		return buf.get(off);
	}

	public void setByte(int off, byte b) {
		buf.put(off, b);
	}

	public void copyOut(int off, byte[] dst, int idx, int cnt) {
		buf.get(off, dst, idx, cnt);
	}
}

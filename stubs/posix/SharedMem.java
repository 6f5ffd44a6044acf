/*
 * Stand-in for the outside library class posix.SharedMem (System V shared memory over JNI, not
 * served by any registry): the segment of a key is the memory-mapped file rts-shm-<key> in /dev/shm
 * (else the temp folder), so processes on this host that use the same key share it.
 */
package posix;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

public class SharedMem {

	private static final int IPC_CREAT = 01000;

	private final int key;
	private final MappedByteBuffer buf;

	public SharedMem(int key, int size, int flags) throws IOException {
		this.key = key;
		File dir = new File("/dev/shm");
		File f = new File(dir.isDirectory() ? dir : new File(System.getProperty("java.io.tmpdir")), "rts-shm-" + key);
		if ((flags & IPC_CREAT) == 0 && !f.exists())
			throw new IOException("No shared memory segment for key " + key);
		try (FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ,
				StandardOpenOption.WRITE)) {
			buf = ch.map(FileChannel.MapMode.READ_WRITE, 0, size);
		}
	}

	public int getId() {
		return key;
	}

	public CPtr attach() {
		return new CPtr(buf);
	}
}

package cn.org.ralrivel.sss.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * One result exchanged with the LISS server (65570: location XML, 65576: test message). On the wire
 * it is one frame: flag, i1, type, networkID, host, i2, msgTime (ms), data length, data.
 */
public class Result {

	private boolean flag;
	private int i1;
	private int type;
	private String networkID;
	private String host;
	private int i2;
	private Date msgTime;
	private byte[] data;

	public static Result buildResult(boolean flag, int i1, int type, String networkID, String host,
			int i2, Date msgTime, byte[] data) {
		Result r = new Result();
		r.flag = flag;
		r.i1 = i1;
		r.type = type;
		r.networkID = networkID;
		r.host = host;
		r.i2 = i2;
		r.msgTime = msgTime;
		r.data = data;
		return r;
	}

	/** Reads exactly one frame; EOFException at the end of the stream. */
	public static Result buildResult(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		Result r = new Result();
		r.flag = din.readBoolean();
		r.i1 = din.readInt();
		r.type = din.readInt();
		r.networkID = din.readUTF();
		r.host = din.readUTF();
		r.i2 = din.readInt();
		r.msgTime = new Date(din.readLong());
		int n = din.readInt();
		if (n < 0)
			throw new IOException("bad result data length " + n);
		r.data = new byte[n];
		din.readFully(r.data);
		return r;
	}

	public void write(OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeBoolean(flag);
		dout.writeInt(i1);
		dout.writeInt(type);
		dout.writeUTF(networkID);
		dout.writeUTF(host);
		dout.writeInt(i2);
		dout.writeLong(msgTime.getTime());
		dout.writeInt(data.length);
		dout.write(data);
		dout.flush();
	}

	public String getNetworkID() {
		return networkID;
	}

	public Date getMsgTime() {
		return msgTime;
	}

	public int getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}
}

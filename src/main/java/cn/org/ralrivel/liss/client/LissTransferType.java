package cn.org.ralrivel.liss.client;

/** Transfer type of the data connections. */
public enum LissTransferType {
	BINARY
}

package cn.org.ralrivel.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/** A reader of data lines: blank lines and lines starting with '#' are skipped. */
public class CommentReader extends BufferedReader {

	public CommentReader(Reader in) {
		super(in);
	}

	public String readLine() throws IOException {
		String s;
		while ((s = super.readLine()) != null) {
			String t = s.trim();
			if (t.length() > 0 && !t.startsWith("#"))
				return s;
		}
		return null;
	}
}

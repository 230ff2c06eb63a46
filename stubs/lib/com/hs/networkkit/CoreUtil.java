// Stand-in for the outside library com.hs.networkkit: shared helpers of the tasks.
package com.hs.networkkit;

import java.io.InputStream;
import java.security.MessageDigest;

public class CoreUtil {

	public CoreUtil() {
	}

	/** Lowercase hex MD5 of the stream, "" if it can't be read. */
	public static String streamToMD5(InputStream in) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}

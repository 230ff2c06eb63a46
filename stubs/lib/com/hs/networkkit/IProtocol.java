// Stand-in for the outside library com.hs.networkkit: the HTTP requests of the tasks.
package com.hs.networkkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

public class IProtocol {

	/** POSTs params (a k=v&k=v form body, sent as given) to url and returns the reply text. */
	public String getData(String params, String url, boolean post) throws Exception {
		HttpURLConnection con = open(url);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		return send(con, params.getBytes("UTF-8"));
	}

	/** POSTs a multipart form: one text part per entry of params and the file part f. */
	public String filepost(String url, Map<String, String> params, FormFile f) throws Exception {
		String b = "----networkkit" + System.nanoTime();
		HttpURLConnection con = open(url);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : params.entrySet()) {
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
		}
		out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f.paramName + "\"; filename=\""
				+ f.fileName + "\"\r\nContent-Type: " + f.contentType + "\r\n\r\n").getBytes("UTF-8"));
		out.write(Files.readAllBytes(f.file.toPath()));
		out.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		return send(con, out.toByteArray());
	}

	private HttpURLConnection open(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		return con;
	}

	private String send(HttpURLConnection con, byte[] body) throws Exception {
		try {
			OutputStream os = con.getOutputStream();
			os.write(body);
			os.close();
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}
}

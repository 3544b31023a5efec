/*
 * Sends blocking HTTP GET or POST requests through HttpURLConnection and returns the response body
 * as text. Each method opens its own connection, sets the same ten-second connect and read
 * timeouts and a blank User-Agent, and can ask for gzip. The POST methods then write a body before
 * reading. The reply is decompressed only when the server's Content-Encoding header says gzip,
 * whatever the caller requested. Line breaks are lost while reading. An IOException inside the
 * request is printed and swallowed, so the caller gets whatever text had been appended so far,
 * possibly none. The connection is disconnected whenever it was opened.
 */
package org.renralor.android.pizzaplacc.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public class CustomHttpClient {

	/**
	 * Milliseconds: 10 * 1000 = 10 000 ms, used for both the connect and the read timeout of every
	 * request.
	 */
	public static final int HTTP_TIMEOUT = 10 *1000;

	public StringBuffer executeHttpGetStream(String getURL, boolean useGZIP) {

		StringBuffer response = new StringBuffer("");
		HttpURLConnection connection = null;
		try {
			URL url = new URL(getURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(HTTP_TIMEOUT);
			connection.setConnectTimeout(HTTP_TIMEOUT);
			// When the flag is false, no Accept-Encoding header is set here.
			if (useGZIP) { // only GZIP or nothing
				connection.setRequestProperty("Accept-Encoding", "gzip");
			}
			connection.setRequestProperty("User-Agent", "");
			connection.setRequestMethod("GET");
			connection.setDoInput(true);

			connection.connect();
			InputStream is = connection.getInputStream();
			BufferedReader reader = null;
			// The decoding path follows the response header, not useGZIP, so a server that answers
			// in plain text despite the request is still read correctly.
			String encoding = connection.getHeaderField("Content-Encoding");
			if ( encoding != null && encoding.equalsIgnoreCase("gzip") ){
				// No charset is given to InputStreamReader, so the platform default charset
				// decodes the reply.
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
			} else {
				reader = new BufferedReader(new InputStreamReader(is));
			}

			String line = null;
			// readLine strips line terminators, so a body of "a\nb" comes back as "ab".
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}

	public StringBuffer executeHttpPostStream(String postURL, String content, boolean useGZIP_response) throws IOException {
		StringBuffer response = new StringBuffer("");
		HttpURLConnection connection = null;

		try {
			URL url = new URL(postURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(HTTP_TIMEOUT);
			connection.setConnectTimeout(HTTP_TIMEOUT);
			if (useGZIP_response) { // only GZIP or nothing
				connection.setRequestProperty("Accept-Encoding", "gzip");
			}
			connection.setRequestProperty("User-Agent", "");
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.connect();
			OutputStream os = connection.getOutputStream();
			// The string body is encoded as UTF-8. Both streams are closed to finish the request
			// body before getInputStream reads the reply.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(content);
			writer.flush();
			writer.close();
			os.close();

			InputStream is = connection.getInputStream();
			BufferedReader reader = null;
			String encoding = connection.getHeaderField("Content-Encoding");
			if ( encoding != null && encoding.equalsIgnoreCase("gzip") ){
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
			} else {
				reader = new BufferedReader(new InputStreamReader(is));
			}

			String line = null;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return response;
	}
	
	public StringBuffer executeHttpPostStream(String postURL, ByteBuffer content, boolean useGZIP_response) throws IOException {
		StringBuffer response = new StringBuffer("");
		HttpURLConnection connection = null;

		try {
			URL url = new URL(postURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(HTTP_TIMEOUT);
			connection.setConnectTimeout(HTTP_TIMEOUT);
			if (useGZIP_response) { // only GZIP or nothing
				connection.setRequestProperty("Accept-Encoding", "gzip");
			}
			connection.setRequestProperty("User-Agent", "");
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.connect();

			DataOutputStream os = new DataOutputStream(connection.getOutputStream());
			// The buffer's remaining bytes are sent as they are; its position is left unchanged.
			byte[] body = new byte[content.remaining()];
			// duplicate() shares the bytes but has its own position, so only the copy advances
			// while the body array is filled.
			content.duplicate().get(body);
			os.write(body);
			os.flush();
			os.close();
			
			InputStream is = connection.getInputStream();
			BufferedReader reader = null;
			String encoding = connection.getHeaderField("Content-Encoding");
			if ( encoding != null && encoding.equalsIgnoreCase("gzip") ){
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
			} else {
				reader = new BufferedReader(new InputStreamReader(is));
			}

			String line = null;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return response;
	}	
}

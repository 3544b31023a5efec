/*
 * Fetches or posts JSON over CustomHttpClient and turns the reply either into an object via Gson
 * or into an HttpServiceException carrying a user-facing message. Both request methods first check
 * connectivity, then pass the buffered body to responseToObject. That method expects optional
 * whitespace, a '<', and an eight-character tag that selects either a JSON payload or a server
 * error code. Error codes are translated through an ErrorMessages map of string resource ids,
 * resolved against the stored Context.
 */
package org.renralor.android.pizzaplacc.tools;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.TreeMap;

public class HttpObjectServices {
	/**
	 * Its message is for display: it is one of the configured messages, a resolved resource
	 * string, or a raw server error code.
	 */
	public static class HttpServiceException extends Exception {
		public HttpServiceException(String msg) {
			super(msg);
		}
	}

	/**
	 * Keys are server error codes as they appear after the error tag, trimmed; values are string
	 * resource ids.
	 */
	public static class ErrorMessages extends TreeMap<String, Integer> {

	}

	/**
	 * Passed to the client on every GET and POST.
	 */
	private boolean compressionEnabled = true;

	private String noNetErrMessage;

	private String netErrMessage;
	private String defaultErrMessage;
	private ErrorMessages errMessages;

	private Context context;

	private CustomHttpClient customHttpClient;

	public HttpObjectServices(String noNetErrorMessage, String netErrorMessage,
			String defaultErrorMessage, ErrorMessages errMessages,
			Context context) {
		this.netErrMessage = netErrorMessage;
		this.defaultErrMessage = defaultErrorMessage;
		this.errMessages = errMessages;
		this.noNetErrMessage = noNetErrorMessage;
		this.context = context;

		this.customHttpClient = new CustomHttpClient();
	}

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public String getNoNetErrMessage() {
		return noNetErrMessage;
	}

	public void setNoNetErrMessage(String noNetErrMessage) {
		this.noNetErrMessage = noNetErrMessage;
	}

	public String getNetErrMessage() {
		return netErrMessage;
	}

	public void setNetErrMessage(String netErrMessage) {
		this.netErrMessage = netErrMessage;
	}

	public String getDefaultErrMessage() {
		return defaultErrMessage;
	}

	public void setDefaultErrMessage(String defaultErrMessage) {
		this.defaultErrMessage = defaultErrMessage;
	}

	public ErrorMessages getErrMessages() {
		return errMessages;
	}

	public void setErrMessages(ErrorMessages errMessages) {
		this.errMessages = errMessages;
	}

	/**
	 * Any failure of the GET itself, including I/O errors, is reported with the default message,
	 * whereas postObject reports I/O errors with the network message.
	 */
	public Object getObject(String url, Type typeCls)
			throws HttpServiceException {
		if (!Device.isNetworkAvailable(context))
			throw new HttpServiceException(noNetErrMessage);

		StringBuffer buffer;

		try {
			buffer = this.customHttpClient.executeHttpGetStream(url,
					compressionEnabled);
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpServiceException(defaultErrMessage);
		}

		Reader reader = new StringReader(buffer.toString());

		return responseToObject(reader, typeCls);
	}

	public Object postObject(String url, Object obj, Type typeCls)
			throws HttpServiceException {
		if (!Device.isNetworkAvailable(context))
			throw new HttpServiceException(noNetErrMessage);

		StringBuffer buffer;

		try {
			// The whole object is serialized to a JSON string before sending; a serialization
			// failure lands in the generic catch and gives the default message.
			Gson gson = new Gson();
			String json = gson.toJson(obj);
			buffer = this.customHttpClient.executeHttpPostStream(url, json,
					compressionEnabled);
			Log.i("HttpObjectServices", "post url: " + url);
			Log.i("HttpObjectServices", "post compressionEnabled: "
					+ compressionEnabled);
			Log.i("HttpObjectServices", "post buffer: " + buffer);
		} catch (IOException e) {
			throw new HttpServiceException(netErrMessage);
		} catch (Exception e) {
			throw new HttpServiceException(defaultErrMessage);
		}

		Reader reader = new StringReader(buffer.toString());
		return responseToObject(reader, typeCls);
	}

	/**
	 * Leading spaces, tabs and line breaks are skipped; an empty or whitespace-only body gives the
	 * default message.
	 */
	private Object responseToObject(Reader reader, Type typeCls)
			throws HttpServiceException {
		try {
			int c = reader.read();

			while (true) {
				if (c == -1) {
					Log.e("HttpObjectServices", "Response is empty");
					throw new HttpServiceException(defaultErrMessage);
				}

				if (c == ' ' || c == '\r' || c == '\n' || c == '\t') {
					c = reader.read();
				} else {
					break;
				}
			}

			if (c != '<') {
				Log.e("HttpObjectServices", "First character invalid: " + c);
				throw new HttpServiceException(defaultErrMessage);
			}

			// After the first '<' has been consumed, the next eight characters must match a tag
			// exactly, so a body beginning "<<!ok!>> " followed by JSON is accepted.
			char[] buffer = new char[8];
			int count = reader.read(buffer);

			if (count < 8) {
				Log.e("HttpObjectServices",
						"Bad response: " + new String(buffer));
				reader.close();
				throw new HttpServiceException(defaultErrMessage);
			}

			String tag = new String(buffer);

			if (tag.equals("<!ok!>> ")) {
				// A null type means the caller wants no reply object (e.g. sendLog).
				if (typeCls == null) {
					reader.close();
					return null;
				}
				Gson gson = new Gson();

				try {
					// Gson reads the characters after the tag; a JsonIOException maps to the
					// network message and any other parse failure to the default message.
					Object obj = gson.fromJson(reader, typeCls);
					reader.close();
					return obj;
				} catch (JsonIOException e) {
					e.printStackTrace();

					try {
						reader.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}

					throw new HttpServiceException(this.netErrMessage);
				} catch (Exception e) {
					e.printStackTrace();

					try {
						reader.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}

					throw new HttpServiceException(this.defaultErrMessage);
				}
			} else if (tag.equals("<!er!>> ")) {
				StringBuilder errorBuilder = new StringBuilder();
				char[] error = new char[1024];
				int length;
				while ((length = reader.read(error)) != -1) {
					errorBuilder.append(new String(error, 0, length));
				}

				reader.close();

				// The rest of the body, trimmed, is the code. With a map present, a known code
				// becomes its resource string and an unknown code is thrown unchanged; with no
				// map, the default message is used.
				String code = errorBuilder.toString().trim();
				Log.e("HttpObjectServices", "Error code: " + code);

				if (this.errMessages != null) {
					Integer resId = this.errMessages.get(code);

					if (resId != null) {
						code = context.getString(resId);
					}
				} else {
					code = null;
				}

				if (code != null)
					throw new HttpServiceException(code);
				else
					throw new HttpServiceException(this.defaultErrMessage);
			} else {
				// Any other tag gives the default message.
				reader.close();
				throw new HttpServiceException(this.defaultErrMessage);
			}
		} catch (IOException e) {
			// A read error anywhere above maps to the network message after a best-effort close.
			e.printStackTrace();

			try {
				reader.close();
			} catch (Exception e2) {
			}

			throw new HttpServiceException(netErrMessage);
		}
	}
}

/*
 * Shows a text page fetched from the server in a WebView. onCreate puts the "title" extra in the
 * header and starts ContentLoaderTask with the "name" extra. The task reads the whole page as
 * UTF-8 text on a background thread. Back on the main thread, the text goes to
 * Tools.setWebviewContent, or a network-error toast is shown instead.
 */
package org.renralor.android.pizzaplacc.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.tools.FileTools;
import org.renralor.android.pizzaplacc.tools.Tools;

/**
 * Shows a content page of the server (extra "name", e.g. "adatkezeles") under the title given in
 * the extra "title".
 */
public class WebBaseActivity extends TabbedActivityBase {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.web_base);
		setHeaderContent(false);

		webView = (WebView) findViewById(R.id.webView);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));

		// webView must be assigned before this call, because onPostExecute writes into it.
		new ContentLoaderTask().execute(getIntent().getStringExtra("name"));
	}

	private class ContentLoaderTask extends AsyncTask<String, Object, String> {
		@Override
		protected String doInBackground(String... params) {
			InputStream in = ((App) getApplication()).getRemoteServices().getContentFile(params[0]);
			// A null stream and a failed read both end as null, which onPostExecute turns into the
			// network-error toast.
			if (in == null) {
				return null;
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				FileTools.copyStream(in, out);
				in.close();
				return out.toString("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String content) {
			super.onPostExecute(content);
			if (content != null) {
				Tools.setWebviewContent(webView, content);
			} else {
				Toast.makeText(WebBaseActivity.this, getString(R.string.msg_net_hiba), Toast.LENGTH_SHORT).show();
			}
		}
	}
}

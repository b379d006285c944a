/*
 * Shows the spans a device reports over HTTP in a grid and sends the user's choice back to that
 * device, then closes. At creation, a RequestTask fetches "data/spans" from the host passed in the
 * intent extras, and its result fills the shared list and the grid's adapter. Tapping a cell
 * starts a SelectSpanTask with the cell's position as the span parameter, and its completion ends
 * the activity. Both tasks use the one httpclient field and the same "NO CONTENT" fallback.
 */
package com.elralor.H30Series;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ChangeSpanActivity extends Activity {
	private SimpleSpanAdapter adapter;
	private GridView spanList;
	private String host;

	/**
	 * Shared by both background tasks, so the span-list request and the selection request go
	 * through the same client.
	 */
	private HttpClient httpclient = new DefaultHttpClient();
	/**
	 * Holds the labels shown in the grid, and the click handler reads it by grid position; only
	 * createList fills it.
	 */
	ArrayList<String> list = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Language.updateLanguage(this);

		setContentView(R.layout.activity_change_span);

		TextView changeMenu = (TextView) findViewById(R.id.change_menu);
		changeMenu.setText(getString(R.string.change_span));

		Bundle extras = getIntent().getExtras();
		// The host comes only from the "host" extra and forms the authority part of every request
		// URL below.
		host = extras != null ? extras.getString("host") : null;

		spanList = (GridView) findViewById(R.id.list);
		spanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				Toast.makeText(getApplication(), getString(R.string.span) + " " + list.get(position), Toast.LENGTH_SHORT).show();
				// The grid position itself, not the label, is sent as the span value; for example,
				// tapping the third cell requests "span.cgi?span=2".
				new SelectSpanTask().execute(new String[] {"span.cgi?span=" + position});
			}
		});

		// Spanes
		new RequestTask().execute(new String[] {"data/spans"});
	}

	@Override
	public void onBackPressed() {
		finish();
	}


	/**
	 * Keeps only the odd-indexed fields of the split response; for example, "a|b|c|d" gives the
	 * labels "b" and "d", and a one-field response adds nothing.
	 */
	private void createList(String[] spans) {
		for (int i = 1; i < spans.length; i = i + 2) {
			list.add(spans[i]);
		}
	}

	class SelectSpanTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			HttpGet httpget = new HttpGet("http://" + host + "/" + uri[0]);
			httpget.setHeaders(HTTPHeaders.HEADERS);

			HttpResponse response;
			// Returned unchanged when the status is neither 200 nor 304 or when the request
			// throws, so callers can tell failure apart from a real body.
			String responseString = "NO CONTENT";

			try {
				response = httpclient.execute(httpget);
				StatusLine statusLine = response.getStatusLine();

				if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.e("Error", "ClientProtocolException");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Error", "IOException");
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs whatever the response was, so the screen closes once the selection request
			// finishes, even when that request failed.
			ChangeSpanActivity.super.onBackPressed();
		}
	}

	class RequestTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			HttpGet httpget = new HttpGet("http://" + host + "/" + uri[0]);
			httpget.setHeaders(HTTPHeaders.HEADERS);

			HttpResponse response;
			String responseString = "NO CONTENT";

			try {
				response = httpclient.execute(httpget);
				StatusLine statusLine = response.getStatusLine();

				if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.e("Error", "ClientProtocolException");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Error", "IOException");
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String[] spans;

			// Only a body other than these fixed markers is treated as span data; a failed fetch
			// leaves the grid without an adapter.
			if (!(result.equals("OK") || result.equals("NO CONTENT") || result.equals("Error"))) {
				spans = result.split("\\|");
				createList(spans);
				// The adapter is created after the list is filled, because the grid shows nothing
				// until this point.
				adapter = new SimpleSpanAdapter(ChangeSpanActivity.this, list);
				spanList.setAdapter(adapter);
			}
		}

	}
}

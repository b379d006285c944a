/*
 * Lists channel names fetched from the host passed in the launching Intent and lets the user pick
 * one. onCreate reads host, wires the grid and a title tap that scrolls back to the top, then
 * starts RequestTask on data/channels. That task splits the semicolon-separated body into list and
 * installs a SimpleChannelAdapter over it. A tap sends the grid position to channel.cgi through
 * SelectChannelTask, and any reply other than a failure marker closes the screen through the
 * default back handling.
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
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ChangeChannelActivity extends Activity{

	SimpleChannelAdapter adapter;
	private GridView channelList;
	private String host;

	private HttpClient httpclient = new DefaultHttpClient();
	
	/**
	 * Channel names in grid order; the tap handler indexes it by position, so it has to match the
	 * adapter's contents.
	 */
	ArrayList<String> list = new ArrayList<String>();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Language.updateLanguage(this);
		setContentView(R.layout.activity_change_channel);

		TextView changeMenu = (TextView)findViewById(R.id.change_menu);
		changeMenu.setText(getString(R.string.change_channel));
		changeMenu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				channelList.smoothScrollToPosition(0);
			}
		});

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			host = extras.getString("host");
		}

		channelList = (GridView)findViewById(R.id.list);
		channelList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				
				// list.get(position) matches the tapped cell because the adapter is built from
				// this same list.
				Toast.makeText(getApplication(), getString(R.string.channel) + " " + list.get(position), Toast.LENGTH_SHORT).show();
				
				// The zero-based grid position is sent as the channel number, so the third cell
				// sends channel=2.
				new SelectChannelTask().execute(new String[] {"channel.cgi?channel=" + position});

			}
		});
		
		new RequestTask().execute(new String[] {"data/channels"});
	}

	@Override
	public void onBackPressed() { 
	   finish();
	}
	
	class RequestTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {

			// Same fetch as the other tasks: a 200 or 304 yields the body, and any other status or
			// exception yields NO CONTENT.
			HttpGet httpget = new HttpGet("http://" + host + "/" + uri[0]);
			httpget.setHeaders(HTTPHeaders.HEADERS);

			HttpResponse response;
			String responseString;

			try {
				response = httpclient.execute(httpget);

				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					responseString = "NO CONTENT";
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();

				responseString = "NO CONTENT";
				Log.e("Error", "ClientProtocolException");

			} catch (IOException e) {
				e.printStackTrace();

				responseString = "NO CONTENT";
				Log.e("Error", "IOException");
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// OK, NO CONTENT and Error count as non-data replies and leave the grid unchanged.
			if(!result.equals("OK") && !result.equals("NO CONTENT") && !result.equals("Error")){

				// A body of A;B;C gives three cells, and since split drops trailing empty strings,
				// a final semicolon adds no blank cell.
				String[] aux = result.split(";");

				// Appends to whatever list already holds.
				Collections.addAll(list, aux);
				
				adapter = new SimpleChannelAdapter(ChangeChannelActivity.this, list);
				channelList.setAdapter(adapter);
			}

		}
	}

	class SelectChannelTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {

			HttpGet httpget = new HttpGet("http://" + host + "/" + uri[0]);
			httpget.setHeaders(HTTPHeaders.HEADERS);

			HttpResponse response;
			String responseString;
			
			try {
				response = httpclient.execute(httpget);

				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					responseString = "NO CONTENT";
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();

				responseString = "NO CONTENT";
				Log.e("Error", "ClientProtocolException");

			} catch (IOException e) {
				e.printStackTrace();

				responseString = "NO CONTENT";
				Log.e("Error", "IOException");
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Only these two markers count as failure; any other body, including an empty one,
			// closes the screen.
			if(result.equals("NO CONTENT") || result.equals("Error")){
				Toast.makeText(getApplication(), getString(R.string.channel_not_changed), Toast.LENGTH_SHORT).show();
				return;
			}
			// Calls Activity's own back handling, not the onBackPressed override in this class.
			ChangeChannelActivity.super.onBackPressed();
		}
	}
}

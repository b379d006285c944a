/*
 * Lists profiles fetched from the host passed in the launching Intent and switches to the chosen
 * one over HTTP. RequestTask reads data/profiles and splits it on the pipe character, and
 * createList takes every fifth field starting at index 1 as the names shown by
 * SimpleProfileAdapter. A tap sends the grid position to profile.cgi through SelectProfileTask.
 * When that task completes, the screen closes through the default back handling.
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

public class ChangeProfileActivity extends Activity{

	SimpleProfileAdapter adapter;
	private GridView profileList;
	private String host;

	private HttpClient httpclient = new DefaultHttpClient();
	
	/**
	 * Profile names in grid order; the tap handler indexes it by position.
	 */
	ArrayList<String> list = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Language.updateLanguage(this);
		setContentView(R.layout.activity_change_profile);

		TextView changeMenu = (TextView)findViewById(R.id.change_menu);
		changeMenu.setText(getString(R.string.change_profile));
		changeMenu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				profileList.smoothScrollToPosition(0);
			}
		});

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			host = extras.getString("host");
		}

		profileList = (GridView)findViewById(R.id.list);
		profileList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				
				Toast.makeText(getApplication(), getString(R.string.profile) + " " + list.get(position), Toast.LENGTH_SHORT).show();
				
				// The grid position is the profile number, so the first cell sends profile=0.
				new SelectProfileTask().execute(new String[] {"profile.cgi?profile=" + position});
			}

		});
		
		new RequestTask().execute(new String[] {"data/profiles"});
	}

	@Override
	public void onBackPressed() { 
	   finish();
	}

	// Each profile takes five fields; the second one is its name
	private void createList(ArrayList<String> list, String[] result){

		// Visits indices 1, 6, 11 and so on, checking only i against the length: 10 fields give
		// result[1] and result[6], and 7 fields also give result[6]. Names are appended without
		// clearing list.
		for(int i = 1 ; i < result.length; i += 5){

			list.add(result[i]);
		}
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

				// The pipe has to be escaped because split takes a regular expression.
				String[] aux = result.split("\\|");
				createList(list, aux);
				
				adapter = new SimpleProfileAdapter(ChangeProfileActivity.this, list);
				profileList.setAdapter(adapter);
			}
		}
	}

	class SelectProfileTask extends AsyncTask<String, String, String> {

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
			
			// Runs whatever the result, so the screen closes even after a NO CONTENT reply, using
			// Activity's own back handling rather than the override.
			ChangeProfileActivity.super.onBackPressed();
		}
	}
}

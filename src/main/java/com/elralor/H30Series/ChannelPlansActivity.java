/*
 * Loads the list of channel plans from the device whose host is saved in preferences, and opens
 * ChannelPlanInfoActivity for the plan the user taps. onStart fetches data/plans through
 * RequestTask. Its onPostExecute parses the pipe-separated reply into list with getElements, then
 * installs a ChannelPlanAdapter and a click listener that passes the host, plan id, title and an
 * editable flag. Every onStart starts a new load.
 */
package com.elralor.H30Series;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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

public class ChannelPlansActivity extends Activity {
	
	private HttpClient httpclient = new DefaultHttpClient();
	private String host;
	private TextView noContent;
	private ListView channelPlanListView;
	private ArrayList<ChannelPlan> list = new ArrayList<ChannelPlan>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Language.updateLanguage(this);
		setContentView(R.layout.activity_channel_plans);
	
		getSharedPreferences();
		
		channelPlanListView = (ListView)findViewById(R.id.channelPlanList);
		noContent = (TextView)findViewById(R.id.noContent);
	}
	
	private void getSharedPreferences()
	{
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(ChannelPlansActivity.this);
		host = "http://" + SP.getString("host", "10.1.1.103") + "/";
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// When offline, only a notice is shown and the previous list stays as it was.
		boolean connect = Network.isOnline(this);
		
		if(connect) {
			new RequestTask().execute("data/plans");
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.wireless_connection_unavailable))
			       .setMessage(getString(R.string.ensure_wifi))
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.accept),
			               new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           }
			       });
			 
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	public void onBackPressed() {
        finish();
	}
	
	/**
	 * Builds one ChannelPlan per group of four fields. The id is parsed from the first field after
	 * its newlines are removed, the next two fields are passed as they are, and the fourth is not
	 * used. A trailing group with fewer than four fields is ignored.
	 */
	public void getElements(String[] aux) {
		
		list.clear();

		// Entries come in groups of four: id, title and type first
		for(int i = 0; i < aux.length - 3; i = i + 4)
		{
			list.add(new ChannelPlan(aux[i + 1], aux[i + 2], Integer.parseInt(aux[i].replace("\n", ""))));
		}
    }
	
	class RequestTask extends AsyncTask<String, String, String> {

        private ProgressDialog progress;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progress = new ProgressDialog(ChannelPlansActivity.this);
			progress.setMessage(getString(R.string.loading_channel_plans));
			// Cancelling only closes the dialog; the request keeps running and its result is still
			// applied.
			progress.setCancelable(true);
		    progress.show();
		}

        @Override
        protected String doInBackground(String... uri) {
            HttpGet httpget = new HttpGet(host + uri[0]);
            httpget.setHeaders(HTTPHeaders.HEADERS);
            String responseString = "NO CONTENT";
            try {
                HttpResponse response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED){
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                }
            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
                Log.e("Error", "ClientProtocolException");
            }
            catch (IOException e) {
                e.printStackTrace();
                Log.e("Error", "IOException");
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String responseString) {
            super.onPostExecute(responseString);

            progress.dismiss();

            // Unlike the plan screen, a reply of "OK" is not excluded here and would be parsed as
            // plan data.
            if(!responseString.equals("NO CONTENT") && !responseString.equals("Error")) {
	            getElements(responseString.split("\\|"));

	            final ChannelPlanAdapter adapter = new ChannelPlanAdapter(ChannelPlansActivity.this, list, host);
            	channelPlanListView.setAdapter(adapter);
            	
            	channelPlanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            	
	    			@Override
	    			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

						Intent intent = new Intent(ChannelPlansActivity.this, ChannelPlanInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("host", host);
						bundle.putInt("plan", list.get(i).getId());
						bundle.putString("plan_name", list.get(i).getTitle());
						// Only plans of type "user" open as editable. Every other type opens
						// read-only, with the add and save buttons hidden.
						if(list.get(i).getType().equals("user")) {
							bundle.putBoolean("editable", true);
						}
						else {
							bundle.putBoolean("editable", false);
						}
						intent.putExtras(bundle);
			        	startActivity(intent);
					}
	            });
            }
            // The list is refilled only from a data reply, so the notice appears when the last
            // parsed reply held no plans or when no load has succeeded yet.
            if(list.size() == 0) noContent.setVisibility(View.VISIBLE);
        }
    }
}

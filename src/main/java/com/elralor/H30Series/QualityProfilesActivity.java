/*
 * Loads quality profiles from the device's HTTP server, lists them, and lets the user create a new
 * profile by copying an existing one. RequestTask fetches "data/profiles" and splits the
 * '|'-separated reply into Profile objects in list, which also feeds the list view and the spinner
 * names. NewProfileTask sends a newprofile.cgi request with the chosen profile's id, then reloads
 * the list after a delay. Both tasks share httpclient and host, so getSharedPreferences must run
 * before any request is started.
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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

public class QualityProfilesActivity extends Activity {

	private String host;
	private ListView profileListView;
	/**
	 * One client is shared by both tasks for every request this activity makes.
	 */
	private HttpClient httpclient = new DefaultHttpClient();
	/**
	 * Profiles from the last successful load; list view positions and spinner positions both index
	 * into this list.
	 */
	private ArrayList<Profile> list = new ArrayList<Profile>();
	/**
	 * The spinner adapter is built over this list object, which getProfileNames refills in place
	 * in the same order as list.
	 */
	private ArrayList<String> profileNames = new ArrayList<String>();
	private TextView noContent;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Language.updateLanguage(this);
		setContentView(R.layout.activity_quality_profiles);

		// Sets host, which doInBackground prefixes to every request path.
		getSharedPreferences();

		profileListView = (ListView) findViewById(R.id.profileListView);
		
		Button newProfile = (Button) findViewById(R.id.newProfile);
		newProfile.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Log.i("Info","new profile button clicked");
				// Reloads profiles in the background while the dialog opens, so the spinner shows
				// the names held from the previous load until that task finishes.
				new RequestTask().execute("data/profiles");
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(QualityProfilesActivity.this);
				alertDialog.setTitle(getString(R.string.new_profile));
				alertDialog.setMessage(getString(R.string.quality_profile_copy));
				
				final Spinner sp = new Spinner(QualityProfilesActivity.this);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(QualityProfilesActivity.this,
						R.layout.spinner_custom_item, profileNames);
				sp.setAdapter(adapter);
				LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
				sp.setLayoutParams(lp);
				alertDialog.setView(sp);
				
				alertDialog.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With no profiles loaded, Accept does nothing; otherwise the spinner
						// position picks the same index in list, because profileNames mirrors its
						// order.
						if(!list.isEmpty()) {
							new NewProfileTask().execute("newprofile.cgi?profile=" + list.get(sp.getSelectedItemPosition()).getId());
						}
					}
				});
				alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				alertDialog.show();
			}
			
		});
		
		noContent = (TextView) findViewById(R.id.noContent);
	}

	private void getSharedPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		host = "http://" + prefs.getString("host", "10.1.1.103") + "/";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs each time the activity becomes visible, including on return from
		// ProfileInfoActivity, so edits made there show up in the list.
		boolean connect = Network.isOnline(this);
		if(connect)
			new RequestTask().execute("data/profiles");
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.wireless_connection_unavailable))
			.setMessage(getString(R.string.ensure_wifi))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void getProfileNames() {
		profileNames.clear();
		for(Profile profile : list) {
			profileNames.add(profile.getName());
		}
	}

	/**
	 * Each profile takes five consecutive fields, of which the first four are used; ten fields
	 * give i = 0 and 5, that is, two profiles. Integer.parseInt throws NumberFormatException if a
	 * group's first field is not a number once newlines are removed.
	 */
	public void getElements(final String[] aux) {
		list.clear();
		for(int i=0; i<aux.length; i+=5) {
			list.add(new Profile(Integer.parseInt(aux[i].replace("\n", "")),aux[i+1],aux[i+2],aux[i+3]));
		}
	}

	//AsyncTask to load the list of profiles.
	class RequestTask extends AsyncTask<String, String, String> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(QualityProfilesActivity.this);
			progress.setMessage(getString(R.string.loading_profiles));
			progress.setCancelable(true);
			progress.show();
		}

		@Override
		protected String doInBackground(String... uri) {
			HttpGet httpget = new HttpGet(host + uri[0]);

			//Set headers
			httpget.setHeaders(HTTPHeaders.HEADERS);

			//Request
			HttpResponse response;
			String responseString;
			try {
				response = httpclient.execute(httpget);
				StatusLine statusLine = response.getStatusLine();
				// Both 200 and 304 count as success and the whole body becomes the result string;
				// any other status, or any exception, yields the "NO CONTENT" marker instead.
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
				Log.e("Error","ClientProtocolException");
			} catch (IOException e) {
				e.printStackTrace();
				responseString = "NO CONTENT";
				Log.e("Error","IOException");
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String responseString) {
			super.onPostExecute(responseString);			
			progress.dismiss();
			// On these marker strings, list keeps its previous contents and the adapter is not
			// replaced.
			if(!responseString.equals("OK") && !responseString.equals("NO CONTENT") && !responseString.equals("Error")) {
				getElements(responseString.split("\\|"));
				getProfileNames();
				ProfileAdapter profileAdapter = new ProfileAdapter(QualityProfilesActivity.this, list,host);
				profileListView.setAdapter(profileAdapter);
				profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						Log.i("Info","item clicked");
						Intent intent = new Intent(QualityProfilesActivity.this, ProfileInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("host", host);
						// Position i indexes list directly, which holds because the adapter is
						// built from this same list.
						bundle.putInt("profile", list.get(i).getId());
						bundle.putString("profile_name", list.get(i).getName());
						// Profiles of type "fixed" open read-only; any other type opens as
						// editable.
						if(list.get(i).getType().equals("fixed"))
							bundle.putBoolean("editable", false);
						else
							bundle.putBoolean("editable", true);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

			}

			//If the list of elements is empty
			if(list.size() == 0)
				noContent.setVisibility(View.VISIBLE);
			else
				noContent.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Requests creation of a profile; the fetch is the same as RequestTask's, but only the outcome
	 * is used.
	 */
	class NewProfileTask extends AsyncTask<String, String, String> {
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(QualityProfilesActivity.this);
			progress.setMessage(getString(R.string.creating_profile));
			progress.setCancelable(true);
			progress.show();
		}

		@Override
		protected String doInBackground(String... uri) {
			HttpGet httpget = new HttpGet(host + uri[0]);

			//Set headers
			httpget.setHeaders(HTTPHeaders.HEADERS);

			//Request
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
				Log.e("Error","ClientProtocolException");
			} catch (IOException e) {
				e.printStackTrace();
				responseString = "NO CONTENT";
				Log.e("Error","IOException");
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String responseString) {
			super.onPostExecute(responseString);			
			progress.dismiss();
			// Any body other than the markers counts as success. The Handler is created on the
			// main thread here, so the reload runs there 2000 ms later.
			if(!responseString.equals("NO CONTENT") && !responseString.equals("Error")) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						new RequestTask().execute("data/profiles");
					}
				}, 2000);	
			} else {
				Toast.makeText(QualityProfilesActivity.this,
						getString(R.string.profile_not_created),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}

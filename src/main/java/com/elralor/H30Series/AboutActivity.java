/*
 * Shows the device's serial numbers, MAC, software version and zone, read over HTTP from the host
 * stored in default shared preferences, plus three links built from string resources. onCreate
 * fixes host and binds the seven TextViews that onPostExecute later writes into, so it has to run
 * before any request. On each onStart with Network.isOnline reporting a connection, one
 * RequestTask per field is launched with its own CGI path and RequestType; otherwise a blocking
 * dialog is shown. Each task fetches its path on a background thread and then, on the UI thread,
 * puts the body or the NO CONTENT marker into the view its RequestType selects.
 */
package com.elralor.H30Series;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AboutActivity extends Activity{

	/**
	 * Base URL with scheme and trailing slash, so request paths such as readserial.cgi?id=0 are
	 * appended to it directly.
	 */
	private String host;
	private TextView productSN;
	private TextView mainboardSN;
	private TextView keyboardSN;
	private TextView supplyboardSN;
	private TextView mac;
	private TextView version;
	private TextView zone;

	/**
	 * One client shared by every RequestTask this activity starts.
	 */
	private HttpClient httpclient = new DefaultHttpClient();

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Called before setContentView, so the layout is inflated after the language update.
		Language.updateLanguage(this);
		setContentView(R.layout.activity_about);

		// Has to run before onStart, or the RequestTask URLs would have no host.
		getSharedPreferences();

		productSN = (TextView)findViewById(R.id.productSN);
		mainboardSN = (TextView)findViewById(R.id.mainboardSN);
		keyboardSN = (TextView)findViewById(R.id.keyboardSN);
		supplyboardSN = (TextView)findViewById(R.id.supplyboardSN);
		mac = (TextView)findViewById(R.id.mac);
		version = (TextView)findViewById(R.id.softwareVersion);
		zone = (TextView)findViewById(R.id.zone);
		
		TextView h30micro = (TextView)findViewById(R.id.h30microsite);
		// Wraps the URL and label resources in an HTML anchor; the LinkMovementMethod set on the
		// next line lets the link respond to taps.
		h30micro.setText(Html.fromHtml("<a href=\"" + getResources().getString(R.string.url_h30microsite) + "\">" + getResources().getString(R.string.h30microsite) + "</a>"));
		h30micro.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView guide = (TextView)findViewById(R.id.quickguide);
		guide.setText(Html.fromHtml("<a href=\"" + getResources().getString(R.string.url_quick_guide) + "\">" + getResources().getString(R.string.quick_guide) + "</a>"));
		guide.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView manual = (TextView)findViewById(R.id.usermanual);
		manual.setText(Html.fromHtml("<a href=\"" + getString(R.string.url_user_manual) + "\">" + getResources().getString(R.string.user_manual) + "</a>"));
		manual.setMovementMethod(LinkMovementMethod.getInstance());
	}

    /**
     * Tells each RequestTask which TextView receives its result.
     */
    enum RequestType {PRODUCT, MAINBOARD, KEYBOARD, SUPPLYBOARD, MAC, VERSION, ZONE};

	private void getSharedPreferences(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		host = "http://" + settings.getString("host", "10.1.1.103") + "/";
	}
	
	@Override
	protected void onStart(){

		   super.onStart();
		   // onStart runs on every start, not only after creation, so coming back to this screen
		   // fetches all seven values again.
		   boolean connect = Network.isOnline(this);
			if(connect){
				// Ids 0 to 4 of readserial.cgi go to the product, mainboard, keyboard, supplyboard
				// and MAC views through the RequestType passed to each task.
				new RequestTask(RequestType.PRODUCT).execute(new String[] {"readserial.cgi?id=0"});
				new RequestTask(RequestType.MAINBOARD).execute(new String[] {"readserial.cgi?id=1"});
				new RequestTask(RequestType.KEYBOARD).execute(new String[] {"readserial.cgi?id=2"});
				new RequestTask(RequestType.SUPPLYBOARD).execute(new String[] {"readserial.cgi?id=3"});
				new RequestTask(RequestType.MAC).execute(new String[] {"readserial.cgi?id=4"});
				new RequestTask(RequestType.VERSION).execute(new String[] {"version.cgi"});	
				new RequestTask(RequestType.ZONE).execute(new String[] {"readzone.cgi"});	
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.wireless_connection_unavailable))
					   .setMessage(getString(R.string.ensure_wifi))
					   .setCancelable(false)
					   .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener(){
						   public void onClick(DialogInterface dialog, int id){
							   return;
						   }
					   });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	
	/**
	 * One GET per instance; the RequestType given at construction picks the destination view.
	 */
	class RequestTask extends AsyncTask<String, String, String> {
		
		private RequestType requestType;
		
		RequestTask(RequestType requestType) {

			this.requestType = requestType;
		}
		
		@Override
		protected String doInBackground(String... uri) {
			
			HttpGet httpget = new HttpGet(host + uri[0]);
			httpget.setHeaders(HTTPHeaders.HEADERS);

			HttpResponse response;
			String responseString;

			try {
				response = httpclient.execute(httpget);

				StatusLine statusLine = response.getStatusLine();
				// A 304 is accepted like a 200; any other status gives the NO CONTENT marker
				// instead of the body.
				if(statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					// Decodes the body with the platform default charset.
					responseString = out.toString();
				} else {
					responseString = "NO CONTENT";
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();

				// Network and protocol failures end the same way as a bad status, so the view
				// shows NO CONTENT.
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
			
			Log.i("Info", result);
		
			// Runs on the UI thread, which is why it may write to the views bound in onCreate.
			switch (requestType) {

				case PRODUCT:
					productSN.setText(result);
					break;
	
				case MAINBOARD:
					mainboardSN.setText(result);
					break;
	
				case KEYBOARD:
					keyboardSN.setText(result);
					break;
	
				case SUPPLYBOARD:
					supplyboardSN.setText(result);
					break;
					
				case MAC:
					mac.setText(result);
					break;
					
				case VERSION:
					version.setText(result);
					break;
					
				case ZONE:
					zone.setText(result);
					break;

			}
		}
	}

	
	@Override
	public void onBackPressed() { 
	   // Ends this activity directly instead of using the default back handling.
	   finish();
	}
}

/*
 * Shows one channel plan fetched from a device's HTTP interface as a filterable grid. When the
 * launching intent marks the plan editable, it also lets the user add and edit channels and post
 * the whole plan back. onStart fetches readplan.cgi through RequestTask, whose onPostExecute
 * parses the pipe-separated reply into list, builds the ChannelAdapter and installs the
 * tap-to-edit listener. The add dialog, the edit dialog and SavePlanRequestTask all work on the
 * adapter's lists, so they only act once that first load has created the adapter. When the
 * adapter's mOriginalValues is non-null, it is handled as the complete set of channels and
 * adapter.list as the shown subset, so edits update both.
 */
package com.elralor.H30Series;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ChannelPlanInfoActivity extends Activity implements SearchView.OnQueryTextListener {

	/**
	 * One client is shared by the load and save tasks, and each request goes to host followed by a
	 * relative path.
	 */
	private HttpClient httpclient = new DefaultHttpClient();
	/**
	 * Base URL from the "host" extra. Request paths are appended to it directly, so it needs its
	 * trailing slash, which ChannelPlansActivity adds when it builds the value.
	 */
	private String host;
	private GridView channelList;
	private ChannelAdapter adapter;
	/**
	 * Channels from the last successful load. getChannels clears and refills it, and the adapter
	 * is built on it.
	 */
	private ArrayList<Channel> list = new ArrayList<Channel>();
	/**
	 * Plan id from the "plan" extra, or 0 when there are no extras. It is used in the read query,
	 * in the save form and in the expected save reply.
	 */
	private int plan;
	/**
	 * From the "editable" extra. It enables the add and save buttons and decides whether tapping a
	 * channel opens the edit dialog.
	 */
	private boolean editable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Language.updateLanguage(this);
		setContentView(R.layout.activity_channel_plan_info);

        // Keeps the soft keyboard closed when the window gains focus, even though a search field
        // is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Bundle extras = getIntent().getExtras();
		host = extras != null ? extras.getString("host") : null;
		plan = extras != null ? extras.getInt("plan") : 0;
		String planName = extras != null ? extras.getString("plan_name") : null;
		editable = extras.getBoolean("editable");
		
		TextView editChannelPlan = (TextView)findViewById(R.id.editChannelPlan);
		if(planName != null)
			editChannelPlan.setText(planName);
		// Tapping the plan title scrolls the grid back to its first channel.
		editChannelPlan.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		        channelList.setSelection(0);
		      }
		    });
		
		channelList = (GridView)findViewById(R.id.channelList);
		// Turns on the filter that onQueryTextChange drives through setFilterText.
		channelList.setTextFilterEnabled(true);
		
		Button addChannel = (Button)findViewById(R.id.addChannel);
		addChannel.setEnabled(editable);
		
		Button savePlan = (Button)findViewById(R.id.saveChannelPlan);
		savePlan.setEnabled(editable);
		
		SearchView searchView = (SearchView)findViewById(R.id.searchChannel);
		
		// Read-only plans hide the buttons completely, on top of disabling them above.
		if(!editable) {
			addChannel.setVisibility(View.GONE);
			savePlan.setVisibility(View.GONE);
		}

		addChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	            // The adapter exists only after a successful load, so before that the button does
	            // nothing.
	            if(adapter != null) {
	            	AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChannelPlanInfoActivity.this);
	                alertDialog.setView(getLayoutInflater().inflate(R.layout.edit_channel_dialog, null));	                
	                alertDialog.setTitle(getString(R.string.add_channel));
	                alertDialog.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int arg1) {
	                		// Empty fields leave the name as "" and the numbers as 0.
	                		String name = "";
	                		float freq = 0;
	                		float bw = 0;
	                		float offset = 0;
	                		EditText channelName = (EditText)((AlertDialog)dialog).findViewById(R.id.channelEditDialog);
	                    	EditText channelFreq = (EditText)((AlertDialog)dialog).findViewById(R.id.frequencyEditDialog);
	                    	EditText channelBw = (EditText)((AlertDialog)dialog).findViewById(R.id.bwEditDialog);
	                    	EditText videoOffset = (EditText)((AlertDialog)dialog).findViewById(R.id.videoOffsetEditDialog);
		                    if(channelName.length() != 0) {
		                    	name = channelName.getText().toString();
		                    }
		                    
		                    // One unparsable number abandons the whole addition, and nothing is
		                    // added to any list.
		                    try {
			                    if(channelFreq.length() != 0) {
			                    	freq = Float.valueOf(channelFreq.getText().toString());
			                    }
			                    
			                    if(channelBw.length() != 0) {
			                    	bw = Float.valueOf(channelBw.getText().toString());
			                    }
			                    
			                    if(videoOffset.length() != 0) {
			                    	offset = Float.valueOf(videoOffset.getText().toString());
			                    }
		                    } catch (NumberFormatException e) {
		                    	Toast.makeText(ChannelPlanInfoActivity.this, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
		                    	return;
		                    }
		                    // With mOriginalValues present, the new channel goes into the full
		                    // set, the filter keys and the shown list. The shown entry is the same
		                    // object as the full-set entry, so a later edit can find it there by
		                    // indexOf.
		                    if(adapter.mOriginalValues != null) {
		                    	adapter.mOriginalValues.add(new Channel(name, freq, bw, offset));
		                    	adapter.mListItem.add(new FilterKey(String.valueOf(name), String.valueOf(freq)));
		                    	adapter.list.add(adapter.mOriginalValues.get(adapter.mOriginalValues.size() - 1));
		                    }
		                    else
		                    	adapter.list.add(new Channel(name, freq, bw, offset));
		                    adapter.notifyDataSetChanged();
						}
	                });
	                
	                alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface arg0, int arg1) {
	        			}
	            	});
	                alertDialog.show();
	            }
            }
        });
		
		savePlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Posts the plan to saveplan.cgi, appended to host.
            	new SavePlanRequestTask(ChannelPlanInfoActivity.this).execute("saveplan.cgi");		
            }
        });
		
		setupSearchView(searchView);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if(adapter != null) return; // the plan is loaded; reloading it would drop unsaved edits
		
		// Without a connection, only a notice is shown. Because adapter stays null, the next
		// onStart tries the load again.
		boolean connect = Network.isOnline(this);
		
		if(connect) {
			// For example, plan 3 requests host + "readplan.cgi?plan=3".
			new RequestTask().execute("readplan.cgi?plan=" + plan);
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
     * Configures the SearchView and registers this activity as its query listener
     */
    private void setupSearchView(SearchView mSearchView) {
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(getString(R.string.search_here));
    }

	@Override
	public boolean onQueryTextSubmit(String arg0) {
		// Returns false so the SearchView applies its default submit handling; filtering already
		// follows every text change.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
        // An empty query removes the filter so every channel shows again.
        if (TextUtils.isEmpty(newText)) {
        	channelList.clearTextFilter();
        } else {
        	channelList.setFilterText(newText);
        }
		return true;
	}
	
	/**
	 * Turns the split read reply into Channel objects. Each group of four fields becomes one
	 * channel, and a trailing group with fewer than four fields is ignored: with 9 fields the loop
	 * runs for i = 0 and 4 and stops at 8, giving two channels.
	 */
	private void getChannels(String[] aux) {		
		
		list.clear();

		// Entries come in groups of four: id, frequency, bandwidth and video offset
		for(int i = 0; i < aux.length - 3; i = i + 4)
		{
			// Newlines are stripped from the id. Frequency and bandwidth are divided by 1000 and
			// the offset by 1,000,000, so the fields "101", "55250", "6000", "4500000" become a
			// channel with id "101", 55.25, 6.0 and 4.5.
			list.add(new Channel(aux[i].replace("\n", ""), Float.valueOf(aux[i + 1]) / 1000f, Float.valueOf(aux[i + 2]) / 1000f, Float.valueOf(aux[i + 3]) / 1000000f));
		}
    }
	
	/**
	 * Sends every channel of the plan as one form POST. It reports success only when the device
	 * answers with exactly "Plan=<id>" and a newline.
	 */
	class SavePlanRequestTask extends AsyncTask<String, String, String> {
		
		Context context;
		/**
		 * Not cancelable, so the screen is blocked until the post finishes or fails.
		 */
		ProgressDialog progressDialog;
		
		SavePlanRequestTask(Context context){
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getString(R.string.saving_channel_plan));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	
        @Override
        protected String doInBackground(String... uri) {
        	
            HttpPost httpPost = new HttpPost(host + uri[0]);
            httpPost.setHeaders(HTTPHeaders.HEADERS);
            // Stays "NO CONTENT" on a status other than 200 or 304, or on an I/O failure. That
            // never matches the success reply, so onPostExecute shows the error toast.
            String responseString = "NO CONTENT";
            if(adapter == null) return responseString; // the plan never loaded, so there is nothing to save
            
            try {            	
            	// The form holds plan, then ch, freq, bw and vo suffixed 0 to n-1, for example
            	// plan=3, ch0=101, freq0=55.25, bw0=6.0, vo0=4.5. The values are the float strings
            	// shown in the dialogs.
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            	nameValuePairs.add(new BasicNameValuePair("plan", "" + plan));

            	// When mOriginalValues is present it is sent instead of the shown list, so
            	// channels hidden by a search filter are still saved.
            	if(adapter.mOriginalValues != null) {
	            	for(int i = 0; i < adapter.mOriginalValues.size(); i++) {
	            		nameValuePairs.add(new BasicNameValuePair("ch" + i, "" + adapter.mOriginalValues.get(i).getId()));
	            		nameValuePairs.add(new BasicNameValuePair("freq" + i, "" + adapter.mOriginalValues.get(i).getFrequency()));
	            		nameValuePairs.add(new BasicNameValuePair("bw" + i, "" + adapter.mOriginalValues.get(i).getBw()));
	            		nameValuePairs.add(new BasicNameValuePair("vo" + i, "" + adapter.mOriginalValues.get(i).getOffset()));
	            	}
            	}
            	else {
            		for(int i = 0; i < adapter.list.size(); i++) {
	            		nameValuePairs.add(new BasicNameValuePair("ch" + i, "" + adapter.list.get(i).getId()));
	            		nameValuePairs.add(new BasicNameValuePair("freq" + i, "" + adapter.list.get(i).getFrequency()));
	            		nameValuePairs.add(new BasicNameValuePair("bw" + i, "" + adapter.list.get(i).getBw()));
	            		nameValuePairs.add(new BasicNameValuePair("vo" + i, "" + adapter.list.get(i).getOffset()));
	            	}
            	}
            	
            	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                
                HttpResponse response = httpclient.execute(httpPost);
                StatusLine statusLine = response.getStatusLine();
                
                // A 304 reply is read the same way as 200.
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

            progressDialog.dismiss();
            
            // For plan 3, the confirmation must equal "Plan=3\n". Any other text, including "NO
            // CONTENT", counts as a failure.
            if(responseString.equals("Plan=" + plan + "\n")) {
            	Toast.makeText(ChannelPlanInfoActivity.this, getString(R.string.channel_plan_saved), Toast.LENGTH_SHORT).show();
            }
            else {
            	Toast.makeText(ChannelPlanInfoActivity.this, getString(R.string.error_saving_channel_plan), Toast.LENGTH_SHORT).show();
            }
        }    
	}
	
	/**
	 * Loads the plan without a progress dialog. It returns the body text, or the "NO CONTENT"
	 * marker when the request fails or the status is neither 200 nor 304.
	 */
	class RequestTask extends AsyncTask<String, String, String> {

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

            // The texts "OK", "NO CONTENT" and "Error" are treated as non-data; anything else is
            // parsed as channels. Assigning adapter here also makes later onStart calls skip the
            // reload.
            if(!responseString.equals("OK") && !responseString.equals("NO CONTENT") && !responseString.equals("Error")) {
            	// The pipe is escaped because split takes a regular expression.
            	String[] aux = responseString.split("\\|");
            	getChannels(aux);
            	adapter = new ChannelAdapter(ChannelPlanInfoActivity.this, list, editable);
            	channelList.setAdapter(adapter);
            	
            	// Read-only plans get no click listener, so their channels cannot be opened for
            	// editing.
            	if(editable) {
            		channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            		
            			@Override
            			public void onItemClick(AdapterView<?> adapterView, View view,
            					final int i, long l) {
            			
            				// The tapped position indexes the adapter's shown list, which may be
            				// filtered, so the channel is read from adapter.list rather than from
            				// the activity's list.
            				final int auxPosition = i;
                            LayoutInflater li = LayoutInflater.from(ChannelPlanInfoActivity.this);
                            final View textEntryView = li.inflate(R.layout.edit_channel_dialog, null);
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChannelPlanInfoActivity.this);
                            
                            final EditText name = (EditText)textEntryView.findViewById(R.id.channelEditDialog);
                            final EditText freq = (EditText)textEntryView.findViewById(R.id.frequencyEditDialog);
                            final EditText bw = (EditText)textEntryView.findViewById(R.id.bwEditDialog);
                            final EditText offset = (EditText)textEntryView.findViewById(R.id.videoOffsetEditDialog);
                            // The dialog starts filled with the tapped channel's current values.
                            freq.setText(String.valueOf(adapter.list.get(i).getFrequency()));
                            name.setText("" + adapter.list.get(i).getId());
                            bw.setText(String.valueOf(adapter.list.get(i).getBw()));
                            offset.setText(String.valueOf(adapter.list.get(i).getOffset()));
                            
                            alertDialog.setView(textEntryView);
                            alertDialog.setTitle(getString(R.string.edit_channel));
                             alertDialog.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                             	public void onClick(DialogInterface dialog, int arg1) {
                             		String channelNumber = "";
                             		float frequency = 0;
                             		float bandwidth = 0;
                             		float videoOffset = 0;
                                 	if(name.length() != 0) {
                                 		channelNumber = name.getText().toString();
                                 		// Ids longer than 8 characters are cut, so "123456789"
                                 		// becomes "12345678".
                                 		if(channelNumber.length() > 8) channelNumber = channelNumber.substring(0, 8);
                                 	}
             	                    
             	                    try {
             	                    	if(freq.length() != 0) {
             	                    		frequency = Float.valueOf(freq.getText().toString());
             	                    		// Frequency and bandwidth are capped at 4294.967 and
             	                    		// the offset at 100. Values below these pass
             	                    		// unchanged, with no lower bound.
             	                    		if(frequency > 4294.967) frequency = 4294.967f;
             	                    	}
             	                    	
             	                    	if(bw.length() != 0) {
             	                    		bandwidth = Float.valueOf(bw.getText().toString());
             	                    		if(bandwidth > 4294.967) bandwidth = 4294.967f;
             	                    	}
             	                    	
             	                    	if(offset.length() != 0) {
             	                    		videoOffset = Float.valueOf(offset.getText().toString());
             	                    		if(videoOffset > 100f) videoOffset = 100;
             	                    		
             	                    	}
             	                    } catch (NumberFormatException e) {
             	                    	// A parse failure abandons the edit and leaves the channel
             	                    	// unchanged.
             	                    	Toast.makeText(ChannelPlanInfoActivity.this, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
             	                    	return;
             	                    }
             	                    // The first indexOf must run while the old object is still in
             	                    // adapter.list, because list.set replaces it. The filter key
             	                    // and the full-set entry are then replaced at that object's
             	                    // position in mOriginalValues. The full-set entry becomes the
             	                    // same new object now in the shown list.
             	                    if(adapter.mOriginalValues != null) {
             	                    	adapter.mListItem.set(adapter.mOriginalValues.indexOf(adapter.list.get(auxPosition)), new FilterKey(String.valueOf(channelNumber), String.valueOf(frequency)));
             	                    	Channel old = adapter.list.set(auxPosition, new Channel(channelNumber, frequency, bandwidth, videoOffset));
             	                    	adapter.mOriginalValues.set(adapter.mOriginalValues.indexOf(old), adapter.list.get(auxPosition));
             	                    }
             	                    else
             	                    	adapter.list.set(auxPosition, new Channel(channelNumber, frequency, bandwidth, videoOffset));
             	                    adapter.notifyDataSetChanged();
             					}
                             });
                             
                             alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                         		public void onClick(DialogInterface arg0, int arg1) {
                     			}
                         	});
                             alertDialog.show();
                    	}
                        });
            		}
            }
  
        }
    }
}

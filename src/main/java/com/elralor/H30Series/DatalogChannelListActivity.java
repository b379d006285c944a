package com.elralor.H30Series;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * First activity of the datalog. It shows a list of the channel logs of the selected date.
 */
public class DatalogChannelListActivity extends Activity {

    // Image button to send XML formatted data by email
    private ImageButton sendXML;

    // HTTP request variables
    private HttpClient httpclient = new DefaultHttpClient();
    private String host;

    // List of channels logged in the selected date
    ListView channelListView;
    ChannelLogAdapter adapter;
    private TextView noContent;

    // File and label of the current datalog
    private String file;
    private TextView datalogLabel;

    // Datalog XML response as a string and its parsed version
    String xmlString;
    ArrayList<ChannelLog> channelLogs = new ArrayList<ChannelLog>();

    // Variables for the scroll position
    private int scrollPosition;
    private int topDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Language.updateLanguage(this);
        setContentView(R.layout.activity_datalog_channel_list);

        // Host and datalog (channel logs) selected in the previous activity
        Bundle extras = getIntent().getExtras();
        host = extras != null ? extras.getString("host") : null;
        file = extras != null ? extras.getString("datalog").replace("\n", "") : null;

        channelListView = (ListView) findViewById(R.id.channelList);

        noContent = (TextView) findViewById(R.id.noContent);

        datalogLabel = (TextView) findViewById(R.id.datalogLabel);
        datalogLabel.setText(file);

        // Button listener to send XML data.
        sendXML = (ImageButton) findViewById(R.id.sendXML);
        sendXML.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(xmlString != null && !xmlString.equals("NO CONTENT")) {
                    Log.i("Info", "Send XML Button clicked");

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("message/rfc822");
                    // Subject of the email
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.h30app_datalog) + " - " + file);
                    // XML data
                    sendIntent.putExtra(Intent.EXTRA_TEXT, xmlString);
                    try {
                        // Show a dialog to select an application to send the email
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.send_mail)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(DatalogChannelListActivity.this, getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Request the XML containing the logs of every channel in the selected date using the webservice
        if (Network.isOnline(this)) {
            new RequestTask().execute("datalogs/" + file);
        } else {
            // Alert dialog if the device does not have a Wi-Fi connection available
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.wireless_connection_unavailable))
                    .setMessage(getString(R.string.ensure_wifi))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // scroll_list_position: first visible item position
        outState.putInt("scrollPosition", channelListView.getFirstVisiblePosition());
        // top_list_distance: top offset of the first visible item
        View v = channelListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        outState.putInt("topDistance", top);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        scrollPosition = savedInstanceState.getInt("scrollPosition");
        topDistance = savedInstanceState.getInt("topDistance");

    }

    /**
     * Parse the event logs in a ListView, assign them to the view and establish a click listener to
     * go to the second activity of the application.
     */
    class RequestTask extends AsyncTask<String, String, String> {

        // Show a progress dialog to inform the user that a task is being performed
        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = new ProgressDialog(DatalogChannelListActivity.this);
            progress.setMessage(getString(R.string.loading_datalog));
            progress.setCancelable(true);
            progress.show();

        }

        @Override
        protected String doInBackground(String... uri) {
            HttpGet httpget = new HttpGet(host + uri[0]);
            httpget.setHeaders(HTTPHeaders.HEADERS);
            HttpResponse response;
            xmlString = null;
            try {
                // Execute the HTTP request and get the response
                response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    // If the request has been successful, parse to a String the returned HTTP entity
                    xmlString = EntityUtils.toString(response.getEntity());
                } else {
                    xmlString = "NO CONTENT";
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                xmlString = "NO CONTENT";
                Log.e("Error", "ClientProtocolException");
            } catch (IOException e) {
                e.printStackTrace();
                xmlString = "NO CONTENT";
                Log.e("Error", "IOException");
            }
            Log.i("Info", xmlString);
            return xmlString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Parse the xml received and assign it to the list view
            if (!result.equals("NO CONTENT") && !result.equals("Error")) {
                channelLogs = DatalogXMLParser.parseXML(result);
                adapter = new ChannelLogAdapter(DatalogChannelListActivity.this, channelLogs);
                channelListView.setAdapter(adapter);
                channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Open the second activity of the application to see the details of the datalog
                        Intent intent = new Intent(DatalogChannelListActivity.this, DatalogInfoActivity.class);
                        intent.putExtra("channel", channelLogs.get(position)); // Log object to send
                        intent.putExtra("file", file); // Filename of the datalog
                        startActivity(intent);
                    }
                });

                for (ChannelLog c : channelLogs) {
                    Log.i("Info", c.toString());
                }

                if (scrollPosition < channelLogs.size())
                    channelListView.setSelectionFromTop(scrollPosition, topDistance);
            }
            if (channelLogs.size() == 0) {
                noContent.setVisibility(View.VISIBLE);
            }
            progress.dismiss();
        }
    }
}

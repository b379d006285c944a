/*
 * Lists the datalog files held by a device whose address comes from the "host" preference, which
 * DiscoveryActivity writes when a device is picked. onCreate reads the preferences and wires the
 * list and buttons. If Network.isOnline reports a connection, it then starts RequestTask to GET
 * "datalogs/files". The task's onPostExecute rebuilds the shared list through getElements,
 * refreshes the adapter and reapplies any saved scroll state. Tapping a row opens
 * DatalogChannelListActivity for that datalog, while long-press, the select-all box and the delete
 * button act on checked flags held in the same list the adapter displays.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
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

public class DatalogsActivity extends Activity {

    /**
     * One HTTP client per activity, used by every RequestTask this activity starts.
     */
    private HttpClient httpclient = new DefaultHttpClient();
    /**
     * Shared by reference with the adapter, so getElements fills it in place and
     * notifyDataSetChanged shows the new rows.
     */
    private ArrayList<Datalog> list = new ArrayList<Datalog>();
    private DatalogAdapter adapter;
    private ListView datalogListView;
    /**
     * Set from saved state and read only in onPostExecute, which reapplies the scroll once rows
     * exist; it stays 0 when nothing was saved.
     */
    private int scrollPosition;
    private int topDistance;
    private String host;
    private CheckBox selectAll;
    private TextView noContent;
    private boolean delete_dialogs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Language.updateLanguage(this);
        // Must run before the adapter is built, because the adapter receives host and the delete
        // handler reads delete_dialogs.
        getSharedPreferences();
        setContentView(R.layout.activity_datalogs);

        datalogListView = findViewById(R.id.datalogList);
        adapter = new DatalogAdapter(DatalogsActivity.this, list, host);
        datalogListView.setAdapter(adapter);
        datalogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i("Info", "item clicked");
                Intent intent = new Intent(DatalogsActivity.this, DatalogChannelListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("host", host);
                bundle.putString("datalog", list.get(i).getTitle());
                intent.putExtras(bundle);
                startActivity(intent);
                // Unchecking the box fires its listener, so the rows are deselected when the user
                // comes back to this list.
                selectAll.setChecked(false);
            }
        });
        datalogListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the row's checked flag; returning true consumes the long-press so the
                // short-click handler does not also open the datalog.
                list.get(position).setChecked(!list.get(position).isChecked());
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        Button deleteSelected = findViewById(R.id.deleteSelected);
        deleteSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter's selectAll(true) runs before itemSelected is asked, so the check
                // and the later delete see the state that call leaves.
                adapter.selectAll(true);
                if (adapter.itemSelected()) {
                    // The "confirmation_delete" preference, default true, decides whether a yes/no
                    // dialog comes first; the no button only closes the dialog.
                    if (delete_dialogs) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(DatalogsActivity.this);
                        alertDialog.setTitle(getString(R.string.delete_all_datalogs));
                        alertDialog.setMessage(getString(R.string.delete_all_datalogs_question));
                        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                adapter.deleteDatalogs();
                            }
                        });
                        alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertDialog.show();
                    } else {
                        adapter.deleteDatalogs();
                    }
                } else {
                    Toast toast = Toast.makeText(getApplication(), getString(R.string.no_items_selected), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        selectAll = findViewById(R.id.selectAll);
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                adapter.selectAll(b);
            }
        });

        noContent = findViewById(R.id.noContent);

        boolean connect = Network.isOnline(this);
        if (connect) {
            new RequestTask().execute("datalogs/files");
        } else {
            // Offline, no request is made, the list stays empty and noContent keeps its layout
            // visibility, since only onPostExecute changes it.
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

    private void getSharedPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Builds the base URL with a trailing slash so request paths can be appended directly.
        host = "http://" + prefs.getString("host", "") + "/";
        delete_dialogs = prefs.getBoolean("confirmation_delete", true);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the first visible row and the pixel offset of its top, so a row scrolled 20 px
        // above the edge comes back with topDistance -20.
        outState.putInt("scrollPosition", datalogListView.getFirstVisiblePosition());

        View v = datalogListView.getChildAt(0);
        // With no child views, for example an empty list, the offset defaults to 0.
        outState.putInt("topDistance", (v == null) ? 0 : v.getTop());
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        scrollPosition = savedInstanceState.getInt("scrollPosition");
        topDistance = savedInstanceState.getInt("topDistance");
    }

    class RequestTask extends AsyncTask<String, String, String> {
        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(DatalogsActivity.this);
            progress.setMessage(getString(R.string.loading_datalogs));
            // Cancelable, so the user can dismiss the dialog while the download continues in the
            // background.
            progress.setCancelable(true);
            progress.show();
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
                // A 200 or 304 is read as the file listing; any other status, or a protocol or I/O
                // failure, yields the sentinel "NO CONTENT".
                if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // Decodes the body with the platform default charset.
                    responseString = out.toString();
                    Log.i("Info", responseString);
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
        protected void onPostExecute(String responseString) {
            super.onPostExecute(responseString);
            progress.dismiss();
            // Skips both the "NO CONTENT" sentinel and a body equal to "Error", leaving the
            // earlier list unchanged.
            if (!(responseString.equals("NO CONTENT") || responseString.equals("Error"))) {
                getElements(responseString.split("\n"));
                adapter.notifyDataSetChanged();
                // Restores the saved row only when it still exists in the new list, so a saved row
                // 12 is ignored if only 10 datalogs come back.
                if (scrollPosition < list.size())
                    datalogListView.setSelectionFromTop(scrollPosition, topDistance);
            }
            // Runs on success and failure alike, so an empty result or a failed request shows the
            // noContent view.
            if (list.size() == 0)
                noContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the list first so each response replaces the rows. Each line needs at least four
     * '|'-separated fields, and the first and fourth become the Datalog's arguments: "log1|x|y|12"
     * gives Datalog("log1", "12"). The limit -1 keeps empty trailing fields, so "a|b||" still
     * yields four entries. A line with fewer fields throws ArrayIndexOutOfBoundsException.
     */
    public void getElements(String[] entries) {
        list.clear();
        for (String s : entries) {
            String[] line = s.split("\\|", -1);
            list.add(new Datalog(line[0], line[3]));
        }
    }
}

package com.elralor.H30Series;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Data model adapter to assign the datalogs in a ListView.
 */
public class DatalogAdapter extends BaseAdapter {

    private static ArrayList<Datalog> list;
    private LayoutInflater inflater;
    private Activity activity;
    private static HttpClient httpclient = new DefaultHttpClient();
    private static String host;
    private static boolean delete_dialogs;

    /**
     * Constructor for the DatalogAdapter class.
     * @param activity Activity in which the ListView is located.
     * @param objects Datalog list to assign.
     * @param host Host address of the device.
     */
    public DatalogAdapter(Activity activity, ArrayList<Datalog> objects, String host) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.list = objects;
        this.host = host;

        // Set whether the delete button requires confirmation from the user
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.delete_dialogs = sharedPreferences.getBoolean("confirmation_delete", true);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DatalogHolder holder;
        // View for the cell
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_datalogs, null,true);
            holder = new DatalogHolder(view);
            view.setTag(holder);
        } else{
            // Reuse the cell view
            view = convertView;
            // Obtain an existing holder associated with the view.
            holder = (DatalogHolder) view.getTag();
        }

        // Obtain the datalog to show in the cell
        final int auxPosition = position;
        final Datalog datalog = list.get(auxPosition);

        // Datalog information assigned in the holder
        holder.build(datalog, auxPosition);

        // Listener for the 'edit' button
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Info", "edit button clicked");

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(datalog.getTitle());
                alertDialog.setMessage(activity.getString(R.string.change_description));
                // EditText to type the new description
                final EditText input = new EditText(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                alertDialog.setView(input);

                alertDialog.setPositiveButton(activity.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new RequestTask().execute("datalog.cgi?cmd=2&file=" + datalog.getTitle().replace("\n","") +
                                        "&description=" + URLEncoder.encode(input.getText().toString()));
                                datalog.setDescription(input.getText().toString());
                                notifyDataSetChanged();
                            }
                        });

                alertDialog.setNegativeButton(activity.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel
                            }
                        });

                alertDialog.show();
            }
        });

        // Listener for the 'delete' button
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Info", "delete button clicked");
                if(delete_dialogs) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(datalog.getTitle());
                    alertDialog.setMessage(activity.getString(R.string.delete_item_question));

                    alertDialog.setPositiveButton(activity.getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new RequestTask().execute("datalog.cgi?cmd=1&file=" + datalog.getTitle().replace("\n", ""));
                                    list.remove(datalog);
                                    notifyDataSetChanged();
                                }
                            });

                    alertDialog.setNegativeButton(activity.getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel
                                }
                            });
                    alertDialog.show();
                }else{
                    new RequestTask().execute("datalog.cgi?cmd=1&file=" + datalog.getTitle().replace("\n",""));
                    list.remove(datalog);
                    notifyDataSetChanged();
                }
            }
        });

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reassign the data in the ListView
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Number of cells to show
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Item to show in the cell
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Cell ID
        return position;
    }

    /**
     * Remove the checked datalog items.
     */
    public void deleteDatalogs(){
        ArrayList<Datalog> itemsToRemove = new ArrayList<>();
        for(int i = 0; i < list.size(); i++) {
            if(list.get(i).isChecked()){
                new RequestTask().execute("datalog.cgi?cmd=1&file=" + list.get(i).getTitle().replace("\n", ""));
                itemsToRemove.add(list.get(i));
            }
        }
        for(Datalog d : itemsToRemove){
            list.remove(d);
        }
        notifyDataSetChanged();
    }

    /**
     * Select or deselect all the elements in the list.
     * @param state Checked state to set in every checkbox.
     */
    public void selectAll(boolean state){
        for (Datalog d : list)
            d.setChecked(state);
        notifyDataSetChanged();
    }

    /**
     * Check whether some item is selected in the list.
     * @return Boolean value representing whether some item is selected.
     */
    public boolean itemSelected(){
        for (Datalog d : list)
            if(d.isChecked()){
                return d.isChecked();
            }
        return false;
    }

    /**
     * AsyncTask which manages the background operations, to keep the UI fluid.
     */
    static class RequestTask extends AsyncTask<String, String, String> {

        String responseString;

        @Override
        protected String doInBackground(String... uri) {
            HttpGet httpget = new HttpGet(host + uri[0]);
            httpget.setHeaders(HTTPHeaders.HEADERS);
            HttpResponse response;
            try {
                response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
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

    }

    /**
     * Static class that contains the UI elements to assign the data.
     */
    static class DatalogHolder {

        // CheckBox, Buttons and TextViews that show the datalog data
        CheckBox checkBox;
        TextView title;
        TextView description;
        Button edit, delete;

        /**
         * Associate the UI elements with the holder.
         * @param view Holder.
         */
        public DatalogHolder(View view) {
            this.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            this.edit = (Button) view.findViewById(R.id.editDatalog);
            this.delete = (Button) view.findViewById(R.id.deleteDatalog);
            this.title = (TextView) view.findViewById(R.id.datalogText);
            this.description = (TextView) view.findViewById(R.id.datalogDescription);
        }

        /**
         * Assign data to the different TextViews contained in the holder.
         * @param datalog Datalog object with the data to assign.
         * @param position Index (number) of the datalog to assign.
         */
        public void build(Datalog datalog, final int position) {

            checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    list.get(position).setChecked(isChecked);
                }
            });

            checkBox.setChecked(datalog.isChecked());
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            title.setText(datalog.getTitle());
            description.setText(datalog.getDescription());

        }
    }
}

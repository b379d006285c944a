/*
 * Feeds a ListView with one row per Profile and lets the user rename or delete profiles whose type
 * is "user" through buttons added to that row. A button click opens a dialog built in code.
 * Confirming the dialog starts an AsyncTask that sends an HTTP GET to host plus a CGI path
 * carrying the profile id, using the shared HttpClient and HTTPHeaders.HEADERS. A rename changes
 * the in-memory Profile at once (and puts its name back if the request fails), while a delete
 * removes it from the list only in onPostExecute when a body came back, then renumbers ids and
 * calls notifyDataSetChanged so the list redraws.
 */
package com.elralor.H30Series;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import org.xmlpull.v1.XmlPullParserException;

public class ProfileAdapter extends BaseAdapter
{
    /**
     * Backing data handed in by the caller and changed in place by renames and deletes; after each
     * delete, every element's id is reset to its index.
     */
    private final ArrayList<Profile> list;
    /**
     * One client reused by every remove and rename task started from this adapter.
     */
    private HttpClient httpclient = new DefaultHttpClient();
    /**
     * Prefixed directly to paths such as rmprofile.cgi, so it must already end with the path
     * separator.
     */
    private String host;
    /**
     * Read once from the confirmation_delete preference, defaulting to true; a later change to
     * that setting only takes effect in a new adapter.
     */
    private boolean delete_dialogs;
    private final Activity activity;
    
    public ProfileAdapter(Activity activity, ArrayList<Profile> list, String host)
    {
        super();
        this.activity = activity;
        this.list = list;
        this.host = host;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        delete_dialogs = sp.getBoolean("confirmation_delete", true);        
    }
    
    //Overriding methods of the BaseAdapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A fresh row is inflated on every call and convertView is not used, so the buttons added
        // below are never stacked onto a recycled row.
        View view = inflater.inflate(R.layout.list_profiles, null, true);
        
        final int auxPosition = position; //Must be final in order to use it inside the button listeners
        
        //FORMAT THE USER PROFILES
        if(list.get(position).getType().equals("user"))
        {
            // Only rows whose type is exactly "user" get Edit and Delete buttons; any other type
            // shows just its name and type.
            LinearLayout ln = (LinearLayout) view.findViewById(R.id.buttonLayout);
            
            //Button parameters
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 5);
            final Resources r = activity.getResources();
            // Converts 2 dp to whole pixels with rounding: at density 1.5, 2*1.5+0.5 = 3.5, which
            // truncates to 3 px on each side.
            int px = (int)(2 * r.getDisplayMetrics().density + 0.5);
            // Both buttons share these params, so their equal weight of 5 splits the spare width
            // evenly between them.
            lp.setMargins(px, px, px, px);
            
            //Color
            ColorStateList colors = null;
            try
            {
                // If the selector XML cannot be read, the exception is only printed and colors
                // stays null when passed to setTextColor.
                XmlResourceParser parser = activity.getResources().getXml(R.drawable.selector_textcolor_buttons);
                colors = ColorStateList.createFromXml(activity.getResources(), parser);
            }
            catch (XmlPullParserException e1)
            {
                e1.printStackTrace();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            
            //Delete Button
            Button delete = new Button(activity);
            delete.setMinimumWidth(80);
            delete.setGravity(Gravity.CENTER);
            delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            delete.setText(R.string.delete);
            delete.setTextColor(colors);
            // setOnClickListener below marks the button clickable again, so its listener still
            // fires.
            delete.setClickable(false);
            delete.setFocusable(false);
            delete.setBackgroundResource(R.drawable.selector_list_button);
            delete.setLayoutParams(lp);
            delete.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Log.i("Info","delete button clicked");
                    // With confirmations on, deletion starts only from the Yes button; otherwise
                    // the task runs immediately.
                    if(delete_dialogs)
                    {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle(list.get(auxPosition).getName());
                        alertDialog.setMessage(activity.getString(R.string.delete_profile_question));
                        
                        alertDialog.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The task gets the Profile object itself rather than the index,
                                // and onPostExecute removes that object from the list.
                                new RemoveProfileTask(activity, list.get(auxPosition)).execute();
                            }
                        });
                        
                        alertDialog.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // No action is needed; the dialog closes on its own.
                                return;
                            }
                        });
                        
                        alertDialog.show();
                    }
                    else
                    {
                        new RemoveProfileTask(activity, list.get(auxPosition)).execute();
                    }
                }
            });
            
            //Edit Button
            Button edit = new Button(activity);
            edit.setMinimumWidth(80);
            edit.setGravity(Gravity.CENTER);
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            edit.setText(R.string.edit);
            edit.setTextColor(colors);
            edit.setClickable(false);
            edit.setFocusable(false);
            edit.setBackgroundResource(R.drawable.selector_list_button);
            edit.setLayoutParams(lp);
            edit.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Log.i("Info", "edit button clicked");
                    
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(list.get(auxPosition).getName());
                    
                    // This local lp hides the row's button params and is applied to every view in
                    // the dialog.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    
                    //Name
                    TextView firstTitle = new TextView(activity);
                    firstTitle.setText(activity.getString(R.string.change_profile_name));
                    firstTitle.setLayoutParams(lp);
                    firstTitle.setTextColor(Color.WHITE);
                    firstTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                    
                    
                    final EditText name = new EditText(activity);
                    name.setLayoutParams(lp);
                    
                    //Short Name
                    TextView secondTitle = new TextView(activity);
                    secondTitle.setText(activity.getString(R.string.change_short_name));
                    secondTitle.setLayoutParams(lp);
                    secondTitle.setTextColor(Color.WHITE);
                    secondTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                    
                    final EditText shortName = new EditText(activity);
                    shortName.setLayoutParams(lp);
                    
                    //Layout
                    LinearLayout linearLayout = new LinearLayout(activity);
                    linearLayout.setLayoutParams(lp);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.addView(firstTitle);
                    linearLayout.addView(name);
                    linearLayout.addView(secondTitle);
                    linearLayout.addView(shortName);
                    
                    alertDialog.setView(linearLayout);
                    
                    alertDialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both fields must be non-empty; otherwise nothing is sent, the
                            // profile stays as it was, and a toast is shown.
                            if(name.getText().length() > 0 && shortName.getText().length() > 0)
                            {
                                // Builds, for example,
                                // renameprofile.cgi?profile=2&name=My+TV&shortname=TV with both
                                // values URL-encoded. The local Profile is updated right away
                                // without waiting for the request; RenameProfileTask puts the old
                                // name back if the request fails.
                                new RenameProfileTask(list.get(auxPosition)).execute("renameprofile.cgi?profile=" + list.get(auxPosition).getId() + "&name=" + URLEncoder.encode(name.getText().toString()) + "&shortname=" + URLEncoder.encode(shortName.getText().toString()));
                                list.get(auxPosition).setName(name.getText().toString());
                                list.get(auxPosition).setShortName(shortName.getText().toString());
                                // Redraws the list so the row shows the new name immediately.
                                notifyDataSetChanged();
                            }
                            else
                            {
                                Toast.makeText(activity, activity.getString(R.string.name_empty), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    
                    alertDialog.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            return;
                        }
                    });
                    
                    alertDialog.show();
                }
            });
            
            ln.addView(edit);
            ln.addView(delete);
        }
        
        //GLOBAL VIEW
        TextView title = (TextView) view.findViewById(R.id.profileTitle);
        // Filled for every row type, whether or not buttons were added.
        title.setText(list.get(position).getName());
        
        TextView type = (TextView) view.findViewById(R.id.profileType);
        type.setText(list.get(position).getType());
                
        return view;
    }
    
    @Override
    public int getCount()
    {
        return list.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the row id.
        return position;
    }
    
    //To handle the remove task
    class RemoveProfileTask extends AsyncTask<String, String, String>
    {
        /**
         * Shows a non-cancelable progress dialog, sends rmprofile.cgi for one profile off the UI
         * thread, and back on the UI thread removes the profile from the list if a body came back.
         */
        Context context;
        Profile profile;
        ProgressDialog progressDialog;
        
        RemoveProfileTask(Context context, Profile profile)
        {
            super();
            this.context = context;
            this.profile = profile;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Non-cancelable, so the user cannot act on the list until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.removing_profile));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        
        @Override
        protected String doInBackground(String... strings)
        {
            String responseString;
            // Sends the profile's current id, which refreshList keeps equal to its list index.
            HttpGet httpget = new HttpGet(host + "rmprofile.cgi?profile=" + profile.getId());
            Log.i("Info",httpget.getURI().toString());
            
            httpget.setHeaders(HTTPHeaders.HEADERS);
            
            try
            {
                HttpResponse response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                
                // Only status 200 or 304 reads the body; any other status, and any exception
                // below, yields the sentinel "NO CONTENT".
                if(statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED)
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // ByteArrayOutputStream.toString() decodes the bytes with the platform default
                    // charset.
                    responseString = out.toString();
                }
                else
                {
                    responseString = "NO CONTENT";
                }
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
                responseString = "NO CONTENT";
                Log.e("Error","ClientProtocolException");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                responseString = "NO CONTENT";
                Log.e("Error","IOException");
            }
            return responseString;
        }
        
        @Override
        protected void onPostExecute(String responseString)
        {
            super.onPostExecute(responseString);
            progressDialog.dismiss();
            
            // Any body other than exactly "NO CONTENT" or "Error", even an empty one, counts as a
            // successful delete.
            if(!responseString.equals("NO CONTENT") && !responseString.equals("Error"))
            {
                // Removes the first element equal to profile, then renumbers before redrawing; for
                // example, from ids 0, 1 and 2, deleting id 1 leaves two profiles renumbered 0 and
                // 1.
                list.remove(profile);
                refreshList();
                notifyDataSetChanged();
            }
            else
            {
                // On failure the profile stays in the list and only a toast is shown.
                Toast.makeText(context, context.getString(R.string.profile_not_deleted), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    class RenameProfileTask extends AsyncTask<String, String, String>
    {
        // The renamed profile and the name it had, put back if the meter does not take the new one
        Profile profile;
        String oldName;
        
        RenameProfileTask(Profile profile)
        {
            super();
            this.profile = profile;
            this.oldName = profile.getName();
        }
        
        @Override
        protected String doInBackground(String... uri)
        {
            // Takes the CGI path and query string as uri[0]. It shows no progress dialog; only
            // onPostExecute's check for the sentinel reads the result.
            String responseString;
            HttpGet httpget = new HttpGet(host + uri[0]);
            httpget.setHeaders(HTTPHeaders.HEADERS);
            
            try
            {
                HttpResponse response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                
                if(statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED)
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                }
                else
                {
                    responseString = "NO CONTENT";
                }
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
                responseString = "NO CONTENT";
                Log.e("Error","ClientProtocolException");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                responseString = "NO CONTENT";
                Log.e("Error","IOException");
            }
            return responseString;
        }
        
        @Override
        protected void onPostExecute(String responseString)
        {
            super.onPostExecute(responseString);
            if(responseString.equals("NO CONTENT"))
            {
                profile.setName(oldName);
                notifyDataSetChanged();
                Toast.makeText(activity, activity.getString(R.string.profile_not_renamed), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    //Auxiliary method to update the id of the profiles after deleting one
    private void refreshList()
    {
        // Assigns ids 0 to size-1 in list order, so after a removal the ids sent in later requests
        // again match list positions.
        for(int i=0; i<list.size(); i++)
        {
            list.get(i).setId(i);
        }
    }    
}

/*
 * Shows the app's settings. Before Honeycomb it uses one legacy preference XML; on later versions
 * it uses headers that open three whitelisted fragments. When the language list changes, the
 * chosen display name is mapped to a locale code and applied to the default locale and the
 * resource configuration. MainActivity is then started with CLEAR_TOP and the settings screen
 * finishes. Each time the activity stops, it reads the "host" preference, builds a base URL and
 * runs RequestTask for version.cgi. A successful reply is stored as "h30_version" in the default
 * shared preferences.
 */
package com.elralor.H30Series;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PrefsActivity extends PreferenceActivity {

    /**
     * Static and reassigned in onCreate and onBuildHeaders. The fragment listeners use it as the
     * source of the restart Intent, so it holds the most recently created PrefsActivity.
     */
    private static Context context;
    /**
     * Reloaded from R.array.languages on each change. Index 0 maps to "en" and index 1 to "es".
     */
    private static String[] languages;
    /**
     * Assigned in onStop before the task starts; RequestTask reads it on its background thread.
     */
    private String host;
    private HttpClient httpclient = new DefaultHttpClient();
    /**
     * Assigned in onStop and later used by onPostExecute, so it must be set before the task
     * executes.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Language.updateLanguage(this);
        context = this;

        // On Honeycomb and later, nothing is added here; onBuildHeaders and the fragments supply
        // the screens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            addPreferencesFromResource(R.xml.legacy_prefs);
            ListPreference listPreference = (ListPreference) findPreference("language");

            // OnPreferenceChangeListener for the list preference
            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    Log.i("Prefs", (String) newValue);
                    languages = getResources().getStringArray(R.array.languages);
                    // A value that matches neither entry is passed unchanged to the Locale
                    // constructor.
                    if (newValue.equals(languages[0])) {
                        newValue = "en";
                    } else if (newValue.equals(languages[1])) {
                        newValue = "es";
                    }
                    Locale locale = new Locale((String) newValue);
                    //start restart activity
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    // Only the locale is set in the new Configuration, and it is applied to this
                    // activity's resources before the restart.
                    getResources().updateConfiguration(config,null);
                    Intent intent = new Intent(context, MainActivity.class);
                    // CLEAR_TOP removes activities above an existing MainActivity, so the app
                    // returns to it with the new locale.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    //end restart activity

                    return true;
                }


            });
        }
    }

    @Override
    protected void onStop() {
        // GUARDAMOS LA VERSION DEL DISPOSITIVO
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Cargamos el host desde las preferencias del dispositivo
        host = "http://" + prefs.getString("host", "10.1.1.103") + "/";
        RequestTask task = new RequestTask();
        // The request runs asynchronously, so the result may arrive after this activity has
        // stopped.
        task.execute("version.cgi");
        super.onStop();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these three fragment classes may be opened from the headers.
        return (PrefsFragment.class.getName().equals(fragmentName) || PrefsLanguageFragment.class.getName().equals(fragmentName) || PrefsOptionsFragment.class.getName().equals(fragmentName));
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        context = this;
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    /*
     * Other PreferenceFragment(s)
     * I keep these here cause this is just one file...
     */

    public static class PrefsLanguageFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_language);
            ListPreference listPreference = (ListPreference) findPreference("language");

            // OnPreferenceChangeListener for the list preference
            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {

                    Log.i("Prefs", (String) newValue);
                    // Same mapping as the legacy listener, but here the hosting activity is
                    // finished through getActivity().
                    languages = getResources().getStringArray(R.array.languages);
                    if (newValue.equals(languages[0])) {
                        newValue = "en";
                    } else if (newValue.equals(languages[1])) {
                        newValue = "es";
                    }
                    Locale locale = new Locale((String) newValue);
                    //start restart activity
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getResources().updateConfiguration(config,null);
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                    //end restart activity
                    return true;
                }
            });
        }
    }

    public static class PrefsOptionsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_options);
        }
    }

    public static class PrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_device);
        }
    }

    class RequestTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {

            String responseString = "NO CONTENT";

            // The URL is the base built in onStop followed by the first argument, e.g.
            // version.cgi.
            HttpGet httpget = new HttpGet(host + uri[0]);

            httpget.setHeaders(HTTPHeaders.HEADERS);

            try {
                HttpResponse response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                // Only 200 and 304 have their body read. Any other status leaves "NO CONTENT".
                if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // ByteArrayOutputStream.toString decodes with the platform default charset.
                    responseString = out.toString();
                } else {
                    responseString = "NO CONTENT";
                }
            } catch (ClientProtocolException e) {
                // Both exception types end in the same "NO CONTENT" result, so the caller cannot
                // tell a failure from an empty reply.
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
            Log.i("Info", result);
            // Sentinel replies are skipped, so a failed request leaves the stored "h30_version"
            // unchanged.
            if (!result.equals("NO CONTENT") && !result.equals("Error")){
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("h30_version", result);
                // apply writes asynchronously, without blocking the UI thread.
                ed.apply();
            }

        }
    }
}

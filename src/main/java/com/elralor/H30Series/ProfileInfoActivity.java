/*
 * Shows one measurement profile fetched from a host over HTTP and lets the user edit its limits.
 * onCreate reads the host, profile number and editable flag from the intent, builds the analog and
 * digital tabs, and looks up the labels, number fields and bar containers. onStart sends
 * readprofile.cgi through RequestTask, and onPostExecute splits the pipe-separated reply, fills
 * the fields, attaches the validating focus listeners and creates the coloured bar views that
 * those listeners update. The save button sends every field back in one saveprofile.cgi query. The
 * shared saving flag tells onPostExecute whether a non-profile reply answers a save or a failed
 * load.
 */
package com.elralor.H30Series;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProfileInfoActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Base prefix for every request; doInBackground appends the cgi path with no separator, so the
	 * host value must end exactly where the path begins.
	 */
	private String host;
	/**
	 * One client instance is shared by every RequestTask this activity starts, for both loading
	 * and saving.
	 */
	private HttpClient httpclient = new DefaultHttpClient();
	/**
	 * Profile number from the extras; it is sent in both the readprofile.cgi query and the
	 * saveprofile.cgi query.
	 */
	private int profile;
	/**
	 * When false, the save button is removed and every number field is disabled and made
	 * non-focusable. Without focus, none of the validating focus listeners can run.
	 */
	private boolean editable;

	/**
	 * Created only when the gestures preference is on; otherwise it and gestureListener stay null
	 * and are never used.
	 */
	private GestureDetector gestureDetector;
	OnTouchListener gestureListener;
	private TabHost tabHost;
	/**
	 * Swipe limits compared in onFling: distances are in pixels and velocities in pixels per
	 * second. For example, a fling from x=400 to x=250 with 40 px of vertical drift at 600 px/s
	 * passes all three limits.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 150;

	/**
	 * Unit labels, filled from fields 1, 11, 21 … 111 of the profile reply (one every ten fields).
	 */
	private TextView levelUnits, cnUnits, vaUnits, tiltUnits, csoUnits, ctbUnits, humUnits, powerUnits,
			berUnits, merUnits, cnDigUnits, tiltDigUnits;
	/**
	 * One field per limit. Each is filled from the reply, checked by its focus listener, and sent
	 * back unchanged as text in the save query.
	 */
	private EditText maxLevelPicker, minLevelPicker, minCnPicker, minVaPicker, toleranceLevelPicker, toleranceVaPicker,
			minPowerPicker, maxPowerPicker, maxTiltPicker, minCsoPicker, toleranceCnPicker, toleranceCsoPicker,
			minCtbPicker, toleranceCtbPicker, maxHumPicker, toleranceHumPicker, minBerPicker, maxBerPicker,
			minCnDigPicker, toleranceCnDigPicker, minMerPicker, toleranceMerPicker, tolerancePowerPicker,
			maxVaPicker, maxTiltDigPicker, toleranceTiltDigPicker, toleranceTiltPicker;
	/**
	 * Containers that receive a freshly built bar view each time a profile reply is parsed. The
	 * BER parameter has no container or bar.
	 */
	private LinearLayout barLevel, barCn, barVa, barCso, barTilt, barCtb, barHum, barPower, barCnDig, barMer,
			barTiltDig;
	/**
	 * The bar fields stay null until onPostExecute parses a profile reply and assigns them. Every
	 * listener that calls a setter on a bar relies on that assignment having happened.
	 */
	private bar2SidesView levelBar;
	private bar1SidesView cnBar, csoBar, ctbBar, humBar, cnDigBar, merBar, tiltBar, tiltDigBar;
	private bar2SidesView vaBar;
	private bar2SidesView powerBar;

	/**
	 * Set to true just before a save request is sent. onPostExecute clears it when the save reply
	 * arrives, and also uses it to choose which message to show.
	 */
	private boolean saving = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Language.updateLanguage(this);
		setContentView(R.layout.activity_profile_info);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ProfileInfoActivity.this);
		// The preference defaults to true, so swipe navigation is on unless it was switched off
		// explicitly.
		boolean gestures = sharedPref.getBoolean("gestures", true);
		// Keeps the soft keyboard closed when the screen opens, even though the first tab contains
		// number fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Reading the extras passed by the calling activity
		Bundle extras = getIntent().getExtras();
		// The caller must supply these extras. getInt and getBoolean fall back to 0 and false when
		// a key is missing, which gives profile 0 in read-only mode.
		host = extras.getString("host");
		profile = extras.getInt("profile");
		String profileName = extras.getString("profile_name");
		editable = extras.getBoolean("editable");

		TextView profileInfo = (TextView) findViewById(R.id.profileInfo);
		profileInfo.setText(profileName);

		LinearLayout analogLayout = (LinearLayout) findViewById(R.id.analogLayout);
		LinearLayout digitalLayout = (LinearLayout) findViewById(R.id.digitalLayout);

		// Gestures for the TabHost
		if (gestures) {
			// Fling handling lives in ProfileInfoGestureDetector; the touch listener below only
			// forwards raw events to it.
			gestureDetector = new GestureDetector(this, new ProfileInfoGestureDetector());
			gestureListener = new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};

			// Registering the empty onClick makes both layouts clickable. They then take the whole
			// touch sequence, down through up, which the detector needs before it can report a
			// fling.
			analogLayout.setOnClickListener(this);
			analogLayout.setOnTouchListener(gestureListener);
			digitalLayout.setOnClickListener(this);
			digitalLayout.setOnTouchListener(gestureListener);
		}

		// Getting the TabHost and the Tabs
		tabHost = (TabHost) findViewById(R.id.tabHost);
		// setup() has to run before addTab when the TabHost comes from findViewById instead of a
		// TabActivity.
		tabHost.setup();

		// Each tab uses an inflated custom indicator view. The tab contents are the tabAnalog and
		// tabDigital views already present in the activity layout.
		View analogTabView = LayoutInflater.from(this).inflate(R.layout.analog_tab, null);
		TabHost.TabSpec spec = tabHost.newTabSpec("tabAnalog").setIndicator(analogTabView);
		spec.setContent(R.id.tabAnalog);
		tabHost.addTab(spec);
		View digitalTabView = LayoutInflater.from(this).inflate(R.layout.digital_tab, null);
		spec = tabHost.newTabSpec("tabDigital").setIndicator(digitalTabView);
		spec.setContent(R.id.tabDigital);
		tabHost.addTab(spec);
		// The first tab has to be current before setTabColor runs, because that method highlights
		// the current tab's indicator.
		tabHost.setCurrentTab(0);
		setTabColor(tabHost);

		// Colours are reapplied on every tab change, whether it comes from a tap or from a fling.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				setTabColor(tabHost);
			}
		});

		Button saveProfileButton = (Button) findViewById(R.id.saveProfileButton);
		// In read-only mode the button is both disabled and removed from the layout, so no save
		// request can start.
		saveProfileButton.setEnabled(editable);
		if (!editable) {
			saveProfileButton.setVisibility(View.GONE);
		} else {
			saveProfileButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.i("Info", "Saving profile...");
					// The flag must be raised before execute. Otherwise onPostExecute would read a
					// bare "OK" reply as a failed profile load.
					saving = true;
					RequestTask saveProfile = new RequestTask();
					// Slots 0 to 11 are level, C/N, V/A, tilt, CSO, CTB, hum, power, digital C/N,
					// BER, MER and digital tilt, each with a min, max and tol value. Slots with no
					// matching field are sent as a fixed 0, for example max1, min3 and tol9. Field
					// text goes in as typed, without URL encoding and without any validation
					// beyond the focus listeners. A value that never lost focus is sent unchecked.
					saveProfile.execute("saveprofile.cgi?profile=" + profile + "&min0=" + minLevelPicker.getText()
							+ "&max0=" + maxLevelPicker.getText() + "&tol0=" + toleranceLevelPicker.getText()
							+ "&min1=" + minCnPicker.getText() + "&max1=0" + "&tol1=" + toleranceCnPicker.getText()
							+ "&min2=" + minVaPicker.getText() + "&max2=" + maxVaPicker.getText() + "&tol2="
							+ toleranceVaPicker.getText() + "&min3=0" + "&max3=" + maxTiltPicker.getText() + "&tol3="
							+ toleranceTiltPicker.getText() + "&min4=" + minCsoPicker.getText() + "&max4=0" + "&tol4="
							+ toleranceCsoPicker.getText() + "&min5=" + minCtbPicker.getText() + "&max5=0" + "&tol5="
							+ toleranceCtbPicker.getText() + "&min6=0" + "&max6=" + maxHumPicker.getText() + "&tol6="
							+ toleranceHumPicker.getText() + "&min7=" + minPowerPicker.getText() + "&max7="
							+ maxPowerPicker.getText() + "&tol7=" + tolerancePowerPicker.getText() + "&min8="
							+ minCnDigPicker.getText() + "&max8=0" + "&tol8=" + toleranceCnDigPicker.getText()
							+ "&min9=" + minBerPicker.getText() + "&max9=" + maxBerPicker.getText() + "&tol9=" + "0"
							+ "&min10=" + minMerPicker.getText() + "&max10=0" + "&tol10=" + toleranceMerPicker.getText()
							+ "&min11=0" + "&max11=" + maxTiltDigPicker.getText() + "&tol11="
							+ toleranceTiltDigPicker.getText());
				}
			});
		}

		// Info button
		Button infoButton = (Button) findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Builds a dialog around the custom_fullimage_dialog layout; its only button
				// closes it.
				AlertDialog.Builder dialog = new AlertDialog.Builder(ProfileInfoActivity.this);
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.custom_fullimage_dialog,
						(ViewGroup) findViewById(R.id.layout_root));
				dialog.setView(layout);
				dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog.create();
				dialog.show();
			}
		});

		// Initialising labels
		levelUnits = (TextView) findViewById(R.id.levelUnits);
		// Label lookups must come before onPostExecute, which writes the unit text into these
		// views.
		cnUnits = (TextView) findViewById(R.id.cnUnits);
		vaUnits = (TextView) findViewById(R.id.vaUnits);
		tiltUnits = (TextView) findViewById(R.id.tiltUnits);
		csoUnits = (TextView) findViewById(R.id.csoUnits);
		ctbUnits = (TextView) findViewById(R.id.ctbUnits);
		humUnits = (TextView) findViewById(R.id.humUnits);
		powerUnits = (TextView) findViewById(R.id.powerUnits);
		cnDigUnits = (TextView) findViewById(R.id.cnDigUnits);
		berUnits = (TextView) findViewById(R.id.berUnits);
		merUnits = (TextView) findViewById(R.id.merUnits);
		tiltDigUnits = (TextView) findViewById(R.id.tiltDigUnits);

		// Initialising EditText
		maxLevelPicker = (EditText) findViewById(R.id.maxLevelPicker);

		minLevelPicker = (EditText) findViewById(R.id.minLevelPicker);

		toleranceLevelPicker = (EditText) findViewById(R.id.toleranceLevelPicker);

		minCnPicker = (EditText) findViewById(R.id.minCnPicker);

		toleranceCnPicker = (EditText) findViewById(R.id.toleranceCnPicker);

		minVaPicker = (EditText) findViewById(R.id.minVaPicker);

		maxVaPicker = (EditText) findViewById(R.id.maxVaPicker);

		toleranceVaPicker = (EditText) findViewById(R.id.toleranceVaPicker);

		maxTiltPicker = (EditText) findViewById(R.id.maxTiltPicker);

		toleranceTiltPicker = (EditText) findViewById(R.id.toleranceTiltPicker);

		minCsoPicker = (EditText) findViewById(R.id.minCsoPicker);

		toleranceCsoPicker = (EditText) findViewById(R.id.toleranceCsoPicker);

		minCtbPicker = (EditText) findViewById(R.id.minCtbPicker);

		toleranceCtbPicker = (EditText) findViewById(R.id.toleranceCtbPicker);

		maxHumPicker = (EditText) findViewById(R.id.maxHumPicker);

		toleranceHumPicker = (EditText) findViewById(R.id.toleranceHumPicker);
		// Applies the tolerance when Enter is pressed
		toleranceHumPicker.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// numbers() guards the parses below, so an empty field or a lone "-" or "." makes
				// the listener do nothing instead of throwing.
				if ((event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						&& numbers(toleranceHumPicker, maxHumPicker)) {
					float tol = Float.valueOf(toleranceHumPicker.getText().toString());
					// The tolerance may not exceed the maximum. With max 60 and tol 70, a message
					// is shown and both the field and the bar's tolerance fall back to 0.
					if (tol > Float.valueOf(maxHumPicker.getText().toString())) {
						Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_hum_tol),
								Toast.LENGTH_SHORT).show();
						toleranceHumPicker.setText("0");
						humBar.setTolerance(0);
					} else {
						humBar.setTolerance(tol);
					}
				}
				return false;
			}
		});

		minPowerPicker = (EditText) findViewById(R.id.minPowerPicker);

		maxPowerPicker = (EditText) findViewById(R.id.maxPowerPicker);

		tolerancePowerPicker = (EditText) findViewById(R.id.tolerancePowerPicker);

		minCnDigPicker = (EditText) findViewById(R.id.minCnDigPicker);

		toleranceCnDigPicker = (EditText) findViewById(R.id.toleranceCnDigPicker);

		minBerPicker = (EditText) findViewById(R.id.minBerPicker);

		maxBerPicker = (EditText) findViewById(R.id.maxBerPicker);

		minMerPicker = (EditText) findViewById(R.id.minMerPicker);

		toleranceMerPicker = (EditText) findViewById(R.id.toleranceMerPicker);

		maxTiltDigPicker = (EditText) findViewById(R.id.maxTiltDigPicker);

		toleranceTiltDigPicker = (EditText) findViewById(R.id.toleranceTiltDigPicker);
		// Digital tilt has no bound to check against, so any parsable number typed here is passed
		// straight to the bar when Enter is pressed.
		toleranceTiltDigPicker.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						&& numbers(toleranceTiltDigPicker)) {
					tiltDigBar.setTolerance(Float.valueOf(toleranceTiltDigPicker.getText().toString()));
				}
				return false;
			}
		});

		// Fields are both disabled and made non-focusable. Without focus, the focus listeners
		// attached in onPostExecute never run, so in read-only mode the bars only ever show the
		// loaded values.
		if (!editable) {
			maxLevelPicker.setEnabled(false);
			minLevelPicker.setEnabled(false);
			toleranceLevelPicker.setEnabled(false);
			minCnPicker.setEnabled(false);
			toleranceCnPicker.setEnabled(false);
			maxVaPicker.setEnabled(false);
			minVaPicker.setEnabled(false);
			toleranceVaPicker.setEnabled(false);
			maxTiltPicker.setEnabled(false);
			toleranceTiltPicker.setEnabled(false);
			minCsoPicker.setEnabled(false);
			toleranceCsoPicker.setEnabled(false);
			minCtbPicker.setEnabled(false);
			toleranceCtbPicker.setEnabled(false);
			maxHumPicker.setEnabled(false);
			toleranceHumPicker.setEnabled(false);
			minPowerPicker.setEnabled(false);
			maxPowerPicker.setEnabled(false);
			tolerancePowerPicker.setEnabled(false);
			minCnDigPicker.setEnabled(false);
			toleranceCnDigPicker.setEnabled(false);
			minBerPicker.setEnabled(false);
			maxBerPicker.setEnabled(false);
			minMerPicker.setEnabled(false);
			toleranceMerPicker.setEnabled(false);
			maxTiltDigPicker.setEnabled(false);
			toleranceTiltDigPicker.setEnabled(false);

			maxLevelPicker.setFocusable(false);
			minLevelPicker.setFocusable(false);
			toleranceLevelPicker.setFocusable(false);
			minCnPicker.setFocusable(false);
			toleranceCnPicker.setFocusable(false);
			maxVaPicker.setFocusable(false);
			minVaPicker.setFocusable(false);
			toleranceVaPicker.setFocusable(false);
			maxTiltPicker.setFocusable(false);
			toleranceTiltPicker.setFocusable(false);
			minCsoPicker.setFocusable(false);
			toleranceCsoPicker.setFocusable(false);
			minCtbPicker.setFocusable(false);
			toleranceCtbPicker.setFocusable(false);
			maxHumPicker.setFocusable(false);
			toleranceHumPicker.setFocusable(false);
			minPowerPicker.setFocusable(false);
			maxPowerPicker.setFocusable(false);
			tolerancePowerPicker.setFocusable(false);
			minCnDigPicker.setFocusable(false);
			toleranceCnDigPicker.setFocusable(false);
			minBerPicker.setFocusable(false);
			maxBerPicker.setFocusable(false);
			minMerPicker.setFocusable(false);
			toleranceMerPicker.setFocusable(false);
			maxTiltDigPicker.setFocusable(false);
			toleranceTiltDigPicker.setFocusable(false);
		}

		// These containers start empty; bars are added only after a profile reply is parsed.
		barLevel = (LinearLayout) findViewById(R.id.barLevel);
		barCn = (LinearLayout) findViewById(R.id.barCn);
		barVa = (LinearLayout) findViewById(R.id.barVa);
		barCso = (LinearLayout) findViewById(R.id.barCso);
		barTilt = (LinearLayout) findViewById(R.id.barTilt);
		barCtb = (LinearLayout) findViewById(R.id.barCtb);
		barHum = (LinearLayout) findViewById(R.id.barHum);
		barPower = (LinearLayout) findViewById(R.id.barPower);
		barCnDig = (LinearLayout) findViewById(R.id.barCnDig);
		barMer = (LinearLayout) findViewById(R.id.barMer);
		barTiltDig = (LinearLayout) findViewById(R.id.barTiltDig);
	}

	@Override
	protected void onStart() {
		// onStart runs each time the activity becomes visible, so returning to it sends a new
		// readprofile.cgi request and redraws everything from the reply.
		super.onStart();
		boolean connect = Network.isOnline(ProfileInfoActivity.this);
		if (connect) {
			RequestTask update = new RequestTask();
			update.execute("readprofile.cgi?profile=" + profile);
		} else {
			// With no connection, no request is sent and the screen keeps whatever it showed
			// before. The dialog cannot be dismissed with Back, and its button does nothing beyond
			// closing it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.wireless_connection_unavailable))
					.setMessage(getString(R.string.ensure_wifi)).setCancelable(false)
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
		// Ends the activity directly, without any confirmation about unsaved edits.
		finish();
	}

	/**
	 * Runs one GET per execute call. doInBackground runs off the UI thread and onPostExecute runs
	 * on it, and the same class serves both loads and saves. Only the reply text and the saving
	 * flag tell onPostExecute which case it is handling.
	 */
	class RequestTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {

			String responseString;
			// uri[0] is a cgi path with its query, such as readprofile.cgi?profile=3; only the
			// first argument is used.
			HttpGet httpget = new HttpGet(host + uri[0]);

			// Each request carries the header set defined in HTTPHeaders.HEADERS.
			httpget.setHeaders(HTTPHeaders.HEADERS);

			try {
				HttpResponse httpresponse = httpclient.execute(httpget);
				StatusLine statusLine = httpresponse.getStatusLine();
				// A 304 is read the same way as a 200. The body is copied whole into memory and
				// turned into a String using the platform default charset.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					httpresponse.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					// Any other status, and every protocol or I/O exception, produces the "NO
					// CONTENT" marker, which onPostExecute treats as a failed load or save.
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

			// Any reply other than the three markers is parsed as profile data, and nothing checks
			// the length. The highest index read is 117, so the reply needs at least 118 fields.
			// Each parameter takes a block of ten, with units at offset 1, min at 5, max at 6 and
			// tolerance at 7.
			if (!result.equals("OK") && !result.equals("NO CONTENT") && !result.equals("Error")) {
				// The pipe is escaped because split takes a regular expression, in which a bare |
				// means alternation. "a|b|c" gives three fields, and trailing empty fields are
				// dropped.
				String[] aux = result.split("\\|");
				// onStart loads the profile again after a stop: its bars replace the ones drawn before
				for (LinearLayout bar : new LinearLayout[] { barLevel, barCn, barVa, barTilt, barCso, barCtb, barHum,
						barPower, barCnDig, barMer, barTiltDig })
					bar.removeAllViews();
				// Level is two-sided: the min, max and tolerance fields check one another, and
				// each listener pushes its accepted value into levelBar.
				levelUnits.setText(aux[1]);
				minLevelPicker.setText(aux[5]);
				// The listener ignores hasFocus, so it runs both when the field gains focus and
				// when it loses it. The minimum must not exceed max minus tol. With max 80, tol 5
				// and 78 typed, 78 > 75, so a message is shown, the field becomes "75.0" and the
				// bar minimum becomes 75.
				minLevelPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(minLevelPicker, maxLevelPicker, toleranceLevelPicker)) {
							float min = Float.valueOf(minLevelPicker.getText().toString());
							float max = Float.valueOf(maxLevelPicker.getText().toString());
							float tol = Float.valueOf(toleranceLevelPicker.getText().toString());
							if (min > (max - tol)) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_level_min),
										Toast.LENGTH_SHORT).show();
								minLevelPicker.setText(
										"" + (Float.valueOf(maxLevelPicker.getText().toString()) - Float.valueOf(toleranceLevelPicker.getText().toString())));
								levelBar.setMin(Float.valueOf(maxLevelPicker.getText().toString())
										- Float.valueOf(toleranceLevelPicker.getText().toString()));
							} else {
								levelBar.setMin(min);
							}
						}
					}
				});

				maxLevelPicker.setText(aux[6]);
				// The maximum must be at least min plus tol. With min 40, tol 5 and 42 typed, 42 <
				// 45, so the field is rewritten as "45.0" and the bar maximum follows.
				maxLevelPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(maxLevelPicker, minLevelPicker, toleranceLevelPicker)) {
							float min = Float.valueOf(minLevelPicker.getText().toString());
							float tol = Float.valueOf(toleranceLevelPicker.getText().toString());
							float max = Float.valueOf(maxLevelPicker.getText().toString());
							if (max < (min + tol)) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_level_max),
										Toast.LENGTH_SHORT).show();
								maxLevelPicker.setText(
										"" + (Float.valueOf(minLevelPicker.getText().toString()) + Float.valueOf(toleranceLevelPicker.getText().toString())));
								levelBar.setMax(Float.valueOf(minLevelPicker.getText().toString())
										+ Float.valueOf(toleranceLevelPicker.getText().toString()));
							} else {
								levelBar.setMax(max);
							}
						}
					}
				});
				toleranceLevelPicker.setText(aux[7]);
				// Both tolerance bands must fit between min and max. With min 40 and max 80,
				// tolerances up to 20 are accepted; 25 gives 50 > 40, so the field and the bar
				// tolerance reset to 0.
				toleranceLevelPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(toleranceLevelPicker, minLevelPicker, maxLevelPicker)) {
							float tol = Float.valueOf(toleranceLevelPicker.getText().toString());
							float min = Float.valueOf(minLevelPicker.getText().toString());
							float max = Float.valueOf(maxLevelPicker.getText().toString());
							if (tol * 2 > (max - min)) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_level_tol),
										Toast.LENGTH_SHORT).show();
								toleranceLevelPicker.setText("0");
								levelBar.setTolerance(0);
							} else {
								levelBar.setTolerance(tol);
							}
						}
					}
				});
				// The constructor takes max first, then min, then tolerance, so aux[6] comes
				// before aux[5]. The focus listeners above refer to levelBar, but they can only
				// run after this method returns, by which time the field has been assigned.
				barLevel.addView(levelBar = new bar2SidesView(ProfileInfoActivity.this,
						Float.valueOf(aux[6]), Float.valueOf(aux[5]), Float.valueOf(aux[7])));

				// C/N is one-sided with a minimum: the minimum may not be lower than the
				// tolerance, and the tolerance may not exceed the minimum.
				cnUnits.setText(aux[11]);
				minCnPicker.setText(aux[15]);
				// With tolerance 3 and minimum 2 typed, 2 < 3, so the field is set to "3.0" and
				// the bar value becomes 3.
				minCnPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(minCnPicker, toleranceCnPicker)) {
							float min = Float.valueOf(minCnPicker.getText().toString());
							float tol = Float.valueOf(toleranceCnPicker.getText().toString());
							if (min < tol) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_cn_min),
										Toast.LENGTH_SHORT).show();
								minCnPicker.setText("" + Float.valueOf(toleranceCnPicker.getText().toString()));
								cnBar.setValue(Float.valueOf(toleranceCnPicker.getText().toString()));
							} else {
								cnBar.setValue(min);
							}
						}
					}
				});
				toleranceCnPicker.setText(aux[17]);
				toleranceCnPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(toleranceCnPicker, minCnPicker)) {
							float tol = Float.valueOf(toleranceCnPicker.getText().toString());
							float min = Float.valueOf(minCnPicker.getText().toString());
							if (tol > min) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_cn_tol),
										Toast.LENGTH_SHORT).show();
								toleranceCnPicker.setText("0");
								cnBar.setTolerance(0);
							} else {
								cnBar.setTolerance(tol);
							}
						}
					}
				});
				// false selects the minimum layout of bar1SidesView, in which the green zone lies
				// above the value line.
				barCn.addView(cnBar = new bar1SidesView(ProfileInfoActivity.this,
						Float.valueOf(aux[15]), Float.valueOf(aux[17]), false));

				// V/A uses the same two-sided min, max and tolerance rules as level, with its own
				// error messages and vaBar.
				vaUnits.setText(aux[21]);
				minVaPicker.setText(aux[25]);
				minVaPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(minVaPicker, maxVaPicker, toleranceVaPicker)) {
							float min = Float.valueOf(minVaPicker.getText().toString());
							float max = Float.valueOf(maxVaPicker.getText().toString());
							float tol = Float.valueOf(toleranceVaPicker.getText().toString());
							if (min > (max - tol)) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_va_min),
										Toast.LENGTH_SHORT).show();
								minVaPicker.setText(
										"" + (Float.valueOf(maxVaPicker.getText().toString()) - Float.valueOf(toleranceVaPicker.getText().toString())));
								vaBar.setMin(Float.valueOf(maxVaPicker.getText().toString()) - Float.valueOf(toleranceVaPicker.getText().toString()));
							} else {
								vaBar.setMin(min);
							}
						}
					}
				});

				maxVaPicker.setText(aux[26]);
				maxVaPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(maxVaPicker, minVaPicker, toleranceVaPicker)) {
							float max = Float.valueOf(maxVaPicker.getText().toString());
							float min = Float.valueOf(minVaPicker.getText().toString());
							float tol = Float.valueOf(toleranceVaPicker.getText().toString());
							if (max < (min + tol)) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_va_max),
										Toast.LENGTH_SHORT).show();
								maxVaPicker.setText(
										"" + (Float.valueOf(minVaPicker.getText().toString()) + Float.valueOf(toleranceVaPicker.getText().toString())));
								vaBar.setMax(Float.valueOf(minVaPicker.getText().toString())
										+ Float.valueOf(toleranceVaPicker.getText().toString()));
							} else {
								vaBar.setMax(max);
							}
						}
					}
				});
				// tolerance by default
				toleranceVaPicker.setText(aux[27]);
				// listener for when the user selects the new value
				toleranceVaPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(toleranceVaPicker, minVaPicker, maxVaPicker)) {
							float tol = Float.valueOf(toleranceVaPicker.getText().toString());
							float min = Float.valueOf(minVaPicker.getText().toString());
							float max = Float.valueOf(maxVaPicker.getText().toString());
							if (tol * 2 > (max - min)) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_va_tol),
										Toast.LENGTH_SHORT).show();
								toleranceVaPicker.setText("0");
								vaBar.setTolerance(0);
							} else {
								vaBar.setTolerance(tol);
							}
						}
					}
				});
				// As with level, max (aux[26]) is passed before min (aux[25]).
				barVa.addView(vaBar = new bar2SidesView(ProfileInfoActivity.this,
						Float.valueOf(aux[26]), Float.valueOf(aux[25]), Float.valueOf(aux[27])));

				// Tilt has only a maximum and a tolerance. Both listeners update tiltBar without
				// checking either value against the other.
				tiltUnits.setText(aux[31]);
				maxTiltPicker.setText(aux[36]);
				maxTiltPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(maxTiltPicker)) {
							tiltBar.setValue(Float.valueOf(maxTiltPicker.getText().toString()));
						}
					}
				});
				// tolerance by default
				toleranceTiltPicker.setText(aux[37]);
				// listener for when the user selects the new value
				toleranceTiltPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(toleranceTiltPicker)) {
							tiltBar.setTolerance(Float.valueOf(toleranceTiltPicker.getText().toString()));
						}
					}
				});

				// true selects the maximum layout, in which the green zone rises from the bottom
				// edge up to the value.
				barTilt.addView(tiltBar = new bar1SidesView(ProfileInfoActivity.this,
						Float.valueOf(aux[36]), Float.valueOf(aux[37]), true));

				// CSO follows the one-sided minimum rules of C/N: min ≥ tol, and a tolerance
				// larger than the minimum resets to 0.
				csoUnits.setText(aux[41]);

				minCsoPicker.setText(aux[45]);
				minCsoPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(minCsoPicker, toleranceCsoPicker)) {
							float min = Float.valueOf(minCsoPicker.getText().toString());
							float tol = Float.valueOf(toleranceCsoPicker.getText().toString());
							if (min < tol) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_cso_min),
										Toast.LENGTH_SHORT).show();
								minCsoPicker.setText("" + Float.valueOf(toleranceCsoPicker.getText().toString()));
								csoBar.setValue(Float.valueOf(toleranceCsoPicker.getText().toString()));
							} else {
								csoBar.setValue(min);
							}
						}
					}
				});
				// tolerance by default
				toleranceCsoPicker.setText(aux[47]);
				// listener for when the user selects the new value
				toleranceCsoPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(toleranceCsoPicker, minCsoPicker)) {
							float tol = Float.valueOf(toleranceCsoPicker.getText().toString());
							float min = Float.valueOf(minCsoPicker.getText().toString());
							if (tol > min) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_cso_tol),
										Toast.LENGTH_SHORT).show();
								toleranceCsoPicker.setText("0");
								csoBar.setTolerance(0);
							} else {
								csoBar.setTolerance(tol);
							}
						}
					}
				});
				barCso.addView(csoBar = new bar1SidesView(ProfileInfoActivity.this,
						Float.valueOf(aux[45]), Float.valueOf(aux[47]), false));

				// CTB follows the same one-sided minimum rules as C/N and CSO.
				ctbUnits.setText(aux[51]);

				minCtbPicker.setText(aux[55]);
				minCtbPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(minCtbPicker, toleranceCtbPicker)) {
							float min = Float.valueOf(minCtbPicker.getText().toString());
							float tol = Float.valueOf(toleranceCtbPicker.getText().toString());
							if (min < tol) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_ctb_min),
										Toast.LENGTH_SHORT).show();
								minCtbPicker.setText("" + Float.valueOf(toleranceCtbPicker.getText().toString()));
								ctbBar.setValue(Float.valueOf(toleranceCtbPicker.getText().toString()));
							} else {
								ctbBar.setValue(min);
							}
						}
					}
				});

				// tolerance by default
				toleranceCtbPicker.setText(aux[57]);
				// listener for when the user selects the new value
				toleranceCtbPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(toleranceCtbPicker, minCtbPicker)) {
							float tol = Float.valueOf(toleranceCtbPicker.getText().toString());
							float min = Float.valueOf(minCtbPicker.getText().toString());
							if (tol > min) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_ctb_tol),
										Toast.LENGTH_SHORT).show();
								toleranceCtbPicker.setText("0");
								ctbBar.setTolerance(0);
							} else {
								ctbBar.setTolerance(tol);
							}
						}
					}
				});
				barCtb.addView(ctbBar = new bar1SidesView(ProfileInfoActivity.this,
						Float.valueOf(aux[55]), Float.valueOf(aux[57]), false));

				// Humidity is one-sided with a maximum: the maximum may not be lower than the
				// tolerance. The same tolerance check also runs from the Enter-key listener set in
				// onCreate.
				humUnits.setText(aux[61]);

				maxHumPicker.setText(aux[66]);
				maxHumPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(maxHumPicker, toleranceHumPicker)) {
							float max = Float.valueOf(maxHumPicker.getText().toString());
							float tol = Float.valueOf(toleranceHumPicker.getText().toString());
							// With tolerance 10 and maximum 8 typed, 8 < 10, so the field becomes
							// "10.0" and humBar's value becomes 10.
							if (max < tol) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_hum_max),
										Toast.LENGTH_SHORT).show();
								maxHumPicker.setText("" + Float.valueOf(toleranceHumPicker.getText().toString()));
								humBar.setValue(Float.valueOf(toleranceHumPicker.getText().toString()));
							} else {
								humBar.setValue(max);
							}
						}
					}
				});

				toleranceHumPicker.setText(aux[67]);
				toleranceHumPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(toleranceHumPicker, maxHumPicker)) {
							float tol = Float.valueOf(toleranceHumPicker.getText().toString());
							float max = Float.valueOf(maxHumPicker.getText().toString());
							if (tol > max) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_hum_tol),
										Toast.LENGTH_SHORT).show();
								toleranceHumPicker.setText("0");
								humBar.setTolerance(0);
							} else {
								humBar.setTolerance(tol);
							}
						}
					}
				});
				barHum.addView(humBar = new bar1SidesView(ProfileInfoActivity.this,
						Float.valueOf(aux[66]), Float.valueOf(aux[67]), true));

				// Power uses the two-sided rules of level: min ≤ max − tol, max ≥ min + tol, and
				// 2·tol ≤ max − min.
				powerUnits.setText(aux[71]);

				minPowerPicker.setText(aux[75]);
				minPowerPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(minPowerPicker, maxPowerPicker, tolerancePowerPicker)) {
							float min = Float.valueOf(minPowerPicker.getText().toString());
							float max = Float.valueOf(maxPowerPicker.getText().toString());
							float tol = Float.valueOf(tolerancePowerPicker.getText().toString());
							if (min > (max - tol)) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_power_min),
										Toast.LENGTH_SHORT).show();
								minPowerPicker.setText(
										"" + (Float.valueOf(maxPowerPicker.getText().toString()) - Float.valueOf(tolerancePowerPicker.getText().toString())));
								powerBar.setMin(Float.valueOf(maxPowerPicker.getText().toString())
										- Float.valueOf(tolerancePowerPicker.getText().toString()));
							} else {
								powerBar.setMin(min);
							}
						}
					}
				});

				maxPowerPicker.setText(aux[76]);
				maxPowerPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(maxPowerPicker, minPowerPicker, tolerancePowerPicker)) {
							float max = Float.valueOf(maxPowerPicker.getText().toString());
							float min = Float.valueOf(minPowerPicker.getText().toString());
							float tol = Float.valueOf(tolerancePowerPicker.getText().toString());
							if (max < (min + tol)) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_power_max),
										Toast.LENGTH_SHORT).show();
								maxPowerPicker.setText(
										"" + (Float.valueOf(minPowerPicker.getText().toString()) + Float.valueOf(tolerancePowerPicker.getText().toString())));
								powerBar.setMax(Float.valueOf(minPowerPicker.getText().toString())
										+ Float.valueOf(tolerancePowerPicker.getText().toString()));
							} else {
								powerBar.setMax(max);
							}
						}
					}
				});
				// tolerance by default
				tolerancePowerPicker.setText(aux[77]);
				// listener for when the user selects the new value
				tolerancePowerPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(tolerancePowerPicker, minPowerPicker, maxPowerPicker)) {
							float tol = Float.valueOf(tolerancePowerPicker.getText().toString());
							float min = Float.valueOf(minPowerPicker.getText().toString());
							float max = Float.valueOf(maxPowerPicker.getText().toString());
							if (tol * 2 > (max - min)) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_power_tol),
										Toast.LENGTH_SHORT).show();
								tolerancePowerPicker.setText("0");
								powerBar.setTolerance(0);
							} else {
								powerBar.setTolerance(tol);
							}
						}
					}
				});
				// Again max (aux[76]) comes before min (aux[75]) in the constructor.
				barPower.addView(powerBar = new bar2SidesView(ProfileInfoActivity.this,
						Float.valueOf(aux[76]), Float.valueOf(aux[75]), Float.valueOf(aux[77])));

				// Digital C/N follows the one-sided minimum rules of the analog C/N fields.
				cnDigUnits.setText(aux[81]);

				minCnDigPicker.setText(aux[85]);
				minCnDigPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(minCnDigPicker, toleranceCnDigPicker)) {
							float min = Float.valueOf(minCnDigPicker.getText().toString());
							float tol = Float.valueOf(toleranceCnDigPicker.getText().toString());
							if (min < tol) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_cn_dig_min),
										Toast.LENGTH_SHORT).show();
								minCnDigPicker.setText("" + Float.valueOf(toleranceCnDigPicker.getText().toString()));
								cnDigBar.setValue(Float.valueOf(toleranceCnDigPicker.getText().toString()));
							} else {
								cnDigBar.setValue(min);
							}
						}
					}
				});
				// tolerance by default
				toleranceCnDigPicker.setText(aux[87]);
				// listener for when the user selects the new value
				toleranceCnDigPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(toleranceCnDigPicker, minCnDigPicker)) {
							float tol = Float.valueOf(toleranceCnDigPicker.getText().toString());
							float min = Float.valueOf(minCnDigPicker.getText().toString());
							if (tol > min) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_cn_dig_tol),
										Toast.LENGTH_SHORT).show();
								toleranceCnDigPicker.setText("0");
								cnDigBar.setTolerance(0);
							} else {
								cnDigBar.setTolerance(tol);
							}
						}
					}
				});
				barCnDig.addView(cnDigBar = new bar1SidesView(ProfileInfoActivity.this,
						Float.valueOf(aux[85]), Float.valueOf(aux[87]), false));

				// BER has no bar and no tolerance field; the save query sends tol9 as 0. The
				// listeners only keep min ≤ max by copying the other field's value over the one
				// being edited.
				berUnits.setText(aux[91]);

				minBerPicker.setText(aux[95]);
				minBerPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(minBerPicker, maxBerPicker)) {
							float min = Float.valueOf(minBerPicker.getText().toString());
							float max = Float.valueOf(maxBerPicker.getText().toString());
							// With max 5 and min 7 typed, the minimum becomes "5.0". Because no
							// bar exists, nothing is redrawn.
							if (min > max) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_ber_min),
										Toast.LENGTH_SHORT).show();
								minBerPicker.setText("" + Float.valueOf(maxBerPicker.getText().toString()));
							}
						}
					}
				});
				maxBerPicker.setText(aux[96]);
				maxBerPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(maxBerPicker, minBerPicker)) {
							float max = Float.valueOf(maxBerPicker.getText().toString());
							float min = Float.valueOf(minBerPicker.getText().toString());
							if (max < min) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_ber_max),
										Toast.LENGTH_SHORT).show();
								maxBerPicker.setText("" + Float.valueOf(minBerPicker.getText().toString()));
							}
						}
					}
				});

				// MER follows the one-sided minimum rules shared with C/N, CSO and CTB.
				merUnits.setText(aux[101]);

				minMerPicker.setText(aux[105]);
				minMerPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(minMerPicker, toleranceMerPicker)) {
							float min = Float.valueOf(minMerPicker.getText().toString());
							float tol = Float.valueOf(toleranceMerPicker.getText().toString());
							if (min < tol) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_mer_min),
										Toast.LENGTH_SHORT).show();
								minMerPicker.setText("" + Float.valueOf(toleranceMerPicker.getText().toString()));
								merBar.setValue(Float.valueOf(toleranceMerPicker.getText().toString()));
							} else {
								merBar.setValue(min);
							}
						}
					}
				});
				// tolerance by default
				toleranceMerPicker.setText(aux[107]);
				// listener for when the user selects the new value
				toleranceMerPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(toleranceMerPicker, minMerPicker)) {
							float tol = Float.valueOf(toleranceMerPicker.getText().toString());
							float min = Float.valueOf(minMerPicker.getText().toString());
							if (tol > min) {
								Toast.makeText(ProfileInfoActivity.this, getString(R.string.error_mer_tol),
										Toast.LENGTH_SHORT).show();
								toleranceMerPicker.setText("0");
								merBar.setTolerance(0);
							} else {
								merBar.setTolerance(tol);
							}
						}
					}
				});
				barMer.addView(merBar = new bar1SidesView(ProfileInfoActivity.this,
						Float.valueOf(aux[105]), Float.valueOf(aux[107]), false));

				// Digital tilt mirrors analog tilt, with unchecked maximum and tolerance listeners
				// and a maximum-style bar. Its tolerance can also be applied with Enter through
				// the key listener from onCreate.
				tiltDigUnits.setText(aux[111]);

				maxTiltDigPicker.setText(aux[116]);
				maxTiltDigPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(maxTiltDigPicker)) {
							tiltDigBar.setValue(Float.valueOf(maxTiltDigPicker.getText().toString()));
						}
					}
				});
				// tolerance by default
				toleranceTiltDigPicker.setText(aux[117]);
				// listener for when the user selects the new value
				toleranceTiltDigPicker.setOnFocusChangeListener(new OnFocusChangeListener() {

					public void onFocusChange(View v, boolean hasFocus) {
						if (numbers(toleranceTiltDigPicker)) {
							tiltDigBar.setTolerance(Float.valueOf(toleranceTiltDigPicker.getText().toString()));
						}
					}
				});

				barTiltDig.addView(tiltDigBar = new bar1SidesView(ProfileInfoActivity.this,
						Float.valueOf(aux[116]), Float.valueOf(aux[117]), true));

			} else {
				// Reached for "OK", "NO CONTENT" and "Error". When no save is pending, the reply
				// belonged to a load, so the load-failure message is shown and the existing bars
				// stay in place.
				if (!saving) {
					Toast.makeText(ProfileInfoActivity.this, getString(R.string.profile_not_loaded), Toast.LENGTH_SHORT)
							.show();
				}

				// The first branch clears saving, so the check below is false afterwards and a
				// successful save shows exactly one message.
				if (result.equals("OK") && saving) {
					Toast.makeText(ProfileInfoActivity.this, getString(R.string.profile_saved), Toast.LENGTH_SHORT)
							.show();
					saving = false;
				}

				// Any non-"OK" reply to a save, including the "NO CONTENT" produced by a network
				// error, counts as failed. Clearing the flag lets later loads report their own
				// failures.
				if (saving && !result.equals("OK")) {
					Toast.makeText(ProfileInfoActivity.this, getString(R.string.not_saved_profile), Toast.LENGTH_SHORT)
							.show();
					saving = false;
				}
			}
		}
	}

	// Gesture detection
	class ProfileInfoGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
						return false;
					// right to left swipe
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						// Swipe to the left
						if (tabHost.getCurrentTab() == 0) {
							tabHost.setCurrentTab(1);
						}
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						// Swipe to the right
						if (tabHost.getCurrentTab() == 1) {
							tabHost.setCurrentTab(0);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

	}

	/**
	 * Vertical bar for a parameter with a single limit. The whole area is painted red first, then
	 * the green accepted zone, then a yellow tolerance band inside the green zone next to the
	 * limit line. Values are scaled so that 75 units span the full height.
	 */
	class bar1SidesView extends View {
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float value, tolerance;
		private boolean isMax;

		public bar1SidesView(Context context, float value, float tolerance, boolean isMax) {
			super(context);
			setWillNotDraw(false);
			this.value = value;
			this.tolerance = tolerance;
			this.isMax = isMax;
			this.setWillNotDraw(false);
			this.invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			paint.setColor(Color.RED);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			float pixels_value, pixels_tol;
			if (isMax) {
				// Maximum layout: with height 300 and value 30, pixels_value = 30/150 × 300 × 2 =
				// 120, so green covers y 180–300. A tolerance of 5 gives 20 px, so yellow covers y
				// 180–200.
				pixels_value = (value / 150) * getHeight() * 2;
				pixels_tol = (tolerance * 2 / 150) * getHeight();
				paint.setColor(Color.GREEN);
				canvas.drawRect(0, getHeight() - pixels_value, getWidth(), getHeight(), paint);
				paint.setColor(Color.YELLOW);
				canvas.drawRect(0, getHeight() - pixels_value, getWidth(), getHeight() - pixels_value + pixels_tol,
						paint);
			} else {
				// Minimum layout: the line sits at height minus the scaled value. Value 30 on a
				// 300 px bar puts it at y = 180, so green covers 0–180, and a tolerance of 5 draws
				// yellow over 160–180.
				pixels_value = (value / 150) * getHeight();
				pixels_value = getHeight() - pixels_value * 2;
				pixels_tol = (tolerance * 2 / 150) * getHeight();
				paint.setColor(Color.GREEN);
				canvas.drawRect(0, 0, getWidth(), pixels_value, paint);
				paint.setColor(Color.YELLOW);
				canvas.drawRect(0, pixels_value - pixels_tol, getWidth(), pixels_value, paint);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Takes the size from each measure spec whatever its mode and makes the view fill its
			// container. super.onMeasure runs last and sets the measured size again, so the View
			// default sizing is what ends up applied.
			int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
			int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(desiredWidth, desiredHeight);
			setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			invalidate();
		}

		float getValue() {
			return value;
		}

		/**
		 * Setters only store the value and call invalidate; the new geometry appears at the next
		 * onDraw.
		 */
		void setValue(float value) {
			this.value = value;
			this.invalidate();
		}

		void setTolerance(float tolerance) {
			this.tolerance = tolerance;
			this.invalidate();
		}
	}

	/**
	 * Vertical bar for a min/max range. A green band is centred in a red field, and yellow
	 * tolerance bands sit at both inner edges. Only max − min is drawn, so shifting both limits by
	 * the same amount leaves the picture unchanged.
	 */
	class bar2SidesView extends View {
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float max, min, tolerance;

		public bar2SidesView(Context context, float max, float min, float tolerance) {
			super(context);
			setWillNotDraw(false);
			this.max = max;
			this.min = min;
			this.tolerance = tolerance;
			this.setWillNotDraw(false);
			this.invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			paint.setColor(Color.RED);
			// Band height is (max − min)/150 × height × 2, and the rest is split evenly above and
			// below. Height 300 with max 80 and min 40 gives a 160 px band and a 70 px offset, so
			// green covers y 70–230. When max − min exceeds 75, the offset goes negative and green
			// fills the whole view.
			float pixels_offset = (getHeight() - (max - min) / 150 * getHeight() * 2) / 2;
			// Each tolerance band is tol/150 of the height. Tol 5 on 300 px gives 10 px, so yellow
			// covers y 70–80 and 220–230.
			float pixels_tol = (tolerance / 150) * getHeight();
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			paint.setColor(Color.GREEN);
			canvas.drawRect(0, pixels_offset, getWidth(), getHeight() - pixels_offset, paint);
			paint.setColor(Color.YELLOW);
			canvas.drawRect(0, pixels_offset, getWidth(), pixels_offset + pixels_tol, paint);
			canvas.drawRect(0, getHeight() - pixels_offset - pixels_tol, getWidth(), getHeight() - pixels_offset, paint);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Same measuring as bar1SidesView: fill the container, with the View default sizing
			// taking the final say.
			int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
			int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(desiredWidth, desiredHeight);
			setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			invalidate();
		}

		/**
		 * The listeners call setMax and setMin independently, and each call redraws with the other
		 * limit as last set.
		 */
		void setMax(float value) {
			this.max = value;
			this.invalidate();
		}

		void setMin(float value) {
			this.min = value;
			this.invalidate();
		}

		void setTolerance(float tolerance) {
			this.tolerance = tolerance;
			this.invalidate();
		}
	}

	// True when every field holds a number (not empty, nor only a sign or a point), so that a
	// field's listener can read itself and the fields it is checked against
	private boolean numbers(EditText... fields) {
		try {
			for (EditText field : fields) {
				// Float.valueOf also accepts surrounding spaces, exponents such as "1e3", type
				// suffixes such as "2f", and "NaN" or "Infinity", so those count as numbers here
				// too.
				Float.valueOf(field.getText().toString());
			}
			return true;
		} catch (NumberFormatException e) {
			// The first field that fails to parse stops the loop; the remaining fields are not
			// examined.
			return false;
		}
	}

	public void setTabColor(TabHost tabhost) {
		// Every indicator is reset to the black background first, so only the current tab's
		// indicator keeps the orange background applied below.
		for (int j = 0; j < tabhost.getTabWidget().getChildCount(); j++) {
			tabhost.getTabWidget().getChildAt(j).setBackgroundResource(R.drawable.tab_gradient_black);
		}
		tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundResource(R.drawable.tab_gradient_orange);
	}

	/**
	 * Intentionally empty; it is registered on the two tab layouts only so that they count as
	 * clickable and receive the full touch sequences the swipe detector needs.
	 */
	@Override
	public void onClick(View v) {
	}
}

/*
 * Shows live readings for one channel of a device reached over TCP on port 1111, and lets the user
 * step channels, switch profiles, save a device log and capture the screen. onStart opens the
 * socket and queues a remote-mode request and a profile request. A Timer then enqueues a channel
 * poll every 200 ms; each reply is parsed, and updateUI posts text, check-mark icons and level
 * bars to the UI thread. All network work shares the socket, in and out fields and runs on a
 * one-thread executor, so requests and their replies are handled one at a time. onStop cancels the
 * timer and closes the socket, and onStart rebuilds both.
 */
package com.elralor.H30Series;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class ChannelInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * Left empty on purpose. It is registered on screenLayout only when gestures are on, which
	 * makes that layout clickable, so it consumes the touch-down and keeps receiving the move and
	 * up events the fling detector needs.
	 */
	@Override
	public void onClick(View v) {}
	
	private HttpClient httpclient=new DefaultHttpClient();
    /**
     * Drives the 200 ms channel poll. It is created in onStart's connect thread and cancelled in
     * onStop and onBackPressed, and before any child activity starts, so no polls are queued while
     * another screen is shown.
     */
    private Timer mainTimer;
    /**
     * Set by drawDigitalBars after its first rebuild. Together with the two measure-type fields,
     * it decides whether the bar area is rebuilt or only redrawn.
     */
    private boolean init;
    /**
     * Five rows of label, value and unit views. Their meaning changes with the measure type in
     * updateUI, and row 5 is shown only in the digital pre/post BER mode.
     */
    private TextView param1;
    private TextView param2;
    private TextView param3;
    private TextView param4;
    private TextView param5;
    private TextView value1;
    private TextView value2;
    private TextView value3;
    private TextView value4;
    private TextView value5;
    private TextView units1;
    private TextView units2;
    private TextView units3;
    private TextView units4;
    private TextView units5;
    private TextView frequency;
    /**
     * Local channel counter sent with CMD_SETCHANNEL. It is changed before sending, and each poll
     * overwrites it with the device's channel number unless a long-press repeat is running. It is
     * cut to a byte when sent, so 128 goes out as 0x80 and 256 as 0x00.
     */
    private int channelId;
    private AnalogView analogView;
    private DigitalView digitalView;
    private LinearLayout drawLayout;
    private TextView channelPlanLabel;
    private TextView textChannel;
    private TextView profile;
    /**
     * Bar counts and colours for the left (or only) meter and the right meter. They are written in
     * updateUI on the UI thread and read by the two views' onDraw.
     */
    private int numberBars1;
    private int numberBars2;
    private int colorBars1;
    private int colorBars2;
    /**
     * Holds the thresholds for the check-mark icons and is filled by a CMD_GETPROFILE reply on the
     * executor thread. While it is null, updateUI shows values but no icons or bars.
     */
    private ProfileInfo currentProfile;
    private LinearLayout screenLayout;
    /**
     * Runs RptUpdater on the UI thread. The two flags below are set by a long press and cleared on
     * touch up or cancel.
     */
    private Handler repeatUpdateHandler = new Handler();
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * Delay between repeated steps while a channel button is held. 50 ms gives about 20 channel
     * changes a second, each one a queued TCP request.
     */
    private static final long REP_DELAY = 50;
    /**
     * Performs one step, then reposts a new instance of itself while either flag is set. Once the
     * flag is cleared, the next run does nothing and the chain ends. Increment is checked first.
     */
    class RptUpdater implements Runnable {
        public void run() {
            if( mAutoIncrement ){
                incrementChannel();
                repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY );
            } else if( mAutoDecrement ){
                decrementChannel();
                repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY );
            }
        }
    }
    
	/**
	 * A single thread, so setup requests, polls and button commands reach the shared socket one at
	 * a time, each reading its reply before the next one sends. Its queue is unbounded, so polls
	 * line up behind a request that is waiting on the 2 s read timeout.
	 */
	ExecutorService executorService=Executors.newFixedThreadPool(1);
	InetAddress serverAddress;
	/**
	 * The current connection. setupSocket replaces it whenever a malformed reply closes it, and
	 * later requests then use the new socket.
	 */
	Socket socket;
	private ProgressDialog progress;
	/**
	 * Result of Network.isOnline in onStart. The three navigation buttons do nothing while it is
	 * false.
	 */
	private boolean connect=false;
	private String host;
	private boolean gestures;
	private boolean firstChannelInfo; //First install
	private boolean helpGestures; //User close this component
	/**
	 * Both streams are wrapped again around the current socket on every send and every receive, so
	 * they follow a socket that setupSocket has replaced.
	 */
	DataOutputStream out;
    DataInputStream in;
    /**
     * Device port used for the first connection and for every reconnect.
     */
    final int port=1111;
    
    private ImageView icon1;
    private ImageView icon2;
    private ImageView icon3;
    private ImageView icon4;
    private ImageView icon5;
    /**
     * Measure type of the latest poll and measure type at the last bar rebuild. When they differ,
     * the bar area is rebuilt for the new meter layout.
     */
    private byte currentMeasureType;
    private byte previousMeasureType;
    /**
     * Profile index stepped by horizontal flings. It is reset from the device each time a
     * CMD_GETPROFILE reply is read.
     */
    private int profileId;
    private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	/**
	 * Fling thresholds in pixels and pixels per second. A swipe must cover more than 70 px along
	 * its main axis faster than 150 px/s, and a horizontal swipe may drift at most 250 px
	 * vertically.
	 */
	private static final int SWIPE_MIN_DISTANCE = 70;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 150;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Language.updateLanguage(this);
		setContentView(R.layout.activity_channel_info);
		// Must run before the gestures checks below, which read the fields it fills.
		getSharedPreferences();
		// Stays up until onStart's connect thread has queued its first requests or failed. It is
		// dismissed at once when there is no network.
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.loading));
		progress.setCancelable(true);
		progress.show();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Button buttonChannelUp = (Button) findViewById(R.id.buttonChannelUp);
		Button buttonChannelDown = (Button) findViewById(R.id.buttonChannelDown);
    	Button buttonChange = (Button) findViewById(R.id.buttonChange);
    	Button buttonSave = (Button) findViewById(R.id.buttonSave);
    	Button buttonChangeProfile = (Button) findViewById(R.id.buttonChangeProfile);
		Button buttonChangePlan = (Button) findViewById(R.id.buttonChangePlan);
		textChannel = (TextView)findViewById(R.id.textChannel);
		screenLayout = (LinearLayout) findViewById(R.id.screen);
		
		// The screen listens for flings only when the gestures preference is on; the buttons work
		// either way.
		if (gestures) {
			// Gesture detection
			gestureDetector = new GestureDetector(this, new ChannelInfoGestureDetector());
			gestureListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};
			screenLayout.setOnClickListener(this);
			screenLayout.setOnTouchListener(gestureListener);
		}
       
		frequency = (TextView)findViewById(R.id.frequency);
		param1 = (TextView)findViewById(R.id.param1);
		param2 = (TextView)findViewById(R.id.param2);
		param3 = (TextView)findViewById(R.id.param3);
		param4 = (TextView)findViewById(R.id.param4);
		param5 = (TextView)findViewById(R.id.param5);
		value1 = (TextView)findViewById(R.id.value1);
		value2 = (TextView)findViewById(R.id.value2);
		value3 = (TextView)findViewById(R.id.value3);
		value4 = (TextView)findViewById(R.id.value4);
		value5 = (TextView)findViewById(R.id.value5);
		units1 = (TextView)findViewById(R.id.units1);
		units2 = (TextView)findViewById(R.id.units2);
		units3 = (TextView)findViewById(R.id.units3);
		units4 = (TextView)findViewById(R.id.units4);
		units5 = (TextView)findViewById(R.id.units5);
		channelPlanLabel = (TextView)findViewById(R.id.channelPlanLabel);
		profile = (TextView)findViewById(R.id.profile);
		
		drawLayout = (LinearLayout)findViewById(R.id.draw);
		
		icon1 = (ImageView)findViewById(R.id.icon1);
		icon2 = (ImageView)findViewById(R.id.icon2);
		icon3 = (ImageView)findViewById(R.id.icon3);
		icon4 = (ImageView)findViewById(R.id.icon4);
		icon5 = (ImageView)findViewById(R.id.icon5);
		ImageButton screenCapture = (ImageButton)findViewById(R.id.screenCapture);
		// Offers two destinations. Both copy screenLayout through its drawing cache, which is
		// enabled only long enough to build a bitmap.
		screenCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				Log.i("Info", "PNG Button clicked");
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChannelInfoActivity.this);
				alertDialog.setTitle(getString(R.string.save_image_in));
				alertDialog.setCancelable(true);
				alertDialog.setPositiveButton(getString(R.string.gallery), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id){
						screenLayout.setDrawingCacheEnabled(true);
						screenLayout.buildDrawingCache(true);
						// The cache bitmap is copied because disabling the cache on the next line
						// releases it.
						Bitmap bitmap = Bitmap.createBitmap(screenLayout.getDrawingCache());
						screenLayout.setDrawingCacheEnabled(false);
						// The gallery title is the spectrum string, an underscore and the current
						// time in MM/dd/yyyy_HH:mm:ss form.
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy_HH:mm:ss");
						String currentDateandTime = sdf.format(new Date());
						MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,
								getString(R.string.spectrum) + "_" + currentDateandTime,
								getString(R.string.spectrum_screen_capture));
						Toast.makeText(ChannelInfoActivity.this, getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
					}
				});
				alertDialog.setNegativeButton(getString(R.string.external_storage), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						screenLayout.setDrawingCacheEnabled(true);
						screenLayout.buildDrawingCache(true);
						Bitmap bitmap = Bitmap.createBitmap(screenLayout.getDrawingCache());
						screenLayout.setDrawingCacheEnabled(false);
			        	// Writes only when external storage is mounted; otherwise it reports that
			        	// the image was not saved.
			        	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
							String root=Environment.getExternalStorageDirectory().toString();
						    File directoryImage=new File(root + "/h30app");
						    directoryImage.mkdirs();
							// This pattern has no slashes or colons, so it can be used in a file
							// name. Two captures in the same second share a name, and the older
							// file is deleted before the new one is written.
							SimpleDateFormat sdf = new SimpleDateFormat("MM_dd_yyyy__HH_mm_ss");
							String currentDateandTime = sdf.format(new Date());
							File imageEXTERNAL = new File(directoryImage, getString(R.string.spectrum) + "_" + currentDateandTime + ".png");
							if(imageEXTERNAL.exists())
								imageEXTERNAL.delete();
	  
								// Any write failure shows the not-saved message and returns before
								// the success toast.
								try {
									FileOutputStream out = new FileOutputStream(imageEXTERNAL);
									bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
									out.flush();
									out.close();
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(ChannelInfoActivity.this, getString(R.string.image_not_saved), Toast.LENGTH_SHORT).show();
									return;
								}
					  		Toast.makeText(ChannelInfoActivity.this, getString(R.string.image_saved_in) + directoryImage.getAbsolutePath(), Toast.LENGTH_SHORT).show();  
						}	
						else
							Toast.makeText(ChannelInfoActivity.this, getString(R.string.image_not_saved), Toast.LENGTH_SHORT).show();
					}
				});
				alertDialog.show();
			}
		});
		
		buttonChannelUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				incrementChannel();
			}
		});
		
		// Because this returns false, releasing the button also delivers a normal click, which
		// adds one more step after the repeat. The touch listener below ends the repeat.
		buttonChannelUp.setOnLongClickListener(
        		new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						mAutoIncrement = true;
                        repeatUpdateHandler.post( new RptUpdater() );
                        return false;
					}
                }
         );
		
		// Looks only for release or cancel to stop the repeat. It returns false so the button
		// still handles its own clicks and long presses.
		buttonChannelUp.setOnTouchListener(
				new View.OnTouchListener() {
	                @Override
					public boolean onTouch(View v, MotionEvent event) {
	                    if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
	                    		&& mAutoIncrement ){
	                        mAutoIncrement = false;
	                    }
	                    return false;
	                }
	            }
	    );
		
		buttonChannelDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				decrementChannel();
			}
		});
		
		buttonChannelDown.setOnLongClickListener(
        		new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						mAutoDecrement = true;
                        repeatUpdateHandler.post( new RptUpdater() );
                        return false;
					}
                }
         );
		
		buttonChannelDown.setOnTouchListener(
				new View.OnTouchListener() {
	                @Override
					public boolean onTouch(View v, MotionEvent event) {
	                    if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
	                    		&& mAutoDecrement ){
	                        mAutoDecrement = false;
	                    }
	                    return false;
	                }
	            }
	    );
		
		buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
                // The device's reply decides which toast TCPRequest shows.
                executorService.execute(new TCPRequest(new byte[] {Commands.CMD_SAVELOG}));
			}
		});
		
		buttonChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing without a network. Otherwise polling stops before the child screen
				// opens, and the host is passed along in the extras; onStart reconnects on return.
				if (connect) {
					Intent intent = new Intent(ChannelInfoActivity.this, ChangeChannelActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("host", host);
					intent.putExtras(bundle);
					Log.i("Info", "buttonChange cliked");
					if(mainTimer != null)
						mainTimer.cancel();
					startActivity(intent);
				}
			}
		});
		
		// Same pattern as the change-channel button, for ChangeProfileActivity.
		buttonChangeProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (connect) {
					Intent intent = new Intent(ChannelInfoActivity.this, ChangeProfileActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("host", host);
					intent.putExtras(bundle);
					Log.i("Info", "buttonChangeProfile cliked");
					if(mainTimer != null)
						mainTimer.cancel();
					startActivity(intent);
				}
			}
		});
		
		// Same pattern again, for ChangeChannelPlanActivity.
		buttonChangePlan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (connect) {
					Intent intent = new Intent(ChannelInfoActivity.this, ChangeChannelPlanActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("host", host);
					intent.putExtras(bundle);
					Log.i("Info", "buttonChangePlan cliked");
					if(mainTimer != null)
						mainTimer.cancel();
					startActivity(intent);
				}
			}
		});
		
		if (gestures) {
			// The help overlay shows when help is still enabled or this is the first visit. On a
			// first visit both flags are written false, so it does not appear on its own again.
			if (helpGestures || firstChannelInfo) {
				HelpDialog helpDialog = new HelpDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				View view = layoutInflater.inflate(R.layout.help_dialog_channel_info, null);
				helpDialog.setContentView(view);
				helpDialog.show();
				if (firstChannelInfo) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putBoolean("first_channel_info", false);
					editor.putBoolean("help_gestures", false);
					editor.apply();
				}
			}
		}
		// Both meter views are created once and reused. drawAnalogBars and drawDigitalBars swap
		// them into drawLayout when the measure type changes.
		analogView = new AnalogView(this);
		digitalView = new DigitalView(this);
    }
    
    /**
     * Called from the button, the long-press repeat and upward flings. The new number is sent
     * without waiting for the device, and the next poll brings back the device's channel number.
     */
    public void incrementChannel(){
    	channelId++;
    	executorService.execute(new TCPRequest(new byte[] {Commands.CMD_SETCHANNEL, (byte) channelId}));
    }
    
    public void decrementChannel(){
    	channelId--;
    	executorService.execute(new TCPRequest(new byte[] {Commands.CMD_SETCHANNEL, (byte) channelId}));
    }

	private void getSharedPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// These defaults apply until the settings are saved: gestures, the first-visit flag and
		// the help flag all start true.
		host = prefs.getString("host", "10.1.1.103");
		gestures = prefs.getBoolean("gestures", true);
		firstChannelInfo = prefs.getBoolean("first_channel_info", true);
		helpGestures = prefs.getBoolean("help_gestures", true);
	}
    
    @Override
    protected void onStart(){
    	super.onStart();
    	connect = Network.isOnline(this);
    	if (connect) {
    	new Thread(new Runnable() {
            @Override
			public void run() {
            	try{
                	// Created first, so mainTimer is not null for onStop even when the connect
                	// below throws.
                	mainTimer = new Timer();
                	serverAddress = InetAddress.getByName(host);
                    socket = new Socket(serverAddress, port);
                    // Reads on this socket give up after 2 s without data. The exception thrown is
                    // caught and logged by whichever request was reading.
                    socket.setSoTimeout(2000);
                    // Queued in this order on the one-thread executor, so remote mode is set
                    // before the profile is requested, and both come before the first poll.
                    executorService.execute(new TCPRequest(new byte[] {Commands.CMD_SETREMOTEMODE}));
					executorService.execute(new TCPRequest(new byte[] {Commands.CMD_GETPROFILE}));
					// Dismissed once the requests are queued, not when their replies arrive.
					progress.dismiss();
                    // Enqueues a poll at once and then every 200 ms. Each poll sends
                    // CMD_GETCHANNEL and passes the parsed reply, or null, to updateUI. A failure
                    // such as a read timeout is logged, and the next tick tries again.
                    mainTimer.schedule(new TimerTask() {
                        @Override
						public void run() {
                            executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                    	byte[] data = new byte[] {Commands.CMD_GETCHANNEL};
                                    	sendData(data, data.length);
                                    	updateUI(receiveData());
                                    }catch(Exception e){
                                    	e.printStackTrace();
                                        Log.e("Error", "Connection problem...");
                                    }
                                }
                            });
                        }
                    }, 0, 200);
            	}catch(Exception e){
            		e.printStackTrace();
            		runOnUiThread(new Runnable() {
            			public void run() {
            				progress.dismiss();
            				Toast.makeText(ChannelInfoActivity.this, getString(R.string.no_devices_found), Toast.LENGTH_LONG).show();
            			}
            		});
                }
            }
            
            // Opens a replacement socket after a bad reply. A failure is only logged, leaving the
            // closed socket in place, so later requests fail on it.
            public void setupSocket() {            
            	try {
            		serverAddress = InetAddress.getByName(host);
                    socket = new Socket(serverAddress, port);
                    socket.setSoTimeout(2000);
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
            
          //*************TX TCP PACKET***************
            private void sendData(byte[] data, int length) throws IOException{
                // Frames a payload as CTRL_BYTE, length low byte, length high byte, the payload,
                // then 0x63. The one-byte CMD_GETCHANNEL gives a 5-byte frame with length bytes
                // 0x01 and 0x00.
                byte[] data_tx = new byte[length + 4];
                data_tx[0] = Commands.CTRL_BYTE;
                data_tx[1] = (byte)(length  & 0xff);
                data_tx[2] = (byte)(length >> 8 & 0xff);
                System.arraycopy(data, 0, data_tx, 3, length);
                data_tx[length + 3] = 0x63;
                out = new DataOutputStream(socket.getOutputStream());
                out.write(data_tx);
                out.flush();
            }

    	  //*************RX TCP PACKET***************
            private ChannelMeasure.ExtendedChannelMeasure receiveData() throws IOException{
                // Returns null for any reply it rejects. updateUI ignores null, so a bad frame
                // costs only one poll.
                ChannelMeasure.ExtendedChannelMeasure extendedChannelMeasure = null;
                byte[] header = new byte[3];
                in = new DataInputStream(socket.getInputStream());
                in.readFully(header);
                if(header[0] != Commands.CTRL_BYTE) {
                    Log.i("TCP", "Invalid CTRL_BYTE");
                    // The stream is out of step, so the socket is dropped and reopened instead of
                    // being read further.
                    socket.close();
                    setupSocket();
                }else{
                	// The two length bytes are read as a signed big-endian number, high byte
                	// first. header[1]=0x2C and header[2]=0x01 give 0x012C = 300, while a high
                	// byte of 0x80 or more gives a negative length.
                	int length = new BigInteger(new byte[] {header[2], header[1]}).intValue();
                	Log.i("TCP", "Received Header: " + header.length + " bytes" + " Length=" + length);
                	// Only a complete measure packet is accepted
                	if(length >= 0 && length == ChannelMeasure.SIZE_IN_BYTES){
                		// One extra byte is read for the trailing 0x63 that ends every frame.
                		byte[] data = new byte[length + 1];
                		in.readFully(data);
                		if(data[data.length - 1] != 0x63){
                            Log.i("TCP", "Invalid CTRL_BYTE+CMD_ACK");
                            socket.close();
                            setupSocket();
                		}
                		else{
                			Log.i("TCP", "Received Body: " + data.length + " bytes");
                			extendedChannelMeasure = new ChannelMeasure.ExtendedChannelMeasure(data);
                		}
                	}
                	else{
                		// A reply of any other size is not read; the connection is reset instead.
                		Log.i("TCP", "Invalid packet length");
                        socket.close();
                        setupSocket();
                	}
                }
				return extendedChannelMeasure;   
            }
        }).start();
    	}
    	else{
			// Without a network no thread is started; the loading dialog closes and the user is
			// asked to check Wi-Fi.
			progress.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.wireless_connection_unavailable))
            .setMessage(getString(R.string.ensure_wifi))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){}
            });
            AlertDialog alert = builder.create();
    		alert.show();
    	}
	}
    
    @Override
	protected void onStop(){
		super.onStop();
		if(mainTimer!= null)
    		mainTimer.cancel();
		try{
			if(socket!=null)
				socket.close();
		}catch (Exception e){
			e.printStackTrace();
		}
    }
    
    @Override
	public void onBackPressed(){
		if(mainTimer!= null)
    		mainTimer.cancel();
		finish();
	}
    
    /**
     * Runs on the executor thread. channelId and currentMeasureType are set there, and all view
     * changes are posted to the UI thread. A null measure from a rejected reply changes nothing.
     */
    private void updateUI(final ChannelMeasure.ExtendedChannelMeasure extendedChannelMeasure){
        if(extendedChannelMeasure != null){
        	// While a button is held, the local counter runs ahead of the device, so the polled
        	// channel must not pull it back.
        	if (!mAutoIncrement && !mAutoDecrement) {
        		channelId = extendedChannelMeasure.getChannelNumber();
        	}
        	Log.i("Info", extendedChannelMeasure.toString());
        	currentMeasureType = extendedChannelMeasure.getMeasureType();
        	//Update UI
        	runOnUiThread(new Runnable(){
                @Override
                public void run() {
               		textChannel.setText(getString(R.string.ch) + " " + extendedChannelMeasure.getChannelName());
               		// Analog channels show frequency + 1.25 + offset - bw/2. With frequency 100,
               		// offset 0 and bw 6 that is 98.25, printed as 98.2500 MHz. Digital channels
               		// show the frequency unchanged.
               		float freq;
               		if(extendedChannelMeasure.getMeasureType() == ChannelMeasure.ANALOG)
               			freq = (float) (extendedChannelMeasure.getFrequency() + 1.25 + extendedChannelMeasure.getOffset() - extendedChannelMeasure.getBw() / 2.0);
               		else
               			freq = (float) extendedChannelMeasure.getFrequency();
               		frequency.setText(String.format("%.4f", freq) + " " + getString(R.string.mhz));
					channelPlanLabel.setText(extendedChannelMeasure.getChannelPlan());
					switch(extendedChannelMeasure.getMeasureType()){
						case ChannelMeasure.ANALOG:
							param1.setText(getString(R.string.video));
							value1.setText(extendedChannelMeasure.getLevelVString());
							units1.setText(getString(R.string.dbmv));
							param2.setText(getString(R.string.audio));
							value2.setText(extendedChannelMeasure.getLevelAString());
							units2.setText(getString(R.string.dbmv));
							param3.setText(getString(R.string.va));
							value3.setText(extendedChannelMeasure.getVaString());
							units3.setText(getString(R.string.db));
							param4.setText(getString(R.string.cn));
							value4.setText(extendedChannelMeasure.getAnalogCnString());
							units4.setText(getString(R.string.db));
							// Icons and bars need the profile's limits, so until the first profile
							// reply arrives only the numbers change.
							if (currentProfile != null) {
								int idIconV = MeasureUtils.getLevelCheckMark((int) extendedChannelMeasure.getLevelV(),
										currentProfile.getLevelAnalog());
								int idIconA = MeasureUtils.getLevelCheckMark((int) extendedChannelMeasure.getLevelA(),
										currentProfile.getLevelAnalog());
								icon1.setImageDrawable(getResources().getDrawable(idIconV));
								icon2.setImageDrawable(getResources().getDrawable(idIconA));
								icon3.setImageDrawable(getResources().getDrawable(
										MeasureUtils.getLevelCheckMark((int) extendedChannelMeasure.getVa() + MeasureUtils.CORRECTION_DBMV / 10,
												currentProfile.getVA())));
								icon4.setImageDrawable(getResources().getDrawable(
										MeasureUtils.getCnCheckMark((int) extendedChannelMeasure.getAnalogCn(),
												currentProfile.getCNAnalog())));
								// Each bar colour follows its row's check mark: ok is green,
								// warning is yellow, anything else is red.
								numberBars1 = MeasureUtils.getNumberOfBars((int) extendedChannelMeasure.getLevelV());
								colorBars1 = getBarColor(idIconV);
								numberBars2 = MeasureUtils.getNumberOfBars((int) extendedChannelMeasure.getLevelA());
								colorBars2 = getBarColor(idIconA);
								drawAnalogBars();
							}
							// Analog channels fill four rows, so row 5 is hidden.
							hideLine(5, true);
						break;
						case ChannelMeasure.DIGITAL:
							param1.setText(getString(R.string.power));
							value1.setText(extendedChannelMeasure.getPowerString());
							units1.setText(getString(R.string.dbmv));
							param2.setText(getString(R.string.cn));
							value2.setText(extendedChannelMeasure.getDigitalCnString());
							units2.setText(getString(R.string.db));
							param3.setText(getString(R.string.mer));
							value3.setText(extendedChannelMeasure.getMerString());
							units3.setText(getString(R.string.db));
							// CBER mode shows one BER row and hides row 5; otherwise pre-BER and
							// post-BER fill rows 4 and 5.
							if (extendedChannelMeasure.getMode() == ChannelMeasure.ExtendedChannelMeasure.MODE_CBER){
								param4.setText(getString(R.string.cber_));
								value4.setText(extendedChannelMeasure.getCberString());
								units4.setText("");
								hideLine(5, true);
							}else{
								param4.setText("PrBER");
								value4.setText(extendedChannelMeasure.getPreberString());
								units4.setText("");
								param5.setText("PtBER");
								value5.setText(extendedChannelMeasure.getPostberString());
								units5.setText("");
								hideLine(5, false);
							}
							if (currentProfile != null) {
								int idIconP = MeasureUtils.getLevelCheckMark((int) extendedChannelMeasure.getPower(),
										currentProfile.getLevelDigital());
								icon1.setImageDrawable(getResources().getDrawable(idIconP));
								icon2.setImageDrawable(getResources().getDrawable(
										MeasureUtils.getCnCheckMark((int) extendedChannelMeasure.getDigitalCn(),
												currentProfile.getCNDigital())));
								icon3.setImageDrawable(getResources().getDrawable(
										MeasureUtils.getMerCheckMark((int) extendedChannelMeasure.getMer(),
												currentProfile.getMER())));
								if (extendedChannelMeasure.getMode() == ChannelMeasure.ExtendedChannelMeasure.MODE_CBER){
									icon4.setImageDrawable(getResources().getDrawable(
											MeasureUtils.getBerCheckMark((int) extendedChannelMeasure.getCber(),
													currentProfile.getBER())));
								}else{
									icon4.setImageDrawable(getResources().getDrawable(
											MeasureUtils.getBerCheckMark((int) extendedChannelMeasure.getPreber(),
													currentProfile.getBER())));
									icon5.setImageDrawable(getResources().getDrawable(
											MeasureUtils.getBerCheckMark((int) extendedChannelMeasure.getPostber(),
													currentProfile.getBER())));
								}
								// The digital meter has a single bar, driven by power.
								numberBars1 = MeasureUtils.getNumberOfBars((int) extendedChannelMeasure.getPower());
								colorBars1 = getBarColor(idIconP);
								drawDigitalBars();
							}
						break;
						// This type leaves the parameter rows, icons and bars as they were; only
						// the channel name, frequency and plan change.
						case 0x02:
						break;
					}
                }
            });
        }
    }
    
    /**
     * Only row 5 can be hidden; any other row number is ignored.
     */
    public void hideLine(int line, boolean hide) {
		switch (line){
			case 5:
				icon5.setVisibility(hide ? View.GONE : View.VISIBLE);
				param5.setVisibility(hide ? View.GONE : View.VISIBLE);
				value5.setVisibility(hide ? View.GONE : View.VISIBLE);
				units5.setVisibility(hide ? View.GONE : View.VISIBLE);
			break;
		}
	}
    
    /**
     * Rebuilds drawLayout only on the first call or when the measure type differs from the last
     * rebuild. Otherwise it just invalidates the view, so onDraw picks up the new bar count and
     * colour.
     */
    public void drawDigitalBars(){
		//Check if it is necessary to create a new Bitmap
		if(init && currentMeasureType == previousMeasureType) {
			digitalView.invalidate();
		} else {
			previousMeasureType = currentMeasureType;
			Bitmap bitmap = Bitmap.createBitmap(drawLayout.getWidth(),
					(drawLayout.getHeight() - 40), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			digitalView.draw(c);
			// The view takes the full width and the layout height less 40 px, which leaves room
			// for the label underneath.
			digitalView.setLayoutParams(new LinearLayout.LayoutParams(drawLayout.getWidth(),
					drawLayout.getHeight() - 40));
			// Clears whichever meter was shown before, analog or digital.
			drawLayout.removeAllViewsInLayout();
			drawLayout.addView(digitalView);
			TextView label = new TextView(this);
			label.setText(getString(R.string.power));
			label.setGravity(Gravity.CENTER);
			label.setTextColor(Color.WHITE);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
			label.setWidth(drawLayout.getWidth());
			drawLayout.addView(label);
			init = true;
		}
	}
    
    /**
     * Uses the same rebuild test as drawDigitalBars, but lays out two meters with V and A labels
     * in a horizontal row beneath them.
     */
    public void drawAnalogBars(){
		//Check if it is necessary to create a new Bitmap
		if(init && currentMeasureType == previousMeasureType) {
			analogView.invalidate();
		} else {
			previousMeasureType = currentMeasureType;
			Bitmap bitmap = Bitmap.createBitmap(drawLayout.getWidth(), drawLayout.getHeight() - 40, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(drawLayout.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setLayoutParams(layoutParams);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			TextView videoLabel = new TextView(this);
			videoLabel.setText("V");
			videoLabel.setGravity(Gravity.CENTER);
			videoLabel.setTextColor(Color.WHITE);
			videoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
			// Each label is half the layout width, so it is centred under its half of the analog
			// view.
			videoLabel.setWidth(drawLayout.getWidth() / 2);
			TextView audioLabel = new TextView(this);
			audioLabel.setText("A");
			audioLabel.setGravity(Gravity.CENTER);
			audioLabel.setTextColor(Color.WHITE);
			audioLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
			audioLabel.setWidth(drawLayout.getWidth() / 2);
			analogView.draw(c);
			analogView.setLayoutParams(new LinearLayout.LayoutParams(drawLayout.getWidth(),
					drawLayout.getHeight() - 40));
			drawLayout.removeAllViewsInLayout();
			drawLayout.addView(analogView);
			linearLayout.addView(videoLabel);
			linearLayout.addView(audioLabel);
			drawLayout.addView(linearLayout);
		}
	}
        
    private int getBarColor(int idIcon) {
		int color;
		switch (idIcon) {
			case R.drawable.ok:
				color = Color.GREEN;
			break;
			case R.drawable.warning:
				color = Color.YELLOW;
			break;
			default:
				color = Color.RED;
			break;
		}
		return color;
	}
    
    /**
     * Classifies a fling by its larger velocity: horizontal flings step the profile, vertical ones
     * step the channel. For example, a fling from x=300 to x=200 at 400 px/s that drifts 20 px
     * vertically is right-to-left and selects the previous profile.
     */
    class ChannelInfoGestureDetector extends GestureDetector.SimpleOnGestureListener {
    	@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    		try {
    			if (Math.abs(velocityX) > Math.abs(velocityY)) {
    				// Too much vertical drift rejects a horizontal fling outright.
    				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
    					return false;
    				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        profileId--;
                        Toast.makeText(getApplication(), getString(R.string.previous_profile), Toast.LENGTH_SHORT).show();
                        executorService.execute(new TCPRequest(new byte[] {Commands.CMD_SETPROFILE, (byte) profileId}));
    				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        profileId++;
                        Toast.makeText(getApplication(), getString(R.string.next_profile), Toast.LENGTH_SHORT).show();
                        executorService.execute(new TCPRequest(new byte[] {Commands.CMD_SETPROFILE, (byte) profileId}));
    				}
    			}else{
    				// A swipe whose start is lower than its end (finger moving up) raises the
    				// channel; the opposite swipe lowers it.
    				if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
    					incrementChannel();
    				} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
    					decrementChannel();
    				}
    			}
    			} catch (Exception e) {
    				e.printStackTrace();
    		}	
    		// Returns false in every case, so the fling is never reported as consumed.
    		return false;
    	}
    }
    
    /**
     * Paints two bar meters side by side from the activity's bar fields, with twenty equal slots
     * per meter filled from the bottom.
     */
    private class AnalogView extends View{
		Paint paint = new Paint();
		
		public AnalogView(Context context) {
			super (context); 
			if(!isInEditMode()){
	            setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas){
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
			paint.setColor(Color.WHITE);
			canvas.drawPaint(paint);
			paint.setColor(Color.BLACK);
			paint.setAntiAlias(true);
			// Black panels on a white fill leave a white border and a white divider between the
			// two meters.
			canvas.drawRect(0 + 1, 0 + 1, getWidth() - getWidth() / 2 - 1 - 1, getHeight() - 1, paint);
			canvas.drawLine(getWidth() - getWidth() / 2, 0, getWidth() - getWidth() / 2, getHeight(), paint);
			canvas.drawRect(getWidth() - getWidth() / 2 + 1 + 1, 0 + 1, getWidth() - 1, getHeight() - 1, paint);
			paint.setColor(colorBars1);
			// Slot i spans from (height-1)*i/20+3 to (height-1)*(i+1)/20-1, and the loop fills
			// numberBars1 slots from 19 downward. With height 201 and three bars it fills slots
			// 19, 18 and 17, the lowest at y 193 to 199. Zero bars draws nothing.
			for(float i=19; i>19-numberBars1; i--)
				canvas.drawRect(3, ((getHeight()-1)*i/20)+3, getWidth()-getWidth()/2-4, (((getHeight()-1)*(i+1)/20)) -1, paint);
			paint.setColor(colorBars2);
			for(float i=19; i>19-numberBars2; i--)
				canvas.drawRect(getWidth()-getWidth()/2+4, ((getHeight()-1)*i/20)+3, getWidth()-3, (((getHeight()-1)*(i+1)/20)) -1, paint);
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(parentWidth, parentHeight);
			this.setLayoutParams(new LinearLayout.LayoutParams(parentWidth, parentHeight));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			invalidate();
		}
    }
    
    /**
     * A single full-width meter using the same twenty-slot scheme, driven only by numberBars1 and
     * colorBars1.
     */
    private class DigitalView extends View {
		Paint paint = new Paint();

		public DigitalView(Context context) {
			super(context);
			if(!isInEditMode()){
	            setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
			paint.setColor(Color.WHITE);
			canvas.drawPaint(paint);
			paint.setColor(Color.BLACK);
			paint.setAntiAlias(true);
			canvas.drawRect(0 + 1, 0 + 1, getWidth() - 1, getHeight() - 1, paint);
			paint.setColor(colorBars1);
			for (float i = 19; i > 19 - numberBars1; i--)
				canvas.drawRect(4, ((getHeight() - 1) * i / 20) + 3, getWidth() - 1 - 3,
						(((getHeight() - 1) * (i + 1) / 20)) - 1, paint);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
			this.setMeasuredDimension(parentWidth, parentHeight);
			this.setLayoutParams(new LinearLayout.LayoutParams(parentWidth, parentHeight));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			invalidate();
		}
	}
    
	/**
	 * A command run on the executor. The executor calls run directly, so it never starts as a
	 * thread of its own. The first byte of data_t chooses how the payload is built and what is
	 * done with the reply.
	 */
	public class TCPRequest extends Thread {
		byte data_t[];

		public TCPRequest(byte[] data_t) {
			this.data_t = data_t;
		}

		@Override
		public void run() {
			try {
				int length = 0;
				byte[] data = new byte[0];
				// Every branch sends one frame and reads one reply before returning, which keeps
				// the shared stream in step for the next request.
				switch (data_t[0]) {
					// Two-byte commands send the command and its argument as given, e.g.
					// {CMD_SETCHANNEL, 5}.
					case Commands.CMD_SETPLAN:
					case Commands.CMD_SETCHANNEL:
						length = 2;
						data = new byte[length];
						System.arraycopy(data_t, 0, data, 0, data.length);
						sendData(data, length);
						receiveData();
					break;
					case Commands.CMD_SETREMOTEMODE:
						length = 2;
						data = new byte[length];
						data[0] = data_t[0];
						// The argument comes from CHANNEL_INFO_MODE, not from data_t.
						data[length - 1] = Commands.CHANNEL_INFO_MODE;
						sendData(data, length);
						receiveData();
					break;
					case Commands.CMD_SAVELOG:
						length = 1;
						data = new byte[length];
						System.arraycopy(data_t, 0, data, 0, data.length);
						sendData(data, length);
						// A non-null body means the reply passed the header, length and trailer
						// checks.
						final byte[] body = receiveData();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (body != null)
									Toast.makeText(ChannelInfoActivity.this, getString(R.string.datalog_saved), Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(ChannelInfoActivity.this, getString(R.string.not_save_datalog), Toast.LENGTH_SHORT).show();
							}
						});
					break;
					case Commands.CMD_SETPROFILE:
						length = 2;
						data = new byte[length];
						System.arraycopy(data_t, 0, data, 0, data.length);
						sendData(data, length);
						receiveData();
						// Waits 100 ms, then the GETPROFILE branch reads back the profile the
						// device reports, which also resets profileId.
						Thread.sleep(100);
						// falls through to request the current profile
					case Commands.CMD_GETPROFILE:
						data = new byte[1];
						data[0] = Commands.CMD_GETPROFILE;
						sendData(data, 1);
						try {
							// Any NullPointerException while the profile is built or read queues a
							// fresh GETPROFILE behind any pending polls, so the request repeats
							// until one succeeds.
							currentProfile= new ProfileInfo(receiveData());
							profileId = (int) currentProfile.getId();
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									System.out.println(currentProfile.toString());
									profile.setText(currentProfile.getName());
				                }
				            });
						}catch (NullPointerException e) {
							executorService.execute(new TCPRequest(new byte[]{Commands.CMD_GETPROFILE}));
						}
					break;
					// Any other command is sent with an empty payload as a 4-byte frame, and its
					// reply is read and dropped.
					default:
						sendData(data, data.length);
						receiveData();
					break;
				}
			} catch(Exception e){
    	    	e.printStackTrace();
                Log.e("Error", "Connection problem...");
    		}
		}

		/**
		 * Same reconnect as the poll thread's setupSocket. It replaces the shared socket field, so
		 * the poll uses the new socket too.
		 */
		public void setupSocket() {            
        	try {
        		serverAddress = InetAddress.getByName(host);
                socket = new Socket(serverAddress, port);
                socket.setSoTimeout(2000);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        
      //*************TX TCP PACKET***************
        private void sendData(byte[] data, int length) throws IOException{
            byte[] data_tx = new byte[length + 4];
            data_tx[0] = Commands.CTRL_BYTE;
            data_tx[1] = (byte)(length  & 0xff);
            data_tx[2] = (byte)(length >> 8 & 0xff);
            System.arraycopy(data, 0, data_tx, 3, length);
            data_tx[length + 3] = 0x63;
            // Logs each framed byte as two hex digits before sending.
            for (int i = 0; i < data_tx.length; i++)
            	Log.i("TCP", "Byte " + i + ": " + String.format("%02X", data_tx[i]));
            out = new DataOutputStream(socket.getOutputStream());
            out.write(data_tx);
            out.flush();
        }

	  //*************RX TCP PACKET***************
        private byte[] receiveData() throws IOException{
            // Returns the body with its trailing 0x63, or null after resetting the connection when
            // the first byte, the length or the trailer is wrong. Unlike the poll's reader, it
            // accepts any non-negative length; a length of 0 reads just the 0x63 byte.
            byte[] header = new byte[3];
            in = new DataInputStream(socket.getInputStream());
            in.readFully(header);
            byte[] body;
            if(header[0] != Commands.CTRL_BYTE) {
                Log.i("TCP", "Invalid CTRL_BYTE");
                socket.close();
                setupSocket();
                body = null;
            }else{
            	// Same signed big-endian decoding as the poll reader; a negative result is the
            	// only length rejected here.
            	int length = new BigInteger(new byte[] {header[2], header[1]}).intValue();
            	Log.i("TCP", "Received " + header.length + " bytes" + " Length=" + length);
            	if(length < 0){
            		Log.i("TCP", "Invalid packet length");
                    socket.close();
                    setupSocket();
                    body = null;
            	}
            	else{
            		body = new byte[length + 1];
            		in.readFully(body);
            		if(body[body.length - 1] != 0x63){
                        Log.i("TCP", "Invalid CTRL_BYTE+CMD_ACK");
                        socket.close();
                        setupSocket();
                        body = null;
            		}
            		else{
            			Log.i("TCP", "Received " + body.length + " bytes");
            		}
            	}
            }
            return body;   
        }
    }
}

/*
 * Shows a live spectrum trace and channel readings from a device reached over TCP on port 1111 at
 * the host saved in preferences, and lets the user change channel, profile, plan and span. onStart
 * opens the socket on a worker thread and queues remote-mode and profile requests. A timer then
 * queues, every 200 ms, a poll that asks for channel data and then the plot, and updateChannelInfo
 * and updateSpectrum copy the replies into shared fields and views. Requests and polls all run on
 * one single-thread executor, so they take turns on the shared socket and streams. Span labels
 * arrive separately over HTTP into a static list, and SpectrumView draws the grid, trace, carrier
 * markers and an optional ruler while turning swipes and pinches into set-channel and set-span
 * commands.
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
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AnalyzerActivity extends Activity implements View.OnClickListener {
    /**
     * Default for the saved device version; TCPRequest compares the saved version against it to
     * choose which spectrum mode byte to send with the remote-mode command.
     */
    public static final String MIN_VERSION = "1.24";
    private String host;
    /**
     * Set in onStart from the network check; the four change buttons do nothing while it is false.
     */
    private boolean connect = false;
    /**
     * Used only by sendHttpRequest, which is called from SpanRequestTask's background thread.
     */
    private HttpClient httpclient = new DefaultHttpClient();
    private Handler repeatUpdateHandler = new Handler();
    /**
     * Set by a long press and cleared when the finger lifts or the touch is cancelled; while
     * either is set, RptUpdater keeps stepping the channel and updateChannelInfo leaves channelId
     * alone.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    final int port = 1111;
    /**
     * Milliseconds between repeated channel steps while a channel button is held, which gives 20
     * steps per second.
     */
    private static final long REP_DELAY = 50;
    private TextView textChannel, frequency, param1, param2, param3,
            value1, value2, value3, units1, units2, units3, profile, span, channelPlanLabel;
    private Timer mainTimer;
    private LinearLayout drawLayout, screenLayout;
    /**
     * Poll interval in milliseconds, so the timer queues five channel-plus-plot polls per second.
     */
    private static final long PERIOD = 200;
    /**
     * Written on the executor thread by updateChannelInfo and updateSpectrum, then read by onDraw
     * to place carrier markers and to turn the ruler's x position into a frequency.
     */
    private float frequencyValue, spanValue, audioCarrier, bw;
    /**
     * Local copies of device state; buttons and gestures step these and send the new value in a
     * single byte.
     */
    private int channelId, profileId, spanId;
    private byte measureType;
    private ImageView icon1, icon2, icon3;
    /**
     * Grid labels, each 20 below the one before and starting 60 below the reference level; onDraw
     * also derives the plot's vertical range from them.
     */
    private int ylabel1, ylabel2, ylabel3;
    /**
     * init stays false until the first spectrum reply swaps spectrumView into the draw layout; the
     * other flags are loaded from preferences in onCreate.
     */
    private boolean init, gestures, firstAnalyzer, helpGestures;
    /**
     * Static, so every instance of the activity shares it, and each onCreate appends the parsed
     * HTTP reply to it.
     */
    private static ArrayList<Span> spanList = new ArrayList<>();
    /**
     * Latest trace samples from the device; onDraw plots one value per sample.
     */
    private int[] points;
    private ProgressDialog progress;
    private SpectrumView spectrumView;
    private ProfileInfo currentProfile;
    private String version;
    /**
     * One worker thread, so queued TCPRequests and polls run one at a time in the order they were
     * queued.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(1);
    InetAddress serverAddress;
    /**
     * Shared by the polling code and TCPRequest; setupSocket replaces it after a bad frame, and
     * each send or receive wraps its streams again.
     */
    Socket socket;
    DataOutputStream out;
    DataInputStream in;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Swipe limits in pixels, and in pixels per second for the velocity, used by both fling
     * listeners.
     */
    private static final int SWIPE_MIN_DISTANCE = 70;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 150;
    View.OnTouchListener gestureListener, scaleGestureListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Language.updateLanguage(this);
        setContentView(R.layout.activity_analyzer);
        // Preferences are read first because the gesture and help-dialog branches below depend on
        // them.
        getSharedPreferences();
        // The loading dialog stays up until onStart either connects or reports failure.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading));
        progress.setCancelable(true);
        progress.show();
        // Readings refresh continuously, so the screen is kept on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Button buttonChannelUp = (Button) findViewById(R.id.buttonChannelUp),
                buttonChannelDown = (Button) findViewById(R.id.buttonChannelDown),
                buttonChange = (Button) findViewById(R.id.buttonChange),
                buttonChangeProfile = (Button) findViewById(R.id.buttonChangeProfile),
                buttonChangePlan = (Button) findViewById(R.id.buttonChangePlan),
                buttonChangeSpan = (Button) findViewById(R.id.buttonChangeSpan);
        textChannel = (TextView) findViewById(R.id.textChannel);
        frequency = (TextView) findViewById(R.id.frequency);
        param1 = (TextView) findViewById(R.id.param1);
        param2 = (TextView) findViewById(R.id.param2);
        param3 = (TextView) findViewById(R.id.param3);
        value1 = (TextView) findViewById(R.id.value1);
        value2 = (TextView) findViewById(R.id.value2);
        value3 = (TextView) findViewById(R.id.value3);
        units1 = (TextView) findViewById(R.id.units1);
        units2 = (TextView) findViewById(R.id.units2);
        units3 = (TextView) findViewById(R.id.units3);
        channelPlanLabel = (TextView) findViewById(R.id.channelPlanLabel);
        // Fetches the span list in the background; onPostExecute parses it on the UI thread into
        // spanList.
        new SpanRequestTask().execute("data/spans");
        profile = (TextView) findViewById(R.id.profile);
        span = (TextView) findViewById(R.id.span);
        drawLayout = (LinearLayout) findViewById(R.id.draw);
        LinearLayout gesturesLayout = (LinearLayout) findViewById(R.id.gestures);
        // With gestures on, flings on the gestures area change profile or channel, and pinches on
        // the profile label change the span.
        if (gestures) {
            gestureDetector = new GestureDetector(this, new AnalyzerGestureDetector());
            gestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            };
            scaleGestureDetector = new ScaleGestureDetector(this, new AnalyzerScaleGestureDetector());
            scaleGestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return scaleGestureDetector.onTouchEvent(event);
                }
            };
            gesturesLayout.setOnClickListener(this);
            gesturesLayout.setOnTouchListener(gestureListener);
            profile.setOnClickListener(this);
            profile.setOnTouchListener(scaleGestureListener);
        }
        screenLayout = (LinearLayout) findViewById(R.id.screen);
        ImageButton screenCapture = (ImageButton) findViewById(R.id.screenCapture);

        //--- Add a click listener to the button to capture the screenshot.
        screenCapture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("Info", "PNG Button clicked");
                //get an AlertDialog.Builder object
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(AnalyzerActivity.this);

                //set title
                alertDialog.setTitle(getString(R.string.save_image_in));

                //set cancelable
                alertDialog.setCancelable(true);

                //set positive Button
                alertDialog.setPositiveButton(getString(R.string.gallery), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface alertDialog, int id) {
                        // Create a bitmap screen capture
                        screenLayout.setDrawingCacheEnabled(true);
                        screenLayout.buildDrawingCache(true);
                        Bitmap bitmap = Bitmap.createBitmap(screenLayout.getDrawingCache());
                        screenLayout.setDrawingCacheEnabled(false);
                        //Save to the gallery
                        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,
                                getString(R.string.spectrum) + "_" + new SimpleDateFormat("MM/dd/yyyy_HH:mm:ss").format(new Date()),
                                getString(R.string.spectrum_screen_capture));
                        Toast.makeText(AnalyzerActivity.this, getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
                    }
                });
                //set negative Button
                alertDialog.setNegativeButton(getString(R.string.external_storage), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface alertDialog, int id) {
                        // Create a bitmap screen capture
                        screenLayout.setDrawingCacheEnabled(true);
                        screenLayout.buildDrawingCache(true);
                        Bitmap bitmap = Bitmap.createBitmap(screenLayout.getDrawingCache());
                        screenLayout.setDrawingCacheEnabled(false);

                        String state = Environment.getExternalStorageState();
                        if (state.equals(Environment.MEDIA_MOUNTED)) {
                            // Images go to an h30app folder at the root of external storage, which
                            // is created if absent.
                            String root = Environment.getExternalStorageDirectory().toString();
                            File myDir = new File(root + "/h30app");
                            myDir.mkdirs();
                            // The file name uses underscores in its timestamp, and a file with the
                            // same name is deleted first so the new capture replaces it.
                            File file = new File(myDir, getString(R.string.spectrum) + "_" + new SimpleDateFormat("MM_dd_yyyy__HH_mm_ss").format(new Date()) + ".png");
                            if (file.exists()) file.delete();
                            try {
                                FileOutputStream out = new FileOutputStream(file);
                                // PNG is lossless, so the quality argument of 90 has no effect on
                                // the output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                                out.flush();
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(AnalyzerActivity.this, getString(R.string.image_not_saved), Toast.LENGTH_SHORT).show();
                                // The return skips the success toast after a write failure.
                                return;
                            }
                            Toast.makeText(AnalyzerActivity.this, getString(R.string.image_saved_in) + myDir.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AnalyzerActivity.this, getString(R.string.image_not_saved), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                //show the alert dialog
                alertDialog.show();
            }
        });
        ImageButton rulerButton = (ImageButton) findViewById(R.id.rulerButton);
        rulerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the button's selected state and the ruler together; setRuler also moves
                // the cursor to two thirds of the view's width and height.
                if (rulerButton.isSelected()) {
                    rulerButton.setSelected(false);
                    spectrumView.setRuler(false);
                } else {
                    rulerButton.setSelected(true);
                    spectrumView.setRuler(true);
                }
            }
        });
        icon1 = (ImageView) findViewById(R.id.icon1);
        icon2 = (ImageView) findViewById(R.id.icon2);
        icon3 = (ImageView) findViewById(R.id.icon3);
        buttonChannelUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                incrementChannel();
            }
        });
        // A long press sets the increment flag and starts RptUpdater, which keeps stepping until
        // the touch listener below clears the flag.
        buttonChannelUp.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        mAutoIncrement = true;
                        repeatUpdateHandler.post(new RptUpdater());
                        return false;
                    }
                }
        );
        // This only watches for the finger lifting or the touch being cancelled to stop
        // auto-repeat; returning false lets the normal click and long-click handling still run.
        buttonChannelUp.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoIncrement) {
                    mAutoIncrement = false;
                }
                return false;
            }
        });
        buttonChannelDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                decrementChannel();
            }
        });
        buttonChannelDown.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        mAutoDecrement = true;
                        repeatUpdateHandler.post(new RptUpdater());
                        return false;
                    }
                }
        );
        buttonChannelDown.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoDecrement) {
                    mAutoDecrement = false;
                }
                return false;
            }
        });
        // Each change button acts only when connected and cancels the poll timer before leaving;
        // onStop then closes the socket, and onStart builds a new timer and socket when the user
        // returns.
        buttonChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (connect) {
                    Intent intent = new Intent(AnalyzerActivity.this, ChangeChannelActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("host", host);
                    intent.putExtras(bundle);
                    Log.i("Info", "buttonChange cliked");
                    if (mainTimer != null) {
                        mainTimer.cancel();
                    }
                    startActivity(intent);
                }
            }
        });
        buttonChangeProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (connect) {
                    Intent intent = new Intent(AnalyzerActivity.this, ChangeProfileActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("host", host);
                    intent.putExtras(bundle);
                    Log.i("Info", "buttonChangeProfile cliked");
                    if (mainTimer != null) {
                        mainTimer.cancel();
                    }
                    startActivity(intent);
                }
            }
        });
        buttonChangePlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connect) {
                    Intent intent = new Intent(AnalyzerActivity.this, ChangeChannelPlanActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("host", host);
                    intent.putExtras(bundle);
                    Log.i("Info", "buttonChangePlan cliked");
                    if (mainTimer != null) {
                        mainTimer.cancel();
                    }
                    startActivity(intent);
                }
            }
        });
        buttonChangeSpan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (connect) {
                    Intent intent = new Intent(AnalyzerActivity.this, ChangeSpanActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("host", host);
                    intent.putExtras(bundle);
                    Log.i("Info", "buttonChangeSpan cliked");
                    if (mainTimer != null) {
                        mainTimer.cancel();
                    }
                    startActivity(intent);
                }
            }
        });
        // The help overlay appears on first use or when help is enabled; the first time, both
        // flags are cleared so it is not shown again on its own.
        if (gestures) {
            if (helpGestures || firstAnalyzer) {
                HelpDialog helpDialog = new HelpDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.help_dialog_analyzer, null);
                helpDialog.setContentView(view);
                helpDialog.show();
                if (firstAnalyzer) {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(AnalyzerActivity.this).edit();
                    edit.putBoolean("first_analyzer", false);
                    edit.putBoolean("help_gestures", false);
                    edit.apply();
                }
            }
        }
        // Created here but only added to the layout when updateSpectrum handles the first spectrum
        // reply.
        spectrumView = new SpectrumView(this);
    }

    /**
     * Steps the local id and queues a set-channel command; the byte cast keeps only the low 8
     * bits, so for example 255 is sent as 0xFF, which Java reads as -1.
     */
    public void incrementChannel() {
        channelId++;
        executorService.execute(new TCPRequest(new byte[]{Commands.CMD_SETCHANNEL, (byte) channelId}));
    }

    public void decrementChannel() {
        channelId--;
        executorService.execute(new TCPRequest(new byte[]{Commands.CMD_SETCHANNEL, (byte) channelId}));
    }

    /**
     * Defaults apply when a key is absent: gestures and both help flags on, and the device version
     * equal to MIN_VERSION.
     */
    private void getSharedPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        host = prefs.getString("host", "10.1.1.103");
        gestures = prefs.getBoolean("gestures", true);
        firstAnalyzer = prefs.getBoolean("first_analyzer", true);
        helpGestures = prefs.getBoolean("help_gestures", true);
        version = prefs.getString("h30_version", MIN_VERSION);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // connect gates both the socket setup below and the change buttons.
        connect = Network.isOnline(this);
        if (connect) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A new Timer is made on each start because a cancelled java.util.Timer
                        // cannot schedule again.
                        mainTimer = new Timer();
                        serverAddress = InetAddress.getByName(host);
                        socket = new Socket(serverAddress, port);
                        // A 2 s read timeout makes a stalled read throw; the poll logs the error
                        // and the next tick tries again.
                        socket.setSoTimeout(2000);
                        // These are queued before the timer starts, so the single executor thread
                        // runs them ahead of the first poll.
                        executorService.execute(new TCPRequest(new byte[]{Commands.CMD_SETREMOTEMODE}));
                        executorService.execute(new TCPRequest(new byte[]{Commands.CMD_GETPROFILE}));
                        progress.dismiss();
                        // Starts at once and repeats every PERIOD; each tick only queues work, and
                        // the executor's one thread performs the exchanges one after another.
                        mainTimer.schedule(new TimerTask() {
                                               @Override
                                               public void run() {
                                                   executorService.execute(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           try {
                                                               // Channel data is requested and read before the plot
                                                               // is requested, because replies come back in order
                                                               // on one stream and each read expects a fixed size.
                                                               byte[] data = new byte[]{Commands.CMD_GETCHANNEL};
                                                               sendData(data, data.length);
                                                               updateChannelInfo(receiveChannelMeasure());
                                                               data = new byte[]{Commands.CMD_GETPLOT};
                                                               sendData(data, data.length);
                                                               updateSpectrum(receiveSpectrumMeasure());
                                                           } catch (Exception e) {
                                                               e.printStackTrace();
                                                               Log.e("Error", "Connection problem...");
                                                           }
                                                       }
                                                   });
                                               }
                                           },
                                0,
                                PERIOD);
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progress.dismiss();
                                Toast.makeText(AnalyzerActivity.this, getString(R.string.no_devices_found), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                // Reconnects to the same host and port; a failure is only printed, so later sends
                // on the closed socket throw and the poll logs them.
                public void setupSocket() {
                    try {
                        serverAddress = InetAddress.getByName(host);
                        socket = new Socket(serverAddress, port);
                        socket.setSoTimeout(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The frame is a control byte, the payload length low byte then high byte, the
                // payload, and a trailing 0x63. For example, a 2-byte payload {cmd, 5} becomes 6
                // bytes: control, 0x02, 0x00, cmd, 5, 0x63.
                private void sendData(byte[] data, int length) throws IOException {
                    byte[] data_tx = new byte[length + 4];
                    data_tx[0x00] = Commands.CTRL_BYTE;
                    data_tx[0x01] = (byte) (length & 0xFF); //LenL
                    data_tx[0x02] = (byte) ((length >> 8) & 0xFF); //LenH
                    System.arraycopy(data, 0, data_tx, 3, length);
                    data_tx[length + 3] = 0x63; //CTRL_BYTE = 0x63
                    out = new DataOutputStream(socket.getOutputStream());
                    out.write(data_tx);
                    out.flush();
                }

                // Reads a 3-byte header and builds the length from bytes 2 and 1 as a signed
                // big-endian number. For example, 0x10 then 0x01 gives 0x0110 = 272, so 273 body
                // bytes are read, the last being the 0x63 marker. Any mismatch reconnects and
                // returns null; readFully throws on a timeout or end of stream.
                public byte[] receiveData(int expectedSize) throws IOException {
                    byte[] header = new byte[3];
                    byte[] body = null;
                    in = new DataInputStream(socket.getInputStream());
                    in.readFully(header);
                    if (header[0] != Commands.CTRL_BYTE) {
                        Log.i("TCP", "Invalid CTRL_BYTE");
                        // Closing and reopening the socket drops any unread bytes, so the next
                        // read starts at the beginning of a new frame.
                        socket.close();
                        setupSocket();
                    } else {
                        // A high byte of 0x80 or more makes BigInteger give a negative value,
                        // which the check below rejects.
                        int length = new BigInteger(new byte[]{header[2], header[1]}).intValue();
                        Log.i("TCP", "Received Header: " + header.length + " bytes Length=" + length);
                        // Each reply must be exactly the fixed size of the measure being parsed;
                        // anything else is treated as lost framing.
                        if (length < 0 || length != expectedSize) {
                            Log.i("TCP", "Invalid packet length");
                            socket.close();
                            setupSocket();
                        } else {
                            body = new byte[length + 1];
                            in.readFully(body);
                            Log.i("TCP", "Received Body: " + body.length + " bytes");
                            if (body[body.length - 1] != 0x63) {
                                Log.i("TCP", "Invalid CTRL_BYTE+CMD_ACK");
                                socket.close();
                                setupSocket();
                                body = null;
                            }
                        }

                    }
                    return body;
                }

                // A null body passes through as null, and updateChannelInfo ignores it.
                private ChannelMeasure.SpectrumChannelMeasure receiveChannelMeasure() throws IOException {
                    byte[] data = receiveData(ChannelMeasure.SIZE_IN_BYTES);
                    if (data != null) {
                        return new ChannelMeasure.SpectrumChannelMeasure(data);
                    } else {
                        return null;
                    }
                }

                private SpectrumMeasure receiveSpectrumMeasure() throws IOException {
                    byte[] data = receiveData(SpectrumMeasure.SIZE_IN_BYTES);
                    if (data != null) {
                        return new SpectrumMeasure(data);
                    } else {
                        return null;
                    }
                }
            }).start();
        } else {
            progress.dismiss();
            // Without a network connection only this dialog is shown; its accept button just
            // closes it, and no socket or timer is created.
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
    protected void onStop() {
        super.onStop();
        // Stops polling and closes the socket whenever the activity leaves view, including when a
        // change screen is opened; onStart rebuilds both.
        if (mainTimer != null) {
            mainTimer.cancel();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels polling before finishing so no more requests are queued while the activity is
        // being torn down.
        if (mainTimer != null) {
            mainTimer.cancel();
        }
        finish();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Runs on the executor thread. It stores the values onDraw needs, then posts the text and icon
     * changes to the UI thread. audioCarrier is scaled down by 1000, so 4500 becomes 4.5.
     */
    private void updateChannelInfo(final ChannelMeasure.SpectrumChannelMeasure spectrumChannelMeasure) {
        if (spectrumChannelMeasure != null) {
            audioCarrier = (float) spectrumChannelMeasure.getAudioCarrier() / 1000;
            // While a channel button is held, the polled channel number is ignored so the local
            // count keeps climbing instead of snapping back to the device's last value.
            if (!mAutoIncrement && !mAutoDecrement) {
                channelId = spectrumChannelMeasure.getChannelNumber();
            }
            bw = (float) spectrumChannelMeasure.getBw();
            if (spectrumChannelMeasure.getMeasureType() == ChannelMeasure.ANALOG) {
                // For analog channels the shown frequency is shifted. For example, frequency
                // 55.25, offset 0 and bw 6 give 55.25 + 1.25 + 0 - 3 = 53.5.
                frequencyValue = (float) (spectrumChannelMeasure.getFrequency() + 1.25 + spectrumChannelMeasure.getOffset() - (bw / 2));
            } else {
                frequencyValue = (float) spectrumChannelMeasure.getFrequency();
            }
            measureType = spectrumChannelMeasure.getMeasureType();
            runOnUiThread(new Runnable() {
                public void run() {
                    textChannel.setText(getString(R.string.ch) + " " + spectrumChannelMeasure.getChannelName());
                    frequency.setText(String.format("%.4f",frequencyValue) + " " + getString(R.string.mhz));
                    channelPlanLabel.setText(spectrumChannelMeasure.getChannelPlan());
                    switch (spectrumChannelMeasure.getMeasureType()) {
                        case ChannelMeasure.ANALOG:
                            param1.setText(getString(R.string.lev));
                            value1.setText(spectrumChannelMeasure.getLevelVString());
                            units1.setText(getString(R.string.dbmv));
                            param2.setText(getString(R.string.va));
                            value2.setText(spectrumChannelMeasure.getVaString());
                            units2.setText(getString(R.string.db));
                            // Pass/fail icons need the profile thresholds, so until a profile
                            // reply arrives only the numbers are shown.
                            if (currentProfile != null) {
                                icon1.setImageDrawable(getResources().getDrawable(MeasureUtils.getLevelCheckMark((int) spectrumChannelMeasure.getLevelV(),
                                        currentProfile.getLevelAnalog())));
                                icon2.setImageDrawable(getResources().getDrawable(MeasureUtils.getLevelCheckMark((int) spectrumChannelMeasure.getVa() + MeasureUtils.CORRECTION_DBMV / 10,
                                        currentProfile.getVA())));
                                icon3.setImageDrawable(getResources().getDrawable(MeasureUtils.getCnCheckMark((int) spectrumChannelMeasure.getAnalogCn(),
                                        currentProfile.getCNAnalog())));
                            }
                            // Analog shows two reading lines; digital, below, shows only the
                            // first.
                            hideLine(2, false);
                            hideLine(3, true);
                            break;
                        case ChannelMeasure.DIGITAL:
                            param1.setText(getString(R.string.power));
                            value1.setText(spectrumChannelMeasure.getPowerString());
                            units1.setText(getString(R.string.dbmv));
                            if (currentProfile != null) {
                                icon1.setImageDrawable(getResources().getDrawable(MeasureUtils.getLevelCheckMark((int) spectrumChannelMeasure.getPower(),
                                        currentProfile.getLevelDigital())));
                                icon2.setImageDrawable(getResources().getDrawable(MeasureUtils.getCnCheckMark((int) spectrumChannelMeasure.getDigitalCn(),
                                        currentProfile.getCNDigital())));
                            }
                            hideLine(2, true);
                            hideLine(3, true);
                            break;
                    }
                }
            });
        }
    }

    public void hideLine(int line, boolean hide) {
        switch (line) {
            case 2:
                icon2.setVisibility(hide ? View.GONE : View.VISIBLE);
                param2.setVisibility(hide ? View.GONE : View.VISIBLE);
                value2.setVisibility(hide ? View.GONE : View.VISIBLE);
                units2.setVisibility(hide ? View.GONE : View.VISIBLE);
                break;
            case 3:
                icon3.setVisibility(hide ? View.GONE : View.VISIBLE);
                param3.setVisibility(hide ? View.GONE : View.VISIBLE);
                value3.setVisibility(hide ? View.GONE : View.VISIBLE);
                units3.setVisibility(hide ? View.GONE : View.VISIBLE);
                break;
        }
    }

    /**
     * Runs on the executor thread. For example, a reference level of 100 gives grid labels 40, 20
     * and 0.
     */
    public void updateSpectrum(final SpectrumMeasure spectrum) {
        if (spectrum != null) {
            points = spectrum.getPoints();
            ylabel1 = spectrum.getRefLevel() - 60;
            ylabel2 = ylabel1 - 20;
            ylabel3 = ylabel2 - 20;
            spanId = spectrum.getSpan();
            // An unknown span id gives null: the label shows "-", and spanValue keeps its previous
            // value, which is 0 before any span has matched, so onDraw uses its span-free
            // fallbacks.
            final Span currentSpan = getSpan(spanId);
            if (currentSpan != null) {
                spanValue = currentSpan.getFloatValue();
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    if (currentSpan != null) {
                        span.setText(getString(R.string.span) + " " + currentSpan.getValue());
                    } else {
                        span.setText(getString(R.string.span) + " -");
                    }
                    // On the first reply the view is sized to the draw layout's current size and
                    // replaces the layout's children; later replies only invalidate so onDraw
                    // reads the new fields.
                    if (!init) {
                        //--- Capture draw layout to adjust the dynamic linear layout.
                        Bitmap result = Bitmap.createBitmap(drawLayout.getWidth(), drawLayout.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(result);
                        spectrumView.draw(canvas);
                        spectrumView.setLayoutParams(new LinearLayout.LayoutParams(drawLayout.getWidth(),
                                drawLayout.getHeight()));
                        //--- Remove all views from the linear layout and add the dynamic linear layout.
                        drawLayout.removeAllViewsInLayout();
                        drawLayout.addView(spectrumView);
                        init = true;
                    } else {
                        spectrumView.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Blocking GET to the device's web server with shared headers; it returns the body only for
     * 200 or 304 and otherwise returns "NO CONTENT", including after a logged exception.
     */
    public String sendHttpRequest(String request) {
        String responseString = "NO CONTENT";
        HttpGet httpget = new HttpGet("http://" + host + "/" + request);
        httpget.setHeaders(HTTPHeaders.HEADERS);
        try {
            HttpResponse response = httpclient.execute(httpget);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                responseString = out.toString();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Log.e("Error", "ClientProtocolException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Error", "IOException");
        }
        return responseString;
    }

    /**
     * The request runs off the UI thread, and the reply is split and parsed back on the UI thread.
     */
    class SpanRequestTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {
            return sendHttpRequest(uri[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The pipe is escaped because split takes a regular expression.
            String[] aux = s.split("\\|");
            getSpans(aux);
        }
    }

    /**
     * Reads the reply as alternating id and label pairs, so "3|10|4|20" adds (3, "10") and (4,
     * "20"). An odd trailing item is skipped, and "NO CONTENT" adds nothing. Newlines are stripped
     * only from ids, and a non-numeric id makes parseInt throw.
     */
    private void getSpans(String[] aux) {
        for (int i = 0; i < aux.length - 1; i += 2) {
            spanList.add(new Span(Integer.parseInt(aux[i].replace("\n", "")), aux[i + 1]));
        }
    }

    /**
     * Linear search where the first match wins, so entries appended by an earlier instance take
     * precedence; it returns null when no entry has the id.
     */
    private Span getSpan(int spanId) {
        for (Span span : spanList) {
            if (span.getId() == spanId) {
                return span;
            }
        }
        return null;
    }

    /**
     * Draws the plot from the activity's shared fields; nothing is passed in, so each invalidate
     * shows whatever the last poll stored.
     */
    private class SpectrumView extends View {
        private Paint paint;
        private Path path;
        /**
         * Ruler cursor position in view pixels, set by touches and by setRuler.
         */
        private int x = 0, y = 0;
        private boolean ruler = false;
        /**
         * These detectors belong to the plot itself: a two-finger pinch changes the span and a
         * horizontal swipe changes the channel.
         */
        private ScaleGestureDetector mScaleDetector;
        private GestureDetector mSwipeDetector;

        public SpectrumView(Context context) {
            super(context);
            if (!isInEditMode()) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            mScaleDetector = new ScaleGestureDetector(context, new AnalyzerScaleGestureDetector());
            mSwipeDetector = new GestureDetector(context, new SpectrumGestureDetector());
            init();
        }

        public void init() {
            paint = new Paint();
            path = new Path();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Samples are compared on a scale 32 times the label units. For example, with a
            // reference level of 100, max is 3200 and min is 1600, so a sample of 2400 plots at
            // mid height.
            float max = (ylabel1 + 60) * 32, min = ((ylabel3 - 10) + 60) * 32;
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            paint.setAlpha(100);
            // A translucent white background; the black cells below are inset by 2 px, so the gaps
            // show as grid lines.
            canvas.drawRect(0, 0, getWidth() - 2, getHeight(), paint);
            paint.setAlpha(100);
            paint.setTextSize(getHeight() / 15);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setAntiAlias(true);
            // Six columns by five rows; labels go in the right-hand column on rows 0, 2 and 4, so
            // each row covers 10 units and the bottom edge sits 10 below the lowest label.
            for (int j = 0; j < 5; j++) {
                for (int i = 0; i < 6; i++) {
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(
                            ((getWidth() / 6) * i) + 2,
                            ((getHeight() / 5) * j) + 2,
                            (getWidth() / 6) * (i + 1) + ((i == 4) ? 1 : 0),
                            (getHeight() / 5) * (j + 1) + ((j == 5) ? 1 : 0),
                            paint);
                    if (i == 5) {
                        paint.setColor(Color.WHITE);
                        switch (j) {
                            case 0:
                                canvas.drawText("" + ylabel1, ((getWidth() / 6) * i) + (getWidth() / 6) - 5, ((getHeight() / 5) * j) + (getHeight() / 15), paint);
                                break;
                            case 2:
                                canvas.drawText("" + ylabel2, ((getWidth() / 6) * i) + (getWidth() / 6) - 5, ((getHeight() / 5) * j) + (getHeight() / 15), paint);
                                break;
                            case 4:
                                canvas.drawText("" + ylabel3, ((getWidth() / 6) * i) + (getWidth() / 6) - 5, ((getHeight() / 5) * j) + (getHeight() / 15), paint);
                                break;
                        }
                    }
                }
            }
            //spectrum points
            path.reset();
            // Each adjacent pair of samples becomes one segment; x advances by width divided by
            // NUMBER_OF_POINTS, and y maps max to the top and min to the bottom.
            for (int i = 0; i < points.length - 1; i++) {
                path.moveTo(1 + (getWidth() / (float) SpectrumMeasure.NUMBER_OF_POINTS) * i,
                        getHeight() - getHeight() * ((points[i] - min) / (max - min)));
                path.lineTo(1 + (getWidth() / (float) SpectrumMeasure.NUMBER_OF_POINTS) * (i + 1),
                        getHeight() - getHeight() * ((points[i + 1] - min) / (max - min)));
            }
            path.close();
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2);
            canvas.drawPath(path, paint);
            //central marker and aural/vision carrier
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(2);
            // The yellow dot marks the middle sample; the green dot marks the sample offset from
            // it by the audio carrier in proportion to the span.
            if (measureType == ChannelMeasure.ANALOG) {
                int carrier = (points.length / 2) - 1;
                // For example, audioCarrier 4.5, span 20 and 200 samples give a step of 45, so
                // with the centre at 99 the green dot sits at sample 144.
                int aVCarrierStep = (spanValue != 0) ? (int) ((audioCarrier * points.length) / spanValue) : 0;
                // The green dot is drawn only when its index is still inside the trace.
                if (carrier + aVCarrierStep < points.length) {
                    paint.setColor(Color.YELLOW);
                    canvas.drawCircle(1 + (getWidth() / (float) SpectrumMeasure.NUMBER_OF_POINTS) * (carrier),
                            getHeight() - getHeight() * ((points[carrier] - min) / (max - min)),
                            getHeight() / 60,
                            paint);
                    paint.setColor(Color.GREEN);
                    canvas.drawCircle(1 + (getWidth() / (float) SpectrumMeasure.NUMBER_OF_POINTS) * (carrier + aVCarrierStep),
                            getHeight() - getHeight() * ((points[carrier + aVCarrierStep] - min) / (max - min)),
                            getHeight() / 60,
                            paint);
                }
            } else {
                int carrier = (points.length / 2) - 1;
                paint.setColor(Color.YELLOW);
                if (spanValue != 0) {
                    // Converts the bandwidth to a sample offset on each side of centre. For
                    // example, bw 8, span 20 and 200 samples give 40, so the lines sit at 59 and
                    // 139; with no span a single centre line is drawn.
                    int bW = (int) ((bw * points.length / 2) / spanValue);
                    canvas.drawLine(1 + (getWidth() / (float) SpectrumMeasure.NUMBER_OF_POINTS) * (carrier + bW), 1, 1 + (getWidth() / (float) SpectrumMeasure.NUMBER_OF_POINTS) * (carrier + bW), getHeight(), paint);
                    canvas.drawLine(1 + (getWidth() / (float) SpectrumMeasure.NUMBER_OF_POINTS) * (carrier - bW), 1, 1 + (getWidth() / (float) SpectrumMeasure.NUMBER_OF_POINTS) * (carrier - bW), getHeight(), paint);
                } else {
                    canvas.drawLine(1 + (getWidth() / (float) SpectrumMeasure.NUMBER_OF_POINTS) * carrier, 1, 1 + (getWidth() / (float) SpectrumMeasure.NUMBER_OF_POINTS) * carrier, getHeight(), paint);
                }
                canvas.drawCircle(1 + (getWidth() / (float) SpectrumMeasure.NUMBER_OF_POINTS) * (carrier),
                        getHeight() - getHeight() * ((points[carrier] - min) / (max - min)),
                        getHeight() / 60,
                        paint);
            }

            // The ruler draws a horizontal level line at y and a vertical line at x, each with a
            // readout.
            if (ruler) {
                paint.setColor(Color.YELLOW);
                canvas.drawLine(1, y, getWidth(), y, paint);
                // Integer maths gives (-20 / 2) * 5 = -50, so y = 0 reads ylabel1 and the bottom
                // edge reads ylabel1 - 50, matching the plot's bottom. For example, with height
                // 500 and y 250, the readout is ylabel1 - 25.
                float yValue = (((ylabel2 - ylabel1) / 2) * 5), xValue = 0, yPoint = 0, xPoint = 0;
                if (getHeight() > 0)
                    xValue = (((float) y) / getHeight()) * yValue + ylabel1;
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(getHeight() / 25);
                // Near the bottom edge the text goes above the line so it stays inside the view.
                if (y > getHeight() - paint.getTextSize()) {
                    canvas.drawText(String.format("%.2f",xValue) + " " + units1.getText(), 1, y, paint);
                } else {
                    canvas.drawText(String.format("%.2f",xValue) + " " + units1.getText(), 1, y + paint.getTextSize(), paint);
                }
                paint.setColor(Color.GREEN);
                if (x > 0) {
                    // The x position becomes a sample index, clamped to the last sample so a touch
                    // at the far right edge still finds one.
                    xPoint = Math.min(((float) x / getWidth()) * SpectrumMeasure.NUMBER_OF_POINTS, points.length - 1);
                    canvas.drawCircle(x,
                            getHeight() - getHeight() * ((points[(int)(xPoint)] - min) / (max - min)),
                            getHeight() / 60,
                            paint);
                    if (getHeight() > 0) {
                        // The sample is turned into its pixel height and then into a level with
                        // the same mapping as the horizontal ruler, so both readouts agree.
                        xPoint = getHeight() - getHeight() * ((points[(int)(xPoint)] - min) / (max - min));
                        yPoint = (xPoint / getHeight()) * yValue + ylabel1;
                    }
                }
                canvas.drawLine(x, 1, x, getHeight(), paint);
                // The frequency at x is the centre frequency plus the span times x/width, minus
                // half the span. For example, centre 100, span 20 and x at three quarters of the
                // width give 105.
                if (spanValue != 0) {
                    xValue = ((float) x / getWidth());
                    if (xValue > 0.5) {
                        xValue = frequencyValue + (spanValue * xValue) - (spanValue / 2);
                    } else {
                        xValue = frequencyValue + (spanValue * xValue) - (spanValue / 2);
                    }
                    // The readout starts at the cursor unless it would run past the right edge, in
                    // which case it is right-aligned to the edge.
                    if(x + paint.measureText(String.format("%.2f",xValue) + getString(R.string.mhz) +
                            " " + String.format("%.2f",yPoint) + " " +
                            units1.getText())< getWidth()) {
                        canvas.drawText(String.format("%.2f",xValue) + getString(R.string.mhz) +
                                " " + String.format("%.2f",yPoint) + " " +
                                units1.getText(), x, 1 + paint.getTextSize(), paint);
                    } else {
                        canvas.drawText(String.format("%.2f",xValue) + getString(R.string.mhz) +
                                " " + String.format("%.2f",yPoint) + " " +
                                units1.getText(), getWidth()
                                - paint.measureText(String.format("%.2f",xValue) + getString(R.string.mhz) +
                                " " + String.format("%.2f",yPoint) + " " +
                                units1.getText()), 1 + paint.getTextSize(), paint);
                    }
                } else {
                    if(x + paint.measureText(String.format("%.2f",yPoint) + " " + units1.getText())< getWidth()) {
                        canvas.drawText(String.format("%.2f",yPoint) + " " + units1.getText(), x, 1 + paint.getTextSize(), paint);
                    } else {
                        canvas.drawText(String.format("%.2f",yPoint) + " " + units1.getText(), getWidth() - paint.measureText(String.format("%.2f",yPoint) + " " + units1.getText()), 1 + paint.getTextSize(), paint);
                    }
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            if (event.getPointerCount() > 1) {
                mScaleDetector.onTouchEvent(event);
            } else {
                if (ruler) {
                    Log.d("motionEvent", event.toString());
                    if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
                        x = (int) event.getX();
                        y = (int) event.getY();
                        invalidate();
                    }
                } else {
                    mSwipeDetector.onTouchEvent(event);
                }
            }
            return true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            this.setMeasuredDimension(parentWidth, parentHeight);
            setLayoutParams(new LinearLayout.LayoutParams(parentWidth, parentHeight));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Puts the cursor at two thirds of the width and height; the change shows on the next
         * redraw, which the next spectrum reply triggers.
         */
        public void setRuler(boolean ruler) {
            x = getWidth() * 2 / 3;
            y = getHeight() * 2 / 3;
            this.ruler = ruler;
        }
    }

    /**
     * Handles flings on the gestures area: horizontal flings change profile and vertical flings
     * change channel, each needing 70 px of travel and 150 px/s of speed.
     */
    class AnalyzerGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    // A horizontal fling that drifts more than 250 px vertically is ignored.
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                        return false;
                    }
                    // A right-to-left fling selects the previous profile and a left-to-right fling
                    // the next; profileId is resynced from the device's reply in TCPRequest.
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        profileId--;
                        Toast.makeText(getApplication(), getString(R.string.previous_profile), Toast.LENGTH_SHORT).show();
                        executorService.execute(new TCPRequest(new byte[]{Commands.CMD_SETPROFILE, (byte) profileId}));
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        profileId++;
                        Toast.makeText(getApplication(), getString(R.string.next_profile), Toast.LENGTH_SHORT).show();
                        executorService.execute(new TCPRequest(new byte[]{Commands.CMD_SETPROFILE, (byte) profileId}));
                    }
                } else {
                    // An upward fling increments the channel and a downward fling decrements it.
                    if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        incrementChannel();
                    } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        decrementChannel();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Handles flings on the plot, horizontal only: right to left goes to the next channel and left
     * to right to the previous one.
     */
    class SpectrumGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                        return false;
                    }
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        incrementChannel();
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        decrementChannel();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Acts once per pinch, at its end: pinching in (factor below 1) increments the span id,
     * spreading out decrements it, and a factor of exactly 1 sends nothing.
     */
    class AnalyzerScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float scaleFactor = 1.f;

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            scaleFactor = scaleGestureDetector.getScaleFactor();
            if (scaleFactor < 1) {
                spanId++;
                executorService.execute(new TCPRequest(new byte[]{Commands.CMD_SETSPAN, (byte) spanId}));
            } else if (scaleFactor > 1) {
                spanId--;
                executorService.execute(new TCPRequest(new byte[]{Commands.CMD_SETSPAN, (byte) spanId}));
            }
        }
    }

    /**
     * Each run steps once and posts a new instance 50 ms later, for as long as its flag stays set;
     * clearing the flag ends the chain at the next run.
     */
    class RptUpdater implements Runnable {
        public void run() {
            if (mAutoIncrement) {
                incrementChannel();
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            } else if (mAutoDecrement) {
                decrementChannel();
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            }
        }
    }

    /**
     * Although it extends Thread, it is handed to the executor and run on the executor's thread,
     * so it never runs beside a poll.
     */
    public class TCPRequest extends Thread {
        byte[] command;

        public TCPRequest(byte[] command) {
            this.command = command;
        }

        @Override
        public void run() {
            try {
                byte[] data = new byte[0];
                // Set-channel, set-plan and set-span all send the command byte plus the one value
                // byte, then fall through to the shared send and acknowledgement read.
                switch (command[0]) {
                    case Commands.CMD_SETCHANNEL:
                    case Commands.CMD_SETPLAN:
                    case Commands.CMD_SETSPAN:
                        data = new byte[]{command[0], command[1]};
                        break;
                    case Commands.CMD_SETREMOTEMODE:
                        data = new byte[2];
                        data[0] = command[0];
                        Log.i("Info", "Version: " + version + ", Min Version: " + MIN_VERSION + ", Compare: " + AppUtils.versionCompare(version, MIN_VERSION));
                        // The saved version decides the mode byte: a version at or below
                        // MIN_VERSION, including the default, selects SPECTRUM_MODE, and a newer
                        // one selects NEW_SPECTRUM_MODE.
                        if (AppUtils.versionCompare(version, MIN_VERSION) <= 0) {
                            data[1] = Commands.SPECTRUM_MODE;
                        } else {
                            data[1] = Commands.NEW_SPECTRUM_MODE;
                        }
                        break;
                    // Sends the new profile, reads and discards the reply, waits 100 ms, then asks
                    // for the current profile so the label and profileId reflect what the device
                    // actually chose.
                    case Commands.CMD_SETPROFILE:
                        data = new byte[]{command[0], command[1]};
                        sendData(data, data.length);
                        receiveData();
                        Thread.sleep(100);
                        data = new byte[]{Commands.CMD_GETPROFILE};
                        sendData(data, data.length);
                        try {
                            currentProfile = new ProfileInfo(receiveData());
                            profileId = (int) currentProfile.getId();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    System.out.println(currentProfile.toString());
                                    profile.setText(currentProfile.getName());
                                }
                            });
                        } catch (NullPointerException e) {
                            executorService.execute(new TCPRequest(new byte[]{Commands.CMD_GETPROFILE}));
                        }
                        // The profile branches do their own exchanges, so they return before the
                        // shared send below.
                        return;
                    case Commands.CMD_GETPROFILE:
                        data = new byte[]{command[0]};
                        sendData(data, data.length);
                        try {
                            currentProfile = new ProfileInfo(receiveData());
                            profileId = (int) currentProfile.getId();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    System.out.println(currentProfile.toString());
                                    profile.setText(currentProfile.getName());
                                }
                            });
                        } catch (NullPointerException e) {
                            executorService.execute(new TCPRequest(new byte[]{Commands.CMD_GETPROFILE}));
                        }
                        return;
                }
                // Shared path for commands without their own handling; the reply body is read to
                // keep the stream in step but is not used.
                sendData(data, data.length);
                receiveData();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Error", "Connection problem...");
            }
        }

        public void setupSocket() {
            try {
                serverAddress = InetAddress.getByName(host);
                socket = new Socket(serverAddress, port);
                socket.setSoTimeout(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void sendData(byte[] data, int length) throws IOException {
            byte[] data_tx = new byte[length + 4];
            data_tx[0x00] = Commands.CTRL_BYTE;
            data_tx[0x01] = (byte) (length & 0xFF); //LenL
            data_tx[0x02] = (byte) ((length >> 8) & 0xFF); //LenH
            System.arraycopy(data, 0, data_tx, 3, length);
            data_tx[length + 3] = 0x63; //CTRL_BYTE = 0x63
            out = new DataOutputStream(socket.getOutputStream());
            out.write(data_tx);
            out.flush();
        }

        /**
         * Same framing as the polling reader, but any non-negative length is accepted, since
         * replies to these commands have no fixed size.
         */
        private byte[] receiveData() throws IOException {
            byte[] header = new byte[3];
            byte[] body = null;
            in = new DataInputStream(socket.getInputStream());
            in.readFully(header);
            if (header[0] != Commands.CTRL_BYTE) {
                Log.i("TCP", "Invalid CTRL_BYTE");
                socket.close();
                setupSocket();
            } else {
                // Bytes 2 and 1 form a signed big-endian length, so a high byte of 0x80 or more is
                // rejected below as negative.
                int length = new BigInteger(new byte[]{header[2], header[1]}).intValue();
                Log.i("TCP", "Received " + header.length + " bytes" + " Length=" + length);
                if (length < 0) {
                    Log.i("TCP", "Invalid packet length");
                    socket.close();
                    setupSocket();
                } else {
                    body = new byte[length + 1];
                    in.readFully(body);
                    if (body[body.length - 1] != 0x63) {
                        Log.i("TCP", "Invalid CTRL_BYTE+CMD_ACK");
                        socket.close();
                        setupSocket();
                        body = null;
                    } else {
                        Log.i("TCP", "Received " + body.length + " bytes");
                    }
                }
            }
            return body;
        }
    }
}

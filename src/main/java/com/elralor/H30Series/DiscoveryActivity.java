/*
 * Finds H30 devices on the local network with a UDP broadcast and lets the user pick one.
 * DiscoveryTask clears the shared hosts list and sends a framed request with an empty payload. It
 * then collects replies until a 5 second receive timeout, parsing each into an H30Device that is
 * added on the UI thread. After the task ends, tapping a row saves its address and version as the
 * "host" and "h30_version" preferences, which DatalogsActivity reads to build its base URL, and
 * closes the activity. The refresh button reruns the same task.
 */
package com.elralor.H30Series;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class DiscoveryActivity extends Activity {

    private ListView h30listView;
    private SharedPreferences mPrefs;

    private DeviceAdapter adapter;
    ArrayList<H30Device> hosts = new ArrayList<H30Device>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Language.updateLanguage(this);
        setContentView(R.layout.activity_discovery);

        //Get preferences
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        h30listView = findViewById(R.id.h30list);
        adapter = new DeviceAdapter(this, hosts);
        h30listView.setAdapter(adapter);

        // Checked once here; the refresh button reuses this value, so a connection gained later is
        // not noticed until the activity is created again.
        final boolean connect = Network.isOnline(this);

        //Button to refresh the active H30 on the network
        Button refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connect) {
                    new DiscoveryTask().execute();
                }
            }
        });

        if (connect) {
            new DiscoveryTask().execute();
        } else {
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

    class DiscoveryTask extends AsyncTask<String, String, String> {

        private ProgressDialog progress;
        /**
         * UDP port to which the request is broadcast.
         */
        private static final int DISCOVERY_PORT = 1111;
        DatagramSocket socket;

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(DiscoveryActivity.this);
            progress.setMessage(getString(R.string.searching));
            progress.setCancelable(false);
            progress.show();
            // Cleared before the search so a refresh replaces earlier results instead of appending
            // to them.
            hosts.clear();
            adapter.notifyDataSetChanged();
        }

        /**
         * Searching for devices on the local network
         */
        @Override
        protected String doInBackground(String... command) {
            try {
                socket = new DatagramSocket();
                // The timeout ends receiveData's loop: 5000 ms without a packet throws
                // SocketTimeoutException.
                socket.setSoTimeout(5000);
                socket.setBroadcast(true);
                // A payload length of 0 gives a four-byte frame: the control byte, two zero length
                // bytes and the end byte.
                sendData(0);
                receiveData();
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Error", "TCP Socket not created");
            }
            return null;
        }

        /**
         * After completing background task
         * Dismiss the progress bar dialog
         **/
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progress.dismiss();
            adapter.notifyDataSetChanged();

            // The no-devices dialog shows only when no reply was parsed before the timeout.
            if (hosts.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DiscoveryActivity.this);
                builder.setTitle(getString(R.string.h30_discovery)).setCancelable(true);
                builder.setMessage(getString(R.string.no_devices_found));
                builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

            // The click listener is attached only after a search finishes, so rows cannot be
            // chosen during the first search; each later run sets a fresh listener.
            h30listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Toast toast = Toast.makeText(getApplication(),
                            getString(R.string.h30_with_ip) + hosts.get(i).getIPAddress(), Toast.LENGTH_SHORT);
                    toast.show();
                    SharedPreferences.Editor edit = mPrefs.edit();
                    edit.putString("host", hosts.get(i).getIPAddress());
                    edit.putString("h30_version", hosts.get(i).getVersion());
                    // apply writes the preferences to disk asynchronously, but the values are
                    // readable from memory at once by the next activity.
                    edit.apply();
                    finish();
                }
            });

        }

        private void sendData(int length) throws IOException {
            // Frame: start byte, little-endian payload length, payload, end byte
            byte data_tx[] = new byte[length + 4];

            data_tx[0] = Commands.CTRL_BYTE;
            // The length is split little-endian: 300 gives 0x2C in byte 1 and 0x01 in byte 2.
            data_tx[1] = (byte) (length & 0xFF);
            data_tx[2] = (byte) (length >> 8 & 0xFF);
            // The end byte sits just after the payload, at index length + 3.
            data_tx[length + 3] = 0x63;

            for (int i = 0; i < data_tx.length; i++) {
                Log.i("UDP", "Byte " + i + ": " + String.format("%02X", data_tx[i]));
            }

            DatagramPacket packet_tx = new DatagramPacket(data_tx, length + 4, InetAddress.getByName(""), DISCOVERY_PORT);
            socket.send(packet_tx);
        }

        private void receiveData() throws IOException {
            DatagramPacket packet_rx;
            try {
                while (true) {
                    // A fresh zeroed buffer for each packet: bytes past a shorter reply stay zero,
                    // and a longer reply is cut to 41 bytes.
                    byte response[] = new byte[41];
                    packet_rx = new DatagramPacket(response, response.length);
                    socket.receive(packet_rx);

                    // Drops the three header bytes and the last byte, leaving 37 payload bytes:
                    // serial at 0–15, MAC at 16–21 and version at 22–36.
                    byte[] data = new byte[response.length - 1 - 3];
                    System.arraycopy(response, 3, data, 0, data.length);
                    byte[] serialByte = new byte[16];
                    System.arraycopy(data, 0, serialByte, 0, serialByte.length);

                    byte[] macByte = new byte[6];
                    System.arraycopy(data, 16, macByte, 0, macByte.length);
                    StringBuilder macSB = new StringBuilder(18);

                    for (byte b : macByte) {
                        if (macSB.length() > 0)
                            macSB.append(':');
                        // Each MAC byte becomes two uppercase hex digits joined by colons, giving
                        // 17 characters for six bytes.
                        macSB.append(String.format("%02X", b));
                    }

                    byte[] versionByte = new byte[15];
                    System.arraycopy(data, 22, versionByte, 0, versionByte.length);

                    // The address comes from the packet's sender, not from the payload; serial and
                    // version are decoded with the default charset and stripped of NUL padding.
                    H30Device h30 = new H30Device(packet_rx.getAddress().getHostAddress(),
                            (new String(serialByte)).replaceAll("\0", ""),
                            macSB.toString(),
                            (new String(versionByte)).replaceAll("\0", ""));

                    Log.i("Discovery", h30.toString());
                    // hosts and the adapter are changed only on the UI thread, since the list
                    // backs the ListView.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hosts.add(h30);
                            adapter.notifyDataSetChanged();
                        }
                    });

                }
            } catch (SocketTimeoutException e) {
                Log.d("Socket", "Receive timed out");
            }
        }
    }
}

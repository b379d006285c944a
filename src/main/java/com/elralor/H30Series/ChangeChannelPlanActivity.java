/*
 * Lists channel plans fetched over HTTP from the host in the launching Intent and applies the
 * chosen one over a raw TCP socket on port 1111. RequestTask reads data/plans and splits it on the
 * pipe character, and getChannelPlans keeps the name field of each four-field record for the
 * SimplePlanAdapter. A tap starts a TCPRequest thread that opens the socket, sends a framed
 * two-byte command holding the plan's grid position, and reads one framed reply. It then returns
 * through the default back handling on the UI thread. The socket, its streams and the resolved
 * address are activity fields that every TCPRequest overwrites.
 */
package com.elralor.H30Series;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ChangeChannelPlanActivity extends Activity{

	private GridView channelPlanList;
	private String host;
	SimplePlanAdapter adapter;
	/**
	 * Connection state shared by every TCPRequest; each thread replaces these fields when it
	 * connects.
	 */
	InetAddress serverAddress;
	DataInputStream in;
	DataOutputStream out;
	Socket socket;
	final int port = 1111;

	private HttpClient httpclient = new DefaultHttpClient();
	
	ArrayList<String> list = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Language.updateLanguage(this);
		setContentView(R.layout.activity_change_profile);

		TextView changeMenu = (TextView)findViewById(R.id.change_menu);
		changeMenu.setText(getString(R.string.change_plan));
		changeMenu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				channelPlanList.smoothScrollToPosition(0);
			}
		});

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			host = extras.getString("host");
		}

		channelPlanList = (GridView)findViewById(R.id.list);
		channelPlanList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				
				Toast.makeText(getApplication(), getString(R.string.channel_plan) + " " + list.get(position), Toast.LENGTH_SHORT).show();
				
				// The position is cast to a byte, so only its low 8 bits are sent; position 3
				// sends CMD_SETPLAN followed by 3.
				new TCPRequest(new byte[]{ Commands.CMD_SETPLAN, (byte) position }).start();
			}
		});
		
		new RequestTask().execute(new String[] {"data/plans"});
	}

	@Override
	public void onBackPressed() { 
	   finish();
	}

	public void getChannelPlans(String[] result){
		// Clearing first means a repeated load replaces the names instead of appending to them.
		list.clear();

		// Each plan takes four fields; the second one is its name
		for(int i = 0 ; i < result.length - 3; i += 4){
			// The loop bound of length minus 3 stops at the last complete record: with 9 fields i
			// takes 0 and 4, giving result[1] and result[5], and the lone ninth field is skipped.
			list.add(result[i + 1]);
		}
	}
	
	class RequestTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {

			HttpGet httpget = new HttpGet("http://" + host + "/" + uri[0]);
			httpget.setHeaders(HTTPHeaders.HEADERS);

			HttpResponse response;
			String responseString;

			try {
				response = httpclient.execute(httpget);

				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED){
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

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(!result.equals("OK") && !result.equals("NO CONTENT") && !result.equals("Error")){

				// The pipe has to be escaped because split takes a regular expression.
				String[] aux = result.split("\\|");
				getChannelPlans(aux);
				adapter = new SimplePlanAdapter(ChangeChannelPlanActivity.this, list);
				channelPlanList.setAdapter(adapter);
			}

		}
	}
	
	/**
	 * Runs off the UI thread because connecting and reading block.
	 */
	public class TCPRequest extends Thread {
		
		byte[] command;

		public TCPRequest(byte[] cmd){
			
			command = cmd;
		}

		@Override
		public void run(){

			try{
			
				// Set-up socket
				setupSocket();
	
				// Only the first two bytes of command are sent.
				byte[] tx_data = new byte[]{ command[0], command[1] };
				sendData(tx_data, tx_data.length);
				// Blocks until a reply frame arrives or the 2 s read timeout throws, and a timeout
				// skips the back navigation.
				@SuppressWarnings("unused")
				byte[] rx_data = receiveData();

				// Back-navigation must run on the main thread
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						// Reached whenever no exception was thrown, even if receiveData returned
						// null for a bad frame.
						ChangeChannelPlanActivity.super.onBackPressed();
					}
				});
			}
			catch(Exception e){
				// Any failure ends here, including a null socket left by a failed setupSocket, and
				// the screen stays open.
				e.printStackTrace();
				Log.e("Error", "Connection problem...");
			}

		}

		/**
		 * Errors are only printed, so socket can stay null or keep an earlier connection; sendData
		 * then fails and the catch in run handles it.
		 */
		public void setupSocket(){
			
			try {
				
				serverAddress = InetAddress.getByName(host);
				socket = new Socket(serverAddress, port);
				// Read timeout of 2000 ms; readFully throws SocketTimeoutException when it runs
				// out.
				socket.setSoTimeout(2000);
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}

		}

		// Frame: 0x33, length (little endian, 2 bytes), payload, 0x63
		private void sendData(byte[] data, int length) throws IOException{

			// Four framing bytes surround the payload: length 2 gives 6 bytes, namely CTRL_BYTE,
			// 0x02, 0x00, the two payload bytes and 0x63.
			byte[] data_tx = new byte[4 + length];
			
			data_tx[0] = Commands.CTRL_BYTE;
			data_tx[1] = (byte) (length & 0xFF);
			data_tx[2] = (byte) (length >> 8 & 0xFF);
			System.arraycopy(data, 0, data_tx, 3, length);
			data_tx[3 + length] = 0x63;

			out = new DataOutputStream(socket.getOutputStream());
			out.write(data_tx);
			out.flush();
		}

		/**
		 * Returns the payload plus its trailing 0x63, or null when the header or trailer is
		 * invalid, and on those paths the socket is closed and reopened.
		 */
		private byte[] receiveData() throws IOException{

			// Control byte, then the length's low and high bytes.
			byte[] header = new byte[3];
			byte[] data = null;
			
			in = new DataInputStream(socket.getInputStream());
			in.readFully(header);

			if(header[0] != Commands.CTRL_BYTE){
				Log.i("TCP", "Invalid CTRL_BYTE");
				socket.close();
				setupSocket();
			}
			else{
				// Swaps the little-endian pair into the big-endian order BigInteger expects; bytes
				// 0x02, 0x00 give 2, and because BigInteger is signed a high byte of 0x80 or more
				// gives a negative length.
				int length = new BigInteger(new byte[]{header[2], header[1]}).intValue();
				Log.i("TCP", "Received " + header.length + " bytes Length=" + length);

				if(length < 0){
					Log.i("TCP", "Invalid packet length");
					socket.close();
					setupSocket();
				}
				else{
					// One extra byte holds the trailing marker, so a length of 2 reads 3 bytes.
					data = new byte[length + 1];
					in.readFully(data);

					if(data[data.length - 1] != 0x63){
						Log.i("TCP", "Invalid CTRL_BYTE+CMD_ACK");
						socket.close();
						setupSocket();
						data = null;
					}
					else{
						Log.i("TCP", "Received " + data.length + " bytes");
					}
				}
			}

			return data;
		}
		
	}
}

/*
 * Builds the list rows for channel plans. Rows whose type is "user" also get edit and delete
 * buttons, and these send HTTP GET requests to the given host. Renaming sends renameplan.cgi with
 * the plan id and a name cut to 10 characters, then changes the local title at once. Deleting may
 * first ask for confirmation, then runs a background task that calls rmplan.cgi. On success it
 * removes the plan from the shared list passed in and sets every remaining plan's id to its index.
 * Both tasks reuse the adapter's single HttpClient.
 */
package com.elralor.H30Series;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

public class ChannelPlanAdapter extends BaseAdapter {
	
	private final Activity activity;
	private final ArrayList<ChannelPlan> list;
	/**
	 * One client instance serves every RenamePlanTask and RemovePlanTask started from this
	 * adapter.
	 */
	private HttpClient httpclient = new DefaultHttpClient();
	/**
	 * Read once in the constructor, so changing the "confirmation_delete" preference later has no
	 * effect on an adapter that already exists.
	 */
	private boolean delete_dialogs;
	/**
	 * Request paths are appended with no separator added, so this prefix has to end with the
	 * separator the server path needs.
	 */
	private String host;
	
	public ChannelPlanAdapter(Activity activity, ArrayList<ChannelPlan> list, String host) {
		super();

		this.activity = activity;
		this.list = list;
		this.host = host;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		delete_dialogs = sp.getBoolean("confirmation_delete", true);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// A new row is inflated on every call and convertView is not reused, so buttons added
		// below never carry over into another row.
		View view = inflater.inflate(R.layout.list_channel_plans, null,true);
		
		// The listeners read list.get(auxPosition) when they fire, not when the row is built, so
		// they act on whatever plan sits at that index at click time.
		final int auxPosition = position; 
		
		/*Añadir botones de borrado y editado a los planes de usuario*/
		if(list.get(auxPosition).getType().equals("user")){
			
			// If the selector XML fails to load, colors stays null and is still passed to both
			// buttons.
			ColorStateList colors = null;
			try {
				XmlResourceParser parser = activity.getResources().getXml(R.drawable.selector_textcolor_buttons);
				colors = ColorStateList.createFromXml(activity.getResources(), parser);
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			Button delete = new Button(activity);
			delete.setMinimumWidth(80);
			delete.setGravity(Gravity.CENTER);
			delete.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			delete.setText(R.string.delete);
			delete.setTextColor(colors);
			delete.setClickable(false);
			// Buttons inside list rows are kept unfocusable so the row itself can still take item
			// clicks.
			delete.setFocusable(false);
			delete.setBackgroundResource(R.drawable.selector_list_button);
			
			//Establecemos las propiedades del layout del boton
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			float scale = activity.getResources().getDisplayMetrics().density;
			// Converts 2 dp to pixels with rounding; at density 1.5 this gives 2*1.5+0.5 = 3.5,
			// which truncates to 3 px.
			int margin =(int) (2*scale + 0.5f);
			lp.setMargins(margin, margin, margin, margin);
			
			delete.setLayoutParams(lp);
			
			final LinearLayout ln = (LinearLayout) view.findViewById(R.id.channelPlansItem);
			
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					
					Log.i("Info","delete button clicked");
					// With the preference off, the delete request starts right away with no
					// dialog.
					if(delete_dialogs == true){
						//Creamos un msg de alerta para confirmar que el usuario desea borrar el plan seleccionado
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
						
						//Establecemos el titulo
						alertDialog.setTitle(list.get(auxPosition).getTitle());
						//Establecemos el mensaje del dialogo
						alertDialog.setMessage(activity.getString(R.string.delete_channel_plan_question));
	
						alertDialog.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// The task is given the plan object, not the index, and later
								// removes that object from the list.
								new RemovePlanTask(activity, list.get(auxPosition)).execute();
							}
						});
	
						alertDialog.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
						}
						});
						
						//Mostramos el dialogo
						alertDialog.show();	
					}else{
						new RemovePlanTask(activity, list.get(auxPosition)).execute();
					}
				}
			});
			
			Button edit = new Button(activity);
			edit.setMinimumWidth(80);
			edit.setGravity(Gravity.CENTER);
			edit.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			edit.setText(R.string.edit);
			edit.setTextColor(colors);
			edit.setClickable(false);
			edit.setFocusable(false);
			edit.setBackgroundResource(R.drawable.selector_list_button);
			// The same LayoutParams object, with its centre gravity and margins, is shared by both
			// buttons.
			edit.setLayoutParams(lp);
			
			edit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {

					Log.i("Info","edit button clicked");
					
					//Creamos un msg de alerta para cambiar el nombre del plan de usuario
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
					
					//Establecemos el titulo
					alertDialog.setTitle(list.get(auxPosition).getTitle());
					
					// This local lp hides the outer one and only sizes the dialog's views.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					final TextView firstTitle = new TextView(activity);
					firstTitle.setText(activity.getString(R.string.change_channel_plan_name));
					firstTitle.setLayoutParams(lp);
					firstTitle.setTextColor(Color.WHITE);
					firstTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
					
					final EditText name = new EditText(activity);
					name.setLayoutParams(lp);
					
					final LinearLayout linearLayout = new LinearLayout(activity);
					linearLayout.setLayoutParams(lp);					
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.addView(firstTitle);
					linearLayout.addView(name);
					
					alertDialog.setView(linearLayout);
					alertDialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// An empty name sends no request and shows a toast instead.
							if(name.getText().length() > 0){
								
								String s;
								
								// Names longer than 10 characters are cut, for example
								// "LivingRoomTV" (12 characters) becomes "LivingRoom"; the result
								// is then URL-encoded with the one-argument URLEncoder overload.
								if(name.getText().toString().length() > 10){
									s=name.getText().toString().substring(0, 10);
								}else{
									s = name.getText().toString();
								}
								
								//Enviamos la id y el nombre elegido para que sea cambiado en el plan de canales
								new RenamePlanTask().execute("renameplan.cgi?plan="+list.get(auxPosition).getId()+"&name="+ URLEncoder.encode(s));
								
								// The local title changes and the list redraws before the request
								// finishes, whatever the server replies, because RenamePlanTask
								// does not handle its result.
								list.get(auxPosition).setTitle(s);
								
								notifyDataSetChanged();
							}else{
								Toast.makeText(activity, 
								activity.getString(R.string.name_empty),
								Toast.LENGTH_SHORT).show();
							}
						}
					});
					
					alertDialog.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					
					//Mostramos el dialogo
					alertDialog.show();
				}
			});
			
			//Asociamos ambos botones al layout correspondiente
			ln.addView(edit);
			// Edit is added before delete, so the buttons appear in that order after the row's
			// existing children.
			ln.addView(delete);
			
		}//if del boton
		
		//Asociamos el titulo y el type de cada elemento de la lista
		TextView title = (TextView) view.findViewById(R.id.channelPlanText);
		// Every row, user or not, shows the plan title, with its type as the description.
		title.setText(list.get(position).getTitle());
		TextView description = (TextView) view.findViewById(R.id.channelPlanDescription);
		description.setText(list.get(position).getType());
		
		return view;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids are not stable across removals.
		return position;
	}
	
	class RenamePlanTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... uri) {
			// uri[0] is the relative path with its query string, which the edit dialog builds.
			HttpGet httpget = new HttpGet(host + uri[0]);
			
			httpget.setHeaders(HTTPHeaders.HEADERS);
			HttpResponse response;
			String responseString=null;
			
			try {
				response = httpclient.execute(httpget);
				StatusLine statusLine = response.getStatusLine();
		        // Only 200 and 304 have their body read; any other status, and either caught
		        // exception, give the "NO CONTENT" marker instead.
		        if(statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED){
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
		            
		            response.getEntity().writeTo(out);
		            out.close();
		            responseString = out.toString();
		           
		        } else{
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
	
	class RemovePlanTask extends AsyncTask<String, String, String>{

		/**
		 * Shown in onPreExecute and dismissed in onPostExecute; it cannot be cancelled, so the
		 * user waits for the request to end.
		 */
		ProgressDialog progressDialog;

		Context context;
		ChannelPlan channelPlan;

		RemovePlanTask(Context context, ChannelPlan channelPlan) {
			this.context = context;
			this.channelPlan = channelPlan;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.removing_channel_plan));
			progressDialog.setCancelable(false);

			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... uri) {

			// The path comes from the plan's id; any execute() arguments are ignored.
			HttpGet httpget = new HttpGet(host+ "rmplan.cgi?plan="+channelPlan.getId());
			httpget.setHeaders(HTTPHeaders.HEADERS);
			HttpResponse response;
			String responseString=null;

			try {

				response = httpclient.execute(httpget);
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK
						|| statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED){

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else{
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
			progressDialog.dismiss();

			// Failure is either the local "NO CONTENT" marker or a body that is exactly "Error";
			// any other body, even an empty one, counts as a successful delete.
			if(responseString.equals("NO CONTENT") || responseString.equals("Error")){
				Toast.makeText(context, 
						context.getString(R.string.channel_plan_not_deleted),
						Toast.LENGTH_SHORT).show(); 

			} else{
				// Removal is by object, so it still works if the plan's index has moved since the
				// task started, and ids are renumbered before the redraw.
				list.remove(channelPlan);
				refreshList();

				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Sets each plan's id to its list index. For example, removing the plan with id 1 from ids
	 * [0,1,2] leaves [0,2], which becomes [0,1]. Later rename and delete requests then send these
	 * new ids.
	 */
	private void refreshList() {
		for(int i=0; i<list.size(); i++) {
			list.get(i).setId(i);
		}
	}

}

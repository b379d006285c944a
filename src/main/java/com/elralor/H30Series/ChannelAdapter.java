/*
 * Binds a list of channels to rows showing id, frequency, bandwidth and offset, with optional
 * per-row deletion and prefix filtering. Each adapter keeps its own activity and editable flag,
 * which its ChannelHolder rows read in build. The first filter run keeps the full list in
 * mOriginalValues and builds mListItem, where each string key pair sits at the same index as its
 * channel. Later filters replace list with a subset, and deletions must then keep all three lists
 * in step.
 */
package com.elralor.H30Series;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends BaseAdapter implements Filterable {
	ArrayList<Channel> list;
	Activity activity;
	private LayoutInflater inflater;
	private boolean editable;
	/**
	 * Read once at construction from the "confirmation_delete" preference, which defaults to true;
	 * when it is true, each delete asks for confirmation first.
	 */
	private boolean delete_dialogs;
	/**
	 * Stays null until the first filter run; until then, list is the only copy, and deletions
	 * touch only list.
	 */
	ArrayList<Channel> mOriginalValues;
	ArrayList<FilterKey> mListItem;

	public ChannelAdapter(Activity activity, ArrayList<Channel> list, boolean editable) {
		super();
		this.activity = activity;
		inflater = activity.getLayoutInflater();
		this.list = list;
		this.editable = editable;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		delete_dialogs = prefs.getBoolean("confirmation_delete", true);
	}

	public View getView(final int position, View view, ViewGroup parent) {
		final int auxPosition = position;
		final ChannelHolder holder;
		if (view == null) {
			// Inflates a new row only when there is no recycled view; a recycled row reuses the
			// holder stored in its tag.
			view = inflater.inflate(R.layout.list_item_channel, null, true);
			holder = new ChannelHolder(view);
			view.setTag(holder);
		} else {
			holder = (ChannelHolder) view.getTag();
		}

		holder.build(list.get(position));

		// The click listener is set again on every bind, because recycled rows must capture the
		// current position rather than the one they were first built for.
		if (editable) {
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("Info", "delete button clicked");

					if (delete_dialogs == true) {
						//Avisar al usuario de que se va a eliminar
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
						alertDialog.setTitle(activity.getString(R.string.ch) + list.get(auxPosition).getId());
						alertDialog.setMessage(activity.getString(R.string.delete_channel_question));
						alertDialog.setPositiveButton(activity.getString(R.string.yes),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(mOriginalValues != null) {
									// The key is removed by the channel's index in mOriginalValues
									// before that channel is removed, because indexOf would return
									// -1 once the channel is gone.
									mListItem.remove(mOriginalValues.indexOf(list.get(auxPosition)));
									mOriginalValues.remove(list.get(auxPosition));
									list.remove(auxPosition);
								} else {
									list.remove(auxPosition);
								}
								ChannelAdapter.this.notifyDataSetChanged();
							}
						});

						alertDialog.setNegativeButton(activity.getString(R.string.no),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						alertDialog.show();
					} else {
						if(mOriginalValues != null) {
							mListItem.remove(mOriginalValues.indexOf(list.get(auxPosition)));
							mOriginalValues.remove(list.get(auxPosition));
							list.remove(auxPosition);
							
						} else {
							list.remove(auxPosition);
						}
						ChannelAdapter.this.notifyDataSetChanged();
					}
				}

			});
		}

		return view;
	}

	class ChannelHolder {
		TextView frequency, bw, offset, title;
		Button delete;

		public ChannelHolder(View view) {
			delete = (Button) view.findViewById(R.id.deleteChannel);
			title = (TextView) view.findViewById(R.id.channelText);
			frequency = (TextView) view.findViewById(R.id.valueFrequency);
			bw = (TextView) view.findViewById(R.id.valueBw);
			offset = (TextView) view.findViewById(R.id.valueOffset);
		}

		public void build(Channel channel){
			// Rows from a non-editable adapter get a disabled, hidden delete button, so no
			// listener is needed for them.
			delete.setEnabled(editable);
			if (!editable) {
				delete.setVisibility(View.GONE);
			}
			title.setText(activity.getString(R.string.ch) + channel.getId());
			frequency.setText(String.valueOf(channel.getFrequency()));
			bw.setText(String.valueOf(channel.getBw()));
			offset.setText(String.valueOf(channel.getOffset()));
		}
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Swaps the adapter's backing list for the filter result, so positions in getView
				// and in the delete handlers refer to the filtered list from then on.
				list = (ArrayList<Channel>) results.values;
				notifyDataSetChanged(); // notifies the data with new filtered values
			}

			@Override
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
				List<Channel> FilteredArrList = new ArrayList<Channel>();

				if (mOriginalValues == null) {
					// Taken from whatever list holds at the first filter call and never taken
					// again, so later filters always match against this snapshot minus any
					// deletions.
					mOriginalValues = new ArrayList<Channel>(list); // saves the original data in mOriginalValues
				}

				/********
				* 
				*  If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values
				*  else does the Filtering and returns FilteredArrList(Filtered)  
				*
				********/
				
				if (mListItem == null) {
					mListItem = new ArrayList<FilterKey>();
					for (Channel channel : mOriginalValues) {
						mListItem.add(new FilterKey(String.valueOf(channel.getId()), String.valueOf(channel.getFrequency())));
					}
				}

				if (constraint == null || constraint.length() == 0) {

					// set the Original result to return; a copy, so deleting from list and mOriginalValues removes one item only
					results.count = mOriginalValues.size();
					results.values = new ArrayList<Channel>(mOriginalValues);
				} else {
					constraint = constraint.toString();

					for (int i = 0; i < mListItem.size(); i++) {
						String data1 = mListItem.get(i).getKey1();
						String data2 = mListItem.get(i).getKey2();
						// Matches when the constraint is a prefix of either the id string or the
						// frequency string; for example, a channel with id 21 and frequency 474
						// matches "2" by id and "47" by frequency, but not "7".
						if (data1.startsWith(constraint.toString())||data2.startsWith(constraint.toString()))  {
							// Relies on mListItem and mOriginalValues having the same order, so
							// key i belongs to channel i.
							FilteredArrList.add(mOriginalValues.get(i));
						}
					}
					// set the Filtered result to return
					results.count = FilteredArrList.size();
					results.values = FilteredArrList;
				}
				return results;
			}
		};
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
		// The position is used as the id, so ids change whenever filtering or deletion shifts
		// rows.
		return position;
	}
}

/*
 * Builds one page of a swipeable home screen; page 1 holds six app tiles that open other
 * activities on click and can be rearranged by long-press dragging. Each tile's slot (1 to 6)
 * lives in a static field, is loaded from the activity's preferences when the view is built, and
 * is saved back in onPause. CustomLongClickListener starts a drag and records the tile's current
 * slot in previousPosition; CustomDragListener, attached to all six slot layouts, moves the tile
 * into the target slot and swaps out any tile already there. Any invalid or missing slot
 * assignment rewrites the stored defaults 1 to 6.
 */
package com.elralor.H30Series;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ScreenSlidePageFragment extends Fragment {
	/**
	 * Argument key under which newInstance stores the page number.
	 */
	private static final String PAGE = "page";

	private int page;
	/**
	 * One flag per slot at index slot - 1, set by addViewToLayout and checked by checkViewGroup.
	 */
	private boolean[] checkedPositions = new boolean[6];
	/**
	 * The activity's private preferences, holding one slot number per tile under keys such as
	 * "channelInfo".
	 */
	SharedPreferences preferences;

	private LinearLayout l1,l2,l3,l4,l5,l6;

	/**
	 * Slot numbers, 1 to 6, of each tile; being static, they are shared by every instance of this
	 * fragment.
	 */
	private static int channelInfoPosition;
	private static int analyzerPosition;
	private static int datalogsPosition;
	private static int profilesPosition;
	private static int channelPlansPosition;
	private static int aboutPosition;

	/**
	 * Slot the dragged tile started in, recorded on long click.
	 */
	private int previousPosition;
	/**
	 * Slot number given to the dragged tile when it is dropped.
	 */
	private int newPosition;

	private ImageButton buttonChannelInfo;
	private ImageButton buttonAnalyzer;
	private ImageButton buttonDatalogs;
	private ImageButton buttonProfiles;
	private ImageButton buttonChannelPlans;
	private ImageButton buttonAbout;

	//Factory method for this fragment class. Constructs a new fragment for the given page number.
	public static ScreenSlidePageFragment newInstance(final int page) {
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Log.i("Info","Page: " + page);
		Bundle args = new Bundle();
		args.putInt(PAGE, page);
		fragment.setArguments(args);
		// Keeps this instance, and its fields, across configuration changes of the activity.
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		page = getArguments().getInt(PAGE);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The layout is found by name, so page 2 inflates the layout resource "page2" from this
		// package.
		int resource = getResources().getIdentifier("page"+page, "layout", "com.elralor.H30Series");
		ViewGroup rootView = (ViewGroup) inflater.inflate(resource, container, false);

		//Get linear layouts
		l1 = (LinearLayout) rootView.findViewById(R.id.l1);
		// Each slot gets its own listener instance, but all of them share this fragment's position
		// fields.
		l1.setOnDragListener(new CustomDragListener());
		l2 = (LinearLayout) rootView.findViewById(R.id.l2);
		l2.setOnDragListener(new CustomDragListener());
		l3 = (LinearLayout) rootView.findViewById(R.id.l3);
		l3.setOnDragListener(new CustomDragListener());
		l4 = (LinearLayout) rootView.findViewById(R.id.l4);
		l4.setOnDragListener(new CustomDragListener());
		l5 = (LinearLayout) rootView.findViewById(R.id.l5);
		l5.setOnDragListener(new CustomDragListener());
		l6 = (LinearLayout) rootView.findViewById(R.id.l6);
		l6.setOnDragListener(new CustomDragListener());

		// Only page 1 places tiles; other pages just get the drag listeners on their slots.
		switch(page) {
		case 1:

			//Retrieve app buttons positions.
			channelInfoPosition = preferences.getInt("channelInfo", 1);
			analyzerPosition = preferences.getInt("analyzer", 2);
			datalogsPosition = preferences.getInt("datalogs", 3);
			profilesPosition = preferences.getInt("profiles", 4);
			channelPlansPosition = preferences.getInt("channelPlans", 5);
			aboutPosition = preferences.getInt("about", 6);

			//Get buttons from layout.
			buttonChannelInfo = (ImageButton) rootView.findViewById(R.id.buttonChannelInfo);
			buttonAnalyzer = (ImageButton) rootView.findViewById(R.id.buttonAnalyzer);
			buttonDatalogs = (ImageButton) rootView.findViewById(R.id.buttonDatalogs);
			buttonProfiles = (ImageButton) rootView.findViewById(R.id.buttonProfiles);
			buttonChannelPlans = (ImageButton) rootView.findViewById(R.id.buttonChannelPlans);
			buttonAbout = (ImageButton) rootView.findViewById(R.id.buttonAbout);

			//Set listeners.
			buttonChannelInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(),ChannelInfoActivity.class);
					Log.i("Info","buttonChannelInfo cliked");
					startActivity(intent);
				}
			});
			rootView.findViewById(R.id.channelInfoLayout).setOnLongClickListener(new CustomLongClickListener());
			// Moves the tile out of where the inflated layout put it and into its saved slot.
			addViewToLayout(rootView.findViewById(R.id.channelInfoLayout),channelInfoPosition);

			buttonAnalyzer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(),AnalyzerActivity.class);
					Log.i("Info","buttonAnalyzer cliked");
					startActivity(intent);
				}
			});
			rootView.findViewById(R.id.analyzerLayout).setOnLongClickListener(new CustomLongClickListener());
			addViewToLayout(rootView.findViewById(R.id.analyzerLayout),analyzerPosition);

			buttonDatalogs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(),DatalogsActivity.class);
					Log.i("Info","buttonDatalogs cliked");
					startActivity(intent);
				}
			});
			rootView.findViewById(R.id.datalogsLayout).setOnLongClickListener(new CustomLongClickListener());
			addViewToLayout(rootView.findViewById(R.id.datalogsLayout),datalogsPosition);

			buttonProfiles.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), QualityProfilesActivity.class);
					Log.i("Info","buttonProfiles cliked");
					startActivity(intent);
				}
			});
			rootView.findViewById(R.id.profilesLayout).setOnLongClickListener(new CustomLongClickListener());
			addViewToLayout(rootView.findViewById(R.id.profilesLayout),profilesPosition);

			buttonChannelPlans.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(),ChannelPlansActivity.class);
					Log.i("Info","buttonChannelPlans cliked");
					startActivity(intent);
				}
			});
			rootView.findViewById(R.id.channelPlansLayout).setOnLongClickListener(new CustomLongClickListener());
			addViewToLayout(rootView.findViewById(R.id.channelPlansLayout),channelPlansPosition);

			buttonAbout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(),AboutActivity.class);
					Log.i("Info","buttonAbout cliked");
					startActivity(intent);
				}
			});
			rootView.findViewById(R.id.aboutLayout).setOnLongClickListener(new CustomLongClickListener());
			addViewToLayout(rootView.findViewById(R.id.aboutLayout),aboutPosition);

			// After all six tiles are placed, any slot left empty (for example when two tiles were
			// saved as slot 3) rewrites the stored defaults; the views themselves are not moved
			// here.
			checkViewGroup();

			Log.i("Info","Creating page 1");
			break;
		case 2:

			Log.i("Info","Creating page 2");
			break;
		default:
			break;
		}
		return rootView;
	}

	@Override
	public void onPause() {
		// Saves before super.onPause so the current arrangement is stored whenever the page leaves
		// the foreground.
		commitChanges();
		super.onPause();
	}

	//Method for moving elements.
	private void addViewToLayout(final View child, final int position) {
		// A view can have only one parent, so the child is detached before being added to a slot;
		// child must already have a parent here.
		ViewGroup parent = (ViewGroup) child.getParent();
		parent.removeView(child);
		switch(position) {
		case 1:
			l1.addView(child);
			break;
		case 2:
			l2.addView(child);
			break;
		case 3:
			l3.addView(child);
			break;
		case 4:
			l4.addView(child);
			break;
		case 5:
			l5.addView(child);
			break;
		case 6:
			l6.addView(child);
			break;
		default:
			// Returns before marking, since position - 1 would be out of range; position 0 would
			// give index -1.
			resetPositions();
			return;
		}
		checkedPositions[position-1] = true;
	}

	//Method to check that every position holds an app, resetting the positions otherwise.
	private void checkViewGroup() {
		for(int i=0; i<checkedPositions.length; i++) {
			if(!checkedPositions[i]) {
				resetPositions();
				break;
			}
		}
	}

	//Method to get the position of the LinearLayout that an app is contained.
	private int getPosition(final View view) {
		// Returns -1, after resetting the stored defaults, when the view sits in none of the six
		// slots.
		int p = -1;
		if(view.getParent() == l1)
			p = 1;
		else if(view.getParent() == l2)
			p = 2;
		else if(view.getParent() == l3)
			p = 3;
		else if(view.getParent() == l4)
			p = 4;
		else if(view.getParent() == l5)
			p = 5;
		else if(view.getParent() == l6)
			p = 6;
		else
			resetPositions();
		return p;
	}

	//Method for setting a position to an app.
	private void setPositionToView(final int id, final int p) {
		// Maps a tile's layout id to its static slot field; any other id resets all slots.
		switch(id) {
		case R.id.channelInfoLayout:
			channelInfoPosition = p;
			break;
		case R.id.analyzerLayout:
			analyzerPosition = p;
			break;
		case R.id.datalogsLayout:
			datalogsPosition = p;
			break;
		case R.id.profilesLayout:
			profilesPosition = p;
			break;
		case R.id.channelPlansLayout:
			channelPlansPosition = p;
			break;
		case R.id.aboutLayout:
			aboutPosition = p;
			break;
		default:
			resetPositions();
			break;
		}
	}

	//Method for commiting all changes to preferences.
	public void commitChanges() {
		System.out.println("Positions: " + channelInfoPosition + ", " + analyzerPosition + ", " + datalogsPosition +
				", " + profilesPosition + ", " + channelPlansPosition + ", " + aboutPosition);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("channelInfo",channelInfoPosition);
		editor.putInt("analyzer",analyzerPosition);
		editor.putInt("datalogs",datalogsPosition);
		editor.putInt("profiles",profilesPosition);
		editor.putInt("channelPlans",channelPlansPosition);
		editor.putInt("about",aboutPosition);
		// apply writes the values asynchronously and does not report failure.
		editor.apply();
	}

	//Method for reseting positions.
	private void resetPositions() {
		SharedPreferences.Editor editor = preferences.edit();
		channelInfoPosition = 1;
		analyzerPosition = 2;
		datalogsPosition = 3;
		profilesPosition = 4;
		channelPlansPosition = 5;
		aboutPosition = 6;
		editor.putInt("channelInfo",channelInfoPosition);
		editor.putInt("analyzer",analyzerPosition);
		editor.putInt("datalogs",datalogsPosition);
		editor.putInt("profiles",profilesPosition);
		editor.putInt("channelPlans",channelPlansPosition);
		editor.putInt("about",aboutPosition);
		editor.apply();
	}

	class CustomDragListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			// The local state is the tile view that CustomLongClickListener passed to startDrag.
			View view = (View) event.getLocalState();
			switch(event.getAction()){
			case DragEvent.ACTION_DRAG_STARTED:
				// Every slot receives DRAG_STARTED, so newPosition begins as the dragged tile's
				// original slot and changes only if the target slot already holds a tile.
				newPosition = previousPosition;
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				break;
			case DragEvent.ACTION_DROP:
				ViewGroup owner = null;
				if(view != null)
					owner = (ViewGroup) view.getParent();
				LinearLayout container = (LinearLayout) v;
				if(container == l1 && container == l2 && container == l3 && 
						container == l4 && container == l5 && container == l6)
					break;
				// Detaches the dragged tile from its old slot before the target slot is changed.
				if(owner != null)
					owner.removeView(view);

				//Check if app is in the destination position, swap if true.
				if(container.getChildCount() > 0) {
					View invaded = container.getChildAt(0);
					newPosition = getPosition(invaded);
					if(owner != null && invaded != null) {
						container.removeView(invaded);
						owner.addView(invaded);
						setPositionToView(invaded.getId(), previousPosition);
					}
				}

				if(view != null) {
					container.addView(view);
					setPositionToView(view.getId(), newPosition);
					System.out.println("Previous: " + previousPosition);
					System.out.println("New: " + newPosition);
				}
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				// Shows the tile hidden in onLongClick again, then falls through to the default
				// break.
				view.setVisibility(View.VISIBLE);
			default:
				break;
			}
			// Returning true, including for DRAG_STARTED, keeps this slot receiving the later
			// events of the drag.
			return true;
		}
	}

	private final class CustomLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View view) {
			// The clip data is empty; the tile view itself travels as the drag's local state.
			ClipData data = ClipData.newPlainText("", "");
			View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
			view.startDrag(data, shadowBuilder, view, 0);
			// Hidden while its shadow is dragged; DRAG_ENDED makes it visible again.
			view.setVisibility(View.INVISIBLE);
			// A tile inside a slot yields 1 to 6 here, which the drop then uses to place a swapped
			// tile.
			previousPosition = getPosition(view);
			return true;
		}
	}
}

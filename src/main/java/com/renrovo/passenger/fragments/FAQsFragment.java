/*
 * Shows a fixed list of FAQs from string array resources as an expandable list, where each
 * question opens to show its one answer. onAttach captures the host activity, and onCreateView
 * inflates the layout and gives the list an inner adapter. The adapter reads both arrays from
 * resources when it is built and inflates its rows with the activity's inflater.
 */
package com.renrovo.passenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renrovo.R;
import com.localytics.android.Localytics;

public class FAQsFragment extends Fragment implements View.OnClickListener {
	Button btnCancel;
	RatingBar feedbackRatingBar;
	Button btnFeedback;
	/**
	 * Set in onAttach; the adapter uses it to get the layout inflater for its rows.
	 */
	private FragmentActivity activity;
	public static String TAG = FAQsFragment.class.getName();
	View rootView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentActivity) {
			activity = (FragmentActivity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_faqs, null);
		initIds(rootView);
		Localytics.tagScreen("FAQs");
		return rootView;
	}

	public void initIds(View view) {
		ExpandableListView listview = (ExpandableListView) view.findViewById(R.id.expandable_listview);
		// A new adapter is built on each view creation, so the arrays are read from resources
		// again each time.
		listview.setAdapter(new FaqAdapter());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	/**
	 * Questions and answers are matched by index: group i shows questionsArray[i] and its single
	 * child shows answerArray[i], so the answer array needs at least as many entries as the
	 * question array.
	 */
	class FaqAdapter extends BaseExpandableListAdapter {
		private String[] questionsArray;
		private String[] answerArray;

		/**
		 * Runs inside onCreateView while the fragment is attached, so getResources can resolve
		 * both arrays.
		 */
		public FaqAdapter() {
			questionsArray = getResources().getStringArray(R.array.questions_array);
			answerArray = getResources().getStringArray(R.array.answer_array);
		}

		@Override
		public int getGroupCount() {
			return questionsArray.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each question has exactly one answer row.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return questionsArray[groupPosition];
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return answerArray[groupPosition];
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// With one child per group this is always 0; hasStableIds returns false, so the list
			// is told these ids are not stable.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list supplies one and inflates a new one otherwise;
			// the text is set on every call because a recycled row still holds another question's
			// text.
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.faq_questions_row, parent, false);
			}

			TextView questiontext = (TextView) convertView.findViewById(R.id.question_text);
			questiontext.setText(questionsArray[groupPosition]);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.faq_answer_row, parent, false);
			}
			TextView answertext = (TextView) convertView.findViewById(R.id.answer_text);
			answertext.setText(answerArray[groupPosition]);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Answer rows do not respond to selection.
			return false;
		}
	}

}

/*
 * Shows one FAQ entry. onCreateView reads the "position" string extra from the hosting activity's
 * intent and parses it to an index. It then looks up the question and answer string resources at
 * that index to fill the title and description views. The index comes from the FAQ list's row
 * position, so both arrays here must keep the same order and length as the question array the list
 * loader builds.
 */
package com.seldato.general.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.uplaysdklib.R;

public class FaqAFragment extends SherlockFragment
{

	View mProgressContainer;

	public FaqAFragment()
	{
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.faqa_fragment, container, false);

		// Questions and answers are paired by index, so entry i of faq_ques must match entry i of
		// faq_ans.
		int faq_ques[] = { R.string.ip_FAQ_Q1, R.string.ip_FAQ_Q2, R.string.ip_FAQ_Q3, R.string.ip_FAQ_Q4, R.string.ip_FAQ_Q5, R.string.ip_FAQ_Q6, R.string.ip_FAQ_Q7,
				R.string.ip_FAQ_Q8, R.string.ip_FAQ_Q9, R.string.ip_FAQ_Q11, R.string.ip_FAQ_Q12 };
		int faq_ans[] = { R.string.ip_FAQ_A1, R.string.ip_FAQ_A2, R.string.ip_FAQ_A3, R.string.ip_FAQ_A4, R.string.ip_FAQ_A5, R.string.ip_FAQ_A6, R.string.ip_FAQ_A7,
				R.string.ip_FAQ_A8, R.string.ip_FAQ_A9, R.string.ip_FAQ_A11, R.string.ip_FAQ_A12 };

		Intent intent = getActivity().getIntent();
		// The position arrives as a string. For example, "3" parses to 3, which selects the fourth
		// question and answer pair.
		String position = intent.getExtras().getString("position");
		int i = Integer.parseInt(position);

		TextView title = (TextView) v.findViewById(R.id.faq_title);
		title.setText(getActivity().getString(faq_ques[i]));

		TextView desc = (TextView) v.findViewById(R.id.faq_description);
		desc.setText(getActivity().getString(faq_ans[i]));

		return v;
	}
}

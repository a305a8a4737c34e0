/*
 * Renders each list row from a tab-separated entry string. The number of tab-separated parts picks
 * one of three layouts: a plain heading, a topic with two fixed direction icons, or an indented
 * topic with state icons chosen by geButtonImageId. Rows are recycled through a ViewHolder kept in
 * the view tag. The row count comes from the items array passed to the superclass, while the text
 * comes from mEntries at the same position, so entries must be at least as long as items.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * An adapter for the array view to handle topic native- foreign translations and buttons
 */
public class TopicArrayAdapter extends ArrayAdapter<String> {
	@SuppressWarnings("unused")
	public static final String TAG = "TopicArrayAdapter";
	private Context mContext;
	LayoutInflater inflater;
	private int mLayoutId;	
	private String[] mItems;
	private CharSequence[] mEntries;
	private int mSelectedPos;	
	/**
	 * When true, the third button is shown and filled in both button layouts.
	 */
	private boolean mHasThird;

	public TopicArrayAdapter(Context context, int layoutResourceId, CharSequence[] entries, String[] items, int selectedPos, boolean hasThird) {
		super(context, layoutResourceId, items);
		mContext = context;
		mLayoutId = layoutResourceId;
		mItems = items;
		mEntries = entries;
		mSelectedPos = selectedPos;
		mHasThird = hasThird;		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {   
		View v = convertView;
		final ViewHolder holder;
		// Inflate and look up the child views once, then keep them in the tag so recycled rows
		// skip findViewById.
		if (v == null) {
			v = inflater.inflate(mLayoutId, parent, false);
			
			holder = new ViewHolder();
			holder.mTopicView = (TextView) v.findViewById(R.id.topic_view);
			holder.mPassiveView = (ImageView) v.findViewById(R.id.passive_button);
			holder.mActiveView = (ImageView) v.findViewById(R.id.active_button);
			holder.mThirdView = (ImageView) v.findViewById(R.id.third_button);
			
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}		
		TextView tv = holder.mTopicView;
		ImageView pb = holder.mPassiveView;
		ImageView ab = holder.mActiveView;
		ImageView tb = holder.mThirdView;
		CharSequence entry = mEntries[position];		
		// The -1 limit keeps trailing empty fields, so "Food\t" yields two parts, not one;
		// "Food\tD\tU" yields three.
		String [] buttonList = entry.toString().split("\t", -1);
		
		if (buttonList.length == 1) {
			tv.setText(entry);
			tv.setPadding(0, 0, 0, 0);
			pb.setVisibility(View.GONE);
			ab.setVisibility(View.GONE);
			tb.setVisibility(View.GONE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22); 
		} else if (buttonList.length == 2){
			// The text is the entry up to the first tab; subSequence keeps any styling spans the
			// CharSequence carries.
			tv.setText(entry.subSequence(0, buttonList[0].length()));
			tv.setPadding(0, 0, 0, 0);
			pb.setVisibility(View.VISIBLE);				
			pb.setImageBitmap(TextNode.sToNative);
			ab.setVisibility(View.VISIBLE);
			ab.setImageBitmap(TextNode.sToForeign);
			if (mHasThird) {
				tb.setImageBitmap(TextNode.sFromThird);
			}
			// Visibility is set in every branch because a recycled row may still hold another
			// layout's settings.
			tb.setVisibility(mHasThird ? View.VISIBLE : View.GONE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22); 
		} else {
			tv.setText(entry.subSequence(0, buttonList[0].length()));
			tv.setPadding(20, 0, 0, 0);
			pb.setImageResource(geButtonImageId(buttonList[1]));
			ab.setImageResource(geButtonImageId(buttonList[2]));
			pb.setVisibility(View.VISIBLE);
			ab.setVisibility(View.VISIBLE);
			if (mHasThird) {
				tb.setImageResource(geButtonImageId(buttonList[3]));
			}
			tb.setVisibility(mHasThird ? View.VISIBLE : View.GONE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);			
		}		
		return v;
	}

	/**
	 * Get the drawable resource corresponding to the state string
	 * @param s state string
	 * @return drawable id
	 */
	private int geButtonImageId(String s) {
		// Any code other than "D", "U" or "u" (case-sensitive) keeps this default drawable.
		int id = R.drawable.btn_radio_on_holo_dark;		
		if (s.equals("D")) { // disabled button
			id = R.drawable.btn_check_on_disabled_holo_dark;
		} else if (s.equals("U")) {
			id = R.drawable.btn_radio_off_holo_dark;
		} else if (s.equals("u")) {
			id = R.drawable.ic_clear_normal;
		}
		return id;
	}

	static class ViewHolder {
		private TextView mTopicView;
		private ImageView mPassiveView;
		private ImageView mActiveView;
		private ImageView mThirdView;
	}

}

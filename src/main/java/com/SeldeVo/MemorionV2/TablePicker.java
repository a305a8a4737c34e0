/*
 * Builds a GridView of text cells from an array of entries, with a prefix on each entry choosing
 * how its cell looks and the preselected index drawn with a highlight background. getTablePicker
 * is static and needs no instance. Its adapter restyles each view on every getView call, so
 * recycled cells never keep text, enabled state or gravity from an earlier position.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * Builds a table picker view based on a GridView
 */
public class TablePicker
{
	private Context mContext;

	public TablePicker(Context context)
	{
		mContext = context;
	}

	public static View getTablePicker(Context context, final CharSequence[] entries, int numEntries, final int preSel)
	{
		// Create view, set size, column layout and orientation
		GridView picker = new GridView(context);

		// Row height for the table entries
		final int funHeight = context.getResources().getDimensionPixelSize(R.dimen.functions_height);

		picker.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The column count comes from numEntries, not entries.length, so when there are more
		// entries than columns the cells wrap into further rows.
		picker.setNumColumns(numEntries);
		picker.setHorizontalSpacing(0);
		picker.setVerticalSpacing(0);
		picker.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		picker.setBackgroundColor(Color.TRANSPARENT);
		picker.setPadding(0, 0, 0, 0);
		picker.setGravity(Gravity.CENTER);

		// The adapter inflates picker_textview for each entry and then overrides its styling per
		// position.
		ListAdapter ca = new ArrayAdapter<CharSequence>(context, R.layout.picker_textview, entries)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Load item view
				TextView item = (TextView) super.getView(position, convertView, parent);
				// Remember the layout's own background on freshly inflated views
				if (convertView == null)
					item.setTag(item.getBackground());

				// Entries starting with "##" are disabled captions, "!!" marks centered entries
				if (entries[position].toString().startsWith("##"))
				{
					// The two-character prefix is cut off and the rest is parsed as HTML inside
					// small tags, so markup in a caption is rendered.
					Spanned text = Html.fromHtml("<small>" + entries[position].toString().substring(2) + "</small>");
					item.setEnabled(false);
					item.setText(text);
					item.setGravity(Gravity.LEFT | Gravity.BOTTOM);
				}
				else if (entries[position].toString().startsWith("!!"))
				{
					item.setText(entries[position].toString().substring(2));
					item.setEnabled(true);
					item.setGravity(Gravity.CENTER);
				}
				else
				{
					item.setText(entries[position]);
					item.setEnabled(true);
					item.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				}

				item.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				// Set background color according to preselection index
				if (position == preSel)
				{
					item.setBackgroundResource(Tools.sButtonColorId);
				}
				else
				{
					// Other cells get back the background stored in the tag at inflation, which
					// clears a highlight left on a recycled view.
					item.setBackgroundDrawable((Drawable) item.getTag());
				}

				// Correct layout params now finally
				AbsListView.LayoutParams lp = (AbsListView.LayoutParams) item.getLayoutParams();
				lp.width = LayoutParams.MATCH_PARENT;
				// This replaces the earlier MATCH_PARENT height, so every cell gets the fixed
				// functions_height row height.
				lp.height = funHeight;
				item.setLayoutParams(lp);
				item.requestLayout();

				return item;
			}
		};

		picker.setAdapter(ca);

		return picker;
	}
}

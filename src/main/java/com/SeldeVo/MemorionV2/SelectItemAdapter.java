/*
 * Binds list rows to the child elements of one ListCat. Each row shows the element's text and
 * extra text, optional icons, and an optional thumbnail that is decoded from file on first display
 * and cached on the element. Highlighted rows come from a position list the caller keeps and may
 * change between redraws. The base ArrayAdapter holds only an array of nulls whose size sets the
 * row count, and getView reads row contents from mCat.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectItemAdapter
    extends ArrayAdapter<String> {

    public static final String TAG = "SelectItemAdapter";

    /**
     * Positions to highlight; the caller's list is stored by reference and read on every getView
     * call.
     */
    private ArrayList<Integer> mSelectedPos;
    private boolean mInSelectionMode;
    /**
     * Keeps the image slot visible, with a placeholder, for elements whose bmpValid is false;
     * elements with a null bmpValid never show one.
     */
    private boolean mHasImagesInList;
    private boolean mSelectFolder;
    private boolean mShowPreviewIcon;   //Shows a preview icon on elements that have a preview
    private int mLayoutId;
    private Context mContext;
    ListCat mCat;
    LayoutInflater inflater;


    public SelectItemAdapter(Context context, int layoutId, ListCat cat,
                             ArrayList<Integer> selectedPos, boolean hasImagesInList,
                             boolean selectFolder, boolean showPreviewIcon, boolean inSelectionMode) {
        // The array's size is the row count the base adapter reports; its entries stay null and
        // are never read here.
        super(context, layoutId, new String[cat.cats.size() + cat.items.size()]);

        mContext = context;
        mLayoutId = layoutId;
        mCat = cat;
        mSelectedPos = selectedPos;
        mInSelectionMode = inSelectionMode;
        mHasImagesInList = hasImagesInList;
        mSelectFolder = selectFolder;
        mShowPreviewIcon = showPreviewIcon;

        inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;

        // A row is inflated only when no recycled one is given; the ViewHolder in the tag saves
        // repeating the four lookups on reuse.
        if (v == null) {
            v = inflater.inflate(mLayoutId, parent, false);

            holder = new ViewHolder();
            holder.mGroupView = (LinearLayout) v.findViewById(R.id.group_view);
            holder.mTextView = (TextView) v.findViewById(R.id.text_view);
            holder.mExtraView = (TextView) v.findViewById(R.id.extra_view);
            holder.mImageView = (ImageView) v.findViewById(R.id.image_view);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        LinearLayout linLayRow = holder.mGroupView;

        // Uses the first colour unless the material scheme is on or sSelectionModeColors is 1; any
        // value above 1 replaces it with the current scheme's darker colour.
        int selectionHighlightColor = (!Settings.sIsMatScheme && Settings.sSelectionModeColors != 1) ?
                Color.argb(169, 8, 192, 255) : Color.argb(255, 13, 73, 161);
        if(Settings.sSelectionModeColors > 1) {
            selectionHighlightColor = Tools.sSchemeDarkerColors[Settings.sColorScheme];
        }

        final boolean rowIsSelected = mSelectedPos.contains(position);
        if( rowIsSelected ) {
            linLayRow.setBackgroundColor(selectionHighlightColor);
        } else {
            // Resource 0 clears the background, which a recycled row may still carry from a
            // selected position.
            linLayRow.setBackgroundResource(0);
        }

        CharSequence listText, listExtra;
        int listIcon = 0;
        int listExtraIcon = 0;
        // Positions at or past the element count fall to the invalid-row branch below.
        if (position < mCat.getElems().size()) {
            ListElem e =mCat.getElem(position);
            if (e instanceof ListCat) {
                if (e instanceof LibCat && ((LibCat) e).hasBg){ //Categories with background get a grey row
                    if( !rowIsSelected ) {
                        linLayRow.setBackgroundColor( Color.argb(50, 150, 150, 150) );
                    }
                }
                listExtraIcon = R.drawable.ic_arrow_right_full;
                listIcon = R.drawable.ic_button_add_mmf;
            } else if(e.hasPreview() && mShowPreviewIcon){
                listExtraIcon = R.drawable.ic_button_preview;
            }
            // Icons are set on every bind, zero meaning none, because a recycled row may still
            // show another element's icons.
            holder.mTextView.setCompoundDrawablesWithIntrinsicBounds(listIcon, 0, 0, 0);
            holder.mExtraView.setCompoundDrawablesWithIntrinsicBounds(0, 0, listExtraIcon, 0);

            listText = e.genListText(mContext);
            if (listText.length() > 0) {
                holder.mTextView.setText(listText);
                holder.mTextView.setVisibility(View.VISIBLE);
            } else {
                holder.mTextView.setVisibility(View.GONE);
            }
            listExtra = e.genListExtra(mContext);
            holder.mExtraView.setText(listExtra);

            Boolean li = e.bmpValid;
            // A null bmpValid always hides the slot; otherwise it shows when bmpValid is true,
            // images are expected in the list, or the element has a file name.
            if (!(li != null && (li || mHasImagesInList || e.bmpFileName != null))) {
                holder.mImageView.setVisibility( View.GONE );
            } else {
                holder.mImageView.setVisibility( View.VISIBLE );
                if( e.bmpValid ) {
                    if (e.bmp == null && e.bmpFileName != null) {
                        try {
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            o.inJustDecodeBounds = true;
                            // This first pass only fills outWidth and outHeight without allocating
                            // pixels.
                            BitmapFactory.decodeFile(e.bmpFileName, o);
                            o.inJustDecodeBounds = false;
                            // Shrinks the longest side to about 100 pixels: a 1600x1200 file gives
                            // 16, while an image under 100 pixels gives 0, which the decoder
                            // treats as 1.
                            o.inSampleSize = Math.max(o.outWidth, o.outHeight) / 100;
                            e.bmp = BitmapFactory.decodeFile(e.bmpFileName, o);
                            e.showBmpLarge = false;
                        } catch (final OutOfMemoryError ex) {
                            e.bmp = null;
                            // A null bmpValid makes later binds hide the slot instead of retrying
                            // the decode.
                            e.bmpValid = null;
                        }
                    }
                    holder.mImageView.setImageBitmap(e.bmp);
                    // The side is 0.3 or 0.6 of the density in dpi: at 320 dpi that is 96 or 192
                    // pixels.
                    int size = Tools.sDm.densityDpi * (e.showBmpLarge ? 6 : 3) / 10;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    lp.rightMargin = 10;
                    holder.mImageView.setLayoutParams(lp);
                } else {
                    holder.mImageView.setImageResource( R.drawable.none );
                    int size = Tools.sDm.densityDpi * 3 / 10;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    lp.rightMargin = 10;
                    holder.mImageView.setLayoutParams(lp);
                }
            }
        } else {
            // Fills a row that has no backing element and clears icons a recycled row may carry.
            holder.mTextView.setText( "<Invalid>" );
            holder.mTextView.setVisibility(View.VISIBLE);
            holder.mExtraView.setText( "" );
            holder.mImageView.setImageResource( R.drawable.none );
            holder.mTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);   //Remove possible icons
            holder.mExtraView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        return v;
    }

    static class ViewHolder{
        private LinearLayout mGroupView;
        private TextView mTextView;
        private TextView mExtraView;
        private ImageView mImageView;
    }


}

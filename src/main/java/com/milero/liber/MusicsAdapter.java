/*
 * Lists tracks stored as marked-up strings and reports taps to a listener. A leading '#' marks a
 * row that is shaded green, hides its button and is never passed to the listener. A leading '@'
 * marks the current row, shaded blue with a pause icon. Text before '|' is shown, and text after
 * it is returned by getItemMusic. setSelectedItem adds or removes the '@' in mDataset;
 * getItemMusic and getItemBrani then call notifyItemChanged, so the row is bound again with the
 * new marks. The button's tag holds its state: null for play, non-null for pause.
 */
package com.milero.liber;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class MusicsAdapter extends RecyclerView.Adapter<MusicsAdapter.ViewHolder> {
    public String[] mDataset;

    public int selectedItem;
    public interface MusicClickListener{
        //The Callback method to notify the container activity of the click
        void onMusicClick(int position, Boolean showing);
    }
    public interface MusicLongClickListener{
        //The Callback method to notify the container activity of the long click
        void onMusicLongClick(int position);
    }
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public int mPosition;
        public TextView mTextView;
        public ImageView mImageView;

        public ViewHolder(View v, int viewType) {
            super(v);
            mImageView = v.findViewById(R.id.imageView);
            mTextView = v.findViewById(R.id.textView1);
            mImageView.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Tapping the button flips its icon and tag; tapping elsewhere on the row first returns a
         * pause button to play. Both branches report showing as false.
         */
        @Override
        public void onClick(View v) {
            int i = getAdapterPosition();
            if (v instanceof ImageView) {
                if (v.getTag()==null) {
                    v.setTag('1');
                    ((ImageView) v).setImageResource(R.mipmap.ic_pause_circle_outline_black_48dp);
                } else {
                    v.setTag(null);
                    ((ImageView) v).setImageResource(R.mipmap.ic_play_circle_outline_black_48dp);
                }
                if (v.getVisibility() == View.VISIBLE) {
                    ItemListClick(i, false);
                }
            } else {
                if (mImageView.getTag() != null) {
                    mImageView.setTag(null);
                    mImageView.setImageResource(R.mipmap.ic_play_circle_outline_black_48dp);
                    ItemListClick(i, false);
                } else {
                    ItemListClick(i, false);
                }
            }
        }
        @Override
        public boolean onLongClick(View view) {
            return false;   //if consumed return true otherwise false
        }
    }
    private MusicClickListener nListener;
    private MusicLongClickListener nLongListener;

    public MusicsAdapter(String[] myDataset) {
        mDataset = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view2, parent, false);
        return new ViewHolder(v, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mPosition = position;
        String s = mDataset[position];
        // Background, tag and icon are reset first, because recycled holders keep whatever the
        // previous row set.
        holder.itemView.setBackgroundResource(android.R.color.transparent);
        holder.mImageView.setTag(null);
        holder.mImageView.setImageResource(R.mipmap.ic_play_circle_outline_black_48dp);
        // Example: "#@Aria|f" is shaded green, then blue, and ends with a visible pause button and
        // the text "Aria", since the '|' branch shows the button again.
        if (s.indexOf('#')==0) {
            holder.itemView.setBackgroundResource(R.color.material_green_100);
            s=s.substring(1);
            holder.mImageView.setVisibility(View.GONE);
        }
        if (s.indexOf('@')==0) {
            holder.itemView.setBackgroundResource(R.color.material_blue_100);
            s=s.substring(1);
            holder.mImageView.setTag('1');
            holder.mImageView.setImageResource(R.mipmap.ic_pause_circle_outline_black_48dp);
        }
        // Visibility changes only here and in the '#' branch, so a row without '|' keeps the
        // visibility its holder last had.
        if (s.indexOf("|")>0) {
            s = s.substring(0, s.indexOf('|'));
            holder.mImageView.setVisibility(View.VISIBLE);
        }
        holder.mTextView.setText(s);
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    public void ItemListClick(int position, Boolean showing) {
        if(nListener!=null){
            String s = mDataset[position];
            if (s.indexOf('#')==0) return;
            // Only rows containing '|' are reported, and rows starting with '#' are skipped even
            // then.
            if (s.indexOf("|")>-1) nListener.onMusicClick(position, showing);
        }
    }

    /**
     * Changes only the stored string; the row is redrawn after a later notify, such as the one in
     * getItemMusic.
     */
    public void setSelectedItem(int position, Boolean select) {
        if (select) {
            if (mDataset[position].indexOf('@')!=0) mDataset[position]='@'+mDataset[position];
        }
        if (!select) {
            if (mDataset[position].indexOf('@')==0) {
                mDataset[position]=mDataset[position].substring(1);
            }
        }
    }

    public String getItemMusic(int position) {
        String s = mDataset[position];
        if (s.indexOf("|")<0) return "";
        notifyItemChanged(position);
        return s.substring(s.indexOf("|")+1);
    }

    /**
     * Returns the shown title without a leading '@'. An entry with no '|' comes back unchanged and
     * triggers no notify.
     */
    public String getItemBrani(int position) {
        String s = mDataset[position];
        if (s.indexOf("|")<0) return s;
        notifyItemChanged(position);
        s = s.substring(0,s.indexOf("|"));
        if (s.indexOf('@')==0) s = s.substring(1);
        return s;
    }

    public void setMusicClickListener(MusicClickListener listener) {
        nListener = listener;
    }
    public void setMusicLongClickListener(MusicLongClickListener listener) {
        nLongListener = listener;
    }
}

/*
 * Lists AuthorOpere entries, showing each getName() with an icon chosen by whether a directory
 * named by getNameDir() exists under the mAuthor path. A tap on the row or on its icon passes the
 * holder's last bound position to the listener set with setItemListClickListener.
 */
package com.milero.liber;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class OperasAdapter extends RecyclerView.Adapter<OperasAdapter.ViewHolder> {
    public AuthorOpere[] mDataset;
    private MusicsAdapter mAdapter;
    private String mAuthor;
    public interface ItemListClickListener{
        //The Callback method to notify the container activity of the click
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public int mPosition;
        public TextView mTextView;
        public TextView sTextView;
        public ImageView mImageView;
        public View mView;
        private int originalHeight = 0;

        public ViewHolder(View v, int viewType) {
            super(v);
            mView = v;
            mImageView = v.findViewById(R.id.imageView);
            mTextView = v.findViewById(R.id.textView1);
            sTextView = v.findViewById(R.id.textView2);

            v.setOnClickListener(this);
            mImageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            ItemListClick( mPosition);
        }
    }
    private ItemListClickListener mListener;

    public OperasAdapter(String myAuthor, AuthorOpere[] myDataset) {
        mDataset = myDataset;
        mAuthor = myAuthor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view1, parent, false);
        ViewHolder vh = new ViewHolder(v, viewType);
        // The icon and its blue color filter are set once per holder. Binding later swaps only the
        // image, so the filter applies to both icons.
        vh.mImageView.setImageResource(R.mipmap.ic_sd_storage_black_24dp);
        vh.mImageView.setColorFilter(ContextCompat.getColor(v.getContext(), R.color.material_blue_300));
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so type 0 is returned for all positions.
        return 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mPosition = position;

        holder.mTextView.setText(mDataset[position].getName());
        // The second line is cleared on every bind, so reused holders never show old text.
        holder.sTextView.setText("");
        // mAuthor is treated as a directory path: the storage icon marks an existing subfolder and
        // the unfold icon a missing one.
        File ofile = new File (new File (mAuthor), mDataset[position].getNameDir());
        if (ofile.exists()) {
            holder.mImageView.setImageResource(R.mipmap.ic_sd_storage_black_24dp);
        } else {
            holder.mImageView.setImageResource(R.mipmap.ic_unfold_more_black_48dp);
        }
        holder.mView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    public void ItemListClick(int position) {
        if(mListener!=null){
            mListener.onItemClick(position);
        }
    }

    public void setItemListClickListener(ItemListClickListener listener) {
        mListener = listener;
    }
}

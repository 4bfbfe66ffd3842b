/*
 * Shows an array of strings as rows: the title is the text after the first '=', and the subtitle
 * is that text reordered by author(). The same reordered text names a file under mPath.
 * onBindViewHolder uses hasOffLineData and isConnected to dim the row icon when there is neither
 * that file nor a network. Each holder keeps the position it was last bound to and passes it
 * through ItemListClick to the listener, if one is set.
 */
package com.milero.liber;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class AuthorsAdapter extends RecyclerView.Adapter<AuthorsAdapter.ViewHolder> {
    private String[] mDataset;
    private File mPath;
    public interface ItemListClickListener{
        //The Callback method to notify the container activity of the click
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public int mPosition;
        public TextView mTextView;
        public TextView sTextView;
        public ImageView mImageView;
        public View mView;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            mTextView = v.findViewById(R.id.textView1);
            sTextView = v.findViewById(R.id.textView2);
            mImageView = v.findViewById(R.id.imageView);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            ItemListClick( mPosition);
        }
    }
    private ItemListClickListener mListener;

    public AuthorsAdapter(String[] myDataset, File aPath) {
        mDataset = myDataset;
        mPath = aPath;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view, parent, false);
        // Returning false leaves the touch unconsumed, so the click listener set in ViewHolder
        // still fires.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        return new ViewHolder(v);
    }

    /**
     * Reorders "surname, names" text, so "Verdi, Giuseppe" becomes "Giuseppe Verdi". Text after
     * ':' is placed between the two parts, and the character just before ':' is dropped, so
     * "Rossi, Mario :A" gives "Mario A Rossi". Without a comma the surname part is discarded and
     * only the ':' part is kept.
     */
    public static String author (String s) {
        if (s.indexOf('=')>0) s = s.substring(s.indexOf('=')+1);
        String su="";
        if (s.indexOf(':')>0) {
            su=s.substring(s.indexOf(':')+1)+" ";
            s=s.substring(0, s.indexOf(':')-1);
        }
        // Everything from ", vedi" onward is cut before the comma split.
        if (s.indexOf(", vedi")>0) {
            s=s.substring(0, s.indexOf(", vedi"));
        }
        String x = "";
        if (s.indexOf(',')>0) {
            x = s.substring(s.indexOf(',')+1);
            s = s.substring(0, s.indexOf(','));
        } else s = "";
        x = x+" "+su+s;
        if (x.indexOf(' ')==0) x = x.substring(1);
        return x;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mPosition = position;
        String s = mDataset[position];
        // Keeps only what follows the first '='. With no '=', indexOf gives -1 and the whole
        // string is kept.
        s = s.substring(s.indexOf('=') + 1);
        holder.mTextView.setText(s);
        holder.sTextView.setText(author(s));
        holder.mView.setTag(position);
        holder.mImageView.setImageResource(R.mipmap.ic_menu_moreoverflow_normal_holo_light);
        // The icon gets full alpha when a local file exists or the network is up; otherwise alpha
        // 50 dims it.
        if  (hasOffLineData(position) ||  isConnected(holder.mView.getContext())) {
            holder.mImageView.setImageAlpha(250);
        } else {
            holder.mImageView.setImageAlpha(50);
        }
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

    public boolean hasOffLineData (int position){
        String s = mDataset[position];
        s = s.substring(s.indexOf('=') + 1);
        File file = new File(mPath, author(s));
        return file.exists();
    }

    /**
     * True only when an active network exists and is Wi-Fi or mobile; any other network type
     * counts as offline.
     */
    public static boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null
                && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }
}

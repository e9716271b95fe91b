/*
 * Backs a set of picked image Uris, ending in an add placeholder cell while fewer than maxSize
 * photos are held. getView renders a thumbnail for each Uri. When deletion is allowed, it also
 * shows a delete button that notifies the listener, drops the Uri and refreshes. The placeholder
 * cell gets the gray add icon. The second constructor and setData store the caller's list itself,
 * so both sides see the same Uris.
 */
package com.tellatra.fitness.coach.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.utils.HYImageUtil;

import java.util.ArrayList;

/**
 * 照片列表适配器
 */

public class AddPhotoAdapter extends BaseAdapter
{
    /**
     * Cap on the number of photos, which is also the cell count once it is reached.
     */
    private int maxSize = 9;
    private boolean canDel = true;
    private Context ctx;
    private ArrayList<Uri> data;
    private OnItemDeleteListener deleteListener;

    public AddPhotoAdapter(Context ctx, OnItemDeleteListener listener)
    {
        this.ctx = ctx;
        data = new ArrayList<>();
        this.deleteListener = listener;
    }

    public AddPhotoAdapter(Context ctx, ArrayList<Uri> data, OnItemDeleteListener listener)
    {
        this.ctx = ctx;
        this.data = data;
        this.deleteListener = listener;
    }

    @Override
    public int getCount()
    {
        // With maxSize 9, three photos give four cells, the fourth being the placeholder; nine
        // photos give nine cells and no placeholder.
        return data.size() < maxSize ? data.size() + 1 : maxSize;
    }

    @Override
    public Uri getItem(int position)
    {
        // Positions past the last Uri are the placeholder, signalled by null.
        return position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View ret = LayoutInflater.from(ctx).inflate(R.layout.listitem_add_photo, parent, false);

        ImageView ivPic = (ImageView) ret.findViewById(R.id.photo_iv_photo);
        Uri uri = getItem(position);
        if (uri != null) {
            Bitmap bm = HYImageUtil.createImageThumbnail(ctx, uri, -1, 64 * 1024);
            ivPic.setImageBitmap(bm);
            if (canDel) {
                ImageView ivDel = (ImageView) ret.findViewById(R.id.photo_iv_del);
                ivDel.setVisibility(View.VISIBLE);
                // The position is stored in the tag and read back on click, so the delete handler
                // uses the index this cell was built for.
                ivDel.setTag(position);
                ivDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        final int position = (int) v.getTag();
                        // The listener runs before removal, so the Uri at that index is still in
                        // the list when it is notified.
                        deleteListener.onDelete(position);
                        removeData(position);
                        notifyDataSetChanged();
                    }
                });
            }
        } else {
            ivPic.setImageResource(R.mipmap.ic_tianjia_gray_204x204);
        }
        return ret;
    }

    public int getDataCount()
    {
        return data.size();
    }

    public void setData(ArrayList<Uri> data)
    {
        // Only the list reference is replaced here; the adapter is not refreshed.
        this.data = data;
    }

    public void addData(int location, Uri uri)
    {
        // The index must be from 0 to the current size; ArrayList.add throws for anything outside
        // that range.
        this.data.add(location, uri);
    }

    public void removeData(int location)
    {
        data.remove(location);
    }

    public void setMaxSize(int maxSize)
    {
        // Zero or negative values are ignored, and the previous cap is kept.
        if (maxSize > 0) {
            this.maxSize = maxSize;
        }
    }

    public void setCanDel(boolean canDel)
    {
        this.canDel = canDel;
    }

    public interface OnItemDeleteListener
    {
        void onDelete(int position);
    }
}

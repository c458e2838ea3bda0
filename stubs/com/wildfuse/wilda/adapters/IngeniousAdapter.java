// Stands in for the wilda library's IngeniousAdapter: one list adapter chaining single views and other adapters in order.
package com.wildfuse.wilda.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class IngeniousAdapter extends BaseAdapter {

    /** Each piece is a View (one row) or a ListAdapter (its rows). */
    private final ArrayList<Object> mPieces = new ArrayList<Object>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public IngeniousAdapter() {
    }

    public void add(View view) {
        mPieces.add(view);
        notifyDataSetChanged();
    }

    public void add(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    public void clear() {
        for (Object piece : mPieces) {
            if (piece instanceof ListAdapter) {
                ((ListAdapter) piece).unregisterDataSetObserver(mObserver);
            }
        }
        mPieces.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object piece : mPieces) {
            count += piece instanceof ListAdapter ? ((ListAdapter) piece).getCount() : 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] local = new int[1];
        Object piece = pieceAt(position, local);
        return piece instanceof ListAdapter ? ((ListAdapter) piece).getItem(local[0]) : piece;
    }

    @Override
    public long getItemId(int position) {
        int[] local = new int[1];
        Object piece = pieceAt(position, local);
        return piece instanceof ListAdapter ? ((ListAdapter) piece).getItemId(local[0]) : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = new int[1];
        Object piece = pieceAt(position, local);
        return piece instanceof ListAdapter ? ((ListAdapter) piece).getView(local[0], convertView, parent) : (View) piece;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = new int[1];
        Object piece = pieceAt(position, local);
        return !(piece instanceof ListAdapter) || ((ListAdapter) piece).isEnabled(local[0]);
    }

    /**
     * Each adapter's view types follow those of the adapters before it; single views are never
     * recycled.
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Object piece : mPieces) {
            if (piece instanceof ListAdapter) {
                count += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        return Math.max(1, count);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (Object piece : mPieces) {
            if (piece instanceof ListAdapter) {
                ListAdapter adapter = (ListAdapter) piece;
                if (position < adapter.getCount()) {
                    int type = adapter.getItemViewType(position);
                    return type < 0 ? type : offset + type;
                }
                position -= adapter.getCount();
                offset += adapter.getViewTypeCount();
            } else if (position-- == 0) {
                return IGNORE_ITEM_VIEW_TYPE;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    private Object pieceAt(int position, int[] local) {
        for (Object piece : mPieces) {
            int count = piece instanceof ListAdapter ? ((ListAdapter) piece).getCount() : 1;
            if (position < count) {
                local[0] = position;
                return piece;
            }
            position -= count;
        }
        throw new IndexOutOfBoundsException();
    }
}

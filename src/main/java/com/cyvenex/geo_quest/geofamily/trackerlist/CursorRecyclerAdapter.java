/*
 * Feeds a RecyclerView from a database Cursor. Item count, stable ids and binding all read the
 * current cursor, and subclasses supply only bindView, which receives the cursor already moved to
 * the row being bound. A DataSetObserver registered on the current cursor sets or clears the
 * shared dataValid flag and triggers a full refresh whenever the cursor reports a change or
 * invalidation. Data is replaced through swapCursor, which moves the observer to the new cursor
 * and returns the old one, or through changeCursor, which also closes the old one.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
    private Context context;
    private Cursor cursor;
    /**
     * Gates every read of the cursor. It is false while there is no cursor or after the cursor
     * reports invalidation, and in either case getItemCount reports zero items.
     */
    private boolean dataValid = false;
    /**
     * Index of the _id column that getItemId reads; -1 means there is no cursor.
     */
    private int rowIdColumn = -1;
    private final DataSetObserver changeObserver;

    //-------------------------------------------------------

    public CursorRecyclerAdapter(Context context, Cursor cursor)
    {
        this.context = context;
        this.cursor = cursor;
        this.changeObserver = new CursorObserver();
        if (this.cursor != null)
        {
            this.dataValid = true;
            // getColumnIndex returns -1 when the cursor has no _id column, whereas swapCursor uses
            // getColumnIndexOrThrow and throws in the same situation.
            this.rowIdColumn = cursor.getColumnIndex(BaseColumns._ID);
            this.cursor.registerDataSetObserver(this.changeObserver);
        }
    }

    //-------------------------------------------------------

    public abstract void bindView(VH viewHolder, Cursor cursor, int position);

    //-------------------------------------------------------

    public void changeCursor(Cursor cursor)
    {
        // The old cursor is closed only after the swap, so the adapter no longer references it by
        // the time it is closed.
        Cursor old = this.swapCursor(cursor);
        if (old != null)
        {
            old.close();
        }

    }

    //-------------------------------------------------------

    // Returns the previous cursor, or null if the given cursor is already in use.
    public Cursor swapCursor(Cursor newCursor)
    {
        // Passing the current cursor again does nothing and returns null, which also keeps
        // changeCursor from closing the cursor still in use.
        if (newCursor == this.cursor)
        {
            return null;
        }
        else
        {
            Cursor oldCursor = this.cursor;
            if (oldCursor != null && this.changeObserver != null)
            {
                // Unregistering first stops a retired cursor from later changing dataValid or
                // triggering refreshes for rows no longer shown.
                oldCursor.unregisterDataSetObserver(this.changeObserver);
            }

            this.cursor = newCursor;
            if (newCursor != null)
            {
                if (this.changeObserver != null)
                {
                    newCursor.registerDataSetObserver(this.changeObserver);
                }

                this.rowIdColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
                this.dataValid = true;
                notifyDataSetChanged();
            }
            else
            {
                // With a null cursor the adapter reports zero items until another cursor is
                // swapped in.
                this.rowIdColumn = -1;
                this.dataValid = false;
                notifyDataSetChanged();
            }

            return oldCursor;
        }
    }

    //-------------------------------------------------------

    @Override
    public int getItemCount()
    {
        return this.dataValid && this.cursor != null ? this.cursor.getCount() : 0;
    }

    //-------------------------------------------------------

    @Override
    public long getItemId(int position)
    {
        // moveToPosition fails for an out-of-range position, and the id then falls back to 0.
        if (this.dataValid && this.cursor != null && this.cursor.moveToPosition(position))
        {
            return this.cursor.getLong(this.rowIdColumn);
        }
        else
        {
            return 0L;
        }
    }

    //-------------------------------------------------------

    @Override
    public void onBindViewHolder(VH holder, int position)
    {
        // getItemCount is 0 while the data is invalid, so a bind request here means the caller
        // went past the reported count.
        if (!this.dataValid)
        {
            throw new IllegalStateException("onBindViewHolder should only be called when the cursor is valid.");
        }
        else if (!this.cursor.moveToPosition(position))
        {
            throw new IllegalStateException("couldn't move cursor to position: " + position);
        }
        else
        {
            this.bindView(holder, this.cursor, position);
        }
    }

    //----------------------------------------------------------------------------------------

    private class CursorObserver extends DataSetObserver
    {
        CursorObserver()
        {
        }

        @Override
        public void onChanged()
        {
            super.onChanged();
            // The flag is updated before notifying, so getItemCount already reflects the new state
            // during the refresh.
            CursorRecyclerAdapter.this.dataValid = true;
            CursorRecyclerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated()
        {
            super.onInvalidated();
            CursorRecyclerAdapter.this.dataValid = false;
            CursorRecyclerAdapter.this.notifyDataSetChanged();
        }
    }

}

/*
 * Adapts Android's Filter to any object that can run a query for a constraint and swap its
 * displayed cursor, reached through CursorAccessor. performFiltering runs the query, which Filter
 * does off the UI thread, and publishResults hands the resulting cursor back to the accessor on
 * the UI thread.
 */
package app.cursor;

import android.database.Cursor;
import android.widget.Filter;

/**
 * <p>Subclass of {@link Filter} that uses the {@link CursorFilter.CursorAccessor} interface to
 * interact with cursors and filter them on demand.</p>
 *
 */
class CursorFilter extends Filter {
    /**
     * Receives every query, conversion and cursor swap; it is set once by the constructor.
     */
    CursorAccessor mAccessor;

    CursorFilter(CursorAccessor cursorAccessor) {
        mAccessor = cursorAccessor;
    }

    /**
     * Contract to access and filter cursors.
     */
    interface CursorAccessor {
        Cursor getCursor();

        Cursor runQuery(CharSequence query);

        CharSequence convertToString(Cursor cursor);

        void changeCursor(Cursor cursor);
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return mAccessor.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = mAccessor.runQuery(constraint);

        FilterResults results = new FilterResults();
        // A null query result is reported as zero matches, and publishResults then keeps the
        // current cursor.
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = mAccessor.getCursor();

        // Skipping the swap when the query returned the cursor already shown avoids replacing a
        // cursor with itself.
        if (results.values != null && results.values != oldCursor) {
            mAccessor.changeCursor((Cursor) results.values);
        }
    }
}

/*
 * Backs a Spinner with a list of strings that can only grow. The closed view and the drop-down
 * rows both come from row, which uses the platform's standard spinner layouts. row reuses a
 * recycled row when one is given, and each item's id is its position.
 */
package kr.solderia.app.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter of plain strings. Each addItem/addItems call appends one item.
 */
public class YourObjectSpinner2Adapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<String> items = new ArrayList<>();

    public YourObjectSpinner2Adapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /** Appends one item; the caller calls notifyDataSetChanged when done. */
    public void addItem(String item) {
        items.add(item);
    }

    /** Appends one item and refreshes the spinner. */
    public void addItems(String item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions can serve as ids because items are only ever appended, never removed or
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    private View row(int layout, int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is none to reuse; a reused row only has its text
        // replaced. Both layouts contain android.R.id.text1, which the cast relies on.
        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(items.get(position));
        return convertView;
    }
}

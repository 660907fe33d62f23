/*
 * Keeps the list of discovered servers shown in the servers panel and turns each entry, a string
 * of the form "address@name", into a row with two text fields. setServersList swaps in a new list
 * only when its contents differ from the current one, and then notifies the list view so it
 * redraws. getView reuses recycled rows and fills them by splitting the entry on "@". The list is
 * replaced wholesale rather than edited in place.
 */
package com.torveren.callerid._3_Sections._3_ServersPanel;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torveren.callerid.R;

import java.util.ArrayList;

class ServerRowAdapter extends BaseAdapter {

    private ArrayList<String> serversList = new ArrayList<>();
    private final LayoutInflater layoutInflater;


    ServerRowAdapter(Context context) {
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Compares the two lists element by element, treating two nulls as equal. It returns true only
     * when the list was replaced. For example, current ["a","b"] and new ["a","c"] match in size,
     * differ at index 1, and so get replaced.
     */
    boolean setServersList(ArrayList<String> newServersList) {

        boolean listUpdated = false;

        synchronized (this) {
            boolean areEqual = serversList.size() == newServersList.size();
            if(areEqual) {
                for(int i = 0; i < serversList.size() && areEqual; i++) {
                    String currentItem = serversList.get(i);
                    String newItem = newServersList.get(i);
                    areEqual = currentItem == null ? newItem == null : currentItem.equals(newItem);
                }
            }
            if(!areEqual){
                // Stores a copy, so later changes to the caller's list do not alter the rows until
                // this method is called again.
                this.serversList = new ArrayList<>(newServersList);
                notifyDataSetChanged();
                listUpdated = true;
                Log.i("CallerIDLog", "LIST UPDATED");
            }
        }

        return listUpdated;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.server_item, null);
        }

        TextView ipTextView = convertView.findViewById(R.id.server_ip_text);
        TextView nameTextView = convertView.findViewById(R.id.server_name_text);

        String[] currentItemComponents = getItem(position).split("@");

        ipTextView.setText(currentItemComponents.length > 0 ? currentItemComponents[0] : "");
        nameTextView.setText(currentItemComponents.length > 1 ? currentItemComponents[1] : "");

        return convertView;
    }

    @Override
    public int getCount() {
        return serversList.size();
    }

    @Override
    public String getItem(int position) {
        // Returns null for a position past the end instead of throwing.
        return serversList.size() > position ? serversList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable when the list is replaced.
        return position;
    }
}

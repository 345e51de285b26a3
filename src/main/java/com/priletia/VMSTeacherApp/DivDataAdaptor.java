package com.priletia.VMSTeacherApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Shows each DivData label upper-cased in a CheckedTextView from the divlist layout.
 */
public class DivDataAdaptor extends ArrayAdapter<DivData> {
    private Context Mcontext;
    public DivDataAdaptor(Context context, int resource, ArrayList<DivData> arrayList){
        // initialize the ArrayAdapter's internal storage for the context and the list.
        // the second argument is used when the ArrayAdapter is populating a single TextView.
        // Because this is a custom adapter with its own layout, the adapter is not
        // going to use this second argument, so it can be any value. Here, we used 0.
        super(context, 0, arrayList);

        try {
            Mcontext = context;
        }catch (Exception ex){
            Logger.log(ex.toString(),true);
        }
    }
    /**
     * Provides a view for an AdapterView (ListView, GridView, etc.)
     *
     * @param position The AdapterView position that is requesting a view
     * @param convertView The recycled view to populate.
     (search online for "android view recycling" to learn more)
     * @param parent The parent ViewGroup that is used for inflation.
     * @return The View for the position in the AdapterView.
     */
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        try {

            DivData currentDiv = getItem(position);

            // Recycled rows are reused and only their text is reset here. Any checked state stays
            // with the view and the list.
            if (convertView == null) {
                convertView = LayoutInflater.from(Mcontext).inflate(
                        R.layout.divlist, parent, false);
            }


            CheckedTextView divName = convertView.findViewById(R.id.divName);
            divName.setText(currentDiv.DivName.toUpperCase());

            return convertView;
        }catch (Exception ex) {
            Logger.log(ex.toString(),true);
        }

        // Reached only after an exception above has been logged.
        return null;
    }
}

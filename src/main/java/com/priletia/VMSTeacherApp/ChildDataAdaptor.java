package com.priletia.VMSTeacherApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Shows each ChildData as upper-cased name and info text in the list_member_name layout.
 */
public class ChildDataAdaptor extends ArrayAdapter<ChildData> {
    private Context Mcontext;
    public ChildDataAdaptor(Context context, int resource, ArrayList<ChildData> arrayList) {
        // initialize the ArrayAdapter's internal storage for the context and the list.
        // the second argument is used when the ArrayAdapter is populating a single TextView.
        // Because this is a custom adapter for two TextViews, the adapter is not
        // going to use this second argument, so it can be any value. Here, we used 0.
        super(context, 0, arrayList);

        try {
            Mcontext = context;
        } catch (Exception ex) {
            Logger.log(ex.toString(), true);
        }
    }

    /**
     * Provides a view for an AdapterView (ListView, GridView, etc.)
     *
     * @param position    The AdapterView position that is requesting a view
     * @param convertView The recycled view to populate.
     *                    (search online for "android view recycling" to learn more)
     * @param parent      The parent ViewGroup that is used for inflation.
     * @return The View for the position in the AdapterView.
     */
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        try {
            ChildData currentstudent = getItem(position);


            // Inflates only when no recycled row is supplied. A recycled row still holds old text,
            // so every field must be set on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(Mcontext).inflate(
                        R.layout.list_member_name, parent, false);
            }

            TextView name = convertView.findViewById(R.id.member_name);
            // toUpperCase uses the device's default locale, so the output can differ by language,
            // for example a Turkish dotted i.
            name.setText(currentstudent.ChildName.toUpperCase());


            TextView details = convertView.findViewById(R.id.member_details);
            details.setText(currentstudent.ChildInfo.toUpperCase());

            return convertView;
        } catch (Exception ex) {
            Logger.log(ex.toString(), true);
        }

        // Reached only after an exception above has been logged.
        return null;
    }
}

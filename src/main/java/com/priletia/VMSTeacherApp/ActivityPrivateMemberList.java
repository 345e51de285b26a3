/*
 * Lets the user pick a child of the current branch from the local database and hands the choice
 * back to the launching activity. The list comes from a join of CHILDLIST with CLASS that leaves
 * out deleted rows, and it is queried again on every change in the search box using a name filter.
 * Tapping a row adds the child ID and MODULENAME SELECTCHILD to the launching intent, sets
 * RESULT_OK and finishes.
 */
package com.priletia.VMSTeacherApp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public class ActivityPrivateMemberList extends Activity{

    /**
     * The launching intent is reused as the result intent, so the caller gets back its own extras
     * plus ID and MODULENAME.
     */
    Intent ModuleCalledFromIntent;
    /**
     * Backing list for the adapter; PopulateChildData replaces it and hands the new list to a
     * fresh adapter.
     */
    private ArrayList<ChildData> ArrayChildData = new ArrayList<ChildData>();
    private ChildDataAdaptor ArrayChildDataAdaptor;

    private ListView lvPrivateMemberList;
    private EditText txtSearch;

    private String FileCategory = "";
    private String TranId = "";

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_private_member_list);

            ModuleCalledFromIntent = getIntent();

            ImageView imgPrivateMember = (ImageView) findViewById(R.id.imgPrivateMember);
            ShowPrivateMemberList();
        }
        catch(Exception ex)
        {
            Logger.log("[ActivityPrivateMemberList]:[onCreate]: "+ex.toString(), true);
        }
    }

    /**
     * The adapter must be created and attached before FillChildData runs, because FillChildData
     * clears and adds rows through ArrayChildDataAdaptor.
     */
    private void PopulateChildData()
    {
        try {
            ArrayChildData = new ArrayList<ChildData>();
            ArrayChildDataAdaptor = new ChildDataAdaptor(this, 0, ArrayChildData);
            lvPrivateMemberList.setAdapter(ArrayChildDataAdaptor);
            FillChildData("");

            lvPrivateMemberList
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position,
                                                long id) {

                            try {
                                // position indexes ArrayChildData, the same list that was given to
                                // the adapter, so the tapped row and the stored child line up.
                                ModuleCalledFromIntent.putExtra("ID", ArrayChildData
                                        .get(position).ChildID);
                                ModuleCalledFromIntent.putExtra("MODULENAME","SELECTCHILD");
                                setResult(RESULT_OK, ModuleCalledFromIntent);
                                finish();





                            } catch (Exception ex) {
                                Logger.log("SelectChild OnClickList "+ex.toString(), true);
                            }

                        }
                    });
        } catch (Exception ex) {
            Logger.log("PopulateData "+ex.toString(), true);
        }
    }

    /**
     * An empty filter lists every non-deleted child in the branch. Any other text adds a name LIKE
     * '%text%' condition with single quotes doubled, so O'Neil becomes LIKE '%O''Neil%'.
     */
    private void FillChildData(String FilterStr)
    {
        Cursor cur = null;
        try {
            String SQL = "";

            VMS3DB db = VMS3DB.getInstance(PubVar.AppSettings.AppContext);

            // Clearing first makes each search replace the list instead of adding to it.
            ArrayChildDataAdaptor.clear();
            if (FilterStr.length() > 0)
                SQL = "SELECT CHILDNAME,'Std: ' || c.classname || ' ' || c.DIVNAME || ' Parent 1:' || PARENT1NAME AS CHILDINFO, CHILDID " +
                        "  FROM CHILDLIST CL, CLASS C " +
                        "  WHERE CL.CLASSID=C.CLASSID and CL.DIV = C.DIVID AND CL.DELETED <> '1' " +
                        "  AND BRANCHID = '%%branchid%%' and CHILDNAME LIKE '%" + FilterStr.replace("'", "''") + "%' ORDER BY classname ";
            else
                SQL = "SELECT CHILDNAME,'Std: ' || c.classname || ' ' || c.DIVNAME || ' Parent 1:' || PARENT1NAME AS CHILDINFO, CHILDID " +
                        " FROM CHILDLIST CL, CLASS C " +
                        " WHERE CL.CLASSID=C.CLASSID and CL.DIV = C.DIVID AND CL.DELETED <> '1' " +
                        " AND BRANCHID = '%%branchid%%' " +
                        " ORDER BY classname ";
            // The placeholder is replaced case-insensitively with the profile's branch ID before
            // the query runs.
            SQL = SQL.replaceAll("(?i)%%branchid%%",PubVar.Profile.BranchID);

            cur = db.FireQuery(SQL);
            if (cur != null && cur.getCount() >= 0)
            {
                do
                {
                    ChildData cd = new ChildData(cur);
                    ArrayChildDataAdaptor.add(cd);
                } while (cur.moveToNext());

                // Tells the ListView to redraw with the rows that were just added.
                ArrayChildDataAdaptor.notifyDataSetChanged();
            }
        }
        catch(Exception ex) {
            Logger.log("Error in [FIllChildData] in ActivityPrivateMemberList"+ex.toString(), true);
        }
        finally {
            // The cursor is closed on every path, including after an exception.
            if (cur != null) cur.close();
        }
    }

    /**
     * Inflates the layout, finds the list and search box, and fills the list unfiltered before
     * attaching the text watcher.
     */
    private void ShowPrivateMemberList()
    {
        try
        {

            setContentView(R.layout.activity_private_member_list);
            lvPrivateMemberList = (ListView) findViewById(R.id.listViewPrivateMemberList);

            txtSearch = (EditText) findViewById(R.id.inputMemberSearch);


            PopulateChildData();

            txtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable arg0) {
                }
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }
                @Override
                public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3)
                {
                    try
                    {
                        // Every keystroke runs a new database query with the full current search
                        // text.
                        FillChildData(text.toString());
                    }
                    catch (Exception ex)
                    {
                        Logger.Console("TextChange " + ex.toString());
                    }
                }
            });

        }
        catch(Exception ex)
        {
            Logger.log("[ActivityPrivateMemberList]:[ShowPrivateMemberList]: "+ex.toString(), true);
        }
    }

}

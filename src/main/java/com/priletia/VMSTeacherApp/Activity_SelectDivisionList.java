/*
 * Shows the divisions of one class as a multi-select list and returns the chosen division IDs to
 * the activity that started it for a result. onCreate reads the class from the intent, falling
 * back to it when the profile has no class ID, then builds the list from a database query. Item
 * clicks keep selectedDivsionID in step with the row check marks. The submit click joins the IDs
 * into the launching intent and returns it with MODULENAME "SELECTDIVISION".
 */
package com.priletia.VMSTeacherApp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Activity_SelectDivisionList extends Activity implements
		View.OnClickListener {
	private ListView lvDivisionList;
	private DivDataAdaptor ArrayDivDataAdaptor;
	private String strInternalCategoryName = "";
	private ArrayList<DivData> ArrayDivData = new ArrayList<DivData>();
	/**
	 * The launching intent is reused as the result intent, so any extras it arrived with are
	 * returned alongside ID and MODULENAME.
	 */
	Intent ModuleCalledFromIntent;
	/**
	 * Holds the DivId of each row currently checked; it is filled by item clicks and read only on
	 * submit.
	 */
	ArrayList<String> selectedDivsionID = new ArrayList<String>();
	CheckedTextView ctv;
	String Classname = "";
	String Classid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_div_list);
			ModuleCalledFromIntent = getIntent();

			Classname = PubFun.GetIntentData("classname", getIntent());
			Classid = PubFun.GetIntentData("ID", getIntent());
			((TextView) findViewById(R.id.playschoolnamediv))
					.setText("Select Division For " + PubVar.Profile.ClassName);
			selectedDivsionID.clear();
			ShowDivisionList();
		} catch (Exception e) {
			Logger.log("[ActivityPrivateMemberList]:[onCreate]: "
					+ e.toString(), true);
		}
	}

	@SuppressWarnings("static-access")
	private void ShowDivisionList() {
		try {
			lvDivisionList = (ListView) findViewById(R.id.listViewDivList);

			PopulateDivisionData();

		} catch (Exception e) {
			Logger.log("[ActivityPrivateMemberList]:[ShowDivisionList]: "
					+ e.toString(), true);
		}
	}

	private void PopulateDivisionData() {
		try {
			ArrayDivData = new ArrayList<DivData>();
			ArrayDivDataAdaptor = new DivDataAdaptor(this, 0, ArrayDivData);
			lvDivisionList.setAdapter(ArrayDivDataAdaptor);
			lvDivisionList.setItemsCanFocus(false);
			// Multiple-choice mode makes each row toggle its checked state, so the click listener
			// can read the new state from the row view.
			lvDivisionList.setChoiceMode(lvDivisionList.CHOICE_MODE_MULTIPLE);

			FillChildData("");

			lvDivisionList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> a, View v,
								int position, long id) {
							try {
								ctv = (CheckedTextView) v;
								// A row that is now checked adds its DivId, and an unchecked one
								// removes it, so the list mirrors the visible check marks.
								if (ctv.isChecked()) {
									selectedDivsionID
											.add(ArrayDivData.get(position).DivId);
								} else {
									removeFromList(ArrayDivData.get(position).DivId);
								}
							} catch (Exception e) {
								Logger.log(
										"SelectChild OnClickList "
												+ e.toString(), true);
							}
						}
					});

		} catch (Exception e) {
			Logger.log("PopulateData " + e.toString(), true);
		}

	}

	private void removeFromList(String divid) {
		for (int i = 0; i < selectedDivsionID.size(); i++) {
			// The match ignores case, consistent with how IDs are compared elsewhere in these
			// screens.
			if (selectedDivsionID.get(i).equalsIgnoreCase(divid)) {
				selectedDivsionID.remove(i);
			}
		}
	}

	private void FillChildData(String Filter) {

		try {
			VMS3DB ds = VMS3DB.getInstance(this);
			ArrayDivDataAdaptor.clear();
			Cursor curDivData;

			// The profile's class ID takes priority; the intent's "ID" is used only when the
			// profile value is empty.
			if(PubVar.Profile.ClassID.length()<=0)
			{
				PubVar.Profile.ClassID=Classid;
			}
			// Only divisions of the class that have at least one active child in this branch
			String queryPAI = "SELECT DISTINCT DIVID,DIVNAME, ifnull((Select count(ChildID) from CHILDLIST CH where CH.DELETED <> '1' AND CH.Div=c.Divid and CH.ClassID=C.Classid and ch.branchid='"+PubVar.Profile.BranchID+"' ),0) as CHILDCOUNT FROM CLASS c WHERE CLASSID = "+ PubVar.Profile.ClassID + " and childcount > 0 ";

			
			// The selection ends up holding DIVID, DIVNAME and CHILDCOUNT per division, and
			// DivData is built from each row.
			curDivData = ds.FireQuery(queryPAI);

			if (curDivData != null) {
				if (curDivData.getCount() > 0) {
					// The do-while reads the current row before advancing, so it relies on the
					// cursor already sitting on its first row.
					do {
						ArrayDivDataAdaptor.add(new DivData(curDivData));
					} while (curDivData.moveToNext());
				} else {
					Logger.log("*****curDivDataCount is less than 1*****",
							true);
				}
				// notifyDataSetChanged runs even when no rows were added, so the cleared list
				// shows as empty.
				ArrayDivDataAdaptor.notifyDataSetChanged();
				curDivData.close();
			} else {
				Logger.log("*****DIVISION DATA IS NULL*****", true);
			}
		} catch (Exception e) {
			Logger.log("Error in [FIllChildData] in ActivityPrivateMemberList"
					+ e.toString(), true);
		}

	}

	@Override
	public void onClick(View v) {
		int ID = v.getId();
		switch (ID) {
		case R.id.divSubmit:
			if (selectedDivsionID.size() > 0) {
				String divisionIDS = "";
				for (int i = 0; i < selectedDivsionID.size(); i++) {
					// Each ID is followed by a comma, so the IDs "3" and "7" become "3,7,", with a
					// trailing separator.
					divisionIDS = divisionIDS + selectedDivsionID.get(i) + ",";
				}

				ModuleCalledFromIntent.putExtra("ID", divisionIDS);
				ModuleCalledFromIntent.putExtra("MODULENAME", "SELECTDIVISION");
				setResult(RESULT_OK, ModuleCalledFromIntent);
				finish();
			} else {
				Toast.makeText(this, "Please select any one of division",
						Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}
	}
}

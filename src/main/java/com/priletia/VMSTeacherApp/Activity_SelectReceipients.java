/*
 * Lets a teacher choose who receives the transaction named by TRANID, in the category named by
 * FILECATEGORY. The choices are a child list, a class followed by its divisions, or the whole
 * branch. Each choice is recorded through PubFun.ProcessSendToList, and the current selection is
 * shown in a web view rendered by a Ykode tag. A "delete" call from that web view removes an entry
 * from the table that matches the category, then redraws the view. Picker screens are started with
 * request code 1, and their results are processed in onActivityResult.
 */
package com.priletia.VMSTeacherApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;

public class Activity_SelectReceipients extends Activity implements View.OnClickListener
{

	Button btnSelectALl;
	Button btnToChild;
	VMS3DB VMS3DbObj;
	String TranId= "";
	String FileCategory = "";
	/**
	 * onActivityResult runs before the following onResume, so this flag lets onResume skip
	 * reprocessing the launching intent right after a picker returns.
	 */
	boolean ResumeAfterOnActivityResult = false;
	Ykode YkodeObj;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editselection);

		try
		{

			Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fontawesomewebfont3.ttf");
			btnToChild = (Button) findViewById(R.id.btnToChild);
			btnSelectALl = (Button) findViewById(R.id.btnToEveryone);
			btnToChild.setTypeface(myTypeface);
			FileCategory = PubFun.GetIntentData("FILECATEGORY", getIntent());
			
			// The per-child button is hidden for holiday, event and PTA entries, while group,
			// class and done stay visible.
			if(FileCategory.equalsIgnoreCase("holiday") || FileCategory.equalsIgnoreCase("event") || FileCategory.equalsIgnoreCase("pta"))
				btnToChild.setVisibility(View.INVISIBLE);
			
			// The whole-branch button is shown only when the profile's BranchHead is "2".
			if(PubVar.Profile.BranchHead.equalsIgnoreCase("2"))
			    btnSelectALl.setVisibility(View.VISIBLE);
			else
				btnSelectALl.setVisibility(View.INVISIBLE);
			
			
			TranId = PubFun.GetIntentData("TRANID", getIntent());
			
			WebViewShowSelectedReceipients = (WebView) findViewById(R.id.showSelection);
			
			YkodeObj = new Ykode(this);
			VMS3DbObj = VMS3DB.getInstance(this);
		
			SetWebViewCallBack();
			

			
		} catch (Exception e)
		{
			Logger.log("error in oncreate " +e.toString(), true);
		}

	}

	private void CheckIDSInIntent(Intent aIntent)
	{
		// MODULENAME picks the receiver type passed to ProcessSendToList; an empty ID string, or
		// an unrecognised module name, records nothing.
		String ModuleName = PubFun.GetIntentData("MODULENAME", aIntent);
		String ReceiverIds = PubFun.GetIntentData("ID", aIntent);
		if(ReceiverIds.length()>0)
		{
			if (ModuleName.equalsIgnoreCase("SELECTCHILD"))
				PubFun.ProcessSendToList(ReceiverIds, "child",TranId,this,FileCategory);
			else if (ModuleName.equalsIgnoreCase("SELECTDIVISION"))
				PubFun.ProcessSendToList(ReceiverIds, "div",TranId,this,FileCategory);
			else if (ModuleName.equalsIgnoreCase("SELECTGROUP"))
				PubFun.ProcessSendToList(ReceiverIds, "group",TranId,this,FileCategory);
		}
		
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			// On an ordinary resume the launching intent's IDs are processed again and the view
			// redrawn; after a picker result, only the flag is cleared.
			if (!ResumeAfterOnActivityResult)
			{
				CheckIDSInIntent(getIntent());
				UpdateWebView();
			}
			ResumeAfterOnActivityResult = false;
		} catch (Exception e)
		{
			Logger.log("Error in onResume" + e.toString(), true);
		}
	}

	
	@Override
	public void onBackPressed()
	{
		
		super.onBackPressed();
		finish();
	}

	
	private void UpdateWebView()
	{
		try
		{

			// Pass the tag name and the webview object to show the selected users.
			
			YkodeObj.ShowTag("APK_Teacher_showselectedusers","transactionid=" + TranId, WebViewShowSelectedReceipients, this);
		} catch (Exception e)
		{
			Logger.Console("[editKyc]:[UpdateWebView]:" + e.toString());
		}
	}
		
	/**
	 * Assigned in onCreate before SetWebViewCallBack runs; both the bridge and UpdateWebView use
	 * this same view.
	 */
	WebView WebViewShowSelectedReceipients;
	private void SetWebViewCallBack()
	{
		
		
		try
		{		  
			
					// Calls from the web view arrive here; a "delete" call removes the selected entry.
					new WebViewBridge(this).BridgeWebView(WebViewShowSelectedReceipients, new WebViewBridge.CallBack()
					{
						public void Call(String DoWhat, String DoType, String DoData, String CallMode)
						{
						String strVms="";
						// Only "vms" calls are handled; for those, DoData is split into parameters
						// and its "id" value names the row to delete.
						if(CallMode.equalsIgnoreCase("vms"))
						{
							Hashtable<String,String> Param = new Hashtable<String,String>();	
							
							 Param = YkodeObj.splitParameters(DoData);
							
							 if(DoType.equalsIgnoreCase("delete"))
						     
							 {
								strVms = YkodeObj.GetHashData(Param, "id");
								deleteSelection(strVms);
								
							 }
						
						}
						}
					}
							);
	
		}
		catch(Exception e) {
			Logger.log("error in SetWebViewCallBack [ViewAlerts]"+e.toString(),true);
		}	
	}
	
	private void deleteSelection(String id){
		try
		{
		
			String query="";
			// Doubling single quotes keeps an ID that contains a quote inside the SQL string
			// literal.
			String quotedId = id.replace("'", "''");
			// The table follows the category: Holiday and Event delete from SCHOOLCALENDER, Pta
			// from PTAMEETINGS, and every other category from MESSAGE.
			if(FileCategory.equalsIgnoreCase("Holiday") || FileCategory.equalsIgnoreCase("Event")){
				query = "DELETE FROM SCHOOLCALENDER WHERE SCHOOLCALENDERID='"+quotedId+"'";
			}
			else if(FileCategory.equalsIgnoreCase("Pta")){
				query = "DELETE FROM PTAMEETINGS WHERE PTAMEETINGSID= '"+quotedId+"'";
			}
			else{
				query = "DELETE FROM MESSAGE WHERE MESSAGEID= '"+quotedId+"'";
			}
		
		// The view is redrawn and the toast shown only when ExecuteQuery reports success.
		if(VMS3DB.getInstance(this).ExecuteQuery(query)){
			Toast.makeText(this, "Selected User Removed", Toast.LENGTH_LONG).show();
			UpdateWebView();
		}
		
		}catch(Exception e){
			Logger.log("Error in deleteSelection "+e.toString(), true);
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			// Request code 1 is shared by the child list and the division list; CheckIDSInIntent
			// tells them apart by MODULENAME.
			if (requestCode == 1)
			{
				if (data != null)
				{
					ResumeAfterOnActivityResult = true;
					CheckIDSInIntent(data);
					UpdateWebView();
				}
			}
			
		}
	}
	private void chooseOptions(String Option) {
		try {
			// Option names are compared ignoring case, so the lower-case "group" and "branch"
			// passed from onClick still match.
			if (Option.equalsIgnoreCase("Child")){
				Intent StudentList = new Intent( PubVar.AppSettings.AppContext, ActivityPrivateMemberList.class);
				StudentList.putExtra("CLASS", "com.priletia.VMSTeacherApp.Activity_SelectReceipients");
				startActivityForResult(StudentList, 1);
			}else if (Option.equalsIgnoreCase("Group")){
				// Group selection does nothing here.
			}else if (Option.equalsIgnoreCase("Std")){
				selectClass();
			}else if (Option.equalsIgnoreCase("Branch")){
				// Existing MESSAGE rows for this transaction are deleted first, so the branch
				// becomes the single MESSAGE recipient rather than an addition.
				VMS3DbObj.ExecuteQuery("DELETE FROM MESSAGE WHERE TRANSACTIONID = '"+TranId.replace("'", "''")+"'");
				PubFun.ProcessSendToList(PubVar.Profile.BranchID,"Branch",TranId,this,FileCategory);
				UpdateWebView();
			}
			
		} catch (Exception e) {
			Logger.log("[ActivityHome]:[chooseOptions]:" + e.toString(), true);
		}

	}
	private void selectClass() {

		VMS3DB myDB = VMS3DB.getInstance(PubVar.AppSettings.AppContext);
		ArrayList<String> myClassList = null;
		
		try {
			
			
			// Lists only classes that have at least one non-deleted child in the profile's branch,
			// ordered by class ID.
			String query = "SELECT DISTINCT CLASSNAME, classid, ifnull((Select count(ChildID) from CHILDLIST CH where CH.ClassID=C.Classid and ch.branchid='"+PubVar.Profile.BranchID+"' and CH.DELETED = 0),0) as CHILDCOUNT";
			query =query + "\n";
			query =query + "FROM CLASS C WHERE CHILDCOUNT > 0 ORDER BY CLASSID ";

			myClassList = myDB.GetArrayList(query);

			// A null list is read as class master data not yet synced, and no dialog is shown.
			if (myClassList != null) {
				final CharSequence[] myClass = myClassList
						.toArray(new CharSequence[myClassList.size()]);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Select Class!");
				builder.setItems(myClass, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// The division screen titles itself from Profile.ClassName and prefers
						// Profile.ClassID, so both are set before it starts.
						PubVar.Profile.ClassName=myClass[which].toString();
						// The class ID is looked up by the chosen name, and LIMIT 1 takes the
						// first match if two classes share a name.
						PubVar.Profile.ClassID = myDB.GetColValue("Select  CLASSID FROM CLASS WHERE CLASSNAME = '" + myClass[which].toString().replace("'", "''") + "' LIMIT 1");
						Intent DivisionList = new Intent( PubVar.AppSettings.AppContext, Activity_SelectDivisionList.class);
						DivisionList.putExtra("CLASS", "com.priletia.VMSTeacherApp.Activity_SelectReceipients");
						DivisionList.putExtra("ID",PubVar.Profile.ClassID);	
						DivisionList.putExtra("FILECATEGORY",FileCategory);
						DivisionList.putExtra("TRANID", TranId);
						
						startActivityForResult(DivisionList, 1);
						
						
							}

						
					
				});

				
				
				builder.show();
			}else{
				Toast.makeText(this,"Please wait class master not synced", Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			Logger.log("[ActivityHome]:[selectClass]: " + e.toString(), true);
		}
	}
	
	private void selectGroup() {
		VMS3DB myDB = VMS3DB.getInstance(PubVar.AppSettings.AppContext);
		ArrayList<String> myGroupList = null;
		
		try {
			
			
			// The query yields one fixed group name, and picking it records receiver ID "1" as a
			// group.
			String query = "SELECT 'Test Group' GROUPNAME";
			

			myGroupList = myDB.GetArrayList(query);

			if (myGroupList != null) {
				final CharSequence[] myClass = myGroupList
						.toArray(new CharSequence[myGroupList.size()]);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Select Group!");
				builder.setItems(myClass, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						String selected = myClass[which].toString();
						PubFun.ProcessSendToList("1","group",TranId,Activity_SelectReceipients.this,FileCategory);
						UpdateWebView();
						
						
						
						}
				});
				builder.show();
			}else{
				Toast.makeText(this,"Please wait class master not synced", Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			Logger.log("[ActivityHome]:[selectClass]: " + e.toString(), true);
		}
	}
	@Override
	public void onClick(View v)
	{
		int ID = v.getId();
		switch (ID)
		{
			case R.id.btnToChild:
				chooseOptions("Child");
				break;
			case R.id.btnToGroup:
				chooseOptions("group");
				break;
			case R.id.btnToSTD:
				chooseOptions("Std");
				break;
			case R.id.btnToEveryone:
				chooseOptions("branch");
				break;
			// Done just finishes; selections were already written as each one was made, so nothing
			// is returned.
			case R.id.btnDone:
				Logger.log("finish clicked in activity_selectReciepient", true);
				finish();
				break;
		}

	}
}

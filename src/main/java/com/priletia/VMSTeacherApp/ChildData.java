/*
 * Holds one child row read from a database Cursor, plus a selection flag that callers set. The
 * constructor copies three columns; if that fails, the error is logged and any field not yet read
 * keeps its empty-string default.
 */
package com.priletia.VMSTeacherApp;

import android.database.Cursor;
import android.view.View;

public class ChildData {
    /**
     * Not read from the Cursor, so it starts false and changes only through setSelected.
     */
    private boolean selected;
    String ChildID="";
    String ChildName="";
    String ChildInfo="";
    public View MyView =null;

    public ChildData(Cursor cr){
        try {
            this.ChildID = PubFun.isNULL(cr, "CHILDID", "0");
            this.ChildName = PubFun.isNULL(cr, "CHILDNAME", "0");
            this.ChildInfo = PubFun.isNULL(cr, "CHILDINFO", "0");
        }
        catch (Exception ex){
            Logger.log("error in ChildData [ChildData]" + ex.toString(),true);
        }
    }

    public boolean isSelected() {return selected;}
    public void setSelected(boolean selected) { this.selected = selected;}
}

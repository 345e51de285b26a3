/*
 * Builds a division label by appending the CHILDCOUNT lookup in parentheses to the DIVNAME lookup,
 * so "A" and "30" give "A (30)", and keeps the division id.
 */
package com.priletia.VMSTeacherApp;

import android.database.Cursor;

public class DivData {
    String DivName="";
    String DivId="";
    public DivData(Cursor cr){
        try {
            this.DivName = PubFun.isNULL(cr, "DIVNAME","???")+ " ("+PubFun.isNULL(cr,"CHILDCOUNT","0") +")";
            this.DivId =  PubFun.isNULL(cr, "DIVID", "0");
        }
        catch (Exception ex){
            Logger.Console("Error in DivData"+ex.toString());
        }
    }
}

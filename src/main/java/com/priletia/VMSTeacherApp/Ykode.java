/*
 * Renders HTML pages from tag definitions stored in the tagnames table and shows them in a
 * WebView. ShowTag or GetTag calls createTag, which looks up a tag row, and processTag renders it
 * by its TAGTYPE: query tags are formatted row by row through SqlFormat and sql_FormatDataSet,
 * while command tags only execute statements. Before any SQL runs, %%NAME%% placeholders are
 * filled by processSubTagsInTag from the shared MySession, the tag's own parameters or
 * MyRequestData. Tags nested in the output between TagDelimeter markers are expanded recursively
 * through addDynamicTags and createTag. genericAddToDB and scanVariables fill a stored query from
 * session and request values and run it.
 */
package com.priletia.VMSTeacherApp;

import android.content.Context;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Holds per-instance session and request values that every rendering call reads, so values set by
 * one tag, such as through SETSESSION, are visible to tags rendered later by the same instance.
 */
public class Ykode {

    /**
     * Request values looked up by getRequest, processSubTagsInTag and scanVariables; lookups
     * always use an upper-case key, so entries must be stored under upper-case keys to be found.
     */
    Hashtable<String, String> MyRequestData = new Hashtable<String, String>();
    /**
     * Session values keyed in upper case; setMySession stores each value after PubFun.quote, and
     * placeholder lookup checks this table before parameters and request data.
     */
    Hashtable<String, String> MySession = new Hashtable<String, String>();
    String TagNameTableName = "tagnames";
    /**
     * Marks a nested tag inside rendered output as [<$>]NAME?params[<$>]; TagDeliLen is its
     * length, 5.
     */
    String TagDelimeter = "[<$>]";
    int TagDeliLen = TagDelimeter.length();
    /**
     * Splits a TAGTEMPLATE into header, row template and footer in SqlFormat; its length is 7.
     */
    String HeaderFooterDeli = "[<$>]HF";
    int HeaderFooterDeliLen = HeaderFooterDeli.length();
    /**
     * Set only by genericAddToDB when it catches an exception.
     */
    String YkodeError = "";
    Context ActivityContext = null;

    public Ykode(Context ActCon) {
        ActivityContext = ActCon;
    }

    /**
     * Writes the bundled jquery resource into the app's HTML folder once per process; the flag is
     * set only after the write returns, so a failed write is retried on the next call.
     */
    public void CheckCSSFiles() {
        try {
            if (PubVar.CheckYkodeCss_Flag == false) {
                PubFun.CreateBinaryFile(R.raw.jquery, PubVar.AppSettings.AppHtmlPath, "jquery.js");
                PubVar.CheckYkodeCss_Flag = true;
            }
        } catch (Exception Ex) {
            Logger.log("error in CheckCSSFiles" + Ex.toString(), true);
        }
    }

    /**
     * Upper-cases the key before lookup and returns "" for a missing key; a null key throws inside
     * the try and also yields "".
     */
    public final String GetHashData(Hashtable<String, String> Hash, String KeyName) {
        String RetString = "";
        try {
            String Value = Hash.get(KeyName.toUpperCase());
            if (Value != null) {
                RetString = Value;
            }
        } catch (Exception e) {
        }
        return RetString;
    }

    public final String getRequest(String KeyName) {
        return GetHashData(MyRequestData, KeyName);
    }

    public final String getSession(String KeyName) {
        return GetHashData(MySession, KeyName);
    }

    /**
     * Keys are upper-cased to match GetHashData; any exception, such as a null key, is logged and
     * the value is dropped.
     */
    public final void setMySession(String KeyName, String Value) {
        try {
            MySession.put(KeyName.toUpperCase(), PubFun.quote(Value));
        } catch (Exception Ex) {
            Logger.log(Ex.toString(), true);
        }
    }

    /**
     * Renders one tag and substitutes its output for TagTemplate inside ReplaceVariable, returning
     * the updated ReplaceVariable; addDynamicTags relies on this to splice each nested tag into
     * the surrounding text.
     */
    public final String createTag(VMS3DB VmsObj, String TagName, String Mode, String ReplaceVariable,
                                  String isRootTag, String ParaList, String SuggesionTag, String TagTemplate) {
        String TagMessage = "";
        Cursor TagDesc;
        Hashtable<String, String> DataTable = new Hashtable<String, String>();
        try {
            // SETSESSION stores one parameter in the session and outputs nothing, so its
            // placeholder becomes empty; with several pairs, Hashtable iteration order decides
            // which single entry is stored.
            if (ParaList.trim().equals("") == false && TagName.equals("SETSESSION") == true) {
                DataTable = splitParameters(ParaList);
                //set session data
                Map.Entry<String, String> me = DataTable.entrySet().iterator().next();
                setMySession(me.getKey(), me.getValue());
            } else {
                // Names starting with EXEC_ are built-in functions handled in code and never
                // looked up in the table.
                if (TagName.trim().toUpperCase().startsWith("EXEC_") == true) {
                    TagMessage = ExecuteFunction(TagName, ParaList);
                } else {
                    // Single quotes in the name are doubled so it stays inside the SQL literal;
                    // matching ignores case and surrounding spaces.
                    TagDesc = VmsObj.YkodeFireQuery("select * from " + TagNameTableName + " where upper(ltrim(rtrim(tagname))) = upper(ltrim(rtrim('" + TagName.replace("'", "''") + "')))");
                    // A null cursor means the tag row was not found, and the output names the
                    // missing tag.
                    if (TagDesc == null) {
                        TagMessage = "<br><center><b>Tag: " + TagName + " is Missing</center></b>";
                    } else {
                        try {
                            TagMessage = processTag(TagName, VmsObj, TagDesc, Mode, ParaList);
                        } catch (Exception Ex) {
                            // a failed tag reports its own name with the error
                            TagMessage = TagName;
                            // The rethrow reaches the outer catch, which appends the exception
                            // text to the tag name and substitutes that; the finally block still
                            // closes the lookup cursor.
                            throw Ex;
                        } finally {
                            TagDesc.close();
                        }
                    }
                }
            }
            // Each pass expands every delimited tag currently in the message; the search then
            // resumes one character past the last start, so markers produced by the expansion are
            // also expanded on later passes.
            int SAT = TagMessage.indexOf(TagDelimeter);
            while (SAT >= 0) {
                TagMessage = addDynamicTags(VmsObj, Mode, TagMessage, TagName);
                SAT = TagMessage.indexOf(TagDelimeter, SAT + 1);
            }

            // On success the tag's output replaces TagTemplate; on failure the catch below
            // substitutes the partial output plus the exception text instead.
            ReplaceVariable = PubFun.replaceAll(TagTemplate, TagMessage, ReplaceVariable, true);
        } catch (Exception Ex) {
            TagMessage = TagMessage + Ex.toString();
            Logger.log(Ex.toString(), true);
            ReplaceVariable = PubFun.replaceAll(TagTemplate, TagMessage, ReplaceVariable, true);
        }
        return ReplaceVariable;
    }

    /**
     * Each found tag is split at its first '?' into name and parameters, e.g. "LIST?ID=5" gives
     * name LIST and parameters "ID=5", and is rendered with its full delimited text as the
     * template, so the output replaces exactly that marker.
     */
    public final String addDynamicTags(VMS3DB VmsObj, String Mode, String InputString, String TagName) {
        String[] TagList = findTagList(InputString, TagDelimeter);
        String DynaTagName = "";
        String DynaTagPara = "";
        // findTagList returns null, not an empty array, when nothing is found.
        if (TagList == null) {
            return InputString;
        }
        String RetString = InputString;
        for (int i = 0; i <= TagList.length - 1; i++) {
            String FullTag = PubFun.IsNull(TagList[i].trim());
            if (FullTag.length() > 0) {
                if (FullTag.indexOf("?") + 1 > 0) {
                    DynaTagPara = FullTag.substring(FullTag.indexOf("?") + 1);
                    DynaTagName = FullTag.substring(0, FullTag.indexOf("?"));
                } else {
                    DynaTagPara = "";
                    DynaTagName = FullTag;
                }
                RetString = createTag(VmsObj, DynaTagName, Mode, RetString, "N", DynaTagPara, TagName, TagDelimeter + FullTag + TagDelimeter);
            }
        }
        return RetString;
    }


    /**
     * Collects the text between successive pairs of the delimiter, e.g. "x %%A%% y %%B%%" with
     * "%%" gives A and B; it returns null when no complete pair exists.
     */
    public final String[] findTagList(String InputString, String TagDelimeter) {
        String TmpString = "";
        int i = 0;
        ArrayList<String> vTmpString = new ArrayList<String>();
        String SearchString = InputString;
        int SAT = 0;
        int EAT = 0;
        int Len = 0;
        if (TagDelimeter == null) {
            Len = 0;
        } else {
            Len = TagDelimeter.length();
        }
        SAT = SearchString.indexOf(TagDelimeter);
        while (SAT >= 0) {
            int NextStart = SAT + 1;
            EAT = SearchString.indexOf(TagDelimeter, SAT + 1);
            // An opening delimiter without a closing one ends the scan; EAT cannot be 0 here
            // because the search starts after SAT, so this only catches -1.
            if (EAT <= 0) {
                break;
            }
            TmpString = SearchString.substring(SAT + Len, EAT);
            // For "%%" a candidate whose text has a space after its first character is not taken,
            // and the search resumes one character past the opening, so its closing marker can
            // open the next pair.
            if (TagDelimeter.equals("%%")) {
                if (TmpString.indexOf(" ") <= 0) {
                    vTmpString.add(TmpString);
                    NextStart = EAT + 1;
                    i++;
                }
            } else {
                vTmpString.add(TmpString);
                NextStart = EAT + 1;
                i++;
            }
            SAT = SearchString.indexOf(TagDelimeter, NextStart);
        }
        String[] RetString = null;
        if (i > 0) {
            RetString = vTmpString.toArray(new String[vTmpString.size()]);
        }
        return RetString;
    }

    /**
     * Reads the tag row's columns and builds the tag's output; the final step substitutes that
     * output for the stored tag name inside TagTemplate, which createTag passes as the requested
     * tag name.
     */
    public final String processTag(String TagTemplate, VMS3DB VmsObj, Cursor TagDesc, String Mode, String ParaList) {
        String RetString = "";
        String TagName = "";
        String TagContentValue = "";
        String MyContentType = "";
        String MyContentTemplate = "";
        String NotFoundMessage = "";
        Hashtable<String, String> ParaListTable = new Hashtable<String, String>();

        try {
            TagName = PubFun.isNULL(TagDesc, "TAGNAME", "");
            TagContentValue = PubFun.isNULL(TagDesc, "TAGVALUE", "");
            MyContentType = PubFun.isNULL(TagDesc, "TAGTYPE", "").trim().toUpperCase();
            MyContentTemplate = PubFun.isNULL(TagDesc, "TAGTEMPLATE", "");
            NotFoundMessage = PubFun.isNULL(TagDesc, "NOTFOUNDMESSAGE", "");


            // Parameter strings of one character or fewer are ignored.
            if (ParaList.trim().length() > 1) {
                ParaListTable = splitParameters(ParaList);
            }

            // A TAGVALUE shorter than two characters means the tag has no query, and only the
            // template's placeholders are filled.
            if (MyContentType.equalsIgnoreCase("SQLFORMAT") || MyContentType.equalsIgnoreCase("STATIC")) {
                if (TagContentValue.trim().length() < 2) {
                    //static content
                    RetString = processSubTagsInTag(MyContentTemplate, ParaListTable);
                } else {
                    // Placeholders are filled first so their values can feed nested tag names,
                    // parameters and the SQL text; then nested tags are expanded and %20 is turned
                    // back into spaces.
                    TagContentValue = processSubTagsInTag(TagContentValue, ParaListTable);
                    TagContentValue = addDynamicTags(VmsObj, Mode, TagContentValue, TagName);

                    TagContentValue = TagContentValue.replaceAll("%20", " ");
                    // "@@" anywhere after the first character marks a batch of statements; on
                    // success the template is returned unfilled, while index 0 falls through to
                    // the single-query branch.
                    if (TagContentValue.indexOf("@@") > 0) {
                        VmsObj.YkodeExecuteMultipleQuery(TagContentValue);
                        // Any error text longer than one character is shown instead of the output.
                        if (VmsObj.YkodeError.length() > 1) {
                            RetString = RetString + VmsObj.YkodeError;
                        } else {
                            RetString = MyContentTemplate;
                        }
                    } else {

                        // A single query's rows are formatted with the header drawn and the footer
                        // included.
                        Cursor TagContentResultSet = VmsObj.YkodeFireQuery(TagContentValue);
                        if (VmsObj.YkodeError.length() > 1) {
                            RetString = RetString + VmsObj.YkodeError;
                        } else {
                            RetString = RetString + SqlFormat(TagContentResultSet, TagDesc, ParaListTable, 1, true);
                        }
                        if (TagContentResultSet != null) TagContentResultSet.close();
                    }
                }
            } else if (MyContentType.equals("COMMAND")) {
                TagContentValue = processSubTagsInTag(TagContentValue, ParaListTable);
                TagContentValue = addDynamicTags(VmsObj, Mode, TagContentValue, TagName);
                TagContentValue = TagContentValue.replaceAll("%20", " ");
                VmsObj.YkodeExecuteMultipleQuery(TagContentValue);
                // command tags produce no output
                processSubTagsInTag(MyContentTemplate, ParaListTable);
            } else if (MyContentType.equals("EMAIL") || MyContentType.equals("SCRIPT")) {
                // mail and script tags produce no output
            } else {
                RetString = "Invalid Content Type - " + TagName;
            }


            RetString = PubFun.replaceAll(TagName, RetString, TagTemplate, true);
            return RetString;
        } catch (Exception Ex) {
            RetString = PubFun.replaceAll(TagName, Ex.toString(), TagTemplate, true);
            return RetString;
        }

    }

    /**
     * Dispatches built-in EXEC_ functions on their parameters; EXEC_FILEHEIGHT, EXEC_ISGPSENABLED
     * and any unknown name return "".
     */
    private String ExecuteFunction(String Name, String ParaList) {
        String RetString = "";
        Hashtable<String, String> ParaListTable = new Hashtable<String, String>();
        if (ParaList.trim().length() > 1) {
            ParaListTable = splitParameters(ParaList);
        }
        // Returns the FILE path when that file exists, otherwise the DEFAULT parameter; an empty
        // or missing FILE gives new File(""), which does not exist, so DEFAULT is returned.
        if (Name.equalsIgnoreCase("EXEC_CHKFILE") == true) {
            RetString = GetHashData(ParaListTable, "FILE");
            if (new File(RetString).exists() == false) {
                RetString = GetHashData(ParaListTable, "DEFAULT");
            }
        } else if (Name.equalsIgnoreCase("EXEC_FILEHEIGHT") == true) {
            // not supported here, returns empty
        } else if (Name.equalsIgnoreCase("EXEC_ISGPSENABLED") == true) {
            // not supported here, returns empty
        } else if (Name.equalsIgnoreCase("EXEC_FILENAME") == true) {
            // Returns the last path segment, e.g. "/sdcard/a/b.png" gives "b.png"; a value without
            // '/' or an empty value returns an error text.
            String Filepath = GetHashData(ParaListTable, "FILE");
            if (Filepath.length() > 0) {
                if (Filepath.indexOf("/") >= 0) {
                    RetString = Filepath.substring(Filepath.lastIndexOf("/") + 1);
                } else {
                    RetString = "Tag:Exec_FileName:Invalid File Name";
                }
            } else {
                RetString = "Tag:Exec_FileName:Invalid File Name";
            }
        }
        return RetString;
    }


    /**
     * Replaces each %%NAME%% with a value taken first from the session, then from the tag
     * parameters, then from the request; an unknown name normally becomes "".
     */
    public final String processSubTagsInTag(String InputString, Hashtable<String, String> ParaListHashTable) {
        String[] TagList = findTagList(InputString, "%%");
        String SearchValue = "";
        String SubTagName = "";
        if (TagList == null) {
            return InputString;
        }
        int i = 0;
        String RetString = InputString;
        for (i = 0; i < TagList.length; i++) {
            SubTagName = TagList[i].toUpperCase().trim();
            if (SubTagName.length() > 0) {
                try {
                    if (MySession.containsKey(SubTagName)) {
                        SearchValue = MySession.get(SubTagName);
                    } else if (ParaListHashTable.containsKey(SubTagName)) {
                        SearchValue = ParaListHashTable.get(SubTagName);
                    } else if (MyRequestData.containsKey(SubTagName)) {
                        SearchValue = MyRequestData.get(SubTagName);
                    } else if (!SubTagName.equalsIgnoreCase("srno")) {
                        SearchValue = "";
                    }
                    // Every value is URL-decoded before it is inserted.
                    SearchValue = PubFun.DecodeUrl(SearchValue);
                    String SearchSubTagName = SubTagName;

                    // Replacement ignores case, and quoteReplacement keeps '$' and '\' in values
                    // from being read as group references.
                    RetString = RetString.replaceAll("(?i)" + "%%" + SearchSubTagName + "%%", Matcher.quoteReplacement(SearchValue));
                } catch (Exception Ex) {
                    // A failing replacement puts diagnostic text with the name and exception in
                    // place of the placeholder.
                    RetString = RetString.replaceAll("(?i)" + "%%" + SubTagName + "%%", "SearchValue" + SubTagName + Ex.toString());
                }
            }
        }
        // Runs after all substitution, so a template can write ~~ to produce a literal %% that
        // this pass does not treat as a placeholder, e.g. "50~~" becomes "50%%".
        RetString = RetString.replaceAll("~~", "%%");
        return RetString;
    }


    /**
     * Builds HTML for a query result: a header from TAGTEMPLATE or a generated table, the rows of
     * the current page, then the footer; any exception, such as a non-numeric row count, makes the
     * exception text the whole result.
     */
    public final String SqlFormat(Cursor TagContentResultSet, Cursor TagDesc, Hashtable<String, String> ParaListTable, int HeaderInterval, boolean DrawFooter) {
        String RetString = "";
        try {
            String MyHeader = "";
            String MyFooter = "";
            String MyTemplate = "";
            String PageStrip = "";
            String PageLinks = "";
            int i = 0;
            int LastRow = 0;
            String NoRecordMessage = "";
            String AddTableTag = "";

            MyTemplate = PubFun.isNULLAndEmpty(TagDesc, "TAGTEMPLATE", "");
            AddTableTag = PubFun.isNULLAndEmpty(TagDesc, "ADDTABLE", "0").trim();
            // Only an ADDTABLE value of exactly "1" turns on generated table markup.
            if (AddTableTag.equals("1")) {
                AddTableTag = "Y";
            } else {
                AddTableTag = "N";
            }
            // A null result set returns the not-found text: nothing when the column is null, the
            // stored message with the header/footer delimiter removed and placeholders filled when
            // it is set, and otherwise "No Records Found." only in table mode.
            if (TagContentResultSet == null) {
                if (PubFun.isNULLChk(TagDesc, "NOTFOUNDMESSAGE") == true) {

                } else if (PubFun.isNULLAndEmpty(TagDesc, "NOTFOUNDMESSAGE", "").length() > 0) {
                    NoRecordMessage = PubFun.isNULLAndEmpty(TagDesc, "NOTFOUNDMESSAGE", "").replace(HeaderFooterDeli, "");
                    NoRecordMessage = processSubTagsInTag(NoRecordMessage, ParaListTable);
                } else {
                    if (AddTableTag.equals("Y")) {
                        NoRecordMessage = "No Records Found.";
                    } else {
                        NoRecordMessage = "";
                    }
                }
                return NoRecordMessage;
            }

            int NoOfRows = 0;
            int NoOfCols = 0;
            int CurrentRecord = 0;
            // Holds the cursor's total row count, which drives paging.
            CurrentRecord = TagContentResultSet.getCount();
            NoOfRows = 0;
            // NOOFROWS is the page size, and 0 means no paging; a request value DY_My_noofrows
            // overrides it.
            if (PubFun.isNULLAndEmpty(TagDesc, "NOOFROWS", "0").trim().equals("0") == true) {
                NoOfRows = 0;
            } else {
                NoOfRows = Integer.parseInt(PubFun.isNULLAndEmpty(TagDesc, "NOOFROWS", "0").trim());
            }
            if (getRequest("DY_My_noofrows").equals("") == false) {
                NoOfRows = Integer.parseInt(getRequest("DY_My_noofrows"));
            }

            // A non-zero NOOFCOLS switches the layout to RIGHT, which wraps rows into that many
            // columns.
            if (PubFun.isNULLAndEmpty(TagDesc, "NOOFCOLS", "0").trim().equals("0") == true) {
                NoOfCols = 0;
            } else {
                NoOfCols = Integer.parseInt(PubFun.isNULLAndEmpty(TagDesc, "NOOFCOLS", "0").trim());
            }

            // split the template into header, row template and footer
            if ((MyTemplate.indexOf(HeaderFooterDeli) + 1) > 0) {
                MyHeader = MyTemplate.substring(0, MyTemplate.indexOf(HeaderFooterDeli));
                MyTemplate = MyTemplate.substring(MyTemplate.indexOf(HeaderFooterDeli) + 1 + HeaderFooterDeliLen - 1);
            } else {
                MyHeader = "";
            }
            if ((MyTemplate.indexOf(HeaderFooterDeli) + 1) > 0) {
                MyFooter = MyTemplate.substring(MyTemplate.indexOf(HeaderFooterDeli) + 1 + HeaderFooterDeliLen - 1);
                MyTemplate = MyTemplate.substring(0, MyTemplate.indexOf(HeaderFooterDeli));
            } else {
                MyFooter = "";
            }
            String TDCOLOR1 = "";
            String TDCOLOR2 = "";
            // A colour becomes a complete bgcolor attribute, or "" when unset, so it can be
            // inserted directly into tags or %%BGCOLOR%%.
            if (PubFun.isNULLAndEmpty(TagDesc, "TDCOLOR1", "").trim().equals("") == true) {
                TDCOLOR1 = "";
            } else {
                TDCOLOR1 = "bgcolor='" + PubFun.isNULLAndEmpty(TagDesc, "TDCOLOR1", "").trim() + "'";
            }

            if (PubFun.isNULLAndEmpty(TagDesc, "TDCOLOR2", "").trim().equals("") == true) {
                TDCOLOR2 = "";
            } else {
                TDCOLOR2 = "bgcolor='" + PubFun.isNULLAndEmpty(TagDesc, "TDCOLOR2", "").trim() + "'";
            }


            String Direction = "";
            if (NoOfCols == 0) {
                Direction = "DOWN";
            } else {
                Direction = "RIGHT";
            }

            // The page number comes from the request and defaults to 1; a non-numeric value throws
            // to the outer catch.
            int sqlreportpagenumber = 0;
            if (getRequest("sqlreportpagenumber").equals("") == true) {
                sqlreportpagenumber = 1;
            } else {
                sqlreportpagenumber = Integer.parseInt(getRequest("sqlreportpagenumber"));
            }


            if (NoOfRows > 0)        //If No of Rows is Not Specified then No Seperator
            {
                // Moves the cursor to the first row of the requested page, e.g. page 3 with 10
                // rows per page and 25 rows gives LastRow 20; a page past the data leaves LastRow
                // at 0.
                if (CurrentRecord > (sqlreportpagenumber - 1) * NoOfRows && sqlreportpagenumber > 1) {
                    LastRow = (sqlreportpagenumber - 1) * NoOfRows;
                    TagContentResultSet.moveToPosition(LastRow);
                } else {
                    LastRow = 0;
                }
                PageLinks = makeSqlReportPageLinks(NoOfRows, sqlreportpagenumber, CurrentRecord, PageStrip);
            }

            String PageLinksRow = "";
            if (NoOfRows > 0 && MyHeader.length() > 0) {
                PageLinksRow = "<p align=center width='100%'> %%PAGELINKS%% </p>";
            }


            if (AddTableTag.equals("Y")) {

                // Generated table markup is used only when the template gives no header or footer;
                // in DOWN layout a header row of column names is added, with each cell id filled
                // at once, e.g. NAME_0.
                if (MyHeader.trim().length() < 1 && MyFooter.trim().length() < 1) {
                    MyHeader = "<div style='overflow:scroll;'><table border=1 cellspacing = 0 cellpadding = 0 bordercolor='FFAE17' " +
                            "style=\"border-collapse:collapse\"; > " + PageLinksRow;
                    if (Direction.equals("DOWN")) {
                        MyHeader += "<TR height=25  bgcolor='FFF2C1'>";
                        for (i = 0; i < TagContentResultSet.getColumnCount(); i++) {
                            MyHeader += "<Td id='%%COLNAME%%_%%IDROWNO%%'>&nbsp;<b>" + TagContentResultSet.getColumnName(i) + "&nbsp;</b></td>";
                            MyHeader = MyHeader.replaceAll("%%COLNAME%%", TagContentResultSet.getColumnName(i));
                            MyHeader = MyHeader.replaceAll("%%IDROWNO%%", "0");
                        }
                        MyHeader += "</TR>";
                    }
                }
            }

            // A blank footer in table mode is replaced by the closing table and div tags.
            if (AddTableTag.equals("Y") && MyFooter.trim().length() < 1) {
                MyFooter = "</table></div>";
            }


            String StartingText = "";
            String EndingText = "";

            MyHeader = MyHeader.replaceAll("%%PAGELINKS%%", PageLinks);
            MyFooter = MyFooter.replaceAll("%%PAGELINKS%%", PageLinks);

            // A %%COLUMN%% placeholder in the header is replaced by the column's own name; this
            // match is case-sensitive.
            for (i = 0; i < TagContentResultSet.getColumnCount(); i++) {
                MyHeader = MyHeader.replaceAll("%%" + TagContentResultSet.getColumnName(i) + "%%", TagContentResultSet.getColumnName(i));
            }
            StartingText = MyHeader;
            EndingText = MyFooter;

            //Process Starting Text
            if (HeaderInterval == 1) {
                StartingText = processSubTagsInTag(StartingText, ParaListTable);
                RetString = RetString + StartingText;
            }

            String DataSet = "";
            DataSet = sql_FormatDataSet(TagContentResultSet, MyTemplate, AddTableTag, NoOfRows, NoOfCols, Direction, TDCOLOR1, TDCOLOR2, LastRow);
            DataSet = processSubTagsInTag(DataSet, ParaListTable);
            RetString = RetString + DataSet;
            if (DrawFooter == true) {
                EndingText = processSubTagsInTag(EndingText, ParaListTable);
                RetString = RetString + EndingText;
            }
        } catch (Exception Ex) {
            Logger.log("Error in SqlFormat " + Ex.toString(), true);
            RetString = Ex.toString();
        }
        return RetString;
    }

    /**
     * Emits rows starting at the cursor's current position, alternating the two colours, until
     * NoOfRows rows are written or the cursor runs out.
     */
    public final String sql_FormatDataSet(Cursor TagContentResultSet, String MyTemplate, String AddTableTag, int NoOfRows, int NoOfCols, String Direction,
                                          String TDCOLOR1, String TDCOLOR2, int LastRow) {
        String TDColor = "";
        String TDFormat = "";
        String TDStart = "";
        String TDEnd = "";
        String TDClose = "";
        int SrNo = 0;
        int LinePass = 0;
        String RetString = "";
        int i = 0;

        // An empty cursor yields no rows and none of the closing tags.
        if (TagContentResultSet.getCount() < 1) {
            return "";
        }

        if (MyTemplate.length() < 1) {
            MyTemplate = "";
        }

        // row start for even rows
        if (AddTableTag.equals("Y") && Direction.equals("DOWN") == true && MyTemplate.equals("") == true) {
            TDColor = "<tr " + TDCOLOR1 + " width = 8 height=20>";
        } else {
            TDColor = "";
        }
        // row start for odd rows
        if (AddTableTag.equals("Y") && Direction.equals("DOWN") == true && MyTemplate.equals("") == true) {
            TDFormat = "<tr " + TDCOLOR2 + " width = 8 height=20>";
        } else {
            TDFormat = "";
        }
        if (AddTableTag.equals("Y") && Direction.equals("DOWN") == true && MyTemplate.equals("") == true) {
            TDEnd = "</tr>";
        } else {
            TDEnd = "";
        }
        // cell start and end
        if (AddTableTag.equals("Y") && MyTemplate.equals("") == true) {
            TDStart = "<td id='%%COLNAME%%_%%IDROWNO%%'>";
        } else {
            TDStart = "";
        }
        if (AddTableTag.equals("Y") && MyTemplate.equals("") == true) {
            TDClose = "</td>";
        } else {
            TDClose = "";
        }


        // A page size below 1 means every row is emitted.
        if (NoOfRows < 1) {
            NoOfRows = TagContentResultSet.getCount();
        }

        do {
            SrNo = SrNo + 1;
            if (LinePass == 0) {
                RetString = RetString + TDColor;
            } else {
                RetString = RetString + TDFormat;
            }
            if (MyTemplate.length() < 1) {
                for (i = 0; i < TagContentResultSet.getColumnCount(); i++) {
                    String InnerHtml = "";
                    // Each column becomes one cell, and an empty value becomes "&nbsp" so the cell
                    // keeps its shape; ids take the column name and the 1-based row number on this
                    // page.
                    if (PubFun.isNULL(TagContentResultSet, TagContentResultSet.getColumnName(i), "").equals("")) {
                        InnerHtml = TDStart + "&nbsp" + TDClose;
                    } else {
                        InnerHtml = TDStart + PubFun.isNULL(TagContentResultSet, TagContentResultSet.getColumnName(i), "").trim() + TDClose;
                    }
                    InnerHtml = InnerHtml.replaceAll("%%COLNAME%%", TagContentResultSet.getColumnName(i));
                    InnerHtml = InnerHtml.replaceAll("%%IDROWNO%%", String.valueOf(SrNo));

                    RetString = RetString + InnerHtml;
                }
            } else {
                // %%SRNO%% counts across pages, e.g. page 3 with 10 rows per page numbers its
                // first row 21; %%BGCOLOR%% takes the attribute for this row's colour.
                String RowTemplate = MyTemplate.replaceAll("(?i)" + "%%SRNO%%", String.valueOf(LastRow + SrNo));
                if (LinePass == 0) {
                    RowTemplate = RowTemplate.replaceAll("%%BGCOLOR%%", TDCOLOR1);
                } else {
                    RowTemplate = RowTemplate.replaceAll("%%BGCOLOR%%", TDCOLOR2);
                }
                RetString = RetString + applyTemplateToThisRecord(TagContentResultSet, RowTemplate);
            }
            RetString = RetString + TDEnd;
            // In RIGHT layout a new table row starts after every NoOfCols records, e.g. with 3
            // columns after records 3 and 6.
            if (Direction.equals("DOWN") == false && NoOfCols > 0) {
                if (SrNo % NoOfCols == 0) {
                    RetString = RetString + "</tr><tr>";
                }
            }

            // The cursor advances before the page-size check, so after a full page it is left one
            // row past the last one emitted.
            if (TagContentResultSet.moveToNext() == false) {
                break;
            }
            LinePass = 1 - LinePass;
            if (SrNo >= NoOfRows) {
                break;
            }
        }
        while (true);

        // RIGHT layout in table mode closes its last open row, and table mode always appends one
        // more closing row tag.
        if (AddTableTag.equals("Y") && Direction.equals("DOWN") == false && NoOfCols > 0) {
            RetString = RetString + "</tr>";
        }
        if (AddTableTag.equals("Y") == true) {
            RetString = RetString + "</TR>";
        }
        return RetString;
    }


    /**
     * Builds the page selector: "Page x of n", a window of page numbers that submit through
     * MakeSqlReportPageLinkSubmit, and previous/next arrows; the caller ensures NoOfRows is above
     * 0.
     */
    public final String makeSqlReportPageLinks(int NoOfRows, int sqlreportpagenumber, int CurrentRecords, String Path) {
        String RetString = "";
        // Ceiling division: 25 rows at 10 per page give (25+9)/10 = 3 pages.
        int totalpages = (CurrentRecords + NoOfRows - 1) / NoOfRows;
        try {
            String ScriptCode = "";
            String NoOfPages = "";
            String CurrentPageLink = "";
            boolean LinkLogic = false;

            String HiddenField = Path + "<form name = 'tagsqlreport_autosubmit' action = '  ' method = post >";
            HiddenField += "<input type = 'hidden' name =  'sqlreportpagenumber' value = '1'> ";
            HiddenField += "</form>";
            ScriptCode += "<SCRIPT LANGUAGE='javascript'>\r\n";
            ScriptCode += "function MakeSqlReportPageLinkSubmit(i)\r\n{\r\n";
            ScriptCode += "document.tagsqlreport_autosubmit.sqlreportpagenumber.value = i;\r\n";
            ScriptCode += "document.tagsqlreport_autosubmit.submit();  \r\n}\r\n</SCRIPT>\r\n";
            NoOfPages = "Page <B>" + sqlreportpagenumber + "</B>" + " of " + totalpages + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; Select Page : %%PREVIOUSPAGE%% ";
            int Strt = 0;
            int Ended = 0;
            //if no of pages > 10 then set diff of starting or ending
            if (totalpages > 10) {
                Strt = sqlreportpagenumber - 5;
                Ended = sqlreportpagenumber + 5;
                if (Strt < 1) {
                    Ended = Ended + (Strt * -1);
                    Strt = 1;
                }
                if (Ended >= totalpages) {
                    Strt = Strt - (Ended - totalpages - 1);
                    Ended = totalpages;
                }
            } else {
                Strt = 1;
                Ended = totalpages;
            }
            for (int i = Strt; i <= Ended; i++) {
                if (sqlreportpagenumber == i) {
                    NoOfPages += "<b>&nbsp;" + i + "&nbsp;</b>";
                } else {
                    NoOfPages += "&nbsp;<a href='javascript:MakeSqlReportPageLinkSubmit(" + i + ")'>" + i + "</a>&nbsp;";
                }
                // A line break follows every page number divisible by 20.
                if (i % 20 == 0) {
                    NoOfPages += "<BR>";
                }
            }
            NoOfPages += "%%NEXTPAGE%%";
            if (sqlreportpagenumber > 1) {
                CurrentPageLink = "<A href='javascript:MakeSqlReportPageLinkSubmit(" + String.valueOf(sqlreportpagenumber - 1) + ")'>" + "<img src='./dyimg/leftarrow.gif' border=0 align= 'absbottom'></A>";
            } else {
                CurrentPageLink = "<img src='./dyimg/leftarrow.gif' border=0 align= 'absbottom'>";
            }
            // The next arrow is a link only when a later page exists and there are more than two
            // records.
            if (sqlreportpagenumber < totalpages && CurrentRecords > 2) {
                LinkLogic = true;
            }
            if (LinkLogic) {
                NoOfPages = NoOfPages.replaceAll("%%NEXTPAGE%%", "<A href='javascript:MakeSqlReportPageLinkSubmit(" + String.valueOf(sqlreportpagenumber + 1) + ")'>" + "<img src='./dyimg/rightarrow.gif' border=0 align= 'absbottom'></A>");
            } else {
                NoOfPages = NoOfPages.replaceAll("%%NEXTPAGE%%", "<img src='./dyimg/rightarrow.gif' border=0 align= 'absbottom'>");
            }
            NoOfPages = NoOfPages.replaceAll("%%PREVIOUSPAGE%%", CurrentPageLink);
            RetString = NoOfPages;
        } catch (Exception Ex) {
            Logger.log(Ex.toString(), true);
            RetString = Ex.toString();
        }
        return RetString;
    }


    /**
     * Fills %%COLUMN%% placeholders in the template with the current row's trimmed values; empty
     * values remove their placeholder with a case-sensitive match, while non-empty values match
     * ignoring case.
     */
    public final String applyTemplateToThisRecord(Cursor TagContentResultSet, String strMailText) {
        String RetString = "";
        String VariableName = "";
        String OriginalString = "";
        String PreviousVariableName = "";
        RetString = strMailText;
        for (int i = 0; i < TagContentResultSet.getColumnCount(); i++) {
            VariableName = TagContentResultSet.getColumnName(i);
            OriginalString = PubFun.isNULL(TagContentResultSet, VariableName, "").trim();
            if (OriginalString.equals("")) {
                RetString = RetString.replaceAll("%%" + VariableName + "%%", "");
            } else {
                String FilteredValue = OriginalString;
                // Values containing lower-case "textarea" get their textarea tags turned into
                // <$$TA$$> markers so they cannot close a textarea in the template; scanVariables
                // turns these markers back.
                if (OriginalString.indexOf("textarea") + 1 > 0) {
                    FilteredValue = FilteredValue.replaceAll("(?i)" + "<textarea", "<\\$\\$TA\\$\\$>").replaceAll("(?i)" + "< textarea", "<\\$\\$TA\\$\\$>").replaceAll("(?i)" + "</textarea", "</\\$\\$TA\\$\\$>");
                }
                // When a column has the same name as the one before it, the placeholder carries
                // its column index, e.g. columns ID, NAME, NAME fill %%NAME%% and then %%NAME2%%.
                if (VariableName.equals(PreviousVariableName)) {
                    RetString = RetString.replaceAll("(?i)" + "%%" + VariableName + String.valueOf(i).trim() + "%%", Matcher.quoteReplacement(FilteredValue));
                } else {
                    RetString = RetString.replaceAll("(?i)" + "%%" + VariableName + "%%", Matcher.quoteReplacement(FilteredValue));
                }
            }
            PreviousVariableName = VariableName;
        }
        return RetString;
    }


    /**
     * Merges the template with every row from the cursor's current position, numbering %%SRNO%%
     * from 1, and passes each row's mailfrom and mailto columns with the merged text to SendMail.
     */
    public final String mergeAndMail(Cursor TagContentResultSet, String MyTemplate) {
        int srno = 1;
        if (TagContentResultSet.getCount() < 1) {
            return "No Records To Send Email";
        } else {
            do {
                if (MyTemplate.length() > 1) {
                    String MailTextVar = applyTemplateToThisRecord(TagContentResultSet, MyTemplate.replaceAll("(?i)" + "%%SRNO%%", String.valueOf(srno).trim()));
                    String mailfrom = PubFun.isNULL(TagContentResultSet, "mailfrom", "");
                    String mailto = PubFun.isNULL(TagContentResultSet, "mailto", "");

                    // The text before the first TagDelimeter is the subject and the rest is the
                    // body; merged text with no delimiter makes substring throw, which is not
                    // caught here.
                    String mailsubject = MailTextVar.substring(0, MailTextVar.indexOf(TagDelimeter));
                    String CommandString = (MailTextVar.substring(MailTextVar.indexOf(TagDelimeter) + 1 + TagDeliLen - 1));

                    SendMail(mailfrom, mailto, mailsubject, CommandString);
                }
                srno = srno + 1;
            }
            while (TagContentResultSet.moveToNext() == true);
        }
        return "Records Processed";
    }


    /**
     * Runs the dyquery stored for the tag named by the request's dypage value after filling its
     * variables; returns true on success or when the filled query equals the session's
     * LastQueryExecuted, and false on an error or exception.
     */
    public final boolean genericAddToDB(VMS3DB VmsObj) {
        Boolean RetValue = false;
        try {
            String TemplateQuery = VmsObj.GetColValue("select dyquery from " + TagNameTableName + " where upper(ltrim(rtrim(tagname))) = upper(ltrim(rtrim('" + getRequest("dypage").trim().replace("'", "''") + "')))");

            //Convert To Actual Query
            TemplateQuery = scanVariables(TemplateQuery);

            // A repeat of the last successful query returns true without running again.
            if (TemplateQuery.equals(getSession("LastQueryExecuted")) == true) {
                return true;
            }

            // Escaped markers are restored only after scanVariables, so the %% and TagDelimeter
            // text they produce is not scanned as variables.
            TemplateQuery = PubFun.replaceAll("[~^%^~]", "%%", TemplateQuery, true);
            TemplateQuery = PubFun.replaceAll("[~^$^~]", TagDelimeter, TemplateQuery, true);

            VmsObj.YkodeExecuteQuery(TemplateQuery);
            if (VmsObj.YkodeError.length() > 0) {
                RetValue = false;
            } else {
                RetValue = true;
                // Only a successful query is remembered for the repeat check, stored after
                // setMySession quotes it.
                setMySession("LastQueryExecuted", TemplateQuery);
            }
        } catch (Exception Ex) {
            YkodeError = Ex.toString();
        }
        return RetValue;
    }


    /**
     * Replaces each %%NAME%% longer than one character with a session value, then a request value,
     * or otherwise the word null; when the text has no placeholders, findTagList returns null and
     * the catch returns the input unchanged.
     */
    public final String scanVariables(String TemplateQuery) {
        try {
            String[] TagList = findTagList(TemplateQuery, "%%");
            int j = TagList.length - 1;
            String VariableName = "";
            String NewValue = "";
            String OriginalVariable = "";
            String RetString = TemplateQuery;
            for (int i = 0; i <= j; i++) {
                VariableName = TagList[i].trim();
                OriginalVariable = "%%" + TagList[i].trim() + "%%";
                if (VariableName.length() > 1) {
                    if (MySession.containsKey(VariableName.toUpperCase())) {
                        NewValue = getSession(VariableName);
                    } else if (MyRequestData.containsKey(VariableName.toUpperCase())) {
                        NewValue = getRequest(VariableName);
                    } else {
                        NewValue = "null";
                    }
                    // Turns the textarea markers written by applyTemplateToThisRecord back into
                    // textarea tags.
                    NewValue = NewValue.replaceAll("(?i)" + "<\\$\\$TA\\$\\$>", "<textarea");
                    NewValue = NewValue.replaceAll("(?i)" + "</\\$\\$TA\\$\\$>", "</TextArea");
                    // For a missing value the quoted form is replaced first, so "id='%%ID%%'"
                    // becomes "id=null", an SQL null rather than the text 'null'.
                    if (NewValue.equals("null") == true) {
                        //' means a variable i want to leave empty coz dynamic table scaninng will lead unknow variable %%id%%
                        RetString = RetString.replaceAll("'" + OriginalVariable + "'", Matcher.quoteReplacement(NewValue));
                    }
                    RetString = RetString.replaceAll(OriginalVariable, Matcher.quoteReplacement(NewValue));
                }
            }
            return RetString;
        } catch (Exception Ex) {
            return TemplateQuery;
        }
    }

    /**
     * Parses "a=1&b=x=y" into A→quote("1") and B→quote("x=y"); keys are trimmed and upper-cased,
     * pieces without '=' are dropped, and a repeated key keeps its last value.
     */
    public final Hashtable<String, String> splitParameters(String ParameterString) {
        Hashtable<String, String> ParaList = new Hashtable<String, String>();
        String[] ParameterArray = ParameterString.split("&");
        for (int i = 0; i <= ParameterArray.length - 1; i++) {
            String Para = ParameterArray[i];
            if (Para.indexOf("=") + 1 > 0) {
                String key = Para.substring(0, Para.indexOf("=")).trim().toUpperCase();
                String value = PubFun.quote(Para.substring(Para.indexOf("=") + 1));
                ParaList.put(key, value);
            }
        }
        return ParaList;
    }


    public final void SendMail(String fromMail, String toMail, String mailSUBJECT, String mailBODY) {

    }

    /**
     * Renders the raw tagtemplate resource with %%s_htmlpath%% pointing at the HTML folder, writes
     * it to a file and loads it in the WebView; returns false and shows a toast when writing or
     * rendering fails.
     */
    public final Boolean ShowTag(String PageName, String ParaList, WebView webView, Context act) {
        try {
            String processedString = "";
            String[] TagList;
            String ExecuteString = "";
            String TagPlaceholder = "";
            String Content = PubFun.GetRawFileInString(R.raw.tagtemplate, act);
            Content = PubFun.replaceAll("%%s_htmlpath%%", "file://" + PubVar.AppSettings.AppHtmlPath, Content, true);
            String TagesqlReportDelimeter = "%%";
            TagList = findTagList(Content, TagesqlReportDelimeter);
            // A template without placeholders is replaced entirely by the rendered page tag.
            if (TagList == null) {
                VMS3DB VmsDB = VMS3DB.getInstance(act);
                Content = createTag(VmsDB, PageName, "G", PageName, "N", ParaList, PageName, PageName); //this is used to process main page
            } else {
                // Each %%X%% is rendered as tag X, with %%page%% meaning PageName, and all tags
                // share the same ParaList.
                for (int j = 0; j < TagList.length; j++) {
                    ExecuteString = TagList[j];
                    TagPlaceholder = "%%" + TagList[j] + "%%";
                    if (TagList[j].equalsIgnoreCase("page")) {
                        ExecuteString = PageName;
                    }
                    VMS3DB Vmsobj = VMS3DB.getInstance(act);
                    // Passing the name as both template and target makes createTag return just the
                    // tag's output, which then replaces the placeholder.
                    processedString = createTag(Vmsobj, ExecuteString, "G", ExecuteString, "N", ParaList, ExecuteString, ExecuteString);
                    Content = PubFun.replaceAll(TagPlaceholder, processedString, Content, true);

                }
            }

            // Every page is written to the same file name, so each call overwrites the previous
            // page.
            String URL = CreateHTMLFile(Content, "TagName");
            if (URL.length() > 0) {
                webView.loadUrl("file://" + URL);
                return true;
            } else {
                Toast.makeText(act, "Error Creating Page Content...Contact VMS Support Team", Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception Ex) {
            Logger.log("Error " + Ex.toString(), true);
            Toast.makeText(act, "Ykode:Error ShowTag Tag..." + PageName + " " + Ex.toString(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Renders one tag with the given parameters and returns its HTML without the page template or
     * a file; failures come back as "Error" text.
     */
    public String GetTag(String PageName, String ParaList, Context act) {
        try {
            String processedString = "";
            VMS3DB Vmsobj = VMS3DB.getInstance(act);
            processedString = createTag(Vmsobj, PageName, "G", PageName, "N", ParaList, PageName, PageName);
            return processedString;
        } catch (Exception Ex) {
            Logger.log("Error " + Ex.toString(), true);
            return "Error " + Ex.toString();
        }
    }

    /**
     * Returns the full path of the written file, or "" when PubFun.CreateFile returns an empty
     * string or throws.
     */
    private String CreateHTMLFile(String contentData, String PageName) {
        try {
            String filePath = PubVar.AppSettings.AppHtmlPath;
            String FileName = filePath + "/" + PageName + ".html";
            String retStringOfPage = PubFun.CreateFile(contentData, PubVar.AppSettings.AppHtmlPath, FileName);
            if (retStringOfPage.length() > 0) {
                return FileName;
            } else {
                return "";
            }
        } catch (Exception Ex) {
            Logger.log("error in CreateHTMLFILE YKODEMINI" + Ex.toString(), true);
            return "";
        }
    }
}

/*
 * Installs a WebViewClient that intercepts every navigation and splits each URL into a scheme, a
 * "page=" value and a query string. An "alert:" URL opens a dialog; every other URL goes to the
 * caller's CallBack. The same call turns on JavaScript and wide-viewport layout, hides the zoom
 * controls and scrollbars, and enables remote debugging only for debuggable builds.
 */
package com.priletia.VMSTeacherApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hooks URL loading of a WebView: "alert:" links show a dialog,
 * all other links are handed to a callback with their page, query and scheme.
 */
public class WebViewBridge {
	final Context MyAppContext;
	public interface CallBack {
        void Call(String Url,String Page,String Query,String scheme);
    }

	public WebViewBridge(Context context) {
		MyAppContext = context;
	}


	public void BridgeWebView(final WebView webViewobj, final CallBack CalbackObj){

        try {
        	webViewobj.setWebChromeClient(new WebChromeClient());
        	webViewobj.setWebViewClient(new WebViewClient()
            {
                public boolean shouldOverrideUrlLoading(WebView view, final String url)
                {
                	String sheme="";
                	String Page="";
                	String Urlstr=url.toLowerCase();
                	if(Urlstr.indexOf(":") > 0) sheme = Urlstr.substring(0, Urlstr.indexOf(":"));
                	int pos=-1;
                	String Query="";
					// Page and Query stay empty unless the URL contains "page=".
					if (Urlstr.indexOf("page=") > -1) {
                		pos=url.toLowerCase().indexOf("page=")+5;
                		int endpos=url.length();
                		if(Urlstr.indexOf("&",pos)>0) endpos=url.toLowerCase().indexOf("&",pos);
                		Page=Urlstr.substring(pos, endpos);
                		Query = url.substring(url.indexOf("?") > -1 ? url.indexOf("?")+1 : url.indexOf(":")+1,url.length());
                	}

                	if(sheme.equalsIgnoreCase("alert")){
                		 // Skips the six characters of "alert:" in the original-case URL.
                		 ShowAlert(url.substring(6));
                	}else{
                    	CalbackObj.Call(url,Page,Query,sheme);
                	}
                	return !Urlstr.equalsIgnoreCase("vms://");
                }
	            // "Title#Body" sets both title and message; any text after a second "#" is
	            // dropped, and with no "#" the default title is kept.
	            public boolean ShowAlert(String MessageStr)
	            {
	            	String Title="VMS-App";
					String[] msgarray = MessageStr.split("#");
					if(msgarray.length > 1){
						MessageStr = msgarray[1];
						Title=msgarray[0];
					}

						AlertDialog alertDialog = new AlertDialog.Builder(MyAppContext)
								.setTitle(Title)
								.setMessage(MessageStr)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// the dialog dismisses itself
									}
								})
								.setCancelable(false)
								.create();
						alertDialog.show();

						return (true);


	            }


           });
        	webViewobj.getSettings().setUseWideViewPort(true);
        	webViewobj.getSettings().setJavaScriptEnabled(true);
        	webViewobj.getSettings().setLoadWithOverviewMode(true);
            // This setting is static and applies to every WebView in the process, not just this
            // one.
            WebView.setWebContentsDebuggingEnabled((MyAppContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        	webViewobj.getSettings().setBuiltInZoomControls(false);
        	webViewobj.setVerticalScrollBarEnabled(false);
        	webViewobj.setHorizontalScrollBarEnabled(false);
           }catch(Exception e) {
        	   Logger.log("error in WebViewBridge"+e.toString(),true);
           }
	}

}

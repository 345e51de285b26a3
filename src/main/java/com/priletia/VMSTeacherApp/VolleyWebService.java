/*
 * Sends form POSTs and file downloads through one Volley RequestQueue held by a lazily created
 * singleton. getInstance(Context) must run before the no-argument getInstance, which throws
 * otherwise. FutureWebService turns a page name into a URL, quotes each posted value, and reports
 * the decoded body or the error text to a VolleyWebServiceCallBack. ImageWebService fetches raw
 * bytes with InputStreamVolleyRequest, writes them into a file in the given folder and reports to
 * a VolleyFileDownloadCallBack. Both pass the caller's ReturnData map back with the result, so one
 * callback can tell requests apart.
 */
package com.priletia.VMSTeacherApp;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class VolleyWebService {

    /**
     * Status values handed to both callback interfaces.
     */
    static final int FAIL=0;
    static final int SUCCESS=1;
    private static VolleyWebService instance;
    public RequestQueue MyVolleyQueueObj = null;


    /**
     * Built from the application context so the long-lived queue does not hold on to an Activity.
     */
    private VolleyWebService(Context context) {
        this.MyVolleyQueueObj = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyWebService getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyWebService(context);
        }
        return instance;
    }

    public static synchronized VolleyWebService getInstance() {
        if (instance == null) {
            throw new IllegalStateException(VolleyWebService.class.getSimpleName() +
                    " is not initialized, call getInstance(...) first");
        }
        return instance;

    }

    public void FutureWebService(final Map<String, String> PostData,final Map<String, String> ReturnData,
                                 final String PageName, Context context,
                                 final VolleyWebServiceCallBack CallBackObj){
        String PageUrl="";
        if (this.MyVolleyQueueObj == null ) {
            this.MyVolleyQueueObj = Volley.newRequestQueue(context);
        }
        if(PageName.indexOf("http://") > -1 || PageName.indexOf("https://")	 > -1 ){
            PageUrl=PageName;
        }else{
            //sms gateway (set in InitializeAppSettings)
            if(PageName.equalsIgnoreCase("SendSmsBulk@#")){
                PageUrl = PubVar.AppSettings.Domain_Sms_url;
            }else{
                PageUrl = PubVar.AppSettings.Domain_Ws_url+"?page="+PageName;
            }
        }

        RequestFuture<String> futureObj= RequestFuture.newFuture();

        // Volley delivers this on the main thread; the error text takes the place of the response
        // body.
        Response.ErrorListener errListenerObj =new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError entry) {
                CallBackObj.FuncWebServiceCalBack(PageName,
                      entry.toString()
                        , FAIL,ReturnData);
            }
        };


        StringRequest strObj = new StringRequest(Request.Method.POST,
                PageUrl,futureObj,errListenerObj)
        {
            @Override
            protected Map<String, String> getParams() {
                // quoted into a new map, so a retry does not quote the values again
                Map<String, String> quoted = new HashMap<String, String>();
                for (Map.Entry<String, String> entry : PostData.entrySet()){
                    quoted.put(entry.getKey(),PubFun.quote(entry.getValue()));
                }
                return quoted;
            }
            // The body is always decoded as UTF-8, whatever charset the headers name. The callback
            // fires here, before Volley delivers the result to the future.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed="";
                try {
                    parsed = new String(response.data,"UTF-8");
                    CallBackObj.FuncWebServiceCalBack(PageName, parsed ,SUCCESS, ReturnData);
                }catch(Exception e){
                    CallBackObj.FuncWebServiceCalBack(PageName, e.toString(),FAIL, ReturnData);
                    Logger.log("error "+e.toString(),true);
                }

                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
            // Volley's Request constructor calls setRetryPolicy, so this override applies to every
            // such request and discards any policy passed in. It allows one retry, and with
            // multiplier 1.0 the retry timeout grows from 30000 to 30000 + 30000 × 1.0 = 60000 ms.
            @Override
            public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
                return (super.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f)) );
            }
        };

        this.MyVolleyQueueObj.add(strObj);

    }
    /**
     * FileName is a folder: a "/" is appended if missing, then the lower-cased name from
     * PubFun.GetFileNameFromPath is added. An empty FileName throws here, because substring gets
     * index -1.
     */
    public void ImageWebService(final String FileUrl,final Map<String, String> ReturnData,String FileName,
                                Context context,final VolleyFileDownloadCallBack CallBackObj){
            if(!FileName.substring(FileName.length()-1).equalsIgnoreCase("/")) FileName+="/";
            FileName+=PubFun.GetFileNameFromPath(FileUrl).toLowerCase();

            if (this.MyVolleyQueueObj == null ) {
                this.MyVolleyQueueObj = Volley.newRequestQueue(context);
            }

            final String FileName2=FileName;
            Response.Listener<byte[]> listener = new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    HashMap<String, String> result = new HashMap<String, String>();
                    int status = FAIL;
                    try {
                        if (response != null) {

                            // Read file
                            InputStream input = new ByteArrayInputStream(response);

                            File fileOutput = new File(FileName2);

                            // Map file path
                            result.put("resume_path", fileOutput.toString());

                            //Save to file
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileOutput));
                            // Copies the in-memory body to the file 1024 bytes at a time.
                            byte[] buffer = new byte[1024];
                            int read = -1;
                            while ((read = input.read(buffer)) != -1) {
                                bos.write(buffer, 0, read);
                            }
                            bos.flush();
                            bos.close();
                            input.close();
                            status = SUCCESS;
                        }
                    }catch(Exception e){

                        try {
                            Logger.Console("Error Saving Download File "  + FileUrl +" To "+FileName2);
                        }catch(Exception o){
                            Logger.Console("Error Downloading File "+FileUrl+" To "+FileName2);
                        }
                    }
                    CallBackObj.CallBack(FileUrl, FileName2, status, ReturnData);
                }
            };

        // On error the callback's FileName argument carries the error text, not the path.
        Response.ErrorListener errListenerObj =new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError entry) {
                CallBackObj.CallBack(FileUrl, entry.toString()
                        , FAIL,ReturnData);
            }
        };

        // GET with null params, so no request body is sent.
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET,FileUrl, listener,errListenerObj,null);
        this.MyVolleyQueueObj.add(request);
    }

     public interface VolleyWebServiceCallBack{
        void FuncWebServiceCalBack(String pageName,String response,int Status,Map<String, String> ReturnData);
    }

    public interface VolleyFileDownloadCallBack{
        void CallBack(String FileUrl,String FileName,int Status,Map<String, String> ReturnData);
    }

    /**
     * Hands the response body on as raw bytes, without decoding. Caching is off, so each download
     * goes to the network; the headers of the last response stay readable in responseHeaders.
     */
    public class InputStreamVolleyRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;
        private Map<String, String> mParams;

        public Map<String, String> responseHeaders;
        public InputStreamVolleyRequest(int method, String mUrl ,
                                        Response.Listener<byte[]> listener, Response.ErrorListener errorListener,
                                        HashMap<String, String> params) {
            super(method, mUrl, errorListener);
            // this request would never use cache.
            setShouldCache(false);
            mListener = listener;
            mParams = params;
        }


        /**
         * Null here because the downloads pass no params; Volley then sends no body.
         */
        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return mParams;
        };

        @Override
        protected void deliverResponse(byte[] response) {
            mListener.onResponse(response);
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // Stored on the network thread before the listener receives the bytes.
            responseHeaders = response.headers;
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

    }

}

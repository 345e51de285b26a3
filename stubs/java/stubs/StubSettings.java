package stubs;

import android.content.Context;

import com.priletia.VMSTeacherApp.PubVar;

import java.io.File;

/**
 * Starts the stand-in servers and points the app's server settings at them on 127.0.0.1, the way
 * the app's own start sets them for the school's hosts.
 */
public class StubSettings {

    public static SchoolServer start(Context context) throws Exception {
        SchoolServer server = new SchoolServer(new File("stubs/data"));
        PubVar.AppSettings.InitializeAppSettings(context.getApplicationContext());
        PubVar.AppSettings.Domain_Ws_url = server.baseUrl() + "/webservice.asp";
        PubVar.AppSettings.Domain_Tag_url = server.baseUrl() + "/tagnames.asp";
        PubVar.AppSettings.Domain_Sms_url = server.baseUrl() + "/vmsalert.asp?";
        return server;
    }
}

/*
 * Posts SQL statements or report requests, along with the database connection settings, as form
 * fields to a server script, and returns the raw response text. Both methods read the same five
 * keys from the caller's map, wait on a synchronous OkHttp call and keep the last body in data as
 * well as returning it.
 */
package com.jalrenex.smsserver;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;

public class WebService {

    /**
     * One client serves every request made through this instance.
     */
    public OkHttpClient client = new OkHttpClient();

    public String data;

    /**
     * dtype tells the server how to run dsql; callers pass "select" for queries that return JSON
     * rows and "execute" for statements. IOException from the call reaches the caller.
     */
    public String Execute(String durl , HashMap<String, String> config , String dtype , String dsql) throws IOException {

        String hostname = config.get("DBhostname");
        String dbname = config.get("DBname");
        String dbusername = config.get("DBusername");
        String dbpassword = config.get("DBpassword");
        String dblicense = config.get("DBlicenseno");

        final RequestBody fbody = new FormEncodingBuilder()
                .add("DBhostname",hostname)
                .add("DBname",dbname)
                .add("DBusername",dbusername)
                .add("DBpassword",dbpassword)
                .add("DBlicenseno",dblicense)
                .add("DBType",dtype)
                .add("DBSql",dsql)
                .build();

        // Timestamp parameter keeps responses from being cached
        Request request = new Request.Builder()
                .url( durl + "?when=" + System.currentTimeMillis())
                .post(fbody)
                .build();

        // The call blocks until the response arrives, and the body is returned whatever the HTTP
        // status.
        Response response = client.newCall(request).execute();
        // Reads the whole body into memory as one string.
        data = response.body().string();

        return data;

    }

    public String Report(String durl , HashMap<String, String> config , String dbreportname, String dbdocno) throws IOException {

        String hostname = config.get("DBhostname");
        String dbname = config.get("DBname");
        String dbusername = config.get("DBusername");
        String dbpassword = config.get("DBpassword");
        String dblicense = config.get("DBlicenseno");


        final RequestBody fbody = new FormEncodingBuilder()
                .add("DBhostname",hostname)
                .add("DBname",dbname)
                .add("DBusername",dbusername)
                .add("DBpassword",dbpassword)
                .add("DBlicenseno",dblicense)
                .add("DBDocno",dbdocno)
                .build();

            Request request = new Request.Builder()
                .url( durl + dbreportname  + "?when=" + System.currentTimeMillis())
                .post(fbody)
                .build();

        Response response = client.newCall(request).execute();
        data = response.body().string();

        return data;

    }

}

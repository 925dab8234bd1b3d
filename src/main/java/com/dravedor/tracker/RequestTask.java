/*
 * Sends one event payload to the tracking API on a background thread and stores the keep-alive
 * flag the server returns. doInBackground posts only when the stored keep-alive flag is on, and it
 * picks the endpoint path from evt_name. On a 200 response, onPostExecute saves the keep_alive
 * value from the response body, which decides whether later requests are made, and then reports to
 * the callback.
 */
package com.dravedor.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RequestTask extends AsyncTask<Void, Void, JSONObject>
{
    //실제 네트워크 요청을 담당
    public Context appContext;
    public JSONObject payload;
    public ResultCallback callback;

    public RequestTask(Context context, JSONObject json)
    {
        // 컨텍스트 할당
        appContext = context.getApplicationContext();
        payload = json;
    }

    public RequestTask(Context context, JSONObject json, ResultCallback listener)
    {
        // 컨텍스트 할당
        appContext = context.getApplicationContext();
        payload = json;
        callback = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... voids)
    {
        JSONObject result = null;

        try
        {
            boolean keepAlive = TrackerUtils.isKeepAliveOn(appContext);

            if ( keepAlive )
            {
                HttpSender httpSender = new HttpSender();

                // The base URL comes from StringCipher.decode with a version suffix added; the
                // event-specific path is appended below.
                String apiUrl = StringCipher.decode("u+f9ta3YSMmS2XWCs96WlufbmAbLq3PjlQs792uKbEkL+CWil6hKJkazghzLl4qG",
                        "REPLACE_WITH_KEY") + "1.0";

                String evtName = payload.getString("evt_name");
                String url;
                // Install and validation records have evt_name removed because the path identifies
                // them instead; all other events keep it and go to /event.
                if ( "install".equals(evtName) )
                {
                    payload.remove("evt_name");
                    url = apiUrl + "/install";
                }
                else if ( "validation".equals(evtName) )
                {
                    payload.remove("evt_name");
                    url = apiUrl + "/install/validation";
                }
                else
                    url = apiUrl + "/event";

                // http request 시작
                result = httpSender.postJson(url, payload);
            }
            else
            {
                // keep alive flag 가 꺼져있을 경우 요청하지 않는다.
                DebugLog.log("keep alive flag is off");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // An exception gives an empty result, and onPostExecute reports that as failure; when
            // keep-alive is off, the result stays null and is reported the same way.
            result = new JSONObject();
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        try {
            // 결과값 processing 작업 수행

            if (result != null && result.has("resCode")) {
                int resCode = result.getInt("resCode");

                if (resCode == HttpURLConnection.HTTP_OK) {
                    // 성공시 sharedPreference 에 keepAlive 데이터 업데이트를 진행한다.

                    SharedPreferences pref = appContext.getSharedPreferences("adbc_track", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();

                    // The response body is parsed again as JSON; a body that is not JSON or lacks
                    // keep_alive throws and is caught below, so no flag is saved and no callback
                    // runs.
                    JSONObject data = new JSONObject(result.getString("data"));

                    String keepAlive = data.getString("keep_alive");
                    DebugLog.log("keepAlive : " + keepAlive);
                    editor.putString("keep_alive", keepAlive);
                    editor.commit();

                    // ResultCallback declares no methods, so the callback must be a
                    // RequestResultHandler to receive results.
                    if (callback != null)
                        ((RequestResultHandler) callback).onResult(true, data);

                    return;
                }
            }

            if (callback != null)
                ((RequestResultHandler) callback).onResult(false, null);

        } catch (Exception e) {
            DebugLog.log("onPostExecute error");
            e.printStackTrace();
        }
    }

    public interface ResultCallback
    {
    }
}

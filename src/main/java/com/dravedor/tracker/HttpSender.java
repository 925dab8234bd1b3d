/*
 * Posts a JSON body to a URL over HttpURLConnection and collects the response text, retrying on
 * failure. createConnection sets 3-second connect and read timeouts, and for POST it also sets a
 * JSON content type and enables output. postJson repeats until it gets a 200 response, then
 * returns an object holding "resCode" and the body under "data".
 */
package com.dravedor.tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpSender
{
    //http 연결 생성
    public final HttpURLConnection createConnection(String method, String strUrl) throws IOException
    {
        URL url = new URL(strUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setReadTimeout(3000);
        connection.setConnectTimeout(3000);
        connection.setRequestMethod(method);

        if ("POST".equals(method))
        {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
        }

        return connection;
    }

    // json 포스트 (최대 4회 시도)
    public JSONObject postJson(String url, JSONObject json)
    {
        DebugLog.log("url : " + url);

        JSONObject resData = new JSONObject();

        int maxTryCnt = 3;
        for (int idx = 0; idx <= maxTryCnt; idx++)
        {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try
            {
                DebugLog.log("req count : " + idx);

                connection = createConnection("POST", url);
                OutputStream os = connection.getOutputStream();
                os.write(json.toString().getBytes("utf-8"));
                os.flush();
                os.close();

                int resCode = connection.getResponseCode();

                if (resCode == HttpURLConnection.HTTP_OK)
                {
                    // The body is read with the platform default charset, and readLine drops line
                    // breaks, so a multi-line body is joined into one string.
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String data;
                    while ((data = reader.readLine()) != null)
                    {
                        result.append(data);
                    }

                    resData.put("resCode", resCode);
                    resData.put("data", result.toString());

                    DebugLog.log(resData.toString());
                    reader.close();
                    connection.disconnect();
                    break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs after every attempt, including the one that breaks out, so the reader and
                // connection may be closed a second time; errors from that are ignored.
                try
                {
                    if (reader != null)
                        reader.close();

                    if (connection != null)
                        connection.disconnect();
                }
                catch (Exception ignored){}
            }
        }

        return resData;
    }
}

/*
 * Sends a project's JSON text to the server in a POST tied to an e-mail address and hands the
 * server's reply text to a callback. doInBackground takes args[0] as the JSON body and args[1] as
 * the mail. It streams the body while moving the bar from 0 to 50, then reads the reply while
 * moving it from 50 upward. handleProgress turns the bar indeterminate once 50 is reached, and
 * handleResponse calls onSuccess with the reply, or onError(null) when any step threw.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ProjectPostTask extends AsyncTask<String, Integer, String> {
    protected Context context;
    protected ProgressBar progressBar;
    private Callback<String> callback;

    public ProjectPostTask(Context context, ProgressBar pb, Callback<String> callback) {
        this.context = context;
        this.progressBar = pb;
        this.callback = callback;
        if (pb != null) {
            pb.setMax(100);
        }
    }

    @Override
    protected String doInBackground(String... args) {

        String projectJson = args[0];
        char[] buffer = new char[512];

        publishProgress(0);
        long time = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            String mail = args[1];
            // The mail is URL-encoded as a query parameter; String.valueOf turns a null mail into
            // the text null.
            String url = ServerUrls.withServer("https://servlet.server.example/MPV") + "?Task=MPV_PROJET&mail="
                    + URLEncoder.encode(String.valueOf(mail), "UTF-8");
            AppUtils.logDebug("url = " + url);
            URL serverAddress = new URL(url);
            conn = (HttpURLConnection) serverAddress.openConnection();

            // Reads may wait two minutes for the server's answer, while connecting is limited to
            // ten seconds.
            conn.setReadTimeout(120000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/json");

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();


            StringReader reader = new StringReader(projectJson);

            OutputStream os = conn.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");

            float length = projectJson.length();
            float current = 0;
            int out_count;
            // Progress is published once every 10 chunks of up to 512 chars. A 20,480-char body
            // gives 40 chunks and updates of 12, 25, 37 and 50. backnum is not reset between the
            // two loops, so its count carries over into the reply phase.
            byte backnum = 0;
            while ((out_count = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, out_count);
                current += out_count;
                int pro = (int) (current / length * 50);
                backnum++;
                if (backnum == 10) {
                    backnum = 0;
                    publishProgress(pro);
                }
            }
            writer.flush();

            writer.close();
            os.close();
            reader.close();
            // Marks the end of the upload even when the body had fewer than 10 chunks and nothing
            // was published yet; this 50 is what switches the bar to indeterminate.
            publishProgress(50);

            // Reading the response code waits for the server once the body is closed.
            // getInputStream below throws for error statuses (400 and above), which ends in the
            // catch with a null result.
            AppUtils.logDebug("The ResponseCode is: " + conn.getResponseCode());

            // Receive the response from the server
            InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));


            float current2 = 0;
            // available() counts only the bytes readable without blocking and serves as the
            // reply-length estimate for the 50–100 range.
            float length2 = is.available();
            StringBuilder sb = new StringBuilder();

            int count;
            while ((count = br.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
                current2 += count;
                int pro2 = (int) (current2 / length2 * 50) + 50;
                backnum++;
                if (backnum == 10) {
                    backnum = 0;
                    publishProgress(pro2);
                }
            }

            is.close();
            br.close();

            AppUtils.logDebug("The response is: " + sb.toString());

            return sb.toString();

        } catch (Exception e) {
            // The elapsed time, in whole seconds, is only logged on failure.
            time = (System.currentTimeMillis() - time) / 1000;
            AppUtils.logVerbose("Time = " + time + " s");
            AppUtils.logVerbose("error " + e);
            return null;
        } finally {
            // Closes the connection on success and on failure alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A appeler quand la progression change
     */
    protected void handleProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        int p = progress[0];
        if (progressBar!=null) {
            progressBar.setProgress(p);
            // Once the upload reports 50, the bar switches to indeterminate for the reply phase.
            if (progress[0]==50) {
                progressBar.setIndeterminate(true);
            }
        }
    }

    /**
     * A appeler lorsque la tache s'execute
     */
    protected void handleResponse(String response) {
        super.onPostExecute(response);
        if (callback!=null) {
            // A null response marks failure; an empty reply body is still passed to onSuccess.
            if(response!=null) {
                callback.onSuccess(response);
            } else {
                callback.onError(null);
            }
        }

    }

    @Override
    protected void onPostExecute(String response) {
        handleResponse(response);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        handleProgress(progress);
    }

}

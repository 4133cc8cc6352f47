package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Classe de base pour l'execution asynchrone de téléchargement de données
 */
public abstract class ProgressDownloadTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Kept so subclasses can pass it to their DAOs.
     */
    protected Context context;
    protected ProgressBar progressBar;
    protected Callback<Void> callback;
    /**
     * Share of the 0 to 100 bar that one phase covers. The subclasses set it to 33.
     */
    protected double progressWeight;
    protected String message = "";

    /**
     * Expected file size per record id, read from the "taille" JSON field. The subclass table
     * update fills it, and the image pass reads it to decide whether to fetch an image again. It
     * is null until the table update has run.
     */
    protected SparseArray<Integer> sizeById;

    public ProgressDownloadTask(Context context, ProgressBar pb, Callback<Void> callback) {

        this.context = context;
        this.progressBar = pb;

        this.callback = callback;

    }


    /**
     * Télécharge en UTF-8 la chaine à l'URL donnée.
     */
    protected String downloadString(String urlString) throws IOException {
        AppUtils.logDebug("downloadUrl: " + urlString);

        HttpURLConnection conn = null;
        InputStream is = null;
        BufferedReader br = null;

        char[] buffer = new char[512];
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // Read timeout is 10 s and connect timeout is 5 s.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            int response = conn.getResponseCode();
            AppUtils.logDebug("The response is: " + response);

            // Any status other than 200 returns null without reading the body.
            if (HttpURLConnection.HTTP_OK != response) {
                return null;
            }
            is = conn.getInputStream();
            // Convert the InputStream into a string
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            // The bar position is chars read so far times the weight, divided by this length. With
            // weight 33, 3300 chars read of 6600 gives 16.
            int contentLength = conn.getContentLength();
            int current = 0;
            int count;
            StringBuilder builder = new StringBuilder();
            while ((count = br.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
                current += count;
                // Without a length (-1, e.g. a chunked answer) the bar stays where it is.
                if (contentLength > 0) {
                    publishProgress((int) (
                            (double) current * progressWeight
                            / (double) contentLength));
                }
            }
            return builder.toString();

        } finally {
            // Makes sure that the InputStream is closed after the app is finished using it.
            if (null != is) {
                is.close();
                br.close();
            }
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    /**
     * Transmet le résultat au callback : un code >= 100 signale un échec.
     */
    protected void handleResult(Integer result) {
        // Result codes: 0 means success; 100, 101 and 102 come from the subclasses for I/O, JSON
        // and other errors. The callback receives the code as a string, so "100" for an I/O error.
        super.onPostExecute(result);
        AppUtils.logDebug("POST exe :" + result);
        if (callback != null) {
            if (result >= 100) {
                callback.onError(""+result);
            } else {
                callback.onSuccess(null);
            }

        }
    }

    /**
     * A appeler quand la progression change
     */
    protected void handleProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        // Only the first progress value is used.
        int p = progress[0];
        if (progressBar!=null) {
            progressBar.setProgress(p);
        }
    }

    /**
     * Télécharge et retourne les bytes de l'Image dont l'URL est donnée.
     */
    protected byte[] downloadImageData(String urlString) throws IOException {
        AppUtils.logDebug("downloadImageData: " + urlString);

        HttpURLConnection conn;
        InputStream is = null;
        ByteArrayOutputStream outputStream = null;
        byte[] buffer = new byte[1024];
        byte[] outData;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(10000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();

            // A non-200 status returns null, so callers must check for null before using the
            // bytes.
            if (HttpURLConnection.HTTP_OK != response) {
                return null;
            }
            is = conn.getInputStream();

            // Convert the InputStream into a byte array
            outputStream = new ByteArrayOutputStream();
            int len;
            while(true){
                len = is.read(buffer);
                if(len == -1)
                    break;
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            outData = outputStream.toByteArray();
        }
        finally {
            // Makes sure that the InputStream is closed after the app is finished using it.
            if (null != is) {
                is.close();
                outputStream.close();
            }
        }

        return outData;
    }

    /**
     * Delegates to handleResult so the result rule sits in one overridable place.
     */
    @Override
    protected void onPostExecute(Integer result) {
        handleResult(result);
    }

    /**
     * Delegates to handleProgress so the bar update sits in one overridable place.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        handleProgress(progress);
    }
}

/*
 * Refreshes the local camera catalogue from a JSON list fetched over HTTP, then makes sure each
 * active camera has its photo on disk. doInBackground runs three phases in order: downloadString
 * fetches the text, updateCameraTable inserts or updates one row per entry and fills the inherited
 * sizeById map with each entry's expected photo size, and downloadImages reads that map to decide
 * which photos to fetch again. The bar moves through thirds, 0–33, 33–66 and 66–100, with fixed
 * steps published between phases. The task returns 0 on success, 100 on I/O failure, 101 on bad
 * JSON and 102 on anything else.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Process;
import android.util.SparseArray;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraDataDownloader extends ProgressDownloadTask {

    private CameraSuggestionDao cameraDb;

    public CameraDataDownloader(Context context, ProgressBar pb, Callback<Void> callback) {
        super(context, pb, callback);
        // Each phase's share of the 100-point bar; the base class also uses it to scale the text
        // download to 0–33.
        progressWeight = 33f;
        cameraDb = new CameraSuggestionDao(context.getApplicationContext());
        if (pb != null) {
            pb.setMax(100);
        }
    }


    /**
     * Walks the active camera rows and, for each row, keeps the photo already on disk or downloads
     * it. It then stores in the row either the local path or an empty string when the image could
     * not be fetched or written. It needs updateCameraTable to have run first, because it reads
     * sizeById.
     */
    private void downloadImages() throws IOException {
        AppUtils.logDebug("downloadImage: ");

        Cursor cursor = cameraDb.queryActive();

        // Set up file system
        File dataDir = ProjectHelper.FileHelper.getProjectDirectory("images/cam");
        // list() gives null when the directory can't be read, so an empty list is used and every
        // photo is downloaded; the names are read once, before the loop.
        String[] photoFilesList = dataDir.list();
        List<String> listOfPhotoNames;
        if (photoFilesList == null) {
            listOfPhotoNames = new ArrayList<>();
        } else {
            listOfPhotoNames = Arrays.asList(photoFilesList);
        }

        int downloadCount = 0;
        int ignoredCount = 0;
        int itemCount = 0;
        int itemTotal = cursor.getCount();

        // Loop on cursor
        while (cursor.moveToNext()) {

            // Columns read here: 0 is the camera id, 1 the photo label and 4 the product id, which
            // together with the label builds the photo URL.
            int camId = cursor.getInt(0);
            final String photoLabel = cursor.getString(1);
            int prodId = cursor.getInt(4);
            final String photoUrl = ServerUrls.photoUrl(prodId, photoLabel);
            // The file name is the URL's last path segment, e.g. .../cam/abc.jpg gives abc.jpg, so
            // two URLs ending in the same segment share one file.
            String photoName = photoUrl.substring(photoUrl.lastIndexOf("/") + 1);
            final String photoDStPath = dataDir.getPath() + "/" + photoName;

            if (!listOfPhotoNames.contains(photoName)) {
                downloadCount++;
                // An IOException from the download is thrown outside the try below, so it ends the
                // whole task with code 100. Only a null result from a non-200 answer, or a file
                // that was not written, reaches the catch.
                byte[] data = downloadImageData(photoUrl);

                try {
                    if (data == null) {
                        throw new Exception("Pas d'image");
                    }
                    File f = ProjectHelper.FileHelper.writeFile(dataDir, data, photoName, true);
                    if (!f.exists()) {
                        throw new Exception("Pas de fichier");
                    }
                    AppUtils.logDebug(photoDStPath);
                    cameraDb.updateUrl(camId, photoDStPath);
                } catch (Exception ex) {
                    cameraDb.updateUrl(camId, "");
                }

            } else {
                long fileSize = new File(photoDStPath).length();

                // sizeById holds the size sent by the server. An id absent from the JSON gives
                // null, and the file is kept as is. A size that was missing was stored as 0, so
                // any non-empty file is downloaded again.
                Integer tailleFichierBDD = sizeById.get(camId);

                if (tailleFichierBDD != null && fileSize != tailleFichierBDD) {

                    downloadCount++;
                    byte[] data = downloadImageData(photoUrl);

                    try {
                        if (data == null) {
                            throw new Exception("Pas d'image");
                        }
                        File f = ProjectHelper.FileHelper.writeFile(dataDir, data, photoName, true);
                        if (!f.exists()) {
                            throw new Exception("Pas de fichier");
                        }
                        AppUtils.logDebug(photoDStPath);
                        cameraDb.updateUrl(camId, photoDStPath);
                    } catch (Exception ex) {
                        cameraDb.updateUrl(camId, "");
                    }

                } else {
                    // Name and size match, so the existing file is kept and its path written back.
                    ignoredCount++;
                    cameraDb.updateUrl(camId, photoDStPath);
                }
            }

            // The pre-increment counts this row first: with 10 rows, the 5th gives 66 + (int)(33 ×
            // 5 / 10) = 66 + 16 = 82, and the last gives 99 before doInBackground sets 100.
            publishProgress(66 + (int) (progressWeight * (double) ++itemCount / (double) itemTotal));

        }
        AppUtils.logDebug("Téléchargement terminé : " +
                "  fait : " + downloadCount + "/" + itemTotal +
                "   ignoré : " + ignoredCount + "/" + itemTotal);
        cursor.close();
    }


    /**
     * Parses the downloaded text as a JSON array and inserts or updates one camera per element,
     * keyed by ID. It also rebuilds sizeById from scratch, so that downloadImages compares files
     * only against the sizes from this import.
     */
    private void updateCameraTable(String param) throws JSONException {
        AppUtils.logDebug("updateTableCamera: ");
        JSONArray array = new JSONArray(param);
        // Mise à jour de la bdd
        ProjectHelper.FileHelper.ensureBaseDirectory();
        sizeById = new SparseArray<>();
        for (int i = 0; i < array.length(); i += 1) {
            JSONObject obj = array.getJSONObject(i);
            int id = obj.getInt("ID");
            String ref = obj.getString("ref");
            Double fmin = obj.getDouble("fMin");
            Double fmax;
            // A missing or non-numeric fMax falls back to fMin, so a fixed-focal camera ends up
            // with fmin equal to fmax.
            try {
                fmax = obj.getDouble("fMax");
            } catch (Exception e) {
                fmax = obj.getDouble("fMin");
            }
            // Flags arrive as integers; only 1 counts as true.
            Boolean interieur = obj.getInt("interieur") == 1;
            Boolean exterieur = obj.getInt("exterieur") == 1;
            String url = obj.getString("url");
            String description = obj.getString("description");
            Boolean actif = obj.getInt("actif") == 1;
            int idprod = obj.getInt("IdProd");
            Boolean isZijing = true;
            try {
                // The expected photo size, compared later with the file's length in bytes; when it
                // is absent or not an integer, 0 is stored.
                int taille = obj.getInt("taille");
                sizeById.put(id, taille);
            } catch (Exception e) {
                sizeById.put(id, 0);
            }

            Double capteur_w = obj.getDouble("capteur_w");
            Double capteur_h = obj.getDouble("capteur_h");
            Boolean objectifModulaire = obj.getInt("objectif_modulaire") == 1;
            String resolutionsList = obj.getString("resolutions");

            Resolution camera = new Resolution(id, ref,idprod, fmin, fmax, interieur, exterieur, url,
                    description, actif, isZijing, capteur_w,
                    capteur_h, objectifModulaire,resolutionsList);

            // Existing ids are updated and new ones inserted; rows missing from the array are left
            // in the table.
            if (cameraDb.exists(id)) {
                cameraDb.updateSuggestion(camera);

            } else {
                cameraDb.insertSuggestion(camera);
            }

            // Uses i before it is incremented, so the last of n elements reports 33 + 33(n−1)/n.
            // For example, 4 elements end at 33 + 24 = 57, just before the fixed 66.
            publishProgress(33 + (int) (progressWeight * (double) i / (double) array.length()));
        }
    }


    /**
     * result starts at 0 and only a caught exception changes it; codes of 100 and above make
     * handleResult in the base class call onError.
     */
    @Override
    protected Integer doInBackground(String... urls) {
        AppUtils.logDebug("DataCameraDownloader doInBackground      Priority=" + Process.getThreadPriority(Process.myTid()));
        int result = 0;
        try {
            publishProgress(0);
            String strJson = downloadString(urls[0]);
            publishProgress(33);
            updateCameraTable(strJson);
            publishProgress(66);
            downloadImages();
            publishProgress(100);
        } catch (IOException c) {
            result = 100;
            AppUtils.logError("err",c);
        } catch (JSONException e) {
            // Bad JSON is reported as 101 without being logged.
            result = 101;
        } catch (Exception e) {
            result = 102;
            AppUtils.logError("bug",e);
        }
        return result;
    }
}

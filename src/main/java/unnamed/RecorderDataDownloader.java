/*
 * Refreshes the local recorder catalogue from a JSON list fetched over HTTP, then makes sure each
 * active recorder has its photo on disk. doInBackground runs downloadString, updateRecorderTable
 * and downloadImages in that order. The table update fills the inherited sizeById map with each
 * entry's expected photo size, which downloadImages then reads to spot changed photos. Each row
 * becomes one of four record types, chosen from the HD flag and the manufacturer code. The bar
 * moves through thirds, and the task returns 0 on success, 100 on I/O failure, 101 on bad JSON and
 * 102 otherwise.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Process;
import android.widget.ProgressBar;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecorderDataDownloader extends ProgressDownloadTask {

    private RecorderDao recorderDb;

    public RecorderDataDownloader(Context context, ProgressBar pb, Callback<Void> callback) {
        super(context, pb, callback);
        // Each phase's share of the 100-point bar; it also scales the base class's text download
        // to 0–33.
        progressWeight = 33f;
        if (pb != null) {
            pb.setMax(100);
        }
        recorderDb = new RecorderDao(context.getApplicationContext());
    }


    /**
     * For each active recorder row, keeps the photo already on disk or downloads it, then stores
     * in the row either the local path or an empty string when no image could be saved. It relies
     * on sizeById from updateRecorderTable, so that method must run first.
     */
    private void downloadImages() throws IOException {
        AppUtils.logDebug("downloadEnregistreur: ");



        Cursor cursor = recorderDb.queryActive();


        // Set up file system
        File dataDir = ProjectHelper.FileHelper.getProjectDirectory("images/enregistreur");
        // A null listing, from a missing or unreadable directory, becomes an empty list so every
        // photo is fetched; the listing is taken once, before the loop.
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
            // Column 0 is the recorder id, 1 the product id and 2 the photo label; the product id
            // and label build the URL.
            final int recorderId = cursor.getInt(0);
            final String photoLabel = cursor.getString(2);
            final String photoUrl = ServerUrls.photoUrl(cursor.getInt(1), photoLabel);
            // The local file is named after the URL's last path segment, so recorders whose URLs
            // end alike share one file.
            String photoName = photoUrl.substring(photoUrl.lastIndexOf("/") + 1);
            final String photoDStPath = dataDir.getPath() + "/" + photoName;

            if (!listOfPhotoNames.contains(photoName)) {
                downloadCount++;
                // An IOException here escapes the try and ends the task with 100. A null result
                // from a non-200 answer, or a file that wasn't written, stores an empty path
                // instead.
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
                    recorderDb.updateUrl(recorderId, photoDStPath);
                } catch (Exception ex) {
                    recorderDb.updateUrl(recorderId, "");
                }
            } else {
                // si la taille du fichier a changer
                long fileSize = new File(photoDStPath).length();

                // null means the id was not in the JSON, so the file is kept. A stored 0, from a
                // missing size, differs from any non-empty file and makes it download again.
                Integer tailleFichierBDDi = sizeById.get(recorderId);
                if (tailleFichierBDDi != null && fileSize != tailleFichierBDDi) {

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
                        recorderDb.updateUrl(recorderId, photoDStPath);
                    } catch (Exception ex) {
                        recorderDb.updateUrl(recorderId, "");
                    }

                } else {
                    // Name and size match, so the existing file is kept and its path written back.
                    ignoredCount++;
                    recorderDb.updateUrl(recorderId, photoDStPath);
                }
            }
            // Counts this row before dividing: with 8 rows, the 3rd gives 66 + (int)(33 × 3 / 8) =
            // 66 + 12 = 78, and the last gives 99 before the fixed 100.
            publishProgress(66 + (int) (progressWeight * (double) ++itemCount / (double) itemTotal));
        }

        AppUtils.logDebug("Téléchargement terminé : " +
                "  fait : " + downloadCount + "/" + itemTotal +
                "   ignoré : " + ignoredCount + "/" + itemTotal);

        cursor.close();

    }

    /**
     * Parses the text as a JSON array and inserts or updates one recorder per element, keyed by
     * ID. It first resets sizeById so that it holds only the sizes from this import.
     */
    private void updateRecorderTable(String param) throws JSONException {

        AppUtils.logDebug("updateTable MPVEnregistreur ");
        JSONArray array = new JSONArray(param);
        // Mise à jour de la bdd
        ProjectHelper.FileHelper.ensureBaseDirectory();
        sizeById = new SparseArray<>();
        for (int i = 0; i < array.length(); i += 1) {
            JSONObject obj = array.getJSONObject(i);
            final int id = obj.getInt("ID");
            final int idprod = obj.getInt("idProd");
            final String reference = obj.getString("ref");
            // Descriptions arrive XML-escaped and are unescaped before storage.
            final String description = AppUtils.unescapeXml(obj.getString("description"));
            final int nbdisk = obj.getInt("nbr_HDD");
            final int nbEntry = obj.getInt("nbr_entree");
            final String url = obj.getString("url");
            // Integer flags count as true only when they equal 1.
            final boolean isAHD = obj.getInt("compatible_WD1") == 1;
            final int maxBitrate = obj.getInt("debit_max");
            final boolean isHD = obj.getInt("isHD") == 1;
            final boolean isActive = obj.getInt("isActif") == 1;



            try {
                // The expected photo size, compared later with the file's length; absent or
                // non-integer values store 0.
                final int taille = obj.getInt("taille");
                sizeById.put(id,taille);
            } catch (Exception e) {
                sizeById.put(id,0);
            }

            // fabricant and divers are optional: a missing fabricant counts as 1 and a missing
            // divers as an empty string. The other fields use get*, so a missing one throws a
            // JSONException that fails the import with 101, while rows already written stay.
            int fabriquant = obj.optInt("fabricant",1);
            String divers = obj.optString("divers","");



            final boolean est_stocage_externe = obj.getInt("stockage_externe") == 1;
            final boolean est_stockage_reseaux = obj.getInt("stockage_reseau") == 1;
            final boolean est_h264 = obj.getInt("h264") == 1;
            final boolean est_h265 = obj.getInt("h265") == 1;
           final int resolution_max = obj.getInt("resolution_max");
           final int capacite_par_disque = obj.getInt("capacite_par_disque");


            ObjectifBase rec = null;

            // Non-HD recorders become LegacyAnnotation, built from the base fields only.
            if (isHD) {

                // Fabricant 2 and 3 carry divers. Any value other than 1, 2 or 3 leaves rec null.
                if( fabriquant == 2) {

                    // Fabricant 2 maps to ParsedAnnotation, with divers placed right after
                    // isActive.
                    rec = new ParsedAnnotation(id, idprod, reference, description, nbdisk, nbEntry, url, isAHD,  maxBitrate, isHD, isActive,divers,est_stocage_externe,est_stockage_reseaux,resolution_max,capacite_par_disque,est_h264,est_h265);
                }else if (fabriquant == 1) {

                    // This variant takes no divers.
                    rec = new ExtendedAnnotation(id, idprod, reference, description, nbdisk, nbEntry, url, isAHD,  maxBitrate, isHD, isActive,est_stocage_externe,est_stockage_reseaux,resolution_max,capacite_par_disque,est_h264,est_h265);
                }
                else if (fabriquant ==3){

                    // Fabricant 3 maps to CameraModeSettings, with the same arguments as fabricant
                    // 2.
                    rec = new CameraModeSettings(id, idprod, reference, description, nbdisk, nbEntry, url, isAHD,  maxBitrate, isHD, isActive,divers,est_stocage_externe,est_stockage_reseaux,resolution_max,capacite_par_disque,est_h264,est_h265);

                }

            } else {

                rec = new LegacyAnnotation(id, idprod, reference, description, nbdisk, nbEntry,  url, isAHD,  maxBitrate, isHD, isActive);

            }


            // Existing ids are updated and new ones inserted; rows absent from the array stay in
            // the table.
            if (recorderDb.exists(id)) {
                recorderDb.updateRecorder(rec);

            } else {
                recorderDb.insertRecorder(rec);
            }


            // Uses i before the increment, so the last of n elements reports 33 + 33(n−1)/n, below
            // the fixed 66 set afterwards.
            publishProgress(33 + (int) (progressWeight * (double) i / (double) array.length()));
        }
    }


    @Override
    protected Integer doInBackground(String... urls) {
        AppUtils.logDebug("EnregistreurDataDownloader doInBackground       Priority=" + Process.getThreadPriority(Process.myTid()));
        // Starts at 101 and becomes 0 only once all three phases finish. Each catch then sets its
        // own code, and only the generic catch logs.
        int result = 101;
        try {
            publishProgress(0);
            String strJson = downloadString(urls[0]);
            publishProgress(33);
            updateRecorderTable(strJson);
            publishProgress(66);
            downloadImages();
            publishProgress(100);
            result = 0;
        } catch (IOException c) {
            result = 100;
        } catch (JSONException e) {
            result = 101;
        } catch (Exception e) {
            result = 102;
            AppUtils.logError("bug",e);
        }
        return result;
    }
}

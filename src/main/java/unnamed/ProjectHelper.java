/*
 * Holds the static services the app's screens call for a survey project, in which projects hold
 * zones, zones hold cameras, and each camera may carry a model, a lens and a stream configuration.
 * Each operation gets fresh DAOs from DatabaseProvider, writes the rows, mirrors the change on the
 * object passed in and, for zone and camera changes, stamps the project's update date. The
 * calculations read the same rows back to choose models, lenses and a recorder and to size
 * storage, switches and disks. buildReport gathers all of this, with Base64 photos from the app's
 * folder, into the JSON that exportProject posts.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import eu.dallevo.android.mpv.R;

/**
 * Services the screens share: the DAOs, the app's files, the project/zone/camera changes, the
 * project calculations (camera and lens choice, focal lock, storage, recorder, equipment), the
 * project updates, the picked-picture paths, the catalogue sync and the project report.
 */
public class ProjectHelper {

    /**
     * Prefix of the file names of the project photos; FileHelper.writeFile makes each one unique.
     */
    private static final String PHOTO_FILE_NAME = "ma_photo_.jpg";

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        // A missing ConnectivityManager counts as no network, and so does a missing active
        // network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads the camera catalogue (MPV_CAMERA) and its images.
     */
    public static void syncCameras(Activity activity, ProgressBar progressBar, TextView statusText, Callback<Void> callback) {
        // The daily code goes into each catalogue URL. The downloader gets a status callback that
        // wraps the caller's, so the status text shows "ok" or the error before the caller hears
        // of it.
        runSync(activity, statusText, "caméras", ServerUrls.cameraUrl(AppUtils.getDailyCode()), callback,
                new CameraDataDownloader(activity, progressBar, statusCallback(activity, statusText, "caméras", callback)));
    }

    /**
     * Downloads the lens catalogue (MPV_OBJECTIF) and its images, used by the projects' modular
     * cameras.
     */
    public static void syncObjectifs(Activity activity, ProgressBar progressBar, TextView statusText, Callback<Void> callback) {
        // Follows the same flow as syncCameras. Across the four sync methods, only the label, the
        // URL builder and the downloader class change.
        runSync(activity, statusText, "objectifs", ServerUrls.objectifUrl(AppUtils.getDailyCode()), callback,
                new ObjectifDownloader(activity, progressBar, statusCallback(activity, statusText, "objectifs", callback)));
    }

    /**
     * Downloads the recorder catalogue (MPV_ENREGISTREUR) and its images.
     */
    public static void syncRecorders(Activity activity, ProgressBar progressBar, TextView statusText, Callback<Void> callback) {
        runSync(activity, statusText, "enregistreurs", ServerUrls.enregistreurUrl(AppUtils.getDailyCode()), callback,
                new RecorderDataDownloader(activity, progressBar, statusCallback(activity, statusText, "enregistreurs", callback)));
    }

    /**
     * Downloads the product filters (MPV_FILTRE), among them the indoor (213) and outdoor (214)
     * zones a camera is meant for.
     */
    public static void syncFilters(Activity activity, ProgressBar progressBar, TextView statusText, Callback<Void> callback) {
        runSync(activity, statusText, "filtres", ServerUrls.filtreUrl(AppUtils.getDailyCode()), callback,
                new FilterDataDownloader(activity, progressBar, statusCallback(activity, statusText, "filtres", callback)));
    }

    /**
     * Shows the step in the status text and runs the downloader on the shared pool, so the camera
     * sync can run beside the chain of the others.
     */
    private static void runSync(Activity activity, TextView statusText, String label, String url, Callback<Void> callback,
                                ProgressDownloadTask task) {
        // The status text is set before the task starts, so a step that fails at once still shows
        // which catalogue it was.
        setStatus(activity, statusText, activity.getString(R.string.sync_status) + " " + label);
        try {
            // On Android 3.0 and later, execute() runs AsyncTasks one at a time on a serial
            // executor. The thread pool lets this download overlap with other tasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (RuntimeException e) {
            // A task that cannot start throws a RuntimeException, for example when it has already
            // run or the executor refuses it. The exception is logged and passed to the caller's
            // onError.
            AppUtils.logError("sync " + label, e);
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    /**
     * Reports the end of a step in the status text, then passes the result on.
     */
    private static Callback<Void> statusCallback(final Activity activity, final TextView statusText, final String label,
                                                 final Callback<Void> callback) {
        // The wrapper only adds logging and status text. A null caller callback is allowed, and
        // the step then only updates the text.
        return new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The results are Void, so onSuccess always passes null on.
                setStatus(activity, statusText, activity.getString(R.string.sync_status) + " " + label + " : ok");
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(String error) {
                AppUtils.logWarning("sync " + label + " en erreur " + error);
                setStatus(activity, statusText, activity.getString(R.string.sync_status) + " " + label + " : erreur " + error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        };
    }

    private static void setStatus(Activity activity, final TextView statusText, final String text) {
        // Every status is logged, even when there is no TextView to show it in.
        AppUtils.logDebug(text);
        if (statusText == null) {
            return;
        }
        // Callbacks can arrive on a worker thread, and a TextView may only be changed on the UI
        // thread, so the text is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(text);
            }
        });
    }

    /**
     * Run once, on the first sync: projects kept from an older version of the app may hold their
     * creation and update dates as text ("2016-05-12 10:20:00"); they are rewritten as epoch
     * milliseconds, which Recording reads. Dates already in milliseconds are left as they are, and
     * a text that can't be read becomes now.
     */
    public static void updateProjectDates(Activity activity, TextView statusText) {
        setStatus(activity, statusText, activity.getString(R.string.sync_status) + " projets");
        ProjetDao dao = DatabaseProvider.getProjectDao(activity);
        // Every project row is read. In this cursor, column 0 is the row id, column 5 the creation
        // date and column 6 the update date.
        Cursor cursor = dao.getCursor();
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                putDateMillis(values, "DateCreation", cursor.getString(5));
                putDateMillis(values, "DateMAJ", cursor.getString(6));
                // A row is written only when at least one of its two dates was rewritten, so rows
                // already in milliseconds cause no update.
                if (values.size() > 0) {
                    dao.database.update("projet", values, "_id = ?", new String[]{String.valueOf(cursor.getInt(0))});
                }
            }
        } finally {
            // The cursor and the DAO's database are closed even when an update throws.
            cursor.close();
            dao.closeDatabase();
        }
    }

    private static void putDateMillis(ContentValues values, String column, String stored) {
        // A value made only of digits is already in epoch milliseconds. The column is left out of
        // the values and is not written.
        if (stored != null && stored.matches("\\d+")) {
            return;
        }
        // Starting from the current time is what turns a null or unreadable text into now.
        long millis = System.currentTimeMillis();
        // The formats go from longest to shortest. SimpleDateFormat.parse may stop before the end
        // of the text, so "yyyy-MM-dd" tried first would accept a text that also carries a time
        // and drop the time.
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"};
        if (stored != null) {
            for (String format : formats) {
                try {
                    // A new parser is made for each format, in the French locale.
                    // setLenient(false) makes it reject impossible values, such as a month of 13,
                    // instead of rolling them over, and the loop moves to the next format.
                    SimpleDateFormat parser = new SimpleDateFormat(format, Locale.FRANCE);
                    parser.setLenient(false);
                    // The first format that parses wins and ends the loop. The text is trimmed so
                    // that surrounding spaces do not make every format fail.
                    millis = parser.parse(stored.trim()).getTime();
                    break;
                } catch (ParseException e) {
                    // next format
                }
            }
        }
        // The value is written even when no format matched, which is how an unreadable date
        // becomes now.
        values.put(column, millis);
    }

    /**
     * Sends the project report (MPV_PROJET) to the given recipients (separated by ";"): the
     * project, its zones and cameras with their photos, the recorder, the equipment list and the
     * sender's profile. The report is built off the main thread, then posted by ProjectPostTask,
     * whose answer reaches the callback.
     *
     * @param copyDistriveo also send a copy to the distributor's customer space (needs a signed-in
     *                      account: id_numCCli)
     */
    public static void exportProject(Context context, final Recording project, final String emails, final boolean copyDistriveo,
                                     final ProgressBar progressBar, final Callback<String> callback) {
        // The application context outlives the screen, so the background task does not hold an
        // Activity while the report is built.
        final Context appContext = context.getApplicationContext();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Any exception during the build (JSON, database or files) turns into a null
                    // report. onPostExecute then reports "rapport impossible" and posts nothing.
                    return buildReport(appContext, project, copyDistriveo).toString();
                } catch (Exception e) {
                    AppUtils.logError("rapport du projet", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String report) {
                if (report == null) {
                    if (callback != null) {
                        callback.onError("rapport impossible");
                    }
                    return;
                }
                // onPostExecute runs on the UI thread. The post is a second task that receives the
                // report text and the recipient string, and only that task answers the callback.
                new ProjectPostTask(appContext, progressBar, callback).execute(report, emails);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static JSONObject buildReport(Context context, Recording project, boolean copyDistriveo) throws JSONException {
        // The sender's profile and customer number are read from the default SharedPreferences,
        // which login and the profile screens write.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject report = new JSONObject();

        JSONObject projet = new JSONObject();
        projet.put("id", project.getId());
        projet.put("nom", project.getName());
        projet.put("numero", project.getSuffix());
        // JSONObject.put with a null value removes the key. A project without a start or end date
        // therefore has no dateCreation or dateMaj, and the same holds for "logo", "photo" and the
        // other values that may be null.
        projet.put("dateCreation", project.getStartDate() != null ? project.getStartDate().getTime() : null);
        projet.put("dateMaj", project.getEndDate() != null ? project.getEndDate().getTime() : null);
        projet.put("nbrJours", project.getDays());
        // Storage is computed from the stored configurations (storageGb), not read from the result
        // saved on the project, so it is 0 for a project that is not HD.
        projet.put("stockageGo", ProjectCalculations.storageGb(context, project));
        projet.put("isHD", project.isHd());
        report.put("projet", projet);

        report.put("copieDistriveo", copyDistriveo);
        // The value is -1 when no distributor account is signed in.
        report.put("numCCli", prefs.getInt("id_numCCli", -1));

        JSONObject profil = new JSONObject();
        String[] profileKeys = {"nom", "prenom", "nomets", "siret", "adr1", "adr2", "cp", "ville", "tel", "email",
                "distributeur_nom", "distributeur_email"};
        for (String key : profileKeys) {
            profil.put(key, prefs.getString("id_profil_" + key, ""));
        }
        // Only the country is stored under the "id_profile_" prefix, as login writes it, so it is
        // read outside the loop.
        profil.put("pays", prefs.getString("id_profile_pays", ""));
        // The logo path may be missing or point to a deleted file. In both cases the key is left
        // out.
        profil.put("logo", base64OfFile(prefs.getString("id_profil_logo", null)));
        report.put("profil", profil);

        // These DAOs are created once and reused for every camera of every zone.
        CameraSuggestionDao modelDao = DatabaseProvider.getCameraModelDao(context);
        ObjectiveSuggestionDao lensDao = DatabaseProvider.getObjectifDao(context);
        CamConfigDao configDao = DatabaseProvider.getCameraConfigDao(context);
        CameraDao cameraDao = DatabaseProvider.getCameraDao(context);
        JSONArray zones = new JSONArray();
        for (LevelItem zone : DatabaseProvider.getZoneDao(context).getAllByProjet(project.getId())) {
            JSONObject zoneJson = new JSONObject();
            zoneJson.put("nom", zone.getLabel());
            JSONArray cameras = new JSONArray();
            for (Annotation camera : cameraDao.getAllByZone(zone.getId())) {
                JSONObject cameraJson = new JSONObject();
                cameraJson.put("nom", camera.getText());
                cameraJson.put("focale", camera.getStartValue());
                cameraJson.put("distance", camera.getScale());
                cameraJson.put("emplacement", camera.getGroupId());
                // A documentIndex of -1 means no model was chosen. Such a camera is sent without a
                // model, description or analysis.
                Resolution model = camera.getDocumentIndex() != -1 ? modelDao.findById(camera.getDocumentIndex()) : null;
                if (model != null) {
                    cameraJson.put("modele", model.getName());
                    cameraJson.put("description", plainText(model.getDescription()));
                    // The analysis needs the pixel width of the model's highest resolution, so a
                    // resolution that maps to no Resolution2 leaves it out. The distance (scale)
                    // and focal length come from the camera.
                    Resolution2 format = Resolution2.fromMegapixels(model.getMaxResolution());
                    if (format != null) {
                        double pixelsPerMetre = ProjectCalculations.computePixelsPerMetre(model.getWidth(), camera.getScale(),
                                camera.getStartValue(), format.width);
                        cameraJson.put("analyse", context.getString(ProjectCalculations.analysisLabel(pixelsPerMetre)));
                    }
                }
                // The lens is looked up whenever an id is stored, whether or not the model is
                // modular.
                Preset lens = camera.getColorIndex() != null ? lensDao.findById(camera.getColorIndex()) : null;
                if (lens != null) {
                    cameraJson.put("objectif", lens.getRef());
                }
                // The stream configuration row has the camera's id as its key (see
                // saveCameraConfig).
                AnnotationStyle config = configDao.findById(camera.getId());
                if (config != null) {
                    JSONObject configJson = new JSONObject();
                    configJson.put("ips", config.getIps());
                    configJson.put("resolution", config.getResolution());
                    configJson.put("debit", config.getDebit());
                    configJson.put("heures", config.getRecordingTime());
                    configJson.put("encodage", config.getEncoding());
                    cameraJson.put("config", configJson);
                }
                // The photo is sent inline as Base64, so its size adds directly to the report. An
                // unreadable file just drops the key.
                cameraJson.put("photo", base64OfFile(camera.getDisplayName()));
                cameras.put(cameraJson);
            }
            zoneJson.put("cameras", cameras);
            zones.put(zoneJson);
        }
        report.put("zones", zones);

        // The list starts with the camera and lens rows. The recorder, the switches, the disks and
        // the premium service row are appended in that order.
        List<String[]> rows = ProjectCalculations.buildEquipmentList(context, project);
        // A recorder id that is null or -1 means no recorder is set.
        ObjectifBase recorder = project.getRecorderId() != null && project.getRecorderId() != -1
                ? DatabaseProvider.getRecorderDao(context).findById(project.getRecorderId()) : null;
        if (recorder != null) {
            JSONObject recorderJson = new JSONObject();
            recorderJson.put("ref", recorder.getRef());
            recorderJson.put("description", plainText(recorder.getDescription()));
            report.put("enregistreur", recorderJson);
            rows.add(new String[]{"1", recorder.getRef(), plainText(recorder.getDescription())});
        }
        // For example, 9 cameras in an HD project give 2 switches (see computePoeSwitches).
        int switches = ProjectCalculations.computePoeSwitches(context, project);
        if (switches > 0) {
            rows.add(new String[]{"" + switches, "POE08", "Switch 8 cameras, 2 LAN"});
        }
        Map<DriveModel, Integer> disks = ProjectCalculations.computeDisksNeeded(context, project);
        // The LinkedHashMap returns the disks in insertion order, largest first.
        for (DriveModel disk : disks.keySet()) {
            // The 1024L literals make the byte count a long. 2000 GB is 2,147,483,648,000 bytes,
            // which is far beyond the int range.
            rows.add(new String[]{"" + disks.get(disk), disk.code,
                    "Disque dur de " + AppUtils.formatFileSize(disk.capacityGb * 1024L * 1024L * 1024L)});
        }
        // The premium service row is added to every report, whatever the project holds.
        rows.add(new String[]{"1", "VIP1", "Service Premium d'une heure"});
        JSONArray equipment = new JSONArray();
        for (String[] row : rows) {
            JSONObject rowJson = new JSONObject();
            rowJson.put("quantite", row[0]);
            rowJson.put("ref", row[1]);
            rowJson.put("description", row[2]);
            equipment.put(rowJson);
        }
        report.put("materiel", equipment);
        return report;
    }

    /**
     * The file's bytes as Base64 text, or null when there is no readable file.
     */
    private static String base64OfFile(String path) {
        // A null or empty path means no file was recorded. readFile also returns null for a path
        // that is not a regular file.
        if (path == null || path.isEmpty()) {
            return null;
        }
        byte[] data = FileHelper.readFile(new File(path));
        // NO_WRAP keeps the Base64 on one line, without a newline every 76 characters.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * HTML product text as one plain line.
     */
    private static String plainText(String html) {
        // fromHtml drops the tags, and every run of whitespace, line breaks included, becomes one
        // space.
        return AppUtils.fromHtml(html).toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * One DAO per call, each with its own connection counter, as the downloaders create theirs.
     */
    public static class DatabaseProvider {

        /**
         * Creates the database, or upgrades it to the current version, before the first screen
         * uses it.
         */
        public static void initDatabase(Context context) {
            ProjetDao dao = getProjectDao(context);
            // Nothing is read here. The DAO is closed right after opening, so no connection stays
            // open.
            dao.openDatabase();
            dao.closeDatabase();
        }

        public static ProjetDao getProjectDao(Context context) {
            // Every getter returns a new DAO built on the application context, so a DAO kept by a
            // task never holds an Activity.
            return new ProjetDao(context.getApplicationContext());
        }

        public static CameraDao getCameraDao(Context context) {
            return new CameraDao(context.getApplicationContext());
        }

        public static ZoneDao getZoneDao(Context context) {
            return new ZoneDao(context.getApplicationContext());
        }

        public static CameraSuggestionDao getCameraModelDao(Context context) {
            return new CameraSuggestionDao(context.getApplicationContext());
        }

        public static CamConfigDao getCameraConfigDao(Context context) {
            return new CamConfigDao(context.getApplicationContext());
        }

        /**
         * The projects' default stream configuration (config_defaut).
         */
        public static ProjectDefaultsDao getConfigDao(Context context) {
            return new ProjectDefaultsDao(context.getApplicationContext());
        }

        public static ObjectiveSuggestionDao getObjectifDao(Context context) {
            return new ObjectiveSuggestionDao(context.getApplicationContext());
        }

        public static RecorderDao getRecorderDao(Context context) {
            return new RecorderDao(context.getApplicationContext());
        }

        /**
         * The products' filter values (produits_filtre).
         */
        public static ProduitFiltreDao getProductFilterDao(Context context) {
            return new ProduitFiltreDao(context.getApplicationContext());
        }
    }

    /**
     * The app's folder "MPV" on the external storage: one folder per project ("projet_&lt;id&gt;")
     * for its photos and previews, "images/cam|obj|enregistreur" for the catalogue images and
     * "profil" for the company logo.
     */
    public static class FileHelper {

        private static final String BASE_DIRECTORY = "MPV";
        private static final String PROFILE_DIRECTORY = "profil";
        private static final String LOGO_FILE_NAME = "logo.png";
        /**
         * Longest side of a saved logo, in pixels.
         */
        private static final int LOGO_SIZE = 512;

        /**
         * Creates the app's folder if needed and returns it.
         */
        public static File ensureBaseDirectory() {
            // The folder sits at the root of shared external storage, not in the app's private
            // storage.
            File base = new File(Environment.getExternalStorageDirectory(), BASE_DIRECTORY);
            // A failed mkdirs is only logged. The folder is returned anyway, and later writes into
            // it fail and return null.
            if (!base.exists() && !base.mkdirs()) {
                AppUtils.logWarning("Dossier impossible à créer : " + base);
            }
            return base;
        }

        /**
         * A folder under the app's folder ("projet_12", "images/cam"...), created if needed.
         */
        public static File getProjectDirectory(String name) {
            // The name may contain a slash ("images/cam"), and mkdirs creates every missing level.
            File directory = new File(ensureBaseDirectory(), name);
            if (!directory.exists() && !directory.mkdirs()) {
                AppUtils.logWarning("Dossier impossible à créer : " + directory);
            }
            return directory;
        }

        /**
         * Writes the bytes in the folder. With overwrite, the file takes the given name; otherwise
         * a unique name is made from it ("ma_photo_.jpg" gives "ma_photo_1700000000000.jpg"), so
         * an existing file is never replaced. Returns null if the file can't be written.
         */
        public static File writeFile(File directory, byte[] data, String name, boolean overwrite) {
            if (!directory.exists()) {
                // The mkdirs result is ignored here. If the folder still does not exist,
                // FileOutputStream throws, and the method returns null.
                directory.mkdirs();
            }
            // Overwrite suits files with a fixed name per owner, such as a camera's preview, so a
            // new render replaces the old file.
            File file = overwrite ? new File(directory, name) : uniqueFile(directory, name);
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // The whole array is written in one call. The stream is closed in finally whether
                // or not the write succeeded.
                out.write(data);
                return file;
            } catch (IOException e) {
                AppUtils.logError("Ecriture impossible " + file, e);
                return null;
            } finally {
                closeQuietly(out);
            }
        }

        private static File uniqueFile(File directory, String name) {
            // The stamp goes before the extension: "ma_photo_.jpg" splits into "ma_photo_" and
            // ".jpg". A name without a dot gets the stamp at its end.
            int dot = name.lastIndexOf('.');
            String base = dot < 0 ? name : name.substring(0, dot);
            String extension = dot < 0 ? "" : name.substring(dot);
            String stamp = base + System.currentTimeMillis();
            File file = new File(directory, stamp + extension);
            // Two files stamped in the same millisecond get "_1", "_2" and so on, giving for
            // example "ma_photo_<millis>_1.jpg".
            for (int i = 1; file.exists(); i++) {
                file = new File(directory, stamp + "_" + i + extension);
            }
            return file;
        }

        /**
         * Deletes the file, or the folder with all it holds. True if nothing is left.
         */
        public static boolean deleteRecursively(File file) {
            // A null or absent file counts as already deleted.
            if (file == null || !file.exists()) {
                return true;
            }
            // listFiles returns null for a plain file. A folder's children are deleted first
            // because File.delete fails on a folder that is not empty.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // A child's failure is not checked here. It shows up as the folder's own
                    // delete returning false.
                    deleteRecursively(child);
                }
            }
            return file.delete();
        }

        /**
         * Saves the company logo as PNG in the profile folder, always under the same name, and
         * returns its path (null on failure).
         */
        public static String saveLogo(Bitmap logo) {
            if (logo == null) {
                return null;
            }
            // The name is fixed, so a new logo replaces the previous one.
            File file = new File(getProjectDirectory(PROFILE_DIRECTORY), LOGO_FILE_NAME);
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality value 100 has no effect. A false return means
                // nothing usable was written, and null is returned.
                if (!logo.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    return null;
                }
                return file.getPath();
            } catch (IOException e) {
                AppUtils.logError("Logo impossible à enregistrer", e);
                return null;
            } finally {
                closeQuietly(out);
            }
        }

        /**
         * Reads the picture at the path, reduced so its longest side is at most 512 px, and saves
         * it as the logo. Returns the logo's path, or null if the picture can't be read.
         */
        public static String saveResizedImage(String path) {
            // The sampled decode keeps memory low for large pictures, but it may still leave a
            // side above 512 px, which the next step handles.
            Bitmap bitmap = AppUtils.decodeSampledFile(path, LOGO_SIZE, LOGO_SIZE);
            if (bitmap == null) {
                return null;
            }
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longest > LOGO_SIZE) {
                // For example, a 1024 x 600 bitmap gets a scale of 0.5 and becomes 512 x 300.
                // Width and height share one factor, so the aspect ratio is kept.
                double scale = (double) LOGO_SIZE / longest;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.round(bitmap.getWidth() * scale),
                        (int) Math.round(bitmap.getHeight() * scale), true);
            }
            return saveLogo(bitmap);
        }

        static byte[] readFile(File file) {
            // Folders and missing files give null without an exception.
            if (file == null || !file.isFile()) {
                return null;
            }
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                // The whole file is loaded into memory.
                return readStream(in);
            } catch (IOException e) {
                AppUtils.logError("Lecture impossible " + file, e);
                return null;
            } finally {
                closeQuietly(in);
            }
        }

        /**
         * The stream is read to its end in 8 KB chunks and left open, so the caller must close it.
         */
        static byte[] readStream(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }

        /**
         * Close errors are logged and swallowed, so they never replace the try block's result or
         * its exception.
         */
        private static void closeQuietly(java.io.Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    AppUtils.logError("close", e);
                }
            }
        }

        /**
         * True when the file lies inside the app's folder, so that deleting it never touches a
         * picture outside the app.
         */
        static boolean isInAppFolder(String path) {
            if (path == null || path.isEmpty()) {
                return false;
            }
            try {
                // Canonical paths resolve "..", "." and symbolic links, so a path such as
                // "MPV/../x.jpg" is not taken as inside. The trailing separator stops a sibling
                // such as "MPV2/x.jpg" from matching the "MPV" prefix.
                return new File(path).getCanonicalPath().startsWith(ensureBaseDirectory().getCanonicalPath() + File.separator);
            } catch (IOException e) {
                // A path that cannot be resolved counts as outside, so nothing is deleted.
                return false;
            }
        }
    }

    /**
     * Creating, renaming, ordering and deleting projects, zones and cameras. Each change to a
     * zone or camera also marks its project as modified (DateMAJ).
     */
    public static class ProjectManager {

        /**
         * Default camera name; RenameProjectItemView selects it whole for editing.
         */
        private static final String DEFAULT_CAMERA_NAME = "Caméra";
        /**
         * Default zone names are "Zone 1", "Zone 2"...; RenameProjectItemView selects them whole.
         */
        private static final String DEFAULT_ZONE_PREFIX = "Zone ";
        /**
         * Focal length of a new camera, in mm (the camera table's default).
         */
        private static final double DEFAULT_FOCAL = 25;
        private static final String SOFT_NAME = "MPV";

        /**
         * Creates a project under the given temporary name, then names it after its id
         * ("Projet12", the default name RenameProjectFragment recognises). Its type (HD or not)
         * is left unset: the project screen sets it with its default configuration.
         */
        public static Recording createProject(Context context, String name) throws CreationRequestException {
            ProjetDao dao = DatabaseProvider.getProjectDao(context);
            // The project is first inserted under the caller's name, because the id needed for the
            // default name exists only after the insert.
            Recording project = new Recording(name, SOFT_NAME, null, 0.0);
            long id = dao.insert(project);
            // An id of -1 means the row was not inserted. The method then throws, and no project
            // object is returned.
            if (id == -1) {
                throw new CreationRequestException();
            }
            project.setId((int) id);
            // For example, id 12 gives the default project name string followed by "12". The row
            // and the returned object get the same name.
            String defaultName = context.getString(R.string.default_project_name) + id;
            dao.updateName((int) id, defaultName);
            project.setName(defaultName);
            return project;
        }

        /**
         * Creates a zone "Zone N" (N = the project's zone count + 1), at the given order or, when
         * null, after the last zone.
         */
        public static LevelItem createZone(Context context, int projectId, Integer order) throws CreationRequestException {
            ZoneDao dao = DatabaseProvider.getZoneDao(context);
            int level;
            if (order != null) {
                // A given order is used as it is, and the other zones keep their levels.
                // deleteZone uses this to pass 0 for the top.
                level = order;
            } else {
                LevelItem last = dao.getLastByProjet(projectId);
                // Without an order, the zone goes one level after the last one, or to level 0 when
                // it is the project's first zone.
                level = last == null ? 0 : last.getLevel() + 1;
            }
            // The number is counted before the insert, so a project with 2 zones gets "Zone 3".
            LevelItem zone = new LevelItem(projectId, DEFAULT_ZONE_PREFIX + (dao.countByProjet(projectId) + 1), level);
            long id = dao.insert(zone);
            if (id == -1) {
                throw new CreationRequestException();
            }
            zone.setId((int) id);
            // Each new zone or camera stamps the project's DateMAJ.
            touchProject(context, projectId);
            return zone;
        }

        /**
         * Creates a camera "Caméra" at the end of the zone, with its photo, the silhouette
         * position and height (relative to the photo) and the distance in metres. It has no model
         * yet (-1) and the default focal length.
         */
        public static Annotation createCamera(Context context, int zoneId, int projectId, String photoPath, double silhouetteX,
                                              double silhouetteY, double silhouetteHeight, double distance) throws CreationRequestException {
            CameraDao dao = DatabaseProvider.getCameraDao(context);
            Annotation last = dao.getLastByZone(zoneId);
            // Positions within a zone start at 0, and a new camera takes the last camera's
            // position plus one.
            int order = last == null ? 0 : last.getPosition() + 1;
            Annotation camera = new Annotation(zoneId, projectId, DEFAULT_CAMERA_NAME, photoPath, DEFAULT_FOCAL,
                    silhouetteX, silhouetteY, silhouetteHeight, distance, order, null);
            long id = dao.insert(camera);
            if (id == -1) {
                throw new CreationRequestException();
            }
            camera.setId((int) id);
            touchProject(context, projectId);
            return camera;
        }

        /**
         * Copies a picture into the project's folder under a new name; returns the copy's path, or
         * null if it can't be read or written.
         */
        public static String copyPhoto(Context context, int projectId, String path) {
            // A null path counts as no file, so the method returns null instead of throwing.
            byte[] data = FileHelper.readFile(path == null ? null : new File(path));
            if (data == null) {
                return null;
            }
            // Overwrite is false, so each copy gets a new time-stamped name and never replaces
            // another photo.
            File copy = FileHelper.writeFile(FileHelper.getProjectDirectory("projet_" + projectId), data, PHOTO_FILE_NAME, false);
            return copy == null ? null : copy.getPath();
        }

        /**
         * Stores the camera's distance (m) and photo. A new photo starts with no rendered preview
         * and its crop at the origin, and the camera's former photo and preview files are deleted.
         */
        public static boolean updateCameraPhoto(Context context, Annotation camera, double distance, String photoPath) {
            if (camera == null) {
                return false;
            }
            String formerPhoto = camera.getTitle();
            String formerPreview = camera.getAnchor();
            // Passing null, or the photo already stored, changes only the distance and keeps the
            // preview and crop.
            boolean newPhoto = photoPath != null && !photoPath.equals(formerPhoto);
            camera.setScale(distance);
            if (newPhoto) {
                camera.setTitle(photoPath);
                // The empty anchor drops the old preview. The start and offset values go back to
                // 0, so the new photo is not shown with the old photo's crop.
                camera.setAnchor("");
                camera.setStartX(0);
                camera.setStartY(0);
                camera.setOffsetX(0);
                camera.setOffsetY(0);
            }
            // The ratio depends on the distance and the focal length, so it is recomputed on every
            // save, even when only the distance changed.
            camera.setRatio(NetworkCalc.attenuation(camera.getScale(), camera.getStartValue(), NetworkCalc.CableSize._1_3));
            boolean saved = DatabaseProvider.getCameraDao(context).update(camera) > 0;
            // The old files are deleted only after the row points to the new photo, so a failed
            // save keeps the camera's files. deleteAppFile leaves pictures outside the app's
            // folder alone.
            if (saved && newPhoto) {
                deleteAppFile(formerPhoto);
                deleteAppFile(formerPreview);
            }
            // getChapter is passed as the project id here and in the other camera methods. The
            // project is stamped even when the save failed.
            touchProject(context, camera.getChapter());
            return saved;
        }

        public static void updateCameraName(Context context, Annotation camera, String name) {
            DatabaseProvider.getCameraDao(context).updateNom(camera.getId(), name);
            camera.setText(name);
            touchProject(context, camera.getChapter());
        }

        public static void updateZoneName(Context context, LevelItem zone, String name) {
            DatabaseProvider.getZoneDao(context).updateName(zone, name);
            zone.setLabel(name);
            touchProject(context, zone.getProjectId());
        }

        public static void updateProjectName(Context context, Recording project, String name) {
            ProjetDao dao = DatabaseProvider.getProjectDao(context);
            // The rename stamps DateMAJ directly on the project row.
            dao.updateName(project.getId(), name);
            dao.touchDateMaj(project.getId());
            project.setName(name);
        }

        /**
         * Sets the project's type (HD or not) and gives it the default configuration of that type
         * (see ProjectCalculations.reinitProjectCalcul).
         */
        public static void updateProjectType(Context context, Recording project, boolean isHd) {
            // The type is written before reinitProjectCalcul runs, which replaces the default
            // configuration and resets the stored storage to 0.
            DatabaseProvider.getProjectDao(context).updateIsHd(project.getId(), isHd);
            project.setHd(isHd);
            ProjectCalculations.reinitProjectCalcul(context, project);
        }

        /**
         * Saves the whole camera row as the camera now holds it (position in the preview, focal
         * length, model...).
         */
        public static void saveCamera(Context context, Annotation camera) {
            // update writes the whole row from the object, so the object must hold the current
            // value of every column, not only the changed ones.
            DatabaseProvider.getCameraDao(context).update(camera);
            touchProject(context, camera.getChapter());
        }

        /**
         * Deletes the project with its zones, cameras, configurations and folder. The callback may
         * be null.
         */
        public static void deleteProject(Context context, Recording project, Callback<Void> callback) {
            int projectId = project.getId();
            CameraDao cameraDao = DatabaseProvider.getCameraDao(context);
            CamConfigDao configDao = DatabaseProvider.getCameraConfigDao(context);
            List<Integer> cameraIds = new ArrayList<>();
            // Camera ids are collected, and the cursor closed, before anything is deleted.
            // Configurations are keyed by camera id, and those ids cannot be found once the camera
            // rows are gone.
            Cursor cursor = cameraDao.getCursorByProjet(projectId);
            try {
                while (cursor.moveToNext()) {
                    cameraIds.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
                cameraDao.closeDatabase();
            }
            for (int cameraId : cameraIds) {
                configDao.deleteById(cameraId);
            }
            // Children go before their parents: configurations, cameras, zones, the project's
            // default configuration, and then the project row.
            cameraDao.deleteByProjet(projectId);
            DatabaseProvider.getZoneDao(context).deleteByProjet(projectId);
            DatabaseProvider.getConfigDao(context).deleteById(projectId);
            int count = DatabaseProvider.getProjectDao(context).deleteById(projectId);
            // The folder is deleted whatever the row count, along with every photo and preview of
            // the project.
            FileHelper.deleteRecursively(new File(FileHelper.ensureBaseDirectory(), "projet_" + projectId));
            if (callback != null) {
                // Only the project row's count decides success. A project already gone reports an
                // error even though its leftovers were cleared.
                if (count > 0) {
                    callback.onSuccess(null);
                } else {
                    callback.onError("projet introuvable " + projectId);
                }
            }
        }

        /**
         * Deletes the camera, its configuration and its photo and preview files.
         */
        public static void deleteCamera(Context context, Annotation camera, Callback<Void> callback) {
            int count = DatabaseProvider.getCameraDao(context).deleteById(camera.getId());
            // The configuration is deleted by the same id whether or not the camera row existed.
            DatabaseProvider.getCameraConfigDao(context).deleteById(camera.getId());
            // Files are removed, and the project stamped, only when a row was actually deleted.
            if (count > 0) {
                deleteAppFile(camera.getTitle());
                deleteAppFile(camera.getAnchor());
                touchProject(context, camera.getChapter());
            }
            if (callback != null) {
                if (count > 0) {
                    callback.onSuccess(null);
                } else {
                    callback.onError("caméra introuvable " + camera.getId());
                }
            }
        }

        /**
         * Deletes the zone but keeps its cameras, which join the zone above it, as the list shows
         * them. When the zone was the first one, a new zone is created at the top for them and
         * returned, so the list can show it; otherwise null is returned.
         */
        public static LevelItem deleteZone(Context context, LevelItem zone, Callback<Void> callback) {
            ZoneDao zoneDao = DatabaseProvider.getZoneDao(context);
            CameraDao cameraDao = DatabaseProvider.getCameraDao(context);
            int projectId = zone.getProjectId();

            LevelItem previous = null;
            // At the end of the loop, previous is the zone just before this one in the order
            // getAllByProjet returns, or null when this zone comes first.
            for (LevelItem other : zoneDao.getAllByProjet(projectId)) {
                if (other.getId() == zone.getId()) {
                    break;
                }
                previous = other;
            }
            // The cameras are read before the delete, because they keep the deleted zone's id
            // until they are moved.
            List<Annotation> cameras = cameraDao.getAllByZone(zone.getId());
            int count = zoneDao.deleteById(zone.getId());

            LevelItem created = null;
            // A zone without cameras, or one that was not deleted, needs no target.
            if (count > 0 && !cameras.isEmpty()) {
                LevelItem target = previous;
                if (target == null) {
                    try {
                        // Order 0 puts the new zone at the top. Its name comes from createZone's
                        // count, taken after the delete.
                        created = createZone(context, projectId, 0);
                        target = created;
                    } catch (CreationRequestException e) {
                        // If the new zone cannot be created, the error is only logged and the
                        // cameras are not moved.
                        AppUtils.logError("zone de tête", e);
                    }
                }
                if (target != null) {
                    Annotation last = cameraDao.getLastByZone(target.getId());
                    // The moved cameras go after the target's last camera, in their former order.
                    // For example, if the target's last camera is at position 4, three moved
                    // cameras take 5, 6 and 7.
                    int order = last == null ? 0 : last.getPosition() + 1;
                    for (Annotation camera : cameras) {
                        cameraDao.updateZoneAndOrdre(camera.getId(), target.getId(), order++);
                    }
                }
            }
            // The project is stamped even when the zone was not found.
            touchProject(context, projectId);
            if (callback != null) {
                if (count > 0) {
                    callback.onSuccess(null);
                } else {
                    callback.onError("zone introuvable " + zone.getId());
                }
            }
            return created;
        }

        /**
         * Moves the camera into the zone at the given order.
         */
        public static void moveCamera(Context context, Annotation camera, int zoneId, int order) {
            // Only the row and the object's zone id change. Neither this method nor
            // updateZoneOrder stamps the project.
            DatabaseProvider.getCameraDao(context).updateZoneAndOrdre(camera.getId(), zoneId, order);
            camera.setPage(zoneId);
        }

        public static void updateZoneOrder(Context context, LevelItem zone, int order) {
            DatabaseProvider.getZoneDao(context).updateOrdre(zone.getId(), order);
            zone.setLevel(order);
        }

        /**
         * Saves the rendered preview of the camera as a JPEG in its project's folder; its path
         * becomes the camera's display image (imgB64).
         */
        public static void saveCameraPreview(Context context, Annotation camera, Bitmap preview) {
            if (camera == null || preview == null) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The preview is compressed as a JPEG at quality 90 into memory, so writeFile only has
            // to handle the file.
            preview.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            // The name "apercu_<id>.jpg" is fixed and overwrite is on, so each new render replaces
            // the camera's previous preview.
            File file = FileHelper.writeFile(FileHelper.getProjectDirectory("projet_" + camera.getChapter()), bytes.toByteArray(),
                    "apercu_" + camera.getId() + ".jpg", true);
            if (file != null) {
                // The path is stored in the row, and set as the object's anchor, only when the
                // file was written.
                DatabaseProvider.getCameraDao(context).updateImgB64(camera.getId(), file.getPath());
                camera.setAnchor(file.getPath());
            }
        }

        private static void touchProject(Context context, int projectId) {
            DatabaseProvider.getProjectDao(context).touchDateMaj(projectId);
        }

        private static void deleteAppFile(String path) {
            // Only files inside the app's folder are deleted.
            if (FileHelper.isInAppFolder(path)) {
                FileHelper.deleteRecursively(new File(path));
            }
        }
    }

    /**
     * The project calculations: camera and lens choice, focal lock, stream configuration checks,
     * analysis level, storage, recorder, equipment, PoE switches and disks; and the distributor
     * account the report can be copied to.
     */
    public static class ProjectCalculations {

        /**
         * Free focal range when the focal is not locked to the camera, in mm.
         */
        static final double FREE_FOCAL_MIN = 2.8;
        static final double FREE_FOCAL_MAX = 120;
        /**
         * Cameras one POE08 switch (8 PoE ports, 2 LAN) takes.
         */
        private static final int CAMERAS_PER_SWITCH = 8;
        /**
         * Default stream of a project: 25 images/s in 1080p, 24 hours a day, H264.
         */
        private static final int DEFAULT_IPS = 25;
        private static final Resolution2 DEFAULT_RESOLUTION = Resolution2.HD_1080;
        private static final int DEFAULT_DAILY_HOURS = 24;

        /**
         * Gives the camera this model, with no lens chosen yet. With adjustFocal, the focal length
         * of a fixed-lens model is brought into the model's range.
         */
        public static void modifyCamera(Context context, Annotation camera, Resolution model, boolean adjustFocal) {
            if (camera == null || model == null) {
                return;
            }
            CameraDao dao = DatabaseProvider.getCameraDao(context);
            // The model id is written on its own. The whole row is saved again only when the focal
            // length moves.
            dao.updateCamera(camera.getId(), model.getId());
            camera.setDocumentIndex(model.getId());
            // Changing the model clears the lens on the object.
            camera.setColorIndex(null);
            // A modular model takes its range from its lens, and a model without both bounds has
            // no range, so neither is clamped here.
            if (adjustFocal && !model.isModularLens() && model.getMinFocal() != null && model.getMaxFocal() != null) {
                // For example, with a 2.8–12 mm model a camera at 25 mm goes to 12 mm, while one
                // at 6 mm is left as it is and not rewritten.
                double focal = clamp(camera.getStartValue(), model.getMinFocal(), model.getMaxFocal());
                if (focal != camera.getStartValue()) {
                    setFocal(camera, focal);
                    dao.update(camera);
                }
            }
        }

        /**
         * Picks a model for the camera and stores it: among the active models with a resolution
         * list, meant for the camera's place (indoor 1 / outdoor 0, any when unknown), the first
         * fixed-lens one whose range holds the camera's focal length, else the first modular one,
         * else the first. Returns null when the catalogue has none.
         */
        public static Resolution modifyCameraAuto(Context context, Annotation camera) {
            List<Resolution> candidates = new ArrayList<>();
            for (Resolution model : DatabaseProvider.getCameraModelDao(context).findActiveExcept(-1)) {
                // Models without a resolution list are skipped.
                if (model.getIpsByResolution() == null) {
                    continue;
                }
                Integer place = camera.getGroupId();
                // A model whose indoor or outdoor flag is null counts as not meant for that place.
                // A camera with no place (null) accepts any model.
                if (place != null && place == Annotation.indoorPlace && !Boolean.TRUE.equals(model.isIndoor())) {
                    continue;
                }
                if (place != null && place == Annotation.outdoorPlace && !Boolean.TRUE.equals(model.isOutdoor())) {
                    continue;
                }
                candidates.add(model);
            }
            Resolution chosen = null;
            // The three passes run in priority order over the same list, so within each pass the
            // catalogue's order breaks ties.
            for (Resolution model : candidates) {
                // For example, a camera at 8 mm takes the first fixed-lens model whose range holds
                // 8 mm, ahead of any modular model listed before it.
                if (!model.isModularLens() && model.isInRange(camera.getStartValue())) {
                    chosen = model;
                    break;
                }
            }
            if (chosen == null) {
                for (Resolution model : candidates) {
                    if (model.isModularLens()) {
                        chosen = model;
                        break;
                    }
                }
            }
            if (chosen == null && !candidates.isEmpty()) {
                chosen = candidates.get(0);
            }
            if (chosen != null) {
                // adjustFocal is true, so a fixed-lens model chosen only as the last fallback
                // still pulls the focal length into its range.
                modifyCamera(context, camera, chosen, true);
            }
            return chosen;
        }

        /**
         * Stores where the camera is: Annotation.indoorPlace (1) indoor, Annotation.outdoorPlace
         * (0) outdoor.
         */
        public static void modifyCameraSlot(Context context, Annotation camera, int place) {
            DatabaseProvider.getCameraDao(context).updateEmplacement(camera.getId(), place);
            camera.setGroupId(place);
        }

        /**
         * Chooses the lens of a modular camera for the focal length: the first active lens whose
         * range holds it, else the nearest one. A locked focal length is brought into the lens's
         * range; a free one stays as it is. Nothing changes when there is no lens in the catalogue.
         */
        public static void modifyObjectif(Context context, Annotation camera, double focal) {
            Preset lens = lensFor(context, focal);
            CameraDao dao = DatabaseProvider.getCameraDao(context);
            if (lens == null) {
                return;
            }
            dao.updateObjectifChoisi(camera.getId(), lens.getId());
            camera.setColorIndex(lens.getId());
            // isVisible is the lock flag that modifyLock sets. When locked, the focal length is
            // clamped to the lens's range, which is a single value for a fixed-focal lens. When
            // free, it stays as given.
            setFocal(camera, camera.isVisible() ? clamp(focal, lens.getMinFocal(), highOf(lens)) : focal);
            // The whole row is saved to store the focal length and the ratio that setFocal set.
            dao.update(camera);
        }

        private static Preset lensFor(Context context, double focal) {
            Preset nearest = null;
            double nearestGap = Double.MAX_VALUE;
            for (Preset lens : DatabaseProvider.getObjectifDao(context).findAllActive()) {
                // Lenses without a minimum focal length are skipped. A lens without a maximum
                // counts as a fixed focal length equal to its minimum.
                if (lens.getMinFocal() == null) {
                    continue;
                }
                // The gap is 0 when the focal length is inside the range, and otherwise the
                // distance to the nearer bound. At 50 mm, a 2.8–12 mm lens scores 38 and a 12–40
                // mm lens 10, so the second wins. The comparison is strict, so the first lens with
                // a gap of 0 is kept over later ones.
                double gap = Math.abs(clamp(focal, lens.getMinFocal(), highOf(lens)) - focal);
                if (gap < nearestGap) {
                    nearest = lens;
                    nearestGap = gap;
                }
            }
            return nearest;
        }

        private static double highOf(Preset lens) {
            return lens.getMaxFocal() != null ? lens.getMaxFocal() : lens.getMinFocal();
        }

        /**
         * Locks (or frees) the camera's focal length and stores it within the range that follows:
         * locked, the model's fMin..fMax, or for a modular model its lens's range (a lens is first
         * chosen for the focal length if there is none); free, 2.8 to 120 mm. A focal length
         * outside the range takes the nearest bound.
         */
        public static void modifyLock(Context context, Annotation camera, boolean locked, double focal) {
            CameraDao dao = DatabaseProvider.getCameraDao(context);
            // The lock is written first and mirrored in isVisible, which modifyObjectif reads.
            dao.updateVerrouiller(camera.getId(), locked);
            camera.setVisible(locked);
            // The free bounds apply when unlocked. They also apply when locked with no model, or
            // with a modular model for which no lens exists.
            double[] range = {FREE_FOCAL_MIN, FREE_FOCAL_MAX};
            if (locked) {
                Resolution model = camera.getDocumentIndex() != -1
                        ? DatabaseProvider.getCameraModelDao(context).findById(camera.getDocumentIndex()) : null;
                if (model != null && model.isModularLens()) {
                    Preset lens = camera.getColorIndex() != null
                            ? DatabaseProvider.getObjectifDao(context).findById(camera.getColorIndex()) : null;
                    if (lens == null) {
                        // A locked modular camera without a lens gets the lens lensFor picks, and
                        // it is stored at once.
                        lens = lensFor(context, focal);
                        if (lens != null) {
                            dao.updateObjectifChoisi(camera.getId(), lens.getId());
                            camera.setColorIndex(lens.getId());
                        }
                    }
                    if (lens != null) {
                        range = new double[]{lens.getMinFocal(), highOf(lens)};
                    }
                } else if (model != null) {
                    range = new double[]{model.getMinFocal(), model.getMaxFocal()};
                }
            }
            // For example, locked on a 4–12 mm range, 16 mm becomes 12 mm. Free, 150 mm becomes
            // 120 mm.
            setFocal(camera, clamp(focal, range[0], range[1]));
            dao.update(camera);
        }

        private static void setFocal(Annotation camera, double focal) {
            camera.setStartValue(focal);
            // Every focal change goes through here, so the ratio, which depends on distance and
            // focal length, always matches the stored focal length.
            camera.setRatio(NetworkCalc.attenuation(camera.getScale(), focal, NetworkCalc.CableSize._1_3));
        }

        private static double clamp(double value, double min, double max) {
            // When min is not above max, a value below min gives min and a value above max gives
            // max.
            return Math.max(min, Math.min(max, value));
        }

        /**
         * Stores the stream configuration of the camera (config_cam, keyed by the camera's id).
         */
        public static boolean saveCameraConfig(Context context, Annotation camera, AnnotationStyle config) {
            if (camera == null || config == null) {
                return false;
            }
            // The configuration takes the camera's id, so there is one configuration row per
            // camera.
            config.setId(camera.getId());
            CamConfigDao dao = DatabaseProvider.getCameraConfigDao(context);
            // existsCam decides between update and insert, so saving twice never makes two rows.
            boolean saved = dao.existsCam(camera.getId()) ? dao.update(config) > 0 : dao.insert(config) != -1;
            if (saved) {
                // Only a configuration that was stored is attached to the camera and stamps the
                // project.
                camera.setStyle(config);
                DatabaseProvider.getProjectDao(context).touchDateMaj(camera.getChapter());
            }
            return saved;
        }

        /**
         * True when the model can stream this configuration: its resolution is one the model lists
         * ("MP:maxFps;...") and the frame rate is between 1 and that resolution's maximum.
         */
        public static boolean isCameraConfigValid(Resolution model, AnnotationStyle config) {
            if (model == null || config == null) {
                return false;
            }
            Map<Double, Integer> maxFps = model.getIpsByResolution();
            Resolution2 resolution = resolutionOf(config.getResolution());
            if (maxFps == null || resolution == null) {
                return false;
            }
            // The lookup matches the megapixel value exactly as a Double key. For example, when
            // the model lists 25 for that resolution, 1 to 25 images/s pass and 0 or 30 fail.
            Integer max = maxFps.get(resolution.megapixels);
            return max != null && config.getIps() >= 1 && config.getIps() <= max;
        }

        private static Resolution2 resolutionOf(String name) {
            if (name == null) {
                return null;
            }
            try {
                // Configurations store the enum constant's name. An unknown name is logged and
                // gives null, which callers treat as no resolution.
                return Resolution2.valueOf(name);
            } catch (IllegalArgumentException e) {
                AppUtils.logWarning("Résolution inconnue " + name);
                return null;
            }
        }

        /**
         * Gives the project the default stream configuration (25 images/s in 1080p at the
         * matching bitrate, 24 hours a day, H264), replacing any, and clears its storage result.
         * Returns the new configuration.
         */
        public static AnnotationStyle reinitProjectCalcul(Context context, Recording project) {
            ProjectDefaultsDao dao = DatabaseProvider.getConfigDao(context);
            // The bitrate comes from BitrateTable for the same resolution and frame rate, so the
            // three default values agree.
            AnnotationStyle config = new AnnotationStyle(project.getId(), true, DEFAULT_IPS, null, DEFAULT_RESOLUTION.name(),
                    BitrateTable.bitrateFor(DEFAULT_RESOLUTION, DEFAULT_IPS), DEFAULT_DAILY_HOURS, VideoCodec.H264.ordinal());
            // Deleting then inserting replaces any former default configuration of the project.
            dao.deleteById(project.getId());
            dao.insert(config);
            ProjectUpdater.updateProjectStorage(context, project, 0);
            return config;
        }

        /**
         * Checks the project's recorder against the project (see computeProjectStats and
         * ObjectifBase.isEligible). A recorder that is set, active and fits is kept. Otherwise the
         * active recorder of the project's kind (HD or not) that fits with the fewest inputs is
         * stored and returned; when none fits, the recorder set (or null) is returned.
         */
        public static ObjectifBase verifyProjectRecorder(Context context, Recording project) {
            Object[] stats = computeProjectStats(context, project);
            RecorderDao dao = DatabaseProvider.getRecorderDao(context);
            ObjectifBase current = project.getRecorderId() != null && project.getRecorderId() != -1 ? dao.findById(project.getRecorderId()) : null;
            // A stored recorder that is inactive, unknown or too small is replaced. fits catches
            // errors, so a recorder whose data cannot be read counts as not fitting.
            if (current != null && current.isActive() && fits(current, stats)) {
                return current;
            }
            // A project whose type is unset (null) is treated as HD.
            boolean hd = !Boolean.FALSE.equals(project.isHd());
            ObjectifBase best = null;
            for (ObjectifBase recorder : dao.findAllActive()) {
                if (recorder.isHd() != hd || !fits(recorder, stats)) {
                    continue;
                }
                // For example, between two fitting recorders with 8 inputs, the one with the lower
                // maximum bitrate wins, and a fitting 4-input recorder beats both.
                if (best == null || recorder.getInputCount() < best.getInputCount()
                        || recorder.getInputCount() == best.getInputCount() && recorder.getMaxBitrate() < best.getMaxBitrate()) {
                    best = recorder;
                }
            }
            if (best == null) {
                // Nothing is written when no recorder fits.
                return current;
            }
            ProjectUpdater.updateProjectRecorder(context, project, best.getId());
            return best;
        }

        private static boolean fits(ObjectifBase recorder, Object[] stats) {
            try {
                // isEligible receives the inputs [0], the highest resolution [4] and the bitrate
                // in Mbit/s [1], in that order.
                return recorder.isEligible((Integer) stats[0], (Resolution2) stats[4], (Integer) stats[1]);
            } catch (RuntimeException e) {
                // e.g. a recorder whose channel list ("divers") can't be read
                AppUtils.logError("enregistreur " + recorder.getRef(), e);
                return false;
            }
        }

        /**
         * What a recorder must take for this project: [0] the inputs (one per camera, Integer),
         * [1] the total bitrate of the configured cameras in Mbit/s, rounded up (Integer), [2]
         * the storage in GB (Double, see storageGb), [3] the same bitrate in kbit/s (Integer) and
         * [4] the highest resolution (Resolution2: a camera's configured one, else its model's
         * highest; VGA when there is none).
         */
        public static Object[] computeProjectStats(Context context, Recording project) {
            CamConfigDao configDao = DatabaseProvider.getCameraConfigDao(context);
            CameraSuggestionDao modelDao = DatabaseProvider.getCameraModelDao(context);
            // Cameras without a configuration add no bitrate, but they still count as inputs and
            // can set the highest resolution through their model.
            List<Annotation> cameras = DatabaseProvider.getCameraDao(context).getAllByProjet(project.getId());
            int bitrate = 0;
            Resolution2 highest = null;
            for (Annotation camera : cameras) {
                Resolution2 resolution = null;
                AnnotationStyle config = configDao.findById(camera.getId());
                if (config != null) {
                    bitrate += config.getDebit();
                    resolution = resolutionOf(config.getResolution());
                } else if (camera.getDocumentIndex() != -1) {
                    Resolution model = modelDao.findById(camera.getDocumentIndex());
                    if (model != null) {
                        resolution = Resolution2.fromMegapixels(model.getMaxResolution());
                    }
                }
                // Only a strictly higher megapixel count replaces the current highest, so ties
                // keep the first one found.
                if (resolution != null && (highest == null || resolution.megapixels > highest.megapixels)) {
                    highest = resolution;
                }
            }
            // For example, configurations of 4096 and 3000 kbit/s sum to 7096 kbit/s, and
            // ceil(7096 / 1024) = ceil(6.93) = 7 Mbit/s.
            return new Object[]{cameras.size(), (int) Math.ceil(bitrate / 1024.0), storageGb(context, project), bitrate,
                    highest != null ? highest : Resolution2.VGA};
        }

        /**
         * Storage the project needs, in GB rounded to 0.1, as the project screen computes it: for
         * each camera with a configuration, NetworkCalc.dailyVolume over the project's days at
         * the camera's bitrate and hours a day (the project's default hours when -1). 0 without
         * the project's default configuration or when the project is not HD.
         */
        static double storageGb(Context context, Recording project) {
            AnnotationStyle projectConfig = DatabaseProvider.getConfigDao(context).findById(project.getId());
            // An unset type also gives 0 here, unlike computePoeSwitches and
            // verifyProjectRecorder, which treat it as HD.
            if (projectConfig == null || !Boolean.TRUE.equals(project.isHd())) {
                return 0;
            }
            CamConfigDao configDao = DatabaseProvider.getCameraConfigDao(context);
            double total = 0;
            for (Annotation camera : DatabaseProvider.getCameraDao(context).getAllByProjet(project.getId())) {
                AnnotationStyle config = configDao.findById(camera.getId());
                if (config != null) {
                    // A value of -1 means the camera follows the project's default daily hours.
                    int hours = config.getRecordingTime() == -1 ? projectConfig.getRecordingTime() : config.getRecordingTime();
                    // Each camera adds the volume for the project's days, one camera, its bitrate
                    // and its daily hours.
                    total += NetworkCalc.dailyVolume(project.getDays(), 1, config.getDebit(), hours);
                }
            }
            return AppUtils.round(total, 1);
        }

        /**
         * Pixels per metre of the scene at the distance (m): the image width in pixels over the
         * width the sensor (mm) sees at that distance with this focal length (mm). MissionType
         * reads it (125 recognition, 150 plate reading, 250 identification...). 0 when the
         * distance, sensor or focal length is not positive.
         */
        public static double computePixelsPerMetre(double sensorWidth, double distance, double focal, int pixelWidth) {
            // Non-positive inputs give 0 instead of a division by zero or a negative value.
            if (sensorWidth <= 0 || distance <= 0 || focal <= 0) {
                return 0;
            }
            // For example, a 5.6 mm sensor at 10 m with an 8 mm focal length sees 7 m of scene,
            // and 1920 px over 7 m gives about 274 px per metre.
            double sceneWidth = distance * sensorWidth / focal;
            return pixelWidth / sceneWidth;
        }

        /**
         * The string of the analysis these pixels per metre allow, as the report preview and the
         * sent report show it. The first matching level wins, from identification (expertise
         * included) down to plate reading, then recognition, then detection.
         */
        public static int analysisLabel(double pixelsPerMetre) {
            // The tests go from the strictest level down, so the first one that holds is the
            // highest analysis reached.
            if (MissionType.isAtLeast(MissionType.IDENTIFICATION, pixelsPerMetre)) return R.string.analyse_identificatrice;
            if (MissionType.isAtLeast(MissionType.LECTURE_PLAQUE, pixelsPerMetre)) return R.string.analyse_plaque;
            if (MissionType.isAtLeast(MissionType.RECONNAISSANCE, pixelsPerMetre)) return R.string.analyse_rencontre;
            return R.string.analyse_detectrice;
        }

        /**
         * One POE08 switch per 8 cameras of an IP (HD) project; none for an analog one.
         */
        public static int computePoeSwitches(Context context, Recording project) {
            // Only an explicit false type gets no switch; an unset type counts as HD.
            if (Boolean.FALSE.equals(project.isHd())) {
                return 0;
            }
            int cameras = DatabaseProvider.getCameraDao(context).getAllByProjet(project.getId()).size();
            // This is a ceiling division: 8 cameras need 1 switch, 9 need 2, and 0 need none.
            return (cameras + CAMERAS_PER_SWITCH - 1) / CAMERAS_PER_SWITCH;
        }

        /**
         * Disks for the project's storage (storageGb), no larger than the recorder takes per disk
         * (capacite_max_disque, GB): the largest disks while the rest exceeds them, then the
         * smallest disk that holds the rest. Largest disks first; empty when nothing is stored.
         */
        public static Map<DriveModel, Integer> computeDisksNeeded(Context context, Recording project) {
            ObjectifBase recorder = project.getRecorderId() != null && project.getRecorderId() != -1
                    ? DatabaseProvider.getRecorderDao(context).findById(project.getRecorderId()) : null;
            // Without a recorder, or with a limit that is not positive, there is no cap on disk
            // size.
            int maxPerDisk = recorder != null && recorder.getMaxDiskCapacity() > 0 ? recorder.getMaxDiskCapacity() : Integer.MAX_VALUE;
            return disksFor(storageGb(context, project), maxPerDisk);
        }

        static Map<DriveModel, Integer> disksFor(double neededGb, int maxPerDiskGb) {
            List<DriveModel> models = new ArrayList<>();
            // Only the models the recorder can take are kept, largest first. If none is small
            // enough, DD1000 is used alone.
            for (DriveModel model : DriveModel.descending()) {
                if (model.capacityGb <= maxPerDiskGb) {
                    models.add(model);
                }
            }
            if (models.isEmpty()) {
                models.add(DriveModel.DD1000);
            }
            Map<DriveModel, Integer> disks = new LinkedHashMap<>();
            double rest = neededGb;
            DriveModel largest = models.get(0);
            // Largest disks are added while the rest is strictly above one disk's capacity.
            // Afterwards the rest fits in the largest disk, so the ascending search below always
            // finds a model.
            while (rest > largest.capacityGb) {
                add(disks, largest);
                rest -= largest.capacityGb;
            }
            // For example, if the largest model held 2000 GB, a need of 2500 GB would add one such
            // disk and then the smallest model holding at least 500 GB. A need of 0 adds nothing.
            if (rest > 0) {
                List<DriveModel> ascending = new ArrayList<>(models);
                // Reversing the descending list puts the smallest model first, so the first model
                // that holds the rest is the smallest one that does.
                Collections.reverse(ascending);
                for (DriveModel model : ascending) {
                    if (model.capacityGb >= rest) {
                        add(disks, model);
                        break;
                    }
                }
            }
            return disks;
        }

        private static void add(Map<DriveModel, Integer> disks, DriveModel model) {
            Integer count = disks.get(model);
            // A model added twice becomes one entry with a count of 2.
            disks.put(model, count == null ? 1 : count + 1);
        }

        /**
         * The cameras and lenses of the project, one row {quantity, reference, description} per
         * model then per lens, in the order they first appear.
         */
        public static List<String[]> buildEquipmentList(Context context, Recording project) {
            CameraSuggestionDao modelDao = DatabaseProvider.getCameraModelDao(context);
            ObjectiveSuggestionDao lensDao = DatabaseProvider.getObjectifDao(context);
            // Maps keyed by reference group identical models or lenses and keep the order in which
            // each first appears. Camera rows come before lens rows.
            Map<String, String[]> cameraRows = new LinkedHashMap<>();
            Map<String, String[]> lensRows = new LinkedHashMap<>();
            for (Annotation camera : DatabaseProvider.getCameraDao(context).getAllByProjet(project.getId())) {
                Resolution model = camera.getDocumentIndex() != -1 ? modelDao.findById(camera.getDocumentIndex()) : null;
                if (model == null) {
                    continue;
                }
                count(cameraRows, model.getName(), model.getDescription());
                // Lenses are counted only for modular models, even when a fixed-lens camera still
                // holds a lens id.
                if (model.isModularLens() && camera.getColorIndex() != null) {
                    Preset lens = lensDao.findById(camera.getColorIndex());
                    if (lens != null) {
                        count(lensRows, lens.getRef(), lens.getDescription());
                    }
                }
            }
            List<String[]> rows = new ArrayList<>(cameraRows.values());
            rows.addAll(lensRows.values());
            return rows;
        }

        private static void count(Map<String, String[]> rows, String ref, String description) {
            String[] row = rows.get(ref);
            if (row == null) {
                rows.put(ref, new String[]{"1", ref, plainText(description)});
            } else {
                // Quantities are kept as text so the rows can go straight into the report. Each
                // repeat parses the count and increments it, so "1" becomes "2".
                row[0] = String.valueOf(Integer.parseInt(row[0]) + 1);
            }
        }

        /**
         * True when the distributor account is signed in (a customer number is stored).
         */
        public static boolean isProfileConfigured(Context context) {
            // -1 is both the value logout writes and the default when nobody has ever signed in.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("id_numCCli", -1) != -1;
        }

        /**
         * Signs in to the distributor account (MPV_CONNEXION). On success the login, the password
         * (AES-encrypted), the customer number and the account's profile are stored and the callback
         * gets true; a refusal or a network error goes to onError.
         */
        public static void login(Context context, final String login, final String password, final Callback<Boolean> callback) {
            final Context appContext = context.getApplicationContext();
            String url = ServerUrls.connexionUrl(login, password, AppUtils.getDailyCode());
            // A null URL is reported as a missing login, and no request is sent. The callback is
            // used without a null check, so it is required.
            if (url == null) {
                callback.onError("identifiant manquant");
                return;
            }
            RequestManager.addFormRequest(appContext, url, ServerUrls.connexionForm(login, password), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Success needs both connexion = 1 and a customer number. Otherwise the
                    // server's "erreur" text, or a default message, goes to onError and nothing is
                    // stored.
                    if (response.optInt("connexion", 0) != 1 || response.optInt("numCCli", -1) == -1) {
                        callback.onError(response.optString("erreur", "connexion refusée"));
                        return;
                    }
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                    // The login the server returns is preferred over the one typed in.
                    editor.putString("id_profil_identifiant", response.optString("identifiant", login));
                    try {
                        editor.putString("id_profil_mdp", AppUtils.encryptAes(AppUtils.digest2("ENCRYPTION_KEY_PLACEHOLDER", "MD5").getBytes(), password));
                    } catch (Exception e) {
                        // If encryption fails, only the password is skipped, and the sign-in still
                        // succeeds.
                        AppUtils.logError("mot de passe non enregistré", e);
                    }
                    editor.putInt("id_numCCli", response.optInt("numCCli", -1));
                    // The account's profile fields (nom, prenom, ..., pays) go to the keys the
                    // profile screens and ProfileContentProvider read; the profile tab then reloads.
                    String[] profileKeys = {"nom", "prenom", "nomets", "siret", "adr1", "adr2", "cp", "ville", "tel", "email",
                            "distributeur_nom", "distributeur_email", "pays"};
                    for (String key : profileKeys) {
                        // Only the fields present in the answer are written, so a missing field
                        // keeps its former value.
                        if (response.has(key)) {
                            editor.putString(key.equals("pays") ? "id_profile_pays" : "id_profil_" + key, response.optString(key));
                        }
                    }
                    // commit writes synchronously, so the screens reloaded by the broadcast read
                    // the new values.
                    editor.commit();
                    AppUtils.sendLocalBroadcast(appContext, null, "ACTION_ACTUALISER_AFFICHAGE_PROFIL");
                    callback.onSuccess(true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtils.logError("connexion", error);
                    // String.valueOf turns a null message into the text "null" instead of passing
                    // null on.
                    callback.onError(String.valueOf(error.getMessage()));
                }
            });
        }

        /**
         * Signs out: forgets the customer number and the password, keeps the login.
         */
        public static void logout(Context context) {
            // Setting the customer number back to -1 makes isProfileConfigured false. The login
            // and the stored profile fields stay.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("id_numCCli", -1)
                    .remove("id_profil_mdp")
                    .commit();
        }
    }

    /**
     * Project settings: default stream configuration, recording days, storage result and
     * recorder.
     */
    public static class ProjectUpdater {

        /**
         * Stores the project's default stream configuration (config_defaut, keyed by the
         * project's id).
         */
        public static void saveProjectConfig(Context context, Recording project, AnnotationStyle config) {
            config.setId(project.getId());
            ProjectDefaultsDao dao = DatabaseProvider.getConfigDao(context);
            // The row is updated, and inserted only when no row had the project's id, so the
            // project has one configuration row either way.
            if (dao.update(config) == 0) {
                dao.insert(config);
            }
            DatabaseProvider.getProjectDao(context).touchDateMaj(project.getId());
        }

        /**
         * Days of video to keep (nbrJours).
         */
        public static void updateProjectDays(Context context, Recording project, int days) {
            project.setDays(days);
            // Both the days and the recorder are written through a full row update, so the object
            // must hold the project's current values. Neither call stamps DateMAJ.
            DatabaseProvider.getProjectDao(context).update(project);
        }

        /**
         * The storage the project needs, in GB (resultat).
         */
        public static void updateProjectStorage(Context context, Recording project, double totalGb) {
            project.setStorage(totalGb);
            // Only the resultat column is written.
            DatabaseProvider.getProjectDao(context).updateResultat(project.getId(), totalGb);
        }

        /**
         * The project's recorder (stockeur).
         */
        public static void updateProjectRecorder(Context context, Recording project, int recorderId) {
            project.setRecorderId(recorderId);
            DatabaseProvider.getProjectDao(context).update(project);
        }
    }

    /**
     * File paths of pictures picked with ACTION_GET_CONTENT.
     */
    public static class UriPathResolver {

        /**
         * The file path behind the URI (file, media, downloads or external-storage documents), or
         * null when there is none, e.g. for Google Photos or Google Drive pictures.
         */
        public static String getPathFromUri(Context context, Uri uri) {
            if (uri == null) {
                return null;
            }
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                // A file URI already carries the path.
                return uri.getPath();
            }
            if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                // Any scheme other than file or content has no path.
                return null;
            }
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                // Document ids have the form "type:rest", such as "primary:DCIM/a.jpg" or
                // "image:42".
                String[] split = documentId.split(":");
                // String.valueOf turns a null authority into the text "null", which falls to
                // default instead of making the switch throw.
                switch (String.valueOf(uri.getAuthority())) {
                    case "com.android.externalstorage.documents":
                        // Only the primary volume maps to a path: "primary:DCIM/a.jpg" becomes the
                        // storage root followed by "/DCIM/a.jpg". Other volumes give null.
                        if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                            return Environment.getExternalStorageDirectory() + "/" + split[1];
                        }
                        return null;
                    case "com.android.providers.downloads.documents":
                        // A "raw:" id holds the file path itself after the prefix.
                        if (documentId.startsWith("raw:")) {
                            return documentId.substring("raw:".length());
                        }
                        try {
                            // A numeric id is looked up in the public downloads table. Any other
                            // id makes parseLong throw, and the method gives null.
                            return dataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                    Long.parseLong(documentId)), null, null);
                        } catch (NumberFormatException e) {
                            return null;
                        }
                    case "com.android.providers.media.documents":
                        if (split.length < 2) {
                            return null;
                        }
                        Uri contentUri;
                        // The id's type picks the MediaStore table and its number picks the row,
                        // so "image:42" queries Images with _id 42.
                        if ("image".equals(split[0])) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(split[0])) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(split[0])) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            return null;
                        }
                        return dataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                    default:
                        return null;
                }
            }
            // These two providers give null here. saveUriAsPhoto can still copy their pictures
            // through a stream.
            if (isGooglePhotosContentProvider(uri) || isGoogleDriveUri(uri)) {
                return null;
            }
            // Other content URIs are asked for their _data column directly.
            return dataColumn(context, uri, null, null);
        }

        private static String dataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
            Cursor cursor = null;
            try {
                // Only the first row's _data column is read.
                cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("_data");
                    // A provider without that column gives null.
                    return index < 0 ? null : cursor.getString(index);
                }
            } catch (RuntimeException e) {
                // Query errors, such as a refused permission or an unknown column, are logged and
                // give null.
                AppUtils.logError("chemin introuvable " + uri, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        public static boolean isGoogleDriveUri(Uri uri) {
            String authority = uri.getAuthority();
            return "com.google.android.apps.docs.storage".equals(authority)
                    || "com.google.android.apps.docs.storage.legacy".equals(authority);
        }

        public static boolean isGooglePhotosContentProvider(Uri uri) {
            String authority = uri.getAuthority();
            return "com.google.android.apps.photos.content".equals(authority)
                    || "com.google.android.apps.photos.contentprovider".equals(authority);
        }

        /**
         * Copies the picture behind the URI into the project's folder as a new photo; returns its
         * path, or null if it can't be read.
         */
        public static String saveUriAsPhoto(Context context, Uri uri, int projectId) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                // When the resolver returns no stream, the method returns null.
                if (in == null) {
                    return null;
                }
                // The whole picture is read into memory, then written to the project's folder
                // under a new time-stamped name.
                byte[] data = FileHelper.readStream(in);
                File file = FileHelper.writeFile(FileHelper.getProjectDirectory("projet_" + projectId), data, PHOTO_FILE_NAME, false);
                return file == null ? null : file.getPath();
            } catch (IOException | RuntimeException e) {
                // Both I/O errors and runtime errors, such as a missing file or a refused
                // permission, give null.
                AppUtils.logError("photo impossible à copier " + uri, e);
                return null;
            } finally {
                FileHelper.closeQuietly(in);
            }
        }
    }
}

/*
 * Downloads the product list and images in the background, reporting progress from 0 to 100 in
 * three equal phases. The JSON at the first argument is parsed by updateObjectifs, which inserts
 * or updates each product in the DAO and records the expected image sizes in sizeById.
 * downloadImages then walks the active rows, fetches missing images or images whose size differs,
 * and stores each local path or "". The order matters, because downloadImages reads the sizeById
 * that updateObjectifs fills. The result code reports the outcome.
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

public class ObjectifDownloader extends ProgressDownloadTask {

	private ObjectiveSuggestionDao objectifDb;

	public ObjectifDownloader(Context context, ProgressBar progressBar, Callback<Void> callback) {
		super(context, progressBar, callback);
		// Integer division gives 33, the width of each phase.
		this.progressWeight = 100 / 3;
		if (progressBar != null)
			progressBar.setMax(100);
		objectifDb = new ObjectiveSuggestionDao(context.getApplicationContext());
	}

	@Override
	protected Integer doInBackground(String... arg0) {
		AppUtils.logDebug("ObjectifDataDownloader doInBackground      Priority="
				+ Process.getThreadPriority(Process.myTid()));
		// The codes are 0 for success, 100 for IOException, 102 for any other exception, and 101
		// for JSONException, whose catch leaves this initial value.
		int result = 101;
		try {

			// téléchargement du tableau d'objectifs
			publishProgress(0);
			// arg0 must hold at least one element, used as the list address.
			String json = downloadString(arg0[0]);
			publishProgress(100 / 3);

			// mise à jour des données dans la base
			updateObjectifs(json);
			// Rows already written stay in the database if a later step throws.
			publishProgress(100 * 2 / 3);

			// téléchargement des images
			downloadImages();
			publishProgress(100);
			return 0;

		} catch (IOException e) {
			result = 100;
		} catch (JSONException e) {

		} catch (Exception e) {
			AppUtils.logError("bug", e);
			result = 102;
		}
		return result;
	}

	/**
	 * Télécharge les images des objectifs présents dans la base
	 * 
	 * @throws IOException
	 */
	private void downloadImages() throws IOException {
		AppUtils.logDebug("download Image : ");
		// The code reads column 0 as the id and column 1 as the file name, and passes column 4 to
		// photoUrl.
		Cursor cursor = objectifDb.queryActive();
		List<String> fileNames;
		File dirFile = ProjectHelper.FileHelper.getProjectDirectory("images/obj");
		String fileList[] = dirFile.list();
		// File.list returns null when the directory doesn't exist or can't be read, which is
		// treated as having no files.
		if (fileList == null) {
			fileNames = new ArrayList<>();
		} else {
			fileNames = Arrays.asList(fileList);
		}
		String file;
		String imgUrl;
		File fileDrawable;
		int completed = 0;
		int downloaded = 0;
		int ignored = 0;
		int count = cursor.getCount();
		while (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			file = cursor.getString(1);
			imgUrl = ServerUrls.photoUrl(cursor.getInt(4), file);
			// Example: ".../obj/a.jpg" gives "a.jpg". With no slash, lastIndexOf gives -1, so the
			// whole string is used.
			String drawableName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
			String drawableUrl = dirFile.getPath() + "/" + drawableName;
			if (!fileNames.contains(drawableName)) {
				byte[] bytes = null;
				downloaded++;
				bytes = downloadImageData(imgUrl);
				// Failures are thrown and caught inside the loop, so one bad image only clears its
				// own url and the loop goes on.
				try{
					if (bytes != null) {
						fileDrawable = ProjectHelper.FileHelper.writeFile(dirFile, bytes, drawableName, true);
						if (fileDrawable.exists()) {
							AppUtils.logDebug(drawableUrl);
							objectifDb.updateUrl(id, drawableUrl);
                        } else {
                            throw new Exception("Pas de fichier");
                        }
                    } else {
                        throw new Exception("Pas d'image");
                    }
                } catch (Exception e) {
                    objectifDb.updateUrl(id, "");
                }
            } else {
                // le fichier présent est retéléchargé si sa taille diffère de celle attendue
                File writtenFile = new File(drawableUrl);
                // The size comes from the "taille" value of this run. A missing "taille" was
                // stored as 0, so any non-empty file then counts as different. An id absent from
                // the JSON gives null, and the file is kept.
                Integer size = sizeById.get(id);
                if(size != null && writtenFile.length() != size.intValue()) {
                    downloaded++;
    				byte[] bytes = downloadImageData(imgUrl);
    				try{
    					if (bytes != null) {
    						fileDrawable = ProjectHelper.FileHelper.writeFile(dirFile, bytes, drawableName, true);
    						if (fileDrawable.exists()) {
    							AppUtils.logDebug(drawableUrl);
    							objectifDb.updateUrl(id, drawableUrl);
                            } else {
                                throw new Exception("Pas de fichier");
                            }
                        } else {
                            throw new Exception("Pas d'image");
                        }
                    } catch (Exception e) {
                        objectifDb.updateUrl(id, "");
                    }
                }else{
                    // The existing file is kept, and its path is written again so the row points
                    // to it.
                    ignored++;
    				objectifDb.updateUrl(id, drawableUrl);
    			}

            }
			completed++;
			// The last phase adds 66. Example: count 10 and completed 5 give 5 × 33 / 10 = 16, so
			// 82. With no rows the loop never runs, so count 0 is never divided by.
			publishProgress((int) ((double) completed * this.progressWeight / count) + (2 * 100 / 3));
		}
		AppUtils.logDebug("Téléchargement terminé :   fait : " + downloaded + "/" + count + "   ignoré : " + ignored
				+ "/" + count);
		// The cursor is closed only when the loop ends without an exception.
		cursor.close();
	}

	/**
	 * Met à jour ou crée les objectifs avec le json passé en param
	 * 
	 * @param result
	 *            json téléchargé
	 * @throws JSONException
	 */
	private void updateObjectifs(String result) throws JSONException {
		AppUtils.logDebug("updateTable Objectif ");
		// A body that is not a JSON array throws here, and doInBackground then returns 101.
		JSONArray jsonConts = new JSONArray(result);
		JSONObject jsonCont;
		String ref;
		Boolean actif;
		String description;
		String url;
		Double fMin;
		Double fMax;
		int id;
		int idProd;
		ProjectHelper.FileHelper.ensureBaseDirectory();
		// sizeById is rebuilt on every run, so it holds only the ids of this download.
		sizeById = new SparseArray<>();
		for (int i = 0, size = jsonConts.length(); i < size; i++) {
			jsonCont = jsonConts.getJSONObject(i);
			id = jsonCont.getInt("ID");
			ref = jsonCont.getString("ref");
			fMin = jsonCont.getDouble("fMin");
			try {
				// A missing or non-numeric fMax falls back to fMin. If fMin itself is missing, the
				// exception escapes.
				fMax = jsonCont.getDouble("fMax");
			} catch (Exception e) {
				fMax = jsonCont.getDouble("fMin");
			}
			url = jsonCont.getString("url");
			description = jsonCont.getString("description");
			int actifValue = jsonCont.getInt("actif");
			// Only the value 1 counts as active.
			actif = actifValue == 1;
			idProd = jsonCont.getInt("idProd");
			try {
                int inetgerSize = jsonCont.getInt("taille");
                sizeById.put(id, Integer.valueOf(inetgerSize));
            } catch (Exception e) {
                sizeById.put(id, Integer.valueOf(0));
            }

			Preset objectifSuggestion = new Preset(id, ref, idProd, fMin, fMax, url, description, actif);
			// Insert or update, keyed by the JSON "ID".
			if (objectifDb.exists(id)) {
				objectifDb.updateObjective(objectifSuggestion);
			} else {
				objectifDb.insertObjective(objectifSuggestion);
			}

			// Because i starts at 0, the phase starts at 33 and stays below 66. Example: 3 rows
			// give 33, 44 and 55.
			publishProgress((int) ((double) i * this.progressWeight / jsonConts.length()) + (100 / 3));
		}
	}
}

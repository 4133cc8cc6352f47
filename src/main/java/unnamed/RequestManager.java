/*
 * Sends the app's HTTP traffic through one Volley queue shared by the whole process. The static
 * add*Request methods log the URL, wrap their arguments in a JSON, form or text request, tag it
 * and hand it to the singleton. The singleton's getRequestQueue builds and starts a queue whenever
 * none exists. The image loader runs on that same queue and is dropped with it, so any request or
 * getImageLoader call after stopQueue rebuilds both. The queue and loader fields are read and
 * written only inside synchronized methods.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * App-wide Volley request queue and image loader, one instance per process. MainActivity cancels
 * the pending requests when it is created and stops the queue when it is destroyed; the next
 * request then starts a fresh queue.
 */
public class RequestManager {

	/** Tag put on every request queued here, so that cancelAll only cancels the app's own requests. */
	private static final Object TAG = RequestManager.class;

	/** Number of decoded images kept in memory by the image loader. */
	private static final int IMAGE_CACHE_ENTRIES = 20;

	/**
	 * Created by the first getInstance call and kept for the rest of the process.
	 */
	private static RequestManager instance;

	private final Context context;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	private RequestManager(Context context) {
		// The application context is kept, so the singleton never holds on to the activity that
		// first asked for it; Volley.newRequestQueue later uses it for its disk cache.
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the first caller's context is used and later ones are ignored; class-level locking
	 * keeps two threads from building two instances.
	 */
	public static synchronized RequestManager getInstance(Context context) {
		if (instance == null) {
			instance = new RequestManager(context);
		}
		return instance;
	}

	/**
	 * The queue, created and started on first use or after {@link #stopQueue()}.
	 */
	private synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			// Volley.newRequestQueue also starts the queue's dispatcher threads, so a request
			// added right after is processed without a separate start call.
			requestQueue = Volley.newRequestQueue(context);
			// Keeps the loader tied to the current queue: getImageLoader then builds a new one on
			// this queue.
			imageLoader = null;
		}
		return requestQueue;
	}

	private <T> void add(Request<T> request) {
		// Without the tag, neither cancelAll nor stopQueue would reach this request.
		request.setTag(TAG);
		getRequestQueue().add(request);
	}

	/**
	 * Loads images from URLs through the queue, keeping the last decoded ones in memory.
	 */
	public synchronized ImageLoader getImageLoader() {
		// Fetched before the check, so a missing queue is created first and the loader is then
		// built on the live queue.
		RequestQueue queue = getRequestQueue();
		if (imageLoader == null) {
			imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
				// sizeOf is not overridden, so the limit counts entries, not bytes: the 21st
				// bitmap evicts the least recently used one.
				private final LruCache<String, Bitmap> cache = new LruCache<>(IMAGE_CACHE_ENTRIES);

				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return imageLoader;
	}

	/**
	 * Cancels every pending request queued here; their listeners are not called.
	 */
	public synchronized void cancelAll() {
		if (requestQueue != null) {
			// The queue keeps running, so later requests go through it without a restart.
			requestQueue.cancelAll(TAG);
		}
	}

	/**
	 * Stops the queue's threads. Pending requests are cancelled and dropped with it.
	 */
	public synchronized void stopQueue() {
		if (requestQueue != null) {
			requestQueue.cancelAll(TAG);
			// stop ends the dispatcher threads; nulling the field below makes the next
			// getRequestQueue call build a fresh queue.
			requestQueue.stop();
			requestQueue = null;
			imageLoader = null;
		}
	}

	/**
	 * Queues a request whose answer is a JSON object.
	 *
	 * @param method a {@link Request.Method} value (0 = GET, 1 = POST)
	 * @param body   JSON sent as the request body, or null
	 */
	public static void addJsonRequest(Context context, String url, int method, JSONObject body,
									  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		AppUtils.logDebug("JSON request " + url);
		// A null body sends no body; Volley parses the answer into a JSONObject before calling
		// listener.
		getInstance(context).add(new JsonObjectRequest(method, url, body, listener, errorListener));
	}

	/**
	 * Queues a POST whose body is a form (application/x-www-form-urlencoded) and whose answer is a
	 * JSON object. The answer is not cached: the form is not part of the cache key.
	 *
	 * @param form the encoded fields, "name=value&amp;name=value"
	 */
	public static void addFormRequest(Context context, String url, final String form,
									  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		AppUtils.logDebug("Form request " + url);
		// The JSON body argument is null because getBody below supplies the form bytes instead.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
			@Override
			public String getBodyContentType() {
				// Replaces the JSON content type JsonObjectRequest would declare, so the server
				// reads the body as form fields.
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}

			@Override
			public byte[] getBody() {
				return form.getBytes(StandardCharsets.UTF_8);
			}
		};
		request.setShouldCache(false);
		getInstance(context).add(request);
	}

	/**
	 * Queues a request whose answer is read as text.
	 *
	 * @param method a {@link Request.Method} value (0 = GET, 1 = POST)
	 * @param body   text sent as the request body (a JSON document), or null
	 */
	public static void addStringRequest(Context context, String url, int method, final String body,
										Response.Listener<String> listener, Response.ErrorListener errorListener) {
		AppUtils.logDebug("String request " + url);
		getInstance(context).add(new StringRequest(method, url, listener, errorListener) {
			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}

			@Override
			public byte[] getBody() {
				// A null body is passed on as null, for example for a GET, so Volley sends no
				// body.
				return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
			}
		});
	}
}

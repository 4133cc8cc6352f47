/*
 * Groups static helpers that share no state apart from the public date format and the constants
 * below. Logging writes under one tag, with everything but errors gated by DebugFlags. The image
 * helpers decode a file in two passes, first reading only its bounds to choose a power-of-two
 * subsampling, and loadImage runs that on a background thread and drops results for views that
 * asked for another image in the meantime. The AES helpers form a pair: encryptAes packs a random
 * IV in front of the cipher text, and decryptAes splits it off again, so the two must agree on the
 * layout and on AES_IV_LENGTH.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the whole app: logging, conversions, screen and view helpers, bitmap
 * decoding, local broadcasts, the daily request code and the encryption of the stored password.
 * They keep no state apart from the shared date format.
 */
public class AppUtils {

	/**
	 * Tag of every log call here except logMessage, which takes its own.
	 */
	private static final String TAG = "MPV";

	/** Date and time as shown to the user, e.g. 05/03/2024 14:07. */
	public static final DateFormat slashDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);

	/** Value stored in an int column or parcel for a Boolean that is not set (see ProjetDao: isHD). */
	private static final int NOT_SET = 2;

	/** How long showRipple keeps the view pressed, in ms. */
	private static final long RIPPLE_DURATION = 250;

	/**
	 * CBC needs an IV of one AES block, 16 bytes, which is why AES_IV_LENGTH is 16.
	 */
	private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int AES_IV_LENGTH = 16;

	// ---------------------------------------------------------------- logging
	// Debug, verbose, info and warning messages are written only while DebugFlags is on;
	// errors are always written.

	public static void logDebug(String msg) {
		if (DebugFlags.isEnabled()) {
			// String.valueOf makes a null message log as the text "null".
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void logVerbose(String msg) {
		if (DebugFlags.isEnabled()) {
			Log.v(TAG, String.valueOf(msg));
		}
	}

	public static void logWarning(String msg) {
		if (DebugFlags.isEnabled()) {
			Log.w(TAG, String.valueOf(msg));
		}
	}

	/**
	 * Logs a message under the caller's own tag (e.g. "BDD" for the database).
	 */
	public static void logMessage(String tag, String msg) {
		if (DebugFlags.isEnabled()) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void logError(String msg, Throwable error) {
		// Errors ignore DebugFlags and carry the throwable's stack trace.
		Log.e(TAG, String.valueOf(msg), error);
	}

	// ---------------------------------------------------------------- conversions

	/**
	 * Boolean as stored in SQLite and parcels: 1 for true, 0 for false, 2 for not set (null).
	 */
	public static int booleanToInt(Boolean value) {
		if (value == null) {
			return NOT_SET;
		}
		return value ? 1 : 0;
	}

	/**
	 * Reverse of {@link #booleanToInt(Boolean)}: 0 is false, 2 is not set (null), any other value
	 * is true.
	 */
	public static Boolean intToBoolean(int value) {
		if (value == NOT_SET) {
			return null;
		}
		return value != 0;
	}

	public static int dpToPx(Context context, int dp) {
		// Rounded to whole pixels: 8 dp at density 2.75 is 22 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static float spToPx(Context context, int sp) {
		// Left as a float, and it follows the user's font scale as well as the density.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Rounds half up to the given number of decimals: round(10.546875, 1) = 10.5.
	 */
	public static double round(double value, int decimals) {
		double factor = Math.pow(10, decimals);
		// Example: round(10.546875, 2) scales to 1054.6875, rounds to 1055 and divides back to
		// 10.55.
		return Math.round(value * factor) / factor;
	}

	/**
	 * Size in bytes as text with units of 1024 and at most one decimal: 1536 gives "1,5 Ko",
	 * 2 * 1024^4 gives "2 To".
	 */
	public static String formatFileSize(long bytes) {
		String[] units = {"o", "Ko", "Mo", "Go", "To", "Po"};
		double size = bytes;
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the last unit is reached, so very large
		// sizes stay in the last unit. Math.abs lets negative sizes scale the same way.
		while (Math.abs(size) >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// The "#.#" pattern drops a zero decimal and formats with the default locale, so the
		// decimal mark follows the device.
		return new DecimalFormat("#.#").format(size) + " " + units[unit];
	}

	/**
	 * HTML text (product sheets, equipment descriptions) as styled text; null gives empty text.
	 */
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		String source = html == null ? "" : html;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Legacy mode keeps the same paragraph handling as the older single-argument call used
			// below N.
			return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(source);
	}

	/**
	 * Replaces the XML entities (&amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; and numeric
	 * references such as &amp;#233; or &amp;#xE9;) by their characters. Unknown entities are kept.
	 */
	public static String unescapeXml(String text) {
		// Text with no '&' is returned as the same object, and null as null, without copying.
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// end is the first ';' after the '&', or -1 if there is none.
			int end = c == '&' ? text.indexOf(';', i) : -1;
			// Needs at least one character between '&' and ';': "&;" and an '&' with no ';' are
			// copied as plain text.
			if (end > i + 1) {
				String entity = text.substring(i + 1, end);
				String replacement = null;
				switch (entity) {
					case "lt": replacement = "<"; break;
					case "gt": replacement = ">"; break;
					case "amp": replacement = "&"; break;
					case "quot": replacement = "\""; break;
					case "apos": replacement = "'"; break;
					default:
						if (entity.startsWith("#")) {
							try {
								// Example: "#233" is read in decimal and "#xE9" in hex, and both
								// give the same character; "#xZZ" fails to parse and is kept as
								// written.
								int codePoint = entity.startsWith("#x") || entity.startsWith("#X")
										? Integer.parseInt(entity.substring(2), 16)
										: Integer.parseInt(entity.substring(1));
								// Character.toChars builds a surrogate pair for code points above
								// the basic plane and throws IllegalArgumentException for values
								// beyond Unicode, which the catch below turns into "keep as
								// written".
								replacement = new String(Character.toChars(codePoint));
							} catch (IllegalArgumentException e) {
								replacement = null;
							}
						}
				}
				if (replacement != null) {
					out.append(replacement);
					// Continues just after the ';', so the replacement is never scanned again:
					// "&amp;lt;" gives "&lt;", not "<".
					i = end + 1;
					continue;
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	/**
	 * True for a single, well-formed e-mail address (name@domain.tld); false for null or empty.
	 */
	public static boolean isValidEmail(String email) {
		return email != null && !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	// ---------------------------------------------------------------- dates and request code

	/**
	 * The time zone of the servlet and of the dates it uses.
	 */
	public static TimeZone getParisTimeZone() {
		return TimeZone.getTimeZone("Europe/Paris");
	}

	/**
	 * The code sent as K with the servlet's requests: today's date in Paris, as yyyyMMdd. It
	 * changes at midnight Paris time, whatever the device's own time zone.
	 */
	public static String getDailyCode() {
		// The package-private overload below takes the time as a parameter instead of reading the
		// clock.
		return getDailyCode(System.currentTimeMillis());
	}

	static String getDailyCode(long timeMillis) {
		// Built for each call because SimpleDateFormat keeps mutable state; Locale.US keeps the
		// digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		format.setTimeZone(getParisTimeZone());
		return format.format(new Date(timeMillis));
	}

	// ---------------------------------------------------------------- digest and encryption

	/**
	 * Digest of the UTF-8 text with the given algorithm ("MD5", "SHA-256"...), as lower-case hex.
	 * An MD5 gives 32 characters, whose bytes make a 256-bit AES key.
	 */
	public static String digest2(String text, String algorithm) {
		try {
			byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Masking with 0xff gives 0 to 255, so every byte becomes exactly two hex digits.
				hex.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			// An unknown algorithm name is reported as a bad argument rather than a checked
			// exception.
			throw new IllegalArgumentException("Unknown digest " + algorithm, e);
		}
	}

	/**
	 * Encrypts a text (the stored distributor password) with AES-CBC under the key bytes (16, 24
	 * or 32). The result is Base64 text of a random IV followed by the cipher text, so encrypting
	 * the same text twice gives different results. {@link #decryptAes(byte[], String)} reads it.
	 */
	public static String encryptAes(byte[] key, String text) throws GeneralSecurityException {
		byte[] iv = new byte[AES_IV_LENGTH];
		// A fresh random IV for each call is what makes two encryptions of the same text differ.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		// PKCS5 padding rounds the cipher text up to whole 16-byte blocks: a 5-byte text gives 16
		// bytes, 32 with the IV, and 44 characters of Base64.
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		// NO_WRAP keeps the Base64 text on one line, the form decryptAes decodes.
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Decrypts what {@link #encryptAes(byte[], String)} produced with the same key bytes. A wrong
	 * key or damaged text throws (GeneralSecurityException or IllegalArgumentException).
	 */
	public static String decryptAes(byte[] key, String encrypted) throws GeneralSecurityException {
		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
		// At most 16 bytes means there is no cipher block after the IV.
		if (data.length <= AES_IV_LENGTH) {
			throw new GeneralSecurityException("Encrypted text too short");
		}
		Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
		// The first 16 bytes are the IV; the rest is decrypted.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, AES_IV_LENGTH));
		byte[] plain = cipher.doFinal(data, AES_IV_LENGTH, data.length - AES_IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- broadcasts

	/**
	 * Sends a broadcast inside the app (LocalBroadcastManager) with the given action and extras.
	 */
	public static void sendLocalBroadcast(Context context, Bundle extras, String action) {
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// ---------------------------------------------------------------- screen and views

	/**
	 * Size of the activity's display in pixels (x = width, y = height, in the current rotation).
	 */
	@SuppressWarnings("deprecation")
	public static Point getScreenSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * Height of the system status bar in pixels, 0 if the system does not define it.
	 */
	public static int getStatusBarHeight(Resources resources) {
		// Looks the dimension up by name in the android package; 0 is the id returned when it is
		// not found.
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	/**
	 * First TextView inside the group, depth first (for a Toolbar: its title once a title is set),
	 * or null.
	 */
	public static TextView findFirstTextView(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Each child is tested before its own children, so a TextView higher in a branch wins
			// over one deeper inside it.
			if (child instanceof TextView) {
				return (TextView) child;
			}
			if (child instanceof ViewGroup) {
				TextView found = findFirstTextView((ViewGroup) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Hides the soft keyboard of the activity's focused view, if any.
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View view = activity.getCurrentFocus();
		if (view == null) {
			// Without a focused view the decor view's window token is used, which still lets the
			// keyboard be hidden.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Plays the view's touch ripple once from its centre, as a hint to tap it.
	 */
	public static void showRipple(View view) {
		pressFromCentre(view, RIPPLE_DURATION);
	}

	/**
	 * Shows the view pressed from its centre for the given number of seconds, as a hint to touch
	 * and hold it.
	 */
	public static void pressRipple(View view, int seconds) {
		// Multiplied as a long, so large second counts do not overflow an int.
		pressFromCentre(view, seconds * 1000L);
	}

	private static void pressFromCentre(final View view, long duration) {
		if (view == null) {
			return;
		}
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		Drawable background = view.getBackground();
		if (background != null) {
			// The ripple starts at the hotspot, so setting it to the centre before pressing makes
			// it spread from there.
			background.setHotspot(x, y);
		}
		view.drawableHotspotChanged(x, y);
		view.setPressed(true);
		// The view is released after the duration; a view that is pressed again in the meantime is
		// still released by this call.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setPressed(false);
			}
		}, duration);
	}

	public static void tintImage(ImageView imageView, ColorStateList tint) {
		ImageViewCompat.setImageTintList(imageView, tint);
	}

	public static void tintBackground(View view, ColorStateList tint) {
		ViewCompat.setBackgroundTintList(view, tint);
	}

	/**
	 * Darkens the whole group with a black overlay of the given opacity (0 to 1), drawn above its
	 * content until {@link #clearOverlay(ViewGroup)}.
	 */
	public static void addDimOverlay(ViewGroup parent, float dimAmount) {
		Drawable dim = new ColorDrawable(Color.BLACK);
		// The bounds are the group's size at this moment; the overlay does not follow a later
		// resize.
		dim.setBounds(0, 0, parent.getWidth(), parent.getHeight());
		// Opacity 0.5 gives alpha 127 after truncation.
		dim.setAlpha((int) (255 * dimAmount));
		parent.getOverlay().add(dim);
	}

	public static void clearOverlay(ViewGroup parent) {
		// Clears everything in the overlay, not only what addDimOverlay added.
		parent.getOverlay().clear();
	}

	// ---------------------------------------------------------------- bitmaps

	public static Bitmap drawableToBitmap(Context context, int drawableRes) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			// A bitmap drawable hands back its own bitmap, which is the drawable's, not a copy
			// made here.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no intrinsic size report -1, so the bitmap is at least 1 x 1 px.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Largest power of two that keeps the decoded image at least as large as requested. A null or
	 * non-positive requested side is not a constraint.
	 */
	private static int sampleSize(BitmapFactory.Options bounds, Integer reqWidth, Integer reqHeight) {
		int sample = 1;
		boolean byWidth = reqWidth != null && reqWidth > 0;
		boolean byHeight = reqHeight != null && reqHeight > 0;
		if (!byWidth && !byHeight) {
			return 1;
		}
		// Doubles while the next halving still meets every requested side: for a 4000 px wide
		// image and reqWidth 1000, 2 and 4 pass and 8 (500 px) fails, so 4 is used and the decoded
		// width is 1000.
		while ((!byWidth || bounds.outWidth / (sample * 2) >= reqWidth)
				&& (!byHeight || bounds.outHeight / (sample * 2) >= reqHeight)) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Decodes an image file, subsampled to about the requested size (reqHeight may be null: width
	 * only). Returns null if the file can't be decoded.
	 */
	public static Bitmap decodeSampledFile(String path, int reqWidth, Integer reqHeight) {
		return decodeSampled(path, reqWidth, reqHeight);
	}

	private static Bitmap decodeSampled(String path, Integer reqWidth, Integer reqHeight) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		if (path.startsWith("file://")) {
			// Accepts a file URI string by stripping the scheme to get a plain path.
			path = path.substring("file://".length());
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled in and no pixels are
		// allocated.
		BitmapFactory.decodeFile(path, options);
		// Unreadable or non-image files leave the sizes unset, which ends the decode early with
		// null.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
		// The second pass decodes the pixels with the chosen subsampling.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Decodes an image resource, subsampled to about the requested size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The same two-pass decode as decodeSampled, for a resource.
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Loads an image file into the view in the background, subsampled to about reqWidth x
	 * reqHeight (either may be null). The placeholder, if given, is shown until the image is
	 * ready. When the same view is given another image before this one is ready (recycled list
	 * rows), only the last one is shown. If the file can't be decoded the view keeps what it
	 * shows.
	 */
	public static void loadImage(Resources res, String path, ImageView imageView, Integer reqWidth,
								 Integer reqHeight, Bitmap placeholder) {
		if (imageView == null) {
			return;
		}
		if (placeholder != null) {
			imageView.setImageBitmap(placeholder);
		}
		// A new object marks this request; a later call on the same view replaces the tag, so this
		// task's result no longer matches.
		final Object request = new Object();
		imageView.setTag(R.id.image_request, request);
		// The thread pool lets several rows decode at once instead of queuing behind each other.
		new ImageTask(imageView, request, path, reqWidth, reqHeight).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class ImageTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Held weakly so a pending decode does not keep a closed screen's view in memory.
		 */
		private final WeakReference<ImageView> target;
		private final Object request;
		private final String path;
		private final Integer reqWidth;
		private final Integer reqHeight;

		ImageTask(ImageView target, Object request, String path, Integer reqWidth, Integer reqHeight) {
			this.target = new WeakReference<>(target);
			this.request = request;
			this.path = path;
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			try {
				return decodeSampled(path, reqWidth, reqHeight);
			} catch (OutOfMemoryError e) {
				logError("Image trop grande : " + path, e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = target.get();
			if (bitmap == null) {
				logDebug("Image illisible : " + path);
			} else if (imageView != null && imageView.getTag(R.id.image_request) == request) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Blurred copy of the bitmap, first scaled by scale (0.5 = half size, which blurs faster), then
	 * blurred over about radius pixels of the scaled image (three box-blur passes, close to a
	 * Gaussian blur).
	 */
	public static Bitmap blurBitmap(Bitmap source, float scale, int radius) {
		// Each side is at least 1 px, so a tiny scale still gives a bitmap.
		int width = Math.max(1, Math.round(source.getWidth() * scale));
		int height = Math.max(1, Math.round(source.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
		int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, 0, 0, width, height);
		// The radius is split over three passes: radius 9 gives 3 per pass, a 7-pixel window.
		int passRadius = Math.max(1, radius / 3);
		int[] buffer = new int[pixels.length];
		for (int pass = 0; pass < 3; pass++) {
			// Each pass blurs rows from pixels into buffer and then columns from buffer back into
			// pixels, so the result always ends in pixels.
			boxBlur(pixels, buffer, width, height, passRadius, true);
			boxBlur(buffer, pixels, width, height, passRadius, false);
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		// createScaledBitmap can return the source itself, which must not be recycled here.
		if (scaled != source) {
			scaled.recycle();
		}
		return result;
	}

	/**
	 * One box-blur pass along rows (horizontal) or columns, with the edge pixels repeated.
	 */
	private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
		int lines = horizontal ? height : width;
		int length = horizontal ? width : height;
		int window = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int a = 0, r = 0, g = 0, b = 0;
			// Fills the window for position 0, repeating the first pixel for the positions before
			// the start.
			for (int k = -radius; k <= radius; k++) {
				int p = in[index(line, clamp(k, length), width, horizontal)];
				// >>> shifts in zeros so the alpha stays 0 to 255 despite the sign bit.
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				// Writes the window's average; the division truncates, so each channel can lose a
				// little brightness on each pass.
				out[index(line, i, width, horizontal)] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
				// Slides the window one step: adds the pixel entering at i + radius + 1 and
				// removes the one leaving at i - radius, with clamped edges.
				int add = in[index(line, clamp(i + radius + 1, length), width, horizontal)];
				int remove = in[index(line, clamp(i - radius, length), width, horizontal)];
				a += (add >>> 24) - (remove >>> 24);
				r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
				b += (add & 0xff) - (remove & 0xff);
			}
		}
	}

	private static int clamp(int i, int length) {
		// Repeats the edge pixel for positions outside 0 to length - 1.
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}

	private static int index(int line, int i, int width, boolean horizontal) {
		// Rows are stored one after another, so a position along a row is line * width + i and
		// along a column is i * width + line.
		return horizontal ? line * width + i : i * width + line;
	}
}

/*
 * Advances an activity under Robolectric as a device would and reads what it shows. pump moves the
 * system clock 16 ms at a time and runs up to 20 main-looper tasks per tick, drawing the decor
 * view after each. It keeps going while AsyncTask's pool still has work. draw stamps the window's
 * drawing time before every draw, so view animations see the clock pump moved. texts, holder, tap,
 * find and touch walk the view tree to read texts, lay out list rows, click views and reach a
 * list's drag-and-swipe callback.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * An activity's window run as on a device, for the job tests: the main looper a frame at a time
 * with the window drawn after each message, so that the fragments' enter and exit animations end
 * (a fragment brought back while its exit animation never ended can't be created again). Use with
 * ShadowChoreographer.setPaused(true), so that frames come only as the clock moves.
 */
final class AppScreen {

    /**
     * Fixed for the object's life, so a caller builds a new AppScreen whenever another window
     * comes on top.
     */
    private final Activity activity;
    /**
     * Sized at the first draw and reused afterwards; a later, larger window is clipped to it.
     */
    private Bitmap frame;

    AppScreen(Activity activity) {
        this.activity = activity;
    }

    /** Runs the app for this many milliseconds of its clock, and longer while its background tasks run. */
    void pump(long millis) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // AsyncTask's shared executor is a ThreadPoolExecutor, so its active count and queue show
        // whether background work remains.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // end is on the app's clock; realEnd caps the wait for background tasks at 10 s of wall
        // time.
        long end = SystemClock.uptimeMillis() + millis, realEnd = System.currentTimeMillis() + 10000;
        // after counts quiet ticks. It is reset to 3 while time remains or tasks run, so the loop
        // ends three ticks after both stop and their posted results still run. The 3 ms real sleep
        // gives pool threads time between ticks.
        for (int after = 3; after > 0; Thread.sleep(3)) {
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            // By precedence this reads as: before end, or busy and before realEnd. For example,
            // pump(100) makes 7 ticks before end is reached, then 3 quiet ones, 160 ms in all.
            after = SystemClock.uptimeMillis() < end || busy && System.currentTimeMillis() < realEnd ? 3 : after - 1;
            // 16 ms is about one 60 Hz frame, so with a paused Choreographer one frame falls due
            // per tick.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 20 tasks per tick, so a task that reposts itself at once cannot hold the
            // loop inside one tick.
            for (int i = 0; i < 20 && !looper.isIdle(); i++) {
                looper.runOneTask();
                // Drawing after each message lets an animation that message started read the
                // current time before the next message runs.
                draw();
            }
            // Draws again even when the looper was idle, so running animations advance with the
            // clock.
            draw();
        }
    }

    private void draw() throws Exception {
        View root = activity.getWindow().getDecorView();
        // mAttachInfo is hidden, so it is read by reflection; it is null while the view is not
        // attached to a window.
        Field field = View.class.getDeclaredField("mAttachInfo");
        field.setAccessible(true);
        Object info = field.get(root);
        // Skips windows that are detached or not laid out yet.
        if (info == null || root.getWidth() == 0) return;
        // view animations run on the frame time the window sets before it draws
        field = info.getClass().getDeclaredField("mDrawingTime");
        field.setAccessible(true);
        // Set to the clock pump advanced, so animations evaluated during draw see the time this
        // tick reached.
        field.setLong(info, SystemClock.uptimeMillis());
        if (frame == null) frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
    }

    /** The texts shown, one a line, in the order of the view tree. */
    String texts() {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Every visible TextView adds a line, empty ones included, so an empty field shows as a
        // blank line.
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        // Children are visited depth-first in index order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The row at this position of a list, laid out in full. */
    RecyclerView.ViewHolder holder(int list, int position) {
        RecyclerView view = activity.findViewById(list);
        // Measured at the window's width and up to 9000 px high, so rows below the visible area
        // are laid out as well.
        view.measure(View.MeasureSpec.makeMeasureSpec(activity.getWindow().getDecorView().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.AT_MOST));
        // The layout binds the rows; without it findViewHolderForAdapterPosition returns null for
        // rows not yet laid out.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view.findViewHolderForAdapterPosition(position);
    }

    /** Taps a text as a user would: its nearest clickable view, or in a list row the row's clickable part. */
    static void tap(View root, String text) {
        View view = find(root, text);
        // Climbs to the nearest clickable ancestor, but stops at a direct child of a RecyclerView,
        // which is the row itself.
        while (!view.isClickable() && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        (view.isClickable() ? view : find(view, null)).performClick();
    }

    /** The first view showing the text, or with a click listener when text is null. */
    static View find(View view, String text) {
        // With null, the first view with any click listener matches; otherwise a TextView whose
        // characters equal the text, since contentEquals compares against the CharSequence.
        if (text == null ? view.hasOnClickListeners() : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first in child order, so the first match in tree order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** What the touches of a drag or a swipe reach: the list's ItemTouchHelper callback. */
    static ItemTouchHelper.Callback touch(RecyclerView list) throws Exception {
        // ItemTouchHelper keeps its callback in a private field, which is read here by reflection.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // The helper sits among the list's item decorations; if there is none, the index runs past
        // the end and getItemDecorationAt throws, because the loop otherwise ends only by
        // returning.
        for (int i = 0; ; i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
    }
}

/*
 * Wraps the framework MediaBrowser behind static methods that take and return Object, so callers
 * never name MediaBrowser types. Events reach callers through the ConnectionListener and
 * SubscriptionListener interfaces, which ConnectionAdapter and SubscriptionAdapter call from the
 * framework callbacks. The expected order is createConnectionCallback, then createMediaBrowser
 * with that callback, then connect2, and disconnect2 when done.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.media.browse.MediaBrowser;
import android.os.Bundle;

import java.util.List;

public class MediaBrowserHelper {

    public static Object createMediaBrowser(Context context, ComponentName serviceComponent, Object callback, Bundle rootHints) {
        // callback must be the object returned by createConnectionCallback, or the cast throws
        // ClassCastException.
        return new MediaBrowser(context, serviceComponent, (MediaBrowser.ConnectionCallback) callback, rootHints);
    }

    public static Object createConnectionCallback(MediaBrowserHelper.ConnectionListener connectionListener) {
        return new MediaBrowserHelper.ConnectionAdapter<>(connectionListener);
    }

    public static Object createSubscriptionCallback(MediaBrowserHelper.SubscriptionListener subscriptionListener) {
        return new MediaBrowserHelper.SubscriptionAdapter<>(subscriptionListener);
    }

    public static void connect2(Object browser) {
        ((MediaBrowser) browser).connect();
    }

    public static void disconnect2(Object browser) {
        ((MediaBrowser) browser).disconnect();
    }

    public static Bundle getExtras2(Object browser) {
        return ((MediaBrowser) browser).getExtras();
    }

    /**
     * The framework throws IllegalStateException here unless the browser is connected, so call it
     * after onConnected2 has fired.
     */
    public static Object getSessionToken2(Object browser) {
        return ((MediaBrowser) browser).getSessionToken();
    }

    public interface ConnectionListener {
        void onConnected2();

        void onConnectionSuspended2();

        void onConnectionFailed2();
    }

    public interface SubscriptionListener {
        void onChildrenLoaded2(String string, List<?> list);

        void onError2(String string);
    }

    /**
     * The item passed in must be a MediaBrowser.MediaItem, such as an element of the list given to
     * onChildrenLoaded2.
     */
    public static class MediaItemHelper {
        public static int getFlags2(Object item) {
            return ((MediaBrowser.MediaItem) item).getFlags();
        }

        public static Object getDescription2(Object item) {
            return ((MediaBrowser.MediaItem) item).getDescription();
        }

    }

    static class ConnectionAdapter<T extends MediaBrowserHelper.ConnectionListener> extends MediaBrowser.ConnectionCallback {
        protected final T callback;

        public ConnectionAdapter(T t) {
            callback = t;
        }

        @Override
        public void onConnected() {
            callback.onConnected2();
        }

        @Override
        public void onConnectionSuspended() {
            callback.onConnectionSuspended2();
        }

        @Override
        public void onConnectionFailed() {
            callback.onConnectionFailed2();
        }
    }

    static class SubscriptionAdapter<T extends MediaBrowserHelper.SubscriptionListener> extends MediaBrowser.SubscriptionCallback {
        protected final T callback;

        public SubscriptionAdapter(T t) {
            callback = t;
        }

        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
            // Passes the framework list unchanged, so its elements are MediaItem objects readable
            // with MediaItemHelper.
            callback.onChildrenLoaded2(parentId, children);
        }

        @Override
        public void onError(String errorCode) {
            callback.onError2(errorCode);
        }
    }
}

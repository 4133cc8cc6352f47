/*
 * Builds the servlet request URLs, each with a Task parameter and a URL-encoded K, plus the login
 * form body. withServer lets the mpv.server system property send every URL to another host while
 * keeping its path.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ServerUrls {
    private static final String SERVLET_URL = "https://servlet.shop.example/MPV";

    /**
     * System property naming the server that stands in for the placeholder hosts, e.g.
     * "http://127.0.0.1:8089" for the stand-in servlet under stubs/servlet. Unset: the hosts stay.
     */
    public static final String SERVER_PROPERTY = "mpv.server";

    /**
     * The given placeholder URL, or, when the mpv.server property is set, the same path on that
     * server: "https://servlet.example/a/b" gives "http://127.0.0.1:8089/a/b". Read on each call.
     */
    public static String withServer(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return path < 0 ? server : server + url.substring(path);
    }

    /**
     * Returns null for null input; UTF-8 is a charset every JVM must support, so the catch is not
     * expected to run.
     */
    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * login and pass are only checked here, and a null in either returns null; their values travel
     * in the body from connexionForm, not in this URL.
     */
    public static final String connexionUrl(String login, String pass, String K) {
        if (login == null || pass == null) {
            return null;
        }

        return withServer(SERVLET_URL) + "?Task=MPV_CONNEXION&K=" + encode(K);
    }

    /**
     * The login and password of MPV_CONNEXION, sent as the form body of a POST so that they stay
     * out of the URL.
     */
    public static String connexionForm(String login, String pass) {
        return "L=" + encode(login) + "&P=" + encode(pass);
    }

    public static String inscriptionUrl(String K) {
        return withServer(SERVLET_URL) + "?Task=MPV_INSCRIPTION&K=" + encode(K);
    }

    public static String objectifUrl(String K) {
        return withServer(SERVLET_URL) + "?Task=MPV_OBJECTIF&K=" + encode(K);
    }

    public static String produitUrl(int idProd, String K) {
        // idProd is appended as a plain int, with no encoding.
        return withServer(SERVLET_URL) + "?Task=MPV_PRODUIT&K=" + encode(K) + "&idProd=" + idProd;
    }

    public static String enregistreurUrl(String K) {
        return withServer(SERVLET_URL) + "?Task=MPV_ENREGISTREUR&K=" + encode(K);
    }

    public static String filtreUrl(String K) {
        return withServer(SERVLET_URL) + "?Task=MPV_FILTRE&K=" + encode(K);
    }

    public static String cameraUrl(String K) {
        return withServer(SERVLET_URL) + "?Task=MPV_CAMERA&K=" + encode(K);
    }

    public static String photoUrl(int cameraId, String photoId) {
        // cameraId and photoId go into the path as given, without encoding: 12 and "a" end the URL
        // with "/produit/12/Photo/a.jpg".
        return withServer("https://servlet.shop.example/private/gad/produit/") + cameraId + "/Photo/" + photoId + ".jpg";
    }
}

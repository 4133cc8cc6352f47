package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ServerUrls {
    private static final String SERVLET_URL = "https://servlet.shop.example/MPV";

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

    public static final String connexionUrl(String login, String pass, String K) {
        if (login == null || pass == null) {
            return null;
        }

        return SERVLET_URL + "?Task=MPV_CONNEXION&L=" + encode(login) + "&P=" + encode(pass) + "&K=" + encode(K);
    }

    public static String inscriptionUrl(String K) {
        return SERVLET_URL + "?Task=MPV_INSCRIPTION&K=" + encode(K);
    }

    public static String objectifUrl(String K) {
        return SERVLET_URL + "?Task=MPV_OBJECTIF&K=" + encode(K);
    }

    public static String produitUrl(int idProd, String K) {
        return SERVLET_URL + "?Task=MPV_PRODUIT&K=" + encode(K) + "&idProd=" + idProd;
    }

    public static String enregistreurUrl(String K) {
        return SERVLET_URL + "?Task=MPV_ENREGISTREUR&K=" + encode(K);
    }

    public static String filtreUrl(String K) {
        return SERVLET_URL + "?Task=MPV_FILTRE&K=" + encode(K);
    }

    public static String cameraUrl(String K) {
        return SERVLET_URL + "?Task=MPV_CAMERA&K=" + encode(K);
    }

    public static String photoUrl(int cameraId, String photoId) {
        return "https://servlet.shop.example/private/gad/produit/" + cameraId + "/Photo/" + photoId + ".jpg";
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The AppUtils rules a job depends on: the daily code K sent to the servlet, the stored distributor
 * password (encrypted, then read back by DistributorLoginFragment), and the e-mail check of the
 * export recipients and the distributor address.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /** The key bytes DistributorLoginFragment decrypts the stored password with. */
    private static byte[] appKey() {
        return AppUtils.digest2("ENCRYPTION_KEY_PLACEHOLDER", "MD5").getBytes();
    }

    @Test
    public void dailyCodeIsTheParisDateWhateverTheDeviceZone() {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // 2024-01-01 23:30 UTC is already 2 January in Paris (UTC+1).
            assertEquals("20240102", AppUtils.getDailyCode(1704151800000L));
            // Summer time (UTC+2): 21:59 UTC is 23:59 in Paris, 22:00 UTC is the next day.
            assertEquals("20240701", AppUtils.getDailyCode(1719871140000L));
            assertEquals("20240702", AppUtils.getDailyCode(1719871200000L));
            assertEquals(AppUtils.getDailyCode(System.currentTimeMillis()), AppUtils.getDailyCode());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void storedPasswordRoundTrip() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtils.digest2("abc", "MD5"));
        assertEquals(32, appKey().length);

        String password = "Mot de passe é€ 123!";
        String stored = AppUtils.encryptAes(appKey(), password);
        assertFalse(stored.contains("passe"));
        assertNotEquals(stored, AppUtils.encryptAes(appKey(), password));
        assertEquals(password, AppUtils.decryptAes(appKey(), stored));

        byte[] otherKey = AppUtils.digest2("another key", "MD5").getBytes();
        try {
            String read = AppUtils.decryptAes(otherKey, stored);
            assertNotEquals(password, read);
        } catch (Exception expected) {
            // a wrong key normally fails on the padding
        }
        try {
            AppUtils.decryptAes(appKey(), "not encrypted");
            fail("plain text must not decrypt");
        } catch (Exception expected) {
        }
    }

    @Test
    public void emailCheck() {
        assertTrue(AppUtils.isValidEmail("jean.dupont@example.fr"));
        assertTrue(AppUtils.isValidEmail("contact+mpv@sub.example.com"));
        assertFalse(AppUtils.isValidEmail(null));
        assertFalse(AppUtils.isValidEmail(""));
        assertFalse(AppUtils.isValidEmail("jean.dupont"));
        assertFalse(AppUtils.isValidEmail("jean@"));
        assertFalse(AppUtils.isValidEmail("jean@example"));
        assertFalse(AppUtils.isValidEmail("jean dupont@example.fr"));
        // recipients are joined with ';' after the check, so a joined list is not one address
        assertFalse(AppUtils.isValidEmail("a@example.fr;b@example.fr"));
    }
}

/*
 * Robolectric tests of the settings JSON helpers in CommonHelperUtility and EposSdkJson. They
 * cover path lookup, encrypting and decrypting the Wi-Fi key and the administrator password,
 * conversion to the SDK JSON form, and how each helper reports bad input. All cases share the
 * SETTINGS string and check results by reading values back with getJsonValue.
 */
package com.epson.epos2.commonHelperUtility;

import com.epson.epos2.printer.EposSdkJson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsJsonTest {
    /**
     * Has a Wi-Fi key to encrypt, a numeric Speed, a PrinterSpec and a Maintenance section, and a
     * top-level Rev, so each conversion test can see what is kept and what is dropped.
     */
    private static final String SETTINGS = "{\"Setting\":{"
            + "\"WifiCfg\":{\"Ssid\":\"Shop\",\"EncType_Select\":\"WPA2\",\"WpaPsk\":{\"Key\":\"secret-key\"}},"
            + "\"Print\":{\"Density\":\"100\",\"Speed\":5},"
            + "\"Buzzer\":{\"Select\":\"On\"}},"
            + "\"PrinterSpec\":{\"Product\":{\"SerialNo\":\"X123\"}},"
            + "\"Maintenance\":{\"Other\":\"1\"},"
            + "\"Rev\":\"2\"}";

    /**
     * Paths may be separated by "/" or ".", and a numeric value is returned as text.
     */
    @Test
    public void readsOneSettingByPath() {
        assertEquals("Shop", CommonHelperUtility.getJsonValue(SETTINGS, "Setting/WifiCfg/Ssid"));
        assertEquals("secret-key", CommonHelperUtility.getJsonValue(SETTINGS, "Setting.WifiCfg.WpaPsk.Key"));
        assertEquals("5", CommonHelperUtility.getJsonValue(SETTINGS, "Setting/Print/Speed"));
    }

    @Test
    public void encryptsWifiKeyAndPasswordThenDecryptsThem() throws Exception {
        // true encrypts, and the given password is added under the NwCSAuth password path, also
        // encrypted.
        String encrypted = CommonHelperUtility.getSettingExJsonWithPassword(true, SETTINGS, "admin-pass");
        String key = CommonHelperUtility.getJsonValue(encrypted, "Setting/WifiCfg/WpaPsk/Key");
        String password = CommonHelperUtility.getJsonValue(encrypted, EposSdkJson.JSON_KEY_SETTING_NWCSAUTH_PASSWORD);
        assertTrue(key.startsWith(EposSdkJson.PREFIX_ENCRYPT));
        assertTrue(password.startsWith(EposSdkJson.PREFIX_ENCRYPT));
        // The key and the password are different plaintexts, so their encrypted forms must also
        // differ.
        assertNotEquals(key, password);
        // Fields that are not encrypted, such as the SSID, pass through unchanged.
        assertEquals("Shop", CommonHelperUtility.getJsonValue(encrypted, "Setting/WifiCfg/Ssid"));
        // A second encryption leaves the key as it is.
        assertEquals(encrypted, EposSdkJson.toggleEncryptionForJsonValue(encrypted, "Setting/WifiCfg/WpaPsk/Key", true));

        // Decrypting with a null password restores the Wi-Fi key. The password is then decrypted
        // by its own toggle call before it is compared.
        String decrypted = CommonHelperUtility.getSettingExJsonWithPassword(false, encrypted, null);
        assertEquals("secret-key", CommonHelperUtility.getJsonValue(decrypted, "Setting/WifiCfg/WpaPsk/Key"));
        String plainPassword = EposSdkJson.toggleEncryptionForJsonValue(decrypted, EposSdkJson.JSON_KEY_SETTING_NWCSAUTH_PASSWORD, false);
        assertEquals("admin-pass", CommonHelperUtility.getJsonValue(plainPassword, EposSdkJson.JSON_KEY_SETTING_NWCSAUTH_PASSWORD));

        // A decrypt request on plain settings changes nothing; a password given then is written as it is.
        String plain = CommonHelperUtility.getSettingExJsonWithPassword(false, SETTINGS, "as-given");
        assertEquals("secret-key", CommonHelperUtility.getJsonValue(plain, "Setting/WifiCfg/WpaPsk/Key"));
        assertEquals("as-given", CommonHelperUtility.getJsonValue(plain, EposSdkJson.JSON_KEY_SETTING_NWCSAUTH_PASSWORD));
    }

    /**
     * jsonToSdkJson keeps PrinterSpec, Setting and Rev, drops Maintenance, and turns the numeric
     * Speed 5 into the string "5". The deprecated form keeps only parts of Setting, such as
     * Buzzer, and drops WifiCfg and PrinterSpec.
     */
    @Test
    public void turnsSettingsIntoSdkJson() throws Exception {
        JSONObject sdk = new JSONObject(EposSdkJson.jsonToSdkJson(SETTINGS));
        assertEquals("X123", sdk.getJSONObject("PrinterSpec").getJSONObject("Product").getString("SerialNo"));
        JSONObject print = sdk.getJSONObject("Setting").getJSONObject("Print");
        assertEquals("100", print.getString("Density"));
        assertEquals("5", print.get("Speed"));
        assertEquals("secret-key", sdk.getJSONObject("Setting").getJSONObject("WifiCfg").getJSONObject("WpaPsk").getString("Key"));
        assertEquals("2", sdk.getString("Rev"));
        assertFalse(sdk.has("Maintenance"));

        JSONObject deprecated = new JSONObject(EposSdkJson.jsonToSdkJsonDeprecated(SETTINGS));
        assertEquals("On", deprecated.getJSONObject("Setting").getJSONObject("Buzzer").getString("Select"));
        assertFalse(deprecated.getJSONObject("Setting").has("WifiCfg"));
        assertFalse(deprecated.has("PrinterSpec"));
    }

    /**
     * Failure is reported in two ways. Lookup, password and append helpers return null, while the
     * SDK JSON builders return an empty string. A top-level array counts as unusable input for
     * appendPasswordToJson.
     */
    @Test
    public void rejectsUnparsableJson() {
        assertNull(CommonHelperUtility.getJsonValue("{not json", "Setting/WifiCfg/Ssid"));
        assertNull(CommonHelperUtility.getSettingExJsonWithPassword(true, "{not json", "admin"));
        assertNull(EposSdkJson.appendPasswordToJson("[1,2]", "admin"));
        assertEquals("", EposSdkJson.jsonToSdkJson("{not json"));
        assertEquals("", EposSdkJson.createSdkJson(new String[0][], SETTINGS));
    }

    /**
     * A missing path gives null from the lookup and leaves the text unchanged under toggling.
     * Settings without NwCSAuth get that section created around the encrypted password.
     */
    @Test
    public void leavesMissingKeysAlone() throws Exception {
        String noWifi = "{\"Setting\":{\"Print\":{\"Density\":\"90\"}}}";
        assertNull(CommonHelperUtility.getJsonValue(noWifi, "Setting/WifiCfg/Ssid"));
        assertEquals(noWifi, EposSdkJson.toggleEncryptionForJsonValue(noWifi, "Setting/WifiCfg/WpaPsk/Key", true));
        // Settings without NwCSAuth get it, with the password inside.
        String withPassword = CommonHelperUtility.getSettingExJsonWithPassword(true, noWifi, "admin");
        assertTrue(CommonHelperUtility.getJsonValue(withPassword, "Setting/NwCSAuth/Password").startsWith(EposSdkJson.PREFIX_ENCRYPT));
        // When there is nothing to drop, the deprecated conversion returns exactly the input text.
        assertEquals("{\"Setting\":{\"Print\":{\"Density\":\"90\"}}}", EposSdkJson.jsonToSdkJsonDeprecated(noWifi));
    }

    /**
     * When NwCSAuth or WifiCfg holds a string instead of an object, lookups through it give null,
     * adding a password gives null and jsonToSdkJson yields an empty object.
     */
    @Test
    public void refusesPathsThroughValues() {
        String authIsText = "{\"Setting\":{\"NwCSAuth\":\"none\",\"WifiCfg\":\"off\"}}";
        assertNull(CommonHelperUtility.getJsonValue(authIsText, "Setting/WifiCfg/Ssid"));
        assertNull(EposSdkJson.appendPasswordToJson(authIsText, "admin"));
        assertEquals("{}", EposSdkJson.jsonToSdkJson(authIsText));

        // A value that only claims to be encrypted can't be decrypted: the key is emptied.
        String forged = "{\"Setting\":{\"WifiCfg\":{\"WpaPsk\":{\"Key\":\"U2FsdGVkX1AAAAAAAAAAAAAAAAAA\"}}}}";
        String decrypted = EposSdkJson.toggleEncryptionForJsonValue(forged, "Setting/WifiCfg/WpaPsk/Key", false);
        // A failed decryption blanks the value instead of keeping the text or returning null.
        assertEquals("", CommonHelperUtility.getJsonValue(decrypted, "Setting/WifiCfg/WpaPsk/Key"));
    }
}

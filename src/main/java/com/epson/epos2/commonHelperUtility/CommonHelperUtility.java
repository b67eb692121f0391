/*
 * Static helpers for reading JSON values and for handling passwords in printer settings.
 * getJsonValue parses a string into a JSONData and reads a value by a slash path, also accepting
 * dots as separators. getSettingExJsonWithPassword runs two EposSdkJson steps in order: first it
 * toggles the Wi-Fi key at Setting/WifiCfg/WpaPsk/Key, then it writes the password into
 * Setting/NwCSAuth/Password. It stops with null as soon as either step returns null.
 */
package com.epson.epos2.commonHelperUtility;

import com.epson.epos2.printer.EposSdkJson;
import com.epson.epos2.printer.tmutility.data.JSONData;
import com.epson.epos2.printer.tmutility.printerSettings.intelligent.TMiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共通ヘルパークラス
 */
public class CommonHelperUtility {
    /**
     * JSONのキーに対応する値を取得
     * @param json      JSON文字列
     * @param jsonPath  JSONのキー（「/」または「.」区切り）
     * @return JSONキーに対応する値
     */
    public static final String getJsonValue(String json, String jsonPath) {
        // Null inputs and text that fails to parse as a JSON object both yield null rather than an
        // exception.
        if (json == null || jsonPath == null) {
            return null;
        }
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
        }
        catch (JSONException e) {
            return null;
        }

        JSONData jsonData = new JSONData();
        jsonData.setJSONObj(jsonObj);

        String replacedJsonPath;
        try {
            // Dots become slashes, so Setting.Print.Speed and Setting/Print/Speed name the same
            // node, and a path mixing both separators also works after the swap.
            replacedJsonPath = jsonPath.replace('.', '/');
        }
        catch (Exception e) {
            return null;
        }
        // JSONデータから値を取得
        return jsonData.getJSONValue2(replacedJsonPath);
    }

    /**
     * 設定値(JSON)のSetting/WifiCfg/WpaPsk/Keyに対してパスワード暗号化処理を実行する.<br>
     * <br>
     * isEncrypt = trueの場合、<br>
     * Setting/WifiCfg/WpaPsk/Keyの値が平文の場合暗号化する。<br>
     * 平文でなければ引数のJSONをそのまま返す。<br>
     * <br>
     * isEncrypt = falseの場合、<br>
     * Setting/WifiCfg/WpaPsk/Key = 暗号化済み("U2FsdGVkX1～" と始まるもの)の場合、暗号化済みをデコードして復号化。<br>
     * 暗号化済みでない、もしくは存在しない場合は引数のJSONをそのまま返す。<br>
     * <br>
     * @param isEncrypt 暗号化フラグ
     * @param settingExJson printer.getSettingEx関数で取得した設定値(JSON)
     * @param password プリンタの設定時のパスワード値.<br>
     *                 nullでない場合、Setting/NwCSAuth/Passwordへ追記する(isEncrypt = trueの場合は暗号化した値)。
     * @return 処理結果(JSON)
     */
    public static final String getSettingExJsonWithPassword(boolean isEncrypt, String settingExJson, String password) {
        if (settingExJson == null) {
            return null;
        }

        String resultSettingExJson;
        String targetKey = "Setting/WifiCfg/WpaPsk/Key";
        if (isEncrypt) {
            // IsEncrypt: true
            // Setting/WifiCfg/WpaPsk/Keyの値が暗号化されていない場合はパスワードの暗号化を行う.
            resultSettingExJson = EposSdkJson.toggleEncryptionForJsonValue(settingExJson, targetKey, true);
            if (resultSettingExJson == null) {
                return null;
            }

            // 暗号化されたパスワードをresultSettingExJsonのSetting/NwCSAuth/Passwordキーに追記する.
            if (password != null) {
                // The password gets the same encoding as the Wi-Fi key. If encoding fails, an
                // empty string is stored instead of aborting, so the password key is still
                // written.
                String encodedPassword = TMiUtil.encodeData(password);
                if (encodedPassword == null) {
                    encodedPassword = "";
                }
                resultSettingExJson = EposSdkJson.appendPasswordToJson(resultSettingExJson, encodedPassword);
                if (resultSettingExJson == null) {
                    return null;
                }
            }
        }
        else {
            // IsEncrypt: false
            resultSettingExJson = EposSdkJson.toggleEncryptionForJsonValue(settingExJson, targetKey, false);
            // Decoding leaves the key as it is when it lacks the encrypted prefix or is absent. A
            // null here means the JSON could not be parsed or rewritten.
            if (resultSettingExJson == null) {
                return null;
            }

            // パスワードをresultSettingExJsonのSetting/NwCSAuth/Passwordキーに追記する.
            if (password != null) {
                // In this branch the password is stored exactly as passed, without encoding.
                resultSettingExJson = EposSdkJson.appendPasswordToJson(resultSettingExJson, password);
                if (resultSettingExJson == null) {
                    return null;
                }
            }
        }
        return resultSettingExJson;
    }

}

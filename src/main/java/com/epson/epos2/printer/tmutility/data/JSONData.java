/*
 * Wraps a JSONObject and reads or writes one value addressed by a slash-separated key path such as
 * "Setting/Print/Speed". Both accessors return a failure value, null or false, when no object has
 * been set or the path is null. Reads only walk existing objects. Writes create missing
 * intermediate objects as they go.
 */
package com.epson.epos2.printer.tmutility.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 設定値(JSON)を保持し、"/"区切りのキーで値を読み書きするクラス
 */
public class JSONData {
    private JSONObject mJSONObj = null;

    public void setJSONObj(JSONObject jsonObj) {
        mJSONObj = jsonObj;
    }

    public JSONObject getJSONObj() {
        return mJSONObj;
    }

    /**
     * キーに対応する値を文字列で取得する.
     * @param path JSONのキー（「/」区切り）
     * @return 値。キーが存在しない場合、途中のキーがオブジェクトでない場合はnull
     */
    public String getJSONValue2(String path) {
        if (mJSONObj == null || path == null) {
            return null;
        }
        // Each segment is one nesting level, for example "Setting/Print/Speed" gives three keys. A
        // path without "/" addresses a top-level key.
        String[] keys = path.split("/");
        JSONObject node = mJSONObj;
        for (int i = 0; i < keys.length - 1; i++) {
            // optJSONObject yields null both for a missing key and for a key holding a non-object,
            // so a path through a string value ends here.
            node = node.optJSONObject(keys[i]);
            if (node == null) {
                return null;
            }
        }
        Object value = node.opt(keys[keys.length - 1]);
        // An explicit JSON null is reported like a missing key.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // Non-string values come back as text, so the number 5 is returned as "5".
        return value.toString();
    }

    /**
     * キーに値を設定する. 途中のキーが存在しない場合はオブジェクトを作成する.
     * @param path JSONのキー（「/」区切り）
     * @param value 設定する値
     * @return 成功した場合true。途中のキーがオブジェクト以外を保持する場合、JSONエラーの場合false
     */
    public boolean setJSONValue(String path, String value) {
        if (mJSONObj == null || path == null) {
            return false;
        }
        String[] keys = path.split("/");
        JSONObject node = mJSONObj;
        try {
            for (int i = 0; i < keys.length - 1; i++) {
                // Only missing keys are filled with empty objects. An existing non-object value is
                // kept and makes the next check fail, but objects already added for earlier
                // segments stay in place.
                if (!node.has(keys[i])) {
                    node.put(keys[i], new JSONObject());
                }
                node = node.optJSONObject(keys[i]);
                if (node == null) {
                    return false;
                }
            }
            // The value is stored as a string even if it looks numeric.
            node.put(keys[keys.length - 1], value);
        }
        catch (JSONException e) {
            return false;
        }
        return true;
    }
}

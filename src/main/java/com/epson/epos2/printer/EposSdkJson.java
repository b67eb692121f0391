/*
 * Builds a reduced settings JSON from a printer's full settings JSON and rewrites single values
 * inside such JSON. jsonToSdkJson and jsonToSdkJsonDeprecated each pass a table of key paths to
 * createSdkJson, which reads every path from the source and rebuilds only the values it finds into
 * a fresh tree through appendSdkJson. toggleEncryptionForJsonValue and appendPasswordToJson parse
 * the source into a JSONData, change one slash-separated key and serialise the result. Diagnostics
 * go through a logging method that the static initialiser looks up by reflection once. When that
 * lookup fails, log calls do nothing.
 */
package com.epson.epos2.printer;

import android.util.Base64;

import com.epson.epos2.printer.tmutility.data.JSONData;
import com.epson.epos2.printer.tmutility.printerSettings.intelligent.TMiUtil;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * SDK独自JSONの作成と、JSON内の値の暗号化・復号化を行うクラス
 */
public class EposSdkJson {


    /**
     * パスワード暗号化の暗号化文字列の先頭
     */
    public static final String PREFIX_ENCRYPT = "U2FsdGVkX1";

    /**
     * JSONキー：認証パスワード
     */
    public static final String JSON_KEY_SETTING_NWCSAUTH_PASSWORD = "Setting/NwCSAuth/Password";

    /**
     * Filled once by initializeOuputLogFunctions. Both stay null when the logging class cannot be
     * found, which outputLogInfo tolerates.
     */
    private static Class<?> mClassOutputLog = null;
    private static Method mOutputLogInfoMethod = null;

    static {
        // A NoClassDefFoundError raised while loading the logging class is swallowed here so class
        // initialisation does not fail. Other lookup failures are caught inside the method itself.
        try {
            initializeOuputLogFunctions();
        }catch (java.lang.NoClassDefFoundError e) {
        }
    }

    /**
     * printer.getSettingEx関数で取得したJSON文字列をSDK独自のJSON文字列に変換する.
     * @param srcjson プリンタから取得したJSON文字列
     * @return SDK独自のJSON文字列
     */
    public static String jsonToSdkJson(String srcjson) {
        // A null source gives an empty string, not null, which matches createSdkJson's failure
        // result.
        if (srcjson == null) {
            EposSdkJson.outputLogInfo();
            return "";
        }
        // SDK JSONに必要な項目を取得
        String[][] arrCreateJson = {
                { "PrinterSpec", "Product", "SerialNo" },
                { "PrinterSpec", "Spec", "Language" },
                { "PrinterSpec", "Spec", "PaperWidth" },
                { "PrinterSpec", "Spec", "HeadDpi" },
                { "Setting", "AutoCut", "CutAfterPaperset" },
                { "Setting", "Buzzer", "Select" },
                { "Setting", "Command", "AutoCR" },
                { "Setting", "Interface", "USB", "NetworkTethering" },
                { "Setting", "Interface", "USB2LAN", "Active" },
                { "Setting", "Print", "Density" },
                { "Setting", "Print", "Speed" },
                { "Setting", "Print", "ColumnEmulation" },
                { "Setting", "Print", "RollPaperWidth" },
                { "Setting", "Print", "PaperWidthWithGuide" },
                { "Setting", "Print", "NearEndSetting" },
                { "Setting", "WifiCfg", "Ssid" },
                { "Setting", "WifiCfg", "EncType_Select" },
                { "Setting", "WifiCfg", "WpaPsk", "Key" },
                { "Setting", "WifiCfg", "WlanChip", "ChipMode_Select" },
                { "Setting", "TcpIpCfg", "IpV4", "Acquiring_Select" },
                { "Setting", "TcpIpCfg", "IpV4", "Ip" },
                { "Setting", "TcpIpCfg", "IpV4", "Sm" },
                { "Setting", "TcpIpCfg", "IpV4", "Gw" },
                { "Setting", "TcpIpCfg", "IpV4", "IpAddlessPrint_Select" },
                { "Maintenance", "ThermalHead", "NumberOfWarningDot" },
                { "Maintenance", "ThermalHead", "PositionOfWarningDot" },
                { "Maintenance", "ThermalHead", "NumberOfBrokenDot" },
                { "Maintenance", "ThermalHead", "PositionOfBrokenDot" },
                { "Maintenance", "Counter", "RollPaper_FeedLines" },
                { "Maintenance", "Counter", "RollPaper_CutterDrives" },
                { "FormatName" },
                { "Rev" }
        };

        // Each row lists path segments. The last element is the leaf name and the ones before it
        // are nested objects, e.g. Setting, WifiCfg, WpaPsk, Key.
        return createSdkJson(arrCreateJson, srcjson);
    }

    /**
     * JSON文字列を、旧仕様の項目のみを含むSDK独自のJSON文字列に変換する.
     * @param srcjson プリンタから取得したJSON文字列
     * @return SDK独自のJSON文字列
     */
    public static String jsonToSdkJsonDeprecated(String srcjson) {
        if (srcjson == null) {
            EposSdkJson.outputLogInfo();
            return "";
        }
        // SDK JSONに必要な項目を取得
        String[][] arrCreateJson = {
                { "Setting", "AutoCut", "CutAfterPaperset" },
                { "Setting", "Buzzer", "Select" },
                { "Setting", "Command", "AutoCR" },
                { "Setting", "Print", "Density" },
                { "Setting", "Print", "Speed" },
                { "Setting", "Print", "ColumnEmulation" },
                { "Setting", "Print", "RollPaperWidth" },
                { "Setting", "Print", "PaperWidthWithGuide" },
                { "Setting", "Print", "NearEndSetting" },
                { "FormatName" },
                { "Rev" }
        };

        // This table is a subset of the one in jsonToSdkJson and omits the printer spec,
        // interface, network and maintenance entries.
        return createSdkJson(arrCreateJson, srcjson);
    }

    /**
     * JSONからSDK独自のJSON文字列に変換する.
     * @param arrCreateJson SDK JSONもとになるJSONキーを指定したString配列（String[][]）
     * @param srcjson プリンタから取得したJSON文字列
     * @return SDK独自のJSON文字列
     */
    public static String createSdkJson(String[][] arrCreateJson, String srcjson) {
        // Null or empty input, an empty key table, or unparseable source all produce an empty
        // string rather than null.
        if (arrCreateJson == null || srcjson == null) {
            EposSdkJson.outputLogInfo();
            return "";
        }
        if (srcjson.equals("")) {
            EposSdkJson.outputLogInfo();
            return "";
        }
        // プリンターから受信したJSONにキーが含まれない場合に備え、
        // 値を取得できなかった項目はnullとし、SDK独自JSONには追記しない.
        final int nRowKeyList = arrCreateJson.length;
        if (arrCreateJson.length == 0) {
            EposSdkJson.outputLogInfo();
            return "";
        }
        final String[] jsonList = new String[nRowKeyList];
        // jsonList[i] holds the value for row i. It is null when any segment of that path is
        // missing or is not of the expected type.
        for (int i = 0; i < nRowKeyList; i++) {
            JSONObject objectNode;
            try {
                // The source is reparsed on every row so that objectNode starts at the root before
                // it descends that row's path.
                objectNode = new JSONObject(srcjson);
            }
            catch (Exception e) {
                EposSdkJson.outputLogInfo(e);
                return "";
            }
            // arrCreateJSON内のJSONキーの階層数ループ
            for (int j = 0; j < arrCreateJson[i].length; j++) {
                // arrCreateJSONの最終キー
                if (j == arrCreateJson[i].length - 1) {
                    try {
                        // For the row Setting, Print, Speed, steps j=0 and j=1 descend into
                        // Setting and then Print, and at j=2 the leaf Speed is read as a string.
                        jsonList[i] = objectNode.getString(arrCreateJson[i][j]);
                    }
                    catch (Exception e) {
                        jsonList[i] = null;
                        break;
                    }
                }
                // arrCreateJSONの中間キー
                else {
                    try {
                        objectNode = objectNode.getJSONObject(arrCreateJson[i][j]);
                    }
                    catch (Exception e) {
                        // A missing intermediate object ends the walk for this row and leaves its
                        // slot null, so the row is skipped below.
                        jsonList[i] = null;
                        break;
                    }
                }
            }
        }

        // SDK独自JSONデータ作成
        JSONObject rootNode;
        try {
            rootNode = new JSONObject();
        }
        catch (Exception e) {
            EposSdkJson.outputLogInfo(e);
            return "";
        }
        // Only found values are written, so the output has no keys for data absent from the
        // printer's JSON, and a table with nothing found yields {}.
        for (int i = 0; i < jsonList.length; i++) {
            if (jsonList[i] != null) {
                appendSdkJson( rootNode, arrCreateJson[i], jsonList[i]);
            }
        }
        return rootNode.toString();
    }

    /**
     * SDK対応のCOMMON JSONレスポンスデータへの追記.<br>
     * @param rootNode  追記されるJSONルート
     * @param arrKey    追記するJSONノード配列（Stringのarray）
     * @param val       追記するJSONval (Stringの場合)
     */
    public static void appendSdkJson(JSONObject rootNode, String[] arrKey, String val) {
        // Intermediate objects are created on demand and reused when already present, so rows that
        // share a prefix such as Setting/Print merge under one node.
        if (rootNode == null || arrKey == null || val == null) {
            return;
        }

        try {
            JSONObject childNode = rootNode;

            // A one-segment path like FormatName skips the walk and is put straight on the root.
            if (1 == arrKey.length) {
            }
            else {
                for (int i = 0; i < arrKey.length - 1; i++) {
                    if (childNode.has(arrKey[i])) {
                    } else {
                        JSONObject objNode = new JSONObject();
                        childNode.put(arrKey[i], objNode);
                    }

                    // If an existing entry at this segment is not an object, this throws. The
                    // catch logs it and the value is dropped.
                    childNode = childNode.getJSONObject(arrKey[i]);
                }
            }

            // An existing leaf with the same name is overwritten.
            childNode.put(arrKey[arrKey.length - 1], val);
        }
        catch (Exception e) {
            EposSdkJson.outputLogInfo(e);
            return;
        }
    }

    /**
     * Resolves a declared outputLogInfo(long, Object[]) method and makes it accessible. On failure
     * the stack trace is printed and the fields stay as they were.
     */
    private static void initializeOuputLogFunctions() {
        try {
            mClassOutputLog = Class.forName("com.epson.epos2.OutputLog");
            mOutputLogInfoMethod = mClassOutputLog.getDeclaredMethod("outputLogInfo", new Class<?>[] {long.class, Object[].class});
            mOutputLogInfoMethod.setAccessible(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void outputLogInfo(Object... info) {
        try{
            // Any failure, including a null method when the lookup failed, is swallowed so that
            // logging never changes a caller's result.
            mOutputLogInfoMethod.invoke(mClassOutputLog, 0, info);
        }
        catch(Exception e){
        }
    }

    /**
     * JSON文字列に含まれる特定のキーの値に対して暗号化・復号化を行う.
     * パスワードなどの暗号化対象項目を生の値にしたり、逆に暗号化したりすることができるが、JSON文字列しか操作しない.
     * prefixが"U2FsdGVkX1"の場合に暗号化されたものとし、それ以外は生の値とする.
     * @param srcJson 暗号化・復号化処理対象のJSON文字列
     * @param targetKeys 指定ノードまでを"/"区切りで指定
     * @param isEncryption 暗号化処理を行う場合はtrue
     * @return 暗号化・復号化後のJSON文字列
     */
    public static String toggleEncryptionForJsonValue(String srcJson, String targetKeys, boolean isEncryption) {
        // Null or empty input, or text that does not parse, returns null. This differs from
        // createSdkJson, which returns an empty string.
        if (srcJson == null || targetKeys == null) {
            EposSdkJson.outputLogInfo();
            return null;
        }
        if (srcJson.equals("")) {
            EposSdkJson.outputLogInfo();
            return null;
        }
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(srcJson);
        }
        catch (Exception e) {
            outputLogInfo(e);
            return null;
        }
        JSONData jsonData = new JSONData();
        jsonData.setJSONObj(jsonObj);

        // JSONデータのターゲットノードから値を取得
        String targetValue = jsonData.getJSONValue2(targetKeys);
        if (targetValue == null) {
            // 値を取得できない場合は処理そのままで終了
            return srcJson;
        }

        // 暗号化指定で値が既に暗号化されている場合は何もしない
        if (isEncryption && targetValue.startsWith(EposSdkJson.PREFIX_ENCRYPT)) {
            // do not encode, already done
            return srcJson;
        }
        // 暗号化指定(値は未暗号化)、または復号化指定で値が暗号化されている場合に処理を実行
        else if (isEncryption || targetValue.startsWith(EposSdkJson.PREFIX_ENCRYPT)) {
            String changedValue;
            if (isEncryption) {
                // do encode
                changedValue = TMiUtil.encodeData(targetValue);
                // A failed encode stores an empty string instead of aborting, so the key is still
                // rewritten.
                if (changedValue == null) {
                    EposSdkJson.outputLogInfo();
                    changedValue = "";
                }
            }
            else {
                // do decode
                changedValue = TMiUtil.decodeData(Base64.decode(targetValue, Base64.DEFAULT));
                // The Base64 text is first turned into bytes for decodeData. A null result
                // likewise stores an empty string.
                if (changedValue == null) {
                    EposSdkJson.outputLogInfo();
                    changedValue = "";
                }
            }

            // setJSONValue reports false when it cannot write the path, and that makes the whole
            // call return null.
            if (!jsonData.setJSONValue(targetKeys, changedValue)) {
                outputLogInfo();
                return null;
            }
            // jsonDataからJSONObjectを取得
            JSONObject tmpJsonObject = jsonData.getJSONObj();
            if (tmpJsonObject == null) {
                outputLogInfo();
                return null;
            }
            // JSONObjectを文字列に変換する.
            String tmpString = tmpJsonObject.toString();
            if (tmpString == null) {
                outputLogInfo();
            }
            // The result is serialised from the modified object, not copied from srcJson, so its
            // formatting may differ from the input.
            return tmpString;
        }
        // 復号化指定で値が暗号化されていない場合は元のJSONをそのまま返す.
        return srcJson;
    }

    /**
     * 設定値(JSON)に暗号化したパスワードを追記する.<br>
     * 設定値(JSON)に含まれるSetting/NwCSAuth/Passwordの値を更新するため追記というより上書き.
     * @param srcJson printer.getSettingEx関数で取得した設定値(JSON)
     * @param password 暗号化したパスワード値
     * @return 暗号化したパスワードが追記された設定値(JSON)
     */
    public static String appendPasswordToJson(String srcJson, String password) {
        // Both arguments are required. The password is stored as given, so any encoding must
        // already have been applied by the caller.
        if (srcJson == null || password == null) {
            EposSdkJson.outputLogInfo();
            return null;
        }

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(srcJson);
        }
        catch (Exception e) {
            outputLogInfo(e);
            return null;
        }
        JSONData jsonData = new JSONData();
        jsonData.setJSONObj(jsonObj);

        // 引数のjsonData.JSON.Setting.NwCSAuth.PasswordにpasswordのStringを設定する.
        // Password格納先のキーを取得し、そのキーに対して値を設定する
        String targetKey = EposSdkJson.JSON_KEY_SETTING_NWCSAUTH_PASSWORD;
        // Replaces the value at Setting/NwCSAuth/Password. A false result from setJSONValue makes
        // the method return null.
        if (!jsonData.setJSONValue(targetKey, password)) {
            outputLogInfo();
            return null;
        }
        // jsonDataからJSONObjectを取得
        JSONObject tmpJsonObject = jsonData.getJSONObj();
        if (tmpJsonObject == null) {
            outputLogInfo();
            return null;
        }
        // JSONObjectを文字列に変換する.
        String tmpString = tmpJsonObject.toString();
        if (tmpString == null) {
            outputLogInfo();
        }
        return tmpString;
    }
}

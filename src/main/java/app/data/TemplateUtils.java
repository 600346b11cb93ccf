package app.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import app.action2.AppConfiguration;
import app.action2.ContentRegistry;
import app.action2.Data;
import app.action2.DataStore;
import app.action2.ValueStore;
import app.crypto.RandomStringDecoderA;
import app.crypto.RandomStringDecoderB;
import app.io.StreamWrapper;
import app.log.Logger;
import app.log.ValueFormatter;

import com.quaridor.ccmd.application.CcmdApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class TemplateUtils {
    static DateFormat DATE_FORMAT;
    private static final String EMPTY = "";

    public static boolean contains2(String[] strArray, String findString) {
        boolean found = false;
        try {
            if (strArray == null) {
                return false;
            }
            String[] split = strArray;
            int length = split.length;
            int i = 0;
            while (true) {
                if (i < length) {
                    if (split[i].equals(findString)) {
                        found = true;
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
            return found;
        } catch (ActionTask e) {
            return false;
        }
    }

    public static int indexOfString(String[] strArray, String findString) {
        if (strArray == null) {
            return -1;
        }
        for (int i = 0; i < strArray.length; i++) {
            if (strArray[i].equals(findString)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isNumeric(String stringToCheck) {
        try {
            double value = toDouble(stringToCheck, Double.MAX_VALUE);
            return value != Double.MAX_VALUE;
        } catch (ActionTask e) {
            return false;
        }
    }

    public static boolean isLong(String stringToCheck) {
        try {
            Long.parseLong(stringToCheck);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isFloat(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        try {
            Float.parseFloat(s);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean toBoolean(String booleanAsString, boolean defaultValue) {
        if (isTrueValue(booleanAsString)) {
            return true;
        }
        if (isFalseValue(booleanAsString)) {
            return false;
        }
        if (booleanAsString.equalsIgnoreCase(EMPTY)) {
            return defaultValue;
        }
        int ival = toInt(booleanAsString, 0);
        if (ival > 0) {
            return true;
        }
        if (ival < 0) {
            return false;
        }
        return defaultValue;
    }

    public static boolean isTrueValue(String booleanAsString) {
        StringBuilder append = new StringBuilder().append(",").append(booleanAsString.toLowerCase());
        return (",true,yes,on,+,".indexOf(append.append(",").toString()) > -1 ? (char) 1 : (char) 0) != 0;
    }

    public static boolean isFalseValue(String booleanAsString) {
        StringBuilder append = new StringBuilder().append(",").append(booleanAsString.toLowerCase());
        return (",false,no,off,-,".indexOf(append.append(",").toString()) > -1 ? (char) 1 : (char) 0) != 0;
    }

    public static boolean isTruthyValue(String val) {
        String maybe = val.trim().toLowerCase();
        if (!maybe.startsWith("'") && !maybe.startsWith("\"")) {
            if (isNumeric(maybe)) {
                return true;
            }
            if (!isTrueValue(maybe) && !isFalseValue(maybe)) {
                return false;
            }
        }
        return true;
    }

    public static double toDouble(String doubleAsString, double defaultValue) {
        try {
            return Double.parseDouble(doubleAsString);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int toInt(String intAsString, int defaultValue) {
        try {
            return Integer.parseInt(intAsString);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String stripQuotes(String value) {
        try {
            return value.replace("'", EMPTY).replace("\"", EMPTY);
        } catch (ActionTask e) {
            return null;
        }
    }

    public static String normalizeString(String value) {
        try {
            String checkVal = value.trim().toLowerCase();
            return (isTrueValue(checkVal) || isFalseValue(checkVal)) ? checkVal : stripQuotes(value);
        } catch (ActionTask e) {
            return null;
        }
    }

    public static String readAssetFile(String filename, Context context) {
        try {
            AssetManager assets = context.getAssets();
            if (Arrays.asList(assets.list(EMPTY)).contains(filename)) {
                StringBuilder buffer = new StringBuilder();
                BufferedReader in = null;
                try {
                    AssetManager openAssets = context.getAssets();
                    Object[] invokeArgs = new Object[]{filename};
                    int classKey = RandomStringDecoderA.randomLength();
                    Class<?> targetClass = Class.forName(RandomStringDecoderB.decode(80, "1?6!;<2y;64/93*q2$1m\u000565\"<\u0004+%-*+="));
                    int methodKey = RandomStringDecoderA.randomLength();
                    String methodName = RandomStringDecoderB.decode(531, "|dpx");
                    InputStream stream = StreamWrapper.wrap((InputStream) targetClass.getMethod(methodName, String.class).invoke(openAssets, invokeArgs));
                    in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                    while (true) {
                        String line = in.readLine();
                        if (line == null) {
                            break;
                        }
                        buffer.append(line);
                    }
                    String readString = buffer.toString();
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                    return readString;
                } catch (IOException e) {
                    if (in != null) {
                        in.close();
                    }
                    return null;
                } catch (Throwable th) {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    throw sneakyThrow(th);
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static Data buildAppInfo(Context context) {
        Data result = new Data();
        result.putString("appVersion", CcmdApplication.getAppVersion(context));
        result.putString("coreVersion", "1.21.0");
        result.putInt("buildNumber", 118);
        return result;
    }

    public static String resolveVariable(String varString, Data mgrData) {
        String value = EMPTY;
        String namespace = EMPTY;
        String key = EMPTY;
        if (varString.charAt(0) == '.') {
            if (mgrData != null && mgrData.has("data")) {
                varString = "Local.data" + varString;
            } else {
                varString = "Local" + varString;
            }
        }
        if (varString.contains(".")) {
            namespace = varString.substring(0, varString.indexOf("."));
            key = varString.substring(varString.indexOf(".") + 1);
        }
        char c = 65535;
        switch (namespace) {
            case "Content":
                c = 3;
                break;
            case "PermissionsData":
                c = 7;
                break;
            case "CurrentAppConfig":
                c = 0;
                break;
            case "StaticContent":
                c = 4;
                break;
            case "StaticParameters":
                c = 1;
                break;
            case "Local":
                c = 5;
                break;
            case "InstallData":
                c = 6;
                break;
            case "System":
                c = 2;
                break;
            case "SessionData":
                c = 8;
                break;
        }
        switch (c) {
            case 0:
                value = AppConfiguration.getConfigData().getValueAsString(varString);
                if (value.isEmpty()) {
                    AppConfiguration.loadProjectPages();
                    return AppConfiguration.getConfigData().getValueAsString(varString);
                }
                break;
            case 1:
                if (mgrData == null) {
                    return EMPTY;
                }
                return mgrData.getJsonString(varString.replace("StaticParameters", "staticParameters"));
            case 2:
                value = DataStore.getInstance().getSystemDataWithNow().getValueAsString(varString);
                break;
            case 3:
            case 4:
                value = ContentRegistry.getInstance().getContentText(varString);
                break;
            case 5:
                if (mgrData == null) {
                    return EMPTY;
                }
                return mgrData.getValueAsString(key);
            case 6:
                Data permissions = DataStore.getInstance().getData("Internal_InstallData");
                if (permissions == null) {
                    return EMPTY;
                }
                Data permissionData = permissions.getData(key);
                if (permissionData == null) {
                    return EMPTY;
                }
                if (DataStore.getInstance().isExpired(permissionData)) {
                    permissions.remove(key);
                    DataStore.getInstance().put("Internal_InstallData", permissions, "persist");
                    return EMPTY;
                }
                value = permissionData.getString("value");
                break;
            case 7:
                value = DataStore.getInstance().getPermissionState(key);
                break;
            case 8:
                return DataStore.getInstance().popSessionValue(key);
            default:
                Data storeData = DataStore.getInstance().getData(namespace);
                if (storeData == null) {
                    return EMPTY;
                }
                if (storeData.toString().contains("\"expiry\"")) {
                    value = resolveDottedKey(varString, storeData, namespace, key);
                    break;
                } else {
                    value = DataStore.getInstance().getValue(ValueStore.getInstance().resolveSelectedSegments(varString));
                    break;
                }
        }
        return value;
    }

    private static String resolveDottedKey(String fullPath, Data storeData, String namespace, String afterNamespace) {
        String remainingPath = afterNamespace;
        Data keyData = storeData.getData(afterNamespace);
        String fullPathKey;
        if (keyData != null) {
            if (DataStore.getInstance().isExpired(keyData)) {
                storeData.remove(afterNamespace);
                DataStore.getInstance().putDefault(namespace, storeData);
            } else {
                fullPathKey = keyData.getString("key");
                if (fullPathKey != null && fullPathKey.equals(fullPath)) {
                    return keyData.getString("value");
                }
            }
        }
        String currentPath = EMPTY;
        for (String selectedSegmentPart : afterNamespace.split("\\.")) {
            if (currentPath.equals(EMPTY)) {
                currentPath = selectedSegmentPart;
            } else {
                currentPath = currentPath + "." + selectedSegmentPart;
            }
            fullPathKey = namespace + "." + currentPath;
            Data keyData2 = storeData.getData(currentPath);
            if (keyData2 != null) {
                if (DataStore.getInstance().isExpired(keyData2)) {
                    storeData.remove(currentPath);
                    DataStore.getInstance().putDefault(namespace, storeData);
                    return EMPTY;
                }
                String internalKey = keyData2.getString("key");
                if (internalKey != null && internalKey.equals(fullPathKey)) {
                    String internalValue = keyData2.getString("value");
                    if (internalValue.contains("{")) {
                        remainingPath = remainingPath.replace(selectedSegmentPart + ".", EMPTY);
                        internalValue = keyData2.getData("value").getValueAsString(remainingPath);
                        if (!(internalValue == null || (internalValue.equals(EMPTY)))) {
                            return internalValue;
                        }
                    } else {
                        return internalValue;
                    }
                }
            }
        }
        return EMPTY;
    }

    public static int findFirstMatch(String text, String[] delimiters, int fromIndex, boolean ignoreCase, ConfigException outExc) {
        int currentFirst = -1;
        for (String delimiter : delimiters) {
            int index;
            if (ignoreCase) {
                index = text.toLowerCase().indexOf(delimiter.toLowerCase(), fromIndex);
            } else {
                index = text.indexOf(delimiter, fromIndex);
            }
            if (index > -1 && (index < currentFirst || currentFirst == -1)) {
                currentFirst = index;
                outExc.match = delimiter;
            }
        }
        return currentFirst;
    }

    public static List<String> splitByDelimiters(String text, String[] include, String[] exclude, String[] exception, boolean ignoreCase) {
        List<String> results = new ArrayList<>();
        if (text == null) {
            return results;
        }
        if (text.equals(EMPTY)) {
            return results;
        }
        String[] includeLocal;
        String[] excludeLocal;
        String[] exceptionLocal;
        int fromIndex = 0;
        // where the next delimiter search begins; runs ahead of fromIndex while skipping exception sections
        int searchIndex = 0;
        if (include == null) {
            includeLocal = new String[0];
        } else {
            includeLocal = include;
        }
        if (exclude == null) {
            excludeLocal = new String[0];
        } else {
            excludeLocal = exclude;
        }
        if (exception == null) {
            exceptionLocal = new String[0];
        } else {
            exceptionLocal = exception;
        }
        while (fromIndex < text.length()) {
            String includeDelimiterString = EMPTY;
            String excludeDelimiterString = EMPTY;
            String exceptionDelimiterString = EMPTY;
            ConfigException includeException = new ConfigException();
            ConfigException excludeException = new ConfigException();
            ConfigException exceptException = new ConfigException();
            int firstIndexOfIncludeDelimiter = findFirstMatch(text, includeLocal, searchIndex, ignoreCase, includeException);
            if (firstIndexOfIncludeDelimiter == -1) {
                firstIndexOfIncludeDelimiter = text.length();
            } else {
                includeDelimiterString = includeException.match;
            }
            int firstIndexOfExcludeDelimiter = findFirstMatch(text, excludeLocal, searchIndex, ignoreCase, excludeException);
            if (firstIndexOfExcludeDelimiter == -1) {
                firstIndexOfExcludeDelimiter = text.length();
            } else {
                excludeDelimiterString = excludeException.match;
            }
            int firstIndexOfExceptionDelimiter = findFirstMatch(text, exceptionLocal, searchIndex, ignoreCase, exceptException);
            if (firstIndexOfExceptionDelimiter == -1) {
                firstIndexOfExceptionDelimiter = text.length();
            } else {
                exceptionDelimiterString = exceptException.match;
            }
            if (firstIndexOfExceptionDelimiter == text.length() && firstIndexOfIncludeDelimiter == text.length() && firstIndexOfExcludeDelimiter == text.length()) {
                results.add(text.substring(fromIndex, text.length()).trim());
                break;
            } else if (firstIndexOfExceptionDelimiter <= firstIndexOfIncludeDelimiter && firstIndexOfExceptionDelimiter <= firstIndexOfExcludeDelimiter) {
                if (firstIndexOfExceptionDelimiter < text.length() - exceptionDelimiterString.length()) {
                    firstIndexOfExceptionDelimiter = findFirstMatch(text, exceptionLocal, firstIndexOfExceptionDelimiter + exceptionDelimiterString.length(), ignoreCase, exceptException);
                    if (firstIndexOfExceptionDelimiter == -1) {
                        firstIndexOfExceptionDelimiter = text.length();
                    } else {
                        exceptionDelimiterString = exceptException.match;
                    }
                }
                searchIndex = firstIndexOfExceptionDelimiter + exceptionDelimiterString.length();
            } else {
                if (firstIndexOfIncludeDelimiter < firstIndexOfExcludeDelimiter) {
                    String token = text.substring(fromIndex, firstIndexOfIncludeDelimiter);
                    results.add(token.trim());
                    searchIndex = firstIndexOfIncludeDelimiter + includeDelimiterString.length();
                } else {
                    String token2 = text.substring(fromIndex, firstIndexOfExcludeDelimiter).trim();
                    if (!token2.equals(EMPTY)) {
                        results.add(token2);
                    }
                    results.add(excludeDelimiterString);
                    searchIndex = firstIndexOfExcludeDelimiter + excludeDelimiterString.length();
                }
                fromIndex = searchIndex;
            }
        }
        return results;
    }

    public static Data parseIndexRange(int listSize, String indexRange) {
        Data result = new Data();
        int itemsStartIndex = -99999;
        int itemsEndIndex = -99999;
        String[] splitStr = indexRange.split(":", -1);
        if (splitStr.length == 2) {
            if (splitStr[0].equalsIgnoreCase(EMPTY) && isNumeric(splitStr[1])) {
                itemsStartIndex = listSize + toInt(splitStr[1], -99999);
                itemsEndIndex = listSize;
            } else if (isNumeric(splitStr[0]) && splitStr[1].equalsIgnoreCase(EMPTY)) {
                itemsStartIndex = toInt(splitStr[0], -99999);
                itemsEndIndex = listSize;
            } else if (isNumeric(splitStr[0]) && isNumeric(splitStr[1])) {
                int arg2 = toInt(splitStr[1], -99999);
                if (arg2 < 0) {
                    itemsEndIndex = toInt(splitStr[0], -99999) + 1;
                    itemsStartIndex = arg2 + itemsEndIndex;
                } else {
                    itemsStartIndex = toInt(splitStr[0], -99999);
                    itemsEndIndex = itemsStartIndex + arg2;
                }
            }
        }
        if (itemsStartIndex > itemsEndIndex || itemsStartIndex < 0 || itemsEndIndex > listSize) {
            return result;
        }
        result.putInt("start_index", itemsStartIndex);
        result.putInt("end_index", itemsEndIndex);
        return result;
    }

    public static int dateDiffInUnits(String unit, Date dateToCompare, Date baseDate) {
        try {
            if (dateToCompare.getTime() == baseDate.getTime()) {
                return 0;
            }
            int sign;
            Calendar calBase = Calendar.getInstance();
            Calendar calTarget = Calendar.getInstance();
            long offset = dateToCompare.getTime();
            // count upwards from the earlier date towards the later one
            if (offset < baseDate.getTime()) {
                sign = 1;
                Date laterDate = baseDate;
                baseDate = dateToCompare;
                dateToCompare = laterDate;
            } else {
                sign = -1;
            }
            calTarget.setTime(dateToCompare);
            for (int i = 1; i < Integer.MAX_VALUE; i++) {
                calBase.setTime(baseDate);
                char c = 65535;
                switch (unit.hashCode()) {
                    case 100:
                        if (unit.equals("")) {
                            c = 3;
                            break;
                        }
                        break;
                    case 115:
                        if (unit.equals("")) {
                            c = 6;
                            break;
                        }
                        break;
                    case 119:
                        if (unit.equals("")) {
                            c = 2;
                            break;
                        }
                        break;
                    case 3338:
                        if (unit.equals("")) {
                            c = 4;
                            break;
                        }
                        break;
                    case 3484:
                        if (unit.equals("")) {
                            c = 5;
                            break;
                        }
                        break;
                    case 3490:
                        if (unit.equals("")) {
                            c = 1;
                            break;
                        }
                        break;
                    case 3494:
                        if (unit.equals("")) {
                            c = 7;
                            break;
                        }
                        break;
                    case 3865:
                        if (unit.equals("")) {
                            c = 0;
                            break;
                        }
                        break;
                }
                switch (c) {
                    case 0:
                        calBase.add(Calendar.YEAR, i);
                        break;
                    case 1:
                        calBase.add(Calendar.MONTH, i);
                        break;
                    case 2:
                        calBase.add(Calendar.HOUR, i * 7 * 24);
                        break;
                    case 3:
                        calBase.add(Calendar.HOUR, i * 24);
                        break;
                    case 4:
                        calBase.add(Calendar.HOUR, i);
                        break;
                    case 5:
                        calBase.add(Calendar.MINUTE, i);
                        break;
                    case 6:
                        calBase.add(Calendar.SECOND, i);
                        break;
                    case 7:
                        calBase.add(Calendar.MILLISECOND, i);
                        break;
                }
                if (calBase.getTimeInMillis() == calTarget.getTimeInMillis()) {
                    return sign * i;
                }
                if (calBase.getTimeInMillis() > calTarget.getTimeInMillis()) {
                    return sign * (i - 1);
                }
            }
            return sign;
        } catch (ActionTask e) {
            return 0;
        }
    }

    static {
        try {
            DATE_FORMAT = new SimpleDateFormat("MM-d-yyyy", Locale.ENGLISH);
        } catch (ActionTask e) {

        }
    }

    public static String formatDecimal(Double source) {
        DecimalFormat df;
        try {
            df = new DecimalFormat("#######.#######");
            return df.format(source);
        } catch (ActionTask e) {
            return null;
        }
    }

    public static String intToString(Integer source) {
        return source.toString();
    }

    public static String booleanToString(boolean source) {
        return source ? "true" : "false";
    }

    public static String urlEncode(String val) {
        String rewardCode;
        try {
            rewardCode = URLEncoder.encode(val, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.log(EMPTY, new StringBuilder().append("Failed to encode rewardCode: ").append(val).toString());
            rewardCode = EMPTY;
        }
        return rewardCode;
    }

    public static String resolveAll(String expression) {
        try {
            return resolve(expression, null);
        } catch (ActionTask e) {
            return null;
        }
    }

    public static String resolve(String value, Data dataMgr) {
        String newVal;
        try {
            if (value.contains("|~")) {
                newVal = resolveTokenLoop(value, dataMgr);
            } else {
                newVal = substituteVariables(value, dataMgr);
            }
            return newVal;
        } catch (ActionTask e) {
            return null;
        }
    }

    private static String resolveExpression(String expression, Data mgrData) {
        try {
            Stack<Integer> activeVarStarts = new Stack<>();
            int varEnd2 = -1;
            int iterator = 0;
            String retString = expression;
            while (iterator < expression.length()) {
                if (iterator < expression.length() - 2 && expression.charAt(iterator) == '$' && expression.charAt(iterator + 1) == '{') {
                    iterator += 2;
                    activeVarStarts.push(iterator);
                } else if (expression.charAt(iterator) == '}' && !activeVarStarts.isEmpty()) {
                    // Only a brace that closes an open "${" ends a variable.
                    varEnd2 = iterator;
                    iterator++;
                } else {
                    iterator++;
                }
                if (activeVarStarts.size() > 0 && varEnd2 != -1) {
                    String variableString = expression.substring(activeVarStarts.pop(), varEnd2);
                    String formatterName = EMPTY;
                    String originalVar = EMPTY;
                    if (varEnd2 + 1 < expression.length()) {
                        originalVar = expression.substring(varEnd2 + 1);
                    }
                    if (variableString.contains(".")) {
                        String value = resolveVariable(variableString, mgrData);
                        String tempToken = "${" + variableString + "}";
                        if (originalVar.startsWith(".TOLOWER")) {
                            retString = retString.replace(tempToken + ".TOLOWER", value.toLowerCase());
                        } else if (originalVar.startsWith(".TOUPPER")) {
                            retString = retString.replace(tempToken + ".TOUPPER", value.toUpperCase());
                        } else if (originalVar.startsWith(".STRINGLENGTH")) {
                            retString = retString.replace(tempToken + ".STRINGLENGTH", "" + value.length());
                        } else if (originalVar.startsWith(".COUNT")) {
                            retString = retString.replace(tempToken + ".COUNT", value);
                        } else if (originalVar.startsWith(".FORMAT_")) {
                            for (ValueFormatter formatter : ValueFormatter.getAll()) {
                                if (originalVar.contains(".FORMAT_" + formatter.getName())) {
                                    formatterName = formatter.getName();
                                    break;
                                }
                            }
                            if (TextUtils.isEmpty(formatterName)) {
                                retString = retString.replace(tempToken, value);
                            } else {
                                ValueFormatter formatter = new ValueFormatter(formatterName);
                                retString = retString.replace(tempToken + ".FORMAT_" + formatterName, formatter.format(value));
                            }
                        } else {
                            retString = retString.replace(tempToken, value);
                        }
                    }
                    varEnd2 = -1;
                }
            }
            return retString;
        } catch (ActionTask e) {
            return null;
        }
    }

    private static String substituteVariables(String value, Data mgrData) {
        if (!value.contains("${")) {
            return value;
        }
        String result = value.trim();
        String[] parts = result.split(" ");
        for (int i = 0; i < parts.length; i++) {
            result = result.replace(parts[i], resolveExpression(parts[i], mgrData));
        }
        return result;
    }

    private static String resolveTokenLoop(String result, Data mgrData) {
        if (!result.contains("|~")) {
            return result;
        }
        result = result.trim();
        while (result.contains("|~") && result.contains("~|") && result.indexOf("|~") < result.indexOf("~|")) {
            String resolved = resolveTokens(result, mgrData);
            // A pass that resolves nothing (markers sharing a bar, as in "|~|") ends the loop.
            if (result.equals(resolved)) {
                break;
            }
            result = resolved;
        }
        return result;
    }

    public static String resolveTokens(String value, Data mgrData) {
        try {
            return replaceNestedTokens("|~", value, mgrData);
        } catch (ActionTask e) {
            return null;
        }
    }

    public static String replaceNestedTokens(String startToken, String data, Data mgrTools) {
        int i = 0;
        String resultString = data;
        Map<String, String> varMap = new HashMap<>();
        if (!data.contains(startToken) || !data.contains("~|")) {
            return data;
        }
        Stack<Integer> activeTokenStartIndex = new Stack<>();
        int tokenEnd = -1;
        // scans the original text; replacements are applied to resultString
        while (i < data.length()) {
            if (i < data.length() - startToken.length() && data.substring(i).startsWith(startToken)) {
                activeTokenStartIndex.push(i + 2);
                i += startToken.length();
            } else if (i < data.length() - 1 && data.charAt(i) == '~') {
                if (data.charAt(i + 1) == '|') {
                    tokenEnd = i;
                }
                i++;
            } else {
                i++;
            }
            if (activeTokenStartIndex.size() > 0 && tokenEnd != -1) {
                int tokenStart = activeTokenStartIndex.pop();
                if (tokenStart > tokenEnd) {
                    activeTokenStartIndex.push(tokenStart);
                    tokenEnd = -1;
                } else {
                    String tokenData = data.substring(tokenStart, tokenEnd);
                    for (Map.Entry<String, String> entry : varMap.entrySet()) {
                        String key = entry.getKey();
                        String val = entry.getValue();
                        tokenData = tokenData.replace(key, val);
                    }
                    Binding tokenExpression = new Binding(tokenData);
                    String resolvedExpressionValue = tokenExpression.evaluate(mgrTools);
                    String varKey = (startToken.equalsIgnoreCase("|~ StaticParameters.") || startToken.equalsIgnoreCase("|~ StaticContent.")) && resolvedExpressionValue.startsWith("[") && resolvedExpressionValue.endsWith("]") && tokenStart > 3 && Character.toString(data.charAt(tokenStart - 3)).equals("\"") ? new StringBuilder().append("\"|~").append(tokenData).append("~|\"").toString() : new StringBuilder().append("|~").append(tokenData).append("~|").toString();
                    varMap.put(varKey, resolvedExpressionValue);
                    resultString = resultString.replace(varKey, resolvedExpressionValue);
                    tokenEnd = -1;
                }
            }
        }
        return resultString;
    }

    public static void initialize(Context context) {
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

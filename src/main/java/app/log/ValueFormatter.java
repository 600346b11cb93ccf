package app.log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import app.action2.Data;

/**
 * A named input/display format. The project's formats ("AppFormats" page or settings "formats")
 * map a name to a spec "TYPE|pattern", e.g. "PHONE|(###) ###-####", "ZIP|#####",
 * "DATE|MM/dd/yyyy", "CURRENCY|$#,##0.00", "EMAIL" or "PASSWORD". A name that is not loaded is
 * read as a spec itself. In a mask, '#' takes a digit, 'A' a letter and '*' any character; a
 * masked text format is in {@link Mode#Alpha} mode and is formatted while it is typed.
 */
public class ValueFormatter {

    public enum Mode { Plain, Alpha }

    public static final String MISSING_VALUE = "Missing value.";
    public static final String INVALID_VALUE = "Invalid value.";

    private static final Map<String, String> formats = new LinkedHashMap<>();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final String name;
    private final String type;
    private final String pattern;
    private final Mode mode;

    public ValueFormatter(String name) {
        this.name = name == null ? "" : name;
        String spec;
        synchronized (formats) {
            spec = formats.containsKey(this.name) ? formats.get(this.name) : this.name;
        }
        if (spec == null) {
            spec = "";
        }
        int bar = spec.indexOf('|');
        this.type = (bar < 0 ? spec : spec.substring(0, bar)).trim().toUpperCase(Locale.ROOT);
        this.pattern = bar < 0 ? spec : spec.substring(bar + 1);
        this.mode = bar >= 0 && !isNumberType() && !"DATE".equals(type) && pattern.matches(".*[#A*].*")
                ? Mode.Alpha : Mode.Plain;
    }

    /** Replaces the loaded formats with the name → spec entries of formatsData. */
    public static void loadFormats(Data formatsData) {
        synchronized (formats) {
            formats.clear();
            Iterator<String> keys = formatsData.keys();
            while (keys != null && keys.hasNext()) {
                String key = keys.next();
                formats.put(key, formatsData.getString(key));
            }
        }
    }

    public static Iterable<ValueFormatter> getAll() {
        List<ValueFormatter> all = new ArrayList<>();
        synchronized (formats) {
            for (String key : formats.keySet()) {
                all.add(new ValueFormatter(key));
            }
        }
        return all;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Mode getMode() {
        return mode;
    }

    /** The pattern part of the spec, e.g. "MM/dd/yyyy". */
    public String getString() {
        return pattern;
    }

    /** The finished value: numbers through the decimal pattern, masked text through the mask. */
    public String format(String value) {
        if (value == null) {
            return null;
        }
        if (isNumberType() && !pattern.isEmpty() && !pattern.equals(type)) {
            try {
                double number = Double.parseDouble(value.trim().replaceAll("[^0-9.+-]", ""));
                return new DecimalFormat(pattern).format(number);
            } catch (NumberFormatException e) {
                return value;
            }
        }
        if ("CURRENCY".equals(type)) {
            try {
                return new DecimalFormat("$#,##0.00").format(Double.parseDouble(value.trim()));
            } catch (NumberFormatException e) {
                return value;
            }
        }
        if (mode == Mode.Alpha) {
            return applyMask(value, false);
        }
        if ("EMAIL".equals(type)) {
            return value.trim();
        }
        return value;
    }

    /** The text as typed so far, with the mask applied up to the last character entered. */
    public String formatInput(String text) {
        return mode == Mode.Alpha && text != null ? applyMask(text, true) : text;
    }

    public String formatValue(String value) {
        return format(value);
    }

    /** "" when the text is acceptable, "Missing value." when required and empty, else a message. */
    public String validate(String text, boolean required) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) {
            return required ? MISSING_VALUE : "";
        }
        if ("EMAIL".equals(type)) {
            return EMAIL.matcher(value).matches() ? "" : INVALID_VALUE;
        }
        if (mode == Mode.Alpha) {
            return fillsMask(value) ? "" : INVALID_VALUE;
        }
        if ("NUMBER".equals(type) || "ZIP".equals(type) || "PHONE".equals(type)) {
            return value.matches("[0-9]+") ? "" : INVALID_VALUE;
        }
        return "";
    }

    private boolean isNumberType() {
        return "NUMBER".equals(type) || "CURRENCY".equals(type);
    }

    private boolean fillsMask(String value) {
        int slots = countSlots(pattern);
        int given = 0;
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                given++;
            }
        }
        return given == slots;
    }

    private static int countSlots(String mask) {
        int n = 0;
        for (char c : mask.toCharArray()) {
            if (c == '#' || c == 'A' || c == '*') {
                n++;
            }
        }
        return n;
    }

    /**
     * Puts the letters and digits of value into the mask's slots. With partial set, literals are
     * written only up to the last slot filled.
     */
    private String applyMask(String value, boolean partial) {
        StringBuilder input = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                input.append(c);
            }
        }
        StringBuilder out = new StringBuilder();
        StringBuilder literals = new StringBuilder();
        int next = 0;
        for (char m : pattern.toCharArray()) {
            if (next >= input.length() && (m == '#' || m == 'A' || m == '*')) {
                literals.setLength(0);
                break;
            }
            if (m == '#' || m == 'A' || m == '*') {
                char c = input.charAt(next);
                while ((m == '#' && !Character.isDigit(c)) || (m == 'A' && !Character.isLetter(c))) {
                    if (++next >= input.length()) {
                        return out.toString();
                    }
                    c = input.charAt(next);
                }
                out.append(literals).append(c);
                literals.setLength(0);
                next++;
            } else {
                literals.append(m);
            }
        }
        if (!partial || next < input.length()) {
            out.append(literals);
        }
        return out.toString();
    }
}

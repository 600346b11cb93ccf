/*
 * Each Binding parses its expression again on every evaluate call, by recursive descent. or calls
 * and, which calls not, then compare, sum and product down to primary, which recurses back into or
 * for parentheses. The fields data, tokens and pos hold the parse state: evaluate(Data) sets them,
 * and each level reads through peek and moves pos past what it consumes. Every level returns text,
 * so booleans and numbers pass between levels as strings. Token lists and formatters are static
 * caches shared by all instances.
 */
package app.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.action2.Data;
import app.log.ValueFormatter;

/**
 * Evaluates the expression inside a "|~ … ~|" token or a condition. Operands are literals
 * (numbers, true/false/yes/no, 'quoted' or "quoted" text), variable paths such as
 * "Local.items[0].name", "StaticContent.Page.Child.value" or ".name" (resolved by
 * {@link TemplateUtils#resolveVariable} against the Data given) and plain words. Operators, by
 * rising precedence: ||, &&, ! (prefix), == != &gt; &lt; &gt;= &lt;=, + -, * /, with parentheses.
 * A "FORMAT_&lt;name&gt;" word after an operand formats it with that {@link ValueFormatter}.
 * Operands without an operator between them are joined with a space. Booleans give "true" /
 * "false", arithmetic gives a decimal number text.
 */
public class Binding {

    private static final String[] SPACES = {" ", "\t", "\n", "\r"};
    private static final String[] OPERATORS = {"==", "!=", ">=", "<=", "&&", "||", "(", ")"};
    private static final String[] QUOTES = {"'", "\""};
    private static final String FORMAT_PREFIX = "FORMAT_";

    /** Token lists and formatters in use; emptied by {@link #reset()} when formats change. */
    private static final Map<String, List<String>> parsed = new HashMap<>();
    /**
     * Built on first use of a name and reused until reset().
     */
    private static final Map<String, ValueFormatter> formatters = new HashMap<>();

    private final String expression;
    private Data data;
    private List<String> tokens;
    /**
     * Index of the next unread token.
     */
    private int pos;

    public Binding(String expression) {
        // Null is treated as the empty expression.
        this.expression = expression == null ? "" : expression.trim();
    }

    public Binding(String expression, Data data) {
        this(expression);
        this.data = data;
    }

    /**
     * Each cache is cleared under its own lock, so a lookup can fall between the two clears.
     */
    public static void reset() {
        synchronized (parsed) {
            parsed.clear();
        }
        synchronized (formatters) {
            formatters.clear();
        }
    }

    /** The value of the expression, with variables read from data. */
    public String evaluate(Data data) {
        // Replaces any Data given before, so a later evaluate() reads this one.
        this.data = data;
        tokens = tokens(expression);
        pos = 0;
        if (tokens.isEmpty()) {
            return "";
        }
        // Tokens left after a full expression are stray closing parentheses, which are skipped, or
        // further expressions joined with a space: for "Hello Local.name", or() returns "Hello"
        // and the resolved name is appended.
        String value = or();
        while (pos < tokens.size()) {
            if (")".equals(tokens.get(pos))) {
                pos++;
                continue;
            }
            value = value + " " + or();
        }
        return value;
    }

    /** The expression as a condition over the Data given to the constructor. */
    public boolean evaluate() {
        return TemplateUtils.toBoolean(evaluate(data), false);
    }

    private static List<String> tokens(String expression) {
        synchronized (parsed) {
            // The cached list is shared by every Binding of the same text, and the parser only
            // reads it.
            List<String> list = parsed.get(expression);
            if (list == null) {
                list = new ArrayList<>();
                for (String token : TemplateUtils.splitByDelimiters(expression, SPACES, OPERATORS, QUOTES, false)) {
                    if (!token.isEmpty()) {
                        list.add(token);
                    }
                }
                parsed.put(expression, list);
            }
            return list;
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String or() {
        String left = and();
        while ("||".equals(peek())) {
            pos++;
            String right = and();
            // Both sides are always parsed, because pos must move past the right operand even when
            // the left one already decides the result.
            left = TemplateUtils.booleanToString(isTrue(left) | isTrue(right));
        }
        return left;
    }

    private String and() {
        String left = not();
        while ("&&".equals(peek())) {
            pos++;
            String right = not();
            left = TemplateUtils.booleanToString(isTrue(left) & isTrue(right));
        }
        return left;
    }

    private String not() {
        if ("!".equals(peek())) {
            pos++;
            // Recursing into not lets prefixes stack, so "! ! x" gives x read as a boolean.
            return TemplateUtils.booleanToString(!isTrue(not()));
        }
        return compare();
    }

    private String compare() {
        String left = sum();
        String op = peek();
        // At most one comparison is made here, and a second comparison operator is left
        // unconsumed.
        if ("==".equals(op) || "!=".equals(op) || ">".equals(op) || "<".equals(op) || ">=".equals(op) || "<=".equals(op)) {
            pos++;
            String right = sum();
            int order;
            // Two numeric sides compare by value, so "10 > 9" is true; otherwise compareTo's
            // character order applies, so "abc < abd" is true.
            boolean numbers = TemplateUtils.isNumeric(left) && TemplateUtils.isNumeric(right);
            if (numbers) {
                order = Double.compare(TemplateUtils.toDouble(left, 0), TemplateUtils.toDouble(right, 0));
            } else {
                order = left.compareTo(right);
            }
            boolean result;
            switch (op) {
                case "==": result = order == 0; break;
                case "!=": result = order != 0; break;
                case ">": result = order > 0; break;
                case "<": result = order < 0; break;
                case ">=": result = order >= 0; break;
                // Only "<=" reaches the default, since the if admits just six operators.
                default: result = order <= 0; break;
            }
            return TemplateUtils.booleanToString(result);
        }
        return left;
    }

    private String sum() {
        String left = product();
        while ("+".equals(peek()) || "-".equals(peek())) {
            String op = tokens.get(pos++);
            String right = product();
            if (TemplateUtils.isNumeric(left) && TemplateUtils.isNumeric(right)) {
                double a = TemplateUtils.toDouble(left, 0);
                double b = TemplateUtils.toDouble(right, 0);
                // With both sides numeric, "2 + 3" adds to 5.0 before formatDecimal turns it into
                // text.
                left = TemplateUtils.formatDecimal("+".equals(op) ? a + b : a - b);
            } else if ("+".equals(op)) {
                // Text joins: "ab + c" gives "abc".
                left = left + right;
            } else {
                // Text subtraction removes every occurrence: "banana - an" gives "ba".
                left = left.replace(right, "");
            }
        }
        return left;
    }

    private String product() {
        String left = primary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            String op = tokens.get(pos++);
            // Non-numeric operands count as 0 here, whereas sum falls back to text.
            double a = TemplateUtils.toDouble(left, 0);
            double b = TemplateUtils.toDouble(primary(), 0);
            // Dividing by zero gives "" rather than an infinite value.
            left = "*".equals(op) ? TemplateUtils.formatDecimal(a * b) : (b == 0 ? "" : TemplateUtils.formatDecimal(a / b));
        }
        return left;
    }

    private String primary() {
        String token = peek();
        if (token == null) {
            // An operator with nothing after it takes "" as its operand.
            return "";
        }
        pos++;
        String value;
        if ("(".equals(token)) {
            value = or();
            // A missing closing parenthesis is tolerated.
            if (")".equals(peek())) {
                pos++;
            }
        } else {
            value = operand(token);
        }
        // Formats apply left to right: "x FORMAT_a FORMAT_b" formats x with a, then that result
        // with b.
        while (peek() != null && peek().startsWith(FORMAT_PREFIX)) {
            value = formatter(tokens.get(pos++).substring(FORMAT_PREFIX.length())).format(value);
        }
        return value;
    }

    private String operand(String token) {
        // Literals accepted by isTruthyValue are normalized instead of being looked up as paths.
        if (TemplateUtils.isTruthyValue(token)) {
            return TemplateUtils.normalizeString(token);
        }
        // A relative path with no Data resolves to "".
        if (token.startsWith(".") && data == null) {
            return "";
        }
        // Any dotted token is resolved as a path, and an unresolved one gives "".
        if (token.contains(".")) {
            String value = TemplateUtils.resolveVariable(token, data);
            return value == null ? "" : value;
        }
        return token;
    }

    private static boolean isTrue(String value) {
        return value != null && TemplateUtils.toBoolean(value, false);
    }

    private static ValueFormatter formatter(String name) {
        synchronized (formatters) {
            ValueFormatter formatter = formatters.get(name);
            if (formatter == null) {
                formatter = new ValueFormatter(name);
                formatters.put(name, formatter);
            }
            return formatter;
        }
    }
}

// Stand-in for the host platform's QFilter: a condition on a (dotted) property, joined to others
// with and / or, tested here against the objects of the in-memory entity store. AND binds tighter
// than OR, and each joined filter counts as one bracketed term.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        (ors.isEmpty() ? ands : ors.get(ors.size() - 1).ands).add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        ors.add(new QFilter(null, "", null).and(filter));
        return this;
    }

    public boolean test(DynamicObject obj) {
        boolean first = (property == null || matches(obj, property)) && ands.stream().allMatch(f -> f.test(obj));
        return first || ors.stream().anyMatch(f -> f.test(obj));
    }

    /** A path through an entry collection matches when one of its rows does. */
    private boolean matches(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && obj.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) obj.get(path.substring(0, dot))).stream()
                    .anyMatch(row -> matches(row, path.substring(dot + 1)));
        }
        Object actual = obj.get(path);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).get("id");
        }
        switch (cp) {
            case "=":
                return same(actual, value);
            case "is null":
                return actual == null;
            case "in":
                Object current = actual;
                return ((Collection<?>) value).stream().anyMatch(v -> same(current, v));
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q");
                return actual != null && String.valueOf(actual).matches(regex);
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            default:
                throw new UnsupportedOperationException(cp);
        }
    }

    /** Dates compare by time; values of other types by their string form. */
    public static boolean same(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a == null || b == null || a.getClass() == b.getClass()) {
            return Objects.equals(a, b);
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}

// Stand-in for the host platform's QFilter: a condition on a (dotted) property, joined to others
// with and / or, tested here against the objects of the in-memory entity store. AND binds tighter
// than OR, and each joined filter counts as one bracketed term; an entry collection is joined row by
// row.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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

    /**
     * Whether the object meets all the filters. Paths through an entry collection are tested on one
     * row at a time: the object matches when one row (one per collection) meets them all.
     */
    public static boolean testAll(DynamicObject obj, QFilter[] filters) {
        Set<String> entries = new LinkedHashSet<>();
        for (QFilter filter : filters) {
            filter.collectEntries(obj, entries);
        }
        return bind(obj, filters, new ArrayList<>(entries), new HashMap<>());
    }

    private static boolean bind(DynamicObject obj, QFilter[] filters, List<String> entries, Map<String, DynamicObject> rows) {
        if (rows.size() == entries.size()) {
            return Arrays.stream(filters).allMatch(filter -> filter.test(obj, rows));
        }
        String entry = entries.get(rows.size());
        for (DynamicObject row : (DynamicObjectCollection) obj.get(entry)) {
            rows.put(entry, row);
            if (bind(obj, filters, entries, rows)) {
                return true;
            }
            rows.remove(entry);
        }
        return false;
    }

    private void collectEntries(DynamicObject obj, Set<String> entries) {
        int dot = property == null ? -1 : property.indexOf('.');
        if (dot > 0 && obj.get(property.substring(0, dot)) instanceof DynamicObjectCollection) {
            entries.add(property.substring(0, dot));
        }
        ands.forEach(filter -> filter.collectEntries(obj, entries));
        ors.forEach(filter -> filter.collectEntries(obj, entries));
    }

    private boolean test(DynamicObject obj, Map<String, DynamicObject> rows) {
        boolean first = (property == null || matches(obj, rows)) && ands.stream().allMatch(f -> f.test(obj, rows));
        return first || ors.stream().anyMatch(f -> f.test(obj, rows));
    }

    private boolean matches(DynamicObject obj, Map<String, DynamicObject> rows) {
        int dot = property.indexOf('.');
        Object actual = dot > 0 && rows.containsKey(property.substring(0, dot))
                ? rows.get(property.substring(0, dot)).get(property.substring(dot + 1)) : obj.get(property);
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
                // Only % is a wildcard in this stub, and the pattern must match the whole value.
                // An underscore matches only itself here, unlike SQL LIKE, where it stands for any
                // one character.
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q");
                return actual != null && String.valueOf(actual).matches(regex);
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            // Any compare operator not listed above, such as <, > or !=, throws in this stub. The
            // platform's QFilter accepts these operators.
            default:
                throw new UnsupportedOperationException(cp);
        }
    }

    /** Dates compare by time; values of other types by their string form. */
    private static boolean same(Object a, Object b) {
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

// Stand-in for the host platform's ORM storage: one in-memory map of entity name -> objects, filled
// at start from the JSON file of setting orm.data. In that file a nested object is a reference, an
// array an entry collection (a multi-basedata one when its items hold fbasedataid or it is empty),
// a yyyy-MM-dd string a date and a whole number a Long.
package kd.bos.servicehelper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

public class EntityStore {

    private static final Map<String, List<DynamicObject>> ENTITIES = new ConcurrentHashMap<>();

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    static {
        String file = System.getProperty("orm.data");
        if (file != null) {
            try {
                load(Files.readString(new File(file).toPath()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Replaces the whole store with the entities of the given JSON text. */
    public static void load(String json) {
        ENTITIES.clear();
        JsonNode root = SerializationUtils.fromJsonString(json, JsonNode.class);
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entity = it.next();
            for (JsonNode item : entity.getValue()) {
                list(entity.getKey()).add(toObject(item));
            }
        }
    }

    private static DynamicObject toObject(JsonNode node) {
        DynamicObject obj = new DynamicObject();
        node.fields().forEachRemaining(field -> obj.set(field.getKey(), toValue(field.getValue())));
        return obj;
    }

    private static Object toValue(JsonNode node) {
        if (node.isObject()) {
            return toObject(node);
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = node.size() == 0 || node.get(0).has("fbasedataid")
                    ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
            node.forEach(item -> rows.add(toObject(item)));
            return rows;
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        if (node.isTextual() && node.asText().matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(node.asText());
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return node.isNull() ? null : node.asText();
    }

    static List<DynamicObject> list(String entityName) {
        return ENTITIES.computeIfAbsent(entityName, k -> new ArrayList<>());
    }

    static Stream<DynamicObject> find(String entityName, QFilter[] filters) {
        return new ArrayList<>(list(entityName)).stream()
                .filter(obj -> QFilter.testAll(obj, filters));
    }

    /** Stores the object, giving a new id to one without. */
    public static synchronized void save(String entityName, DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", IDS.incrementAndGet());
        }
        List<DynamicObject> objects = list(entityName);
        objects.removeIf(stored -> stored != obj && stored.getLong("id") == obj.getLong("id"));
        if (!objects.contains(obj)) {
            objects.add(obj);
        }
    }
}

/*
 * Stand-in for the app's backend (stubs/server), written from the app's calls
 * (survey/api.md, Model/Api/ApiClient.kt). This file: the generic in-memory store.
 * Each table is an ordered map of id -> JSONObject. Keys starting with "_" are internal
 * and never leave the server (see pub). Nothing is written to disk.
 */
package goalsome.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class Store {
    private final Map<String, LinkedHashMap<Long, JSONObject>> tables = new HashMap<>();
    private final Map<String, Long> sequences = new HashMap<>();

    /** The live table (created on first use); tests running in-process may read or change it. */
    public synchronized LinkedHashMap<Long, JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Gives the record the next id of its table (as "cloudId") and stores it. */
    public synchronized JSONObject insert(String table, JSONObject record) {
        long id = sequences.merge(table, 1L, Long::sum);
        record.put("cloudId", id);
        table(table).put(id, record);
        return record;
    }

    public synchronized JSONObject get(String table, long id) {
        return table(table).get(id);
    }

    public synchronized JSONObject remove(String table, long id) {
        return table(table).remove(id);
    }

    /** A copy of the table's rows in insertion order. */
    public synchronized List<JSONObject> all(String table) {
        return new ArrayList<>(table(table).values());
    }

    public synchronized List<JSONObject> where(String table, Predicate<JSONObject> test) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : table(table).values()) if (test.test(o)) out.add(o);
        return out;
    }

    public synchronized JSONObject first(String table, Predicate<JSONObject> test) {
        for (JSONObject o : table(table).values()) if (test.test(o)) return o;
        return null;
    }

    /** The public part of a record: a shallow copy without the internal "_" keys. */
    public static JSONObject pub(JSONObject record) {
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Object> e : record.entrySet()) {
            if (!e.getKey().startsWith("_")) out.put(e.getKey(), e.getValue());
        }
        return out;
    }
}

// Stand-in for the cloud SDK's query, whose database is a server that can't be had: it reads the
// records from the JSON file that the system property "gosure.cloud.data" names, an object of
// cloud class name (the record type's @com.a.a.d) to an array of records, each filled by field name:
// {"OTACheck": [{"version": "...", "fileUrl": "..."}], "_File": [{"name": "...", "path": "..."}]}
package com.orm.dao;

import com.a.a.d;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class DaoFactory<T> {
    private final Class<T> type;

    private DaoFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> DaoFactory<T> of(Class<T> type) {
        return new DaoFactory<>(type);
    }

    public List<T> findAll() throws DbException {
        List<T> found = new ArrayList<>();
        try (Reader in = new FileReader(System.getProperty("gosure.cloud.data"))) {
            JsonArray records = JsonParser.parseReader(in).getAsJsonObject()
                    .getAsJsonArray(type.getAnnotation(d.class).a());
            if (records != null) {
                for (JsonElement record : records) {
                    found.add(new Gson().fromJson(record, type));
                }
            }
        } catch (Exception e) {
            throw new DbException("cloud data not read", e);
        }
        return found;
    }
}

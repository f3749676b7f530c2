/*
 * Stand-in for the maker's settings library (org.obtedex.content), which cannot be had: flat
 * dotted-key settings over Jackson, with only the members that the project calls.
 */
package org.obtedex.content.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obtedex.content.util.unit.TimeValue;

/**
 * Immutable settings: string values under flat dotted keys. A list is kept as
 * {@code key.0, key.1, ...}, a nested map as {@code key.inner}.
 */
public class Settings {

    private final Map<String, String> map;

    private Settings(Map<String, String> map) {
        this.map = map;
    }

    public static Builder settingsBuilder() {
        return new Builder();
    }

    public String get(String key) {
        return map.get(key);
    }

    public String get(String key, String defaultValue) {
        String value = map.get(key);
        return value != null ? value : defaultValue;
    }

    public Integer getAsInt(String key, Integer defaultValue) {
        String value = map.get(key);
        return value != null ? Integer.valueOf(value.trim()) : defaultValue;
    }

    public Long getAsLong(String key, Long defaultValue) {
        String value = map.get(key);
        return value != null ? Long.valueOf(value.trim()) : defaultValue;
    }

    public Boolean getAsBoolean(String key, Boolean defaultValue) {
        String value = map.get(key);
        return value != null ? Boolean.valueOf(value.trim()) : defaultValue;
    }

    public TimeValue getAsTime(String key, TimeValue defaultValue) {
        String value = map.get(key);
        return value != null ? TimeValue.parseTimeValue(value) : defaultValue;
    }

    /**
     * A single value is split at commas; a list is read from {@code key.0, key.1, ...}.
     */
    public String[] getAsArray(String key) {
        String value = map.get(key);
        if (value != null) {
            return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                    .toArray(String[]::new);
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; map.containsKey(key + "." + i); i++) {
            list.add(map.get(key + "." + i));
        }
        return list.toArray(new String[0]);
    }

    public boolean containsSetting(String key) {
        return map.containsKey(key) || map.keySet().stream().anyMatch(k -> k.startsWith(key + "."));
    }

    /**
     * The settings below a prefix, without the prefix.
     */
    public Settings getAsSettings(String prefix) {
        Map<String, String> m = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            if (k.startsWith(prefix + ".")) {
                m.put(k.substring(prefix.length() + 1), v);
            }
        });
        return new Settings(m);
    }

    /**
     * The settings below a prefix, one for each next key, in the order of the keys.
     */
    public Map<String, Settings> getGroups(String prefix) {
        Map<String, Settings> groups = new LinkedHashMap<>();
        for (String k : map.keySet()) {
            if (k.startsWith(prefix + ".")) {
                String rest = k.substring(prefix.length() + 1);
                int pos = rest.indexOf('.');
                if (pos > 0) {
                    String name = rest.substring(0, pos);
                    groups.computeIfAbsent(name, n -> getAsSettings(prefix + "." + n));
                }
            }
        }
        return groups;
    }

    public Map<String, String> getAsMap() {
        return new LinkedHashMap<>(map);
    }

    /**
     * The settings as nested maps; a map whose keys are 0, 1, ... becomes a list.
     */
    public Map<String, Object> getAsStructuredMap() {
        Map<String, Object> root = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            Map<String, Object> m = root;
            String[] parts = k.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                Object o = m.get(parts[i]);
                if (!(o instanceof Map)) {
                    o = new LinkedHashMap<String, Object>();
                    m.put(parts[i], o);
                }
                m = (Map<String, Object>) o;
            }
            m.put(parts[parts.length - 1], v);
        });
        return (Map<String, Object>) toLists(root);
    }

    private static Object toLists(Object o) {
        if (!(o instanceof Map)) {
            return o;
        }
        Map<String, Object> m = (Map<String, Object>) o;
        m.replaceAll((k, v) -> toLists(v));
        for (int i = 0; i < m.size(); i++) {
            if (!m.containsKey(Integer.toString(i))) {
                return m;
            }
        }
        return m.isEmpty() ? m : new ArrayList<>(m.values());
    }

    @Override
    public String toString() {
        return map.toString();
    }

    /**
     * Builds settings from flat maps and from nested maps, later values replacing earlier ones.
     */
    public static class Builder {

        private final Map<String, String> map = new LinkedHashMap<>();

        public Builder put(String key, String value) {
            map.put(key, value);
            return this;
        }

        public Builder put(Map<String, String> settings) {
            map.putAll(settings);
            return this;
        }

        public Builder loadFromMap(Map<String, ?> nested) {
            flatten("", nested, map);
            return this;
        }

        public Settings build() {
            return new Settings(new LinkedHashMap<>(map));
        }

        static void flatten(String prefix, Object value, Map<String, String> flat) {
            if (value instanceof Map) {
                ((Map<?, ?>) value).forEach((k, v) -> flatten(prefix + k + ".", v, flat));
            } else if (value instanceof List) {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    flatten(prefix + i + ".", list.get(i), flat);
                }
            } else if (value != null) {
                flat.put(prefix.substring(0, prefix.length() - 1), value.toString());
            }
        }
    }
}

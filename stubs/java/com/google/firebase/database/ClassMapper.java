package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the Firebase Realtime Database stand-in: turns Java values into the stored tree
 * (maps, String, Long, Double, Boolean; lists become nodes keyed 0..n-1; a plain object's public
 * fields, except @Exclude ones) and back into the type a caller asks for.
 */
final class ClassMapper {
    private ClassMapper() {
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Character || value instanceof Enum) return value.toString();
        TreeMap<String, Object> map = new TreeMap<>(Query.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) put(map, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) put(map, String.valueOf(i++), item);
        } else {
            for (Field f : value.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(Exclude.class)) continue;
                try {
                    put(map, f.getName(), f.get(value));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException(e.getMessage());
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) map.put(key, tree);
    }

    /** A node whose keys are exactly 0..n-1 reads back as a List, as in the real client. */
    static Object toPlain(Object tree) {
        if (!(tree instanceof Map)) return tree;
        Map<String, Object> map = (Map<String, Object>) tree;
        if (isList(map)) {
            List<Object> list = new ArrayList<>();
            for (Object v : map.values()) list.add(toPlain(v));
            return list;
        }
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) plain.put(e.getKey(), toPlain(e.getValue()));
        return plain;
    }

    private static boolean isList(Map<String, Object> map) {
        int i = 0;
        for (String key : map.keySet()) if (!key.equals(String.valueOf(i++))) return false;
        return !map.isEmpty();
    }

    static Object convert(Object tree, Type type) {
        if (tree == null) return null;
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (raw == Object.class) return toPlain(tree);
        if (raw == String.class) return String.valueOf(tree);
        if (raw == Boolean.class || raw == boolean.class) return tree instanceof Boolean ? tree : Boolean.valueOf(String.valueOf(tree));
        if (Number.class.isAssignableFrom(raw) || raw.isPrimitive()) return number(tree, raw);
        if (List.class.isAssignableFrom(raw) || raw == Collection.class) {
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            if (tree instanceof Map) for (Object v : ((Map<String, Object>) tree).values()) list.add(convert(v, item));
            return list;
        }
        if (!(tree instanceof Map)) throw new DatabaseException("Can't convert " + tree + " to " + raw.getName());
        Map<String, Object> map = (Map<String, Object>) tree;
        if (Map.class.isAssignableFrom(raw)) {
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map.entrySet()) result.put(e.getKey(), convert(e.getValue(), item));
            return result;
        }
        return toObject(map, raw);
    }

    private static Object number(Object tree, Class<?> raw) {
        if (!(tree instanceof Number)) throw new DatabaseException("Can't convert " + tree + " to " + raw.getName());
        Number n = (Number) tree;
        if (raw == Integer.class || raw == int.class) return n.intValue();
        if (raw == Long.class || raw == long.class) return n.longValue();
        if (raw == Float.class || raw == float.class) return n.floatValue();
        return n.doubleValue();
    }

    private static Object toObject(Map<String, Object> map, Class<?> raw) {
        Object object;
        try {
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + raw.getName() + " needs a constructor without arguments");
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            try {
                Field f = raw.getField(e.getKey());
                if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class))
                    f.set(object, convert(e.getValue(), f.getGenericType()));
                continue;
            } catch (NoSuchFieldException ignored) {
                // no public field: try a setter
            } catch (IllegalAccessException ex) {
                throw new DatabaseException(ex.getMessage());
            }
            String setter = "set" + Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
            for (Method m : raw.getMethods()) {
                if (m.getName().equals(setter) && m.getParameterTypes().length == 1 && !m.isAnnotationPresent(Exclude.class)) {
                    try {
                        m.invoke(object, convert(e.getValue(), m.getGenericParameterTypes()[0]));
                    } catch (ReflectiveOperationException ex) {
                        throw new DatabaseException(ex.getMessage());
                    }
                    break;
                }
            }
        }
        return object;
    }
}

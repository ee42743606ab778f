// Stand-in for the Cloud Firestore SDK class DocumentReference: set() replaces the document in the
// in-memory store (FirebaseFirestore.DOCUMENTS) with a snapshot of the object's fields and answers
// through an already-completed Task; an object whose properties cannot be read gives a failed Task.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentReference {

    private final String collectionPath;
    private final String id;

    DocumentReference(String collectionPath, String id) {
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public Task<Void> set(Object data) {
        Map<String, Object> fields;
        try {
            fields = toFields(data);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Tasks.forException(new IllegalArgumentException("Could not serialize object: " + e, e));
        }
        FirebaseFirestore.DOCUMENTS
                .computeIfAbsent(collectionPath, k -> new ConcurrentHashMap<>())
                .put(id, fields);
        return Tasks.forResult(null);
    }

    /** Copies a Map, or reads the object's public bean getters (getX / isX) into a field map. */
    private static Map<String, Object> toFields(Object data) throws ReflectiveOperationException {
        Map<String, Object> fields = new TreeMap<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                fields.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return fields;
        }
        for (Method method : data.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
                    || method.getDeclaringClass() == Object.class) {
                continue;
            }
            String name = method.getName();
            String property;
            if (name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2
                    && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                property = name.substring(2);
            } else {
                continue;
            }
            property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
            fields.put(property, method.invoke(data));
        }
        return fields;
    }
}

/*
 * Sets every field marked with InjectSer on an object to the service that ServiceFinderProxy finds
 * for the annotation's type and path. The walk climbs the class chain until getSuperclass returns
 * null, so fields declared in superclasses are filled as well.
 */
package com.dc.angry.abstraction;

import com.dc.angry.api.service.ServiceFinderProxy;

import java.lang.reflect.Field;

/**
 * Fills the @InjectSer fields of an object, its superclasses' included, through ServiceFinderProxy.
 */
public class InjectUtil {

    public static void inject(Object target) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                InjectSer ser = field.getAnnotation(InjectSer.class);
                if (ser == null) {
                    continue;
                }
                // Needed for private fields; an access failure still left is rethrown unchecked as
                // IllegalStateException.
                field.setAccessible(true);
                try {
                    field.set(target, ServiceFinderProxy.findService(ser.path(), ser.value()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}

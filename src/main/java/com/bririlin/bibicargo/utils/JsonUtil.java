package com.bririlin.bibicargo.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

public class JsonUtil {

    /**
     * Makes a bean and sets each of its int and String fields from the JSON key of the same name.
     */
    public static <T> T jsonToBean(JSONObject json, Class<T> beanClass) throws JSONException {
        try {
            T bean = beanClass.getDeclaredConstructor().newInstance();
            for (Field field : beanClass.getDeclaredFields()) {
                String name = field.getName();
                if (!json.has(name)) {
                    continue;
                }
                field.setAccessible(true);
                if (field.getType() == int.class) {
                    field.setInt(bean, json.getInt(name));
                } else if (field.getType() == String.class) {
                    field.set(bean, json.getString(name));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new JSONException(e.toString());
        }
    }
}

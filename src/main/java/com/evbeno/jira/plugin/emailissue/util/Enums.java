package com.evbeno.jira.plugin.emailissue.util;

/**
 * Lenient enum lookup by constant name.
 */
public class Enums {

    /**
     * Returns the constant of defaultValue's enum type named exactly name, or defaultValue when
     * name is null or names no constant. A null defaultValue gives null, as the type is then
     * unknown.
     */
    public static <E extends Enum<E>> E valueOf(String name, E defaultValue) {
        if (defaultValue == null) {
            return null;
        }
        try {
            return Enum.valueOf(defaultValue.getDeclaringClass(), name);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}

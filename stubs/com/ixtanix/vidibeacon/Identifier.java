/*
 * Stand-in for the maker's beacon library (com.ixtanix.vidibeacon), which can't be had: one
 * identifier of a beacon or region (the beacon's UUID, major or minor), kept as its text.
 */
package com.ixtanix.vidibeacon;

public class Identifier {
    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String value) {
        return new Identifier(value);
    }

    /** The identifier as a number, for major and minor. */
    public int toInt() {
        return Integer.parseInt(value);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && ((Identifier) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

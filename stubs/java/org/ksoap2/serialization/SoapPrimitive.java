/* Replacement for ksoap2's SoapPrimitive: an element that holds untyped text. */
package org.ksoap2.serialization;

public class SoapPrimitive {
    final String namespace;
    final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}

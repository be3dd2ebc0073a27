/* Stand-in for JNIWrapper's com.jniwrapper.PrimitiveArray (commercial native-call library, not served):
 * an inline C array of elements of one Parameter class, each made with its no-arg constructor. */
package com.jniwrapper;

import java.util.ArrayList;
import java.util.List;

public class PrimitiveArray extends Parameter {
    private final Class<?> elementType;
    private final List<Parameter> elements = new ArrayList<Parameter>();

    public PrimitiveArray(Class elementType, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("negative element count: " + count);
        }
        this.elementType = elementType;
        for (int i = 0; i < count; i++) {
            elements.add(newElement());
        }
    }

    /** An array holding exactly the given element objects. */
    protected PrimitiveArray(Parameter[] elements) {
        this.elementType = elements.length == 0 || elements[0] == null ? Parameter.class : elements[0].getClass();
        for (Parameter p : elements) {
            this.elements.add(p);
        }
    }

    Parameter newElement() {
        try {
            java.lang.reflect.Constructor<?> c = elementType.getDeclaredConstructor();
            c.setAccessible(true);
            return (Parameter) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create an element of " + elementType.getName(), e);
        }
    }

    public int getElementCount() {
        return elements.size();
    }

    public Parameter getElement(int index) {
        return elements.get(index);
    }

    /** Replaces element {@code index} (null is kept as an empty slot). */
    public void setElement(int index, Parameter element) {
        elements.set(index, element);
    }

    /** Grows or shrinks to {@code count} elements, keeping the existing ones. */
    public void setElementCount(int count) {
        while (elements.size() > count) {
            elements.remove(elements.size() - 1);
        }
        while (elements.size() < count) {
            elements.add(newElement());
        }
    }

    private int elementLength() {
        for (Parameter p : elements) {
            if (p != null) {
                return p.getLength();
            }
        }
        return elements.isEmpty() ? 0 : newElement().getLength();
    }

    @Override
    public int getAlignment() {
        for (Parameter p : elements) {
            if (p != null) {
                return p.getAlignment();
            }
        }
        return 1;
    }

    @Override
    public int getLength() {
        return elementLength() * elements.size();
    }

    @Override
    void write(Mem mem, long offset) {
        int len = elementLength();
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i) != null) {
                elements.get(i).write(mem, offset + (long) i * len);
            }
        }
    }

    @Override
    void read(Mem mem, long offset) {
        int len = elementLength();
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i) != null) {
                elements.get(i).read(mem, offset + (long) i * len);
            }
        }
    }

    @Override
    protected void assignFrom(Parameter other) {
        if (other instanceof PrimitiveArray) {
            PrimitiveArray that = (PrimitiveArray) other;
            setElementCount(that.getElementCount());
            for (int i = 0; i < elements.size(); i++) {
                Parameter theirs = that.getElement(i);
                if (theirs == null) {
                    elements.set(i, null);
                } else {
                    if (elements.get(i) == null) {
                        elements.set(i, newElement());
                    }
                    elements.get(i).assignFrom(theirs);
                }
            }
        }
    }
}

// Stand-in for the vendor's annotated-data-model ListAttribute: an unmodifiable list of annotations.
package com.dorrolia.rosette.dm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListAttribute<T> extends AbstractList<T> {
    private final List<T> items;

    ListAttribute(List<T> items) {
        this.items = new ArrayList<T>(items);
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public static class Builder<T> {
        private final List<T> items = new ArrayList<T>();

        public Builder(Class<T> itemClass) {
        }

        public Builder<T> add(T item) {
            items.add(item);
            return this;
        }

        public ListAttribute<T> build() {
            return new ListAttribute<T>(items);
        }
    }
}

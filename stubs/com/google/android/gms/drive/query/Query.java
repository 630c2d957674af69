package com.google.android.gms.drive.query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Drive Android API: a query, which a file matches when it meets every filter.
 */
public class Query {

    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = filters;
    }

    public boolean matches(File file) {
        for (Filter filter : filters) {
            if (!filter.matches(file)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {

        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(filters);
        }
    }
}

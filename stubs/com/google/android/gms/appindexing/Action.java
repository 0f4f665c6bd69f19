// Stand-in for Google Play services' app-indexing Action: an action type on a Thing, with its status.
package com.google.android.gms.appindexing;

public final class Action {
    private final String type;
    private final Thing object;
    private final String status;

    private Action(String type, Thing object, String status) {
        this.type = type;
        this.object = object;
        this.status = status;
    }

    @Override
    public String toString() {
        return type + " " + status + " " + (object == null ? null : object.name + " " + object.url);
    }

    public static final class Builder {
        private final String type;
        private Thing object;
        private String status;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        public Builder setActionStatus(String status) {
            this.status = status;
            return this;
        }

        public Action build() {
            return new Action(type, object, status);
        }
    }
}

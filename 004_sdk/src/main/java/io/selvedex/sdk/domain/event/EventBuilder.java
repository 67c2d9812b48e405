package io.selvedex.sdk.domain.event;

import java.util.LinkedList;
import java.util.Queue;

/**
 * <p>
 * <code>EventBuilder</code> collects key-value pairs as parameters.
 * </p>
 */
public final class EventBuilder {
    /**
     * a container for storing event parameters and values
     */
    public Queue<Parameter> events;

    /**
     * Constructor of the <code>EventBuilder</code> class
     */
    public EventBuilder() {
        this.events = new LinkedList<>();
    }

    /**
     * Saves key-value pair.
     * @param key       String type key
     * @param value     Object type value
     * @return          {@link EventBuilder}
     */
    public final EventBuilder addParam(String key, Object value) {
        // Params keep their insertion order. A repeated key adds a second entry instead of
        // replacing the first, and every entry is tagged PARAM.
        events.offer(new Parameter(EventKind.PARAM, key, value));
        return this;
    }

    /**
     * Kind constants of a {@link Parameter}.
     */
    public static final class EventKind {
        public static final int PARAM = 1;
        public static final int VALUE = 2;
        
        private static final int[] KINDS = {
                PARAM, VALUE
        };

        public static int[] values() {
            // Returns a copy, so callers cannot change KINDS.
            return KINDS.clone();
        }
    }

    /**
     * Class of <code>Parameter</code>
     */
    public static final class Parameter {
        /**
         * {@link EventKind}
         */
        public int kind;

        /**
         * variable that stores the key of the parameter
         */
        public String key;

        /**
         * variable that stores the value of the parameter
         */
        public Object value;

        public Parameter(int kind, String key, Object value) {
            this.kind = kind;
            this.key = key;
            this.value = value;
        }
    }
}

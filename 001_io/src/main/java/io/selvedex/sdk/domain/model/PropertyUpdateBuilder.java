/*
 * Records property-update operations in a FIFO queue in the order they are requested, so a
 * consumer reads them back in that same order.
 */
package io.selvedex.sdk.domain.model;

import java.util.LinkedList;
import java.util.Queue;

public class PropertyUpdateBuilder {

    public enum OperationType {
        SET, UNSET
    }

    public static class Operation {

        public OperationType action;

        public String key;

        public Object value;

        public Operation(OperationType action, String key, Object value) {
            this.action = action;
            this.key = key;
            this.value = value;
        }
    }

    public Queue<Operation> operations = new LinkedList<>();

    /**
     * Queues a SET and returns this builder so calls can be chained.
     */
    public PropertyUpdateBuilder set(String key, Object value) {

        operations.offer(new Operation(OperationType.SET, key, value));

        return this;
    }
}

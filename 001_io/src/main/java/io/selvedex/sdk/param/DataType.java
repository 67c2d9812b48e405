/*
 * Five value kinds with no fields; each DataKey names one of them.
 */
package io.selvedex.sdk.param;

/** The type of a DataKey's value. */
public enum DataType {
    STRING, INT, LONG, BOOLEAN, DOUBLE
}

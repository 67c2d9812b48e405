/*
 * Wraps an arbitrary object so that equality, hashing and printing follow the wrapped value. Two
 * wrappers are equal only when both hold null or their values are equal, and a null value hashes
 * to 0.
 */
package io.selvedex.sdk.inappmessage;

public final class DisplayCutoutCompat {
    public final Object value;

    public DisplayCutoutCompat(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DisplayCutoutCompat that = (DisplayCutoutCompat) o;
        if (this.value == null) {
            return that.value == null;
        } else {
            return this.value.equals(that.value);
        }
    }

    @Override
    public int hashCode() {
        return this.value == null ? 0 : this.value.hashCode();
    }

    @Override
    public String toString() {
        return "DisplayCutoutCompat{" + this.value + "}";
    }


}

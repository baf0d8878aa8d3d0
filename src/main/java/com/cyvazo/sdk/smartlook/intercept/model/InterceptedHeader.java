/*
 * Immutable name and value pair for one header of an intercepted call; InterceptedRequest keeps
 * separate lists of these for the request and the response. Both fields are rejected when null at
 * construction and by copy. Equality and hashing cover both fields, so two headers with the same
 * name and value compare equal and land in the same hash bucket, which list comparisons in
 * InterceptedRequest.equals rely on.
 */
package com.cyvazo.sdk.smartlook.intercept.model;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InterceptedHeader {
    @NotNull
    private final String name;
    @NotNull
    private final String value;

    @NotNull
    public final String getName() {
        return name;
    }

    @NotNull
    public final String getValue() {
        return value;
    }

    public InterceptedHeader(@NotNull String name, @NotNull String value) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.name = name;
        this.value = value;
    }

    @NotNull
    public final String component1() {
        return this.name;
    }

    @NotNull
    public final String component2() {
        return this.value;
    }

    @NotNull
    public final InterceptedHeader copy(@NotNull String name, @NotNull String value) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(value, "value");
        return new InterceptedHeader(name, value);
    }

    @NotNull
    public static InterceptedHeader copy$default(InterceptedHeader header, String name, String value, int mask, Object marker) {
        if ((mask & 1) != 0) {
            name = header.name;
        }
        if ((mask & 2) != 0) {
            value = header.value;
        }
        return header.copy(name, value);
    }

    @Override
    @NotNull
    public final String toString() {
        return new StringBuilder("InterceptedHeader(name=").append(this.name).append(", value=").append(this.value).append(")").toString();
    }

    @Override
    public final int hashCode() {
        // Combines the two string hashes with multiplier 31; for name "a" (97) and value "b" (98)
        // the result is 97 * 31 + 98 = 3105.
        return (name != null ? name.hashCode() : 0) * 31 + (value != null ? value.hashCode() : 0);
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        // Identity is checked first so comparing a header with itself skips the field comparisons.
        if (this != other) {
            if (other instanceof InterceptedHeader) {
                InterceptedHeader header = (InterceptedHeader) other;
                if (Intrinsics.areEqual(this.name, header.name) && Intrinsics.areEqual(this.value, header.value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}

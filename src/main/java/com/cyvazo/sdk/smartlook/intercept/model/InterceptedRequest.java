/*
 * Snapshot of one intercepted network call: URL, method, request and response headers, protocol,
 * initiator, timestamp, duration, outcome status, numeric status code and cache flag. Every field
 * is final except time, which setTime can change. The four-argument constructor fills it from a
 * RequestParser, taking request headers from getHeaders(0) and response headers from
 * getHeaders(1); RequestDispatcher builds its records that way. Gson's SerializedName annotations
 * rename three fields in JSON: the header lists become request_headers and response_headers, and
 * time becomes t. Equality, hashing and toString cover all eleven fields.
 */
package com.cyvazo.sdk.smartlook.intercept.model;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.SerializedName;
import com.cyvazo.sdk.smartlook.intercept.parser.RequestParser;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InterceptedRequest {
    @NotNull
    private final String url;
    @NotNull
    private final String method;
    @SerializedName("request_headers")
    @NotNull
    private final List<InterceptedHeader> requestHeaders;
    @SerializedName("response_headers")
    @NotNull
    private final List<InterceptedHeader> responseHeaders;
    @NotNull
    private final String protocol;
    @NotNull
    private final String initiator;
    /**
     * The only mutable field; changing it through setTime also changes hashCode and equals, so a
     * record should not be altered while it sits in a hash-based collection.
     */
    @SerializedName("t")
    private long time;
    private final long duration;
    /**
     * Set to "ok" or "error" when RequestDispatcher builds the record, independent of statusCode.
     */
    @NotNull
    private final String status;
    private final int statusCode;
    private final boolean cached;

    @NotNull
    public final String getUrl() {
        return this.url;
    }

    @NotNull
    public final String getMethod() {
        return this.method;
    }

    /**
     * The constructor stores the list it received and this getter returns that same object, so a
     * change made to it through another reference shows up here too.
     */
    @NotNull
    public final List<InterceptedHeader> getRequestHeaders() {
        return this.requestHeaders;
    }

    @NotNull
    public final List<InterceptedHeader> getResponseHeaders() {
        return this.responseHeaders;
    }

    @NotNull
    public final String getProtocol() {
        return this.protocol;
    }

    @NotNull
    public final String getInitiator() {
        return this.initiator;
    }

    public final long getTime() {
        return this.time;
    }

    /**
     * Allows the timestamp to be replaced after construction; no range check is applied.
     */
    public final void setTime(long time) {
        this.time = time;
    }

    public final long getDuration() {
        return this.duration;
    }

    @NotNull
    public final String getStatus() {
        return this.status;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public final boolean isCached() {
        return this.cached;
    }

    /**
     * Only reference parameters are null-checked; time, duration and statusCode take any value,
     * including negatives.
     */
    public InterceptedRequest(@NotNull String url, @NotNull String method, @NotNull List<InterceptedHeader> requestHeaders, @NotNull List<InterceptedHeader> responseHeaders, @NotNull String protocol, @NotNull String initiator, long time, long duration, @NotNull String status, int statusCode, boolean cached) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(method, "method");
        Intrinsics.checkParameterIsNotNull(requestHeaders, "requestHeaders");
        Intrinsics.checkParameterIsNotNull(responseHeaders, "responseHeaders");
        Intrinsics.checkParameterIsNotNull(protocol, "protocol");
        Intrinsics.checkParameterIsNotNull(initiator, "initiator");
        Intrinsics.checkParameterIsNotNull(status, "status");
        this.url = url;
        this.method = method;
        this.requestHeaders = requestHeaders;
        this.responseHeaders = responseHeaders;
        this.protocol = protocol;
        this.initiator = initiator;
        this.time = time;
        this.duration = duration;
        this.status = status;
        this.statusCode = statusCode;
        this.cached = cached;
    }

    /**
     * The parser is read before any check runs, because the delegating this(...) call must come
     * first; a null requestParser therefore fails with a NullPointerException at getUrl, and a
     * null status fails inside the primary constructor's check, so the two checks below never
     * trigger on null.
     */
    public InterceptedRequest(long time, long duration, @NotNull String status, @NotNull RequestParser requestParser) {
        this(requestParser.getUrl(), requestParser.getMethod(), requestParser.getHeaders(0), requestParser.getHeaders(1), requestParser.getProtocol(), requestParser.getInitiator(), time, duration, status, requestParser.getStatusCode(), requestParser.isCached());
        Intrinsics.checkParameterIsNotNull(status, "status");
        Intrinsics.checkParameterIsNotNull(requestParser, "requestParser");
    }

    /**
     * component1 to component11 return the fields in constructor order, matching the positional
     * order copy uses.
     */
    @NotNull
    public final String component1() {
        return this.url;
    }

    @NotNull
    public final String component2() {
        return this.method;
    }

    @NotNull
    public final List<InterceptedHeader> component3() {
        return this.requestHeaders;
    }

    @NotNull
    public final List<InterceptedHeader> component4() {
        return this.responseHeaders;
    }

    @NotNull
    public final String component5() {
        return this.protocol;
    }

    @NotNull
    public final String component6() {
        return this.initiator;
    }

    public final long component7() {
        return this.time;
    }

    public final long component8() {
        return this.duration;
    }

    @NotNull
    public final String component9() {
        return this.status;
    }

    public final int component10() {
        return this.statusCode;
    }

    public final boolean component11() {
        return this.cached;
    }

    /**
     * Builds a new record; the header lists are passed through as given, so the copy shares them
     * with the caller.
     */
    @NotNull
    public final InterceptedRequest copy(@NotNull String url, @NotNull String method, @NotNull List<InterceptedHeader> requestHeaders, @NotNull List<InterceptedHeader> responseHeaders, @NotNull String protocol, @NotNull String initiator, long time, long duration, @NotNull String status, int statusCode, boolean cached) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(method, "method");
        Intrinsics.checkParameterIsNotNull(requestHeaders, "requestHeaders");
        Intrinsics.checkParameterIsNotNull(responseHeaders, "responseHeaders");
        Intrinsics.checkParameterIsNotNull(protocol, "protocol");
        Intrinsics.checkParameterIsNotNull(initiator, "initiator");
        Intrinsics.checkParameterIsNotNull(status, "status");
        return new InterceptedRequest(url, method, requestHeaders, responseHeaders, protocol, initiator, time, duration, status, statusCode, cached);
    }

    @NotNull
    public static InterceptedRequest copy$default(InterceptedRequest request, String url, String method, List requestHeaders, List responseHeaders, String protocol, String initiator, long time, long duration, String status, int statusCode, boolean cached, int mask, Object marker) {
        return request.copy((mask & 1) != 0 ? request.url : url, (mask & 2) != 0 ? request.method : method, (mask & 4) != 0 ? request.requestHeaders : requestHeaders, (mask & 8) != 0 ? request.responseHeaders : responseHeaders, (mask & 16) != 0 ? request.protocol : protocol, (mask & 32) != 0 ? request.initiator : initiator, (mask & 64) != 0 ? request.time : time, (mask & 128) != 0 ? request.duration : duration, (mask & 256) != 0 ? request.status : status, (mask & 512) != 0 ? request.statusCode : statusCode, (mask & 1024) != 0 ? request.cached : cached);
    }

    @Override
    @NotNull
    public final String toString() {
        return new StringBuilder("InterceptedRequest(url=").append(this.url).append(", method=").append(this.method).append(", requestHeaders=").append(this.requestHeaders).append(", responseHeaders=").append(this.responseHeaders).append(", protocol=").append(this.protocol).append(", initiator=").append(this.initiator).append(", time=").append(this.time).append(", duration=").append(this.duration).append(", status=").append(this.status).append(", statusCode=").append(this.statusCode).append(", cached=").append(this.cached).append(")").toString();
    }

    @Override
    public final int hashCode() {
        String url = this.url;
        // Fields are folded in constructor order, each step multiplying the running value by 31
        // before adding the next field's hash.
        int hashCode = (url != null ? url.hashCode() : 0) * 31;
        String method = this.method;
        hashCode = ((((hashCode + (method != null ? method.hashCode() : 0)) * 31) + (this.requestHeaders != null ? this.requestHeaders.hashCode() : 0)) * 31);
        // A long is reduced to an int by xoring its high and low 32 bits; for time = 2^32 + 5 the
        // low half is 5 and the high half 1, giving 5 ^ 1 = 4.
        hashCode = ((((((hashCode + (this.responseHeaders != null ? this.responseHeaders.hashCode() : 0)) * 31) + (this.protocol != null ? this.protocol.hashCode() : 0)) * 31) + (this.initiator != null ? this.initiator.hashCode() : 0)) * 31) + ((int) (this.time ^ (this.time >>> 32)));
        long duration = this.duration;
        hashCode = ((((((hashCode * 31) + ((int) (duration ^ (duration >>> 32)))) * 31) + (this.status != null ? this.status.hashCode() : 0)) * 31) + this.statusCode) * 31;
        // cached contributes 1 or 0 as the final term after the last multiplication by 31.
        return hashCode + (this.cached ? 1 : 0);
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        // Identity is checked first so comparing a record with itself skips the field comparisons.
        if (this != other) {
            if (other instanceof InterceptedRequest) {
                InterceptedRequest request = (InterceptedRequest) other;
                // The six reference fields are compared first; the header lists compare element by
                // element in order, using InterceptedHeader.equals, so the same headers in a
                // different order make two records unequal.
                if (Intrinsics.areEqual(this.url, request.url) && Intrinsics.areEqual(this.method, request.method) && Intrinsics.areEqual(this.requestHeaders, request.requestHeaders) && Intrinsics.areEqual(this.responseHeaders, request.responseHeaders) && Intrinsics.areEqual(this.protocol, request.protocol) && Intrinsics.areEqual(this.initiator, request.initiator)) {
                    // Records of the same call that differ only in time or duration are not equal.
                    if (this.time == request.time && this.duration == request.duration
                            && Intrinsics.areEqual(this.status, request.status)
                            && this.statusCode == request.statusCode && this.cached == request.cached) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }
}

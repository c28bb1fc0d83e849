package de.rendavia.request.async;

import de.rendavia.mticket.request.BaseHttpResponse;

import java.util.Objects;

/**
 * Pairs parsed data with the response it came from; data may be null after a failure, while the
 * response is never null.
 */
public final class Result2<T> {
    /*
     * Class variables
     */
    private final BaseHttpResponse response;
    /**
     * Null when the request failed or produced nothing, so callers must check the response status
     * before using it.
     */
    private final T data;

    /*
     * Constructor
     */
    /**
     * Result constructor.
     *
     * @param data the result data transformed from exactly the response data.
     * @param response the corresponding HTTP response.
     * @throws NullPointerException if the response is {@code null}.
     */
    public Result2(T data, BaseHttpResponse response) {
        Objects.requireNonNull(response, "response == null");
        this.response = response;
        this.data = data;
    }

    /*
     * Methods
     */
    /**
     * Gets the HTTP response being the origin of this result.
     *
     * @return the HTTP response.
     */
    public final BaseHttpResponse getResponse() {
        return response;
    }

    /**
     * Gets the result data.
     *
     * @return the result data.
     */
    public final T getData() {
        return data;
    }
}

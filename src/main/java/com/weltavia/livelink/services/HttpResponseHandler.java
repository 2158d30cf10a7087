package com.weltavia.livelink.services;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback that reduces a call's outcome to onSuccess with the body of a 2xx response,
 * or onFailed with a message for an HTTP error or a failed request.
 */
public abstract class HttpResponseHandler<T> implements Callback<T> {

    public abstract void onSuccess(T body);

    public abstract void onFailed(String error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response.body());
        } else {
            onFailed("HTTP " + response.code() + " " + response.message());
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // The message is logged by some callers, and Log rejects a null message.
        onFailed(t.getMessage() != null ? t.getMessage() : t.toString());
    }
}

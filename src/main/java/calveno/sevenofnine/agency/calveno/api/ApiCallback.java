/*
 * Turns Retrofit's callback into two hooks: a successful response passes its body to onResponse(T,
 * Retrofit), and every other outcome, whether an error status, an unreadable error body or a
 * transport failure, reaches onFailure with a message and an ApiErrorType.
 */
package calveno.sevenofnine.agency.calveno.api;

import java.io.IOException;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Api callback implementation for retrofit
 */
public abstract class ApiCallback<T> implements Callback<T> {

    public ApiCallback() {
    }

    @Override
    public void onResponse(Response<T> response, Retrofit retrofit) {
        // A successful status still passes the body on as is, even when it is null.
        if (response.isSuccess()) {
            onResponse(response.body(), retrofit);
        } else {
            if (response.errorBody() != null) {
                // If reading the error body throws, onFailure gets the read error instead.
                try {
                    String errorBody = response.errorBody().string();
                    ApiLog.d("TEST", "errorBody:" + errorBody);
                    //get message from error body here
                    onFailure(errorBody, ApiErrorType.ERROR_BODY);
                } catch (IOException e) {
                    e.printStackTrace();
                    onFailure(e.getMessage(), ApiErrorType.RESPONSE_FAILURE);
                }
            } else {
                ApiLog.d("TEST", "some error");
                // An error status with no error body is reported as UNKNOWN with a fixed message.
                onFailure("Some error", ApiErrorType.UNKNOWN);
            }
        }
    }

    @Override
    public void onFailure(Throwable t) {
        ApiLog.d("TEST", "Throwable:" + t.getMessage());
        // Transport errors such as timeouts arrive here and use the Throwable's message, which may
        // be null.
        onFailure(t.getMessage(), ApiErrorType.RESPONSE_FAILURE);
    }

    public abstract void onResponse(T t, Retrofit retrofit);

    public abstract void onFailure(String message, ApiErrorType type);
}

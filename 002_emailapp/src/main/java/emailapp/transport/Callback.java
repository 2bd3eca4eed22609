package emailapp.transport;

import emailapp.protocol.BaseResponse;

/**
 * Told how far a request or a storage job has got: 15 queued, 25 sending, 40 sent, 60 received,
 * 80 parsed.
 */
public interface Callback {
    void handleResponse(String requestId, int progress, BaseResponse response, Object context);
}

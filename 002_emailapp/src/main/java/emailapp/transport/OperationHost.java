package emailapp.transport;

import emailapp.protocol.BaseResponse;

/**
 * Receives the outcome of a queued task: code 0 with the reply, or an error code of 2000 and up
 * with no reply.
 */
public interface OperationHost {
    void onResult(int code, String data, BaseResponse response, Object context, CommandTask task);
}

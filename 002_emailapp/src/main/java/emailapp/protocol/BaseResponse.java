package emailapp.protocol;

/**
 * A reply handed from the transport to the worker that sent the request; ServerResponse is the
 * one kind there is.
 */
public abstract class BaseResponse {
}

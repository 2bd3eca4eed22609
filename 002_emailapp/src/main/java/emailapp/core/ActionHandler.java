package emailapp.core;

/**
 * Receives a named event, such as "NEWMAIL_ADD_OVERLAY" or "PERSIST_ACC".
 */
public interface ActionHandler {
    void handleAction(String name);
}

package emailapp.core;

/**
 * Names and codes the protocol layer classifies. messages[0] is the name, lower case, of the
 * folder that always comes first (ItemList).
 */
public final class ErrorClassifier {
    public static final String[] messages = { "inbox" };
}

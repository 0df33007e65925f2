package org.cyberix.exception;

/**
 * A business rule of the project was broken. A message may carry "{}" placeholders, filled in
 * order from the given parameters.
 */
public class IngenicoBusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IngenicoBusinessException(String message) {
        super(message);
    }

    public IngenicoBusinessException(String message, String[] params) {
        super(format(message, params));
    }

    private static String format(String message, String[] params) {
        String result = message;
        // Extra params are ignored once no "{}" is left, and placeholders beyond the params stay
        // as "{}".
        for (String param : params) {
            // Searches from the start each time, so a param containing "{}" is itself replaced by
            // the next param.
            int index = result.indexOf("{}");
            if (index < 0) {
                break;
            }
            result = result.substring(0, index) + param + result.substring(index + 2);
        }
        return result;
    }
}

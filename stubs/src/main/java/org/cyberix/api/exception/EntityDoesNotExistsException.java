package org.cyberix.api.exception;

/** Stands in for the platform: an entity the API looked up is missing. */
public class EntityDoesNotExistsException extends CyberixApiException {

    private static final long serialVersionUID = 1L;

    public EntityDoesNotExistsException(String message) {
        super(message);
    }

    public EntityDoesNotExistsException(Class<?> entityClass, String code) {
        super(entityClass.getSimpleName() + " with code=" + code + " does not exists.");
    }
}

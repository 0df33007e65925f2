package org.cyberix.model;

import java.io.Serializable;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Stands in for the platform: the base of its entities, an id, a code, a description and the
 * custom field values, kept serialized in one column with their Java types.
 */
@MappedSuperclass
public abstract class BaseEntity implements IEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    protected Long id;

    @Column(name = "code")
    protected String code;

    @Column(name = "description")
    protected String description;

    @Column(name = "cf_values", columnDefinition = "bytea")
    protected HashMap<String, Object> cfValues = new HashMap<>();

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public boolean isTransient() { return id == null; }

    public String getCode() { return code; }

    public void setCode(String code) { this.code = code; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public Object getCfValue(String cfCode) {
        return cfValues == null ? null : cfValues.get(cfCode);
    }

    public void setCfValue(String cfCode, Object value) {
        HashMap<String, Object> values = cfValues == null ? new HashMap<>() : new HashMap<>(cfValues);
        values.put(cfCode, value);
        cfValues = values;
    }

    public CustomFieldValues getCfValues() {
        return new CustomFieldValues(cfValues == null ? new HashMap<>() : cfValues);
    }

    /** The custom field values of an entity, read by code. */
    public static class CustomFieldValues {
        private final HashMap<String, Object> values;

        public CustomFieldValues(HashMap<String, Object> values) { this.values = values; }

        public Object getValue(String cfCode) { return values.get(cfCode); }
    }
}

package org.cyberix.service.crm.impl;

import javax.ejb.Stateless;

import org.cyberix.model.BaseEntity;

/** Stands in for the platform: reads and writes the custom field values an entity holds. */
@Stateless
public class CustomFieldInstanceService {

    public Object getCFValue(BaseEntity entity, String cfCode) {
        return entity.getCfValue(cfCode);
    }

    public void setCFValue(BaseEntity entity, String cfCode, Object value) {
        entity.setCfValue(cfCode, value);
    }
}

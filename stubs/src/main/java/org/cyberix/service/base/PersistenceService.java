package org.cyberix.service.base;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.cyberix.commons.utils.CurrentUser;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.host.Platform;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the platform: the base of its services, the plain JPA work on one entity class
 * through the EntityManager of the running command.
 */
public abstract class PersistenceService<E> {

    protected Logger log = LoggerFactory.getLogger(getClass());

    protected ParamBeanFactory paramBeanFactory = new ParamBeanFactory();

    protected CurrentUser currentUser = new CurrentUser();

    private Class<E> entityClass;

    public EntityManager getEntityManager() {
        return Platform.entityManager();
    }

    @SuppressWarnings("unchecked")
    public Class<E> getEntityClass() {
        if (entityClass == null) {
            Class<?> c = getClass();
            while (c != null && c.getSuperclass() != PersistenceService.class) {
                c = c.getSuperclass();
            }
            Type type = c == null ? null : c.getGenericSuperclass();
            entityClass = (Class<E>) ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return entityClass;
    }

    public void create(E entity) {
        getEntityManager().persist(entity);
    }

    public E update(E entity) {
        return getEntityManager().merge(entity);
    }

    public E updateNoCheck(E entity) {
        return update(entity);
    }

    public E findById(Long id) {
        return id == null ? null : getEntityManager().find(getEntityClass(), id);
    }

    public E findById(Long id, List<String> fetchFields) {
        E entity = findById(id);
        if (entity != null && fetchFields != null) {
            Hibernate.initialize(entity);
        }
        return entity;
    }

    public E findByCode(String code) {
        try {
            return getEntityManager()
                    .createQuery("from " + getEntityClass().getSimpleName() + " where code = :code", getEntityClass())
                    .setParameter("code", code).setMaxResults(1).getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    public void commit() {
        getEntityManager().flush();
    }
}

package org.cyberix.host;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * Stands in for the platform's runtime: the CDI container, the data folder, the provider and
 * the one EntityManager of the running command, inside its transaction.
 */
public final class Platform {

    private static EntityManagerFactory emf;
    private static WeldContainer container;
    private static final ThreadLocal<EntityManager> CURRENT = new ThreadLocal<>();

    private Platform() {
    }

    /** The data folder: system property cyberix.data, target/data by default. */
    public static String dataDir() {
        return Paths.get(System.getProperty("cyberix.data", "target/data")).toAbsolutePath().toString();
    }

    /** The provider the commands run for: system property cyberix.provider, DEFAULT by default. */
    public static String providerCode() {
        return System.getProperty("cyberix.provider", "DEFAULT");
    }

    public static synchronized EntityManagerFactory entityManagerFactory() {
        if (emf == null) {
            Map<String, String> props = new HashMap<>();
            props.put("javax.persistence.jdbc.url", "jdbc:h2:file:" + dataDir()
                    + "/db;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH");
            props.put("javax.persistence.jdbc.user", "sa");
            props.put("javax.persistence.jdbc.password", "");
            emf = Persistence.createEntityManagerFactory("cyberix", props);
        }
        return emf;
    }

    public static synchronized WeldContainer container() {
        if (container == null) {
            container = new Weld().initialize();
        }
        return container;
    }

    /** The EntityManager of the running command, opened with its transaction on first use. */
    public static EntityManager entityManager() {
        EntityManager em = CURRENT.get();
        if (em == null || !em.isOpen()) {
            em = entityManagerFactory().createEntityManager();
            em.getTransaction().begin();
            CURRENT.set(em);
        }
        return em;
    }

    /** Ends the running command: commits its transaction, or rolls it back. */
    public static void end(boolean commit) {
        EntityManager em = CURRENT.get();
        CURRENT.remove();
        if (em == null || !em.isOpen()) {
            return;
        }
        try {
            if (em.getTransaction().isActive()) {
                if (commit && !em.getTransaction().getRollbackOnly()) {
                    em.getTransaction().commit();
                } else {
                    em.getTransaction().rollback();
                }
            }
        } finally {
            em.close();
        }
    }
}

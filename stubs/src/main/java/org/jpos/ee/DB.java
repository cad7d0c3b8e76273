// Stand-in for the host framework's database access: one Hibernate SessionFactory from
// hibernate.cfg.xml on the classpath, and a session opened once.
package org.jpos.ee;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class DB {
    private static SessionFactory sessionFactory;
    Session session;

    public static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            sessionFactory = new Configuration().configure().buildSessionFactory();
        }
        return sessionFactory;
    }

    public synchronized Session open() throws HibernateException {
        if (session == null) {
            session = getSessionFactory().openSession();
        }
        return session;
    }
}

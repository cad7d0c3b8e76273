/*
 * Wraps a Hibernate session so that the queries made through its overridden factory methods, and
 * its merge, update, delete, persist, save and saveOrUpdate calls, are timed as X-Ray subsegments
 * under a given segment. Entity operations pass a lambda around the wrapped call to the recorder's
 * createSubsegment. The query factories instead return a dynamic proxy whose handler forwards
 * every call to the real query and opens a subsegment only for execution methods. Both paths share
 * the segment and recorder held by the session. For example, createQuery("from Txn").list()
 * produces a subsegment named list carrying "from Txn" as its SQL.
 */
package org.jpos.ee;

import com.amazonaws.xray.AWSXRayRecorder;
import com.amazonaws.xray.entities.Segment;
import com.amazonaws.xray.entities.Subsegment;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;

import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;

import org.hibernate.engine.spi.SessionDelegatorBaseImpl;
import org.hibernate.internal.SessionImpl;
import org.hibernate.query.Query;
import org.hibernate.query.spi.NativeQueryImplementor;
import org.hibernate.query.spi.QueryImplementor;

class TracingSession extends SessionDelegatorBaseImpl {

    /**
     * Shared with every query handler this session creates; its creator begins the query
     * subsegments.
     */
    private final Segment segment;
    private AWSXRayRecorder recorder;


    /**
     * Hibernate behaviour not overridden here goes to the wrapped session unchanged.
     */
    TracingSession(SessionImpl wrapped, Segment segment, AWSXRayRecorder recorder) {
        super(wrapped);
        this.segment = segment;
        this.recorder = recorder;

    }

    @Override
    public QueryImplementor createQuery(String queryString){
        return wrap(delegate.createQuery(queryString));
    }

    @Override
    public <T> QueryImplementor<T> createQuery(String queryString, Class<T> resultType ) {
        return wrap(delegate.createQuery(queryString, resultType ));
    }

    @Override
    public NativeQueryImplementor createSQLQuery(String queryString){
        return wrap(delegate.createSQLQuery(queryString));
    }

    @Override
    public NativeQueryImplementor createNativeQuery(String sqlString)  {
        return wrap(delegate.createSQLQuery(sqlString));
    }
    @Override
    public NativeQueryImplementor createNativeQuery(String sqlString, String resultSetMapping)  {
        return wrap(delegate.createNativeQuery(sqlString,resultSetMapping));
    }
    @Override
    public NativeQueryImplementor createNativeQuery( String sqlString, Class resultClass )  {
        return wrap(delegate.createNativeQuery(sqlString, resultClass ));
    }
    @Override
    public QueryImplementor createQuery(CriteriaDelete deleteQuery)  {
        return wrap(delegate.createQuery(deleteQuery));
    }

    @Override
    public QueryImplementor createQuery(CriteriaUpdate updateQuery)  {
        return wrap(delegate.createQuery(updateQuery));
    }

    /**
     * In the X-Ray SDK, createSubsegment begins a subsegment named after the operation, runs the
     * call, records any exception it throws and ends the subsegment, passing back the wrapped
     * call's return value.
     */
    @Override
    public Object merge(Object object) {
        return recorder.createSubsegment("merge", () -> delegate.merge(object));
    }

    @Override
    public Object merge(String entityName, Object object) {
        return recorder.createSubsegment("merge", () -> delegate.merge(entityName, object));
    }

    /**
     * The void operations use the Runnable form of the same recorder call, so nothing is returned.
     */
    @Override
    public void update(Object object) {
        recorder.createSubsegment("update", () -> delegate.update(object));
    }

    @Override
    public void update(String entityName, Object object) {
        recorder.createSubsegment("update", () -> delegate.update(entityName, object));
    }

    @Override
    public void delete(Object object) {
        recorder.createSubsegment("delete", () -> delegate.delete(object));
    }

    @Override
    public void delete(String entityName, Object object) {
        recorder.createSubsegment("delete", () -> delegate.delete(entityName, object));
    }

    @Override
    public void persist(Object object) {
        recorder.createSubsegment("persist", () -> delegate.persist(object));
    }

    @Override
    public void persist(String entityName, Object object) {
        recorder.createSubsegment("persist", () -> delegate.persist(entityName, object));
    }

    @Override
    public Serializable save(Object object) {
        return recorder.createSubsegment("save", () -> delegate.save(object));
    }

    @Override
    public Serializable save(String entityName, Object object) {
        return recorder.createSubsegment("save", () -> delegate.save(entityName, object));
    }

    @Override
    public void saveOrUpdate(Object object) {
        recorder.createSubsegment("saveOrUpdate", () -> delegate.saveOrUpdate(object));
    }

    @Override
    public void saveOrUpdate(String entityName, Object object) {
        recorder.createSubsegment("saveOrUpdate", () -> delegate.saveOrUpdate(entityName, object));
    }


    @Override
    public <T> QueryImplementor<T> createQuery(CriteriaQuery<T> criteriaQuery) {
        return wrap(delegate.createQuery(criteriaQuery));

    }

    /**
     * The proxy implements only QueryImplementor, so it cannot be cast to other query types; every
     * call on it goes through TracingQueryHandler.invoke.
     */
    private <T> QueryImplementor<T> wrap(QueryImplementor<T> query){
        return (QueryImplementor) Proxy.newProxyInstance(TracingQueryHandler.class.getClassLoader(), new Class[]{QueryImplementor.class}, new TracingQueryHandler<>(query, segment, recorder));

    }

    /**
     * NativeQueryImplementor extends QueryImplementor, so the same handler serves native queries.
     */
    private <T> NativeQueryImplementor<T> wrap(NativeQueryImplementor<T> query){
        return (NativeQueryImplementor) Proxy.newProxyInstance(TracingQueryHandler.class.getClassLoader(), new Class[]{NativeQueryImplementor.class}, new TracingQueryHandler<>(query, segment, recorder));

    }

    /**
     * Forwards every proxied call to the real query, wrapping only the five result-producing or
     * update methods in a subsegment tagged with the query text.
     */
    private static class TracingQueryHandler<T> implements InvocationHandler {
        private final Query<T> delegate;
        private final String sql;
        private final Segment segment;
        private final AWSXRayRecorder recorder;

        private static final String OP_LIST = "list";
        private static final String OP_SINGLE = "getSingleResult";
        private static final String OP_UPDATE = "executeUpdate";
        private static final String OP_RESULT_LIST= "getResultList";
        private static final String OP_STREAM= "getResultStream";

        TracingQueryHandler(Query<T> query, Segment segment, AWSXRayRecorder recorder) {
            delegate = query;
            this.segment = segment;
            this.recorder = recorder;
            // A query without a query string gets an empty string, so every subsegment carries
            // some SQL value.
            sql = Optional.ofNullable(query.getQueryString()).orElse("");
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Stays null for non-execution calls such as parameter setters, which pass straight
            // through untraced.
            Subsegment subsegment = null;

            String methodName = method.getName();
            if(isExecution(method)){
                subsegment = createSubsegment(methodName);
            }
            try{
                // Reflective calls wrap whatever the query throws in an InvocationTargetException,
                // handled below.
                return method.invoke(delegate, args);
            }catch (Throwable t){
                // unwrap the reflective wrapper so callers see the query's own exception
                Throwable rootThrowable = t;
                if(t instanceof InvocationTargetException){
                    InvocationTargetException ite = (InvocationTargetException) t;
                    if(ite.getTargetException() != null) {
                        rootThrowable = ite.getTargetException();
                    }else if(ite.getCause() != null){
                        rootThrowable = ite.getCause();
                    }

                }
                if(subsegment != null) {
                    // The exception is attached before the finally block closes the subsegment.
                    subsegment.addException(rootThrowable);
                }
                throw rootThrowable;
            }finally {
                // Runs on both success and failure, so every subsegment begun above is ended; for
                // getResultStream that happens when the stream is returned, not after it is read.
                if(subsegment != null && isExecution(method)) {
                    recorder.endSubsegment();
                }
            }
        }

        /**
         * Matching is by name only, so every overload with one of these names counts, for HQL and
         * native queries alike.
         */
        private boolean isExecution(Method method){
            String name = method.getName();
            return  OP_LIST.equals(name) || OP_SINGLE.equals(name) || OP_STREAM.equals(name) || OP_UPDATE.equals(name) || OP_RESULT_LIST.equals(name);
        }

        private Subsegment createSubsegment(String name) {
            // Begins the subsegment through the recorder that created the segment and stores the
            // query text under sanitized_query in its SQL data.
            Subsegment toRet =  segment.getCreator().beginSubsegment(name);
            toRet.putSql("sanitized_query", sql);
            return toRet;
        }


    }
}

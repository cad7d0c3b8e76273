/*
 * A DB whose open() hands out a TracingSession, so Hibernate queries and entity writes become
 * X-Ray subsegments of the given segment.
 */
package org.jpos.ee;

import com.amazonaws.xray.AWSXRayRecorder;
import com.amazonaws.xray.entities.Segment;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.internal.SessionImpl;

public class XRayDB extends DB {

    private final AWSXRayRecorder recorder;
    private final Segment segment;

    public XRayDB(AWSXRayRecorder recorder, Segment segment) {
        this.recorder = recorder;
        this.segment = segment;
    }

    @Override
    public synchronized Session open() throws HibernateException {
        // Created once and reused on later calls; synchronized stops two threads from each opening
        // one, and openSession must return a SessionImpl for the cast to succeed.
        if (session == null) {
            session = new TracingSession((SessionImpl) getSessionFactory().openSession(), segment, recorder);
        }

        return session;
    }
}

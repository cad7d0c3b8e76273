/*
 * Checks that database work done through the DB entry of a traced transaction shows up as
 * subsegments. A named-transaction begin participant opens the segment; a second participant saves
 * an Item, queries and counts it, merges it and tries to persist a detached copy. The test then
 * looks for subsegments named after the operations and for the query text recorded as
 * sanitized_query.
 */
package org.jpos.ee;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.PersistenceException;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.jpos.TestHost;
import org.jpos.aws.xray.XRayTxNameBeginReportParticipant;
import org.jpos.qrest.Constants;
import org.jpos.qrest.Response;
import org.jpos.trace.TransactionManagerWithTraceId;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;
import org.junit.jupiter.api.Test;

import io.netty.handler.codec.http.HttpResponseStatus;

class XRayDBTest {

    @Test
    void queriesAndEntityOperationsAreSubsegments() throws Exception {
        // There is no per-test reset in this class, so the lists are cleared here before
        // processing.
        TestHost.reset();
        TransactionManagerWithTraceId tm = TestHost.configure(new TransactionManagerWithTraceId());
        tm.setConfiguration((org.jdom2.Element) null);
        tm.addParticipant(TestHost.configure(new XRayTxNameBeginReportParticipant()));
        tm.addParticipant(new TxnSupport() {
            @Override
            protected int doPrepare(long id, Context ctx) {
                // The DB comes from the context, where this participant expects the begin
                // participant to have put it; the test relies on its operations being traced.
                Session session = ((DB) ctx.get("DB")).open();
                session.beginTransaction();
                Item item = new Item();
                item.name = "card";
                session.save(item);
                session.getTransaction().commit();
                Query<Item> query = session.createQuery("from Item where name = :name", Item.class);
                query.setParameter("name", "card");
                List<Item> items = query.list();
                // The count result is discarded; only its subsegment matters.
                session.createQuery("select count(*) from Item", Long.class).getSingleResult();
                session.merge(items.get(0));
                // A new Item carrying the saved row's id is detached, and persist rejects it. The
                // exception is kept in the context so the assertion below proves it was thrown
                // inside the transaction.
                Item detached = new Item();
                detached.id = items.get(0).id;
                try {
                    session.persist(detached);
                } catch (PersistenceException e) {
                    ctx.put("DETACHED", e);
                }
                ctx.put(Constants.RESPONSE, new Response(HttpResponseStatus.OK, items.size()));
                return PREPARED | NO_JOIN;
            }
        });
        Context ctx = new Context();
        ctx.put("TXNNAME", "items");
        tm.process(ctx);

        // The expected string is the Response's form with a count of one item.
        assertEquals("200 OK 1", ctx.get(Constants.RESPONSE).toString());
        assertNotNull(ctx.get("DETACHED"));
        JsonNode seg = TestHost.SEGMENTS.get(0);
        String subsegments = seg.get("subsegments").toString();
        List<String> children = new ArrayList<>();
        seg.get("subsegments").forEach(sub -> children.add(sub.get("name").asText()));
        // containsAll leaves room for other subsegments, such as the persist attempt or the
        // participants' own.
        assertTrue(children.containsAll(List.of("save", "list", "getSingleResult", "merge")), subsegments);
        assertTrue(subsegments.contains("\"sanitized_query\":\"from Item where name = :name\""), subsegments);
    }
}

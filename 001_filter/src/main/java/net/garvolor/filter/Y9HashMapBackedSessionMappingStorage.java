/*
 * Keeps the link between a CAS ticket and a session id in MongoDB, so that a sign-out for the
 * ticket can delete the matching session through the Spring Session Mongo repository.
 * addSessionById stores one TicketSessionMapping document per call, and removeSessionByMappingId
 * later finds and removes the documents for a ticket. Both beans are fetched lazily from Y9Context
 * and cached in fields, and every public method is synchronized on the instance.
 */
package net.garvolor.filter;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

import net.garvolor.y9.Y9Context;
import net.garvolor.y9.Y9ThreadLocalHolder;

import org.jasig.cas.client.session.SessionMappingStorage;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.data.mongo.MongoOperationsSessionRepository;
import org.springframework.session.data.mongo.MongoSession;

public class Y9HashMapBackedSessionMappingStorage implements SessionMappingStorage {
    private MongoTemplate mongoTemplate;
    private FindByIndexNameSessionRepository<MongoSession> sessionsRepository;

    private MongoTemplate getMongoTemplate4Public() {
        if (mongoTemplate == null) {
            this.mongoTemplate = Y9Context.getBean("mongoTemplate4Public");
        }
        return this.mongoTemplate;
    }

    private FindByIndexNameSessionRepository<MongoSession> getSessionRepository() {
        if (sessionsRepository == null) {
            this.sessionsRepository = Y9Context.getBean(MongoOperationsSessionRepository.class);
        }
        return this.sessionsRepository;
    }

    @Override
    public synchronized void addSessionById(final String mappingId, final HttpSession session) {
        mongoTemplate = getMongoTemplate4Public();
        if (mongoTemplate != null) {
            TicketSessionMapping doc = new TicketSessionMapping();
            doc.setTicket(mappingId);
            doc.setSessionId(session.getId());
            doc.setCreateTime(new Date());
            mongoTemplate.save(doc);
        }
        // Looked up here only to cache the repository before removeSessionByMappingId needs it;
        // the result is not used.
        getSessionRepository();

    }

    @Override
    public synchronized void removeBySessionById(final String sessionId) {
        // 不做处理
    }

    @Override
    public synchronized HttpSession removeSessionByMappingId(final String mappingId) {
        mongoTemplate = getMongoTemplate4Public();
        if (mongoTemplate != null) {
            Query q = new Query(Criteria.where("ticket").is(mappingId));
            // Sorted newest first, so when one ticket was saved for several sessions, list.get(0)
            // is the latest mapping and only its session is deleted.
            q = q.with(Sort.by(Sort.Direction.DESC, "createTime"));
            List<TicketSessionMapping> list = mongoTemplate.find(q, TicketSessionMapping.class);
            if (list.size() > 0) {
                TicketSessionMapping entity = list.get(0);
                String sessionId = entity.getSessionId();
                sessionsRepository = getSessionRepository();
                sessionsRepository.deleteById(sessionId);

                for (final TicketSessionMapping doc : list) {
                    mongoTemplate.remove(doc);
                }
            }
        }
        Y9ThreadLocalHolder.clear();
        // Always returns null after clearing the thread-local holder; the session itself is
        // deleted through the repository instead.
        return null;
    }

}

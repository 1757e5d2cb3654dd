/*
 * Keeps CAS ticket-to-session mappings in MongoDB so that a single sign-out can end the matching
 * session held in the Mongo-backed Spring Session store. addSessionById saves one
 * TicketSessionMapping for each call, with its creation time. removeSessionByMappingId later finds
 * the mappings for a ticket, deletes the newest one's session through the session repository, and
 * removes every mapping for that ticket. The MongoTemplate and the repository are fetched lazily
 * from Y9Context and cached in fields, and the public methods synchronize on the instance.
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
        if (this.mongoTemplate == null) {
            this.mongoTemplate = Y9Context.getBean("mongoTemplate4Public");
        }
        return this.mongoTemplate;
    }

    private FindByIndexNameSessionRepository<MongoSession> getSessionRepository() {
        if (this.sessionsRepository == null) {
            sessionsRepository = Y9Context.getBean(MongoOperationsSessionRepository.class);
        }
        return this.sessionsRepository;
    }

    public synchronized void addSessionById(String mappingId, HttpSession session) {
        mongoTemplate = getMongoTemplate4Public();
        // If the template lookup yields null, no mapping is saved.
        if (mongoTemplate != null) {
            TicketSessionMapping doc = new TicketSessionMapping();
            doc.setTicket(mappingId);
            doc.setSessionId(session.getId());
            doc.setCreateAt(new Date().getTime());
            mongoTemplate.save(doc);
        }
        // Resolves and caches the repository now, so logout does not have to look it up first.
        getSessionRepository();
    }

    /**
     * Does nothing; mappings are removed only by ticket.
     */
    public synchronized void removeBySessionById(String sessionId) {
    }

    public synchronized HttpSession removeSessionByMappingId(String mappingId) {
        mongoTemplate = getMongoTemplate4Public();
        if (mongoTemplate != null) {
            Query q = new Query(Criteria.where("ticket").is(mappingId));
            // Newest first, so if the same ticket was saved more than once, list.get(0) is the
            // latest mapping.
            q = q.with(Sort.by(Sort.Direction.DESC, "createAt"));
            List<TicketSessionMapping> list = mongoTemplate.find(q, TicketSessionMapping.class);
            if (list.size() > 0) {
                //使用最新的sessionId
                TicketSessionMapping entity = list.get(0);
                String sessionId = entity.getSessionId();
                sessionsRepository = getSessionRepository();
                sessionsRepository.deleteById(sessionId);
                //删除该票据的全部映射记录
                for (TicketSessionMapping doc : list) {
                    mongoTemplate.remove(doc);
                }
            }
        }
        Y9ThreadLocalHolder.clear();
        // Returns null, so the caller receives no HttpSession to invalidate; the session ends only
        // through deleteById.
        return null;
    }
}

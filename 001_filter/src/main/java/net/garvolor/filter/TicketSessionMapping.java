package net.garvolor.filter;

import java.util.Date;

import lombok.Data;

/**
 * A CAS service ticket mapped to the session it signed in, stored in MongoDB.
 */
@Data
public class TicketSessionMapping {

    private String id;
    private String ticket;
    private String sessionId;
    private Date createTime;
}

package net.garvolor.model;

import java.util.Date;

import lombok.Data;

/**
 * One request's access log, sent as JSON to the log service or the Redis channel.
 */
@Data
public class AccessLog {

    private String id;
    private String logLevel;
    private Date logTime;
    private String requestURL;
    private String elapsedTime;
    private String success;
    private String logMessage;
    private String throwable;
    private String serverIp;
    private String userHostIP;
    private String userAgent;
    private String systemName;
    private String userId;
    private String userName;
    private String tenantId;
    private String tenantName;
    private String guidPath;
}

/*
 * Wraps each request so the CAS-authenticated user is copied into the HTTP session and into
 * thread-local holders, and so the user's online state and an access log are reported afterwards.
 * doFilter loads settings from the Spring environment on the first request, fills the session and
 * Y9ThreadLocalHolder through saveToSession, runs the chain, then calls remoteSaveUserOnline. Its
 * finally block times the request, calls remoteSaveLog unless the response header y9aoplog is
 * "true", and clears AssertionHolder and Y9ThreadLocalHolder. Both reports go to a Redis channel
 * when a RedisTemplate is available, otherwise to HTTP endpoints built by getRestUrl. The fields
 * hold state shared by every request passing through the one filter instance.
 */
package net.garvolor.filter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jodd.http.HttpBrowser;
import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

import net.garvolor.model.AccessLog;
import net.garvolor.model.Person;
import net.garvolor.model.User;
import net.garvolor.y9.Y9Context;
import net.garvolor.y9.Y9ThreadLocalHolder;
import net.garvolor.y9.json.Y9JacksonUtil;
import net.garvolor.y9.util.InetAddressUtil;

import org.apache.commons.lang3.StringUtils;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class Y9CommonFilter implements Filter {

    protected final Logger logger = LoggerFactory.getLogger(Y9CommonFilter.class);
    /**
     * Filled once in init with this machine's address, then copied into every session and access
     * log.
     */
    private String serverIp = "";
    private String systemName = "";

    /**
     * Doubles as the "settings loaded" flag tested at the top of doFilter.
     */
    private volatile Environment env = null;
    /**
     * Off unless the property is exactly "true"; the test is case-sensitive, so "TRUE" leaves it
     * off.
     */
    private boolean saveLogMessage = false;
    /**
     * On when the property is "true" or blank, so an unset property means on; any other value,
     * such as "false", turns it off.
     */
    private boolean saveOnlineMessage = false;
    /**
     * Always ends in "services/rest" once loaded; remoteSaveLog appends "/accessLog/save".
     */
    private String logBaseURL = "";
    private String userOnlineBaseURL = "";
    /**
     * Looked up on each request while still null, so a null lookup result is tried again on the
     * next request.
     */
    private RedisTemplate<Object, Object> redisTemplate;

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        /** 获取本机IP */
        serverIp = InetAddressUtil.getLocalAddress().getHostAddress();
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // getSession() creates a session when none exists, so even unauthenticated requests leave
        // with one.
        HttpSession session = request.getSession();

        // Settings are read once, on the first request, from the web application context. this.env
        // is set last, so no other thread sees it before the settings are filled.
        if (env == null) {
            WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(request.getServletContext());
            Environment env = ctx.getEnvironment();
            systemName = env.getProperty("systemName");
            String prop = env.getProperty("y9.feature.sso.saveLogMessage");
            if ("true".equals(prop)) {
                saveLogMessage = true;
            }
            prop = env.getProperty("y9.feature.sso.saveOnlineMessage");
            if ("true".equals(prop) || StringUtils.isBlank(prop)) {
                saveOnlineMessage = true;
            }
            logBaseURL = getRestUrl(env.getProperty("y9.common.logBaseURL"));
            userOnlineBaseURL = getRestUrl(env.getProperty("y9.common.userOnlineBaseURL"));
            this.env = env;
        }

        /** 开始时间*/
        long start = System.nanoTime();
        String errorMessage = "";
        String throwable = "";
        String success = "成功";
        String hostIp = "";
        /** 结束时间*/
        long end = System.nanoTime();
        // Measured in nanoseconds; a value of 2500000 means 2.5 ms and is stored in the log as
        // that string.
        long elapsedTime = 0;

        if(redisTemplate == null){
            redisTemplate = Y9Context.getBean("redisTemplate");
        }

        hostIp = getIpAddr(request);
        final String userAgent = request.getHeader("User-Agent");
        final String url = request.getRequestURL().toString();

        // Holds the CAS assertion bound to this thread, or null when none was bound; the finally
        // block clears it.
        Assertion assertion = AssertionHolder.getAssertion();

        try {
            if (session != null && assertion != null) {
                session.setAttribute("UserAgent", userAgent);
                session.setAttribute("SERVER_IP", serverIp);
                session.setAttribute("USER_CLIENT_IP", hostIp);

                Map<String, Object> map = new HashMap<>();
                map.put("requestURL", url);
                map.put("userHostIP", hostIp);
                map.put("userAgent", userAgent);
                // Lets code further down the chain read the URL, client address and user agent
                // from the thread.
                Y9ThreadLocalHolder.setMap(map);
                AttributePrincipal ap = assertion.getPrincipal();

                /** 保存用户信息 */
                saveToSession(ap, session);
            }

            filterChain.doFilter(servletRequest, servletResponse);

            //检测在线用户
            remoteSaveUserOnline(url, request.getSession(false));

        } catch (ServletException ex) {
            success = "出错";
            errorMessage = ex.getMessage();
            throwable = buildExceptionMessage(ex);
            // These exceptions are rethrown after recording; the finally block still logs them.
            throw ex;
        } catch (IOException | RuntimeException ex) {
            success = "出错";
            errorMessage = ex.getMessage();
            throwable = buildExceptionMessage(ex);
            throw ex;
        } finally {
            /** 结束时间 */
            end = System.nanoTime();
            elapsedTime = end - start;
            // A downstream component can set this header to "true" to say it has already logged
            // the request; getHeader sees only headers set so far.
            String y9aoplog = response.getHeader("y9aoplog");
            //y9aoplog为true时不再保存日志，避免重复提交
            if(!"true".equals(y9aoplog)) {
                // 保存日志
                remoteSaveLog(url, assertion, hostIp, elapsedTime, success, errorMessage, throwable, userAgent);
            }
            // Containers reuse threads, so without clearing, the next request on this thread would
            // inherit this user's assertion and tenant data.
            AssertionHolder.clear();
            Y9ThreadLocalHolder.clear();
        }
    }

    /**
     * A null URL is treated as empty, and exactly one "/" separates the base from "services/rest".
     */
    private String getRestUrl(String url) {
        if (url == null) {
            url = "";
        }
        if (url.endsWith("/")) {
            url += "services/rest";
        } else {
            url += "/services/rest";
        }
        return url;
    }

    private String getIpAddr(HttpServletRequest request) {
        String addr = null;
        String[] ADDR_HEADER = new String[]{"X-Real-IP",
                "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

        for (String header : ADDR_HEADER) {
            if (!StringUtils.isEmpty(addr) && !"unknown".equalsIgnoreCase(addr)) {
                break;
            }

            addr = request.getHeader(header);
        }

        if (StringUtils.isEmpty(addr) || "unknown".equalsIgnoreCase(addr)) {
            addr = request.getRemoteAddr();
        } else {
            int i = addr.indexOf(",");
            if (i > 0) {
                addr = addr.substring(0, i);
            }
        }
        return addr;
    }

    /**
     * Produces the full stack trace as text for the log's throwable field.
     */
    private String buildExceptionMessage(Exception ex) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        return stringWriter.toString();
    }


    /**
     * Runs on every authenticated request: tenant values go to the thread each time, while the
     * User and Person objects are rebuilt only when needed. Each attribute is cast to String, so a
     * value of another type throws ClassCastException.
     */
    private void saveToSession(AttributePrincipal ap, HttpSession session) {
        String loginName = ap.getName();
        session.setAttribute("loginName", loginName);
        // This attribute name is Spring Session's principal-name index, so the session can later
        // be looked up by login name.
        session.setAttribute("org.springframework.session.FindByIndexNameSessionRepository.PRINCIPAL_NAME_INDEX_NAME", loginName);

        Map<String, Object> attrs = ap.getAttributes();
        String tenantID = (String) attrs.get("tenantID");
        String tenantName = (String) attrs.get("tenantName");
        String tenantLoginName = (String) attrs.get("tenantLoginName");
        String personID = (String) attrs.get("personID");
        String CAID = (String) attrs.get("CAID");
        // A missing "sex" attribute leaves sex null (so 0). If it is not numeric this throws
        // NumberFormatException, which leaves doFilter uncaught.
        Integer sex = attrs.get("sex") == null ? null : Integer.valueOf(attrs.get("sex").toString());
        String email = (String) attrs.get("email");
        String mobile = (String) attrs.get("mobile");
        String dn = (String) attrs.get("dn");
        String guidPath = (String) attrs.get("guidPath");
        String name = (String) attrs.get("name");
        String parentID = (String) attrs.get("parentID");
        String IDNum = (String) attrs.get("IDNum");
        String avator = (String) attrs.get("avator");
        String personType = (String) attrs.get("personType");

        Y9ThreadLocalHolder.setTenantId(tenantID);
        Y9ThreadLocalHolder.setTenantName(tenantName);
        Y9ThreadLocalHolder.setTenantLoginName(tenantLoginName);

        // Rebuilds when no Person is cached yet or the cached one belongs to another login name,
        // for example after a different user signs in on the same session.
        boolean updateSession = false;
        Person loginPerson = (Person) session.getAttribute("loginPerson");
        if (loginPerson == null) {
            updateSession = true;
        } else {
            Y9ThreadLocalHolder.setPerson(loginPerson);
            if (!loginName.equals(loginPerson.getLoginName())) {
                updateSession = true;
            }
        }

        if (updateSession) {
            try {
                User user = new User();
                // A fresh 32-character hex id, so each rebuild gives y9User a new id.
                user.setId(UUID.randomUUID().toString().replaceAll("-", ""));
                user.setTenantID(tenantID);
                user.setTenantName(tenantName);
                user.setTenantLoginName(tenantLoginName);
                user.setPersonID(personID);
                user.setLoginName(loginName);
                user.setCAID(CAID);
                user.setEmail(email);
                user.setMobile(mobile);
                user.setDn(dn);
                user.setGuidPath(guidPath);
                // A missing sex attribute is stored as 0.
                user.setSex(sex==null ? 0 : sex);
                user.setName(name);
                user.setParentID(parentID);
                user.setIDNum(IDNum);
                user.setAvator(avator);
                user.setPersonType(personType);

                session.setAttribute("y9User", user);

                Person person = new Person();
                person.setId(personID);
                person.setTenantID(tenantID);
                person.setCAID(CAID);
                person.setDn(dn);
                person.setEmail(email);
                person.setGuidPath(guidPath);
                person.setLoginName(loginName);
                person.setMobile(mobile);
                person.setSex(sex==null ? 0 : sex);
                person.setName(name);
                person.setParentID(parentID);
                person.setIDNum(IDNum);
                person.setAvator(avator);
                person.setPersonType(personType);

                session.setAttribute("tenantName", tenantName);
                session.setAttribute("loginName", loginName);
                session.setAttribute("tenantId", tenantID);
                session.setAttribute("loginPerson", person);

                Y9ThreadLocalHolder.setPerson(person);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Skips static resources and a missing session (the page may have invalidated it) or one
     * without a "y9User". Publishes to the Redis channel when a template exists, otherwise posts to
     * userOnlineBaseURL + "/save". Errors never fail the request.
     */
    private void remoteSaveUserOnline(final String url, HttpSession session) {
        User user = session == null ? null : (User) session.getAttribute("y9User");
        if (null != user && saveOnlineMessage && !url.endsWith(".js") && !url.endsWith(".css") && !url.endsWith(".gif") && !url.endsWith(".jpg") && !url.endsWith(".png") && !url.endsWith(".svg")) {
            try {
                String jsonString = Y9JacksonUtil.writeValueAsString(user);
                if(this.redisTemplate != null) {
                    this.redisTemplate.convertAndSend("y9_userOnline_message", jsonString);
                    logger.debug("保存用户在线成功.");
                }else{
                    HttpBrowser browser = new HttpBrowser();
                    HttpRequest myRequest = HttpRequest.post(userOnlineBaseURL + "/save").form("jsonString", jsonString).connectionTimeout(5000).timeout(5000);
                    HttpResponse httpResponse = browser.sendRequest(myRequest);
                    logger.debug("保存用户在线成功, HttpStatus=" + httpResponse.statusCode());
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.debug("保存用户在线失败." + e.getMessage());
            }
        }
    }

    /**
     * Builds an AccessLog but sends it only for requests that carry a CAS assertion; failures are
     * printed and never reach the caller.
     */
    private void remoteSaveLog(final String url, Assertion assertion,
                               String hostIp, long elapsedTime, String success,
                               String errorMessage, String throwable, String userAgent) {

        // getRequestURL has no query string, so "/a.js" is skipped while "/a.js.map" is logged.
        if (!saveLogMessage || url.endsWith(".js") || url.endsWith(".css")
                || url.endsWith(".gif") || url.endsWith(".jpg")
                || url.endsWith(".png") || url.endsWith(".svg")) {
            return;
        }

        try {
            AccessLog log = new AccessLog();
            log.setLogLevel("RSLOG");
            log.setLogTime(new Date());
            log.setRequestURL(url);
            log.setElapsedTime(String.valueOf(elapsedTime));
            log.setSuccess(success);
            log.setLogMessage(errorMessage);
            log.setThrowable(throwable);
            log.setId(UUID.randomUUID().toString().replaceAll("-", ""));
            log.setServerIp(serverIp);
            log.setUserHostIP(hostIp);
            log.setUserAgent(userAgent);
            log.setSystemName(systemName);

            // Without an assertion, the log built above is dropped and nothing is sent.
            if (assertion != null) {
                AttributePrincipal ap = assertion.getPrincipal();

                Map<String, Object> attrs = ap.getAttributes();
                String tenantID = (String) attrs.get("tenantID");
                String personID = (String) attrs.get("personID");
                // The user name comes from the "loginName" attribute, not from the principal name
                // that saveToSession stores.
                String loginName = (String) attrs.get("loginName");
                String tenantName = (String) attrs.get("tenantName");
                String guidPath = (String) attrs.get("guidPath");

                log.setUserId(personID);
                log.setUserName(loginName);
                log.setTenantId(tenantID);
                log.setTenantName(tenantName);
                log.setGuidPath(guidPath);

                String jsonString = Y9JacksonUtil.writeValueAsString(log);
                if(this.redisTemplate != null) {
                    this.redisTemplate.convertAndSend("y9_accessLog_message", jsonString);
                    logger.debug("保存用户在线成功.");
                }else {
                    HttpBrowser browser = new HttpBrowser();
                    // 5000 ms to connect, and 5000 ms for each read of the answer.
                    HttpRequest myRequest = HttpRequest.post(logBaseURL + "/accessLog/save").form("accessLogJson", jsonString).connectionTimeout(5000).timeout(5000);
                    HttpResponse httpResponse = browser.sendRequest(myRequest);
                    logger.debug("保存操作日志成功, HttpStatus=" + httpResponse.statusCode());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.debug("保存操作日志失败." + e.getMessage());
        }
    }
}

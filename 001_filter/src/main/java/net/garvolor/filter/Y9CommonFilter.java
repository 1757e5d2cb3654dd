/*
 * A servlet filter that copies the CAS-authenticated user into the session and into
 * Y9ThreadLocalHolder, runs the chain, then reports the user as online and sends an access-log
 * entry. doFilter reads its settings from the Spring environment on first use and calls
 * saveToSession before the chain. It calls remoteSaveUserOnline after a successful chain and
 * remoteSaveLog in finally, so a log entry is also attempted when the chain throws. Messages go to
 * Redis channels when a redisTemplate bean is found; otherwise they are sent by HTTP POST to REST
 * URLs built by getRestUrl. Both thread-local holders are cleared at the end of each request.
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
     * Set once in init from the local host address, then written into each session and log entry.
     */
    private String serverIp = "";// ServerIP(127.0.0.1)
    private String systemName = "";// 客户端系统名称

    /**
     * Volatile and assigned last in the loading block of doFilter; a non-null value marks the
     * settings below as loaded.
     */
    private volatile Environment env = null;
    /**
     * Off unless y9.feature.sso.saveLogMessage is exactly "true".
     */
    private boolean saveLogMessage = false;// 是否开启保存访问日志
    /**
     * On when y9.feature.sso.saveOnlineMessage is "true" or blank, so it is enabled by default.
     */
    private boolean saveOnlineMessage = false;// 是否开启保存在线人员

    /**
     * Each of these URLs holds a configured base URL with "/services/rest" appended by getRestUrl.
     */
    private String orgBaseURL = "";
    private String logBaseURL = "";
    private String userOnlineBaseURL = "";

    /**
     * Looked up lazily. While it stays null, online and log messages go by HTTP POST instead of
     * Redis.
     */
    private RedisTemplate<Object, Object> redisTemplate;

    @Override
    public void destroy() {
    }

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        serverIp = InetAddressUtil.getLocalAddress().getHostAddress();
    }

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
        final FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;
        HttpSession session = request.getSession();

        // Several threads may enter this block before env is set. Each reads the same properties
        // and writes the same values.
        if (env == null) {
            WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(request.getServletContext());
            // 读完配置后才赋给this.env,其他线程不会读到未填好的配置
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

            orgBaseURL = getRestUrl(env.getProperty("y9.common.orgBaseURL"));
            logBaseURL = getRestUrl(env.getProperty("y9.common.logBaseURL"));
            userOnlineBaseURL = getRestUrl(env.getProperty("y9.common.userOnlineBaseURL"));
            this.env = env;
        }
        // 开始时间
        long start = System.nanoTime();
        String errorMessage = "";
        String throwable = "";
        String success = "成功";
        String hostIp = "";
        // end and elapsedTime are recomputed in finally, so these first values are not reported.
        long end = System.nanoTime();
        long elapsedTime = 0L;

        // Looked up again on each request while the field is still null.
        if (redisTemplate == null) {
            redisTemplate = Y9Context.getBean("redisTemplate");
        }
        hostIp = getIpAddr(request);
        String userAgent = request.getHeader("User-Agent");
        String url = request.getRequestURL().toString();

        // Captured once, so the session setup and the access log use the same assertion. Without
        // an assertion, no user data is stored and no log entry is sent.
        Assertion assertion = AssertionHolder.getAssertion();
        // After a successful chain, remoteSaveUserOnline gets the current session without creating
        // a new one. If the chain throws, that step is skipped and the exception is recorded, then
        // rethrown.
        try {
            // 保存到session
            if (session != null && assertion != null) {
                // Only requests that carry an assertion get these session attributes and the
                // thread-local map.
                session.setAttribute("UserAgent", userAgent);
                session.setAttribute("SERVER_IP", serverIp);
                session.setAttribute("USER_CLIENT_IP", hostIp);
                // 保存线程变量
                Map<String, Object> map = new HashMap<>();
                map.put("requestURL", url);
                map.put("userHostIP", hostIp);
                map.put("userAgent", userAgent);
                Y9ThreadLocalHolder.setMap(map);

                AttributePrincipal ap = assertion.getPrincipal();
                saveToSession(ap, session, request);
            }
            // 继续执行
            filterChain.doFilter(servletRequest, servletResponse);
            // 结束之后
            remoteSaveUserOnline(url, request.getSession(false));
        } catch (ServletException ex) {
            // Both catch blocks record the same fields and rethrow the exception unchanged. The
            // status and stack trace thus reach the log written in finally, while the caller still
            // sees the exception.
            success = "出错";
            errorMessage = ex.getMessage();
            throwable = buildExceptionMessage(ex);// 异常信息
            throw ex;
        } catch (IOException | RuntimeException ex) {
            success = "出错";
            errorMessage = ex.getMessage();
            throwable = buildExceptionMessage(ex);// 异常信息
            throw ex;
        } finally {
            end = System.nanoTime();
            elapsedTime = end - start;
            // A response header y9aoplog equal to "true" suppresses this filter's log entry for
            // the request.
            String y9aoplog = response.getHeader("y9aoplog");
            if (!"true".equals(y9aoplog)) {
                remoteSaveLog(url, assertion, hostIp, elapsedTime, success, errorMessage, throwable, userAgent);
            }
            // Cleared after logging, so the next request handled on the same thread starts without
            // this user's data.
            AssertionHolder.clear();
            Y9ThreadLocalHolder.clear();
        }
    }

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

    /**
     * Uses the first header value that is non-empty and not "unknown", checked in order:
     * X-Real-IP, X-Forwarded-For, Proxy-Client-IP, WL-Proxy-Client-IP. If none qualifies, it falls
     * back to the socket's remote address.
     */
    private String getIpAddr(HttpServletRequest request) {
        String addr = null;
        String[] ADDR_HEADER = new String[] {"X-Real-IP", "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP"};
        // A header is read only while addr is still empty or "unknown"; the loop breaks once a
        // usable value is found.
        for (String header : ADDR_HEADER) {
            if (StringUtils.isEmpty(addr) || "unknown".equalsIgnoreCase(addr)) {
                addr = request.getHeader(header);
            } else {
                break;
            }
        }
        if (StringUtils.isEmpty(addr) || "unknown".equalsIgnoreCase(addr)) {
            addr = request.getRemoteAddr();
        } else {
            int i = addr.indexOf(",");
            if (i > 0) {
                // 多级代理转发
                addr = addr.substring(0, i);
            }
        }
        return addr;
    }

    /**
     * Returns the whole printed stack trace, including causes, as one string for the log's
     * throwable field.
     */
    private String buildExceptionMessage(final Exception ex) {
        // 堆栈信息转为字符串
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    /**
     * 保存登录用户信息到session
     *
     * @param ap
     * @param session
     * @param request
     */
    private void saveToSession(final AttributePrincipal ap, final HttpSession session,
        final HttpServletRequest request) {
        // The CAS principal name serves as the login name. The second key is the attribute Spring
        // Session indexes to find sessions by principal name.
        String loginName = ap.getName();
        session.setAttribute("loginName", loginName);
        session.setAttribute("org.springframework.session.FindByIndexNameSessionRepository.PRINCIPAL_NAME_INDEX_NAME",
            loginName);

        Map<String, Object> attrs = ap.getAttributes();
        // Principal attributes are cast to String. tenantID and personID build the person lookup
        // URL below.
        String tenantID = (String)attrs.get("tenantID");
        String personID = (String)attrs.get("personID");
        String tenantName = (String)attrs.get("tenantName");
        String tenantLoginName = (String)attrs.get("tenantLoginName");
        String guidPath = (String)attrs.get("guidPath");

        Y9ThreadLocalHolder.setTenantId(tenantID);
        Y9ThreadLocalHolder.setTenantName(tenantName);
        Y9ThreadLocalHolder.setTenantLoginName(tenantLoginName);

        // 检查session里的人员信息是否与当前登录用户一致
        boolean updateSession = false;
        // A cached Person is reused only when its login name matches the current user. Otherwise
        // the cached person and the stored deptId are removed, and the person is fetched again.
        Person loginPerson = (Person)session.getAttribute("loginPerson");
        if (loginPerson == null) {
            updateSession = true;
        } else {
            // Y9ThreadLocalHolder设置loginPerson
            Y9ThreadLocalHolder.setPerson(loginPerson);
            if (!loginName.equals(loginPerson.getLoginName())) {
                updateSession = true;
                // 会话里是另一用户的人员和科室,不再使用
                Y9ThreadLocalHolder.setPerson(null);
                session.removeAttribute("loginPerson");
                session.removeAttribute("deptId");
            }
        }

        // 如果需要更新session信息
        if (updateSession) {
            try {
                // 通过personID查询Person信息
                Person person = null;
                // Fetches the person by tenant id and person id, with 5-second connect and read
                // timeouts. A non-200 reply or any exception leaves loginPerson unset, so the next
                // request repeats the fetch.
                HttpBrowser browser = new HttpBrowser();
                HttpRequest myRequest =
                    HttpRequest
                        .get(orgBaseURL + "/person/getPersonById.json?tenantId=" + tenantID + "&personUID=" + personID)
                        .connectionTimeout(5000).timeout(5000);
                HttpResponse httpResponse = browser.sendRequest(myRequest);
                int code = httpResponse.statusCode();
                if (code == 200) {
                    String jsonString = new String(httpResponse.bodyBytes(), "UTF-8");
                    person = Y9JacksonUtil.readValue(jsonString, Person.class);
                }

                if (person != null) {
                    session.setAttribute("tenantName", tenantName);
                    session.setAttribute("loginName", loginName);
                    session.setAttribute("loginPerson", person);
                    session.setAttribute("tenantId", tenantID);
                    // Y9ThreadLocalHolder设置loginPerson
                    Y9ThreadLocalHolder.setPerson(person);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 如果用户选择了科室登录(即choiceDeptId不为空),需要将其存入session，然后取到存入Y9ThreadLocalHolder
        String newDeptId = request.getParameter("choiceDeptId");
        String oldDeptId = (String)session.getAttribute("deptId");
        // 如果用户选择了科室登录
        if (StringUtils.isNotBlank(newDeptId)) {
            Y9ThreadLocalHolder.setDeptId(newDeptId);
            session.setAttribute("deptId", newDeptId);
        }
        // 没有点选科室，当前科室为空，从session里取
        else if (StringUtils.isNotBlank(oldDeptId)) {
            Y9ThreadLocalHolder.setDeptId(oldDeptId);
        }
        // session里也没有
        else {
            // Reached when no department was chosen or stored. If the person lookup failed, the
            // thread-local person is null and no department is set.
            Person person = Y9ThreadLocalHolder.getPerson();
            if (person != null) {
                Y9ThreadLocalHolder.setDeptId(person.getParentID());
            }
        }

        // 保存用户 id loginName guidPath personID tenantID tenantLoginName tenantName(没有或是另一用户时)
        User user = (User)session.getAttribute("y9User");
        // A new User with a fresh 32-character id (a UUID without dashes) is built only when none
        // is stored or the stored one belongs to another login. Otherwise the stored User, with
        // its id, is kept across requests.
        if (user == null || !loginName.equals(user.getLoginName())) {
            user = new User();
            user.setId(UUID.randomUUID().toString().replaceAll("-", ""));
            user.setLoginName(loginName);
            user.setGuidPath(guidPath);
            user.setPersonID(personID);
            user.setTenantID(tenantID);
            user.setTenantLoginName(tenantLoginName);
            user.setTenantName(tenantName);
            session.setAttribute("y9User", user);
        }
    }

    /**
     * 保存用户在线信息
     *
     * @param url 请求url
     */
    private void remoteSaveUserOnline(final String url, final HttpSession session) {
        // Reads the y9User that saveToSession stores. A request without an assertion, or with no
        // session left after the chain, sends nothing.
        User user = session == null ? null : (User)session.getAttribute("y9User");
        // Static resources are skipped by the suffix of the request URL. getRequestURL excludes
        // the query string, so a query does not hide the suffix.
        if (user != null && saveOnlineMessage && !url.endsWith(".js") && !url.endsWith(".css") && !url.endsWith(".gif")
            && !url.endsWith(".jpg") && !url.endsWith(".png") && !url.endsWith(".svg")) {
            try {
                String jsonString = Y9JacksonUtil.writeValueAsString(user);
                // A Redis publish on y9_userOnline_message takes precedence. The POST to
                // userOnlineBaseURL + "/save" is used only when no redisTemplate was obtained.
                if (redisTemplate != null) {
                    redisTemplate.convertAndSend("y9_userOnline_message", jsonString);
                } else {
                    HttpBrowser browser = new HttpBrowser();
                    HttpRequest myRequest = HttpRequest.post(userOnlineBaseURL + "/save").form("jsonString", jsonString)
                        .connectionTimeout(5000).timeout(5000);
                    browser.sendRequest(myRequest);
                }
            } catch (Exception e) {
                // Failures are printed and logged at debug level only, so the response to the
                // request is unaffected.
                e.printStackTrace();
                logger.debug("保存用户在线失败." + e.getMessage());
            }
        }
    }

    /**
     * 保存访问日志
     */
    private void remoteSaveLog(final String url, final Assertion assertion, final String hostIp, final long elapsedTime,
        final String success, final String errorMessage, final String throwable, final String userAgent) {
        if (saveLogMessage && !url.endsWith(".js") && !url.endsWith(".css") && !url.endsWith(".gif")
            && !url.endsWith(".jpg") && !url.endsWith(".png") && !url.endsWith(".svg")) {
            try {
                // The entry is built for every non-static URL but is sent only when an assertion
                // exists, that is, for requests with a CAS-authenticated user.
                AccessLog log = new AccessLog();
                log.setLogLevel("RSLOG");
                log.setLogTime(new Date());
                log.setRequestURL(url);
                // Nanoseconds from System.nanoTime, stored as a decimal string; 1.5 ms becomes
                // "1500000".
                log.setElapsedTime(String.valueOf(elapsedTime));
                log.setSuccess(success);
                log.setLogMessage(errorMessage);
                log.setThrowable(throwable);
                log.setId(UUID.randomUUID().toString().replaceAll("-", ""));
                log.setServerIp(serverIp);
                log.setUserHostIP(hostIp);
                log.setUserAgent(userAgent);
                log.setSystemName(systemName);

                if (assertion != null) {
                    AttributePrincipal ap = assertion.getPrincipal();
                    Map<String, Object> attrs = ap.getAttributes();
                    String tenantID = (String)attrs.get("tenantID");
                    String personID = (String)attrs.get("personID");
                    // The user name here comes from the principal's loginName attribute, not from
                    // ap.getName() as in saveToSession.
                    String loginName = (String)attrs.get("loginName");
                    String tenantName = (String)attrs.get("tenantName");
                    String guidPath = (String)attrs.get("guidPath");

                    log.setUserId(personID);
                    log.setUserName(loginName);
                    log.setTenantId(tenantID);
                    log.setTenantName(tenantName);
                    log.setGuidPath(guidPath);
                    String jsonString = Y9JacksonUtil.writeValueAsString(log);
                    // Published on y9_accessLog_message through Redis; otherwise posted as form
                    // field accessLogJson to logBaseURL + "/accessLog/save".
                    if (redisTemplate != null) {
                        redisTemplate.convertAndSend("y9_accessLog_message", jsonString);
                    } else {
                        HttpBrowser browser = new HttpBrowser();
                        HttpRequest myRequest = HttpRequest.post(logBaseURL + "/accessLog/save")
                            .form("accessLogJson", jsonString).connectionTimeout(5000).timeout(5000);
                        browser.sendRequest(myRequest);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.debug("保存操作日志失败." + e.getMessage());
            }
        }
    }

}

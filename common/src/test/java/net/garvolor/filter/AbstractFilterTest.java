/*
 * Each test starts a local HttpServer that plays the organisation, log and online-user services.
 * It also builds a Spring web context whose settings point all three base URLs at that server, and
 * initialises a new filter from the subclass's supplier on that context's servlet context. request
 * pushes one GET through AssertionThreadLocalFilter, the filter and a page, carrying a CAS
 * assertion built from an attribute map. Tests then inspect the session, the Y9ThreadLocalHolder
 * slots and the form values the server recorded.
 */
package net.garvolor.filter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import net.garvolor.y9.Y9Context;
import net.garvolor.y9.Y9ThreadLocalHolder;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.session.SessionMappingStorage;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.AssertionThreadLocalFilter;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.session.data.mongo.MongoOperationsSessionRepository;
import org.springframework.session.data.mongo.MongoSession;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * What both parts do alike, run through each part's own classes: the CAS ignore patterns, the
 * online user and the access log, and single sign-out. Each part's FilterTest extends it, hands in
 * its filter and storage, and tests its user context with assertUserContextDuringTheRequest.
 */
public abstract class AbstractFilterTest {

    /**
     * zhangsan's CAS attributes: person1 of tenant1, under dept1. Map.of is immutable, so tests
     * copy it into a HashMap before changing it. Sex is the string "1" here.
     */
    protected static final Map<String, Object> ATTRIBUTES = Map.of("tenantID", "tenant1", "tenantName", "Garvolor",
        "tenantLoginName", "garvolor", "personID", "person1", "loginName", "zhangsan", "name", "张三", "parentID",
        "dept1", "guidPath", "tenant1,dept1,person1", "sex", "1", "CAID", "CA0001");
    /** What the organisation service answers for person1; it knows no other. */
    private static final String PERSON =
        "{\"id\":\"person1\",\"tenantID\":\"tenant1\",\"loginName\":\"zhangsan\",\"name\":\"张三\",\"parentID\":\"dept1\",\"CAID\":\"CA0001\"}";
    /**
     * Writes "page" and never calls the chain, so the servlet at the chain's end is never reached.
     */
    protected static final Filter PAGE = (request, response, chain) -> response.getWriter().write("page");
    /**
     * Paths as they arrive at the local server: each base URL followed by the service's path.
     */
    private static final String ONLINE = "/online/services/rest/save";
    private static final String LOG = "/log/services/rest/accessLog/save";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The form values that the services received, by path. */
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private HttpServer services;
    private StaticWebApplicationContext context;
    private MockServletContext servletContext;
    private final Supplier<Filter> commonFilter;
    private final Supplier<SessionMappingStorage> storage;
    private Filter filter;
    /**
     * One session per test, shared by every request in it; start replaces it.
     */
    protected MockHttpSession session;

    protected AbstractFilterTest(Supplier<Filter> commonFilter, Supplier<SessionMappingStorage> storage) {
        this.commonFilter = commonFilter;
        this.storage = storage;
    }

    @BeforeEach
    void start() throws IOException, ServletException {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        services = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        services.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // Person lookups are answered but not recorded, so received holds only what was posted
            // to the online and log services.
            boolean personLookup = path.endsWith("/getPersonById.json");
            if (!personLookup) {
                // The posted body is one form field, and everything after the first '=' is
                // URL-decoded; for example, jsonString=%7B%7D is stored as {}.
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(URLDecoder.decode(body.substring(body.indexOf('=') + 1), UTF_8));
            }
            byte[] answer = (personLookup ? PERSON : "{}").getBytes(UTF_8);
            // Any person other than person1 gets a 404 with the same body. This is why a second
            // user, person2, ends up with no person.
            boolean unknown = personLookup && !exchange.getRequestURI().getQuery().endsWith("personUID=person1");
            exchange.sendResponseHeaders(unknown ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        services.start();
        // One server stands for all three services, and only the path prefix tells them apart.
        String base = "http://localhost:" + services.getAddress().getPort();
        context = new StaticWebApplicationContext();
        // addFirst puts these settings ahead of every other property source, so they win over
        // anything the environment already holds.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("settings", Map.of("systemName", "test",
            "y9.feature.sso.saveLogMessage", "true", "y9.common.orgBaseURL", base + "/org", "y9.common.logBaseURL",
            base + "/log", "y9.common.userOnlineBaseURL", base + "/online")));
        // Registered as a class, the bean is created on refresh and Spring hands it the context.
        // Y9Context's static getBean then answers from this test's context, and each start
        // replaces the previous one.
        context.registerSingleton("y9Context", Y9Context.class);
        servletContext = new MockServletContext();
        // Lets code that looks up the root web application context from the servlet context find
        // this one.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
        context.setServletContext(servletContext);
        context.refresh();
        session = new MockHttpSession(servletContext);
        filter = commonFilter.get();
        // init comes after refresh, so anything the filter looks up at init is already in the
        // context.
        filter.init(new MockFilterConfig(servletContext));
    }

    @AfterEach
    void stop() {
        services.stop(0);
        context.close();
    }

    /**
     * A request of the user with these CAS attributes through the CAS assertion filter and the
     * part's filter to the page.
     */
    protected MockHttpServletResponse request(String uri, Map<String, Object> attributes, Filter page)
        throws IOException, ServletException {
        // Only one name=value pair of the query becomes a parameter: /page?choiceDeptId=dept9
        // gives path /page and parameter choiceDeptId=dept9.
        String[] pathAndQuery = uri.split("\\?");
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", pathAndQuery[0]);
        if (pathAndQuery.length > 1) {
            request.setQueryString(pathAndQuery[1]);
            request.addParameter(pathAndQuery[1].split("=")[0], pathAndQuery[1].split("=")[1]);
        }
        request.setSession(session);
        // The assertion is replaced on every request, so passing a new attribute map on the same
        // session plays another user signing in on it.
        session.setAttribute(AbstractCasFilter.CONST_CAS_ASSERTION,
            new AssertionImpl(new AttributePrincipalImpl((String)attributes.get("loginName"), attributes)));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // In order, AssertionThreadLocalFilter copies the session's assertion into the CAS
        // thread-local, then the filter under test runs, then the page. The empty servlet only
        // ends the chain.
        new MockFilterChain(new HttpServlet() {}, new AssertionThreadLocalFilter(), filter, page).doFilter(request, response);
        return response;
    }

    /**
     * A request of the user: the page sees the tenant, the person and the request in
     * Y9ThreadLocalHolder, the session holds the user, and no thread-local stays after it.
     */
    protected void assertUserContextDuringTheRequest() throws IOException, ServletException {
        List<Object> seen = new ArrayList<>();
        // The values are captured inside the page, the only time the thread-locals are set.
        request("/page", ATTRIBUTES, (request, response, chain) -> seen.addAll(List.of(Y9ThreadLocalHolder.getTenantId(),
            Y9ThreadLocalHolder.getPerson().getName(), Y9ThreadLocalHolder.getMap().get("requestURL"))));
        assertEquals(List.of("tenant1", "张三", "http://localhost/page"), seen);
        assertEquals("zhangsan", session.getAttribute("loginName"));
        assertEquals("tenant1", session.getAttribute("tenantId"));
        assertEquals("127.0.0.1", session.getAttribute("USER_CLIENT_IP"));
        // The test runs on the request's own thread, so empty slots here mean the filter cleared
        // them after the page.
        assertThreadLocalsCleared();
    }

    private static void assertThreadLocalsCleared() {
        assertNull(Y9ThreadLocalHolder.getMap());
        assertNull(Y9ThreadLocalHolder.getTenantId());
        assertNull(Y9ThreadLocalHolder.getTenantName());
        assertNull(Y9ThreadLocalHolder.getTenantLoginName());
        assertNull(Y9ThreadLocalHolder.getPerson());
        assertNull(Y9ThreadLocalHolder.getDeptId());
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {"net.garvolor.filter.RiseAntPathMatcher; **/public/**, ,**/*.css",
        "net.garvolor.filter.RiseContainMatcher; /public/, "})
    void ignoredUrlsPassWithoutSignInAndOthersGoToTheLoginWhateverTheirQuery(String matcher, String patterns) throws Exception {
        AuthenticationFilter authentication = new AuthenticationFilter();
        MockFilterConfig config = new MockFilterConfig(servletContext);
        config.addInitParameter("casServerLoginUrl", "http://localhost:9000/cas/login");
        config.addInitParameter("serverName", "http://localhost:8080");
        config.addInitParameter("ignoreUrlPatternType", matcher);
        config.addInitParameter("ignorePattern", patterns);
        authentication.init(config);

        MockFilterChain ignored = new MockFilterChain();
        authentication.doFilter(new MockHttpServletRequest("GET", "/app/public/a.html"), new MockHttpServletResponse(), ignored);
        // A request recorded on the chain means the filter passed it on without a sign-in.
        assertNotNull(ignored.getRequest());

        MockFilterChain signIn = new MockFilterChain();
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockHttpServletRequest orders = new MockHttpServletRequest("GET", "/app/orders");
        orders.setQueryString("next=/public/a.html");
        authentication.doFilter(orders, response, signIn);
        assertNull(signIn.getRequest());
        // No request on the chain and a redirect to the configured login URL with a service
        // parameter: the sign-in path.
        assertTrue(response.getRedirectedUrl().startsWith("http://localhost:9000/cas/login?service="));
    }

    @Test
    void postsTheOnlineUserAndTheAccessLogWithoutRedis() throws Exception {
        // With no redisTemplate bean, the filter posts both messages over HTTP to the local
        // server.
        request("/page", ATTRIBUTES, PAGE);

        assertEquals("zhangsan", JSON.readTree(received.get(ONLINE).get(0)).get("loginName").asText());
        assertEquals(1, received.get(LOG).size());
        Map<?, ?> log = JSON.readValue(received.get(LOG).get(0), Map.class);
        // 成功 marks a successful request and 出错 below marks a failed one; systemName comes from the
        // systemName setting.
        assertEquals("成功", log.get("success"));
        assertEquals("http://localhost/page", log.get("requestURL"));
        assertEquals("zhangsan", log.get("userName"));
        assertEquals("test", log.get("systemName"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void publishesOnRedisWhenTheApplicationHasARedisTemplate() throws Exception {
        RedisTemplate<Object, Object> redis = mock(RedisTemplate.class);
        // Registered after the filter's init, so the filter has to find the template through
        // Y9Context while the request runs.
        context.getBeanFactory().registerSingleton("redisTemplate", redis);

        request("/page", ATTRIBUTES, PAGE);

        verify(redis).convertAndSend(eq("y9_userOnline_message"), contains("\"loginName\":\"zhangsan\""));
        verify(redis).convertAndSend(eq("y9_accessLog_message"), contains("\"userName\":\"zhangsan\""));
        assertTrue(received.isEmpty());
    }

    @Test
    void sendsNothingForStaticFilesAndNoLogWhenTheResponseSaysSo() throws Exception {
        // A .js path counts as a static file, so neither the online user nor a log is sent.
        request("/app.js", ATTRIBUTES, PAGE);
        assertTrue(received.isEmpty());

        // The page sets the y9aoplog header, so the filter skips its own access log but still
        // reports the online user. The single ONLINE entry comes from this second request.
        request("/page", ATTRIBUTES, (request, response, chain) -> ((HttpServletResponse)response).setHeader("y9aoplog", "true"));
        assertEquals(1, received.get(ONLINE).size());
        assertNull(received.get(LOG));
    }

    @Test
    void logsAServletOrRuntimeExceptionAsAnErrorAndThrowsItOn() throws Exception {
        ServletException error = new ServletException("broken page");

        // The filter rethrows the very same exception object, not a wrapper.
        assertSame(error, assertThrows(ServletException.class, () -> request("/page", ATTRIBUTES, (request, response, chain) -> {
            throw error;
        })));

        Map<?, ?> log = JSON.readValue(received.get(LOG).get(0), Map.class);
        assertEquals("出错", log.get("success"));
        assertEquals("broken page", log.get("logMessage"));
        // throwable holds the stack trace text, which starts with the exception's class and
        // message.
        assertTrue(log.get("throwable").toString().startsWith("javax.servlet.ServletException: broken page"));
        // No online user is posted when the page fails, and the thread-locals are still cleared.
        assertNull(received.get(ONLINE));
        assertThreadLocalsCleared();

        // A RuntimeException takes the same path, and its log is the second entry.
        assertThrows(IllegalStateException.class, () -> request("/page", ATTRIBUTES, (request, response, chain) -> {
            throw new IllegalStateException("broken bean");
        }));
        log = JSON.readValue(received.get(LOG).get(1), Map.class);
        assertEquals("出错", log.get("success"));
        assertEquals("broken bean", log.get("logMessage"));
    }

    @Test
    void aPageThatInvalidatesTheSessionIsServedAndLogged() throws Exception {
        // The page invalidates the session itself. The response is still served, no online user is
        // posted, and the log records success.
        assertEquals("signed out", request("/logout", ATTRIBUTES, (request, response, chain) -> {
            ((HttpServletRequest)request).getSession().invalidate();
            response.getWriter().write("signed out");
        }).getContentAsString());

        assertNull(received.get(ONLINE));
        assertEquals("成功", JSON.readValue(received.get(LOG).get(0), Map.class).get("success"));
    }

    @Test
    void signOutDeletesTheNewestSessionOfTheTicketAndAllItsMappings() throws Exception {
        // An in-memory MongoDB, so the mapping storage and Spring Session's repository run against
        // a real driver.
        MongoServer server = new MongoServer(new MemoryBackend());
        try (MongoClient client = MongoClients.create(server.bindAndGetConnectionString())) {
            MongoTemplate mongo = new MongoTemplate(client, "test");
            MongoOperationsSessionRepository sessions = new MongoOperationsSessionRepository(mongo);
            // The storage finds MongoDB and the sessions under these bean names.
            context.getBeanFactory().registerSingleton("mongoTemplate4Public", mongo);
            context.getBeanFactory().registerSingleton("sessionRepository", sessions);
            MongoSession first = sessions.createSession();
            sessions.save(first);
            MongoSession newest = sessions.createSession();
            sessions.save(newest);
            SessionMappingStorage storage = this.storage.get();
            storage.addSessionById("ST-1", new MockHttpSession(servletContext, first.getId()));
            // The pause gives the second mapping a later creation time, so it is the newest one
            // for ST-1.
            Thread.sleep(5);
            storage.addSessionById("ST-1", new MockHttpSession(servletContext, newest.getId()));

            // An unknown ticket deletes nothing: the newest session and both mappings remain.
            storage.removeSessionByMappingId("ST-unknown");
            assertNotNull(sessions.findById(newest.getId()));
            assertEquals(2, mongo.getCollection("ticketSessionMapping").countDocuments());

            // The known ticket returns null and deletes only the newest session it mapped, keeping
            // the first. It also removes both mappings.
            assertNull(storage.removeSessionByMappingId("ST-1"));
            assertNull(sessions.findById(newest.getId()));
            assertNotNull(sessions.findById(first.getId()));
            assertEquals(0, mongo.getCollection("ticketSessionMapping").countDocuments());
        } finally {
            server.shutdownNow();
        }
    }
}

/*
 * Builds a Spring Boot application that puts the CAS client, MongoDB-backed Spring Session and the
 * filters in one order. Single sign-out runs at 0, then the CAS filters added by @EnableCasClient,
 * then Y9CommonFilter at 5, which finds the CAS assertion already in the thread-local. The index
 * page shows the user context that Y9CommonFilter filled. /public/hello serves as a page that the
 * configured ignore pattern can let through without sign-in.
 */
package net.garvolor.example;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.garvolor.filter.Y9CommonFilter;
import net.garvolor.filter.Y9HashMapBackedSessionMappingStorage;
import net.garvolor.model.Person;
import net.garvolor.y9.Y9Context;
import net.garvolor.y9.Y9ThreadLocalHolder;

import org.jasig.cas.client.boot.configuration.CasClientConfigurer;
import org.jasig.cas.client.boot.configuration.EnableCasClient;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.MongoConverter;
import org.springframework.session.config.annotation.web.http.EnableSpringHttpSession;
import org.springframework.session.data.mongo.MongoOperationsSessionRepository;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * A web application that signs in through CAS with the filters of one part (see the pom's
 * filter.part): sessions in MongoDB, single sign-out through Y9HashMapBackedSessionMappingStorage,
 * the user context from Y9CommonFilter.
 */
@SpringBootApplication
@EnableCasClient
@EnableSpringHttpSession
@RestController
public class ExampleApplication implements CasClientConfigurer {

    /**
     * No default is given, so startup fails when this property is missing.
     */
    @Value("${example.ignore-pattern}")
    private String ignorePattern;

    @Value("${example.ignore-url-pattern-type}")
    private String ignoreUrlPatternType;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public Y9Context y9Context() {
        return new Y9Context();
    }

    @Bean
    public MongoTemplate mongoTemplate4Public(MongoDatabaseFactory factory, MongoConverter converter) {
        return new MongoTemplate(factory, converter);
    }

    @Bean
    public MongoOperationsSessionRepository sessionRepository(MongoTemplate mongoTemplate4Public) {
        return new MongoOperationsSessionRepository(mongoTemplate4Public);
    }

    @Override
    public void configureAuthenticationFilter(FilterRegistrationBean authenticationFilter) {
        authenticationFilter.addInitParameter("ignorePattern", ignorePattern);
        authenticationFilter.addInitParameter("ignoreUrlPatternType", ignoreUrlPatternType);
    }

    /** After Spring Session's filter, so that the mapped session is the MongoDB one; before the CAS filters (1 to 4). */
    @Bean
    public FilterRegistrationBean<SingleSignOutFilter> singleSignOutFilter() {
        SingleSignOutFilter filter = new SingleSignOutFilter();
        // The storage is not a Spring bean, so nothing is injected into it.
        filter.setSessionMappingStorage(new Y9HashMapBackedSessionMappingStorage());
        FilterRegistrationBean<SingleSignOutFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setOrder(0);
        return registration;
    }

    /** After the CAS assertion thread-local filter (4). */
    @Bean
    public FilterRegistrationBean<Y9CommonFilter> y9CommonFilter() {
        FilterRegistrationBean<Y9CommonFilter> registration = new FilterRegistrationBean<>(new Y9CommonFilter());
        registration.setOrder(5);
        return registration;
    }

    @GetMapping(value = "/", produces = "text/html;charset=UTF-8")
    public String index(HttpSession session) {
        // Null when no person was found for the user, so each field below is guarded.
        Person person = Y9ThreadLocalHolder.getPerson();
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("loginName", session.getAttribute("loginName"));
        shown.put("tenantId", Y9ThreadLocalHolder.getTenantId());
        shown.put("name", person == null ? null : person.getName());
        shown.put("parentID", person == null ? null : person.getParentID());
        shown.put("deptId", Y9ThreadLocalHolder.getDeptId());
        // The values come from CAS attributes and are returned as HTML, so they are escaped.
        return HtmlUtils.htmlEscape(shown.toString());
    }

    @GetMapping(value = "/public/hello", produces = "text/plain;charset=UTF-8")
    public String hello() {
        return "This page needs no sign-in.";
    }
}

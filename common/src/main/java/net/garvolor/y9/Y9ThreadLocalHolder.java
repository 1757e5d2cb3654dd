/*
 * Holds six independent static thread-local slots, each with a getter that returns what the same
 * thread last set, or null. Servlet containers reuse threads, so clear has to run at the end of
 * every request, failing ones included. Otherwise the next request on that thread would read the
 * previous user's tenant, person and department.
 */
package net.garvolor.y9;

import java.util.Map;

import net.garvolor.model.Person;

/**
 * The current request's user context, per thread. Y9CommonFilter fills it and clears it after
 * the request.
 */
public class Y9ThreadLocalHolder {

    /**
     * Free-form request details; the filter puts at least the full request URL here under
     * requestURL.
     */
    private static final ThreadLocal<Map<String, Object>> MAP = new ThreadLocal<>();
    private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> TENANT_NAME = new ThreadLocal<>();
    private static final ThreadLocal<String> TENANT_LOGIN_NAME = new ThreadLocal<>();
    private static final ThreadLocal<Person> PERSON = new ThreadLocal<>();
    private static final ThreadLocal<String> DEPT_ID = new ThreadLocal<>();

    public static Map<String, Object> getMap() {
        return MAP.get();
    }

    public static void setMap(Map<String, Object> map) {
        MAP.set(map);
    }

    public static String getTenantId() {
        return TENANT_ID.get();
    }

    public static void setTenantId(String tenantId) {
        TENANT_ID.set(tenantId);
    }

    public static String getTenantName() {
        return TENANT_NAME.get();
    }

    public static void setTenantName(String tenantName) {
        TENANT_NAME.set(tenantName);
    }

    public static String getTenantLoginName() {
        return TENANT_LOGIN_NAME.get();
    }

    public static void setTenantLoginName(String tenantLoginName) {
        TENANT_LOGIN_NAME.set(tenantLoginName);
    }

    public static Person getPerson() {
        return PERSON.get();
    }

    public static void setPerson(Person person) {
        PERSON.set(person);
    }

    public static String getDeptId() {
        return DEPT_ID.get();
    }

    public static void setDeptId(String deptId) {
        DEPT_ID.set(deptId);
    }

    /**
     * Uses remove rather than set(null), so the entries leave the thread's map instead of staying
     * there as nulls.
     */
    public static void clear() {
        MAP.remove();
        TENANT_ID.remove();
        TENANT_NAME.remove();
        TENANT_LOGIN_NAME.remove();
        PERSON.remove();
        DEPT_ID.remove();
    }
}

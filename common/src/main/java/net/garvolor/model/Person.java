/*
 * Serializable so that it can live in a session stored outside the JVM, such as the MongoDB-backed
 * sessions of the example application.
 */
package net.garvolor.model;

import java.io.Serializable;

import lombok.Data;

/**
 * A person of the organisation, kept in the session as "loginPerson".
 */
@Data
public class Person implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String tenantID;
    private String loginName;
    private String name;
    private String parentID;
    private String guidPath;
    private String CAID;
    private String dn;
    private String email;
    private String mobile;
    /**
     * An int, so a person without a sex value reads 0.
     */
    private int sex;
    private String IDNum;
    private String avator;
    private String personType;
}

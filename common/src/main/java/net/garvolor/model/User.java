/*
 * Serializable for the same reason as Person, since it lives in the session. Besides the person's
 * fields, it carries the tenant's id, name and login name.
 */
package net.garvolor.model;

import java.io.Serializable;

import lombok.Data;

/**
 * The signed-in user, kept in the session as "y9User" and reported as online.
 */
@Data
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String loginName;
    private String guidPath;
    private String personID;
    private String tenantID;
    private String tenantLoginName;
    private String tenantName;
    private String CAID;
    private String email;
    private String mobile;
    private String dn;
    /**
     * An int, so a principal without a sex attribute gives 0, as the second filter test checks.
     */
    private int sex;
    private String name;
    private String parentID;
    private String IDNum;
    private String avator;
    private String personType;
}

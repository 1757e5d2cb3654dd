package net.garvolor.y9;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives code that Spring does not create (filters, CAS storages) the application's beans. The
 * application registers it as a bean.
 */
public class Y9Context implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    /**
     * @return the bean, or null when there is no context or no such bean
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name) {
        try {
            return applicationContext == null ? null : (T)applicationContext.getBean(name);
        } catch (BeansException e) {
            return null;
        }
    }

    /**
     * @return the bean, or null when there is no context or no such bean
     */
    public static <T> T getBean(Class<T> type) {
        try {
            return applicationContext == null ? null : applicationContext.getBean(type);
        } catch (BeansException e) {
            return null;
        }
    }
}

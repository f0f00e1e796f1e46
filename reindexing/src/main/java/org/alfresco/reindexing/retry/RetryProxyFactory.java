package org.alfresco.reindexing.retry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import lombok.experimental.UtilityClass;

import org.springframework.core.retry.RetryException;
import org.springframework.core.retry.RetryListener;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.core.retry.Retryable;
import org.springframework.util.backoff.BackOff;

/**
 * Wraps an object behind one of its interfaces so that every call of that interface is retried as
 * the back-off allows. Any exception thrown by the target is retried; once the back-off is used up,
 * the last exception reaches the caller unchanged.
 */
@UtilityClass
public class RetryProxyFactory {

    /**
     * Each proxy gets its own RetryTemplate. iface must be an interface the target implements,
     * since calls are forwarded by reflection on its methods.
     */
    public static <T> T createRetryProxy(T target, Class<T> iface, BackOff backOff, RetryListener retryListener) {
        RetryTemplate retryTemplate = new RetryTemplate(RetryPolicy.builder().backOff(backOff).build());
        retryTemplate.setRetryListener(retryListener);

        Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (self, method, args) -> {
            // equals, hashCode and toString are not repository calls: no retry for them.
            if (method.getDeclaringClass() == Object.class) {
                return invoke(target, method, args);
            }
            try {
                return retryTemplate.execute(new Retryable<Object>() {
                    @Override
                    public Object execute() throws Throwable {
                        return invoke(target, method, args);
                    }

                    @Override
                    public String getName() {
                        // Labels the retry in log lines, e.g. an interface Repo and a method find
                        // give "Repo.find".
                        return iface.getSimpleName() + "." + method.getName();
                    }
                });
            } catch (RetryException exception) {
                // Unwraps the template's exception so callers see what the target threw; the
                // wrapper itself is thrown only when it has no cause.
                throw exception.getCause() != null ? exception.getCause() : exception;
            }
        });
        return iface.cast(proxy);
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException exception) {
            // Rethrows the target's own exception instead of the reflection wrapper, so the retry
            // template sees the real failure.
            throw exception.getTargetException();
        }
    }
}

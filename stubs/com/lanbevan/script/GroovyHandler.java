package com.lanbevan.script;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the host program's script bridge, which runs a script's named handlers. Here a
 * handler is a public method of the listener with the handler's name and as many parameters as
 * values are given; a listener without one gets actionPerformed with the name as its command.
 */
public class GroovyHandler {
    private final ActionListener listener;
    private final String name;

    private GroovyHandler(ActionListener listener, String name) {
        this.listener = listener;
        this.name = name;
    }

    public static GroovyHandler getHandlerAction(ActionListener listener, String name, String[] paramNames) {
        return new GroovyHandler(listener, name);
    }

    /**
     * namesAndValues alternates names and values, for example {"path", path}.
     */
    public static Object invokeHandler(ActionListener listener, String name, Object[] namesAndValues) {
        Object[] values = new Object[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = namesAndValues[i * 2 + 1];
        }
        return getHandlerAction(listener, name, null).invoke(values);
    }

    public Object invoke(Object[] values) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == values.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(listener, values);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        listener.actionPerformed(new ActionEvent(listener, ActionEvent.ACTION_PERFORMED, name));
        return null;
    }
}

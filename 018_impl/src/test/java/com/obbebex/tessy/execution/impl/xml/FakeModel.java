/*
 * Builds test doubles of the model interfaces with java.lang.reflect.Proxy. fake answers methods
 * from a name-to-value map, matching by method name only, whatever the parameters. item adds a
 * name, a parent and a mutable child list, and appends the new item to its parent's children, so
 * trees built top-down can be walked both ways. A few methods are handled before the map is
 * consulted: equals, hashCode, toString, expand, collapse and getTestObject.
 */
package com.obbebex.tessy.execution.impl.xml;

import com.obbebex.tessy.model.common.api.TessyTreeItem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Project tree items for the XML tests: proxies of the model interfaces that answer the given
 * values, their name, parent and children, and null/0/false/empty for everything else.
 */
final class FakeModel {

    /**
     * Static helpers only; no instances.
     */
    private FakeModel() {
    }

    /**
     * Pass a null parent for the root. The caller's answers are stored after name, parent and
     * children, so they win when they name the same method.
     */
    static <T extends TessyTreeItem> T item(Class<T> type, String name, TessyTreeItem parent, Object... answers) {
        List<TessyTreeItem> children = new ArrayList<TessyTreeItem>();
        T item = fake(type, answers, "getName", name, "getParent", parent, "getChilds", children);
        // The parent's getChilds must answer a mutable list. That holds for parents built with
        // item; a parent made by fake alone would answer the empty immutable list, and add would
        // throw UnsupportedOperationException.
        if (parent != null) {
            @SuppressWarnings("unchecked")
            List<TessyTreeItem> siblings = parent.getChilds();
            siblings.add(item);
        }
        return item;
    }

    /**
     * Both arrays alternate a method name and its value. answers is stored after more, so on a
     * duplicate name the value from answers is kept.
     */
    static <T> T fake(Class<T> type, Object[] answers, Object... more) {
        final Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < more.length; i += 2) {
            values.put((String) more[i], more[i + 1]);
        }
        for (int i = 0; i < answers.length; i += 2) {
            values.put((String) answers[i], answers[i + 1]);
        }
        return type.cast(Proxy.newProxyInstance(FakeModel.class.getClassLoader(), new Class<?>[] { type },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        // Identity equality and hash keep proxies usable in lists and hash maps,
                        // and make list comparisons compare instances.
                        if (name.equals("equals")) {
                            return proxy == args[0];
                        } else if (name.equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        } else if (name.equals("toString")) {
                            // Gives the name, so an item shows by name in assertion messages.
                            return values.get("getName");
                        } else if ((name.equals("expand") || name.equals("collapse")) && args.length == 1) {
                            return args[0];
                        } else if (name.equals("getTestObject") && args != null) {
                            for (Object child : (List<?>) values.get("getChilds")) {
                                if (((TessyTreeItem) child).getName().equals(args[0])) {
                                    return child;
                                }
                            }
                            return null;
                        } else if (values.containsKey(name)) {
                            return values.get(name);
                        }
                        // Fallback by return type. Primitive boolean, int, long and double get
                        // false or zero, List and Set get empty immutable collections, and
                        // everything else gets null.
                        Class<?> r = method.getReturnType();
                        if (r == boolean.class) {
                            return false;
                        } else if (r == long.class || r == int.class) {
                            // The casts keep each branch boxed on its own. Without them, 0L and 0
                            // would be promoted to long, so an int method would get a Long, and
                            // the proxy would throw ClassCastException.
                            return r == long.class ? (Object) 0L : (Object) 0;
                        } else if (r == double.class) {
                            return 0.0;
                        } else if (r == List.class) {
                            return Collections.emptyList();
                        } else if (r == java.util.Set.class) {
                            return Collections.emptySet();
                        }
                        return null;
                    }
                }));
    }
}

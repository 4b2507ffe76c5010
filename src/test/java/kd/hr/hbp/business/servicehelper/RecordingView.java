/*
 * Stands in for a form view in tests through a JDK dynamic proxy. showTipNotification appends its
 * text to tips. getService hands out a client proxy that records each of its calls in actions.
 * Every other view method throws UnsupportedOperationException, so an unexpected call fails the
 * test.
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/** A form view playing the client: it records the tips shown and the client actions added. */
final class RecordingView {

    final List<String> tips = new ArrayList<>();
    /**
     * Keyed by the first argument passed to the client proxy. A repeated name keeps its first
     * position but takes the latest value.
     */
    final Map<String, Object> actions = new LinkedHashMap<>();
    final IFormView view;

    RecordingView() {
        IClientViewProxy clientProxy = (name, param) -> actions.put(name, param);
        view = (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(), new Class<?>[] {IFormView.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "showTipNotification":
                            tips.add((String) args[0]);
                            return null;
                        case "getService":
                            return args[0] == IClientViewProxy.class ? clientProxy : null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}

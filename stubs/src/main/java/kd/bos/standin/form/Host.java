// Stand-in for the Kingdee Cosmic platform: the console host's session: the open views, the current one, a pending confirmation and the output.
package kd.bos.standin.form;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.meta.MetadataRegistry;

/**
 * One session a JVM: views open on top of each other; the last one opened (and not closed) is the current one. A form
 * shown in a container of its parent (ShowType.InContainer) is embedded in the parent instead: the parent stays current
 * and the console's commands reach the embedded form through it.
 */
public final class Host {

    private static final Host INSTANCE = new Host(System.out);

    private final PrintStream out;
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, HostView> pages = new HashMap<>();
    private final Deque<HostView> stack = new ArrayDeque<>();
    private Confirm pending;
    private final java.util.List<String> downloads = new java.util.ArrayList<>();

    /** A confirmation waiting for the user's answer. */
    private static final class Confirm {
        final HostView view;
        final MessageBoxOptions options;
        final ConfirmCallBackListener listener;
        final String customValue;

        Confirm(HostView view, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
            this.view = view;
            this.options = options;
            this.listener = listener;
            this.customValue = customValue;
        }
    }

    private Host(PrintStream out) {
        this.out = out;
    }

    public static Host get() {
        return INSTANCE;
    }

    public void print(String line) {
        printed.add(line);
        out.println(line);
        out.flush();
    }

    /** Every line printed so far (what a test reads back). */
    public List<String> printed() {
        return printed;
    }

    /** The view the user works in, or null. */
    public HostView current() {
        return stack.peek();
    }

    HostView page(String pageId) {
        return pageId == null ? null : pages.get(pageId);
    }

    /**
     * Opens the form (a list for a ListShowParameter, a report for a report form) above the given parent, runs its
     * plug-ins' open events and makes it current; a form whose open events fail doesn't open.
     */
    public HostView open(FormShowParameter parameter, HostView parent) {
        String formId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId()
                : parameter.getFormId();
        JSONObject json = MetadataRegistry.json(formId);
        if (json == null) {
            throw new IllegalStateException("form " + formId + " has no metadata (metadata/" + formId + ".json)");
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormShowParameter().getFormId());
            parameter.setRootPageId(parent.getFormShowParameter().getRootPageId());
        } else if (parameter.getRootPageId() == null) {
            parameter.setRootPageId(parameter.getPageId());
        }
        HostView view;
        if (parameter instanceof ListShowParameter) {
            view = new HostListView((ListShowParameter) parameter, json, parent);
        } else if ("report".equals(json.getString("type"))) {
            view = new HostReportView(parameter, json, parent);
        } else {
            view = new HostView(parameter, json, parent);
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(json.getString("appId"));
        }
        // the platform hands custom parameters to the form as JSON: a map arrives as a JSONObject, a collection of
        // numbers or texts as a JSONArray
        for (Map.Entry<String, Object> param : parameter.getCustomParams().entrySet()) {
            Object value = param.getValue();
            if ((value instanceof Map && !(value instanceof JSONObject)) || (value instanceof java.util.Collection
                    && !(value instanceof com.alibaba.fastjson.JSONArray) && ((java.util.Collection<?>) value).stream()
                    .allMatch(item -> item instanceof Number || item instanceof String))) {
                param.setValue(com.alibaba.fastjson.JSON.toJSON(value));
            }
        }
        boolean embedded = parent != null && parameter.getOpenStyle().getShowType() == ShowType.InContainer;
        if (embedded) {
            parent.embed(view, parameter.getOpenStyle().getTargetKey());
        }
        pages.put(view.getPageId(), view);
        if (!embedded) {
            stack.push(view);
        }
        try {
            view.openView();
        } catch (RuntimeException | Error e) {
            stack.remove(view);
            pages.remove(view.getPageId());
            if (embedded) {
                parent.unembed(view);
            }
            throw e;
        }
        return view;
    }

    void closed(HostView view) {
        stack.remove(view);
        pages.remove(view.getPageId());
        if (view.parent != null) {
            view.parent.unembed(view);
        }
    }

    void askConfirm(HostView view, String message, MessageBoxOptions options, ConfirmCallBackListener listener,
            String customValue) {
        print("[confirm] " + message + "  (answer: yes | no)");
        pending = listener == null ? null : new Confirm(view, options, listener, customValue);
    }

    public boolean hasPendingConfirm() {
        return pending != null;
    }

    /**
     * Answers the pending confirmation: its listener's plug-in (or every plug-in of its form) gets confirmCallBack
     * with Yes for yes (also for an OK button, as the platform does), No or Cancel for no.
     */
    public void answer(boolean yes) {
        Confirm confirm = pending;
        pending = null;
        if (confirm == null) {
            print("  (no confirmation is waiting)");
            return;
        }
        boolean okCancel = confirm.options == MessageBoxOptions.OK || confirm.options == MessageBoxOptions.OKCancel;
        MessageBoxResult result = yes ? MessageBoxResult.Yes : okCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(confirm.view, confirm.listener.getCallBackId(), result,
                confirm.customValue);
        if (confirm.listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) confirm.listener.getPlugin()).confirmCallBack(event);
        } else {
            for (AbstractFormPlugin plugin : confirm.view.plugins()) {
                plugin.confirmCallBack(event);
            }
        }
    }

    void downloaded(String path) {
        downloads.add(path);
    }

    /** The file downloaded last under that name (a file name, no folder), or null. */
    public String download(String name) {
        for (int i = downloads.size() - 1; i >= 0; i--) {
            if (java.nio.file.Paths.get(downloads.get(i)).getFileName().toString().equals(name)) {
                return downloads.get(i);
            }
        }
        return null;
    }

    /** Drops a confirmation the user didn't answer. */
    public void dropPendingConfirm() {
        if (pending != null) {
            print("  (the confirmation was left unanswered)");
            pending = null;
        }
    }
}

// Stand-in for the Kingdee Cosmic platform: the console host: reads commands (a script or standard input) and prints what a user would see.
package kd.bos.standin.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;
import com.kingdee.bos.qing.api.customtable.interfaces.CustomHyperLinkAccessor;
import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.algo.AlgoXJobs;
import kd.bos.standin.db.H2;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;
import kd.bos.standin.form.Texts;
import kd.bos.standin.meta.MetadataRegistry;
import kd.bos.standin.schedule.BackgroundThreads;
import kd.bos.standin.schedule.PoolThreads;

/**
 * One command a line; "#" starts a comment. An exception of a command prints as "[error] message" and the run goes
 * on. Files named in a script are found relative to the script's folder.
 */
public final class Console {

    private static final String HELP = String.join("\n",
            "load FILE.json                       store rows: {\"entity\": [{\"field\": value, \"entry\": [{...}]}]}",
            "open FORM [PK] [NAME=VALUE...]       open a form (new data, or the row with that id or number) with custom parameters (a report's sortinfo=VALUE: its query's sort info)",
            "list FORM [NAME=VALUE...]            open the list of an entity",
            "set FIELD VALUE [ROW]                set a field (base data by number or id; \"null\" clears)",
            "set GRID \"FIELD OP VALUE and ...\"     set a filter grid's condition (OP: = <> > >= < <= in, not in, like...)",
            "click KEY | item KEY [TOOLBAR]       click a control | a toolbar item",
            "click TREE NODE | click FIELD ROW    click a tree's node (id, data or text) | an entry's cell",
            "f7 FIELD [ROW]                       open a base-data field's picker: its filter and rows",
            "select ROW... | select ENTRY ROW...  select list rows | entry rows of a form",
            "do OPERATION                         run an operation (save, delete, refresh, ...)",
            "upload KEY FILE                      upload a file (beside the script, or downloaded in this run) to a control",
            "ok | close                           return data to the parent and close | close",
            "yes | no                             answer the confirmation just shown",
            "show                                 the current form's fields, entries and control states",
            "call CLOUD APP SERVICE METHOD [JSON-ARGS]   call a micro-service (args: a JSON array)",
            "task CLASS [JSON-PARAMS]             run a schedule task or an upgrade service",
            "link CLASS [JSON-PARAMS]             click a Qing report's custom hyperlink (its accessor class) in the current form",
            "sql STATEMENT                        run SQL on the database and print its rows",
            "help | quit");

    private final Host host = Host.get();
    /** Where the files a command names are looked for: the script's folder, or the working directory. */
    private final Path base;

    private Console(Path base) {
        this.base = base;
    }

    public static void main(String[] args) throws IOException {
        // the packages that log through log4j (POI) log to the console's standard error without asking for an implementation
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Path script = args.length > 0 ? Paths.get(args[0]).toAbsolutePath() : null;
        Console console = new Console(script != null ? script.getParent() : Paths.get("").toAbsolutePath());
        if (script != null) {
            if (!Files.isReadable(script)) {
                System.err.println("can't read the script " + args[0]);
                System.exit(2);
            }
            List<String> lines = Files.readAllLines(script, StandardCharsets.UTF_8);
            for (String line : lines) {
                if (!console.run(line, true)) {
                    break;
                }
            }
        } else {
            boolean interactive = System.console() != null;
            if (interactive) {
                System.out.println("FAF console: type help for the commands.");
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            while (true) {
                if (interactive) {
                    System.out.print("faf> ");
                    System.out.flush();
                }
                String line = in.readLine();
                if (line == null || !console.run(line, !interactive)) {
                    break;
                }
            }
        }
        AlgoXJobs.awaitIdle();
        System.exit(0);
    }

    /** Runs one line; false ends the run. */
    private boolean run(String line, boolean echo) {
        String text = line.trim();
        if (text.isEmpty()) {
            return true;
        }
        if (echo) {
            host.print("> " + text);
        }
        if (text.startsWith("#")) {
            return true;
        }
        List<String> words = words(text);
        String command = words.get(0).toLowerCase();
        if ("quit".equals(command) || "exit".equals(command)) {
            return false;
        }
        if (!"yes".equals(command) && !"no".equals(command)) {
            host.dropPendingConfirm();
        }
        try {
            execute(command, words.subList(1, words.size()), text);
            AlgoXJobs.awaitIdle();
            BackgroundThreads.awaitIdle();
            PoolThreads.awaitQuiet();
            AlgoXJobs.awaitIdle();
            HostView current = host.current();
            if (current != null) {
                current.afterCommand();
            }
        } catch (RuntimeException | Error e) {
            host.print("[error] " + message(e));
            if (System.getenv("FAF_TRACE") != null) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private static String message(Throwable e) {
        Throwable cause = e;
        while ((cause instanceof InvocationTargetException || cause.getMessage() == null) && cause.getCause() != null) {
            cause = cause instanceof InvocationTargetException ? ((InvocationTargetException) cause).getTargetException()
                    : cause.getCause();
        }
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    private void execute(String command, List<String> args, String line) {
        switch (command) {
            case "help":
                host.print(HELP);
                return;
            case "load":
                need(args, 1, "load FILE.json");
                load(base.resolve(args.get(0)));
                return;
            case "open":
                need(args, 1, "open FORM [PK] [NAME=VALUE...]");
                JSONObject meta = MetadataRegistry.json(args.get(0));
                kd.bos.form.FormShowParameter form = meta != null && "report".equals(meta.getString("type"))
                        ? new kd.bos.report.ReportShowParameter() : new BillShowParameter();
                form.setFormId(args.get(0));
                if (args.size() > 1 && !args.get(1).contains("=")) {
                    ((BillShowParameter) form).setPkId(ConsoleValues.reference(args.get(0), args.get(1)));
                }
                customParams(form, args);
                if (form instanceof kd.bos.report.ReportShowParameter && form.getCustomParam("sortinfo") != null) {
                    ((kd.bos.report.ReportShowParameter) form).getQueryParam().setSortInfo(form.getCustomParam("sortinfo").toString());
                }
                host.open(form, host.current());
                return;
            case "list":
                need(args, 1, "list FORM");
                ListShowParameter list = new ListShowParameter();
                list.setFormId("bos_list");
                list.setBillFormId(args.get(0));
                customParams(list, args);
                host.open(list, null);
                return;
            case "set":
                need(args, 2, "set FIELD VALUE [ROW]");
                current().forKey(args.get(0)).set(args.get(0), args.get(1), args.size() > 2 ? Integer.parseInt(args.get(2)) : -1);
                return;
            case "click":
                need(args, 1, "click KEY [NODE|ROW]");
                if (args.size() > 1) {
                    current().forKey(args.get(0)).click(args.get(0), args.get(1));
                } else {
                    current().forKey(args.get(0)).click(args.get(0));
                }
                return;
            case "item":
                need(args, 1, "item KEY [TOOLBAR]");
                current().forItem(args.size() > 1 ? args.get(1) : null).itemClick(args.get(0), args.size() > 1 ? args.get(1) : null);
                return;
            case "f7":
                need(args, 1, "f7 FIELD [ROW]");
                current().forKey(args.get(0)).f7(args.get(0), args.size() > 1 ? Integer.parseInt(args.get(1)) : -1);
                return;
            case "select":
                need(args, 1, "select ROW...");
                current().forSelect(args.get(0)).select(args.toArray(new String[0]));
                return;
            case "do":
                need(args, 1, "do OPERATION");
                current().forOperation(args.get(0)).invokeOperation(args.get(0));
                return;
            case "upload":
                need(args, 2, "upload KEY FILE");
                current().forKey(args.get(0)).upload(args.get(0), uploadPath(args.get(1)));
                return;
            case "ok":
                current().ok();
                return;
            case "close":
                current().close();
                return;
            case "yes":
            case "no":
                host.answer("yes".equals(command));
                return;
            case "show":
                current().show();
                return;
            case "call":
                call(line);
                return;
            case "task":
                task(line);
                return;
            case "link":
                link(line);
                return;
            case "sql":
                sql(rest(line, 1));
                return;
            default:
                throw new IllegalArgumentException("unknown command " + command + " (help lists the commands)");
        }
    }

    /** NAME=VALUE words become custom parameters: a number as a long, true/false as a boolean, ENTITY:NUMBER as the id of that row, else the text. */
    private static void customParams(kd.bos.form.FormShowParameter parameter, List<String> args) {
        for (String arg : args.subList(1, args.size())) {
            int eq = arg.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = arg.substring(eq + 1);
            int colon = value.indexOf(':');
            Object param = value.matches("-?\\d+") ? (Object) Long.valueOf(value)
                    : "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value)
                    : colon > 0 ? ConsoleValues.reference(value.substring(0, colon), value.substring(colon + 1)) : value;
            parameter.setCustomParam(arg.substring(0, eq), param);
        }
    }

    /** A file beside the script (or in the working directory), else a file this run downloaded under that name. */
    private String uploadPath(String name) {
        Path file = base.resolve(name);
        String downloaded = Files.exists(file) ? null : host.download(name);
        return downloaded != null ? downloaded : file.toString();
    }

    private HostView current() {
        HostView view = host.current();
        if (view == null) {
            throw new IllegalStateException("no form is open (open FORM or list FORM first)");
        }
        return view;
    }

    private static void need(List<String> args, int count, String usage) {
        if (args.size() < count) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    // ---- load

    /** Stores the rows of each entity (in the file's order, an entity at a time) through the ORM. */
    private void load(Path file) {
        String text;
        try {
            text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("can't read " + file + ": " + e.getMessage(), e);
        }
        ConsoleValues.load(text, (entity, objects) -> {
            List<String> saved = new ArrayList<>();
            for (DynamicObject object : objects) {
                saved.add(Texts.value(object));
            }
            host.print("[result] loaded " + objects.size() + " " + entity + " row(s): " + Texts.join(saved, ", "));
        });
    }

    // ---- call, task, sql

    /** call CLOUD APP SERVICE METHOD [JSON-ARGS]: the JSON array's items become the method's parameter types. */
    private void call(String line) {
        List<String> words = Arrays.asList(line.trim().split("\\s+"));
        if (words.size() < 5) {
            throw new IllegalArgumentException("usage: call CLOUD APP SERVICE METHOD [JSON-ARGS]");
        }
        String cloud = words.get(1);
        String app = words.get(2);
        String serviceName = words.get(3);
        String methodName = words.get(4);
        String json = rest(line, 5);
        Object parsed = json.isEmpty() ? new JSONArray() : JSON.parse(json, Feature.OrderedField);
        List<Object> raw = parsed instanceof JSONArray ? (JSONArray) parsed : Arrays.asList(parsed);
        Object service = service(cloud, app, serviceName);
        Object[] args = null;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == raw.size()) {
                try {
                    args = convert(raw, method.getGenericParameterTypes());
                    break;
                } catch (RuntimeException e) {
                    args = null;
                }
            }
        }
        if (args == null) {
            throw new IllegalArgumentException(serviceName + " has no method " + methodName + " taking these "
                    + raw.size() + " argument(s)");
        }
        Object result = DispatchServiceHelper.invokeBizService(cloud, app, serviceName, methodName, args);
        AlgoXJobs.awaitIdle();
        host.print("[result] " + format(result));
    }

    private static Object service(String cloud, String app, String serviceName) {
        String factory = "kd." + cloud + "." + app + ".mservice.ServiceFactory";
        try {
            return Class.forName(factory).getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no application " + cloud + "/" + app + " (" + factory + ")");
        } catch (InvocationTargetException e) {
            throw e.getTargetException() instanceof RuntimeException ? (RuntimeException) e.getTargetException()
                    : new IllegalStateException(e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object[] convert(List<Object> raw, Type[] types) {
        Object[] args = new Object[raw.size()];
        for (int i = 0; i < args.length; i++) {
            Object stored = storedRows(raw.get(i), types[i]);
            args[i] = stored != null ? stored : TypeUtils.cast(raw.get(i), types[i], ParserConfig.getGlobalInstance());
        }
        return args;
    }

    /**
     * A DynamicObject argument is given as "ENTITY:ROW" (ROW a number or an id): the stored row; a map of them as a
     * list of those, keyed by the rows' ids. Null for arguments of other types.
     */
    private static Object storedRows(Object raw, Type type) {
        if (type == DynamicObject.class && raw instanceof String) {
            return storedRow((String) raw);
        }
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Map.class
                && ((ParameterizedType) type).getActualTypeArguments()[1] == DynamicObject.class && raw instanceof JSONArray) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Object item : (JSONArray) raw) {
                DynamicObject row = storedRow(String.valueOf(item));
                rows.put(row.getPkValue(), row);
            }
            return rows;
        }
        return null;
    }

    private static DynamicObject storedRow(String text) {
        int colon = text.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("a row is given as ENTITY:ROW, not " + text);
        }
        String entity = text.substring(0, colon);
        return BusinessDataServiceHelper.loadSingle(ConsoleValues.reference(entity, text.substring(colon + 1)), entity);
    }

    private static String format(Object result) {
        if (result == null) {
            return "null";
        }
        if (result instanceof DynamicObject || result instanceof DynamicObjectCollection) {
            return Texts.value(result);
        }
        if (result instanceof String || result instanceof Number || result instanceof Boolean) {
            return result.toString();
        }
        try {
            return JSON.toJSONString(plain(result), SerializerFeature.DisableCircularReferenceDetect,
                    SerializerFeature.WriteDateUseDateFormat);
        } catch (RuntimeException | StackOverflowError e) {
            return result.toString();
        }
    }

    /** Maps, lists and arrays with their items made readable: base data as "number [id]", a data set's row as its values, a row meta as its field names. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return Texts.value(value);
        }
        if (value instanceof AbstractRow) {
            return plain(((AbstractRow) value).values());
        }
        if (value instanceof RowMeta) {
            return Arrays.asList(((RowMeta) value).getFieldNames());
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }

    /** task CLASS [JSON-PARAMS]: a schedule task's execute, or an upgrade service's afterExecuteSqlWithResult. */
    private void task(String line) {
        List<String> words = Arrays.asList(line.trim().split("\\s+"));
        if (words.size() < 2) {
            throw new IllegalArgumentException("usage: task CLASS [JSON-PARAMS]");
        }
        String className = words.get(1);
        String json = rest(line, 2);
        Map<String, Object> params = json.isEmpty() ? new HashMap<>() : JSON.parseObject(json, Feature.OrderedField);
        Object instance;
        try {
            instance = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalArgumentException("can't load " + className + ": " + e, e);
        }
        if (instance instanceof AbstractTask) {
            ((AbstractTask) instance).execute(RequestContext.get(), params);
            AlgoXJobs.awaitIdle();
            host.print("[result] task " + className + " done");
        } else if (instance instanceof IUpgradeService) {
            UpgradeResult result = ((IUpgradeService) instance).afterExecuteSqlWithResult(text(params, "ver"),
                    text(params, "iteration"), text(params, "dbKey"), text(params, "sqlFileName"));
            AlgoXJobs.awaitIdle();
            host.print("[result] upgrade " + (result.isSuccess() ? "succeeded" : "failed")
                    + (result.getLog() == null || result.getLog().isEmpty() ? "" : ": " + result.getLog())
                    + (result.getErrorInfo() == null || result.getErrorInfo().isEmpty() ? "" : " (" + result.getErrorInfo() + ")"));
        } else {
            throw new IllegalArgumentException(className + " is neither a schedule task (AbstractTask) nor an upgrade service");
        }
    }

    /**
     * link CLASS [JSON-PARAMS]: the accessor names its parameters, each takes the JSON's value of its name (a list of
     * values as [{"_value": ...}, ...]), and jump runs with the current form as the context's "view".
     */
    private void link(String line) {
        List<String> words = Arrays.asList(line.trim().split("\\s+"));
        if (words.size() < 2) {
            throw new IllegalArgumentException("usage: link CLASS [JSON-PARAMS]");
        }
        String json = rest(line, 2);
        Map<String, Object> values = json.isEmpty() ? new HashMap<>() : JSON.parseObject(json, Feature.OrderedField);
        CustomHyperLinkAccessor accessor;
        try {
            accessor = (CustomHyperLinkAccessor) Class.forName(words.get(1)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            throw new IllegalArgumentException("can't load the hyperlink accessor " + words.get(1) + ": " + e, e);
        }
        Map<String, CustomHyperParam> params = accessor.initParams();
        for (String name : values.keySet()) {
            if (!params.containsKey(name)) {
                throw new IllegalArgumentException("the link takes no parameter " + name + " (it takes " + params.keySet() + ")");
            }
            params.get(name).setValue(values.get(name));
        }
        Map<String, Object> context = new HashMap<>();
        context.put("view", current());
        accessor.jump(params, context);
    }

    private static String text(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? null : value.toString();
    }

    /** Runs the statement on the database (every described entity's table exists); a query prints its rows. */
    private void sql(String statement) {
        if (statement.isEmpty()) {
            throw new IllegalArgumentException("usage: sql STATEMENT");
        }
        MetadataRegistry.ensureAllTables();
        try (Statement sql = H2.connection().createStatement()) {
            if (sql.execute(statement)) {
                try (ResultSet rows = sql.getResultSet()) {
                    ResultSetMetaData meta = rows.getMetaData();
                    List<String> names = new ArrayList<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        names.add(meta.getColumnLabel(i).toLowerCase());
                    }
                    host.print("  " + Texts.join(names, " | "));
                    int count = 0;
                    while (rows.next()) {
                        List<String> values = new ArrayList<>();
                        for (int i = 1; i <= names.size(); i++) {
                            values.add(Texts.value(rows.getObject(i)));
                        }
                        host.print("  " + Texts.join(values, " | "));
                        count++;
                    }
                    host.print("[result] " + count + " row(s)");
                }
            } else {
                MetadataRegistry.tablesChanged();
                host.print("[result] " + sql.getUpdateCount() + " row(s) changed");
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    // ---- words

    /** The words of a line; "double quotes" keep spaces in a word. */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    /** The line after its first n words, as typed. */
    private static String rest(String line, int n) {
        String text = line.trim();
        for (int i = 0; i < n && !text.isEmpty(); i++) {
            int space = text.indexOf(' ');
            int tab = text.indexOf('\t');
            int end = space < 0 ? tab : tab < 0 ? space : Math.min(space, tab);
            text = end < 0 ? "" : text.substring(end).trim();
        }
        return text;
    }
}

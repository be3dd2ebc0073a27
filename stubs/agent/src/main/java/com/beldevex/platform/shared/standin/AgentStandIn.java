// Stands in for the agent that runs the steps of a flow: it runs one step as the agent does (see the class comment).
package com.beldevex.platform.shared.standin;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.BeldevexAction;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.Step;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.datamodel.results.ExtendedBooleanResult;
import com.beldevex.platform.shared.flowcontrol.FlowManager;
import com.beldevex.platform.shared.flowcontrol.FlowManagerWrapperImpl;
import com.beldevex.platform.shared.lifecycle.LifecycleManagerFactory;
import com.beldevex.platform.shared.parameter.InParameterPlaceHolder;
import com.beldevex.platform.shared.parameter.Parameter;
import com.jniwrapper.win32.host.JdkPlatform;

/**
 * Stands in for the agent that runs the steps of a flow: it runs ONE step, as the agent does.
 * <pre>
 * java &lt;exports&gt; -cp &lt;classpath&gt; com.beldevex.platform.shared.standin.AgentStandIn &lt;action class&gt; [field=value ...]
 * </pre>
 * The step is built, {@link Action#initialize()}d, given a parent {@link Step} titled with its
 * {@link ActionDescriptor} name, its fields are set from the texts (converted to the field's type),
 * then localPreExecution(), execute(), setResult(..) and localPostExecution() run. A
 * {@link BeldevexAction} runs through executeAction(). main() prints RESULT=, DESCRIPTION= and
 * every out field, and exits 0 on a true result.
 * <p>
 * Texts: arrays split on ',' (a two-dimensional array: rows on ';', cells on ','); an enum by its
 * name (any case, spaces for '_') or its display text; a Result as "true|false[:description]"; a
 * Date as "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or milliseconds; the text &lt;null&gt; gives null; an
 * empty text gives null for a type other than String and arrays. A field of a flow {@link Parameter}
 * type gets the flow's parameter at the path the text names (the flow's parameters are read from
 * the file of the system property beldevex.flow.parameters), bound to the field as the flow binds
 * it.
 */
public final class AgentStandIn {
    private static final Logger _log = LoggerFactory.getLogger(AgentStandIn.class);

    /** The text that stands for null, for any field type. */
    public static final String NULL_TEXT = "<null>";

    static {
        // the Windows host stand-in is chosen by os.name; the JDK must still start processes as on this machine
        JdkPlatform.prepare();
    }

    private static final ObjectMapper JSON = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy" };

    private AgentStandIn() {
    }

    /** The outcome of one step run. */
    public static final class Run {
        /** the step instance after its run */
        public final Object step;
        /** the result it ended with (may be null for an evaluator that set none) */
        public final Result result;

        Run(Object step, Result result) {
            this.step = step;
            this.result = result;
        }

        /** Reads a field (any visibility, whole class hierarchy) of the step. */
        public Object out(String field) {
            Field f = findField(step.getClass(), field);
            if (f == null) {
                throw new IllegalArgumentException("No field [" + field + "] in " + step.getClass().getName());
            }
            try {
                return f.get(Modifier.isStatic(f.getModifiers()) ? null : step);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read field [" + field + "]", e);
            }
        }
    }

    /**
     * Runs one step as the agent does, each assignment "field=value" giving a field its value as
     * text.
     */
    public static Run run(String actionClass, String... assignments) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        for (String assignment : assignments) {
            int eq = assignment.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("Expected field=value, got [" + assignment + "]");
            }
            fields.put(assignment.substring(0, eq), assignment.substring(eq + 1));
        }
        return run(actionClass, fields);
    }

    /**
     * Same, with field values given as objects. A String given to a field of another type is
     * converted as a command-line text is.
     */
    public static Run run(String actionClass, Map<String, Object> fields) {
        Object step = instantiate(actionClass);
        if (step instanceof Action) {
            Action action = (Action) step;
            action.initialize();
            Step parent = new Step();
            parent.setStepTitle(actionName(step.getClass()));
            parent.setStepId(step.getClass().getSimpleName());
            parent.setAction(action);
        }
        ArrayList<InParameterPlaceHolder> bound = new ArrayList<InParameterPlaceHolder>();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Field f = findField(step.getClass(), e.getKey());
            if (f != null && Parameter.class.isAssignableFrom(f.getType()) && e.getValue() instanceof String
                    && !NULL_TEXT.equals(e.getValue())) {
                String path = (String) e.getValue();
                setField(step, e.getKey(), flowParameter(path));
                bound.add(new InParameterPlaceHolder(path, e.getKey()));
            } else {
                setField(step, e.getKey(), e.getValue());
            }
        }
        if (!bound.isEmpty() && step instanceof Action) {
            ((Action) step).setInParameters(bound);
        }
        Result result;
        if (step instanceof Action) {
            result = runAction((Action) step);
        } else if (step instanceof BeldevexAction) {
            try {
                result = ((BeldevexAction) step).executeAction();
            } catch (Throwable t) {
                _log.error("The step failed: " + t, t);
                result = new BooleanResult(false, "Exception: " + t, t);
            }
        } else {
            throw new IllegalArgumentException(actionClass + " is not a step (neither an Action nor a BeldevexAction)");
        }
        return new Run(step, result);
    }

    private static Parameter flowParameter(String path) {
        try {
            return new FlowManagerWrapperImpl().getMyParameterResolver().resolveParameter(path);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("No flow parameter [" + path + "]: " + e.getMessage());
        }
    }

    private static Result runAction(Action action) {
        try {
            action.localPreExecution();
            Result r = action.execute();
            action.setResult(r);
        } catch (Throwable t) {
            _log.error("The step failed: " + t, t);
            action.setResult(new BooleanResult(false, "Exception: " + t, t));
        } finally {
            try {
                action.localPostExecution();
            } catch (Throwable t) {
                _log.error("localPostExecution failed: " + t, t);
            }
        }
        return action.getResult();
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: AgentStandIn <fully.qualified.ActionClass> [field=value ...]");
            System.exit(2);
        }
        if (LifecycleManagerFactory.getManager().isRestarted()) {
            // Started again by LifecycleManager.restart(): the flow goes on after the step that restarted the agent.
            System.out.println("RESULT=true");
            System.out.println("DESCRIPTION=Agent restarted; the flow resumes after the step that restarted it");
            System.exit(0);
        }
        int code;
        try {
            Run run = run(args[0], Arrays.copyOfRange(args, 1, args.length));
            print(run);
            code = run.result != null && run.result.isResult() ? 0 : 1;
        } catch (IllegalArgumentException e) {
            System.err.println("ERROR: " + e.getMessage());
            code = 2;
        }
        System.out.flush();
        if (FlowManager.getMyFlowController().isPaused()) {
            // The step paused the flow to stop or restart the agent: the lifecycle manager ends this process.
            try {
                LifecycleManagerFactory.getManager().awaitEnd(10000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        System.exit(code);
    }

    private static void print(Run run) {
        Result r = run.result;
        System.out.println("RESULT=" + (r == null ? "<none>" : String.valueOf(r.isResult())));
        System.out.println("DESCRIPTION=" + (r == null ? "" : r.getDescription()));
        if (r instanceof ExtendedBooleanResult) {
            System.out.println(r);
        }
        if (r != null && r.getException() != null) {
            r.getException().printStackTrace();
        }
        Set<String> seen = new HashSet<String>();
        for (Class<?> c = run.step.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                ParameterDescriptor d = f.getAnnotation(ParameterDescriptor.class);
                // a public field without a descriptor is what a server reads back (a configuration response)
                boolean response = d == null && Modifier.isPublic(f.getModifiers());
                if (!response && (d == null || !d.out() || d.hidden()) || Modifier.isStatic(f.getModifiers()) || !seen.add(f.getName())) {
                    continue;
                }
                f.setAccessible(true);
                try {
                    System.out.println(f.getName() + "=" + (response ? JSON.writeValueAsString(f.get(run.step)) : format(f.get(run.step))));
                } catch (IOException e) {
                    System.out.println(f.getName() + "=<unreadable: " + e.getMessage() + ">");
                } catch (IllegalAccessException e) {
                    System.out.println(f.getName() + "=<unreadable>");
                }
            }
        }
    }

    private static String format(Object value) {
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items.toString();
        }
        return String.valueOf(value);
    }

    private static String actionName(Class<?> c) {
        ActionDescriptor d = c.getAnnotation(ActionDescriptor.class);
        return d != null ? d.name() : c.getSimpleName();
    }

    private static Object instantiate(String actionClass) {
        try {
            Class<?> c = Class.forName(actionClass, true, Thread.currentThread().getContextClassLoader());
            if (Modifier.isAbstract(c.getModifiers())) {
                throw new IllegalArgumentException(actionClass + " is abstract");
            }
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No class " + actionClass);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(actionClass + " has no no-arg constructor");
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException("Cannot build " + actionClass + ": " + cause, cause);
        }
    }

    static Field findField(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static void setField(Object step, String name, Object value) {
        Field f = findField(step.getClass(), name);
        if (f == null || Modifier.isStatic(f.getModifiers())) {
            throw new IllegalArgumentException("No field [" + name + "] in " + step.getClass().getName());
        }
        ParameterDescriptor d = f.getAnnotation(ParameterDescriptor.class);
        if (d == null || !d.in() || d.hidden()) {
            _log.debug("Setting [" + name + "], which is not a visible input of " + step.getClass().getSimpleName());
        }
        Object converted = value instanceof String && f.getType() != String.class
                ? convert((String) value, f.getType(), name) : value;
        if (NULL_TEXT.equals(value)) {
            converted = null;
        }
        if (converted == null && f.getType().isPrimitive()) {
            throw new IllegalArgumentException("The field [" + name + "] (" + f.getType() + ") can't be null");
        }
        try {
            f.set(step, converted);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot set [" + name + "] (" + f.getType().getSimpleName() + ") to ["
                    + value + "]: " + e.getMessage());
        }
    }

    /** Converts a command-line text to a value of the given type. */
    static Object convert(String text, Class<?> type, String field) {
        if (text == null || NULL_TEXT.equals(text)) {
            return null;
        }
        try {
            if (type == String.class || type == Object.class || type == Serializable.class) {
                return text;
            }
            if (type.isArray()) {
                return convertArray(text, type, field);
            }
            String t = text.trim();
            if (t.isEmpty() && !type.isPrimitive()) {
                return null;
            }
            if (type == boolean.class || type == Boolean.class) {
                if (!t.equalsIgnoreCase("true") && !t.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException("expected true or false");
                }
                return Boolean.valueOf(t);
            }
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(t);
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf(t);
            }
            if (type == double.class || type == Double.class) {
                return Double.valueOf(t);
            }
            if (type == float.class || type == Float.class) {
                return Float.valueOf(t);
            }
            if (type == short.class || type == Short.class) {
                return Short.valueOf(t);
            }
            if (type == byte.class || type == Byte.class) {
                return Byte.valueOf(t);
            }
            if (type == char.class || type == Character.class) {
                if (text.length() != 1) {
                    throw new IllegalArgumentException("expected one character");
                }
                return text.charAt(0);
            }
            if (type == Number.class) {
                BigDecimal n = new BigDecimal(t);
                if (n.scale() <= 0 && n.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
                    return n.longValueExact();
                }
                return n.doubleValue();
            }
            if (type == Password.class) {
                return new Password(text);
            }
            if (type == Date.class) {
                return parseDate(t);
            }
            if (type == File.class) {
                return new File(text);
            }
            if (type.isEnum()) {
                return enumConstant(t, type);
            }
            if (Result.class.isAssignableFrom(type) && type.isAssignableFrom(BooleanResult.class)) {
                int colon = t.indexOf(':');
                String flag = colon < 0 ? t : t.substring(0, colon);
                if (!flag.equalsIgnoreCase("true") && !flag.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException("expected true|false[:description]");
                }
                return new BooleanResult(Boolean.parseBoolean(flag), colon < 0 ? null : text.substring(text.indexOf(':') + 1));
            }
            if (t.startsWith("@") && t.indexOf(' ') > 0) {
                // another type is written "@fully.qualified.Class {json}", e.g. a configuration request
                Class<?> c = Class.forName(t.substring(1, t.indexOf(' ')), true, Thread.currentThread().getContextClassLoader());
                if (!type.isAssignableFrom(c)) {
                    throw new IllegalArgumentException(c.getName() + " is not a " + type.getName());
                }
                return JSON.readValue(t.substring(t.indexOf(' ') + 1), c);
            }
            Method valueOf = publicStatic(type, "valueOf");
            if (valueOf != null) {
                return valueOf.invoke(null, t);
            }
            Constructor<?> ctor = type.getConstructor(String.class);
            return ctor.newInstance(text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot convert [" + text + "] for the field [" + field + "] ("
                    + type.getSimpleName() + "): " + e.getMessage());
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("The field [" + field + "] has the type " + type.getName()
                    + ", which a text can't give (write it \"@class {json}\")");
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot convert [" + text + "] for the field [" + field + "] ("
                    + type.getSimpleName() + "): " + e.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot convert [" + text + "] for the field [" + field + "] ("
                    + type.getSimpleName() + "): " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    private static Method publicStatic(Class<?> type, String name) {
        try {
            Method m = type.getMethod(name, String.class);
            return Modifier.isStatic(m.getModifiers()) && type.isAssignableFrom(m.getReturnType()) ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object convertArray(String text, Class<?> type, String field) {
        Class<?> component = type.getComponentType();
        if (text.isEmpty()) {
            return Array.newInstance(component, 0);
        }
        String[] items = component.isArray() ? text.split(";", -1) : text.split(",", -1);
        Object array = Array.newInstance(component, items.length);
        for (int i = 0; i < items.length; i++) {
            Object item = convert(items[i], component, field + "[" + i + "]");
            if (item == null && component.isPrimitive()) {
                throw new IllegalArgumentException("Cannot convert [" + text + "] for the field [" + field
                        + "]: the item " + i + " is empty");
            }
            Array.set(array, i, item);
        }
        return array;
    }

    private static Date parseDate(String t) {
        if (t.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(t));
        }
        for (String format : DATE_FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(format);
            f.setLenient(false);
            try {
                return f.parse(t);
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("expected a date as yyyy-MM-dd HH:mm:ss, yyyy-MM-dd or milliseconds");
    }

    private static Object enumConstant(String t, Class<?> type) {
        Object[] constants = type.getEnumConstants();
        String underscored = t.replace(' ', '_');
        for (Object c : constants) {
            if (((Enum<?>) c).name().equals(t)) {
                return c;
            }
        }
        for (Object c : constants) {
            String name = ((Enum<?>) c).name();
            if (name.equalsIgnoreCase(t) || name.equalsIgnoreCase(underscored)) {
                return c;
            }
        }
        for (Object c : constants) {
            if (c.toString().equalsIgnoreCase(t)) {
                return c;
            }
        }
        List<String> names = new ArrayList<String>();
        for (Object c : constants) {
            names.add(((Enum<?>) c).name());
        }
        throw new IllegalArgumentException("expected one of " + names);
    }
}

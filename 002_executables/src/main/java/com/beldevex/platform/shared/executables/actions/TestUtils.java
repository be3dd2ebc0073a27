/*
 * Builds XML test templates for an Action and writes them to a file. Each template is a
 * StepTestBean holding a Step that wraps the action, a folder of parameters, in and out
 * placeholders that point at those parameters, expected output values and an expected Result. The
 * bean is serialized with the XStream streamer from XStreamPersistencyUtils. The three-argument
 * createTestXml derives everything by reflection from the action's @ParameterDescriptor fields,
 * using typeToParameterMap to pick a parameter class for each field type. The two-argument
 * createTestXml builds a fixed sample set and borrows only field names from the action. Both paths
 * replace the action's in and out parameter lists as a side effect.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.Step;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.db.DbConnector;
import com.beldevex.platform.shared.parameter.InParameterPlaceHolder;
import com.beldevex.platform.shared.parameter.OutParameterPlaceHolder;
import com.beldevex.platform.shared.parameter.Parameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.BooleanArrayParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.DateParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.DbConnectorParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.DoubleArrayParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.FolderParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.IntegerArrayParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.PrimitiveBoolArrayParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.PrimitiveDoubleArrayParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.PrimitiveIntArrayParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.StringArrayParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.StringValueParameter;
import com.beldevex.platform.shared.parameter.parameters.runtime.BooleanParameter;
import com.beldevex.platform.shared.parameter.parameters.runtime.DoubleParameter;
import com.beldevex.platform.shared.parameter.parameters.runtime.IntegerParameter;
import com.beldevex.platform.shared.parameter.parameters.runtime.ResultParameter;
import com.beldevex.platform.shared.persistency.XStreamPersistencyUtils;
import com.beldevex.platform.shared.temp.StepTestBean;
import com.beldevex.platform.shared.utils.FileUtils;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TestUtils {
    /**
     * Maps a field's exact Java type to the Parameter class that holds its value; fields whose
     * type has no entry are skipped when templates are built. Each mapped class needs a public
     * constructor taking a String key, because generateFullExample creates instances reflectively.
     * Lookup uses the exact class, so a subclass of Date or Result finds no entry.
     */
    private static HashMap<Class, Class> typeToParameterMap;

    static {
        typeToParameterMap = new HashMap<Class, Class>();
        typeToParameterMap.put(String.class, StringValueParameter.class);
        typeToParameterMap.put(String[].class, StringArrayParameter.class);
        typeToParameterMap.put(Integer.class, IntegerParameter.class);
        typeToParameterMap.put(Integer.class, IntegerParameter.class);
        typeToParameterMap.put(Integer[].class, IntegerArrayParameter.class);
        typeToParameterMap.put(int[].class, PrimitiveIntArrayParameter.class);
        // Primitive and boxed forms share one parameter class, so an int field and an Integer
        // field both produce an IntegerParameter.
        typeToParameterMap.put(int.class, IntegerParameter.class);
        typeToParameterMap.put(boolean.class, BooleanParameter.class);
        typeToParameterMap.put(boolean[].class, PrimitiveBoolArrayParameter.class);
        typeToParameterMap.put(Boolean[].class, BooleanArrayParameter.class);
        typeToParameterMap.put(Boolean.class, BooleanParameter.class);
        typeToParameterMap.put(DbConnector.class, DbConnectorParameter.class);
        typeToParameterMap.put(Date.class, DateParameter.class);
        typeToParameterMap.put(Double.class, DoubleParameter.class);
        typeToParameterMap.put(double.class, DoubleParameter.class);
        typeToParameterMap.put(double[].class, PrimitiveDoubleArrayParameter.class);
        typeToParameterMap.put(Double[].class, DoubleArrayParameter.class);
        typeToParameterMap.put(Result.class, ResultParameter.class);
    }

    /**
     * Produces the fixed sample template from generateExample, with an expected BooleanResult of
     * true.
     */
    public static void createTestXml(Action action, String fileName) throws IOException {
        XStream xStream = XStreamPersistencyUtils.getInstance().getStepXmlStreamer();
        String xml = xStream.toXML(generateExample(action));
        FileUtils.writeStringToFile(xml, new File(fileName), false);
    }

    /**
     * Builds the template from the action's current field values: in fields supply the input
     * values and out fields supply the expected values. The action's fields must therefore be set
     * before this is called.
     */
    public static void createTestXml(Action action, Result res, String fileName) throws IOException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException, InstantiationException {
        XStream xStream = XStreamPersistencyUtils.getInstance().getStepXmlStreamer();
        String xml = xStream.toXML(generateFullExample(action, res));
        FileUtils.writeStringToFile(xml, new File(fileName), false);
        System.out.println("Created test template at: " + (new File(fileName).getAbsolutePath()));
    }

    private static Object generateExample(Action action) {
        Result res = new BooleanResult(true, "");
        return generateExample(action, res);
    }

    /**
     * Reads a possibly private field, then puts its accessibility flag back so the Field object is
     * left as it was found.
     */
    private static Object getFieldValue(Field field, Object obj) throws IllegalAccessException {
        boolean wasAccessible = field.isAccessible();
        field.setAccessible(true);
        Object value = field.get(obj);
        field.setAccessible(wasAccessible);
        return value;
    }

    /**
     * Every parameter lives in folder "param.folder" under the key "in." or "out." plus the field
     * name, and its placeholder uses the full path "root/param.folder/<key>". For example, a
     * String in field named path holding "a" becomes a StringValueParameter keyed "in.path" with
     * value "a", plus a placeholder "root/param.folder/in.path" bound to field path.
     */
    private static Object generateFullExample(Action action, Result res) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, InstantiationException {

        StepTestBean result = new StepTestBean();

        Step step = new Step();
        step.setAction(action);
        // The step continues when the action fails, so a failing result can still be compared with
        // the expected one.
        step.setContinueOnActionFailure(true);
        step.setStepTitle("Test Step");
        step.setStepId("Test Step");
        result.setStep(step);

        HashMap expected = new HashMap();
        String keysPrefix = "root" + "/" + "param.folder" + "/";
        final FolderParameter folderParameter = new FolderParameter("param.folder");
        result.setExpectedResult(res);

        Field[] inFields = getFields(action, true, false);

        ArrayList<InParameterPlaceHolder> ins = new ArrayList<InParameterPlaceHolder>(inFields.length);
        for (Field field : inFields) {
            // getFields leaves null in the slot of every declared field that does not qualify, so
            // those slots are skipped here.
            if (field != null) {
                final Class paramClass = typeToParameterMap.get(field.getType());
                Object value = getFieldValue(field, action);
                // An in field whose type is unmapped or whose value is null gets neither a
                // placeholder nor a parameter, so the action receives nothing for it.
                if (paramClass != null && value != null) {
                    String keyName = "in." + field.getName();
                    InParameterPlaceHolder in = new InParameterPlaceHolder("root" + "/" + "param.folder" + "/" + keyName,
                            field.getName());
                    ins.add(in);
                    // If the mapped class lacks a public String constructor, the
                    // NoSuchMethodException propagates out of createTestXml.
                    Constructor constructor = paramClass.getConstructor(String.class);
                    Parameter parameter = (Parameter) constructor.newInstance(keyName);
                    parameter.setValue(value);

                    folderParameter.addChildParameter(parameter);

                }
            }
        }

        // Replaces whatever in parameters the action already had.
        action.setInParameters(ins);


        Field[] outFields = getFields(action, false, true);

        ArrayList<OutParameterPlaceHolder> outs = new ArrayList<OutParameterPlaceHolder>(outFields.length);
        for (Field field : outFields) {
            if (field != null) {
                final Class paramClass = typeToParameterMap.get(field.getType());
                // Unlike in fields, an out field only needs a mapped type; a null current value
                // still yields a parameter, with null as the expected value.
                if (paramClass != null) {
                    String keyName = "out." + field.getName();
                    OutParameterPlaceHolder out = new OutParameterPlaceHolder("root" + "/" + "param.folder" + "/" + keyName,
                            field.getName());
                    outs.add(out);
                    Constructor constructor = paramClass.getConstructor(String.class);
                    // The out parameter is created without a value because the action is expected
                    // to fill it when it runs.
                    Parameter parameter = (Parameter) constructor.newInstance(keyName);

                    folderParameter.addChildParameter(parameter);
                    // The field's value at template time becomes the expected value under the full
                    // path, so the test compares the action's output with whatever the field held
                    // when the template was built.
                    expected.put("root" + "/" + "param.folder" + "/" + keyName, getFieldValue(field, action));
                }
            }
        }
        action.setOutParameters(outs);

        result.setExpectedParamValues(expected);
        result.setParameters(folderParameter);
        return result;
    }

    /**
     * Builds a fixed sample: two string inputs (the second holds "3"), an empty string output, a
     * ResultParameter "actionResult", a three-entry string array with an empty and a null entry,
     * and an integer 6. Only the names of the action's first qualifying in and out fields come
     * from the action itself.
     */
    private static Object generateExample(Action action, Result res) {

        final String inParamKey1 = "string.value.parameter.1";
        final String inParamKey2 = "integer.value.parameter.1";
        final String outParamKey3 = "string.value.parameter.2";
        final String folderName = "param.folder";
        final String expectedOut = "Hi there!!";

        String expectedResDesc;


        String inParameterName1 = "pString";
        String inParameterName2 = "pInteger";
        String outParameterName1 = "pString";

        expectedResDesc = "some string value";

        String keysPrefix = "root" + "/" + folderName + "/";

        StepTestBean result = new StepTestBean();

        Step step = new Step();
        step.setStepTitle("Test Step");

        final FolderParameter folderParameter = new FolderParameter("param.folder");
        final StringValueParameter stringParam1 = new StringValueParameter(inParamKey1);
        stringParam1.setValue("some string value");

        final StringValueParameter stringParam2 = new StringValueParameter(inParamKey2);
        stringParam2.setValue("3");

        final StringArrayParameter stringArrayParameter = new StringArrayParameter("stringArrayParam");
        String[] sa = new String[3];
        sa[0] = "Tamsin";
        sa[1] = "";
        sa[2] = null;

        stringArrayParameter.setValue(sa);


        final IntegerParameter integerParameter = new IntegerParameter("intParam");
        integerParameter.setValue(new Integer(6));

        folderParameter.addChildParameter(stringParam1);
        folderParameter.addChildParameter(stringParam2);
        folderParameter.addChildParameter(new StringValueParameter(outParamKey3));
        folderParameter.addChildParameter(new ResultParameter("actionResult"));
        folderParameter.addChildParameter(stringArrayParameter);
        folderParameter.addChildParameter(integerParameter);

        step.setAction(action);

        String[] fieldsNames = getSomeFields(action, true, false);
        // getSomeFields keeps nulls at positions that do not qualify, so a field name replaces a
        // default only if a qualifying field sits at index 0 or 1 of getDeclaredFields. The JVM
        // does not specify the order of that array.
        if (fieldsNames.length > 0 && fieldsNames[0] != null) {
            inParameterName1 = fieldsNames[0];
        }
        if (fieldsNames.length > 1 && fieldsNames[1] != null) {
            inParameterName2 = fieldsNames[1];
        }


        InParameterPlaceHolder in1 = new InParameterPlaceHolder(keysPrefix + inParamKey1, inParameterName1);
        InParameterPlaceHolder in2 = new InParameterPlaceHolder(keysPrefix + inParamKey2, inParameterName2);
        ArrayList<InParameterPlaceHolder> ins = new ArrayList<InParameterPlaceHolder>(2);
        ins.add(in1);
        ins.add(in2);
        action.setInParameters(ins);

        fieldsNames = getSomeFields(action, false, true);
        if (fieldsNames.length > 0 && fieldsNames[0] != null) {
            outParameterName1 = fieldsNames[0];
        }

        OutParameterPlaceHolder out1 = new OutParameterPlaceHolder(keysPrefix + outParamKey3, outParameterName1);
        // Binds the action's result field to the ResultParameter added to the folder.
        OutParameterPlaceHolder out2 = new OutParameterPlaceHolder(keysPrefix + "actionResult", "result");
        ArrayList<OutParameterPlaceHolder> outs = new ArrayList<OutParameterPlaceHolder>(1);
        outs.add(out1);
        outs.add(out2);
        action.setOutParameters(outs);

        HashMap expected = new HashMap(1);
        expected.put(keysPrefix + outParamKey3, expectedOut);
        expected.put(keysPrefix + "test17", new Integer(6));

        result.setStep(step);
        result.setParameters(folderParameter);
        result.setExpectedParamValues(expected);
        result.setExpectedResult(res);

        return result;
    }


    /**
     * Returns an array as long as the target class's own declared fields (inherited ones are not
     * included). It holds a field's name at that field's index when the field is non-static,
     * annotated and matches a requested direction, and null elsewhere. Unlike getFields, it does
     * not exclude hidden parameters.
     */
    private static String[] getSomeFields(Object target, boolean shouldBeIn, boolean shouldBeOut) {
        Class cls = target.getClass();
        Field[] fields = cls.getDeclaredFields();
        if (fields == null || fields.length == 0) {
            return new String[0];
        }

        String[] result = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (!Modifier.isStatic(fields[i].getModifiers()) && fields[i].getAnnotation(ParameterDescriptor.class) != null) {
                // With both flags true, a field qualifies if it is marked either in or out.
                if ((shouldBeIn && fields[i].getAnnotation(ParameterDescriptor.class).in()) || (shouldBeOut &&
                       fields[i].getAnnotation(ParameterDescriptor.class).out())) {
                    result[i] = fields[i].getName();
                }
            }
        }
        return result;
    }

    /**
     * Same positional shape as getSomeFields, with null gaps for fields that do not qualify, but
     * it returns the Field objects and drops parameters marked hidden.
     */
    private static Field[] getFields(Object target, boolean shouldBeIn, boolean shouldBeOut) {
        Class cls = target.getClass();
        Field[] fields = cls.getDeclaredFields();
        if (fields == null || fields.length == 0) {
            return new Field[0];
        }

        Field[] result = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (!Modifier.isStatic(fields[i].getModifiers()) && fields[i].getAnnotation(ParameterDescriptor.class) != null &&
                    !fields[i].getAnnotation(ParameterDescriptor.class).hidden()) {
                if ((shouldBeIn && fields[i].getAnnotation(ParameterDescriptor.class).in()) || (shouldBeOut &&
                       fields[i].getAnnotation(ParameterDescriptor.class).out())) {
                    result[i] = fields[i];
                }
            }
        }
        return result;
    }

}

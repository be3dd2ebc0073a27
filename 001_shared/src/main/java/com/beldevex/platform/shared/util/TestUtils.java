/*
 * Builds a StepTestBean around a given Action (a Step holding the action, a folder of parameters,
 * in and out placeholders bound to the action's fields, expected output values and an expected
 * Result), serializes it with the step XStream streamer and writes the XML to a file. The
 * two-argument createTestXml fills the bean with fixed sample parameters and takes only the bound
 * field names from the action. The three-argument form reflects over ParameterDescriptor-annotated
 * fields, superclasses included, and turns each one into a parameter chosen through
 * typeToParameterMap. Both paths replace the action's in and out placeholder lists as a side
 * effect.
 */
package com.beldevex.platform.shared.util;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.Step;
import com.beldevex.platform.shared.db.DbConnector;
import com.beldevex.platform.shared.parameter.InParameterPlaceHolder;
import com.beldevex.platform.shared.parameter.OutParameterPlaceHolder;
import com.beldevex.platform.shared.parameter.Parameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.DbConnectorParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.FolderParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.StringArrayParameter;
import com.beldevex.platform.shared.parameter.parameters.deploytime.StringValueParameter;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A class that is responsible for:
 * 1. Creating test data for tests.
 * 2. Creating the XML template files that the tests read and work on.
 */
public class TestUtils {

    /**
     * Maps a field's declared type to the Parameter class built for it in generateFullExample.
     * Lookups are exact Class matches, so a subclass of a mapped type or an unmapped type such as
     * List gets null and that field is skipped. Primitive and boxed forms are separate keys, e.g.
     * int and Integer both lead to IntegerParameter.
     */
    private static HashMap<Class, Class> typeToParameterMap = new HashMap<Class, Class>();

    static {
        // Each class put here is later created through its public one-String constructor, so a
        // class without one makes getConstructor throw NoSuchMethodException.
        typeToParameterMap.put(String.class, com.beldevex.platform.shared.parameter.parameters.deploytime.StringValueParameter.class);
        typeToParameterMap.put(String[].class, com.beldevex.platform.shared.parameter.parameters.deploytime.StringArrayParameter.class);
        typeToParameterMap.put(Integer.class, com.beldevex.platform.shared.parameter.parameters.runtime.IntegerParameter.class);
        typeToParameterMap.put(Integer.class, com.beldevex.platform.shared.parameter.parameters.runtime.IntegerParameter.class);
        typeToParameterMap.put(Integer[].class, com.beldevex.platform.shared.parameter.parameters.deploytime.IntegerArrayParameter.class);
        typeToParameterMap.put(int[].class, com.beldevex.platform.shared.parameter.parameters.deploytime.PrimitiveIntArrayParameter.class);
        typeToParameterMap.put(int.class, com.beldevex.platform.shared.parameter.parameters.runtime.IntegerParameter.class);
        typeToParameterMap.put(boolean.class, com.beldevex.platform.shared.parameter.parameters.runtime.BooleanParameter.class);
        typeToParameterMap.put(boolean[].class, com.beldevex.platform.shared.parameter.parameters.deploytime.PrimitiveBoolArrayParameter.class);
        typeToParameterMap.put(Boolean[].class, com.beldevex.platform.shared.parameter.parameters.deploytime.BooleanArrayParameter.class);
        typeToParameterMap.put(Boolean.class, com.beldevex.platform.shared.parameter.parameters.runtime.BooleanParameter.class);
        typeToParameterMap.put(DbConnector.class, DbConnectorParameter.class);
        typeToParameterMap.put(Date.class, com.beldevex.platform.shared.parameter.parameters.deploytime.DateParameter.class);
        typeToParameterMap.put(Double.class, com.beldevex.platform.shared.parameter.parameters.runtime.DoubleParameter.class);
        typeToParameterMap.put(double.class, com.beldevex.platform.shared.parameter.parameters.runtime.DoubleParameter.class);
        typeToParameterMap.put(double[].class, com.beldevex.platform.shared.parameter.parameters.deploytime.PrimitiveDoubleArrayParameter.class);
        typeToParameterMap.put(Double[].class, com.beldevex.platform.shared.parameter.parameters.deploytime.DoubleArrayParameter.class);
        typeToParameterMap.put(Result.class, com.beldevex.platform.shared.parameter.parameters.runtime.ResultParameter.class);
    }

    /**
     * The expected result written to the XML is whatever action.getResult() returns at the time of
     * this call.
     */
    public static void createTestXml(Action action, String fileName) throws IOException {
        XStream xStream = XStreamPersistencyUtils.getInstance().getStepXmlStreamer();
        String xml = xStream.toXML(generateExample(action));
        FileUtils.writeStringToFile(xml, new File(fileName), false);
    }

    /**
     * The template reflects the action's field values as they are when this is called, so set the
     * action up first; reflection failures from building parameters propagate to the caller.
     */
    public static void createTestXml(Action action, Result expectedResult, String fileName) throws IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException {
        XStream xStream = XStreamPersistencyUtils.getInstance().getStepXmlStreamer();
        String xml = xStream.toXML(generateFullExample(action, expectedResult));
        FileUtils.writeStringToFile(xml, new File(fileName), false);
        System.out.println("Created test template at: "+ new File(fileName).getAbsolutePath());
    }

    private static Object generateExample(Action action) {
        Result res = action.getResult();
        return generateExample(action, res);
    }

    /**
     * Reads a field whatever its visibility, then puts the accessible flag back to its earlier
     * state so the shared Field object is left as found.
     */
    private static Object getFieldValue(Field field, Object target) throws IllegalAccessException {
        boolean wasAccessible = field.isAccessible();
        field.setAccessible(true);
        Object value = field.get(target);
        field.setAccessible(wasAccessible);
        return value;
    }

    /**
     * Passes true so inherited annotated fields also become parameters.
     */
    private static Object generateFullExample(Action action, Result expectedResult) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException {
        return generateFullExample(action, expectedResult, true);
    }

    /**
     * For every usable annotated field this builds one parameter inside a single folder and one
     * placeholder pointing at it, and binds the placeholder to the field by name. In fields carry
     * the field's current value as the parameter value, while out fields carry no value and record
     * the current value as the expected one. A field marked both in and out yields two parameters,
     * in.x and out.x.
     */
    private static Object generateFullExample(Action action, Result res, boolean includeSuperclassFields) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        StepTestBean result = new StepTestBean();
        Step step = new Step();
        step.setAction(action);
        // The step is set to continue when the action fails, so a failing action still reaches the
        // result comparison.
        step.setContinueOnActionFailure(true);
        step.setStepTitle("Test Step");
        step.setStepId("Test Step");
        result.setStep(step);

        HashMap<String, Object> expected = new HashMap<String, Object>();

        // Placeholders address parameters by path while the parameters are named by bare key, e.g.
        // field count gives parameter "in.count" and placeholder key "root/param.folder/in.count";
        // the middle segment has to match folderName.
        String keysPrefix = "root/param.folder/";

        // create the folder for parameters
        String folderName = "param.folder";
        FolderParameter folderParameter = new FolderParameter(folderName);
        result.setExpectedResult(res);

        String keyName;
        Parameter parameter;
        // go through the fields of the action and match them to IN parameters
        // When type is not mapped to a known parameter ignore it.
        List<Field> inFields = getFields(action, true, false, includeSuperclassFields);
        // getFields collects fields through a HashMap, so parameter and placeholder order follows
        // hash order, not declaration order.
        ArrayList<InParameterPlaceHolder> ins = new ArrayList<InParameterPlaceHolder>(inFields.size());
        for (Field field : inFields) {
            if (field == null) continue;

            Class paramClass = typeToParameterMap.get(field.getType());
            Object value = getFieldValue(field, action);
            // An in field whose type is unmapped or whose current value is null gets neither a
            // placeholder nor a parameter.
            if (paramClass == null || value == null) continue;

            keyName = "in." + field.getName();
            InParameterPlaceHolder in = new InParameterPlaceHolder(keysPrefix + keyName, field.getName());
            ins.add(in);

            Constructor constructor = paramClass.getConstructor(String.class); // all these parameter classes have constructors with one String field. so we take one by type.
            parameter = (Parameter) constructor.newInstance(keyName);
            // Copies the live field value into the parameter, which is how the action's setup
            // becomes the template's input.
            parameter.setValue(value);

            folderParameter.addChildParameter(parameter);
        }
        // Replaces any in placeholders the action already had.
        action.setInParameters(ins);

        // go through the fields of the action and match them to OUT parameters
        List<Field> outFields = getFields(action, false, true, includeSuperclassFields);
        ArrayList<OutParameterPlaceHolder> outs = new ArrayList<OutParameterPlaceHolder>(outFields.size());
        for (Field field : outFields) {
            if (field == null) continue;

            Class paramClass = typeToParameterMap.get(field.getType());
            // Unlike the in loop, null values are not skipped here, so an out field that is null
            // now is expected to be null.
            if (paramClass == null) continue;

            keyName = "out." + field.getName();
            OutParameterPlaceHolder out = new OutParameterPlaceHolder(keysPrefix + keyName, field.getName());
            outs.add(out);

            Constructor constructor = paramClass.getConstructor(String.class); // all these parameter classes have constructors with one String field. so we take one by type.
            parameter = (Parameter) constructor.newInstance(keyName);

            folderParameter.addChildParameter(parameter);
            // The expected value is read after the action was fitted with placeholders, but still
            // before it runs, so it is the field's value at generation time.
            expected.put(keysPrefix + keyName, getFieldValue(field, action));
        }
        action.setOutParameters(outs);

        result.setExpectedParamValues(expected);

        result.setParameters(folderParameter);

        return result;
    }

    /**
     * Builds a fixed sample: six parameters in one folder, two in placeholders, two out
     * placeholders and two expected values. Only the names of the bound fields come from the
     * action, through getSomeFields, which looks at the action's own declared fields only.
     */
    private static Object generateExample(Action action, Result res) {
        String inParamKey1 = "string.value.parameter.1";
        String inParamKey2 = "integer.value.parameter.1";
        String outParamKey2 = "string.value.parameter.2";
        String folderName = "param.folder";
        String expectedOut = "Hi there!!";
        String expectedResDesc = "some string value";

        String inParameterName1 = "pString";
        String inParameterName2 = "pInteger";

        String outParameterName1 = "pString";

        String keysPrefix = "root/param.folder/";

        StepTestBean result = new StepTestBean();
        Step step = new Step();
        // Only the title is set here; the step id and continue-on-failure flag stay at the
        // defaults Step gives them.
        step.setStepTitle("Test Step");

        // create the folder for parameters
        FolderParameter folderParameter = new FolderParameter(folderName);
        // create inner parameters for the folder
        StringValueParameter stringParam1 = new StringValueParameter(inParamKey1);
        // in1 later points at this parameter, so the first in field receives "some string value".
        stringParam1.setValue(expectedResDesc);
        StringValueParameter stringParam2 = new StringValueParameter(inParamKey2);
        // in2 points at this key, so the second in field is fed a StringValueParameter holding the
        // text "3", not an IntegerParameter.
        stringParam2.setValue("3");
        StringArrayParameter stringArrayParameter = new StringArrayParameter("stringArrayParam");
        String[] strings = new String[3];
        strings[0] = "Mirron";
        strings[1] = "";
        strings[2] = null;
        stringArrayParameter.setValue(strings);
        IntegerParameter integerParameter = new IntegerParameter("intParam");
        integerParameter.setValue(new Integer(6));
        // add the inner parameters to the folder parameter
        folderParameter.addChildParameter(stringParam1);
        folderParameter.addChildParameter(stringParam2);
        folderParameter.addChildParameter(new StringValueParameter("string.value.parameter.2"));
        folderParameter.addChildParameter(new ResultParameter("actionResult"));
        folderParameter.addChildParameter(stringArrayParameter);
        folderParameter.addChildParameter(integerParameter);

        step.setAction(action);

        // define input for the Action
        String[] fieldsNames = getSomeFields(action, true, false);
        // Default names stay in place when the action has too few in fields, e.g. one in field x
        // binds in1 to x and in2 to pString's partner pInteger.
        if (fieldsNames.length > 0) {
            inParameterName1 = fieldsNames[0];
        }
        if (fieldsNames.length > 1) {
            inParameterName2 = fieldsNames[1];
        }

        InParameterPlaceHolder in1 = new InParameterPlaceHolder(keysPrefix + inParamKey1, inParameterName1);
        InParameterPlaceHolder in2 = new InParameterPlaceHolder(keysPrefix + inParamKey2, inParameterName2);
        ArrayList<InParameterPlaceHolder> ins = new ArrayList<InParameterPlaceHolder>(2);
        ins.add(in1);
        ins.add(in2);
        action.setInParameters(ins);

        // define output for the Action
        fieldsNames = getSomeFields(action, false, true);
        // Only the first out field is bound; further out fields are left without a placeholder.
        if (fieldsNames.length > 0) {
            outParameterName1 = fieldsNames[0];
        }
        OutParameterPlaceHolder out1 = new OutParameterPlaceHolder(keysPrefix + outParamKey2, outParameterName1);
        // Binds the action's result member to the ResultParameter added to the folder as
        // actionResult.
        OutParameterPlaceHolder out2 = new OutParameterPlaceHolder(keysPrefix + "actionResult", "result");
        ArrayList<OutParameterPlaceHolder> outs = new ArrayList<OutParameterPlaceHolder>(1);
        outs.add(out1);
        outs.add(out2);
        action.setOutParameters(outs);

        // define expected parameters by key
        HashMap<String, Object> expected = new HashMap<String, Object>(1);
        // The first out field is expected to end up with the value "Hi there!!".
        expected.put(keysPrefix + outParamKey2, expectedOut);
        expected.put(keysPrefix+"test17", new Integer(6));

        // just set the params and results for the test.
        result.setStep(step);
        result.setParameters(folderParameter);
        result.setExpectedParamValues(expected);
        // res is the expected result; for the two-argument path it is the action's own result.
        result.setExpectedResult(res);

        return result;
    }

    // look through the field of an object in search of the annotation
    private static String[] getSomeFields(Object target, boolean shouldBeIn, boolean shouldBeOut) {
        // Only fields declared directly on the runtime class are searched, not superclasses, and
        // unlike getFields, hidden fields are not skipped. getDeclaredFields promises no order, so
        // which field counts as first is not fixed.
        Class cls = target.getClass();
        Field[] fields = cls.getDeclaredFields();

        if (fields == null || fields.length == 0) return new String[0];

        // Matching names are packed from index 0, and the array is trimmed to the number of
        // matches before it is returned.
        String[] result = new String[fields.length];
        int count = 0;
        for (int i = 0; i < fields.length; i++) {
            // Static fields are left out, so constants cannot become bound names.
            if (Modifier.isStatic(fields[i].getModifiers())) continue;
            if (fields[i].getAnnotation(com.beldevex.platform.shared.api.ParameterDescriptor.class) == null)
                continue;
            // A field is kept if in fields were asked for and it is marked in, or out fields were
            // asked for and it is marked out.
            if (!((shouldBeIn && fields[i].getAnnotation(com.beldevex.platform.shared.api.ParameterDescriptor.class).in()) || (shouldBeOut && fields[i].getAnnotation(com.beldevex.platform.shared.api.ParameterDescriptor.class).out())))
                continue;
            result[count++] = fields[i].getName();
        }
        // E.g. five declared fields with two matches give an array of length 2; with no matches
        // the array is empty.
        return Arrays.copyOf(result, count);
    }

    // look through the field of an object in search of the annotation
    private static List<Field> getFields(Object target, boolean shouldBeIn, boolean shouldBeOut, boolean includeSuperclassFields) {
        // Keyed by field name so that a subclass field shadows a same-named superclass field: the
        // subclass is searched first and later names are ignored.
        Map<String, Field> result = new HashMap<String, Field>();

        getFields(target.getClass(), shouldBeIn, shouldBeOut, includeSuperclassFields, result);
        // Order of the returned list follows the map's hash order.
        return new LinkedList<Field>(result.values());
    }

    /**
     * Fills the result map with all fields marked out, in, or both as requested.
     */
    private static void getFields(final Class cls, boolean shouldBeIn, boolean shouldBeOut, boolean includeSuperclassFields, Map<String, Field> result) {

        // Only this class's own fields are examined here; inherited ones are reached by the
        // recursion below.
        Field[] fields = cls.getDeclaredFields();
        if (fields != null && fields.length > 0) {
            for (Field field : fields) {
                // First seen wins, which with the subclass-first walk keeps the most derived
                // declaration.
                if (result.containsKey(field.getName())) continue;
                if (Modifier.isStatic(field.getModifiers())) continue;
                if (field.getAnnotation(ParameterDescriptor.class) == null) continue;
                ParameterDescriptor annotation = field.getAnnotation(ParameterDescriptor.class);
                // ignore hidden fields
                if (annotation.hidden()) continue;
                // Same rule as getSomeFields: a field is accepted if either requested direction
                // matches one set on its annotation.
                if ( (shouldBeIn &&  annotation.in()) ||
                        (shouldBeOut && annotation.out()) ) {
                    result.put(field.getName(), field);
                }
            }
        }

        if (includeSuperclassFields) {
            // add fields from superclass
            if (!cls.equals(Object.class)) {
                getFields(cls.getSuperclass(), shouldBeIn, shouldBeOut, includeSuperclassFields, result);
            }
        }
    }

}

/*
 * Reflection helpers for reading and writing fields, calling instance and static methods, and
 * building objects by class name. getFieldValue, invokeStaticMethod and the constructor helpers
 * use public lookups. setFieldValue and invokeMethod use members declared by the object's own
 * class and make them accessible. Only invokeMethod catches failures, logging them and returning
 * null; the other methods pass reflection exceptions to the caller.
 */
package app.display;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import vivo.util.VLog;

public class ReflectUtils {

    public static Object getFieldValue(Object object, String fieldName)
                throws IllegalAccessException, NoSuchFieldException {
        if (object == null) {
            VLog.e("Updater/VivodaemonService/ReflectUtils1", 
                    "getFieldValue error: owner is null", new Exception());
            return null;
        }

        // getField sees only public fields, inherited ones included, and throws
        // NoSuchFieldException rather than returning null when none matches.
        Field field = object.getClass().getField(fieldName);
        if (field != null) {
            return field.get(object);
        }
        return null;
    }

    public static void setFieldValue(Object object, String fieldName, Object value)
                throws IllegalAccessException, NoSuchFieldException {
        if (object == null) {
            VLog.e("Updater/VivodaemonService/ReflectUtils1", 
                   "setFieldValue error: owner is null", new Exception());
            return;
        }

        // getDeclaredField sees fields of any visibility, but only those declared by the object's
        // exact class and not by its superclasses; setAccessible lets private ones be written.
        Field field = object.getClass().getDeclaredField(fieldName);
        if (field != null) {
            field.setAccessible(true);
            field.set(object, value);
        }
    }

    public static Object invokeMethod(Object object, String method, Object ... args) {
        Method m = null;
        try {
            Class clz = object.getClass();
            Class[] paramType = new Class[args.length];
            for (int i = 0, len = args.length; i < len; i++) {
                // Boxed Integer, Float and Double are matched as int, float and double parameters,
                // so args (5, "a") find m(int, String). Any other argument matches only its exact
                // runtime class, and a null argument throws here, so the call returns null.
                if (args[i].getClass() == Integer.class) {
                    paramType[i] = int.class;
                } else if (args[i].getClass() == Float.class) {
                    paramType[i] = float.class;
                } else if (args[i].getClass() == Double.class) {
                    paramType[i] = double.class;
                } else {
                    paramType[i] = args[i].getClass();
                }
            }
            // getDeclaredMethod ignores inherited methods. Any lookup or invocation failure,
            // including an exception thrown by the target, is logged and yields null.
            m = clz.getDeclaredMethod(method, paramType);
            m.setAccessible(true);
            return m.invoke(object, args);
        } catch (Exception e) {
            VLog.e("Updater/VivodaemonService/ReflectUtils1", "invokeMethod", e);
            return null;
        }
    }

    public static Object invokeStaticMethod(String className, String method, Object ... args) 
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, 
            InvocationTargetException {

        Class clz = Class.forName(className);
        Class[] paramType = new Class[args.length];
        for (int i = 0, len = args.length; i< len; ++i) {
            // No primitive mapping happens here, so args (5) look for a public static method
            // taking Integer, not int.
            paramType[i] = args[i].getClass();
        }
        Method m = clz.getMethod(method, paramType);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    public static Object newInstance(String className, Object[] args) 
            throws ClassNotFoundException, IllegalAccessException, 
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        return newInstanceWithTypes(className, args, null);
    }

    public static Object newInstanceWithTypes(String className, Object[] args, Class<?>[] argsClass) 
            throws ClassNotFoundException, IllegalAccessException, 
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<?> cls = Class.forName(className);
        // A null args array selects the no-argument constructor.
        if (args == null) {
            return cls.newInstance();
        }

        // Derived types are the arguments' runtime classes, so newInstance cannot match a
        // constructor whose parameters are primitives or supertypes; newInstanceWithTypes with
        // explicit types can.
        if (argsClass == null) {
            argsClass = new Class[args.length];
            for (int i = 0, j = args.length; i < j; ++i) {
                argsClass[i] = args[i].getClass();
            }
        }
        Constructor cons = cls.getConstructor(argsClass);
        return cons.newInstance(args);
    }

}

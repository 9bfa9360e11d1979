/*
 * Extends commons-beanutils BeanUtilsBean2, keeping one instance per context class loader, and
 * adds reflection helpers. Instance methods collect declared fields up the superclass chain,
 * select those carrying an annotation, and put child items into a map keyed by one property while
 * writing parent references back through setProperty. Static helpers call getters and setters by
 * name, look up no-argument methods and constructors, create instances from argument values and
 * load classes by name. Getter, setter and method lookups swallow failures and return null,
 * whereas constructor, instantiation and class-loading failures become IllegalArgumentException.
 */
package kd.macc.faf.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

import org.apache.commons.beanutils.BeanUtilsBean2;
import org.apache.commons.beanutils.ContextClassLoaderLocal;

public class IDataBeanUtil extends BeanUtilsBean2 {

	/**
	 * 扩展ClassLoader的BeanUtilsBean
	 *
	 */
	private static final ContextClassLoaderLocal<IDataBeanUtil> BEANS_BY_CLASSLOADER = new ContextClassLoaderLocal<IDataBeanUtil>() {
		protected IDataBeanUtil initialValue() {
			return new IDataBeanUtil();
		}
	};

	public static IDataBeanUtil getInstance() {
		return (IDataBeanUtil) (BEANS_BY_CLASSLOADER.get());
	}

	/**
	 * Replaces the instance only for the current context class loader; other loaders keep theirs.
	 */
	public static void setInstance(IDataBeanUtil newInstance) {
		BEANS_BY_CLASSLOADER.set(newInstance);
	}

	/**
	 * This method gets the declared fields of the class <b>including </b> its super
	 * classes.
	 *
	 * @param bean the class to inspect
	 * @return the collected fields
	 * @NullSafe
	 */
	public <A> Field[] getAllNestedFields(Class bean) {
		Field[] currentBeanFields = null;
		List<Field> fieldList = new ArrayList();
		// Walks from the given class up to Object, adding each class's declared fields of any
		// visibility, static ones included, with subclass fields first. A null class gives an
		// empty array.
		while (bean != null) {
			if ((currentBeanFields = bean.getDeclaredFields()) != null)
				fieldList.addAll(Arrays.asList(currentBeanFields));

			bean = bean.getSuperclass();
		}

		return fieldList.toArray(new Field[0]);
	}

	/**
	 * This method gets all of the fields of with an annotation recursively from a
	 * given bean including Field inherited from superclasses.
	 *
	 * @NullSafe
	 */
	public <A extends Annotation> Field[] getAllNestedAnnotationFields(Class bean, Class<A> annotation) {
		// Null arguments give null, but a class with no annotated fields anywhere in its chain
		// gives an empty array.
		if ((bean == null) || (annotation == null))
			return null;

		Field[] currentBeanFields = null;
		List<Field> fieldList = new ArrayList();
		while (bean != null) {
			// getAnnotationFields returns null for a class without matches, which is skipped here.
			if ((currentBeanFields = getAnnotationFields(bean, annotation)) != null)
				fieldList.addAll(Arrays.asList(currentBeanFields));

			bean = bean.getSuperclass();
		}

		return fieldList.toArray(new Field[0]);
	}

	public <A extends Annotation> Field[] getAnnotationFields(Class bean, Class<A> annotation) {
		if ((bean == null) || (annotation == null))
			return null;

		// Null, not an empty array, comes back when the class declares no fields or when none of
		// them carries the annotation.
		Field[] fields = bean.getDeclaredFields();
		if ((fields == null) || (fields.length < 1))
			return null;
		int i = 0;
		// The scratch array is sized for the case where every field matches, and only the first i
		// slots are copied out; for example, 5 declared fields with 2 annotated give a result of
		// length 2. isAnnotationPresent sees only annotations retained at runtime.
		fields = new Field[fields.length];
		for (Field field : bean.getDeclaredFields()) {
			if (field.isAnnotationPresent(annotation)) {
				fields[(i++)] = field;
			}
		}
		Field[] result = null;
		if (i > 0) {
			result = new Field[i];
			System.arraycopy(fields, 0, result, 0, i);
		}
		return result;
	}

	public <A extends Annotation> Field getFirstAnnotationField(Class bean, Class<A> annotation) {
		// Only this class's own fields are searched, not its superclasses, and getDeclaredFields
		// has no guaranteed order, so "first" is whichever field the JVM lists first.
		Field[] fields = getAnnotationFields(bean, annotation);
		if ((fields == null) || (fields.length < 1))
			return null;

		return fields[0];
	}

	public <T> Map<String, T> addChildItemToMap(Object pobj, Object pobjId, Map<String, T> map, T item,
			String itemKeyPropertyName, String parentPropertyName, String parentIdPropertyName)
			throws KDBizException {
		// A null item leaves the map untouched, so a null map is returned as null. Otherwise a
		// missing map is replaced by an insertion-ordered one, which the caller must take from the
		// return value.
		if (item == null) {
			return map;
		}
		if (map == null) {
			map = new LinkedHashMap();
		}
		try {
			// The key is String.valueOf of the item's key property, so a null property gives the
			// key "null" and a repeated key replaces the earlier item. The item is put in before
			// the parent properties are set, so a failing setProperty leaves it in the map.
			map.put(String.valueOf(getSimpleProperty(item, itemKeyPropertyName)), item);
			if (parentPropertyName != null) {
				setProperty(item, parentPropertyName, pobj);
			}
			if (parentIdPropertyName != null) {
				setProperty(item, parentIdPropertyName, pobjId);
			}

			return map;
		} catch (Exception ex) {

			// Any reflection or conversion error is rethrown as KDBizException with an empty error
			// code and the cause's localized message.
			throw new KDBizException(ex, new ErrorCode("", ex.getLocalizedMessage()),
					new Object[0]);
		}
	}

	/**
	 * @NullSafe
	 */
	public static Object invokeGetMethod(Object bean, String fieldName) {
		if ((bean == null) || (fieldName == null)) {
			return null;
		}
		try {
			// Only a public no-argument method named get plus fieldName as written is found, so
			// fieldName must be capitalized: Name finds getName, while name looks for getname. Any
			// failure returns null, which cannot be told apart from a getter that returned null.
			Method method = bean.getClass().getMethod("get" + fieldName, new Class[0]);
			return method.invoke(bean, new Object[0]);
		} catch (Exception ex) {
		}

		return null;
	}

	/**
	 * setter按参数的实际类型匹配，失败时返回null
	 */
	public static Object invokeSetMethod(Object bean, String fieldName, Object... values) {
		if ((bean == null) || (fieldName == null)) {
			return null;
		}
		try {
			Class<?>[] classes = null;
			if ((values != null) && (values.length > 0)) {
				classes = new Class[values.length];
				for (int i = 0; i < values.length; i++) {
					// Parameter types are the runtime classes of the values, and getMethod needs
					// an exact match. So an Integer value finds neither setCount(int) nor a setter
					// declared for Number, and a null value throws here; either way the catch
					// returns null.
					classes[i] = values[i].getClass();
				}
			}

			// With no values, classes stays null, which getMethod treats as no parameters. The
			// result is the setter's return value, which is null for a void setter.
			Method method = bean.getClass().getMethod("set" + fieldName, classes);
			return method.invoke(bean, values);
		} catch (Exception ex) {
		}

		return null;
	}

	public static Method getMethod(Class clazz, String methodName) {
		if ((clazz == null) || (methodName == null)) {
			return null;
		}
		try {
			// Finds public no-argument methods only, inherited ones included; anything else gives
			// null.
			return clazz.getMethod(methodName, new Class[0]);
		} catch (Exception ex) {
		}

		return null;
	}

	public static Method getMethod(Object bean, String methodName) {
		if (bean == null) {
			return null;
		}
		return getMethod(bean.getClass(), methodName);
	}

	public static <T> Constructor<T> getConstructor(Class<T> clazz, Class... parameterTypes) {
		try {
			// Only public constructors whose parameter types match exactly are found.
			return clazz.getConstructor(parameterTypes);
		} catch (Exception ex) {
			throw new IllegalArgumentException(String.format("Class[%s] not support parameterTypes[%s] Constructor!",
					new Object[] { clazz, Arrays.toString(parameterTypes) }), ex);
		}
	}

	public static <T> T getClassNewInstance(Class<T> classType, Object... values) {
		if (classType == null) {
			return null;
		}
		try {
			T result = null;
			if ((values != null) && (values.length > 0)) {
				Class[] paramTypes = new Class[values.length];
				for (int i = 0; i < values.length; i++) {
					// Same exact runtime-class matching as invokeSetMethod; a null value fails
					// here.
					paramTypes[i] = values[i].getClass();
				}
				result = getConstructor(classType, paramTypes).newInstance(values);
			} else {
				// Without values, Class.newInstance is used, which needs an accessible no-argument
				// constructor.
				result = classType.newInstance();
			}
			return result;
		} catch (Exception ex) {
			// Every failure, including the IllegalArgumentException from getConstructor, is
			// rewrapped with the values themselves in the message.
			throw new IllegalArgumentException(String.format("Class[%s] not support parameterTypes[%s] Constructor!",
					new Object[] { classType, Arrays.toString(values) }), ex);
		}
	}

	public static <T> Class<T> getClassByName(String classFullName) {
		if (classFullName == null) {
			return null;
		}
		try {
			// Class.forName loads and initializes the class through the loader that defined
			// IDataBeanUtil; the cast to Class<T> is unchecked.
			return (Class<T>) Class.forName(classFullName);
		} catch (Exception ex) {
			throw new IllegalArgumentException(String.format("Invalid Class Name: %s", new Object[] { classFullName }),
					ex);
		}
	}

	/**
	 * @NullSafe
	 */
	public static <T> Class<T> getClassByName(Object[] dynValues, int classNameIndex) {
		// The class name is taken from the array at classNameIndex through
		// IDataValueUtil.getString and then loaded as above.
		return getClassByName(IDataValueUtil.getString(dynValues, classNameIndex));
	}
}
